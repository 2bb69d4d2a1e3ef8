/*
 * Spring Data repository for StatsJob entities, with lookups by coverage file, vector file and
 * zonal statistic type, alone or combined.
 */
package norrania.persistence;

import norrania.model.StatsJob;
import norrania.model.ZonalStatisticType;
import norrania.model.file.PeriodicFile;
import norrania.model.file.VectorFile;

import java.util.List;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;

public interface StatsJobRepository extends CrudRepository<StatsJob, Long> {
    /**
     * Derived single-result query: it returns null when nothing matches and throws if more than
     * one row matches.
     */
    StatsJob findByCoverageFileAndVectorFile(PeriodicFile periodicFile, VectorFile vectorFile);

    List<StatsJob> findByVectorFile(VectorFile vectorFile);

    List<StatsJob> findByCoverageFile(PeriodicFile periodicFile);

    StatsJob findByCoverageFileAndVectorFileAndZonalStatisticType(PeriodicFile periodicFile, VectorFile vectorFile, ZonalStatisticType statisticType);

    /**
     * Native SQL that matches on the raw foreign-key columns, so callers can look up a job by ids
     * without loading the three entities first.
     */
    @Query(value = "select * from stats_job s where s.coverage_file_id=:coverageFileId and s.vector_file_id=:vectorFileId and s.zonal_statistic_type_id=:statisticTypeId", nativeQuery = true)
    StatsJob findByCoverageFileIdAndVectorFileIdAndStatisticTypeId(@Param("coverageFileId") Long coverageFileId, @Param("vectorFileId") Long vectorFileId,
                                                                   @Param("statisticTypeId") Long statisticTypeId);

}
