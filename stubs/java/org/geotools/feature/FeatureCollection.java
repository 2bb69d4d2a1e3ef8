/* Stand-in for the GeoTools interface of this name (not served by any registry here): only what NorraNia calls. */
package org.geotools.feature;

import org.geotools.data.shapefile.dbf.DbaseFileReader;
import org.opengis.feature.simple.SimpleFeature;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The features of an attribute table, read row by row. */
public class FeatureCollection {

    private final List<SimpleFeature> features = new ArrayList<>();

    public FeatureCollection(File dbf) throws IOException {
        try (FileInputStream in = new FileInputStream(dbf)) {
            DbaseFileReader reader = new DbaseFileReader(in.getChannel(), false, Charset.forName("ISO-8859-1"));
            while (reader.hasNext()) {
                Object[] row = reader.readRow();
                Map<String, Object> attributes = new HashMap<>();
                for (int i = 0; i < row.length; i++) {
                    attributes.put(reader.getHeader().getFieldName(i), row[i]);
                }
                features.add(new SimpleFeature(attributes));
            }
        }
    }

    public FeatureIterator features() {
        return new FeatureIterator(features.iterator());
    }
}
