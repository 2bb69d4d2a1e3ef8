/* Stand-in for the geoserver-manager class of this name (not served by any registry here): only what NorraNia calls, each a REST call to GeoServer. */
package it.geosolutions.geoserver.rest;

import it.geosolutions.geoserver.rest.encoder.GSLayerEncoder;
import it.geosolutions.geoserver.rest.encoder.GSResourceEncoder;
import it.geosolutions.geoserver.rest.encoder.coverage.GSCoverageEncoder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.NameValuePair;

/** Publishes workspaces, stores, layers and styles to GeoServer; each call answers whether GeoServer took it. */
public class GeoServerRESTPublisher {

    public enum UploadMethod {
        FILE, URL, EXTERNAL
    }

    private final RestCalls rest;

    public GeoServerRESTPublisher(String url, String user, String password) throws MalformedURLException {
        this.rest = new RestCalls(url, user, password);
    }

    public boolean createWorkspace(String workspace) {
        return rest.sendJson("POST", "workspaces", wrap("workspace", map("name", workspace)));
    }

    public boolean removeWorkspace(String workspace, boolean recurse) {
        return rest.send("DELETE", "workspaces/" + workspace + "?recurse=" + recurse, null, null);
    }

    public boolean publishExternalGeoTIFF(String workspace, String store, File geotiff, String coverageName, String srs,
                                          GSResourceEncoder.ProjectionPolicy policy, String defaultStyle) throws FileNotFoundException {
        String coverage = "workspaces/" + workspace + "/coveragestores/" + store;
        return rest.send("PUT", coverage + "/external.geotiff?configure=first&coverageName=" + coverageName, "text/plain", fileUrl(geotiff))
                && rest.sendJson("PUT", coverage + "/coverages/" + coverageName,
                        wrap("coverage", map("srs", srs, "projectionPolicy", policy.name())))
                && setDefaultStyle(workspace, coverageName, defaultStyle);
    }

    /**
     * storeParams and method are ignored here: this stub always sends external.shp with
     * configure=all, while geoserver-manager builds the upload path from the given method and adds
     * the store parameters to the request.
     */
    public boolean publishShp(String workspace, String store, NameValuePair[] storeParams, String datasetName,
                              UploadMethod method, URI shapefile, String srs, String defaultStyle) throws FileNotFoundException {
        return rest.send("PUT", "workspaces/" + workspace + "/datastores/" + store + "/external.shp?configure=all",
                        "text/plain", fileUrl(new File(shapefile)))
                && rest.sendJson("PUT", "workspaces/" + workspace + "/datastores/" + store + "/featuretypes/" + datasetName,
                        wrap("featureType", map("srs", srs)))
                && setDefaultStyle(workspace, datasetName, defaultStyle);
    }

    public boolean publishExternalMosaic(String workspace, String store, File mosaicDir, GSCoverageEncoder coverageEncoder,
                                         GSLayerEncoder layerEncoder) throws FileNotFoundException {
        String coverage = "workspaces/" + workspace + "/coveragestores/" + store;
        return rest.send("PUT", coverage + "/external.imagemosaic?configure=first&coverageName=" + coverageEncoder.getName(),
                        "text/plain", fileUrl(mosaicDir))
                && rest.sendJson("PUT", coverage + "/coverages/" + coverageEncoder.getName(), wrap("coverage", coverageEncoder.getValues()))
                && setDefaultStyle(workspace, coverageEncoder.getName(), layerEncoder.getDefaultStyle());
    }

    public boolean removeCoverageStore(String workspace, String store, boolean recurse) {
        return rest.send("DELETE", "workspaces/" + workspace + "/coveragestores/" + store + "?recurse=" + recurse, null, null);
    }

    public boolean removeDatastore(String workspace, String store, boolean recurse) {
        return rest.send("DELETE", "workspaces/" + workspace + "/datastores/" + store + "?recurse=" + recurse, null, null);
    }

    public boolean publishStyle(File sldFile, String name) {
        try {
            return rest.send("POST", "styles?name=" + name, "application/vnd.ogc.sld+xml", Files.readAllBytes(sldFile.toPath()));
        } catch (IOException e) {
            return false;
        }
    }

    public boolean removeStyle(String name, boolean purge) {
        return rest.send("DELETE", "styles/" + name + "?purge=" + purge, null, null);
    }

    private boolean setDefaultStyle(String workspace, String layer, String style) {
        return style == null || rest.sendJson("PUT", "layers/" + workspace + ":" + layer,
                wrap("layer", wrap("defaultStyle", map("name", style))));
    }

    private static byte[] fileUrl(File file) throws FileNotFoundException {
        if (!file.exists()) {
            throw new FileNotFoundException(file.getPath());
        }
        return file.getAbsoluteFile().toURI().toString().getBytes(StandardCharsets.UTF_8);
    }

    private static Map<String, Object> wrap(String key, Object value) {
        return Collections.singletonMap(key, value);
    }

    private static Map<String, Object> map(String... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}
