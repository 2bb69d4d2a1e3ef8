package norrania.persistence;

import norrania.model.Statistic;

import java.util.List;

import org.springframework.data.repository.CrudRepository;

/**
 * Repository to support CRUD operations on the {@link Statistic}
 * Domain entity
 *
 * @see Statistic
 */
public interface StatisticRepository extends
        CrudRepository<Statistic, Long> {

    List<Statistic> findByDirectoryPath(String directoryPath);

}
