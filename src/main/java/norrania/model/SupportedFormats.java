/*
 * Declares eight format constants; each constant's ordinal follows this order.
 */
package norrania.model;

public enum SupportedFormats {
    GIF, PNG, JPEG, TIFF, GTOPO30,GEOTIFF, IMAGEMOSAIC, ARCGRID
}
