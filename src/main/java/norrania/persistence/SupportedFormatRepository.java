package norrania.persistence;

import norrania.model.SupportedFormat;

import org.springframework.data.repository.CrudRepository;

/**
 * Repository to support CRUD operations on the {@link SupportedFormat}
 * Domain entity
 *
 * @see SupportedFormat
 */
public interface SupportedFormatRepository extends
        CrudRepository<SupportedFormat, Long> {

    SupportedFormat findByName(String name);

}
