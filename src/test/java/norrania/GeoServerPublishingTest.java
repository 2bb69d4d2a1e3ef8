/*
 * Follows publishing through GeoServer at localhost:8601. The precipitation style must exist after
 * start-up, and creating a region must add its workspace, datastore and layer. Submitting a
 * periodic dataset must publish a coverage for its raster. /rest/legend must then turn that
 * coverage's style into legend entries, and it must answer an unknown dataset with 400 and a
 * message.
 */
package norrania;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.springframework.test.web.servlet.MvcResult;

/**
 * Publishing to GeoServer (here its stand-in): styles at start, a region's shapefile, a dataset's rasters, and the
 * legend read back from the published style.
 */
public class GeoServerPublishingTest extends NorraNiaTestBase {

    @Test
    public void publishedStyleGivesTheLegendOfAPublishedCoverage() throws Exception {
        assertThat(geoServerStatus("styles/precipitation.json")).isEqualTo(200);

        Map<String, Object> region = createRegion("legregion", false);
        assertThat(geoServerStatus("workspaces/legregion/datastores/legregion.json")).isEqualTo(200);
        assertThat(geoServerStatus("layers/legregion:legregion.json")).isEqualTo(200);

        File statDir = dir("legend");
        raster(statDir, "data.2021.03.tif", "1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1");
        createPeriodicDataset(periodicRequest("legend", region, statDir));
        // The name joins dataset id, region id, periodicity with the file's month and year, units
        // and statistic prefix: legend, legregion, 1-month-03-2021, mm, data.
        String coverage = "legend_legregion_1-month-03-2021_mm_data";
        // Publishing happens in the background after the submit returns, so the layer is polled
        // for up to 30 seconds instead of checked once.
        assertThat(publishedWithin(30, "layers/legend:" + coverage + ".json")).isTrue();

        MvcResult legend = perform(get("/rest/legend").param("coverage", "legend:" + coverage));
        assertThat(legend.getResponse().getStatus()).isEqualTo(200);
        List<Map<String, Object>> entries = JSON.readValue(legend.getResponse().getContentAsString(), List.class);
        // Four entries: first the transparent "No data" entry at the dataset's nodata value of
        // -9999, then the style's classes up to 200.
        assertThat(entries).hasSize(4);
        assertThat(entries.get(0)).containsEntry("color", "#ffffff").containsEntry("quantity", -9999.0)
                .containsEntry("label", "No data").containsEntry("opacity", 0.0);
        assertThat(entries.get(3)).containsEntry("quantity", 200.0);

        // Both the workspace and the name prefix are switched to nodataset, so the 400 message
        // names the dataset taken from the part before the colon.
        MvcResult unknown = perform(get("/rest/legend").param("coverage", "nodataset:" + coverage.replace("legend_", "nodataset_")));
        assertThat(unknown.getResponse().getStatus()).isEqualTo(400);
        assertThat(json(unknown).get("message")).isEqualTo("No such dataset 'nodataset'");
    }
}
