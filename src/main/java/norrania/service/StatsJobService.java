/*
 * Provides lookup, creation, queue-membership checks, average duration and deletion for stats
 * jobs, each keyed by a coverage file, a vector file and a zonal statistic type. Reads go through
 * the Spring Data repository, a JPA named query, or plain JDBC on the shared DataSource. The only
 * in-memory state is the jobsInPython list, which setJobsInPython replaces and
 * jobIsInQueueOrPython scans together with the processing queue. Every removal path funnels into
 * remove, which first deletes exclude ranges and then the job.
 */
package norrania.service;

import com.google.common.collect.Lists;

import norrania.model.ExcludeRange;
import norrania.model.Periodicity;
import norrania.model.Statistic;
import norrania.model.StatsJob;
import norrania.model.ZonalStatisticType;
import norrania.model.file.PeriodicFile;
import norrania.model.file.VectorFile;
import norrania.persistence.ExcludeRangeRepository;
import norrania.persistence.StatsJobRepository;
import norrania.queue.StatsProcessingQueue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class StatsJobService {
	/**
	 * Registered under the StatsJob class name, so records from this service appear under that
	 * logger.
	 */
	Logger logger = Logger.getLogger(StatsJob.class.getName());
	
	@Autowired
	StatsJobRepository statsJobRepository;

	@Autowired
	ExcludeRangeRepository excludeRangeRepository;

	@PersistenceContext
	private EntityManager entityManager;
	
	@Autowired
	private DataSource dataSource;
	
	@Autowired
	StatsProcessingQueue statsProcessingQueue;

	/**
	 * Jobs reported as currently being processed in Python; it is replaced wholesale by
	 * setJobsInPython rather than edited here.
	 */
	List<StatsJob> jobsInPython = new ArrayList<>();

	public void save(StatsJob statsJob){
		statsJobRepository.save(statsJob);
	}
	
	public StatsJob findByCoverageFileAndVectorFileAndZonalStatisticType(PeriodicFile periodicFile,
																		 VectorFile vectorFile,
																		 ZonalStatisticType zonalStatisticType){
		// Matches on the ids of the three objects, so each argument must be non-null.
		return statsJobRepository.findByCoverageFileIdAndVectorFileIdAndStatisticTypeId(periodicFile.getId(),vectorFile.getId(), zonalStatisticType.getId());
	}

	public StatsJob findWithCoverageFileAndVectorFileAndZonalStatisticTypeByCoverageFileAndVectorFileAndZonalStatisticType(PeriodicFile periodicFile,
																		 VectorFile vectorFile,
																		 ZonalStatisticType zonalStatisticType){

        // The fetch-graph hint loads the related entities named by the graph along with the job;
        // the first result is returned, or null when nothing matches.
        Query namedQuery = entityManager.createNamedQuery("StatsJob.findByPeriodicFileAndVectorFileAndZonalStatisticType");
        try {
            return (StatsJob) namedQuery
                    .setParameter("coverageFile", periodicFile)
                    .setParameter("vectorFile", vectorFile)
                    .setParameter("zonalStatisticType", zonalStatisticType)
                    .setHint("javax.persistence.fetchgraph", entityManager.getEntityGraph("statsJobWithPeriodicFileAndVectorFileAndZonalStatisticType"))
                    .getResultList().stream().findFirst().orElse(null);
        } catch (NullPointerException e) {
            // A NullPointerException thrown while building or running the query is reported as
            // null, the same as no match.
            return null;
        }
	}
	
	/*
	 *	Create StatsJob if it already exists get existing
	 */
	public StatsJob getOrCreateStatsJob(PeriodicFile periodicFile,
										VectorFile vectorFile,
										ZonalStatisticType zonalStatisticType){
		// A newly built job is not saved by this method; the caller must pass it to save to
		// persist it.
		StatsJob statsJob = getStatsJob(periodicFile, vectorFile, zonalStatisticType);
		if (statsJob != null) {
			return statsJob;
		}
		return new StatsJob(periodicFile, vectorFile, zonalStatisticType);
	}
	
	
	/*
	 * check if the stats job is already in the job queue or being processed in python
	*/
	public boolean jobIsInQueueOrPython(PeriodicFile periodicFile,
										VectorFile vectorFile,
										ZonalStatisticType zonalStatisticType){
		// The queue is checked first; the Python list is scanned only when the queue has no job
		// for these three keys.
		if (statsProcessingQueue.getJob(periodicFile, vectorFile, zonalStatisticType) != null) {
			return true;
		}
		for (StatsJob s : jobsInPython) {
			// The match depends on how StatsJob.equals compares a freshly built job with the
			// listed ones.
			if (s.equals(new StatsJob(periodicFile, vectorFile, zonalStatisticType))) {
				return true;
			}
		}
		return false;
	}

	public void setJobsInPython(List<StatsJob> jobsInPython) {
		this.jobsInPython = jobsInPython;
	}
	
	/*
	 * get StatsJob by files and stat type
	*/
	
	public StatsJob getStatsJob(PeriodicFile periodicFile, VectorFile vectorFile, ZonalStatisticType zonalStatisticType) {	
		// Reads the stats_job row directly by its three foreign-key ids; only the first matching
		// row is used.
		String sqlStr = "SELECT * FROM stats_job WHERE coverage_file_id=" + periodicFile.getId() + " AND vector_file_id=" + vectorFile.getId()
				+ " AND zonal_statistic_type_id=" + zonalStatisticType.getId();

		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		StatsJob statsJob = null;

		try {
			conn = dataSource.getConnection();
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sqlStr);		
			if (rs.next()) {
				statsJob = new StatsJob(periodicFile, vectorFile, zonalStatisticType);
				statsJob.setId(rs.getLong("id"));
				// The started and completed columns are read as epoch milliseconds; a SQL NULL
				// reads as 0 via getLong, giving a Date at the epoch.
				statsJob.setStarted(new Date(rs.getLong("started")));
				statsJob.setCompleted(new Date(rs.getLong("completed")));
				statsJob.setCompletedHumanReadable(statsJob.getCompleted());
			}						
		} catch (SQLException e) {
			// On SQLException the trace is printed and null is returned, the same result as no
			// row.
			e.printStackTrace();
		} finally {
			// Close failures are swallowed so they cannot replace the value being returned.
			if (stmt != null) {
				try { stmt.close(); } catch (Exception e) {/* ignored*/}
			}
			if (rs != null) {
				try { rs.close(); } catch (Exception e) {/* ignored*/}
			}
			if (conn != null) {
				try { conn.close(); } catch (Exception e) {/* ignored*/}
			}
		}
		return statsJob;
	}
	
	/*
	 * get the average time required for the last 20 stats jobs
	 */
	
	public int getAverageDuration() {
		// Averages (completed-started)/1000 over the 20 rows with the latest completed value,
		// which gives seconds when the columns hold milliseconds as getStatsJob reads them; for
		// example, started 1000 and completed 61000 gives 60.
		String query = "SELECT avg(duration) as avg_time FROM (SELECT (completed-started)/1000 as duration from stats_job"
				+ " ORDER BY completed DESC LIMIT 20) T";
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		int averageTime = 0;
		
		try {
			conn = dataSource.getConnection();
			stmt = conn.createStatement();
			rs = stmt.executeQuery(query);
			if (rs.next()) {
					// With no rows the average is SQL NULL, which getInt reads as 0, the same
					// value returned after an SQLException.
					averageTime = rs.getInt("avg_time");
			}						
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (stmt != null) {
				try { stmt.close(); } catch (Exception e) {/* ignored*/}
			}
			if (rs != null) {
				try { rs.close(); } catch (Exception e) {/* ignored*/}
			}
			if (conn != null) {
				try { conn.close(); } catch (Exception e) {/* ignored*/}
			}
		}
		return averageTime;
	}
	
	public List<StatsJob> findByVectorFile(VectorFile vectorFile){
		return statsJobRepository.findByVectorFile(vectorFile);
	}
	
	public void remove(StatsJob statsJob) {
		System.out.println("deleting " + statsJob.getId());
		// The exclude ranges belong to the statistic that owns the job's coverage file, so they
		// are deleted for every job under that statistic, and this happens before the job row is
		// deleted.
		List<ExcludeRange> excludeRanges = statsJob.getCoverageFile().getStatistic().getExcludeRanges();

		for( ExcludeRange aExcludeRange : excludeRanges) {
			excludeRangeRepository.delete(aExcludeRange);
		}
		statsJobRepository.delete(statsJob);
	}
	
	public List<StatsJob> findByCoverageFile(PeriodicFile periodicFile){
		return Lists.newArrayList(statsJobRepository.findByCoverageFile(periodicFile));
	}
	
	/**
	 * Remove all stats jobs for the periodicity.
	 */
	@Transactional
	public void removeStatsJobs(Periodicity periodicity) {
		logger.info("Removing stats jobs for periodicity (" + this.getClass().getName() + " 47) " + periodicity.toString());
		// Delegates to the Statistic overload for each statistic of the periodicity.
		for (Statistic statistic : periodicity.getStatistics()) {
			removeStatsJobs(statistic);
		}
	}

	@Transactional
	public void removeStatsJobs(Statistic statistic) {
		logger.info("Removing stats jobs for statistic (" + this.getClass().getName() + " 55) " + statistic.toString());
		for (PeriodicFile periodicFile : statistic.getFiles()) {
			// Iterates a copy so deleting jobs cannot disturb the list being walked.
			for (StatsJob statsJob : new ArrayList<>(findByCoverageFile(periodicFile))) {
				remove(statsJob);
			}
		}
	}
	
	
	public void removeStatsJobs(VectorFile vectorFile){
		logger.info("Removing stats jobs for vector file (" + this.getClass().getName() + " 64) " + vectorFile.toString());
		for (StatsJob statsJob : new ArrayList<>(findByVectorFile(vectorFile))) {
			remove(statsJob);
		}
	}
	
	
	public void removeStatsJobs(PeriodicFile periodicFile){
		logger.info("Removing stats jobs for periodic file (" + this.getClass().getName() + " 71) " + periodicFile.toString());
		for (StatsJob statsJob : new ArrayList<>(findByCoverageFile(periodicFile))) {
			remove(statsJob);
		}
	}
	
	public void removeSpecificStatsJobs(VectorFile vectorFile,PeriodicFile periodicFile, ZonalStatisticType zstype){
		logger.info("Removing stats jobs for vector file (" + this.getClass().getName() + " 64) " + vectorFile.toString());
		Long vectorFileId = vectorFile.getId();
		Long periodicFileId = periodicFile.getId();
		Long zsTypeId = zstype.getId();
		
		// The repository returns a single job, possibly null, so the list always has one element;
		// the null check below skips deletion when no job matches.
		ArrayList<StatsJob> sj = new ArrayList<StatsJob>(Lists.newArrayList(this.statsJobRepository.findByCoverageFileIdAndVectorFileIdAndStatisticTypeId(periodicFileId, vectorFileId, zsTypeId)));
		for (StatsJob statsJob : sj) {
			if (statsJob != null){
				remove(statsJob);
			}
		}
	}
}
