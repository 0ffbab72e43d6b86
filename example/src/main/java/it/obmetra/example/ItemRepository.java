/*
 * Spring Data repository of Item by Long id, queried with Specifications.
 */
package it.obmetra.example;

import it.obmetra.voila2runtime.repository.GenericRepository;

public interface ItemRepository extends GenericRepository<Item, Long> {
}
