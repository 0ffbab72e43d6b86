/*
 * JPA test entity for a label that can be attached to products and belongs to one Category.
 */
package it.obmetra.voila2runtime.specification;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;

@Entity
public class Tag {

	@Id
	public Long id;
	public String label;
	@ManyToOne
	public Category category;

	protected Tag() {
	}

	public Tag(Long id, String label, Category category) {
		this.id = id;
		this.label = label;
		this.category = category;
	}
}
