/*
 * Spring Data CRUD repository for PeriodicFile entities keyed by Long, with a lookup by name.
 */
package norrania.persistence;

import norrania.model.file.PeriodicFile;

import org.springframework.data.repository.CrudRepository;

public interface PeriodicFileRepository extends CrudRepository<PeriodicFile, Long> { 
	PeriodicFile findByName(String name);
}
