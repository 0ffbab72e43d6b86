/*
 * Declares single-condition JPA Specification builders that callers can combine into queries:
 * equivalence, membership in a collection, ordered comparisons, likeUpperSpecification text
 * matches and byFieldSpecified presence checks. Each condition comes in variants by how the tested
 * attribute is reached. It can be directly on the entity, through a referring singular attribute,
 * or through a collection attribute, optionally followed by one more singular attribute. Other
 * variants take a function from the query Root to a Path. Ordered comparisons require Comparable
 * values so the bound and the attribute share a type.
 */
package it.obmetra.voila2runtime.specification;

import jakarta.persistence.criteria.Path;
import jakarta.persistence.criteria.Root;
import jakarta.persistence.metamodel.CollectionAttribute;
import jakarta.persistence.metamodel.SingularAttribute;

import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import org.springframework.data.jpa.domain.Specification;

/**
 * Method names are not uniform. Direct-attribute forms use greaterThanOrEqualTo and
 * lessThanOrEqualTo, while the referring and path forms use greaterOrEqualThan and
 * lessOrEqualThan. Check the exact name when calling or adding a variant.
 */
public interface SpecificationGetterService<ENTITY> {
	
	<T> Specification<ENTITY> equivalent(
		    SingularAttribute<? super ENTITY,T> attribute, T value);
	
	<OTHER, T, X> Specification<ENTITY> equivalent(SingularAttribute<? super ENTITY, ? extends OTHER> referringAttribute,
		    SingularAttribute<OTHER,T> attribute, X value);
	
	<OTHER, T> Specification<ENTITY> equivalent(CollectionAttribute<? super ENTITY,OTHER> collectionAttribute, SingularAttribute<OTHER,T> attribute, T value);
	
	<OTHER,T, Y> Specification<ENTITY> equivalent(CollectionAttribute<? super ENTITY,OTHER> collectionAttribute, SingularAttribute<Y,T> attribute, SingularAttribute<OTHER,Y> referringAttribute, T value);
	
	<T> Specification<ENTITY> valueIn(SingularAttribute<? super ENTITY,T> attribute, Collection<T> values);
	
	<OTHER, T> Specification<ENTITY> valueIn(SingularAttribute<? super ENTITY,? extends OTHER> referringAttribute, SingularAttribute<OTHER,T> attribute, Collection<T> values);
	
	<T extends Comparable<? super T>> Specification<ENTITY> greaterThan(SingularAttribute<? super ENTITY,T> attribute, T value);
    
    <T extends Comparable<? super T>> Specification<ENTITY> greaterThanOrEqualTo(SingularAttribute<? super ENTITY,T> attribute, T value);

    <T extends Comparable<? super T>> Specification<ENTITY> lessThan(SingularAttribute<? super ENTITY,T> attribute, T value);

    <T extends Comparable<? super T>> Specification<ENTITY> lessThanOrEqualTo(SingularAttribute<? super ENTITY,T> attribute, T value);
    
    /**
     * Direct-attribute form; the overloads below cover referring attributes and path functions,
     * all taking the String value to match.
     */
    Specification<ENTITY> likeUpperSpecification(final SingularAttribute <? super ENTITY, String> attribute, final String value);

	<X> Specification<ENTITY> byFieldSpecified(SingularAttribute<? super ENTITY,X> attribute, boolean specified);
	
	<X> Specification<ENTITY> byFieldSpecified(CollectionAttribute<ENTITY,X> collectionAttribute, boolean specified);

	<OTHER, X> Specification<ENTITY> equalsSetSpecification(
			CollectionAttribute<? super ENTITY, OTHER> collectionAttribute, SingularAttribute<OTHER, X> attribute,
			X value);
	
	<OTHER, T extends Comparable<? super T>> Specification <ENTITY> greaterThan(SingularAttribute<? super ENTITY,? extends OTHER> referringAttribute,
			SingularAttribute<OTHER,T> attribute, T value);
	
	<OTHER, T extends Comparable<? super T>> Specification <ENTITY> greaterOrEqualThan(SingularAttribute<? super ENTITY,? extends OTHER> referringAttribute,
			SingularAttribute<OTHER,T> attribute, T value);
	
	<OTHER, T extends Comparable<? super T>> Specification <ENTITY> lessThan(SingularAttribute<? super ENTITY,? extends OTHER> referringAttribute,
			SingularAttribute<OTHER,T> attribute, T value);
	
	<OTHER, T extends Comparable<? super T>> Specification <ENTITY> lessOrEqualThan(SingularAttribute<? super ENTITY,? extends OTHER> referringAttribute,
			SingularAttribute<OTHER,T> attribute, T value);
	
	<OTHER> Specification<ENTITY> likeUpperSpecification(final SingularAttribute <? super ENTITY, ? extends OTHER> referringAttribute, final SingularAttribute <OTHER, String> attribute, final String value);

	<T extends Comparable<? super T>> Specification<ENTITY> lessOrEqualThan(T value,
			final Function<Root<ENTITY>, Path<? extends T>> pathFunction);

	<T extends Comparable<? super T>> Specification<ENTITY> greaterThan(T value,
			final Function<Root<ENTITY>, Path<? extends T>> pathFunction);

	<T extends Comparable<? super T>> Specification<ENTITY> lessThan(T value,
			final Function<Root<ENTITY>, Path<? extends T>> pathFunction);

	<T extends Comparable<? super T>> Specification<ENTITY> greaterOrEqualThan(T value,
			final Function<Root<ENTITY>, Path<? extends T>> pathFunction);

	<T extends Comparable<? super T>> Specification<ENTITY> equivalent(T value,
			final Function<Root<ENTITY>, Path<? extends T>> pathFunction);

	/**
	 * String-specific equality on a Path of String, alongside the generic equivalent that takes a
	 * Comparable value.
	 */
	Specification<ENTITY> stringEquivalent(String value, final Function<Root<ENTITY>, Path<String>> pathFunction);
    
	/**
	 * Takes a boxed Boolean and only String paths, unlike the attribute-based byFieldSpecified
	 * forms, which take a primitive boolean and any attribute type.
	 */
	Specification<ENTITY> byFieldSpecified(Boolean specified, Function<Root<ENTITY>, Path<String>> pathFunction);
	
	/**
	 * Path-function form of likeUpperSpecification; the caller supplies the navigation from Root
	 * to the String path.
	 */
	Specification<ENTITY> likeUpperSpecification(final String value, final Function<Root<ENTITY>, Path<String>> pathFunction);

	<T> Specification<ENTITY> valueIn(List<T> values, Function<Root<ENTITY>, Path<? extends T>> pathFunction);
	
	/**
	 * String-typed counterpart of the path-based valueIn, taking a List of values.
	 */
	Specification<ENTITY> stringIn(List<String> values, Function<Root<ENTITY>, Path<String>> pathFunction);

	/**
	 * Takes a path of any element type with a String value. The generic equivalent(T, ...)
	 * overload instead ties the path type to the value type.
	 */
	Specification<ENTITY> equivalent(String value,
			final Function<Root<ENTITY>, Path<?>> pathFunction);
}
