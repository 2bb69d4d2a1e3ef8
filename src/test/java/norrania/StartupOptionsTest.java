/*
 * Each test prepares data through the inherited helpers, then launches a second NorraNia context
 * with chosen settings and checks what the setting left in the database or on GeoServer.
 * startAgainWith and startAgainUntil build the command line, start the context and wait until GWC
 * maintenance is no longer requested and an optional condition holds. Whether or not the wait
 * succeeds, they then stop that context's engine and close it. The offline test also stops the
 * injected engine of the running context and restarts it in a finally block, so later tests find
 * it running.
 */
package norrania;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import norrania.config.AppConfig;

import java.io.File;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * The start-up options, each set as a user sets it and seen at the next start: the application is started again
 * beside the tests' own, on the same database and GeoServer stand-in.
 */
public class StartupOptionsTest extends NorraNiaTestBase {

    /**
     * The engine of the tests' own context, not of the second one; only the offline test stops and
     * restarts it.
     */
    @org.springframework.beans.factory.annotation.Autowired
    CoreEngine coreEngine;

    /** Starts NorraNia again with the given settings, waits for a GWC maintenance asked for, and stops it. */
    private void startAgainWith(String... settings) throws Exception {
        // The condition is always true, so only the GWC maintenance flag is waited for.
        startAgainUntil(() -> true, settings);
    }

    /** Starts NorraNia again with the given settings, waits for a GWC maintenance asked for and the condition. */
    private void startAgainUntil(java.util.function.BooleanSupplier condition, String... settings) throws Exception {
        // Two fixed arguments come first, then each setting with '--' put in front: settings
        // {"a=1"} give --server.port=0, --spring.jpa.hibernate.ddl-auto=update, --a=1. Port 0 lets
        // Spring Boot take a free port, so it cannot clash with the running server, and
        // ddl-auto=update makes Hibernate alter the schema without dropping it, so the rows the
        // test prepared are still there at start.
        String[] arguments = new String[settings.length + 2];
        arguments[0] = "--server.port=0";
        arguments[1] = "--spring.jpa.hibernate.ddl-auto=update";
        for (int i = 0; i < settings.length; i++) {
            arguments[i + 2] = "--" + settings[i];
        }
        ConfigurableApplicationContext started = new SpringApplicationBuilder(NorraNiaApplication.class).run(arguments);
        try {
            AppConfig appConfig = started.getBean(AppConfig.class);
            // Because && stops at the first false, the condition is evaluated only once
            // performGWCMaintenance reports false; if both do not hold within the bound of 60
            // given to eventually, the assertion fails.
            assertThat(eventually(60, () -> !appConfig.performGWCMaintenance() && condition.getAsBoolean())).isTrue();
        } finally {
            // In finally so the second engine stops and its context closes even when the wait
            // fails; otherwise it would go on working on the shared database during later tests.
            started.getBean(CoreEngine.class).stopEngine();
            started.close();
        }
    }

    /**
     * Reads the GeoWebCache layer configuration as XML; any status other than 200 gives null,
     * which the tests read as no tile layer.
     */
    private static String tileLayer(String name) throws Exception {
        HttpURLConnection connection = geoServer("/gwc/rest/layers/" + name + ".xml");
        if (connection.getResponseCode() != 200) {
            return null;
        }
        return IOUtils.toString(connection.getInputStream(), StandardCharsets.UTF_8);
    }

    /** A periodic dataset over a new region with a 'data' statistic that is only displayed, not computed. */
    private void displayedDataset(String datasetId, String regionId, String... files) throws Exception {
        // Each given file becomes a raster of sixteen values of 1 in the dataset's directory.
        File statDir = dir(datasetId);
        for (String file : files) {
            raster(statDir, file, "1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1");
        }
        // Before the request is submitted, the first statistic of the first periodicity of the
        // first association gets an empty list of zonal statistic types; each get(0) assumes
        // periodicRequest built at least one entry at that level.
        Map<String, Object> request = periodicRequest(datasetId, createRegion(regionId, false), statDir);
        Map<String, Object> association = ((List<Map<String, Object>>) request.get("regionalVectorDatasetAssociations")).get(0);
        Map<String, Object> periodicity = ((List<Map<String, Object>>) association.get("periodicities")).get(0);
        ((List<Map<String, Object>>) periodicity.get("statistics")).get(0).put("zonalStatisticTypes", Collections.emptyList());
        createPeriodicDataset(request);
    }

    @Test
    public void xmlConfigurationIsImported() throws Exception {
        File region = dir("xmlregion");
        shapes(region, "xmlregion", true);
        raster(dir("xmlelevation"), "elevation.tif", "1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16");
        raster(dir("xmldata"), "data.2020.01.tif", "1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1");
        raster(dir("xmlanom"), "anom.2020.01.tif", "1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1");
        File xml = new File(DATA, "norrania.xml");
        // The template is read relative to the working directory, and every @DIR@ becomes the data
        // directory path, so the written XML points at the files made above.
        String template = new String(Files.readAllBytes(Paths.get("src/test/resources/norrania-config.xml")), StandardCharsets.UTF_8);
        Files.write(xml.toPath(), template.replace("@DIR@", DATA.getPath()).getBytes(StandardCharsets.UTF_8));

        startAgainWith("norrania.loadxmlconfiguration=true", "norrania.xmlconfigpath=" + xml.getPath());

        assertThat(count("SELECT count(*) FROM periodic_dataset WHERE dataset_id='xmldata' AND description='Monthly rainfall'")).isEqualTo(1);
        assertThat(count("SELECT count(*) FROM ancillary_file WHERE file_id='elevation'")).isEqualTo(1);
        assertThat(count("SELECT count(*) FROM vector_file f JOIN vector_dataset d ON f.dataset_id=d.id"
                + " WHERE d.region_id='xmlregion' AND f.primary_key_fields='FEWS_ID' AND f.has_season_start_column")).isEqualTo(1);
        assertThat(count("SELECT count(*) FROM vector_file_regional_vector_dataset_associations a JOIN vector_file f"
                + " ON a.vector_file_id=f.id WHERE f.file_id='xmlregion'")).isEqualTo(1);
        assertThat(count("SELECT count(*) FROM season WHERE start=1 AND end=6")).isEqualTo(1);
        // The statistic is found by its directory path, so the exclude range must be tied to the
        // xmldata directory made above.
        assertThat(count("SELECT count(*) FROM exclude_range e JOIN statistic s ON e.statistic_id=s.id WHERE s.directory_path=?"
                + " AND e.min=5 AND e.max=6", new File(DATA, "xmldata").getPath())).isEqualTo(1);
        assertThat(count("SELECT count(*) FROM periodic_file WHERE name='xmldata_xmlregion_1-month-01-2020_mm_anom'")).isEqualTo(1);
        assertThat(count("SELECT count(*) FROM statistic_zonal_statistic_type z JOIN statistic s ON z.statistic_id=s.id"
                + " WHERE s.directory_path=?", new File(DATA, "xmldata").getPath())).isEqualTo(1);
        assertThat(json(perform(asAdmin(get("/admin/ui/contactInfo"))))).containsEntry("addressCity", "Bergen");
        assertThat(geoServerStatus("workspaces/xmlregion-ws/datastores/xmlregion.json")).isEqualTo(200);
    }

    @Test
    public void storeMetadataBecomesStatsJobs() throws Exception {
        displayedDataset("migdata", "migregion", "data.2016.03.tif");
        String store = "migdata_migregion_1-month-03-2016_mm_data";
        // The history holds four ';'-separated entries of '|'-separated fields: one with no time,
        // one whose time is 'yesterday', one for another region and one for migregion with a full
        // stamp; the test expects the job's completed time to come from that last one.
        jdbc.update("INSERT INTO store_metadata (id, workspace, name, file_path, update_history) VALUES (900001, 'migdata', ?, '', ?)",
                store, "migregion|x;migregion|x|yesterday;other|x|01/15/20 10:30:00 AM UTC;migregion|x|01/15/20 10:30:00 AM UTC");

        startAgainWith("norrania.migratestoremetadata=true");

        // queryForObject needs exactly one row, so there must be a single 'mean' job for this
        // file; its completed time is compared, in milliseconds, with the stamp parsed by the same
        // pattern.
        assertThat(jdbc.queryForObject("SELECT j.completed FROM stats_job j JOIN periodic_file f ON j.coverage_file_id=f.id"
                + " JOIN zonal_statistic_type z ON j.zonal_statistic_type_id=z.id WHERE f.name=? AND z.name='mean'", Long.class, store))
                .isEqualTo(new SimpleDateFormat("MM/dd/yy HH:mm:ss a z").parse("01/15/20 10:30:00 AM UTC").getTime());
    }

    @Test
    public void vectorDatasetNamesMoveToTheRegionId() throws Exception {
        // The dataset id and workspace differ from the region id, so the option has names to move.
        Map<String, Object> request = regionRequest("conregion", false);
        request.put("datasetId", "conset");
        request.put("workspace", "conws");
        submitRegion(request);
        assertThat(geoServerStatus("workspaces/conws/datastores/conregion.json")).isEqualTo(200);
        // a region whose shapefile is gone cannot get its new store: it keeps its names and its old store
        Map<String, Object> gone = regionRequest("goneregion", false);
        gone.put("datasetId", "goneset");
        gone.put("workspace", "gonews");
        submitRegion(gone);
        // Deleting the shapefile after submitting leaves the database and GeoServer records in
        // place while the file is gone at the next start.
        new File(DATA, "goneregion/goneregion.shp").delete();

        startAgainWith("norrania.consolidatevectordatasetnames=true");

        assertThat(count("SELECT count(*) FROM vector_dataset WHERE dataset_id='conregion' AND workspace='conregion'")).isEqualTo(1);
        assertThat(geoServerStatus("workspaces/conregion/datastores/conregion.json")).isEqualTo(200);
        // After the move the old workspace's namespace is gone, so GeoServer answers 404.
        assertThat(geoServerStatus("namespaces/conws.json")).isEqualTo(404);
        assertThat(count("SELECT count(*) FROM vector_dataset WHERE dataset_id='goneset' AND workspace='gonews'")).isEqualTo(1);
        assertThat(geoServerStatus("workspaces/gonews/datastores/goneregion.json")).isEqualTo(200);
    }

    @Test
    public void oldStatisticsTablesGetTheZonalStatisticTypeColumn() throws Exception {
        displayedDataset("zondata", "zonregion", "data.2016.03.tif");
        // A table without a zonal_statistic_type column, dropped first so it has exactly this
        // layout whatever existed before, with one row so the test can see what old rows get.
        String table = "zondata_zonregion_1_month_data_zonregion";
        jdbc.execute("DROP TABLE IF EXISTS " + table);
        jdbc.execute("CREATE TABLE " + table + " (id bigint PRIMARY KEY, FEWS_ID varchar(256), season varchar(32), period_3 double)");
        jdbc.update("INSERT INTO " + table + " VALUES (1, '1', '2016', 3.5)");

        startAgainWith("norrania.addzonalstatistictypecolumns=true");

        assertThat(jdbc.queryForObject("SELECT zonal_statistic_type FROM " + table + " WHERE id=1", String.class)).isEqualTo("mean");
    }

    @Test
    public void tileLayersAreCheckedOnce() throws Exception {
        displayedDataset("gwcdata", "gwcregion", "data.2016.03.tif", "data.2016.04.tif");
        String missing = "gwcdata:gwcdata_gwcregion_1-month-03-2016_mm_data";
        String wrong = "gwcdata:gwcdata_gwcregion_1-month-04-2016_mm_data";
        // The PUT below needs the layer published first; the wait is bounded by 30.
        assertThat(publishedWithin(30, "layers/" + wrong + ".json")).isTrue();
        // The 04 layer's tile layer is overwritten with one that has only an EPSG:3857 grid
        // subset, giving the maintenance a wrong tile layer to fix, while the 03 layer has none.
        HttpURLConnection put = geoServer("/gwc/rest/layers/" + wrong + ".xml");
        put.setRequestMethod("PUT");
        put.setDoOutput(true);
        // getBytes uses the platform charset; the body is plain ASCII, so the usual charsets give
        // the same bytes.
        put.getOutputStream().write(("<GeoServerLayer><name>" + wrong + "</name><gridSubsets><gridSubset><gridSetName>EPSG:3857"
                + "</gridSetName></gridSubset></gridSubsets><parameterFilters><styleParameterFilter><key>STYLES</key>"
                + "<defaultValue>precipitation</defaultValue></styleParameterFilter></parameterFilters></GeoServerLayer>").getBytes());
        assertThat(put.getResponseCode()).isEqualTo(200);
        assertThat(tileLayer(missing)).isNull();

        startAgainWith("norrania.gwc.performgwcmaintenance=true");

        // the maintenance ends when every layer is checked
        String fixed = tileLayer(wrong);
        assertThat(tileLayer(missing)).isNotNull();
        // The wrong tile layer must have lost EPSG:3857 and gained EPSG:900913.
        assertThat(fixed).contains("EPSG:900913").doesNotContain("EPSG:3857");
    }

    @Test
    public void offlineScanDropsARemovedFileWithoutGeoServer() throws Exception {
        displayedDataset("offdata", "offregion", "data.2016.03.tif", "data.2016.04.tif");
        String name = "offdata_offregion_1-month-04-2016_mm_data";
        String store = "workspaces/offdata/coveragestores/" + name + ".json";
        assertThat(publishedWithin(30, store)).isTrue();
        // The running engine is stopped before the file is deleted, so only the offline start can
        // notice the removal.
        coreEngine.stopEngine();
        try {
            new File(DATA, "offdata/data.2016.04.tif").delete();

            // Besides the maintenance flag, this waits until the periodic_file row of the removed
            // file is gone.
            startAgainUntil(() -> count("SELECT count(*) FROM periodic_file WHERE name=?", name) == 0, "norrania.offlineoperation=true");

            // The coverage store is still on GeoServer, so the offline start changed only the
            // database.
            assertThat(geoServerStatus(store)).isEqualTo(200);
        } finally {
            // Restarted in finally so later tests find the engine running even if this test fails.
            coreEngine.startEngine();
        }
    }
}
