/* Stand-in for the geoserver-manager class of this name (not served by any registry here): only what NorraNia calls. */
package it.geosolutions.geoserver.rest.decoder.utils;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** A GeoServer list of named entries; GeoServer writes an empty list as "" and a single entry without array. */
public class NameLinkList implements Iterable<NameLinkElem> {

    private final List<NameLinkElem> elements = new ArrayList<>();

    public NameLinkList(JsonNode json) {
        if (json != null && json.isArray()) {
            json.forEach(element -> elements.add(new NameLinkElem(element)));
        } else if (json != null && json.isObject()) {
            elements.add(new NameLinkElem(json));
        }
    }

    public List<String> getNames() {
        List<String> names = new ArrayList<>();
        elements.forEach(element -> names.add(element.getName()));
        return names;
    }

    @Override
    public Iterator<NameLinkElem> iterator() {
        return elements.iterator();
    }
}
