/*
 * Spring Data CRUD repository for RegionalVectorDatasetAssociation entities whose delete by id is
 * replaced by an explicit JPQL query.
 */
package norrania.persistence;

import norrania.model.RegionalVectorDatasetAssociation;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;

public interface RegionalVectorDatasetAssociationRepository extends CrudRepository<RegionalVectorDatasetAssociation, Long> {
    @Override
    @Modifying
    @Query("delete from RegionalVectorDatasetAssociation t where t.id = ?1")
    void delete(Long id);
}
