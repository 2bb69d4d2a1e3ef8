/* Stand-in for the geoserver-manager class of this name (not served by any registry here): only what NorraNia calls. */
package it.geosolutions.geoserver.rest.decoder;

import it.geosolutions.geoserver.rest.decoder.utils.NameLinkElem;

import com.fasterxml.jackson.databind.JsonNode;

public class RESTCoverage extends NameLinkElem {

    public RESTCoverage(JsonNode json) {
        super(json);
    }

    /** @return the link to the coverage's store */
    public String getStoreUrl() {
        return json.path("store").path("href").asText(null);
    }
}
