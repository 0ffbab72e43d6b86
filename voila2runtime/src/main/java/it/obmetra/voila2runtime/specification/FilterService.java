/*
 * Contract for turning filter objects into JPA Specifications on an entity type. Attributes are
 * given as metamodel SingularAttribute or CollectionAttribute objects. They are either on the
 * entity itself, reached through a referring attribute, or reached through a collection attribute
 * and then one or two singular attributes. Other variants take a function from the query Root to
 * the Path to test. Plain, string and range filters each have their own method, and each result is
 * a Specification that callers can combine with others.
 */
package it.obmetra.voila2runtime.specification;

import it.obmetra.voila2runtime.filter.Filter;
import it.obmetra.voila2runtime.filter.RangeFilter;
import it.obmetra.voila2runtime.filter.StringFilter;

import jakarta.persistence.criteria.Path;
import jakarta.persistence.criteria.Root;
import jakarta.persistence.metamodel.CollectionAttribute;
import jakarta.persistence.metamodel.SingularAttribute;

import java.io.Serializable;
import java.util.function.Function;

import org.springframework.data.jpa.domain.Specification;

/**
 * Range variants require T to be Comparable, so lower and upper bounds can be compared with the
 * attribute. Plain-filter variants need only Serializable.
 */
public interface FilterService <ENTITY>{
	
	 <T extends Serializable> Specification<ENTITY> generateSpecification(
			final Filter<T> filter, final SingularAttribute<? super ENTITY,T> attribute);
	
	/**
	 * String filters have their own entry point, separate from the generic generateSpecification.
	 */
	Specification<ENTITY> generateStringSpecification(final StringFilter filter,
			final SingularAttribute<? super ENTITY,String> attribute);
	
	<T extends Serializable & Comparable<? super T>> Specification<ENTITY> generateRangeSpecification(final RangeFilter<T> filter,
			final SingularAttribute<? super ENTITY,T> attribute);
	
	 <OTHER, T extends Serializable & Comparable<? super T>> Specification<ENTITY> generateReferringEntityRangeSpecification(
			final RangeFilter<T> filter, final SingularAttribute<? super ENTITY,? extends OTHER> referringAttribute,
			final SingularAttribute<OTHER,T> attribute);
	<OTHER> Specification<ENTITY> generateReferringEntityStringSpecification(final StringFilter filter, final SingularAttribute<? super ENTITY,
	? extends OTHER> referringAttribute, final SingularAttribute<OTHER,String> attribute);
	
	<OTHER, T extends Serializable & Comparable<? super T>> Specification<ENTITY> generateReferringEntitySpecification(
			final Filter<T> filter, final SingularAttribute<? super ENTITY,? extends OTHER> referringAttribute,
			final SingularAttribute<OTHER,T> attribute);
	
	 <OTHER, T extends Serializable> Specification<ENTITY> buildReferringEntitySpecification(
			final Filter<T> filter, final CollectionAttribute<ENTITY, OTHER> collectionAttribute, final SingularAttribute<OTHER, T> attribute);
	
	 <OTHER, X extends Serializable, Y> Specification<ENTITY> buildReReferringEntitySpecification(
			final Filter<X> filter, final CollectionAttribute<ENTITY, OTHER> collectionAttribute, final SingularAttribute<OTHER, Y> referringAttribute, 
			final SingularAttribute<Y, X> attribute);
	
	<OTHER, T extends Serializable & Comparable<? super T>> Specification <ENTITY> generateRangeSpecification(final RangeFilter<T> filter,
			final Function<Root<ENTITY>, Path<? extends T>> pathFunction);
	
	/**
	 * Path-function form for string filters: the caller supplies the navigation from Root to the
	 * String path to test.
	 */
	public Specification<ENTITY> generateStringSpecification(final StringFilter filter,
			final Function<Root<ENTITY>, Path<String>> pathFunction);
	
	/**
	 * Compares the path with a single value instead of a filter object. The value must be
	 * Comparable with the path's type.
	 */
	public<OTHER, T extends Serializable & Comparable<? super T>> Specification <ENTITY>generateEqualsSpecification(T value,
			final Function<Root<ENTITY>, Path<? extends T>> pathFunction);
	
}
