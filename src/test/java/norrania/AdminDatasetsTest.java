/*
 * Integration tests that drive the admin dataset endpoints through MockMvc as a signed-in admin
 * with JSON bodies, then check the results in the database through JDBC and in GeoServer through
 * its REST status codes. Each test builds its own region, directories and small rasters or
 * shapefiles under its own names, so tests share only the running application, the database and
 * GeoServer. Periodic-dataset publishing is not complete when a request returns, so those checks
 * poll with a limit. Several tests check that the engine thread survives refused and failing
 * submits.
 */
package norrania;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.jayway.jsonpath.JsonPath;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import norrania.service.SeasonStartService;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.web.servlet.MvcResult;

/**
 * The admin page's dataset jobs, called as its scripts call them: JSON bodies, a signed-in admin.
 */
public class AdminDatasetsTest extends NorraNiaTestBase {

    @Autowired
    CoreEngine coreEngine;
    @Autowired
    NorraNiaConfiguration norraNiaConfiguration;
    @Autowired
    SeasonStartService seasonStartService;

    /**
     * Returns the first element of the list stored under key, to reach nested parts of a request
     * map; a missing key gives NullPointerException and an empty list IndexOutOfBoundsException.
     */
    private Map<String, Object> first(Map<String, Object> parent, String key) {
        return ((List<Map<String, Object>>) parent.get(key)).get(0);
    }

    /**
     * Table and column go into the SQL text while value is bound as a parameter; queryForObject
     * throws unless exactly one row matches.
     */
    private Integer id(String table, String column, Object value) {
        return jdbc.queryForObject("SELECT id FROM " + table + " WHERE " + column + "=?", Integer.class, value);
    }

    @Test
    public void overviewListsDatasetsAndTheSignedInAdmin() throws Exception {
        createRegion("ovregion", false);
        Map<String, Object> overview = json(perform(asAdmin(get("/admin/datasets"))));
        // Regional datasets are listed under regional, each with the datasetId given at creation.
        assertThat((List<Map<String, Object>>) overview.get("regional")).extracting("datasetId").contains("ovregion");
        assertThat((List<String>) overview.get("styles")).contains("precipitation");
        // Both the overview and /admin/ui/currentUser must report the signed-in user, whose email
        // is admin.
        assertThat(((Map<String, Object>) overview.get("currentUser")).get("email")).isEqualTo("admin");
        assertThat(json(perform(asAdmin(get("/admin/ui/currentUser"))))).containsEntry("email", "admin");
    }

    @Test
    public void serverFilesAreBrowsedWithTheirShapefileFields() throws Exception {
        File dir = dir("browse");
        shapes(dir, "zones", true);
        raster(dir, "data.2020.01.tif", "1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1");
        // Only the configured data directory is offered; the test directories lie under it, which
        // the later listing calls depend on.
        assertThat(JSON.readValue(perform(asAdmin(get("/admin/ui/dataDirs"))).getResponse().getContentAsString(), List.class))
                .containsExactly(DATA.getPath());

        Map<String, Object> listing = json(postJson("/admin/ui/directory", map("selectedDirectory", dir.getPath())));
        assertThat(listing.toString()).contains("zones.shp").contains("data.2020.01.tif");

        Map<String, Object> files = json(postJson("/admin/ui/listFiles", map("directory", dir.getPath(),
                "fileExtensions", Collections.singletonList("shp"))));
        assertThat((List<Map<String, Object>>) files.get("files")).hasSize(1);
        // The shapefile listing carries the attribute names FEWS_ID, NAME, SEAS_START, the same
        // list the field-name endpoint returns next.
        assertThat(((List<Map<String, Object>>) files.get("files")).get(0).get("featureNames"))
                .isEqualTo(java.util.Arrays.asList("FEWS_ID", "NAME", "SEAS_START"));

        String shapefile = new File(dir, "zones.shp").getPath();
        assertThat(json(postJson("/admin/ui/shapeFileFieldNames", map("filePath", shapefile))).get("fieldNames"))
                .isEqualTo(java.util.Arrays.asList("FEWS_ID", "NAME", "SEAS_START"));
        assertThat(json(postJson("/admin/ui/shapefileHasSeasonStartColumn", map("filePath", shapefile))))
                .containsEntry("hasSeasonStartColumn", true);

        // a directory outside the data directories is neither listed nor counted
        String outside = new File("src/main/resources/styles").getAbsolutePath();
        assertThat(json(postJson("/admin/ui/listFiles", map("directory", outside, "fileExtensions", Collections.singletonList("sld")))))
                .containsKey("errors").doesNotContainKey("files");
        // fileCount refuses the outside directory the same way: an errors key in place of count.
        assertThat(json(postJson("/admin/ui/fileCount", map("directory", outside, "fileNamePrefix", "data",
                "periodicityName", "1-month", "statisticName", "data")))).containsKey("errors").doesNotContainKey("count");
    }

    @Test
    public void liveFormChecksAnswerShortNamesAndFileCounts() throws Exception {
        Map<String, Object> region = createRegion("formregion", false);
        // A short name counts as taken when a dataset of that type already uses it; passing the
        // dataset's own id leaves it out, so an edit may keep its name.
        assertThat(json(postJson("/admin/ui/shortNameTaken", map("shortName", "formregion", "datasetType", "regional"))))
                .containsEntry("taken", true);
        assertThat(json(postJson("/admin/ui/shortNameTaken", map("shortName", "formregion", "datasetType", "regional",
                "datasetId", region.get("id")))))
                .containsEntry("taken", false);
        File dir = dir("count");
        raster(dir, "data.2020.01.tif", "1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1");
        raster(dir, "data.2020.02.tif", "1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1");
        raster(dir, "anom.2020.02.tif", "1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1");
        // Only data.2020.01.tif and data.2020.02.tif match prefix data for 1-month;
        // anom.2020.02.tif has another prefix, so the count is 2.
        assertThat(json(postJson("/admin/ui/fileCount", map("directory", dir.getPath(), "fileNamePrefix", "data",
                "periodicityName", "1-month", "statisticName", "data")))).containsEntry("count", 2);
    }

    @Test
    public void regionalDatasetIsCreatedPublishedEditedAndDeleted() throws Exception {
        Map<String, Object> region = createRegion("editregion", true);
        Integer id = (Integer) region.get("id");
        // A region created with true reports a season-start column on its file.
        assertThat(((List<Map<String, Object>>) region.get("files")).get(0)).containsEntry("hasSeasonStartColumn", true);
        // Creation publishes at once: a datastore and a layer named editregion in a workspace of
        // the same name.
        assertThat(geoServerStatus("workspaces/editregion/datastores/editregion.json")).isEqualTo(200);
        assertThat(geoServerStatus("layers/editregion:editregion.json")).isEqualTo(200);
        // A lookup with no stored season start answers null rather than throwing.
        assertThat(seasonStartService.getSeasonStart("editregion", "editregion", "99")).isNull();

        // Copy of the saved dataset as returned, so the edit carries its id and files and updates
        // rather than creates.
        Map<String, Object> edit = new java.util.HashMap<>(region);
        edit.put("name", "Edited region");
        edit.put("directoryPath", region.get("directoryPath"));
        MvcResult edited = postJson("/admin/ui/submitregional", edit);
        assertThat(edited.getResponse().getStatus()).isEqualTo(200);
        assertThat(count("SELECT count(*) FROM vector_dataset WHERE id=? AND name='Edited region'", id)).isEqualTo(1);
        // Resubmitting the same file keeps one vector_file row for the dataset.
        assertThat(count("SELECT count(*) FROM vector_file WHERE dataset_id=?", id)).isEqualTo(1);

        // the files move to another directory, picked there anew: the layer is published anew from there
        File moved = dir("editregion moved");
        shapes(moved, "editregion", true);
        edit.put("directoryPath", moved.getPath());
        // An entry with a tmpId and no id stands for a file picked anew, so the store must be
        // repointed to the moved directory.
        edit.put("files", Collections.singletonList(map("name", "editregion", "fileName", "editregion.shp", "fileId", "editregion",
                "primaryKeyFields", "FEWS_ID", "style", "precipitation", "tmpId", "f2")));
        assertThat(postJson("/admin/ui/submitregional", edit).getResponse().getStatus()).isEqualTo(200);
        // The store URL is URL-encoded, so the space in the directory name appears as %20.
        assertThat(storeUrl("workspaces/editregion/datastores/editregion.json", "$.dataStore.url")).contains("editregion%20moved/editregion.shp");

        perform(asAdmin(delete("/admin/ui/removeDataset/type/regional/id/" + id)));
        assertThat(count("SELECT count(*) FROM vector_dataset WHERE id=?", id)).isZero();
        assertThat(geoServerStatus("workspaces/editregion/datastores/editregion.json")).isEqualTo(404);
        // After removal the same short name is accepted again and its datastore is published anew,
        // which needs the old store gone from GeoServer.
        createRegion("editregion", false);
        assertThat(geoServerStatus("workspaces/editregion/datastores/editregion.json")).isEqualTo(200);
    }

    @Test
    public void ancillaryDatasetIsPublishedEditedAndDeleted() throws Exception {
        File dir = dir("ancillary");
        raster(dir, "elevation.tif", "1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16");
        // With loadToGeoServer true the raster is published; it is checked below as coverage store
        // and coverage elevation in workspace ancil.
        Map<String, Object> file = map("name", "elevation", "fileName", "elevation.tif", "fileId", "elevation",
                "style", "precipitation", "tmpId", "a1", "loadToGeoServer", true);
        Map<String, Object> request = map("datasetId", "ancil", "workspace", "ancil", "name", "Ancillary", "shortName", "ancil",
                "crs", "EPSG:4326", "directoryPath", dir.getPath(), "files", Collections.singletonList(file));
        MvcResult created = postJson("/admin/ui/submitancillary", request);
        assertThat(created.getResponse().getStatus()).isEqualTo(200);
        Map<String, Object> dataset = (Map<String, Object>) json(created).get("dataset");
        assertThat(geoServerStatus("workspaces/ancil/coveragestores/elevation/coverages/elevation.json")).isEqualTo(200);

        request.put("id", dataset.get("id"));
        request.put("name", "Elevation");
        // Sending back the saved files with their ids keeps the same file rows for a rename.
        request.put("files", dataset.get("files"));
        assertThat(postJson("/admin/ui/submitancillary", request).getResponse().getStatus()).isEqualTo(200);
        assertThat(count("SELECT count(*) FROM ancillary_dataset WHERE name='Elevation'")).isEqualTo(1);
        // the file moves to another directory, picked there anew: the coverage is published anew from there
        File moved = dir("ancillary moved");
        raster(moved, "elevation.tif", "1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16");
        request.put("directoryPath", moved.getPath());
        // The original file map has a tmpId and no id, so it is taken as a file picked anew in the
        // moved directory.
        request.put("files", Collections.singletonList(file));
        assertThat(postJson("/admin/ui/submitancillary", request).getResponse().getStatus()).isEqualTo(200);
        assertThat(storeUrl("workspaces/ancil/coveragestores/elevation.json", "$.coverageStore.url")).contains("ancillary%20moved/elevation.tif");

        perform(asAdmin(delete("/admin/ui/removeDataset/type/ancillary/id/" + dataset.get("id"))));
        // Removal drops both the ancillary_dataset row and the coverage store.
        assertThat(count("SELECT count(*) FROM ancillary_dataset WHERE dataset_id='ancil'")).isZero();
        assertThat(geoServerStatus("workspaces/ancil/coveragestores/elevation.json")).isEqualTo(404);
    }

    @Test
    public void periodicDatasetIsSubmittedRefusedEditedAndDeleted() throws Exception {
        Map<String, Object> region = createRegion("perregion", false);
        File statDir = dir("periodic");
        raster(statDir, "data.2018.05.tif", "1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1");
        Map<String, Object> request = periodicRequest("periodic", region, statDir);

        Map<String, Object> refusedRequest = new java.util.HashMap<>(request);
        // A blank units value makes the submit fail validation with 422 and a field error naming
        // units.
        refusedRequest.put("units", "");
        MvcResult refused = postJson("/admin/ui/submit", refusedRequest);
        assertThat(refused.getResponse().getStatus()).isEqualTo(422);
        assertThat(refused.getResponse().getContentAsString()).contains("\"field\":\"units\"").contains("Required.");
        // A refused submit must not stop the engine thread.
        assertThat(coreEngine.engineThread.isAlive()).isTrue();
        Map<String, Object> failing = periodicRequest("periodic", region, statDir);
        // Reaches the first statistic of the first periodicity of the first regional association
        // and names a statistic that does not exist.
        first(first(first(failing, "regionalVectorDatasetAssociations"), "periodicities"), "statistics").put("statisticDetails", map("name", "nope"));
        try {
            postJson("/admin/ui/submit", failing);
        } catch (Exception unknownStatistic) {
            // the submit fails; the engine goes on
        }
        assertThat(coreEngine.engineThread.isAlive()).isTrue();

        Map<String, Object> saved = (Map<String, Object>) createPeriodicDataset(request).get("dataset");
        Integer id = (Integer) saved.get("id");
        // For data.2018.05.tif the saved name joins dataset periodic, region perregion, 1-month,
        // month and year 05-2018, mm and statistic data.
        assertThat(count("SELECT count(*) FROM periodic_file WHERE name='periodic_perregion_1-month-05-2018_mm_data'")).isEqualTo(1);
        // The request as built carries one exclude range, saved against the statistic of this
        // directory.
        assertThat(count("SELECT count(*) FROM exclude_range e JOIN statistic s ON e.statistic_id=s.id WHERE s.directory_path=?",
                statDir.getPath())).isEqualTo(1);
        assertThat(count("SELECT count(*) FROM season")).isPositive();
        // The layer is polled for with a limit of 30, since publishing is not done when the save
        // returns.
        assertThat(publishedWithin(30, "layers/periodic:periodic_perregion_1-month-05-2018_mm_data.json")).isTrue();

        // an edit names every saved part by its id
        request.put("id", id);
        request.put("name", "Edited periodic");
        Map<String, Object> association = first(request, "regionalVectorDatasetAssociations");
        // Each part's id is read from its table by its parent's id, and each lookup must find
        // exactly one row.
        association.put("id", id("regional_vector_dataset_association", "periodic_dataset_id", id));
        Map<String, Object> periodicity = first(association, "periodicities");
        periodicity.put("id", id("periodicity", "regional_vector_dataset_association_id", association.get("id")));
        first(periodicity, "seasons").put("id", id("season", "periodicity_id", periodicity.get("id")));
        first(periodicity, "statistics").put("id", id("statistic", "periodicity_id", periodicity.get("id")));
        // The edit replaces the exclude ranges with a single 5.5 to 6.5 range, which the count
        // below finds saved once.
        first(periodicity, "statistics").put("excludeRanges", Collections.singletonList(map("min", 5.5, "max", 6.5)));
        assertThat(postJson("/admin/ui/submit", request).getResponse().getStatus()).isEqualTo(200);
        assertThat(count("SELECT count(*) FROM exclude_range e JOIN statistic s ON e.statistic_id=s.id WHERE s.directory_path=?"
                + " AND e.min=5.5 AND e.max=6.5", statDir.getPath())).isEqualTo(1);
        assertThat(count("SELECT count(*) FROM periodic_dataset WHERE name='Edited periodic'")).isEqualTo(1);
        // Still one periodicity under the association, so the edit updated it in place rather than
        // adding one.
        assertThat(count("SELECT count(*) FROM periodicity WHERE regional_vector_dataset_association_id=?", association.get("id"))).isEqualTo(1);

        // The season total is taken first because other datasets' seasons may exist; removing this
        // dataset must drop exactly one.
        int seasons = count("SELECT count(*) FROM season");
        perform(asAdmin(delete("/admin/ui/removeDataset/type/periodic/id/" + id)));
        assertThat(count("SELECT count(*) FROM periodic_dataset WHERE id=?", id)).isZero();
        assertThat(count("SELECT count(*) FROM season")).isEqualTo(seasons - 1);
        // Removing the same id again answers 404.
        assertThat(perform(asAdmin(delete("/admin/ui/removeDataset/type/periodic/id/" + id))).getResponse().getStatus()).isEqualTo(404);
        assertThat(coreEngine.engineThread.isAlive()).isTrue();
    }

    @Test
    public void workspaceLayersAreRemovedForRepublishing() throws Exception {
        Map<String, Object> region = createRegion("wsregion", false);
        File statDir = dir("wsdata");
        raster(statDir, "data.2017.07.tif", "1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1");
        createPeriodicDataset(periodicRequest("wsdata", region, statDir));
        String store = "workspaces/wsdata/coveragestores/wsdata_wsregion_1-month-07-2017_mm_data.json";
        assertThat(publishedWithin(30, store)).isTrue();
        coreEngine.stopEngine();
        coreEngine.startEngine();
        // Called after the engine is stopped and started again.
        Map<String, Object> result = json(perform(asAdmin(get("/admin/delete-ws-layers/wsdata"))));
        // The key is the literal text, trailing space and colon included; the count is one for the
        // single coverage published above.
        assertThat(result).containsEntry("number of cache deleted :", 1);
    }

    @Test
    public void contactInfoIsSetAndRead() throws Exception {
        // The ampersand in the address must come back exactly as sent.
        postJson("/admin/ui/contactInfo", map("address", "1 Main St & Co", "addressCity", "Oslo", "addressCountry", "Norway",
                "contactEmail", "maps@mail.example", "contactPerson", "Kari"));
        Map<String, Object> contact = json(perform(asAdmin(get("/admin/ui/contactInfo"))));
        assertThat(contact).containsEntry("address", "1 Main St & Co").containsEntry("addressCity", "Oslo")
                .containsEntry("contactEmail", "maps@mail.example");
    }

    @Test
    public void supportedFormatsAreSetAndPushedToTheCoverages() throws Exception {
        Map<String, Object> region = createRegion("fmtregion", false);
        File statDir = dir("fmtdata");
        raster(statDir, "data.2017.08.tif", "1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1");
        createPeriodicDataset(periodicRequest("fmtdata", region, statDir));
        String coverage = "workspaces/fmtdata/coveragestores/fmtdata_fmtregion_1-month-08-2017_mm_data/coverages/"
                + "fmtdata_fmtregion_1-month-08-2017_mm_data.json";
        assertThat(publishedWithin(30, coverage)).isTrue();

        // The formats are posted as a bare JSON array and read back as objects with a name each,
        // in the order sent.
        postJson("/admin/ui/supportedFormats", java.util.Arrays.asList("GEOTIFF", "PNG"));
        List<Map<String, Object>> formats = JSON.readValue(perform(asAdmin(get("/admin/ui/supportedFormats")))
                .getResponse().getContentAsString(), List.class);
        assertThat(formats).extracting("name").containsExactly("GEOTIFF", "PNG");
        // The formats reach the GeoServer coverage in the background, so its supportedFormats is
        // polled until it equals the posted list; a failed read counts as not yet.
        assertThat(eventually(10, () -> {
            try {
                return JsonPath.read(org.apache.commons.io.IOUtils.toString(geoServer(coverage).getInputStream(), "UTF-8"),
                        "$.coverage.supportedFormats").equals(java.util.Arrays.asList("GEOTIFF", "PNG"));
            } catch (java.io.IOException e) {
                return false;
            }
        })).isTrue();
        // the formats are pushed to every coverage by a thread that goes on until the next change; one change per format
        // was posted, and only the last one's thread goes on
        assertThat(eventually(10, () -> threadsRunningIn(NorraNiaConfiguration.class) == 1)).isTrue();
        // The running thread is reached through the private field and interrupted, after which
        // none may remain.
        java.lang.reflect.Field thread = NorraNiaConfiguration.class.getDeclaredField("updateSupportedFormatsThread");
        thread.setAccessible(true);
        ((Thread) thread.get(norraNiaConfiguration)).interrupt();
        assertThat(eventually(10, () -> threadsRunningIn(NorraNiaConfiguration.class) == 0)).isTrue();
    }

    /**
     * Reads a GeoServer REST resource and returns the value at the JSON path as text, here a
     * store's file URL.
     */
    private static String storeUrl(String store, String path) throws java.io.IOException {
        return JsonPath.read(org.apache.commons.io.IOUtils.toString(geoServer(store).getInputStream(), "UTF-8"), path).toString();
    }
}
