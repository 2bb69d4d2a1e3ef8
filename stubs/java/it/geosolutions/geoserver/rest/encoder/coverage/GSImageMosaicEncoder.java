/* Stand-in for the geoserver-manager class of this name (not served by any registry here): only what NorraNia calls. */
package it.geosolutions.geoserver.rest.encoder.coverage;

public class GSImageMosaicEncoder extends GSCoverageEncoder {
}
