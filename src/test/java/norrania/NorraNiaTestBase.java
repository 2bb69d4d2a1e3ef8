package norrania;

import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.user;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import norrania.persistence.PeriodicityDetailsRepository;
import norrania.persistence.ZonalStatisticTypeRepository;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.RequestBuilder;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

/**
 * The application as it starts: MariaDB (database norrania_test), the GeoServer stand-in on port 8601, the engine
 * running. Datasets are made the way the admin page makes them, through the admin API; data files by GDAL.
 */
@RunWith(SpringRunner.class)
@SpringBootTest
public abstract class NorraNiaTestBase {

    protected static final File DATA = new File("target/test-data").getAbsoluteFile();
    protected static final String GEOSERVER = "http://localhost:8601/geoserver";
    protected static final ObjectMapper JSON = new ObjectMapper();

    @Autowired
    protected WebApplicationContext context;
    @Autowired
    protected UserDetailsService userDetailsService;
    @Autowired
    protected JdbcTemplate jdbc;
    @Autowired
    protected PeriodicityDetailsRepository periodicityDetailsRepository;
    @Autowired
    protected ZonalStatisticTypeRepository zonalStatisticTypeRepository;

    protected MockMvc mvc;

    @Before
    public void setUpMvc() {
        mvc = MockMvcBuilders.webAppContextSetup(context)
                .apply(org.springframework.security.test.web.servlet.setup.SecurityMockMvcConfigurers.springSecurity())
                .build();
    }

    /** The request as the signed-in admin sends it, with the CSRF token. */
    protected MockHttpServletRequestBuilder asAdmin(MockHttpServletRequestBuilder request) {
        return request.with(user(userDetailsService.loadUserByUsername("admin"))).with(csrf());
    }

    protected MvcResult perform(RequestBuilder request) throws Exception {
        return mvc.perform(request).andReturn();
    }

    protected Map<String, Object> json(MvcResult result) throws IOException {
        return JSON.readValue(result.getResponse().getContentAsString(), Map.class);
    }

    protected MvcResult postJson(String url, Object body) throws Exception {
        return perform(asAdmin(post(url)).contentType(MediaType.APPLICATION_JSON).content(JSON.writeValueAsString(body)));
    }

    protected static File dir(String name) throws IOException {
        File dir = new File(DATA, name);
        FileUtils.deleteDirectory(dir);
        dir.mkdirs();
        return dir;
    }

    /** Writes a 4x4 GeoTIFF over lon 10..14, lat 46..50 with the values row by row from the north. */
    protected static File raster(File dir, String name, String values, String... nodata) throws Exception {
        File file = new File(dir, name);
        makeData("raster", file.getPath(), values, nodata.length > 0 ? nodata[0] : null);
        return file;
    }

    /** Writes a shapefile of the zones FEWS_ID 1 'West' (lon 10..12) and 2 'East' (lon 12..14). */
    protected static File shapes(File dir, String name, boolean seasonStart) throws Exception {
        File file = new File(dir, name + ".shp");
        makeData("shapes", file.getPath(), seasonStart ? "SEAS_START" : null, null);
        return file;
    }

    private static void makeData(String... args) throws Exception {
        List<String> command = new java.util.ArrayList<>(Arrays.asList("/usr/bin/python3", "src/test/python/make_data.py"));
        for (String arg : args) {
            if (arg != null) {
                command.add(arg);
            }
        }
        Process process = new ProcessBuilder(command).inheritIO().start();
        if (process.waitFor() != 0) {
            throw new IllegalStateException("make_data.py failed: " + command);
        }
    }

    /** Makes a region through /admin/ui/submitregional from a shapefile named after it; answers the saved dataset. */
    protected Map<String, Object> createRegion(String regionId, boolean seasonStart) throws Exception {
        return submitRegion(regionRequest(regionId, seasonStart));
    }

    /** The request of /admin/ui/submitregional for a region, its dataset and workspace named after it. */
    protected static Map<String, Object> regionRequest(String regionId, boolean seasonStart) throws Exception {
        File dir = dir(regionId);
        shapes(dir, regionId, seasonStart);
        Map<String, Object> file = map("name", regionId, "fileName", regionId + ".shp", "fileId", regionId,
                "primaryKeyFields", "FEWS_ID", "style", "precipitation", "tmpId", "f1", "mayBeUsedForStatistics", true);
        return map("datasetId", regionId, "workspace", regionId, "regionId", regionId,
                "name", "Region " + regionId, "shortName", regionId, "crs", "EPSG:4326", "directoryPath", dir.getPath(),
                "files", Collections.singletonList(file));
    }

    protected Map<String, Object> submitRegion(Map<String, Object> request) throws Exception {
        MvcResult result = postJson("/admin/ui/submitregional", request);
        if (result.getResponse().getStatus() != 200) {
            throw new IllegalStateException(result.getResponse().getContentAsString());
        }
        return (Map<String, Object>) json(result).get("dataset");
    }

    /**
     * The request of /admin/ui/submit for a periodic dataset with one region, a 1-month periodicity with a season,
     * and a 'data' statistic (prefix data, nodata -9999, exclude range 5..6, zonal type mean) reading statDir.
     */
    protected Map<String, Object> periodicRequest(String datasetId, Map<String, Object> region, File statDir) {
        Map<String, Object> vectorFile = (Map<String, Object>) ((List) region.get("files")).get(0);
        Map<String, Object> statistic = map("tmpId", "s1", "statisticDetails", map("name", "data"),
                "fileNamePrefix", "data", "style", "precipitation", "directoryPath", statDir.getPath(),
                "noDataValue", -9999, "purpose", "zonal-stats", "mean", false,
                "excludeRanges", Collections.singletonList(map("min", 5, "max", 6)),
                "zonalStatisticTypes", Collections.singletonList(map("id", zonalStatisticTypeRepository.findByName("mean").getId())));
        Map<String, Object> periodicity = map("tmpId", "p1",
                "periodicityDetails", map("id", periodicityDetailsRepository.findByName("1-month").getId()),
                "seasons", Collections.singletonList(map("start", 1, "end", 12)),
                "statistics", Collections.singletonList(statistic));
        Map<String, Object> association = map("tmpId", "a1", "vectorDataset", map("id", region.get("id")),
                "vectorFiles", Collections.singletonList(map("id", vectorFile.get("id"))),
                "periodicities", Collections.singletonList(periodicity));
        return map("datasetId", datasetId, "workspace", datasetId, "name", "Dataset " + datasetId, "shortName", datasetId,
                "units", "mm", "crs", "EPSG:4326", "directoryPath", statDir.getPath(),
                "regionalVectorDatasetAssociations", Collections.singletonList(association));
    }

    /** Submits a periodic dataset through /admin/ui/submit; answers the response. */
    protected Map<String, Object> createPeriodicDataset(Map<String, Object> request) throws Exception {
        MvcResult result = postJson("/admin/ui/submit", request);
        if (result.getResponse().getStatus() != 200) {
            throw new IllegalStateException(result.getResponse().getContentAsString());
        }
        return json(result);
    }

    protected static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /** Waits for the running engine, up to the given seconds. */
    protected static boolean eventually(int seconds, BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end; Thread.sleep(500)) {
            if (condition.getAsBoolean()) {
                return true;
            }
        }
        return condition.getAsBoolean();
    }

    /** How many threads run code of the class's inner (anonymous) classes, such as its background threads. */
    protected static long threadsRunningIn(Class<?> type) {
        return Thread.getAllStackTraces().values().stream().filter(trace -> Arrays.stream(trace)
                .anyMatch(frame -> frame.getClassName().startsWith(type.getName() + "$"))).count();
    }

    protected int count(String sql, Object... args) {
        return jdbc.queryForObject(sql, Integer.class, args);
    }

    /** The value the engine stored for a zone and season, or null (also while the table is not made yet). */
    protected Double storedValue(String table, String zone, String season, String column) {
        if (jdbc.queryForObject("SELECT count(*) FROM information_schema.tables WHERE table_schema=DATABASE() AND table_name=?",
                Integer.class, table) == 0) {
            return null;
        }
        List<Double> values = jdbc.queryForList("SELECT " + column + " FROM " + table
                + " WHERE FEWS_ID=? AND season=? AND zonal_statistic_type='mean'", Double.class, zone, season);
        return values.isEmpty() ? null : values.get(0);
    }

    /** A connection to the GeoServer stand-in's REST API (or, for a path from "/", to its root) with its login. */
    protected static java.net.HttpURLConnection geoServer(String path) throws IOException {
        String url = GEOSERVER + (path.startsWith("/") ? path : "/rest/" + path);
        java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        connection.setRequestProperty("Authorization", "Basic " + java.util.Base64.getEncoder().encodeToString("admin:geoserver".getBytes()));
        return connection;
    }

    /** A GET of the GeoServer stand-in: the answer's status. */
    protected static int geoServerStatus(String path) throws IOException {
        return geoServer(path).getResponseCode();
    }

    /** Whether the GeoServer stand-in has the thing, within the given seconds. */
    protected static boolean publishedWithin(int seconds, String path) throws InterruptedException {
        return eventually(seconds, () -> {
            try {
                return geoServerStatus(path) == 200;
            } catch (IOException e) {
                return false;
            }
        });
    }
}
