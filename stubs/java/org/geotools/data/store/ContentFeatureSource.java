/* Stand-in for the GeoTools class of this name (not served by any registry here): only what NorraNia calls. */
package org.geotools.data.store;

import org.geotools.feature.FeatureCollection;

import java.io.File;
import java.io.IOException;

/** The features of a shapefile, with the attributes of its .dbf. */
public class ContentFeatureSource {

    private final File dbf;

    public ContentFeatureSource(File dbf) {
        this.dbf = dbf;
    }

    public FeatureCollection getFeatures() throws IOException {
        return new FeatureCollection(dbf);
    }
}
