/*
 * Spring Data CRUD repository for File entities keyed by Long, with no extra queries.
 */
package norrania.persistence;

import norrania.model.file.File;

import org.springframework.data.repository.CrudRepository;

public interface FileRepository extends CrudRepository<File, Long> {

}
