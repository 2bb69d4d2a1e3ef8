/* Stand-in for the geoserver-manager class of this name (not served by any registry here): only what NorraNia calls. */
package it.geosolutions.geoserver.rest.decoder;

import it.geosolutions.geoserver.rest.decoder.utils.NameLinkElem;

import com.fasterxml.jackson.databind.JsonNode;

public class RESTLayer extends NameLinkElem {

    public RESTLayer(JsonNode json) {
        super(json);
    }

    /** @return the name of the layer's default style, without its workspace */
    public String getDefaultStyle() {
        String style = json.path("defaultStyle").path("name").asText(null);
        return style == null ? null : style.replaceFirst("^.*:", "");
    }
}
