/*
 * Spring Data repository for AncillaryDataset entities with Long keys, adding single-result
 * lookups by dataset id and by short name.
 */
package norrania.persistence;

import norrania.model.dataset.AncillaryDataset;

import org.springframework.data.repository.CrudRepository;

public interface AncillaryDatasetRepository extends CrudRepository< AncillaryDataset, Long> {
	AncillaryDataset findByDatasetId(String datasetId);
	AncillaryDataset findByShortName(String shortName);
}
