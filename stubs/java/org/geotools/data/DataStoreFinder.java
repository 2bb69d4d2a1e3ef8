/* Stand-in for the GeoTools class of this name (not served by any registry here): only what NorraNia calls. */
package org.geotools.data;

import org.geotools.data.shapefile.ShapefileDataStore;

import java.io.IOException;
import java.net.URL;
import java.util.Map;

/** Opens the data store named by the "url" parameter; the only kind here is the shapefile. */
public class DataStoreFinder {

    public static DataStore getDataStore(Map<String, Object> params) throws IOException {
        Object url = params.get("url");
        if (!(url instanceof URL) || !url.toString().toLowerCase().endsWith(".shp")) {
            return null;
        }
        ShapefileDataStore store = new ShapefileDataStore((URL) url);
        return store.isValid() ? store : null;
    }
}
