/*
 * Spring Data CRUD repository for StatisticDetails entities keyed by Long, with a lookup by name.
 */
package norrania.persistence;

import norrania.model.StatisticDetails;

import org.springframework.data.repository.CrudRepository;

public interface StatisticDetailsRepository extends CrudRepository<StatisticDetails, Long> {
	StatisticDetails findByName(String name);
}
