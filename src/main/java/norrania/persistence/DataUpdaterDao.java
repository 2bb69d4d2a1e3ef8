/*
 * Builds and runs plain JDBC SQL for per-zone summary statistics tables. It creates a table when
 * one is missing, adds or fills columns, drops tables and writes one value per zone, season and
 * statistic type. init must run first, because every other method reads the schema name and the
 * lowercased database vendor that init stores. Each method uses that vendor to choose between
 * MySQL-style and PostgreSQL-style SQL. Each method borrows its own connection from the DataSource
 * and closes it before returning. persistValueUpdate serializes writes per zone, season and table
 * through a shared map of locks, so two callers in this bean cannot both find no row for the same
 * key and both insert one.
 */
package norrania.persistence;

import norrania.config.AppConfig;
import norrania.geoserver.GeoServerRestManager;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.PostConstruct;
import javax.sql.DataSource;

import org.zalvivio.datamanager.util.MetadataUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The Dao is responsible for upload large collection of data to the database.
 * It ensures that the approppriate tables exist
 * 
 */
@Component
public class DataUpdaterDao {

    @Autowired
    AppConfig appConfig;
    @Autowired
    private DataSource dataSource;
    @Autowired
    private GeoServerRestManager geoServerRestManager;
    /**
     * Schema used to qualify table names and to filter information_schema lookups; it is set once
     * by init.
     */
    private String schemaName;
    /**
     * Lowercased product name read from the database metadata. "mysql" and "postgresql" each
     * select a dialect, and any other value gets the MySQL-style SQL.
     */
    private String dbmsVendorName;
    private Logger logger = Logger.getLogger(DataUpdaterDao.class.getName());

    /**
     * Opens a connection only to read the schema, catalog and vendor. An SQLException is only
     * printed, so any field not yet assigned stays null.
     */
    @PostConstruct
    public void init() {

        logger.info("DataUpdaterDao ready.");
        try {

            Connection conn = dataSource.getConnection();

            String schemaName = conn.getSchema();
            String catalogName = conn.getCatalog();
            // If the driver reports no schema, the catalog name is used, and if both are null the
            // literal "unknown_schema" is stored. For example, a null schema with catalog "stats"
            // gives "stats".
            this.schemaName = (schemaName != null) ? schemaName : ((catalogName != null) ? catalogName : "unknown_schema");
            this.dbmsVendorName = conn.getMetaData().getDatabaseProductName().toLowerCase();

        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    /**
     * Creates the statistics table with an id key, a statistic type column, the caller-named zone
     * column, a season column and one double column per period, named from period_1 upward. For
     * example, if MetadataUtils reports 12 periods for the periodicity, the columns period_1 to
     * period_12 are added. A failed CREATE is only logged inside executeUpdate; nothing is thrown
     * here.
     */
    public void createSummaryStatisticsTable(String tableName, String zoneIdColumn, String periodicity) {

        logger.info("createSummaryStatisticsTable(" + dbmsVendorName + ", " + schemaName + ", " + tableName + ", " + zoneIdColumn + ", " + periodicity + ")");

        String sqlStr = null;
        // dbmsVendorName is already lowercase, so this matches exactly "mysql".
        if (dbmsVendorName.toLowerCase().equals("mysql")) {

            sqlStr = "CREATE TABLE " + tableName + "(\n";
            sqlStr += "  `id` bigint(20) unsigned NOT NULL auto_increment,\n";
            sqlStr += "  `zonal_statistic_type` VARCHAR(64),\n";
            sqlStr += "  `" + zoneIdColumn + "` VARCHAR(256) NOT NULL,\n";
            sqlStr += "  `season` VARCHAR(32) NOT NULL,\n";
            for (int i = 0; i < MetadataUtils.getNumberOfPeriods(periodicity); i++) {
                sqlStr += "  `period_" + (i + 1) + "` double,\n";
            }
            sqlStr += "  PRIMARY KEY  (`id`),\n";
            sqlStr += "  UNIQUE KEY `id` (`id`),\n";
            sqlStr += "  KEY `" + zoneIdColumn + "` (`" + zoneIdColumn + "`)\n";
            sqlStr += ") ENGINE=MyISAM DEFAULT CHARSET=latin1\n";

        } else if (dbmsVendorName.toLowerCase().equals("postgresql")) {

            // Only this branch qualifies the table with schemaName; the MySQL-style text creates
            // the table in the connection's default database.
            sqlStr = "CREATE TABLE " + schemaName + "." + tableName + "(\n";
            sqlStr += "  id serial NOT NULL,\n";
            sqlStr += "  zonal_statistic_type VARCHAR(64),\n";
            sqlStr += "  " + zoneIdColumn + " text NOT NULL,\n";
            sqlStr += "  season text NOT NULL,\n";
            for (int i = 0; i < MetadataUtils.getNumberOfPeriods(periodicity); i++) {
                sqlStr += "  period_" + (i + 1) + " double precision,\n";
            }

            // The constraint name is derived from the table name, so table t gets t_pkey. The
            // CREATE INDEX on id is sent in the same string as a second statement.
            sqlStr += "  CONSTRAINT " + tableName + "_pkey PRIMARY KEY (id))\n";
            sqlStr += "  WITH ( OIDS=FALSE );\n";
            sqlStr += "  CREATE INDEX ON " + schemaName + "." + tableName + " USING btree (id);\n";

        } else {
            sqlStr = "CREATE TABLE " + tableName + "(\n";
            sqlStr += "  `id` bigint(20) unsigned NOT NULL auto_increment,\n";
            sqlStr += "  `zonal_statistic_type` VARCHAR(64),\n";
            sqlStr += "  `" + zoneIdColumn + "` VARCHAR(256) NOT NULL,\n";
            sqlStr += "  `season` VARCHAR(32) NOT NULL,\n";
            for (int i = 0; i < MetadataUtils.getNumberOfPeriods(periodicity); i++) {
                sqlStr += "  `period_" + (i + 1) + "` double,\n";
            }
            sqlStr += "  PRIMARY KEY  (`id`),\n";
            sqlStr += "  UNIQUE KEY `id` (`id`),\n";
            sqlStr += "  KEY `" + zoneIdColumn + "` (`" + zoneIdColumn + "`)\n";
            sqlStr += ") ENGINE=MyISAM DEFAULT CHARSET=latin1\n";
        }

        executeUpdate(sqlStr);

    }

    /**
     * Adds a column only when the table exists and the column does not, and logs the outcome
     * instead of throwing. When afterColumnName is non-null, an AFTER clause places the new column
     * after that one; null leaves the position to the database.
     */
    public void addColumn(String tableName, String columnName, String columnType, String afterColumnName) {
        String sqlStr = "ALTER TABLE " + schemaName + "." + tableName + " ADD COLUMN " + columnName + " " + columnType
                + ((afterColumnName == null) ? "" : " AFTER " + afterColumnName);

        // check if the table exist; if a table does not exist column cannot be added to it
        if (tableExists(tableName)) {

            // table exists; now check if the column exists; if it does the column cannot be added
            Connection conn = null;
            ResultSet rs = null;
            try {
                conn = dataSource.getConnection();
                DatabaseMetaData md = conn.getMetaData();
                // schemaName is passed as both the catalog and the schema pattern, so the lookup
                // matches however the driver maps databases to catalogs or schemas.
                rs = md.getColumns(schemaName, schemaName, tableName, columnName);
                // No matching metadata row means the column is absent. A negative count from
                // executeUpdate signals that the ALTER failed.
                if (rs.next() == false) {
                    if (executeUpdate(sqlStr) < 0) {
                        logger.info("Could not add column " + columnName + " to table " + schemaName + "." + tableName + ". The statement failed.");
                    } else {
                        logger.info("Added column " + columnName + " to table " + schemaName + "." + tableName);
                    }
                } else {
                    logger.info("Did not add column " + columnName + " to table " + schemaName + "." + tableName + ". Column already exists.");
                }
            } catch (SQLException e) {
                // A metadata error skips the ALTER entirely.
                logger.info("Could not add column " + columnName + " to table " + schemaName + "." + tableName + ". Error while checking for existence of the column.");
            } finally {
                if (rs != null) {
                    try {
                        rs.close();
                    } catch (Exception e) {
                    }
                }
                if (conn != null) {
                    try {
                        conn.close();
                    } catch (Exception e) {
                    }
                }
            }
        } else {
            logger.info("Could not add column " + columnName + " to table " + schemaName + "." + tableName + ". Table does not exist.");
        }
    }

    /**
     * Sets columnName to value in every row, with value wrapped in single quotes as a text
     * literal. With overwrite false, only NULL cells are filled, so existing values are kept; for
     * example, value "x" gives UPDATE s.t SET c='x' WHERE c IS NULL. Like addColumn, it checks the
     * table and column first and only logs failures.
     */
    public void populateColumn(String tableName, String columnName, String value, boolean overwrite) {
        String sqlStr = "UPDATE " + schemaName + "." + tableName + " " + "SET " + columnName + "='" + value + "'";
        if (overwrite == false) {
            sqlStr = sqlStr + " WHERE " + columnName + " IS NULL";
        }

        // check if the table exist; 
        if (tableExists(tableName)) {

            // table exists; now check if the column exists 
            Connection conn = null;
            ResultSet rs = null;
            try {
                conn = dataSource.getConnection();
                DatabaseMetaData md = conn.getMetaData();
                rs = md.getColumns(schemaName, schemaName, tableName, columnName);
                // column exists; proceed with populating it
                if (rs.next() == true) {
                    if (executeUpdate(sqlStr) < 0) {
                        logger.info("Did not populate column " + columnName + " in table " + schemaName + "." + tableName + " with value " + value + ". The statement failed.");
                    } else {
                        logger.info("Populated column " + columnName + " in table " + schemaName + "." + tableName + " with value " + value);
                    }
                } // column does not exists
                else {
                    logger.info("Did not populate column " + columnName + " in table " + schemaName + "." + tableName + " with value " + value + ". Column does not exist.");
                }
            } catch (SQLException e) {
                logger.info("Did not populate column " + columnName + " in table " + schemaName + "." + tableName + " with value " + value + ". Error while checking for existence of the column.");
            } finally {
                if (rs != null) {
                    try {
                        rs.close();
                    } catch (Exception e) {
                    }
                }
                if (conn != null) {
                    try {
                        conn.close();
                    } catch (Exception e) {
                    }
                }
            }
        } else {
            logger.info("Did not populate column " + columnName + " in table " + schemaName + "." + tableName + " with value " + value + ". Table does not exist.");
        }
    }

    /** Runs the statement; answers the number of rows it changed, or -1 when it failed. */
    public int executeUpdate(String sqlStr) {
        Connection conn = null;
        Statement stmt = null;
        // The count stays 0 for statements that report no row count, such as CREATE, ALTER or
        // DROP, so callers treat only negative results as failure.
        int rowAffected = 0;

        try {
            conn = dataSource.getConnection();
            stmt = conn.createStatement();
            rowAffected = stmt.executeUpdate(sqlStr);
        } catch (SQLException ex) {
            // Logs the exception and prints the failing SQL to standard output before reporting
            // failure as -1.
            logger.log(Level.SEVERE, null, ex);
            System.out.println(sqlStr);
            rowAffected = -1;
        } finally {
            if (stmt != null) {
                try {
                    // Close errors are ignored so that they cannot replace the result already
                    // computed.
                    stmt.close();
                } catch (Exception e) {
                }
            }
            if (conn != null) {
                try {
                    conn.close();
                } catch (Exception e) {
                }
            }
        }
        return rowAffected;
    }
    /**
     * Shared by all callers of ensureTableExists and held only while the table is being created.
     */
    private Lock tableCreationLock = new ReentrantLock();

    /**
     * The existence check runs before tableCreationLock is taken; the lock only makes the CREATE
     * calls issued through this method run one at a time.
     */
    public void ensureTableExists(String tableName, String zoneIdColumn, String periodicity) {
        if (tableExists(tableName) == false) {
            tableCreationLock.lock();
            createSummaryStatisticsTable(tableName, zoneIdColumn, periodicity);
            tableCreationLock.unlock();
        }
    }

    /**
     * Drops dbName.tableName with both parts lowercased. IF EXISTS turns a missing table into a
     * no-op, and the result of executeUpdate is discarded, so failures show up only in the log.
     */
    public void dropTable(String dbms, String dbName, String tableName) {
        executeUpdate("DROP TABLE IF EXISTS " + dbName.toLowerCase() + "." + tableName.toLowerCase());
    }

    /**
     * Joins the five parts with underscores, replaces every hyphen with an underscore and
     * lowercases the result. For example, ("rain-fall", "East", "monthly", "mean", "store") gives
     * "rain_fall_east_monthly_mean_store".
     */
    public String calculateTableName(String datasetName, String regionName, String periodicity, String statistic, String dataStoreName) {
        String tableName = datasetName + "_" + regionName + "_" + periodicity + "_" + statistic + "_" + dataStoreName;
        tableName = tableName.replaceAll("\\-", "_").toLowerCase();
        return tableName;
    }

    /**
     * Looks the name up in information_schema.tables under schemaName with bound parameters and
     * returns true as soon as one row matches. The name is compared exactly as given, so callers
     * should pass it in the case the database stores, such as the lowercase output of
     * calculateTableName. An SQLException is printed and the method returns false.
     */
    public boolean tableExists(String tableName) {
        boolean retVal = false;

        String sqlStr = null;
        if (dbmsVendorName.toLowerCase().equals("mysql")) {
            sqlStr = "SELECT table_name FROM information_schema.tables WHERE table_schema = ? AND table_name = ?";
        } else if (dbmsVendorName.toLowerCase().equals("postgresql")) {
            sqlStr = "SELECT * from information_schema.tables WHERE table_schema = ? AND table_name = ?";
        } else {
            sqlStr = "SELECT table_name FROM information_schema.tables WHERE table_schema = ? AND table_name = ?";
        }

        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            conn = dataSource.getConnection();
            stmt = conn.prepareStatement(sqlStr);
            stmt.setString(1, schemaName);
            stmt.setString(2, tableName);
            rs = stmt.executeQuery();

            if (rs.next()) {
                retVal = true;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception e) {
                }
            }
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception e) {
                }
            }
            if (conn != null) {
                try {
                    conn.close();
                } catch (Exception e) {
                }
            }
        }
        return retVal;
    }
    /**
     * Holds one lock per zone, season and table key. Hashtable synchronizes each single get and
     * put, and entries are added here but never removed, so a key keeps the same lock for the
     * bean's lifetime.
     */
    private Dictionary<String, Lock> polygonInsertLocks = new Hashtable<>();
    /**
     * Guards the check-then-create step for entries in polygonInsertLocks.
     */
    private Lock polygonInsertModificationLock = new ReentrantLock();

    /**
     * Writes one value into columnLabel of the row identified by zone, season and statistic type.
     * It updates that row in place when it exists and inserts a new row otherwise. A NaN value is
     * stored as SQL NULL, and any SQL failure is rethrown as a plain Exception once cleanup is
     * done.
     */
    public void persistValueUpdate(String tableName, String zoneIdColumn, String zonalStatisticTypeName, String zoneIdValue, String season, String columnLabel, Float value) throws Exception {
        Lock lockForPolygon = null;

        // The key is a plain concatenation; zone "z1", season "2020" and table "t" give "z12020t".
        String lkey = zoneIdValue + season + tableName;

        lockForPolygon = polygonInsertLocks.get(lkey);
        if (lockForPolygon == null) {
            // The unguarded lookup is the fast path; a missing lock is created only while holding
            // the guard.
            polygonInsertModificationLock.lock();
            // another thread may have registered a lock for this key in the meantime
            lockForPolygon = polygonInsertLocks.get(lkey);
            if (lockForPolygon == null) {
                lockForPolygon = new ReentrantLock();
                polygonInsertLocks.put(lkey, lockForPolygon);
            }
            polygonInsertModificationLock.unlock();
        }

        // Held from the select through the insert or update, and released first in the finally
        // block.
        lockForPolygon.lock();

        boolean detectedException = false;

        Connection conn = null;
        PreparedStatement selectStmt = null;
        PreparedStatement insertStmt = null;
        ResultSet rs = null;
        try {
            conn = dataSource.getConnection();

            String selectString;
            // MySQL and other vendors add SQL_NO_CACHE so the row check is not answered from the
            // query cache.
            if (dbmsVendorName.toLowerCase().equals("mysql")) {
                selectString = "SELECT SQL_NO_CACHE id, " + zoneIdColumn + ", season, " + columnLabel + " FROM " + schemaName + "." + tableName + " WHERE " + zoneIdColumn + "=? AND season=? AND zonal_statistic_type=?";
            } else if (dbmsVendorName.toLowerCase().equals("postgresql")) {
                selectString = "SELECT id, " + zoneIdColumn + ", season, " + columnLabel + " FROM " + schemaName + "." + tableName + " WHERE " + zoneIdColumn + "=? AND season=? AND zonal_statistic_type=?";
            } else {
                selectString = "SELECT SQL_NO_CACHE id, " + zoneIdColumn + ", season, " + columnLabel + " FROM " + schemaName + "." + tableName + " WHERE " + zoneIdColumn + "=? AND season=? AND zonal_statistic_type=?";
            }
            // CONCUR_UPDATABLE lets an existing row be changed through the result set, and the
            // select includes id, the table's primary key, which updatable result sets generally
            // need.
            selectStmt = conn.prepareStatement(selectString, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
            selectStmt.setString(1, zoneIdValue);
            selectStmt.setString(2, season);
            selectStmt.setString(3, zonalStatisticTypeName);
            rs = selectStmt.executeQuery();

            //update or insert
            if (rs.next()) {   //update

                if (value.isNaN()) {
                    rs.updateNull(columnLabel);
                    rs.updateRow();
                } else {
                    rs.updateFloat(columnLabel, value);
                    rs.updateRow();
                }
            } else {   // polygon not existing

                String insertString;
                if (dbmsVendorName.toLowerCase().equals("mysql")) {
                    // The value is written into the SQL text, so 2.5f becomes VALUES(NULL, ?, ?,
                    // ?, 2.5). MySQL gets NULL for id so auto_increment assigns it, while
                    // PostgreSQL omits id so its serial default applies.
                    insertString = "INSERT INTO " + schemaName + "." + tableName + "(id, " + zoneIdColumn + ", season, zonal_statistic_type, " + columnLabel + ") VALUES(NULL, ?, ?, ?, " + value + ")";
                } else if (dbmsVendorName.toLowerCase().equals("postgresql")) {
                    insertString = "INSERT INTO " + schemaName + "." + tableName + "( " + zoneIdColumn + ", season, zonal_statistic_type, " + columnLabel + ") VALUES( ?, ?, ?, " + value + ")";
                } else {
                    insertString = "INSERT INTO " + schemaName + "." + tableName + "(id, " + zoneIdColumn + ", season, zonal_statistic_type, " + columnLabel + ") VALUES(NULL, ?, ?, ?, " + value + ")";
                }

                // For NaN the insert text is rebuilt with a NULL literal in place of the number,
                // matching the updateNull path above.
                if (value.isNaN()) {
                    if (dbmsVendorName.toLowerCase().equals("mysql")) {
                        insertString = "INSERT INTO " + schemaName + "." + tableName + "(id, " + zoneIdColumn + ", season, zonal_statistic_type, " + columnLabel + ") VALUES(NULL, ?, ?, ?, NULL)";
                    } else if (dbmsVendorName.toLowerCase().equals("postgresql")) {
                        insertString = "INSERT INTO " + schemaName + "." + tableName + "( " + zoneIdColumn + ", season, zonal_statistic_type, " + columnLabel + ") VALUES( ?, ?, ?, NULL)";
                    } else {
                        insertString = "INSERT INTO " + schemaName + "." + tableName + "(id, " + zoneIdColumn + ", season, zonal_statistic_type, " + columnLabel + ") VALUES(NULL, ?, ?, ?, NULL)";
                    }
                }
                insertStmt = conn.prepareStatement(insertString);
                insertStmt.setString(1, zoneIdValue);
                insertStmt.setString(2, season);
                insertStmt.setString(3, zonalStatisticTypeName);
                insertStmt.executeUpdate();

            }
        } catch (SQLException e) {
            logger.severe("Transaction is being rolled back: ");
            e.printStackTrace();
            // The error is printed and flagged, so the method throws only after the lock and
            // resources are released.
            detectedException = true;
        } finally {
            // The lock is released before any resource is closed, so the key is freed even if a
            // close call fails.
            lockForPolygon.unlock();

            if (selectStmt != null) {
                try {
                    selectStmt.close();
                } catch (SQLException e) {
                    detectedException = true;
                    e.printStackTrace();
                }
            }

            if (insertStmt != null) {
                try {
                    insertStmt.close();
                } catch (SQLException e) {
                    detectedException = true;
                    e.printStackTrace();
                }
            }

            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException e) {
                    detectedException = true;
                    e.printStackTrace();
                }
            }
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {
                    detectedException = true;
                }
            }
        }
        // Any flagged failure, whether from the query or from closing a resource, reaches the
        // caller as an Exception with no message or cause.
        if (detectedException) {
            logger.severe("persistValueUpdate exception:" + tableName + " " + zoneIdValue);
            throw new Exception();
        }
    }
}
