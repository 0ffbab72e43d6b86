/*
 * Repository for Product rows keyed by Long id, via GenericRepository.
 */
package it.obmetra.voila2runtime.specification;

import it.obmetra.voila2runtime.repository.GenericRepository;

public interface ProductRepository extends GenericRepository<Product, Long> {
}
