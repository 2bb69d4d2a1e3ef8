/* Stand-in for the geoserver-manager class of this name (not served by any registry here): only what NorraNia calls. */
package it.geosolutions.geoserver.rest.encoder;

public class GSLayerEncoder {

    private String defaultStyle;

    public void setDefaultStyle(String defaultStyle) {
        this.defaultStyle = defaultStyle;
    }

    public String getDefaultStyle() {
        return defaultStyle;
    }
}
