/*
 * JPA test entity for the ACL tests: each row has an author, a status, a page count and a deleted
 * flag, the fields the seeded rows differ in.
 */
package it.obmetra.voila2runtime.utils;

import it.obmetra.voila2runtime.entity.GenericEntity;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;

@Entity
public class Doc extends GenericEntity {

	@Id
	public Long id;
	public String author;
	public String status;
	public Integer pages;
	public Boolean deleted;

	protected Doc() {
	}

	public Doc(Long id, String author, String status, Integer pages, Boolean deleted) {
		this.id = id;
		this.author = author;
		this.status = status;
		this.pages = pages;
		this.deleted = deleted;
	}
}
