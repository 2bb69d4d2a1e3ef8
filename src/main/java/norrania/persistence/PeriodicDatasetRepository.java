/*
 * Spring Data CRUD repository for PeriodicDataset entities keyed by Long. Its derived queries find
 * a single dataset by dataset id, name or short name, and list datasets by workspace or directory
 * path.
 */
package norrania.persistence;

import norrania.model.dataset.PeriodicDataset;

import java.util.List;

import org.springframework.data.repository.CrudRepository;

public interface PeriodicDatasetRepository extends CrudRepository<PeriodicDataset, Long> {
	PeriodicDataset findByDatasetId(String datasetId);
	/**
	 * Spring Data derives the get prefix the same way as find, so this runs the same lookup as
	 * findByDatasetId.
	 */
	PeriodicDataset getByDatasetId(String datasetId);
	List<PeriodicDataset> findByWorkspace(String workspace);
	PeriodicDataset findByName(String name);
	PeriodicDataset findByShortName(String shortName);
	List<PeriodicDataset> findByDirectoryPath(String directoryPath);
}
