/*
 * Sorts a file into GeoTIFF, shapefile or unknown purely from its name, then checks its content by
 * opening it with GeoTools. validate joins the two steps. It throws the checked
 * UnknownFileTypeException for unrecognised names, so callers must catch it.
 */
package norrania.filesystem;

import norrania.model.FileType;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.geotools.coverage.grid.GridCoverage2D;
import org.geotools.coverage.grid.io.AbstractGridFormat;
import org.geotools.coverage.grid.io.GridCoverage2DReader;
import org.geotools.coverage.grid.io.GridFormatFinder;
import org.geotools.data.DataStore;
import org.geotools.data.DataStoreFinder;

/**
 * Class that tests the integrity of GeoSpatial files.
 */
public class GeoSpatialFileTester {

    private final Logger logger = Logger.getLogger(GeoSpatialFileTester.class.getName());

    /**
     * Returns true only if GeoTools finds a grid format, builds a reader and reads the coverage.
     * Any exception gives false, including the NullPointerException raised when no format is
     * found.
     */
    public static boolean testGeoTiff(File file) {
        try {
            AbstractGridFormat format = GridFormatFinder.findFormat(file);
            GridCoverage2DReader reader = format.getReader(file);
            
            GridCoverage2D read;
            try {
                read = reader.read(null);
                read.getCoordinateReferenceSystem();
            }
            catch (IOException ex) {
                ex.printStackTrace();
                return false;
            }
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    /**
     * Returns true when GeoTools finds a DataStore for the file URL that exposes at least one type
     * name. A null store or an empty type list throws, and the catch turns that into false.
     */
    public static boolean testShapefile(File file) {
        try {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("url", file.toURI().toURL());

            DataStore dataStore = DataStoreFinder.getDataStore(map);
            String typeName = dataStore.getTypeNames()[0];

            return true;
        }
        catch (Exception e) {
            System.out.println("File looks odd.");
        }
        return false;
    }

    /**
     * Case-sensitive and repeats the final f, so "a.tif" and "a.tiff" match but "a.TIF" does not.
     */
    public static boolean hasGeoTiffFileName(File file) {
        return file.getName().matches(".+\\.tif+");
    }

    public static boolean hasShapefileFileName(File file) {
        // matches() already needs the whole name, so "x.shp" passes and "x.shp.xml" fails.
        return file.getName().matches(".+?\\.shp$");
    }

    public static FileType getFileType(File file) {
        if (hasGeoTiffFileName(file)) {
            return FileType.GEOTIFF;
        }

        if (hasShapefileFileName(file)) {
            return FileType.SHAPEFILE;
        }

        return FileType.UNKNOWN;
    }

    /**
     * Names matching neither pattern throw instead of returning false; otherwise the matching
     * test's result is returned.
     */
    public static boolean validate(File file) throws UnknownFileTypeException {
        boolean valid = false;

        FileType ft = GeoSpatialFileTester.getFileType(file);
        switch (ft) {
            case GEOTIFF:
                valid = testGeoTiff(file);
                break;
            case SHAPEFILE:
                valid = testShapefile(file);
                break;                
            case UNKNOWN:
                throw new UnknownFileTypeException("Attempt to validate file of unknown type");
        }
        return valid;
    }

}
