/*
 * Spring Data CRUD repository for ExcludeRange entities keyed by Long, with no extra queries.
 */
package norrania.persistence;

import norrania.model.ExcludeRange;

import org.springframework.data.repository.CrudRepository;

public interface ExcludeRangeRepository extends CrudRepository<ExcludeRange, Long> {
    
}
