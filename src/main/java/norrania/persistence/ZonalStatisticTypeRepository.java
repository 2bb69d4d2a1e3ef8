/*
 * Spring Data repository for ZonalStatisticType, which looks a type up by name and returns null
 * when none matches.
 */
package norrania.persistence;

import norrania.model.ZonalStatisticType;

import org.springframework.data.repository.CrudRepository;

public interface ZonalStatisticTypeRepository extends CrudRepository<ZonalStatisticType, Long> {

    ZonalStatisticType findByName(String name);

}
