/*
 * Spring Data CRUD repository for SeasonStart entities keyed by Long, looking one up by dataset,
 * data store and zone ids together.
 */
package norrania.persistence;

import norrania.model.SeasonStart;

import org.springframework.data.repository.CrudRepository;

public interface SeasonStartRepository extends CrudRepository<SeasonStart, Long> {
    SeasonStart findByDatasetIdAndDataStoreIdAndZoneId(String datasetId, String dataStoreId, String zoneId);
}
