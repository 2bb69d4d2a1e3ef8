/* Stand-in for the GeoTools class of this name (not served by any registry here): only what NorraNia calls. */
package org.geotools.data.shapefile;

import org.geotools.data.DataStore;
import org.geotools.data.store.ContentFeatureSource;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;

/** A shapefile: its .shp (main file code 9994) and its .dbf attribute table beside it. */
public class ShapefileDataStore implements DataStore {

    private final File shp;

    public ShapefileDataStore(URL url) {
        try {
            this.shp = new File(url.toURI());
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public boolean isValid() {
        try (DataInputStream in = new DataInputStream(new FileInputStream(shp))) {
            return in.readInt() == 9994 && getDbf().isFile();
        } catch (IOException e) {
            return false;
        }
    }

    File getDbf() {
        return new File(shp.getPath().replaceFirst("\\.[^.]+$", ".dbf"));
    }

    @Override
    public String[] getTypeNames() {
        return new String[] {shp.getName().replaceFirst("\\.[^.]+$", "")};
    }

    public ContentFeatureSource getFeatureSource() {
        return new ContentFeatureSource(getDbf());
    }

    public void dispose() {
    }
}
