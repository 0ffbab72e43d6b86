/*
 * JPA entity for a named, priced item with an owner name; its id is set by the caller because no
 * generation strategy is declared, and ItemController's queries and CSV export read these fields.
 */
package it.obmetra.example;

import it.obmetra.voila2runtime.entity.GenericEntity;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;

import java.math.BigDecimal;

@Entity
public class Item extends GenericEntity {

	@Id
	private Long id;
	private String name;
	private BigDecimal price;
	private String owner;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public BigDecimal getPrice() {
		return price;
	}

	public void setPrice(BigDecimal price) {
		this.price = price;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}
}
