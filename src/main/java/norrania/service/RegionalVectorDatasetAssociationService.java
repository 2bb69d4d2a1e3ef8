/*
 * Deletes a regional vector dataset association together with its dependent rows, using native SQL
 * inside one transaction, and also offers plain lookup and a repository delete by id. remove first
 * clears join rows and stats jobs, then walks each periodicity and its statistics, deleting child
 * tables before their parents. The association row itself is deleted last. The stats job delete
 * for a single vector file is also public, so it can be called on its own.
 */
package norrania.service;

import norrania.model.Periodicity;
import norrania.model.RegionalVectorDatasetAssociation;
import norrania.model.Statistic;
import norrania.model.file.VectorFile;
import norrania.persistence.PeriodicityRepository;
import norrania.persistence.RegionalVectorDatasetAssociationRepository;
import norrania.persistence.StatsJobRepository;

import java.util.ArrayList;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class RegionalVectorDatasetAssociationService {

  /**
   * The logger is named after the entity class rather than this service.
   */
  Logger logger = Logger.getLogger(RegionalVectorDatasetAssociation.class.getName());

  @Autowired
  RegionalVectorDatasetAssociationRepository regionalVectorDatasetAssociationRepository;

  @Autowired
  PeriodicityRepository periodicityRepository;

  @Autowired
  StatsJobRepository statsJobRepository;

  @PersistenceContext
  private EntityManager em;

  public RegionalVectorDatasetAssociation get(Long id) {
    return regionalVectorDatasetAssociationRepository.findOne(id);
  }

  @Transactional
  public void remove(RegionalVectorDatasetAssociation regionalVectorDatasetAssociation) {
    // Join rows linking vector files to this association go first, so no join row still points at
    // the association when its own row is deleted at the end.
    Query q = em.createNativeQuery(
        "DELETE FROM vector_file_regional_vector_dataset_associations WHERE regional_vector_dataset_association_id="
            + regionalVectorDatasetAssociation.getId());
    // Native deletes bypass the persistence context, so entities already loaded for these rows
    // stay in memory unchanged.
    q.executeUpdate();

    // Called directly on this object, this runs inside remove's transaction rather than starting a
    // new one through the Spring proxy.
    removeStatsJobs(regionalVectorDatasetAssociation);

    // Copies of the periodicity and statistic collections are iterated, so the loops do not depend
    // on the entity collections while deletes run.
    for (Periodicity periodicity : new ArrayList<Periodicity>(
                                       regionalVectorDatasetAssociation.getPeriodicities())) {
      for (Statistic statistic : new ArrayList<Statistic>(periodicity.getStatistics())) {
        Long statisticId = statistic.getId();
        // For each statistic, rows that refer to it by statistic_id (periodic files, zonal
        // statistic types, exclude ranges) are removed before the statistic row.
        String q1 = "DELETE FROM periodic_file WHERE statistic_id=" + statisticId;
        logger.info(q1);
        q = em.createNativeQuery(q1);
        q.executeUpdate();

        String q2 = "DELETE FROM statistic_zonal_statistic_type WHERE statistic_id=" +
                        statistic.getId();
        logger.info(q2);
        q = em.createNativeQuery(q2);
        q.executeUpdate();
        em.createNativeQuery("DELETE FROM exclude_range WHERE statistic_id=" + statisticId).executeUpdate();
        String q3 = "DELETE FROM statistic WHERE id=" + statistic.getId();
        logger.info(q3);
        q = em.createNativeQuery(q3);
        q.executeUpdate();
      }
      // Seasons belong to the periodicity, so they are deleted after its statistics and before the
      // periodicity row.
      em.createNativeQuery("DELETE FROM season WHERE periodicity_id=" + periodicity.getId()).executeUpdate();
      String q4 = "DELETE FROM periodicity WHERE id=" + periodicity.getId();
      logger.info(q4);
      q = em.createNativeQuery(q4);
      q.executeUpdate();
    }

    // This runs only after every dependent row above is gone.
    String q5 = "DELETE FROM regional_vector_dataset_association WHERE id=" +
                regionalVectorDatasetAssociation.getId();
    logger.info(q5);
    q = em.createNativeQuery(q5);
    q.executeUpdate();

  }

  @Transactional
  public void removeStatsJobs(RegionalVectorDatasetAssociation regionalVectorDatasetAssociation) {
    logger.info("Removing stats jobs for regional vector dataset association (" +
                    getClass().getName() + " 70) " +
                    regionalVectorDatasetAssociation.toString());
    // Each linked vector file gets one delete through the overload below. An association with no
    // files only logs.
    for (VectorFile vectorFile : new ArrayList<VectorFile>(
                                     regionalVectorDatasetAssociation.getVectorFiles())) {
      removeStatsJobs(vectorFile);
    }
    logger.info("Finished Removing stats jobs for regional vector dataset association (" +
                    getClass().getName() + " 70) " +
                    regionalVectorDatasetAssociation.toString());
  }

  @Transactional
  public void removeStatsJobs(VectorFile vectorFile) {
    // Unboxing the id into a long throws NullPointerException for a file that has no id.
    long vectorFileId = vectorFile.getId();
    logger.info("Removing stats jobs for vector file (" + getClass().getName() + " 78) " +
                    vectorFile.toString());
    // One statement removes every stats job of the file, however many there are.
    String sq = "DELETE FROM stats_job WHERE vector_file_id=" + vectorFileId + ";";
    logger.info(sq);
    Query q = em.createNativeQuery(sq);
    q.executeUpdate();
    logger.info("done");
  }

  /**
   * This uses the repository delete by id, so none of the dependent-row deletes done by
   * remove(RegionalVectorDatasetAssociation) run here.
   */
  public void remove(Long id) {
    regionalVectorDatasetAssociationRepository.delete(id);
  }

}
