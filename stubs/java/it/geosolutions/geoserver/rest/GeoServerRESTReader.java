/* Stand-in for the geoserver-manager class of this name (not served by any registry here): only what NorraNia calls, each a REST call to GeoServer. */
package it.geosolutions.geoserver.rest;

import it.geosolutions.geoserver.rest.decoder.RESTCoverage;
import it.geosolutions.geoserver.rest.decoder.RESTCoverageStore;
import it.geosolutions.geoserver.rest.decoder.RESTCoverageStoreList;
import it.geosolutions.geoserver.rest.decoder.RESTDataStore;
import it.geosolutions.geoserver.rest.decoder.RESTDataStoreList;
import it.geosolutions.geoserver.rest.decoder.RESTLayer;
import it.geosolutions.geoserver.rest.decoder.RESTNamespace;
import it.geosolutions.geoserver.rest.decoder.RESTStyleList;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.MalformedURLException;

/** Reads GeoServer's configuration; each getter answers null for what GeoServer does not have. */
public class GeoServerRESTReader {

    private final RestCalls rest;

    public GeoServerRESTReader(String url, String user, String password) throws MalformedURLException {
        this.rest = new RestCalls(url, user, password);
    }

    public RESTNamespace getNamespace(String prefix) {
        // Each getter here requests JSON and reads it with Jackson, whereas geoserver-manager
        // requests XML and parses it with JDOM.
        JsonNode json = rest.get("namespaces/" + prefix + ".json");
        return json == null ? null : new RESTNamespace(json.path("namespace"));
    }

    public RESTCoverage getCoverage(String workspace, String store, String name) {
        JsonNode json = rest.get("workspaces/" + workspace + "/coveragestores/" + store + "/coverages/" + name + ".json");
        return json == null ? null : new RESTCoverage(json.path("coverage"));
    }

    public RESTCoverageStore getCoverageStore(String workspace, String name) {
        JsonNode json = rest.get("workspaces/" + workspace + "/coveragestores/" + name + ".json");
        return json == null ? null : new RESTCoverageStore(json.path("coverageStore"));
    }

    public RESTCoverageStoreList getCoverageStores(String workspace) {
        JsonNode json = rest.get("workspaces/" + workspace + "/coveragestores.json");
        return json == null ? null : new RESTCoverageStoreList(json.path("coverageStores").path("coverageStore"));
    }

    public RESTDataStore getDatastore(String workspace, String name) {
        JsonNode json = rest.get("workspaces/" + workspace + "/datastores/" + name + ".json");
        return json == null ? null : new RESTDataStore(json.path("dataStore"));
    }

    public RESTDataStoreList getDatastores(String workspace) {
        JsonNode json = rest.get("workspaces/" + workspace + "/datastores.json");
        return json == null ? null : new RESTDataStoreList(json.path("dataStores").path("dataStore"));
    }

    public RESTLayer getLayer(String workspace, String name) {
        JsonNode json = rest.get("layers/" + workspace + ":" + name + ".json");
        return json == null ? null : new RESTLayer(json.path("layer"));
    }

    public RESTStyleList getStyles() {
        JsonNode json = rest.get("styles.json");
        return new RESTStyleList(json == null ? null : json.path("styles").path("style"));
    }

    public boolean existsStyle(String name) {
        return rest.get("styles/" + name + ".json") != null;
    }
}
