/* Stand-in for the GeoTools class of this name (not served by any registry here): only what NorraNia calls. */
package org.geotools.coverage.grid.io;

import java.io.File;
import java.io.IOException;

/** The GeoTIFF format: its reader accepts only a readable TIFF that carries GeoTIFF tags. */
public class AbstractGridFormat {

    public GridCoverage2DReader getReader(Object source) throws IOException {
        return new GeoTiffReader((File) source);
    }
}
