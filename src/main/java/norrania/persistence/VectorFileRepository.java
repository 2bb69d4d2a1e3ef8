/*
 * Spring Data repository for VectorFile, which finds one file by its dataset and file id, or null
 * if none matches.
 */
package norrania.persistence;

import norrania.model.dataset.VectorDataset;
import norrania.model.file.VectorFile;

import org.springframework.data.repository.CrudRepository;

public interface VectorFileRepository extends
        CrudRepository<VectorFile, Long> {
    VectorFile findByDatasetAndFileId(VectorDataset vectorDataset, String fileId);
}
