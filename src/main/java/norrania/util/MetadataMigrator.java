/*
 * Converts each stored StoreMetadata record's semicolon-separated update history into rows of the
 * stats_job table, written directly with JDBC. For each record the store name gives a
 * periodic_file id and, through the region part of the name, a vector_dataset id. Each history
 * entry then supplies a vector file id and a completion date. A record or entry whose lookup or
 * parsing fails is logged and skipped, and the run goes on. Row ids are drawn from
 * hibernate_sequence by nextId, and every job is tagged with the zonal statistic type named mean.
 */
package norrania.util;

import com.google.common.collect.Lists;

import norrania.model.StoreMetadata;
import norrania.model.ZonalStatisticType;
import norrania.persistence.StoreMetadataRepository;
import norrania.service.ZonalStatisticTypeService;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.logging.Logger;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class MetadataMigrator {
	
	@Autowired
	StoreMetadataRepository storeMetadataRepository;
	
	@Autowired
	private DataSource dataSource;
	
	@Autowired
	private ZonalStatisticTypeService zonalStatisticTypeService;
	
	Logger logger = Logger.getLogger(MetadataMigrator.class.getName());
	
	public void migrate() {
		
		// Looked up once and reused as the statistic type of every inserted job.
		ZonalStatisticType meanZonalStatisticType = this.zonalStatisticTypeService.findByName("mean");
		
		// Copies the repository's Iterable into a list so the total is known for progress logging.
		List<StoreMetadata> storeMetadatas = Lists.newArrayList(this.storeMetadataRepository.findAll());
		int numStoreMetadatas = storeMetadatas.size();
		
		this.logger.info("Migrating " + numStoreMetadatas + " store metadata records.");
		
		int storeMetadataCount = 0;
		
		for(StoreMetadata storeMetadata : storeMetadatas) {
			
			String geoServerName = storeMetadata.getName();
			if (StringUtils.isEmpty(geoServerName)) {
				this.logger.info("No store name for " + storeMetadata);
				continue;
			}
			
			Long periodicFileId = this.getPeriodicFileId(geoServerName);
			if (periodicFileId == null) {
				this.logger.info("Could not retrieve periodic file id for '" + geoServerName + "'.");
				continue;
			}
			
			Long vectorDatasetId = this.getVectorDatasetId(geoServerName);
			if (vectorDatasetId == null) {
				this.logger.info("Could not get vector dataset id for '" + geoServerName + "'.");
				continue;
			}
			
			String updateHistory = storeMetadata.getUpdateHistory();
			if (StringUtils.isEmpty(updateHistory)) {
				this.logger.info("No update history for '" + geoServerName + "'.");
				continue;
			}
			
			// Entries are separated by ';' and fields within an entry by '|'. Field 0 is the
			// vector file id and field 2 the completion date, and field 1 is not read.
			String[] historyEntries = updateHistory.split(";");
			for(String historyEntry : historyEntries) {
				
				String[] entryBits = historyEntry.split("\\|");
				
				String vectorFileId = null;
				String completedDateString = null;
				// An entry with fewer than three '|' fields throws here and is skipped alone,
				// without affecting the record's other entries.
				try {
					vectorFileId = entryBits[0];
					completedDateString = entryBits[2];
				} catch (ArrayIndexOutOfBoundsException e) {
					this.logger.info("Could not parse store metadata record for '" + geoServerName + "'. (" + historyEntry + ")");
					continue;
				}
				
				// The vector file is looked up within the dataset found for this store's region,
				// so the same file id can resolve differently per region.
				Long vectorFileNumericId = this.getVectorFileNumericId(vectorDatasetId, vectorFileId);
				if (vectorFileNumericId == null) {
					this.logger.info("Could not get vector file id for '" + geoServerName + "'. (" + historyEntry + ")");
					continue;
				}
				
				// The pattern reads month/day/two-digit year, hour-of-day, minutes, seconds, an
				// AM/PM marker and a zone name.
				DateFormat dateFormat = new SimpleDateFormat("MM/dd/yy HH:mm:ss a z");
				Date completedDate = null;
				try {
					completedDate = dateFormat.parse(completedDateString);
				} catch (ParseException e) {
					// An unparseable date skips only this entry, and the stack trace is printed
					// rather than logged.
					e.printStackTrace();
					continue;
				}
				
				this.saveStatsJob(periodicFileId, vectorFileNumericId, completedDate, meanZonalStatisticType.getId());
			}
			
			// Only records that reached the history loop are counted. Progress is logged after
			// every 1000 of them.
			storeMetadataCount++;
			if (storeMetadataCount % 1000 == 0) {
				this.logger.info("Migrating store metadata. Completed " + storeMetadataCount + "/" + numStoreMetadatas + ".");
			}
		}
	}
	
	private Long getPeriodicFileId(String geoServerName) {
		String sqlStr = "SELECT * FROM periodic_file WHERE name=?";
		return this.getId(sqlStr, geoServerName);
	}
	
	private Long getVectorDatasetId(String geoServerName) {
		
		String regionName = null;
		// The region is the second '_'-separated part of the store name, so 'a_east_b' gives
		// 'east'. A name with no underscore has no second part and returns null.
		String[] nameBits = geoServerName.split("_");
		try {
			regionName = nameBits[1];
		} catch (ArrayIndexOutOfBoundsException e) {
			this.logger.info("Failed to extract region from store name '" + geoServerName + "'");
			return null;
		}
		
		String sqlStr = "SELECT * FROM vector_dataset WHERE region_id=?";
		return this.getId(sqlStr, regionName);
	}
	
	private Long getVectorFileNumericId(Long vectorDatasetId, String vectorFileId) {
		String sqlStr = "SELECT * FROM vector_file WHERE dataset_id=? AND file_id=?";
		return this.getId(sqlStr, vectorDatasetId, vectorFileId);
	}
	
	/**
	 * Binds the parameters in order to positions 1..n and returns the id column of the first row.
	 * It returns null when there is no row or any SQLException occurs, and callers treat null as
	 * not found. Each call opens and closes its own connection.
	 */
	private Long getId(String sqlString, Object... params) {
		
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			conn = this.dataSource.getConnection();
			stmt = conn.prepareStatement(sqlString);
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(i + 1, params[i]);
			}
			rs = stmt.executeQuery();
			if (rs.next()) {
				return rs.getLong("id");
			} 
		} catch(SQLException e) {
			e.printStackTrace();
		} finally {
			// Close failures are swallowed so they cannot replace the value being returned.
			if (stmt != null) try { stmt.close(); } catch(Exception e) {}
			if (rs != null) try { rs.close(); } catch(Exception e) {}
			if (conn != null) try { conn.close(); } catch(Exception e) {}
		}
		
		return null;
	}
	
	/**
	 * Inserts one stats_job row in which both started and completed hold the completion time as
	 * epoch milliseconds. The id comes from nextId, which uses its own connection.
	 */
	private void saveStatsJob(Long periodicFileId, Long vectorFileId, Date completedDate, Long zonalStatisticTypeId) {
		
		String sqlStr = "INSERT INTO stats_job (id, coverage_file_id, vector_file_id, completed, zonal_statistic_type_id, started) VALUES (?, ?, ?, ?, ?, ?)";
		
		Connection conn = null;
		PreparedStatement stmt = null;
		
		try {
			conn = this.dataSource.getConnection();
			stmt = conn.prepareStatement(sqlStr);
			stmt.setLong(1, this.nextId());
			stmt.setLong(2, periodicFileId);
			stmt.setLong(3, vectorFileId);
			stmt.setLong(4, completedDate.getTime());
			stmt.setLong(5, zonalStatisticTypeId);
			stmt.setLong(6, completedDate.getTime());
			stmt.executeUpdate();
		} catch(SQLException e) {
			e.printStackTrace();
		} finally {
			if (stmt != null) try { stmt.close(); } catch(Exception e) {}
			if (conn != null) try { conn.close(); } catch(Exception e) {}
		}
	}
	
	/**
	 * Reads the last row of hibernate_sequence as the id to hand out and writes back that value
	 * plus one. For example, next_val 41 returns 41 and stores 42. An empty table gets a row
	 * holding 1, and 1 is returned. Any SQLException yields null.
	 */
	private Long nextId() {
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		String sqlString = "SELECT * FROM hibernate_sequence";
		try {
			conn = this.dataSource.getConnection();
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sqlString);
			Long nextId = 1l;
			
			// Utilize the last row as the source of the next sequence
			if (rs.last()) {
				nextId = rs.getLong("next_val");
				stmt.executeUpdate("UPDATE hibernate_sequence SET next_val=" + (nextId + 1));
			} else {
				stmt.executeUpdate("INSERT INTO hibernate_sequence (next_val) VALUES (" + nextId + ")");
			}
			return nextId;
		} catch(SQLException e) {
			e.printStackTrace();
		} finally {
			if (stmt != null) try { stmt.close(); } catch(Exception e) {}
			if (rs != null) try { rs.close(); } catch(Exception e) {}
			if (conn != null) try { conn.close(); } catch(Exception e) {}
		}
		
		return null;
	}
}
