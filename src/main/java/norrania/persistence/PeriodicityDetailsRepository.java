/*
 * Spring Data CRUD repository for PeriodicityDetails entities keyed by Long, with a lookup by
 * name.
 */
package norrania.persistence;

import norrania.model.PeriodicityDetails;

import org.springframework.data.repository.CrudRepository;

public interface PeriodicityDetailsRepository extends CrudRepository<PeriodicityDetails, Long> {
		PeriodicityDetails findByName(String name);
}
