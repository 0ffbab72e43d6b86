/*
 * Repository for Doc rows keyed by Long id, via GenericRepository.
 */
package it.obmetra.voila2runtime.utils;

import it.obmetra.voila2runtime.repository.GenericRepository;

public interface DocRepository extends GenericRepository<Doc, Long> {
}
