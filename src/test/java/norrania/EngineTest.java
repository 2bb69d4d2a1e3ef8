package norrania;

import static org.assertj.core.api.Assertions.assertThat;

import norrania.persistence.StatsJobRepository;

import java.io.File;
import java.util.Map;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The engine's job: files in a statistic directory are registered, published, computed by the stats script and
 * stored per zone and season; replaced files are computed again, removed files unregistered and unpublished.
 */
public class EngineTest extends NorraNiaTestBase {

    private static final String TABLE = "engine_engregion_1_month_data_engregion";

    @Autowired
    StatsJobRepository statsJobRepository;

    @Test
    public void rasterFilesAreRegisteredPublishedComputedAndStored() throws Exception {
        jdbc.execute("DROP TABLE IF EXISTS " + TABLE);
        Map<String, Object> region = createRegion("engregion", false);
        File statDir = dir("engine");
        // West (lon 10..12): 1 2 / 5 6 / 9 10 / 13 14 -> mean without 5..6 = 49/6; East: 3 4 7 8 11 12 15 nodata -> 60/7
        raster(statDir, "data.2020.01.tif", "1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,-9999", "-9999");
        createPeriodicDataset(periodicRequest("engine", region, statDir));

        assertThat(eventually(60, () -> storedValue(TABLE, "2", "2020", "period_1") != null)).isTrue();
        assertThat(storedValue(TABLE, "1", "2020", "period_1")).isCloseTo(49 / 6.0, org.assertj.core.data.Offset.offset(1e-4));
        assertThat(storedValue(TABLE, "2", "2020", "period_1")).isCloseTo(60 / 7.0, org.assertj.core.data.Offset.offset(1e-4));
        assertThat(eventually(10, () -> jdbc.queryForObject("SELECT count(*) FROM stats_job j JOIN periodic_file f"
                + " ON j.coverage_file_id = f.id WHERE f.file_name='data.2020.01.tif' AND j.completed > 0", Integer.class) == 1)).isTrue();
        String coverage = "engine_engregion_1-month-01-2020_mm_data";
        assertThat(geoServerStatus("workspaces/engine/coveragestores/" + coverage + "/coverages/" + coverage + ".json")).isEqualTo(200);

        // a second month, found by the file scan
        raster(statDir, "data.2020.02.tif", "2,2,2,2,2,2,2,2,2,2,2,2,2,2,2,2");
        assertThat(eventually(120, () -> storedValue(TABLE, "1", "2020", "period_2") != null)).isTrue();
        assertThat(storedValue(TABLE, "2", "2020", "period_2")).isEqualTo(2.0);

        // a replaced file is computed again
        File replaced = raster(statDir, "data.2020.02.tif", "3,3,3,3,3,3,3,3,3,3,3,3,3,3,3,3");
        replaced.setLastModified(System.currentTimeMillis() + 2000);
        assertThat(eventually(120, () -> Double.valueOf(3.0).equals(storedValue(TABLE, "1", "2020", "period_2")))).isTrue();

        // a removed file is unregistered and unpublished
        new File(statDir, "data.2020.01.tif").delete();
        assertThat(eventually(120, () -> jdbc.queryForObject(
                "SELECT count(*) FROM periodic_file WHERE file_name='data.2020.01.tif'", Integer.class) == 0)).isTrue();
        assertThat(geoServerStatus("workspaces/engine/coveragestores/" + coverage + ".json")).isEqualTo(404);
    }
}
