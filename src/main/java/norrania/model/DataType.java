/*
 * Lists the two data kinds, raster and vector, as enum constants.
 */
package norrania.model;

public enum DataType {
    RASTER, VECTOR
}
