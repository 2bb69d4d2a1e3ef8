/*
 * Exercises the public REST services, which need no login, against values the engine computed once
 * for the whole class. The first test's setup makes the region and the dataset, writes two monthly
 * rasters and waits until both months are stored. A static flag then keeps later tests from
 * repeating that work. Each test reads JSON fields, JSONP wrappers, CSV inside a zip, GeoTIFF
 * bytes or PNG sizes and compares them with the stored values or the raster files.
 */
package norrania;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.jayway.jsonpath.JsonPath;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;

import org.junit.Before;
import org.junit.Test;
import org.springframework.test.web.servlet.MvcResult;

/**
 * The public REST services on data the engine computed: 'pub' over region 'pubregion', zones 1 (West) and 2 (East),
 * months 1 and 2 of 2020, mean without nodata and the exclude range 5..6.
 */
public class PublicRestTest extends NorraNiaTestBase {

    /**
     * The table the engine fills for dataset pub, region pubregion, 1-month and statistic data; it
     * is dropped first so values from an earlier run cannot end the wait below early.
     */
    private static final String TABLE = "pub_pubregion_1_month_data_pubregion";
    /**
     * %s takes the API version (1.0, 2.0 or 3.0), and callers append the zone or coordinate part
     * of the path.
     */
    private static final String SERIES = "/rest/timeseries/version/%s/vector_dataset/pubregion:pubregion/raster_dataset/pub"
            + "/region/pubregion/periodicity/1-month/statistic/data/";
    /**
     * JUnit builds a new instance for each test, so the flag must be static to survive between
     * tests of this class.
     */
    private static boolean computed;

    @Before
    public void computeOnce() throws Exception {
        if (computed) {
            return;
        }
        jdbc.execute("DROP TABLE IF EXISTS " + TABLE);
        Map<String, Object> region = createRegion("pubregion", false);
        File statDir = dir("pub");
        // West: 1 2 / 5 6 / 9 10 / 13 14 -> 49/6 without 5..6; East: 3 4 7 8 11 12 15 -> 60/7 without nodata
        raster(statDir, "data.2020.01.tif", "1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,-9999", "-9999");
        // February: the two West columns are all 2 and the two East columns all 4, so the means
        // are 2.0 and 4.0.
        raster(statDir, "data.2020.02.tif", "2,2,4,4,2,2,4,4,2,2,4,4,2,2,4,4");
        createPeriodicDataset(periodicRequest("pub", region, statDir));
        // The engine computes in the background; the wait polls zone 2 for both months, for up to
        // 60 seconds.
        assertThat(eventually(60, () -> storedValue(TABLE, "2", "2020", "period_1") != null
                && storedValue(TABLE, "2", "2020", "period_2") != null)).isTrue();
        computed = true;
    }

    private MvcResult call(String url) throws Exception {
        // A URI is used as given, so percent-encoded parts such as %7B in the CSV test are neither
        // expanded as template variables nor encoded again.
        return perform(get(new java.net.URI(url)));
    }

    private Object read(String url, String path) throws Exception {
        // JsonPath returns a single value for a plain path and a List for paths with [*].
        return JsonPath.read(call(url).getResponse().getContentAsString(), path);
    }

    @Test
    public void serviceAnswersItIsUp() throws Exception {
        assertThat(read("/rest/up", "$.since")).isNotNull();
        assertThat(read("/rest", "$.since")).isNotNull();
        // With a callback parameter the answer is JSONP, the JSON wrapped in a call to the named
        // function.
        assertThat(call("/rest/up?callback=cb").getResponse().getContentAsString()).startsWith("cb(");
        assertThat(read("/rest/queueduration", "$.active_job_limit")).isEqualTo("2");
    }

    @Test
    public void viewerConfigurationDescribesTheDatasets() throws Exception {
        String statistic = "$.datasets.pub.regions.pubregion.periodicities.1-month.data";
        // The JSON object read back is a Map, so it equals the HashMap from map when keys and
        // integer values match.
        assertThat(read("/rest/config", statistic + ".start")).isEqualTo(map("month", 1, "year", 2020));
        assertThat(read("/rest/config/viewer1", statistic + ".end")).isEqualTo(map("month", 2, "year", 2020));
        // the cached configuration is wrapped in each caller's own callback, and rebuilt by one thread at a time
        assertThat(call("/rest/config?callback=first").getResponse().getContentAsString()).startsWith("first({");
        MvcResult second = call("/rest/config?callback=second");
        assertThat(second.getResponse().getContentAsString()).startsWith("second({");
        assertThat(second.getResponse().getContentType()).startsWith("application/javascript");
        assertThat(call("/rest/config").getResponse().getContentType()).startsWith("application/json");
        // threadsRunningIn looks at the stacks of the threads alive at this moment, so it only
        // sees rebuild threads still running after the calls above.
        assertThat(threadsRunningIn(norrania.controller.RestServicesController.class)).isLessThanOrEqualTo(1);
    }

    @Test
    public void catalogueListsDatasetsAndCoverages() throws Exception {
        String dataset = "/rest/dataset/pub/region/pubregion/periodicity/1-month/statistic/data";
        String coverages = "$.data.regions[0].periodicities[0].statistics[0].periodicCoverages[*].name";
        String first = "pub_pubregion_1-month-01-2020_mm_data";
        String second = "pub_pubregion_1-month-02-2020_mm_data";
        assertThat((List<String>) read("/rest/datasets", "$.datasets[*].id")).contains("pub");
        // a mean statistic without files yet is listed too
        Map<String, Object> request = periodicRequest("nomean", createRegion("nomeanregion", false), dir("nomean"));
        // Walks the request built by periodicRequest down to its single association, periodicity
        // and statistic.
        Map<String, Object> association = ((List<Map<String, Object>>) request.get("regionalVectorDatasetAssociations")).get(0);
        Map<String, Object> periodicity = ((List<Map<String, Object>>) association.get("periodicities")).get(0);
        Map<String, Object> mean = ((List<Map<String, Object>>) periodicity.get("statistics")).get(0);
        // dir("nomean") is fresh and empty, so this statistic is submitted without any raster
        // files.
        mean.put("statisticDetails", map("name", "mean_data"));
        mean.put("fileNamePrefix", "mean_data");
        createPeriodicDataset(request);
        assertThat((List<String>) read("/rest/datasets", "$.datasets[*].id")).contains("pub", "nomean");
        assertThat(read("/rest/dataset/pub/region/pubregion", "$.data.regions[0].name")).isEqualTo("Region pubregion");
        assertThat(read("/rest/dataset/pub/region/pubregion/periodicity/1-month", "$.data.regions[0].periodicities[0].name"))
                .isEqualTo("1-month");
        // listCoverages=true is needed to list the coverages, which come in month order, January
        // then February.
        assertThat((List<String>) read(dataset + "?listCoverages=true", coverages)).containsExactly(first, second);
        // /latest keeps only the newest period.
        assertThat((List<String>) read(dataset + "/latest", coverages)).containsExactly(second);
        // from and to take month-year and include their bound: from 2-2020 keeps February, and to
        // 1-2020 keeps January.
        assertThat((List<String>) read(dataset + "/from/2-2020?listCoverages=true", coverages)).containsExactly(second);
        assertThat((List<String>) read(dataset + "/to/1-2020?listCoverages=true", coverages)).containsExactly(first);
        assertThat((List<String>) read(dataset + "/from/1-2020/to/2-2020?listCoverages=true", coverages)).containsExactly(first, second);
        MvcResult unknown = call("/rest/dataset/nope");
        assertThat(unknown.getResponse().getStatus()).isEqualTo(400);
        assertThat(json(unknown)).containsEntry("message", "No such dataset 'nope'");
    }

    @Test
    public void legendIsServedByNames() throws Exception {
        // The labels come from the precipitation style, with the nodata entry first.
        assertThat((List<String>) read("/rest/legend/dataset/pub/region/pubregion/periodicity/1-month/statistic/data", "$[*].label"))
                .containsExactly("No data", "0 mm", "50 mm", "200 mm");
        // An unknown statistic is named in the message as dataset:region:periodicity:statistic.
        assertThat(read("/rest/legend/dataset/pub/region/pubregion/periodicity/1-month/statistic/anom", "$.message"))
                .isEqualTo("No such statistic 'pub:pubregion:1-month:anom'");
        assertThat(call("/rest/legend/dataset/pub/region/pubregion/periodicity/1-month/statistic/data?callback=cb")
                .getResponse().getContentAsString()).startsWith("cb([{");
        // In the coverage form the part after the units, here stm, is taken as the statistic, so
        // the lookup fails on it.
        assertThat(read("/rest/legend?coverage=pub:pub_pubregion_1-month-01_mm_stm_mean", "$.message"))
                .isEqualTo("No such statistic 'pub:pubregion:1-month:stm'");
    }

    @Test
    public void infoPageNamesTheDataset() throws Exception {
        // Name and short name come from periodicRequest: "Dataset pub" and pub.
        assertThat(call("/rest/info/pub").getResponse().getContentAsString()).contains("<h1>Dataset pub (pub)</h1>");
        assertThat(call("/rest/info?page=pub").getResponse().getContentAsString()).contains("<h1>Dataset pub (pub)</h1>");
    }

    @Test
    public void timeSeriesByZoneHoldsTheStoredValues() throws Exception {
        double january = storedValue(TABLE, "1", "2020", "period_1");
        double february = storedValue(TABLE, "1", "2020", "period_2");
        // January in West: 1+2+9+10+13+14 = 49 over 6 cells once 5 and 6 are excluded, about
        // 8.1667.
        assertThat(january).isCloseTo(49 / 6.0, org.assertj.core.data.Offset.offset(1e-4));
        String zone = "zone/1/seasons/2020/calculation_type/mean";
        // Version 1.0 puts the series directly under time_series; later versions nest it under the
        // dataset id.
        assertValues(read(String.format(SERIES, "1.0") + zone, "$.time_series.values.2020[*].y"), january, february);
        String version2 = String.format(SERIES, "2.0") + zone + "?include_accumulated=true&include_seasons_list=true";
        // Accumulated values are running sums over the season: January, then January plus
        // February.
        assertValues(read(version2, "$.pub.accumulated.values.2020[*].y"), january, january + february);
        assertThat((List<String>) read(version2, "$.seasons")).containsExactly("2020");
        // The servlet form passes the same parts as query parameters, with fewsId for the zone;
        // zone 2 gives 60/7 in January and 4 in February.
        assertValues(read("/rest/TimeSeriesServlet/version/2.0?vector_dataset=pubregion:pubregion&raster_dataset=pub"
                + "&region=pubregion&periodicity=1-month&statistic=data&fewsId=2&seasons=2020&calculation_type=mean",
                "$.pub.time_series.values.2020[*].y"), 60 / 7.0, 4.0);
    }

    @Test
    public void timeSeriesCsvHoldsValuesNotPeriodNumbers() throws Exception {
        MvcResult result = call(String.format(SERIES, "2.0") + "zone/1/seasons/2020/calculation_type/mean"
                + "/raster_dataset_custom_meta/%7B%22label%22:%22Rain%22%7D?format=csv");
        // The zip is sent as an attachment, and its name carries the zone number 1.
        assertThat(result.getResponse().getHeader("Content-Disposition")).contains("PUB-1-Data-1Monthly.zip");
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(result.getResponse().getContentAsByteArray()))) {
            assertThat(zip.getNextEntry().getName()).isEqualTo("pub.csv");
            String csv = IOUtils.toString(zip, StandardCharsets.UTF_8);
            // 8.166667 is 49/6 to six decimals and 2.0 is February's mean, so the rows hold zone
            // means rather than the period numbers 1 and 2.
            assertThat(csv).contains("\"8.166667\"").contains("\"2.0\"");
        }
    }

    @Test
    public void timeSeriesByLatitudeAndLongitudeFindsTheZone() throws Exception {
        // Lat 48, lon 13 lies in East (lon 12..14, lat 46..50), so zone 2's values are expected.
        String east = "lat/48/lon/13/seasons/2020/calculation_type/mean";
        assertValues(read(String.format(SERIES, "3.0") + east, "$.pub.time_series.values.2020[*].y"), 60 / 7.0, 4.0);
        // With mean-median/true the mean series is unchanged.
        assertValues(read(String.format(SERIES, "3.0") + east + "/mean-median/true", "$.pub.time_series.values.2020[*].y"), 60 / 7.0, 4.0);
        // Lat 30 is south of the zones' 46..50 band, so no polygon contains the point.
        assertThat(read(String.format(SERIES, "3.0") + "lat/30/lon/13/seasons/2020/calculation_type/mean", "$.message"))
                .isEqualTo("no polygon intersects with those coordinates");
    }

    @Test
    public void interannualSeriesListsEachPeriodBySeason() throws Exception {
        // Interannual values are grouped by period number, each point having the season year as x.
        String url = "/rest/timeseries/interannual/version/1.0/vector_dataset/pubregion/raster_dataset/pub/region/pubregion"
                + "/periodicity/1-month/statistic/data/zone/2/periods/1,2";
        // Period 2, February, in zone 2 is 4.0.
        assertThat((List<Double>) read(url, "$.time_series.values.2[*].y")).containsExactly(4.0);
        assertThat((List<String>) read(url, "$.time_series.values.1[*].x")).containsExactly("2020");
        // A period that is not a number gives 400.
        MvcResult notAPeriod = call(url.replace("periods/1,2", "periods/1,x"));
        assertThat(notAPeriod.getResponse().getStatus()).isEqualTo(400);
        // Statistic anom has no stored table; the failure is answered with 500 and a JSON message.
        MvcResult noTable = call(url.replace("statistic/data", "statistic/anom"));
        assertThat(noTable.getResponse().getStatus()).isEqualTo(500);
        assertThat(json(noTable)).containsKey("message");
    }

    @Test
    public void geoTiffAndMapDownloads() throws Exception {
        byte[] raster = Files.readAllBytes(new File(DATA, "pub/data.2020.01.tif").toPath());
        // The bbox and the 4x4 size match the raster written in setup, so the download must be
        // that file's exact bytes.
        assertThat(call("/rest/wcsgeotiffdl?COVERAGE=pub:pub_pubregion_1-month-01-2020_mm_data&bbox=10,46,14,50&width=4&height=4")
                .getResponse().getContentAsByteArray()).isEqualTo(raster);
        assertThat(call("/rest/image/geotiff/dataset/pub/region/pubregion/periodicity/1-month/statistic/data/period/01-2020"
                + "/bounds/10,46,14,50/width/4/height/4").getResponse().getContentAsByteArray()).isEqualTo(raster);
        // Both map forms are checked only for the requested 20x10 size.
        assertPng(call("/rest/wmsdl?filename=map&topCoverage=pub:pub_pubregion_1-month-01-2020_mm_data&bbox=10,46,14,50"
                + "&layers=pubregion:pubregion&width=20&height=10"));
        assertPng(call("/rest/image/png/dataset/pub/region/pubregion/periodicity/1-month/statistic/data/period/01-2020"
                + "/bounds/10,46,14,50/layers/pubregion:pubregion/width/20/height/10"));
    }

    /** The series' values are the stored ones, written as floats. */
    private static void assertValues(Object actual, double... expected) {
        List<Double> values = (List<Double>) actual;
        // The size is checked first so that a missing point fails on the count rather than on an
        // index.
        assertThat(values).hasSize(expected.length);
        for (int i = 0; i < expected.length; i++) {
            assertThat(values.get(i)).isCloseTo(expected[i], org.assertj.core.data.Offset.offset(1e-5));
        }
    }

    private void assertPng(MvcResult result) throws IOException {
        // ImageIO.read returns null for bytes it cannot decode, so a non-image answer fails here.
        java.awt.image.BufferedImage image = javax.imageio.ImageIO.read(new ByteArrayInputStream(result.getResponse().getContentAsByteArray()));
        assertThat(image.getWidth()).isEqualTo(20);
        assertThat(image.getHeight()).isEqualTo(10);
    }
}
