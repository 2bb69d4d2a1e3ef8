/*
 * Looks up vector files through the repository and, on remove, clears the rows linking a vector
 * file to regional vector dataset associations. The vector_file row itself is not deleted by
 * remove.
 */
package norrania.service;

import norrania.model.dataset.VectorDataset;
import norrania.model.file.VectorFile;
import norrania.persistence.VectorFileRepository;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class VectorFileService {

    @Autowired
    private VectorFileRepository vectorFileRepository;

    @PersistenceContext
    private EntityManager em;

    public VectorFile findById(Long id) {
        return this.vectorFileRepository.findOne(id);
    }

    @Transactional
    public void remove(VectorFile vectorFile) {
        // Native delete on the join table only; JPA requires an active transaction for
        // executeUpdate, which the annotation supplies.
        final Query q = em.createNativeQuery("DELETE FROM vector_file_regional_vector_dataset_associations "
                + "WHERE vector_file_id=" + vectorFile.getId());
        q.executeUpdate();
    }

    public VectorFile findByVectorDatasetAndFileId(VectorDataset vectorDataset, String fileId) {
        return this.vectorFileRepository.findByDatasetAndFileId(vectorDataset, fileId);
    }

}
