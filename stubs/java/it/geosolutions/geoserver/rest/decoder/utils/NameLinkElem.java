/* Stand-in for the geoserver-manager class of this name (not served by any registry here): only what NorraNia calls. */
package it.geosolutions.geoserver.rest.decoder.utils;

import com.fasterxml.jackson.databind.JsonNode;

/** A named entry of a GeoServer list, with the link to its own resource. */
public class NameLinkElem {

    protected final JsonNode json;

    public NameLinkElem(JsonNode json) {
        this.json = json;
    }

    public String getName() {
        return json.path("name").asText(null);
    }
}
