/* Stand-in for the GeoAPI interface of this name (not served by any registry here): only what NorraNia calls. */
package org.opengis.feature.simple;

import java.util.Map;

/** A feature with its attribute values by field name. */
public class SimpleFeature {

    private final Map<String, Object> attributes;

    public SimpleFeature(Map<String, Object> attributes) {
        this.attributes = attributes;
    }

    public Object getAttribute(String name) {
        return attributes.get(name);
    }
}
