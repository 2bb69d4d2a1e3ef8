/* Stand-in for the geoserver-manager class of this name (not served by any registry here): only what NorraNia calls. */
package it.geosolutions.geoserver.rest.decoder;

import it.geosolutions.geoserver.rest.decoder.utils.NameLinkList;

import com.fasterxml.jackson.databind.JsonNode;

public class RESTStyleList extends NameLinkList {

    public RESTStyleList(JsonNode json) {
        super(json);
    }
}
