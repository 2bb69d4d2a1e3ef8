/*
 * Runs DataUpdaterDao without Spring against a PostgreSQL database on localhost; before each test
 * the data source is set into the DAO, init is called and the shared table is dropped. One test
 * traces writes keyed by zone, season and statistic type; the other captures the DAO's
 * java.util.logging messages around a column change that fails.
 */
package norrania;

import static org.assertj.core.api.Assertions.assertThat;

import norrania.persistence.DataUpdaterDao;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Before;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * The statistics tables of the engine on PostgreSQL (database norrania_test on this machine): the DAO's PostgreSQL
 * branches. The MariaDB branches run in the engine's own tests.
 */
public class StatisticsTablesTest {

    private static final String TABLE = "pg_region_1_month_data_region";

    private final DriverManagerDataSource dataSource =
            new DriverManagerDataSource("jdbc:postgresql://localhost:5432/norrania_test", "norrania", "norrania");
    private final JdbcTemplate jdbc = new JdbcTemplate(dataSource);
    private final DataUpdaterDao dao = new DataUpdaterDao();

    @Before
    public void newTable() {
        // The DAO is not a Spring bean here, so its dataSource field is set by reflection, and
        // init runs only after that.
        ReflectionTestUtils.setField(dao, "dataSource", dataSource);
        dao.init();
        jdbc.execute("DROP TABLE IF EXISTS " + TABLE);
    }

    @Test
    public void eachZoneSeasonAndTypeHasOneRowThatTakesTheLatestValue() throws Exception {
        dao.ensureTableExists(TABLE, "FEWS_ID", "1-month");
        // Trace: three writes to zone 1, season 2020, type mean put 2.5, then 4, then 3.5, so
        // period_1 ends at 3.5 and period_2 at 4; the max write makes a second row with period_1
        // at 9.
        dao.persistValueUpdate(TABLE, "FEWS_ID", "mean", "1", "2020", "period_1", 2.5f);
        dao.persistValueUpdate(TABLE, "FEWS_ID", "mean", "1", "2020", "period_2", 4f);
        dao.persistValueUpdate(TABLE, "FEWS_ID", "mean", "1", "2020", "period_1", 3.5f);
        dao.persistValueUpdate(TABLE, "FEWS_ID", "max", "1", "2020", "period_1", 9f);

        List<Map<String, Object>> rows = jdbc.queryForList(
                "SELECT zonal_statistic_type, period_1, period_2 FROM " + TABLE + " WHERE fews_id='1' ORDER BY zonal_statistic_type");
        assertThat(rows).hasSize(2);
        // The values come back as Double, so they are compared with 9.0 and not with the floats
        // written.
        assertThat(rows.get(0)).containsEntry("zonal_statistic_type", "max").containsEntry("period_1", 9.0);
        assertThat(rows.get(1)).containsEntry("zonal_statistic_type", "mean").containsEntry("period_1", 3.5)
                .containsEntry("period_2", 4.0);
    }

    @Test
    public void aFailingColumnChangeIsNotReportedAsDone() {
        jdbc.execute("CREATE TABLE " + TABLE + " (id serial PRIMARY KEY)");
        List<String> messages = new ArrayList<>();
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                messages.add(String.valueOf(record.getMessage()));
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        Logger logger = Logger.getLogger(DataUpdaterDao.class.getName());
        logger.addHandler(handler);
        try {
            // no_such_type is not a PostgreSQL type, so adding the column fails; the handler is
            // removed in finally so it collects only this call.
            dao.addColumn(TABLE, "extra", "no_such_type", null);
        } finally {
            logger.removeHandler(handler);
        }
        assertThat(messages.stream().anyMatch(message -> message.startsWith("Added column"))).isFalse();
        assertThat(messages.stream().anyMatch(message -> message.startsWith("Could not add column extra"))).isTrue();
    }
}
