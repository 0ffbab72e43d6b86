/*
 * JPA test entity for the specification module: a product with a price, an active flag, one
 * Category and any number of Tags.
 */
package it.obmetra.voila2runtime.specification;

import it.obmetra.voila2runtime.entity.GenericEntity;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.ManyToOne;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;

@Entity
public class Product extends GenericEntity {

	@Id
	public Long id;
	public String name;
	public BigDecimal price;
	public Boolean active;
	@ManyToOne
	public Category category;
	@ManyToMany
	public Collection<Tag> tags;

	protected Product() {
	}

	public Product(Long id, String name, String price, Boolean active, Category category, Tag... tags) {
		this.id = id;
		this.name = name;
		// The price arrives as text so decimals stay exact; a string that is not a number throws
		// NumberFormatException.
		this.price = new BigDecimal(price);
		this.active = active;
		this.category = category;
		this.tags = List.of(tags);
	}
}
