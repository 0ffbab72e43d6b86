/*
 * Checks FilterService's specification builders against four products saved before each test;
 * @Transactional rolls each test back, so the same fixed ids can be inserted again. Each assertion
 * runs a specification through the repository and compares the sorted ids, or checks that no
 * specification is produced. Attributes are looked up by name in the EntityManager's metamodel,
 * and path functions are lambdas over the query root.
 */
package it.obmetra.voila2runtime.specification;

import static org.assertj.core.api.Assertions.assertThat;

import it.obmetra.voila2runtime.filter.BigDecimalFilter;
import it.obmetra.voila2runtime.filter.BooleanFilter;
import it.obmetra.voila2runtime.filter.Filter;
import it.obmetra.voila2runtime.filter.IntegerFilter;
import it.obmetra.voila2runtime.filter.StringFilter;

import jakarta.persistence.EntityManager;
import jakarta.persistence.metamodel.CollectionAttribute;
import jakarta.persistence.metamodel.SingularAttribute;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.transaction.annotation.Transactional;

@SpringBootTest
@Transactional
class FilterServiceTest {

	@Autowired
	FilterService<Product> filterService;

	@Autowired
	ProductRepository repository;

	@Autowired
	EntityManager em;

	@BeforeEach
	void seed() {
		Category fruit = new Category(1L, "Fruit", 1);
		Category vegetable = new Category(2L, "Vegetable", 2);
		Tag fresh = new Tag(1L, "fresh", fruit);
		Tag sour = new Tag(2L, "sour", vegetable);
		Tag sweet = new Tag(3L, "sweet", fruit);
		// Categories and tags are persisted before the products that refer to them.
		List.of(fruit, vegetable, fresh, sour, sweet).forEach(em::persist);
		// Fixture: 1 Red Apple 1.50 active true, Fruit, fresh; 2 Green Apple 2.00 active false,
		// Fruit, fresh and sour; 3 Carrot 0.80 active null, Vegetable, no tags; 4 Pineapple 3.50
		// active true, Fruit, sweet. Tag sour belongs to Vegetable, fresh and sweet to Fruit.
		repository.saveAll(List.of(
				new Product(1L, "Red Apple", "1.50", true, fruit, fresh),
				new Product(2L, "Green Apple", "2.00", false, fruit, fresh, sour),
				new Product(3L, "Carrot", "0.80", null, vegetable),
				new Product(4L, "Pineapple", "3.50", true, fruit, sweet)));
	}

	@SuppressWarnings("unchecked")
	private <X, Y> SingularAttribute<X, Y> attribute(Class<X> type, String name) {
		// Unchecked cast from the metamodel's wildcard attribute; the caller's target type fixes
		// Y.
		return (SingularAttribute<X, Y>) em.getMetamodel().entity(type).getSingularAttribute(name);
	}

	@SuppressWarnings("unchecked")
	private CollectionAttribute<Product, Tag> tags() {
		// The tags collection attribute, used to join from Product to Tag.
		return (CollectionAttribute<Product, Tag>) em.getMetamodel().entity(Product.class).getCollection("tags");
	}

	private List<Long> ids(Specification<Product> specification) {
		// Sorting makes containsExactly independent of the order the query returns rows in.
		return repository.findAll(specification).stream().map(product -> product.id).sorted().toList();
	}

	private StringFilter string(String equals, List<String> in, String contains) {
		StringFilter filter = new StringFilter();
		filter.setEquals(equals);
		filter.setIn(in);
		filter.setContains(contains);
		return filter;
	}

	private BigDecimalFilter price(String greaterThan, String greaterOrEqual, String lessThan, String lessOrEqual) {
		BigDecimalFilter filter = new BigDecimalFilter();
		// A null argument leaves that bound unset: price("1.50", null, null, "3.50") means above
		// 1.50 and at most 3.50.
		filter.setGreaterThan(greaterThan == null ? null : new BigDecimal(greaterThan));
		filter.setGreaterOrEqualThan(greaterOrEqual == null ? null : new BigDecimal(greaterOrEqual));
		filter.setLessThan(lessThan == null ? null : new BigDecimal(lessThan));
		filter.setLessOrEqualThan(lessOrEqual == null ? null : new BigDecimal(lessOrEqual));
		return filter;
	}

	@Test
	void stringFiltersOnAnAttribute() {
		SingularAttribute<Product, String> name = attribute(Product.class, "name");

		// equals matches one whole name.
		assertThat(ids(filterService.generateStringSpecification(string("Carrot", null, null), name))).containsExactly(3L);
		assertThat(ids(filterService.generateStringSpecification(string(null, List.of("Carrot", "Pineapple"), null), name)))
				.containsExactly(3L, 4L);
		// contains ignores case: apple hits Red Apple, Green Apple and Pineapple.
		assertThat(ids(filterService.generateStringSpecification(string(null, null, "apple"), name))).containsExactly(1L, 2L, 4L);
		// With no criterion set the builder returns null instead of a match-all specification.
		assertThat(filterService.generateStringSpecification(string(null, null, null), name)).isNull();
		StringFilter named = new StringFilter();
		// specified true alone keeps rows whose name is not null, here all four.
		named.setSpecified(true);
		assertThat(ids(filterService.generateStringSpecification(named, name))).containsExactly(1L, 2L, 3L, 4L);
		// The path-function overload gives the same result as the attribute overload.
		assertThat(ids(filterService.generateStringSpecification(named, root -> root.get("name")))).containsExactly(1L, 2L, 3L, 4L);
	}

	@Test
	void rangeFiltersOnAnAttribute() {
		SingularAttribute<Product, BigDecimal> price = attribute(Product.class, "price");
		BigDecimalFilter in = new BigDecimalFilter();
		in.setIn(List.of(new BigDecimal("0.80"), new BigDecimal("3.50")));
		BooleanFilter active = new BooleanFilter();
		active.setSpecified(true);
		BooleanFilter inactive = new BooleanFilter();
		inactive.setSpecified(false);

		// Range (1.50, 3.50]: 2.00 and 3.50 qualify, ids 2 and 4, while 1.50 fails greaterThan.
		assertThat(ids(filterService.generateRangeSpecification(price("1.50", null, null, "3.50"), price))).containsExactly(2L, 4L);
		// Range [1.50, 3.50): ids 1 and 2, Pineapple fails lessThan.
		assertThat(ids(filterService.generateRangeSpecification(price(null, "1.50", "3.50", null), price))).containsExactly(1L, 2L);
		// in matches 0.80 and 3.50, Carrot and Pineapple.
		assertThat(ids(filterService.generateRangeSpecification(in, price))).containsExactly(3L, 4L);
		// No bound at all keeps every product.
		assertThat(ids(filterService.generateRangeSpecification(price(null, null, null, null), price))).containsExactly(1L, 2L, 3L, 4L);
		// specified true keeps non-null active values, true and false alike; specified false keeps
		// Carrot's null.
		assertThat(ids(filterService.generateSpecification(active, attribute(Product.class, "active")))).containsExactly(1L, 2L, 4L);
		assertThat(ids(filterService.generateSpecification(inactive, attribute(Product.class, "active")))).containsExactly(3L);
	}

	@Test
	void filtersThroughAReferringEntity() {
		SingularAttribute<Product, Category> category = attribute(Product.class, "category");
		IntegerFilter position = new IntegerFilter();
		position.setGreaterThan(1);
		IntegerFilter positionIn = new IntegerFilter();
		positionIn.setIn(List.of(1));
		IntegerFilter positionBetween = new IntegerFilter();
		positionBetween.setGreaterOrEqualThan(1);
		positionBetween.setLessThan(2);

		// Through the category: contains veg finds Vegetable, so Carrot.
		assertThat(ids(filterService.generateReferringEntityStringSpecification(string(null, null, "veg"), category,
				attribute(Category.class, "name")))).containsExactly(3L);
		// Position above 1 is only Vegetable at 2.
		assertThat(ids(filterService.generateReferringEntityRangeSpecification(position, category,
				attribute(Category.class, "position")))).containsExactly(3L);
		// [1, 2) keeps position 1, the three fruit products.
		assertThat(ids(filterService.generateReferringEntityRangeSpecification(positionBetween, category,
				attribute(Category.class, "position")))).containsExactly(1L, 2L, 4L);
		assertThat(ids(filterService.generateReferringEntityStringSpecification(string(null, List.of("Vegetable"), null),
				category, attribute(Category.class, "name")))).containsExactly(3L);
		// An in list of 1 also selects the fruit products.
		assertThat(ids(filterService.generateReferringEntitySpecification(positionIn, category,
				attribute(Category.class, "position")))).containsExactly(1L, 2L, 4L);
	}

	@Test
	void filtersThroughACollection() {
		Filter<String> fresh = new Filter<>();
		fresh.setEquals("fresh");
		Filter<String> untagged = new Filter<>();
		untagged.setSpecified(false);
		Filter<String> vegetable = new Filter<>();
		vegetable.setEquals("Vegetable");

		// Join over tags: fresh is on products 1 and 2.
		assertThat(ids(filterService.buildReferringEntitySpecification(fresh, tags(), attribute(Tag.class, "label"))))
				.containsExactly(1L, 2L);
		// specified false keeps products with no tag at all: Carrot.
		assertThat(ids(filterService.buildReferringEntitySpecification(untagged, tags(), attribute(Tag.class, "label"))))
				.containsExactly(3L);
		// Two hops, tag then its category: only Green Apple carries sour, whose category is
		// Vegetable; Carrot is a Vegetable itself but has no tags.
		assertThat(ids(filterService.buildReReferringEntitySpecification(vegetable, tags(), attribute(Tag.class, "category"),
				attribute(Category.class, "name")))).containsExactly(2L);
	}

	@Test
	void filtersByPathFunction() {
		// At most 1.50 through a path function: Red Apple and Carrot.
		assertThat(ids(filterService.generateRangeSpecification(price(null, null, null, "1.50"),
				root -> root.<BigDecimal>get("price")))).containsExactly(1L, 3L);
		BigDecimalFilter in = new BigDecimalFilter();
		in.setIn(List.of(new BigDecimal("0.80")));
		// [1.00, 2.00] keeps ids 1 and 2.
		assertThat(ids(filterService.generateRangeSpecification(price(null, "1.00", null, "2.00"),
				root -> root.<BigDecimal>get("price")))).containsExactly(1L, 2L);
		// in with 0.80 alone finds Carrot.
		assertThat(ids(filterService.generateRangeSpecification(in, root -> root.<BigDecimal>get("price")))).containsExactly(3L);
		// contains EG ignores case along a nested path and finds Vegetable.
		assertThat(ids(filterService.generateStringSpecification(string(null, null, "EG"),
				root -> root.get("category").<String>get("name")))).containsExactly(3L);
		assertThat(ids(filterService.generateStringSpecification(string(null, List.of("Fruit"), null),
				root -> root.get("category").<String>get("name")))).containsExactly(1L, 2L, 4L);
		// An equality match on 2.00 finds Green Apple only.
		assertThat(ids(filterService.generateEqualsSpecification(new BigDecimal("2.00"), root -> root.<BigDecimal>get("price"))))
				.containsExactly(2L);
		// A null value yields no specification; the cast fixes the value type for the null
		// argument.
		assertThat(filterService.generateEqualsSpecification((BigDecimal) null, root -> root.<BigDecimal>get("price"))).isNull();
	}
}
