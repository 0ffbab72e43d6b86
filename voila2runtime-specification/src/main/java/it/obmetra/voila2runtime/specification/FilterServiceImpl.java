/*
 * Turns filter objects into Spring Data JPA specifications for one attribute of an entity,
 * delegating each single predicate to the injected getter service. Plain and string methods check
 * the criteria in a fixed priority (equals, then in, then contains for strings, then specified),
 * and the first non-null one alone decides the result. Range methods also return at once on equals
 * or in; otherwise they AND together every bound that is set. A null return means the filter set
 * no criterion this method reads.
 */
package it.obmetra.voila2runtime.specification;

import it.obmetra.voila2runtime.filter.Filter;
import it.obmetra.voila2runtime.filter.RangeFilter;
import it.obmetra.voila2runtime.filter.StringFilter;

import java.io.Serializable;
import java.util.function.Function;

import jakarta.persistence.criteria.Path;
import jakarta.persistence.criteria.Root;
import jakarta.persistence.metamodel.CollectionAttribute;
import jakarta.persistence.metamodel.SingularAttribute;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Transactional
@Service
public class FilterServiceImpl<ENTITY> implements FilterService<ENTITY> {

    /**
     * Builds each individual predicate; this class only picks which of its methods to call and,
     * for ranges, how to combine their results.
     */
    @Autowired
    SpecificationGetterService<ENTITY> specGetter;

    /**
     * Criteria are exclusive. A filter with equals=5 and in=[1,2] yields only "field = 5", and the
     * in list is never read.
     */
    public <T extends Serializable> Specification<ENTITY> generateSpecification(
            Filter<T> filter, SingularAttribute<? super ENTITY, T> field) {
        if (filter.getEquals() != null) {
            return specGetter.equivalent(field, filter.getEquals());
        } else if (filter.getIn() != null) {
            return specGetter.valueIn(field, filter.getIn());
        } else if (filter.getSpecified() != null) {
            return specGetter.byFieldSpecified(field, filter.getSpecified());
        }
        // Reached only when equals, in and specified are all null.
        return null;
    }

    /**
     * Contains ranks below equals and in but above specified. A filter with contains="ab" becomes
     * UPPER(field) LIKE '%AB%', a case-insensitive substring match.
     */
    public Specification<ENTITY> generateStringSpecification(StringFilter filter, SingularAttribute<? super ENTITY, String> field) {
        if (filter.getEquals() != null) {
            return specGetter.equivalent(field, filter.getEquals());
        } else if (filter.getIn() != null) {
            return specGetter.valueIn(field, filter.getIn());
        } else if (filter.getContains() != null) {
            return specGetter.likeUpperSpecification(field, filter.getContains());
        } else if (filter.getSpecified() != null) {
            return specGetter.byFieldSpecified(field, filter.getSpecified());
        }
        return null;
    }


    /**
     * Equals or in short-circuits and any bounds are ignored. Otherwise each set criterion adds an
     * AND term, so greaterThan=10 with lessOrEqualThan=20 gives "field > 10 AND field <= 20".
     */
    public <T extends Serializable & Comparable<? super T>> Specification<ENTITY> generateRangeSpecification(
            RangeFilter<T> filter, SingularAttribute<? super ENTITY, T> field) {

        if (filter.getEquals() != null) {
            return specGetter.equivalent(field, filter.getEquals());
        } else if (filter.getIn() != null) {
            return specGetter.valueIn(field, filter.getIn());
        } else {
            // Specification.where(null) starts the chain with no predicate, so when no bound is
            // set the returned specification restricts nothing instead of being null.
            Specification<ENTITY> result = Specification.where(null);
            // Unlike the plain methods, specified here is combined with the bounds rather than
            // excluding them.
            if (filter.getSpecified() != null) {
                result = result.and(specGetter.byFieldSpecified(field, filter.getSpecified()));
            }
            if (filter.getGreaterThan() != null) {
                result = result.and(specGetter.greaterThan(field, filter.getGreaterThan()));
            }
            if (filter.getGreaterOrEqualThan() != null) {
                result = result.and(specGetter.greaterThanOrEqualTo(field, filter.getGreaterOrEqualThan()));

            }
            if (filter.getLessThan() != null) {
                result = result.and(specGetter.lessThan(field, filter.getLessThan()));

            }
            if (filter.getLessOrEqualThan() != null) {
                result = result.and(specGetter.lessThanOrEqualTo(field, filter.getLessOrEqualThan()));
            }
            return result;
        }
    }

    /**
     * Same logic as the attribute range method, but each path goes through the single-valued
     * reference attribute before reaching valueField.
     */
    public <OTHER, T extends Serializable & Comparable<? super T>> Specification<ENTITY>
    generateReferringEntityRangeSpecification(RangeFilter<T> filter,
                                              SingularAttribute<? super ENTITY, ? extends OTHER> reference,
                                              SingularAttribute<OTHER, T> valueField) {

        if (filter.getEquals() != null) {
            return specGetter.equivalent(reference, valueField, filter.getEquals());
        } else if (filter.getIn() != null) {
            return specGetter.valueIn(reference, valueField, filter.getIn());
        }
        Specification<ENTITY> result = Specification.where(null);
        if (filter.getSpecified() != null) {
            // The null or non-null test is made on the reference itself, not on valueField, so it
            // checks whether the related entity is present.
            result = result.and(specGetter.byFieldSpecified(reference, filter.getSpecified()));
        }
        if (filter.getGreaterThan() != null) {
            result = result.and(specGetter.greaterThan(reference, valueField, filter.getGreaterThan()));
        }
        if (filter.getGreaterOrEqualThan() != null) {
            result = result.and(specGetter.greaterOrEqualThan(reference, valueField, filter.getGreaterOrEqualThan()));
        }
        if (filter.getLessThan() != null) {
            result = result.and(specGetter.lessThan(reference, valueField, filter.getLessThan()));
        }
        if (filter.getLessOrEqualThan() != null) {
            result = result.and(specGetter.lessOrEqualThan(reference, valueField, filter.getLessOrEqualThan()));
        }

        return result;
    }

    /**
     * Same equals, in, specified priority as generateSpecification, applied to a value reached
     * through a single-valued reference.
     */
    public <OTHER, T extends Serializable & Comparable<? super T>> Specification<ENTITY>
    generateReferringEntitySpecification(Filter<T> filter, SingularAttribute<? super ENTITY, ? extends OTHER> reference,
                                         SingularAttribute<OTHER, T> valueField) {

        if (filter.getEquals() != null) {
            return specGetter.equivalent(reference, valueField, filter.getEquals());
        } else if (filter.getIn() != null) {
            return specGetter.valueIn(reference, valueField, filter.getIn());
        } else if (filter.getSpecified() != null) {
            return specGetter.byFieldSpecified(reference, filter.getSpecified());
        }

        return null;
    }


    /**
     * String matching on a field of a referenced entity; as in the direct string method, contains
     * ranks between in and specified.
     */
    public <OTHER> Specification<ENTITY> generateReferringEntityStringSpecification(
            StringFilter filter, SingularAttribute<? super ENTITY, ? extends OTHER> reference,
            SingularAttribute<OTHER, String> valueField) {

        if (filter.getEquals() != null) {
            return specGetter.equivalent(reference, valueField, filter.getEquals());
        } else if (filter.getIn() != null) {
            return specGetter.valueIn(reference, valueField, filter.getIn());
        } else if (filter.getContains() != null) {
            return specGetter.likeUpperSpecification(reference, valueField, filter.getContains());
        } else if (filter.getSpecified() != null) {
            return specGetter.byFieldSpecified(reference, filter.getSpecified());
        }

        return null;
    }

    /**
     * Builds a specification for a one-to-many relation, using the "equals" or "specified" filter
     *
     * @param filter     the filter object, containing the searched value, if null, the specification simply does not included in the composed predicate
     * @param reference  the set of getting the possible values
     * @param valueField the field of the referenced entity containing the searched value
     * @param <OTHER>    the type of the referenced entity
     * @param <T>        the searched value type
     * @return the required specification, null if no value was provided inside the filter object
     */
    public <OTHER, T extends Serializable> Specification<ENTITY> buildReferringEntitySpecification(
            Filter<T> filter, CollectionAttribute<ENTITY, OTHER> reference, SingularAttribute<OTHER, T> valueField) {

        // Equals goes through a join on the collection, so an entity matches when any one of its
        // elements has the value.
        if (filter.getEquals() != null) {
            return specGetter.equivalent(reference, valueField, filter.getEquals());
        } else if (filter.getSpecified() != null) {
            // For a collection, specified=true means the collection is non-empty and false means
            // it is empty.
            return specGetter.byFieldSpecified(reference, filter.getSpecified());
        }
        return null;
    }

    /**
     * Builds a specification for a chain one-to-many relation, using the "equals" or "specified" filter
     *
     * @param filter          the filter object, containing the searched value, if null, the specification simply does not included in the composed predicate
     * @param reference       the set of getting the possible values
     * @param referencedField the field of the set of getting the possible values (intermediate between the entity and the field which contains the searched value)
     * @param valueField      the field of the referenced entity containing the searched value
     * @param <OTHER>         the type of the set referenced by the original entity
     * @param <X>             the searched value type
     * @param <Y>             the type of the referenced entity
     * @return the required specification, null if no value was provided inside the filter object
     */
    public <OTHER, X extends Serializable, Y> Specification<ENTITY> buildReReferringEntitySpecification(
            Filter<X> filter, CollectionAttribute<ENTITY, OTHER> reference,
            SingularAttribute<OTHER, Y> referencedField, SingularAttribute<Y, X> valueField) {
        // The getter takes valueField before referencedField; the path runs collection, then
        // referencedField, then valueField.
        if (filter.getEquals() != null) {
            return specGetter.equivalent(reference, valueField, referencedField, filter.getEquals());
        } else if (filter.getSpecified() != null) {
            // Specified only tests whether the first collection is empty, not anything further
            // down the chain.
            return specGetter.byFieldSpecified(reference, filter.getSpecified());
        }
        return null;
    }

    /**
     * The caller's function supplies the path from the root, so nested or computed paths can be
     * filtered. Only equals, in and the four bounds are read here.
     */
    public <OTHER, T extends Serializable & Comparable<? super T>> Specification<ENTITY> generateRangeSpecification(
            RangeFilter<T> filter, Function<Root<ENTITY>, Path<? extends T>> pathFunction) {
        if (filter.getEquals() != null) {
            return specGetter.equivalent(filter.getEquals(), pathFunction);
        } else if (filter.getIn() != null) {
            return specGetter.valueIn(filter.getIn(), pathFunction);
        }
        // Starts from a specification with no predicate, so a filter with no bounds returns a
        // match-all specification.
        Specification<ENTITY> result = Specification.where(null);
        if (filter.getGreaterThan() != null) {
            result = result.and(specGetter.greaterThan(filter.getGreaterThan(), pathFunction));
        }
        if (filter.getGreaterOrEqualThan() != null) {
            result = result.and(specGetter.greaterOrEqualThan(filter.getGreaterOrEqualThan(), pathFunction));
        }
        if (filter.getLessThan() != null) {
            result = result.and(specGetter.lessThan(filter.getLessThan(), pathFunction));
        }
        if (filter.getLessOrEqualThan() != null) {
            result = result.and(specGetter.lessOrEqualThan(filter.getLessOrEqualThan(), pathFunction));
        }

        return result;
    }

    /**
     * Uses the String-typed getters because the path function here yields Path<String>.
     */
    public Specification<ENTITY> generateStringSpecification(
            StringFilter filter, Function<Root<ENTITY>, Path<String>> pathFunction) {
        if (filter.getEquals() != null) {
            return specGetter.stringEquivalent(filter.getEquals(), pathFunction);
        } else if (filter.getIn() != null) {
            return specGetter.stringIn(filter.getIn(), pathFunction);
        } else if (filter.getContains() != null) {
            return specGetter.likeUpperSpecification(filter.getContains(), pathFunction);
        } else if (filter.getSpecified() != null) {
            return specGetter.byFieldSpecified(filter.getSpecified(), pathFunction);
        }
        return null;
    }

    /**
     * Returns null for a null value, so the caller can skip the condition; otherwise it returns an
     * equality on the path the function gives.
     */
    public <OTHER, T extends Serializable & Comparable<? super T>> Specification<ENTITY> generateEqualsSpecification(
            T value, Function<Root<ENTITY>, Path<? extends T>> pathFunction) {
        if (value != null) {
            return specGetter.equivalent(value, pathFunction);
        }

        return null;
    }

}
