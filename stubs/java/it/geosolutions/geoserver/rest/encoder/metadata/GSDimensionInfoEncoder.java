/* Stand-in for the geoserver-manager class of this name (not served by any registry here): only what NorraNia calls. */
package it.geosolutions.geoserver.rest.encoder.metadata;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/** A dimension (e.g. time) of a coverage, as GeoServer's JSON keys. */
public class GSDimensionInfoEncoder {

    public enum Presentation {
        LIST, CONTINUOUS_INTERVAL, DISCRETE_INTERVAL
    }

    private final Map<String, Object> values = new HashMap<>();

    public GSDimensionInfoEncoder(boolean enabled) {
        values.put("enabled", enabled);
    }

    public void setPresentation(Presentation presentation, BigDecimal interval) {
        values.put("presentation", presentation.name());
        values.put("resolution", interval);
    }

    public Map<String, Object> getValues() {
        return values;
    }
}
