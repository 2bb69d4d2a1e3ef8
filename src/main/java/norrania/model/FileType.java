package norrania.model;

/**
 * Enumerated file type
 */
public enum FileType {
    SHAPEFILE, GEOTIFF, UNKNOWN
}
