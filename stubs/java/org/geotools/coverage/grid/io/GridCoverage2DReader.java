/* Stand-in for the GeoTools interface of this name (not served by any registry here): only what NorraNia calls. */
package org.geotools.coverage.grid.io;

import org.geotools.coverage.grid.GridCoverage2D;
import org.opengis.parameter.GeneralParameterValue;

import java.io.IOException;

public interface GridCoverage2DReader {

    GridCoverage2D read(GeneralParameterValue[] parameters) throws IOException;
}
