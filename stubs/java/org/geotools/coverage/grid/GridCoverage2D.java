/* Stand-in for the GeoTools class of this name (not served by any registry here): only what NorraNia calls. */
package org.geotools.coverage.grid;

/** A read GeoTIFF coverage; its CRS is the EPSG code of its GeoKeys (null when it names none). */
public class GridCoverage2D {

    private final String crs;

    public GridCoverage2D(String crs) {
        this.crs = crs;
    }

    public String getCoordinateReferenceSystem() {
        return crs;
    }
}
