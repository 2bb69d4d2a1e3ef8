/*
 * Spring Data CRUD repository for Periodicity entities keyed by Long, with a lookup by the
 * associated PeriodicityDetails entity.
 */
package norrania.persistence;

import norrania.model.Periodicity;
import norrania.model.PeriodicityDetails;

import org.springframework.data.repository.CrudRepository;

public interface PeriodicityRepository extends CrudRepository<Periodicity, Long> {
	Periodicity findByPeriodicityDetails(PeriodicityDetails periodicityDetails);
}
