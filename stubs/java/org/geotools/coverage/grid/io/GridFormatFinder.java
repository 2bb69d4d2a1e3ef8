/* Stand-in for the GeoTools class of this name (not served by any registry here): only what NorraNia calls. */
package org.geotools.coverage.grid.io;

/** Finds the grid format of a source; the only format here is GeoTIFF. */
public class GridFormatFinder {

    public static AbstractGridFormat findFormat(Object source) {
        return new AbstractGridFormat();
    }
}
