/*
 * Spring Data CRUD repository for Season entities keyed by Long, with no extra queries.
 */
package norrania.persistence;

import norrania.model.Season;

import org.springframework.data.repository.CrudRepository;

public interface SeasonRepository extends CrudRepository<Season, Long> {
}
