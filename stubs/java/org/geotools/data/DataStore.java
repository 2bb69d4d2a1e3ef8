/* Stand-in for the GeoTools interface of this name (not served by any registry here): only what NorraNia calls. */
package org.geotools.data;

import java.io.IOException;

public interface DataStore {

    String[] getTypeNames() throws IOException;
}
