/* Stand-in for the geoserver-manager class of this name (not served by any registry here): only what NorraNia calls. */
package it.geosolutions.geoserver.rest.encoder.coverage;

import it.geosolutions.geoserver.rest.encoder.GSResourceEncoder;
import it.geosolutions.geoserver.rest.encoder.metadata.GSDimensionInfoEncoder;

import java.util.Collections;

public class GSCoverageEncoder extends GSResourceEncoder {

    public void setMetadataDimension(String key, GSDimensionInfoEncoder dimension) {
        values.put("metadata", Collections.singletonMap("entry",
                Collections.singletonMap(key, Collections.singletonMap("dimensionInfo", dimension.getValues()))));
    }
}
