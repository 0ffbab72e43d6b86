/*
 * Contract for per-entity services: paged and full listing, existence check, insert and update
 * with @Valid-annotated parameters, delete by id, and lookup by an object key string that returns
 * an empty Optional when nothing matches.
 */
package it.obmetra.voila2runtime.service;

import jakarta.validation.Valid;

import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface GenericEntityService<TYPE, ID> {

    public Page<TYPE> findAll(Pageable pageable);

    public List<TYPE> findAll();

    public boolean exists(ID id);

    TYPE insert(@Valid TYPE entity);

    public TYPE update(@Valid TYPE entity);

    void deleteById(ID id);

    public Optional<TYPE> findByObjectKey(String objectKey);

}
