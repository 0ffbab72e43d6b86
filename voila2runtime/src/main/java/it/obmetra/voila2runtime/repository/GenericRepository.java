/*
 * Base repository combining JPA CRUD and paging with Specification queries. NoRepositoryBean keeps
 * Spring from creating an instance of it.
 */
package it.obmetra.voila2runtime.repository;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.repository.NoRepositoryBean;

@NoRepositoryBean
public interface GenericRepository<T, I> extends
		JpaRepository<T, I>, JpaSpecificationExecutor<T> {
}
