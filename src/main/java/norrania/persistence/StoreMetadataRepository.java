/*
 * Spring Data repository for StoreMetadata, which finds one entry by workspace and name or by file
 * path.
 */
package norrania.persistence;

import norrania.model.StoreMetadata;

import org.springframework.data.repository.CrudRepository;

public interface StoreMetadataRepository extends CrudRepository<StoreMetadata, Long> {

    StoreMetadata findByWorkspaceAndName (String workspace, String name);

    StoreMetadata findByFilePath (String filePath);

    /**
     * The redeclared save keeps the inherited CrudRepository contract and returns the saved
     * instance.
     */
    @Override
    <S extends StoreMetadata> S save(S storeMetadata);
}
