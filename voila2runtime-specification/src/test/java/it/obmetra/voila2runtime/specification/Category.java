/*
 * Test JPA entity with public fields, reached through the category attribute of Product and of
 * Tag; JPA uses the protected no-argument constructor.
 */
package it.obmetra.voila2runtime.specification;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;

@Entity
public class Category {

	@Id
	public Long id;
	public String name;
	public Integer position;

	protected Category() {
	}

	public Category(Long id, String name, Integer position) {
		this.id = id;
		this.name = name;
		this.position = position;
	}
}
