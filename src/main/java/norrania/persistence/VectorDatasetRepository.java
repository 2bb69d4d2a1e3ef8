package norrania.persistence;

import norrania.model.dataset.VectorDataset;

import org.springframework.data.repository.CrudRepository;

/**
 * Repository to support CRUD operations on the {@link VectorDataset}
 * Domain entity
 *
 * @see VectorDataset
 */
public interface VectorDatasetRepository extends
        CrudRepository<VectorDataset, Long> {

    VectorDataset findByDatasetId(String datasetId);

    VectorDataset findByShortName(String shortName);

    VectorDataset findByRegionId(String regionId);
}
