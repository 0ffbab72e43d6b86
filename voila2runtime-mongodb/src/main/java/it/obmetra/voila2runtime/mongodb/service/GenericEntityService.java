/*
 * Declares a generic contract for finding, inserting, updating and removing entities of TYPE keyed
 * by ID, plus a lookup by a string object key.
 */
package it.obmetra.voila2runtime.mongodb.service;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import jakarta.validation.Valid;

public interface GenericEntityService<TYPE, ID> {

	public List<TYPE> findAll();

	public Optional<TYPE> findById(ID id);

	public boolean exists(ID id);

	public TYPE insert(@Valid TYPE object);

	public TYPE update(@Valid TYPE object);

	public void delete(TYPE object);

	public void deleteById(ID objectId);

	public void deleteByIdIn(Collection<ID> objectIds);
	
	public Optional<TYPE> findByObjectKey(String objectKey);
}
