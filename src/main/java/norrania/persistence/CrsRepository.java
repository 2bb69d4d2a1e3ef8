/*
 * Spring Data CRUD repository for Crs entities keyed by Long, with a lookup by code.
 */
package norrania.persistence;

import norrania.model.Crs;

import org.springframework.data.repository.CrudRepository;

public interface CrsRepository extends CrudRepository<Crs, Long> {
	Crs findByCode(String code);
}
