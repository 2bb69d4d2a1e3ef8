/* Stand-in for the GeoTools/GeoAPI type of this name (not served by any registry here): only what NorraNia calls. */
package org.opengis.parameter;

/** A read parameter; NorraNia passes none. */
public interface GeneralParameterValue {
}
