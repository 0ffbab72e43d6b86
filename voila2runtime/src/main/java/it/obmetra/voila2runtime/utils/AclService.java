/*
 * Contract for narrowing a JPA Specification with filter clauses read from configuration, keyed by
 * dotted names and user authorities.
 */
package it.obmetra.voila2runtime.utils;

import it.obmetra.voila2runtime.entity.GenericEntity;

import org.springframework.data.jpa.domain.Specification;

public interface AclService {

    <T extends GenericEntity> Specification<T> applyAcl(Specification<T> specification, String key);

    <T extends GenericEntity> String applySingleAcl(StringBuilder filter, String prefix, String baseKey, String key) throws ClearAclException;
}
