/*
 * Creates the single-condition JPA Criteria specifications that the filter service combines. Each
 * method only captures its arguments in a lambda; the Criteria path and predicate are built later,
 * when Spring Data calls it with root, query and builder. A path is reached in one of three ways:
 * an attribute of the root, an attribute reached through a single-valued reference (get) or a
 * collection (join), or a caller-supplied function from Root to Path. Substring searches
 * upper-case both the column and the value and wrap the value in % signs.
 */
package it.obmetra.voila2runtime.specification;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.Path;
import jakarta.persistence.criteria.Root;
import jakarta.persistence.metamodel.CollectionAttribute;
import jakarta.persistence.metamodel.SingularAttribute;

import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;

@Service
public class SpecificationGetterServiceImpl<ENTITY> implements SpecificationGetterService<ENTITY> {

    @Override
    public <T> Specification<ENTITY> equivalent(
            SingularAttribute<? super ENTITY, T> field, final T value) {

        // Built only when the specification is applied, so field and value are read at query time.
        return (root, query, cBuilder) -> cBuilder.equal(root.get(field), value);
    }

    @Override
    public <OTHER, T, X> Specification<ENTITY> equivalent(
            SingularAttribute<? super ENTITY, ? extends OTHER> reference,
            SingularAttribute<OTHER, T> valueField, X value) {

        // Chained get() calls navigate a single-valued association and then read valueField on the
        // related entity.
        return (root, query, cBuilder) -> cBuilder.equal(root.get(reference).get(valueField), value);
    }

    @Override
    public <OTHER, T> Specification<ENTITY> equivalent(
            CollectionAttribute<? super ENTITY, OTHER> reference,
            SingularAttribute<OTHER, T> valueField, T value) {

        // Each call to join adds an inner join on the collection. An entity matches if any element
        // equals the value, and it can come back once per matching element unless the query is
        // made distinct.
        return (root, query, cBuilder) -> cBuilder.equal(root.join(reference).get(valueField), value);
    }

    @Override
    public <OTHER, T, Y> Specification<ENTITY> equivalent(
            CollectionAttribute<? super ENTITY, OTHER> reference, SingularAttribute<Y, T> valueField,
            SingularAttribute<OTHER, Y> referencedField, T value) {

        // Two joins: first to the collection's elements, then from each element along
        // referencedField, and finally the value read on that entity.
        return (root, query, cBuilder) -> cBuilder.equal(root
                .join(reference).join(referencedField).get(valueField), value);
    }

    @Override
    public <T> Specification<ENTITY> valueIn(
            SingularAttribute<? super ENTITY, T> field, final Collection<T> values) {

        return (root, query, cBuilder) -> {

            // The In expression is filled one value at a time; in.value returns the expression, so
            // reassigning keeps the loop working whether or not it returns the same instance.
            CriteriaBuilder.In<T> in = cBuilder.in(root.get(field));
            // The collection is iterated when the predicate is built, not when the specification
            // is created, so later changes to it are seen; a null collection would throw
            // NullPointerException here.
            for (T value : values) {
                in = in.value(value);
            }

            return in;
        };
    }

    @Override
    public <OTHER, T> Specification<ENTITY> valueIn(
            SingularAttribute<? super ENTITY, ? extends OTHER> reference, SingularAttribute<OTHER, T> valueField,
            final Collection<T> values) {

        return (root, query, builder) -> {
            CriteriaBuilder.In<T> in = builder.in(root.get(reference).get(valueField));
            for (T value : values) {
                in = in.value(value);
            }

            return in;
        };
    }

    /**
     * This method and the next three map directly onto the CriteriaBuilder comparisons, so bounds
     * are exclusive or inclusive exactly as their names say.
     */
    @Override
    public <T extends Comparable<? super T>> Specification<ENTITY> greaterThan(
            SingularAttribute<? super ENTITY, T> field, final T value) {

        return (root, query, cBuilder) -> cBuilder.greaterThan(root.get(field), value);
    }

    @Override
    public <T extends Comparable<? super T>> Specification<ENTITY> greaterThanOrEqualTo(
            SingularAttribute<? super ENTITY, T> field, final T value) {

        return (root, query, cBuilder) -> cBuilder.greaterThanOrEqualTo(root.get(field), value);
    }

    @Override
    public <T extends Comparable<? super T>> Specification<ENTITY> lessThan(
            SingularAttribute<? super ENTITY, T> field, final T value) {

        return (root, query, cBuilder) -> cBuilder.lessThan(root.get(field), value);
    }

    @Override
    public <T extends Comparable<? super T>> Specification<ENTITY> lessThanOrEqualTo(
            SingularAttribute<? super ENTITY, T> field, final T value) {

        return (root, query, cBuilder) -> cBuilder.lessThanOrEqualTo(root.get(field), value);
    }

    @Override
    public Specification<ENTITY> likeUpperSpecification(
            SingularAttribute<? super ENTITY, String> field, final String value) {

        // The column is upper-cased in SQL and the value in Java, so "Foo" matches a stored
        // "xxfOOyy". Percent and underscore characters in the value keep their LIKE meaning.
        return (root, query, cBuilder) -> cBuilder.like(cBuilder.upper(root.get(field)),
                wrapLikeQuery(value));
    }

    @Override
    public <X> Specification<ENTITY> byFieldSpecified(
            SingularAttribute<? super ENTITY, X> field, final boolean specified) {
        // true becomes IS NOT NULL and false becomes IS NULL; the choice between the two lambdas
        // is made once, when the specification is created.
        return specified ? (root, query, cBuilder) -> cBuilder.isNotNull(root.get(field))
                : (root, query, cBuilder) -> cBuilder.isNull(root.get(field));
    }

    @Override
    public <X> Specification<ENTITY> byFieldSpecified(CollectionAttribute<ENTITY, X> field,
                                                      final boolean specified) {

        // For collections, emptiness stands in for null: true requires at least one element.
        return specified ? (root, query, cBuilder) -> cBuilder.isNotEmpty(root.get(field))
                : (root, query, cBuilder) -> cBuilder.isEmpty(root.get(field));
    }

    /**
     * Builds the same join and equality as the collection overload of equivalent.
     */
    public <OTHER, X> Specification<ENTITY> equalsSetSpecification(
            CollectionAttribute<? super ENTITY, OTHER> reference, SingularAttribute<OTHER, X> valueField, X value) {

        return (root, query, cBuilder) -> cBuilder.equal(root
                .join(reference).get(valueField), value);
    }

    /**
     * This and the next three compare a field of the entity reached through a single-valued
     * reference; a row whose reference is null cannot satisfy the comparison.
     */
    @Override
    public <OTHER, T extends Comparable<? super T>> Specification<ENTITY> greaterThan(
            SingularAttribute<? super ENTITY, ? extends OTHER> reference, SingularAttribute<OTHER, T> field, final T value) {

        return (root, query, cBuilder) -> cBuilder.greaterThan(root.get(reference).get(field), value);
    }

    @Override
    public <OTHER, T extends Comparable<? super T>> Specification<ENTITY> greaterOrEqualThan(
            SingularAttribute<? super ENTITY, ? extends OTHER> reference, SingularAttribute<OTHER, T> field, final T value) {

        return (root, query, cBuilder) -> cBuilder.greaterThanOrEqualTo(root.get(reference).get(field), value);
    }

    @Override
    public <OTHER, T extends Comparable<? super T>> Specification<ENTITY> lessThan(
            SingularAttribute<? super ENTITY, ? extends OTHER> reference, SingularAttribute<OTHER, T> field, final T value) {

        return (root, query, cBuilder) -> cBuilder.lessThan(root.get(reference).get(field), value);
    }

    @Override
    public <OTHER, T extends Comparable<? super T>> Specification<ENTITY> lessOrEqualThan(
            SingularAttribute<? super ENTITY, ? extends OTHER> reference, SingularAttribute<OTHER, T> field, final T value) {

        return (root, query, cBuilder) -> cBuilder.lessThanOrEqualTo(root.get(reference).get(field), value);
    }

    @Override
    public <OTHER> Specification<ENTITY> likeUpperSpecification(
            SingularAttribute<? super ENTITY, ? extends OTHER> reference, SingularAttribute<OTHER, String> field, final String value) {

        return (root, query, cBuilder) -> cBuilder.like(cBuilder.upper(root.get(reference).get(field)), wrapLikeQuery(value));
    }

    /**
     * Example: "ab" becomes "%AB%". toUpperCase uses the default locale, and a null text throws
     * NullPointerException when the predicate is built.
     */
    private String wrapLikeQuery(String txt) {
        return '%' + txt.toUpperCase() + '%';
    }

    @Override
    public <T extends Comparable<? super T>> Specification<ENTITY> equivalent(final T value, Function<Root<ENTITY>, Path<? extends T>> pathFunction) {

        // The path function runs once per predicate build, receiving the current query's root.
        return (root, query, cBuilder) -> cBuilder.equal(pathFunction.apply(root), value);
    }

    @Override
    public <T extends Comparable<? super T>> Specification<ENTITY> lessOrEqualThan(final T value, Function<Root<ENTITY>, Path<? extends T>> pathFunction) {
        return (root, query, cBuilder) -> cBuilder.lessThanOrEqualTo(pathFunction.apply(root), value);
    }

    @Override
    public <T extends Comparable<? super T>> Specification<ENTITY> greaterOrEqualThan(final T value, Function<Root<ENTITY>, Path<? extends T>> pathFunction) {
        return (root, query, cBuilder) -> cBuilder.greaterThanOrEqualTo(pathFunction.apply(root), value);
    }

    @Override
    public <T extends Comparable<? super T>> Specification<ENTITY> lessThan(final T value, Function<Root<ENTITY>, Path<? extends T>> pathFunction) {
        return (root, query, cBuilder) -> cBuilder.lessThan(pathFunction.apply(root), value);
    }

    @Override
    public <T extends Comparable<? super T>> Specification<ENTITY> greaterThan(final T value, Function<Root<ENTITY>, Path<? extends T>> pathFunction) {
        return (root, query, cBuilder) -> cBuilder.greaterThan(pathFunction.apply(root), value);
    }

    /**
     * Accepts a wildcard path, so the string can be compared with a path of any type.
     */
    public Specification<ENTITY> equivalent(String equals, Function<Root<ENTITY>, Path<?>> pathFunction) {
        return (root, query, cBuilder) -> cBuilder.equal(pathFunction.apply(root), equals);
    }

    @Override
    public Specification<ENTITY> stringEquivalent(String equals, Function<Root<ENTITY>, Path<String>> pathFunction) {
        return (root, query, cBuilder) -> cBuilder.equal(pathFunction.apply(root), equals);
    }

    /**
     * Same value-by-value In building as the attribute overloads, but over the path the function
     * returns.
     */
    public <T> Specification<ENTITY> valueIn(List<T> values, Function<Root<ENTITY>, Path<? extends T>> pathFunction) {
        return (root, query, cBuilder) -> {
            CriteriaBuilder.In<T> in = cBuilder.in(pathFunction.apply(root));
            for (T value : values) {
                in = in.value(value);
            }

            return in;
        };
    }

    @Override
    public Specification<ENTITY> stringIn(List<String> values, Function<Root<ENTITY>, Path<String>> pathFunction) {
        return (root, query, cBuilder) -> {
            CriteriaBuilder.In<String> in = cBuilder.in(pathFunction.apply(root));
            for (String value : values) {
                in = in.value(value);
            }

            return in;
        };
    }

    @Override
    public Specification<ENTITY> likeUpperSpecification(String contains, Function<Root<ENTITY>, Path<String>> pathFunction) {
        // Same upper-case substring match as the attribute overloads, applied to the path from the
        // function.
        return (root, query, cBuilder) -> cBuilder.like(cBuilder.upper(pathFunction.apply(root)), wrapLikeQuery(contains));
    }

    @Override
    public Specification<ENTITY> byFieldSpecified(Boolean specified, Function<Root<ENTITY>, Path<String>> pathFunction) {
        // The Boolean is unboxed here, so a null would throw NullPointerException; the filter
        // service only calls this after its specified check finds a non-null value.
        return specified ? (root, query, cBuilder) -> cBuilder.isNotNull(pathFunction.apply(root))
                : (root, query, cBuilder) -> cBuilder.isNull(pathFunction.apply(root));
    }

}
