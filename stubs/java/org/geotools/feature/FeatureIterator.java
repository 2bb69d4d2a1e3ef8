/* Stand-in for the GeoTools interface of this name (not served by any registry here): only what NorraNia calls. */
package org.geotools.feature;

import org.opengis.feature.simple.SimpleFeature;

import java.util.Iterator;

public class FeatureIterator {

    private final Iterator<SimpleFeature> iterator;

    FeatureIterator(Iterator<SimpleFeature> iterator) {
        this.iterator = iterator;
    }

    public boolean hasNext() {
        return iterator.hasNext();
    }

    public SimpleFeature next() {
        return iterator.next();
    }

    public void close() {
    }
}
