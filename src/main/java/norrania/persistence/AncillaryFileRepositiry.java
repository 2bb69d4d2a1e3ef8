/*
 * Spring Data CRUD repository for AncillaryFile entities keyed by Long, with no extra queries.
 */
package norrania.persistence;

import norrania.model.file.AncillaryFile;

import org.springframework.data.repository.CrudRepository;

public interface AncillaryFileRepositiry extends CrudRepository<AncillaryFile, Long> {
}
