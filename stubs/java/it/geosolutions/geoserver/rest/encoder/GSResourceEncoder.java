/* Stand-in for the geoserver-manager class of this name (not served by any registry here): only what NorraNia calls. */
package it.geosolutions.geoserver.rest.encoder;

import java.util.HashMap;
import java.util.Map;

/** The settings of a published resource, as GeoServer's JSON keys. */
public class GSResourceEncoder {

    public enum ProjectionPolicy {
        FORCE_DECLARED, REPROJECT_TO_DECLARED, NONE
    }

    protected final Map<String, Object> values = new HashMap<>();

    public void setName(String name) {
        values.put("name", name);
    }

    public String getName() {
        return (String) values.get("name");
    }

    public void setSRS(String srs) {
        values.put("srs", srs);
    }

    public Map<String, Object> getValues() {
        return values;
    }
}
