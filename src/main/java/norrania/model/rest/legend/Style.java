/*
 * Reads a style given as SLD XML text and keeps its layer name and the ordered colour map entries
 * of its raster symbolizer, while the second constructor records only a name and a file name
 * without parsing anything. Parsing uses the builder from createParser and then follows a fixed
 * chain of elements in the SLD namespace. Each ColorMapEntry element's color, opacity, quantity
 * and label attributes become a ColorMapEntry object, appended through addColorMapEntry. toString
 * renders the name, the file name and one indented line per entry.
 */
package norrania.model.rest.legend;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import nu.xom.Builder;
import nu.xom.Document;
import nu.xom.Element;
import nu.xom.Elements;
import nu.xom.ParsingException;

import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class Style {

    private String name;

    private String fileName;

    private List<ColorMapEntry> colorMapEntries = new ArrayList<ColorMapEntry>();

    public Style(String sldXml) {

        // Every lookup below is namespace-qualified, so elements in no namespace or in another
        // namespace are not found.
        String sldNamespaceURI = "http://www.opengis.net/sld";
        Builder parser = createParser();
        Document doc;
        try {
            // The string is parsed as the document content itself, with a null base URI.
            doc = parser
                    .build(sldXml, null);
            // getFirstChildElement returns null when a step is absent, so a document without
            // NamedLayer or Name ends in a NullPointerException, which the catch clauses below do
            // not handle.
            String name = doc.getRootElement()
                    .getFirstChildElement("NamedLayer", sldNamespaceURI)
                    .getFirstChildElement("Name", sldNamespaceURI).getValue();

            setName(name);

            // Only the first element at each level is followed, so with several FeatureTypeStyle
            // or Rule elements only the first ColorMap is read.
            Element colorMapEle = doc.getRootElement()
                    .getFirstChildElement("NamedLayer", sldNamespaceURI)
                    .getFirstChildElement("UserStyle", sldNamespaceURI)
                    .getFirstChildElement("FeatureTypeStyle", sldNamespaceURI)
                    .getFirstChildElement("Rule", sldNamespaceURI)
                    .getFirstChildElement("RasterSymbolizer", sldNamespaceURI)
                    .getFirstChildElement("ColorMap", sldNamespaceURI);

            Elements colorMapEntryEles = colorMapEle.getChildElements(
                    "ColorMapEntry", sldNamespaceURI);

            // Entries are appended in document order, so the list keeps the colour ramp in the
            // order the XML lists it.
            for (int i = 0; i < colorMapEntryEles.size(); i++) {
                Element colorMapEntryEle = colorMapEntryEles.get(i);
                String color = colorMapEntryEle.getAttributeValue("color");

                // opacity and quantity must be present and numeric: a missing attribute passes
                // null to parseFloat and a non-number throws NumberFormatException. color and
                // label may be null.
                Float opacity = Float.parseFloat(colorMapEntryEle
                        .getAttributeValue("opacity"));

                Float quantity = Float.parseFloat(colorMapEntryEle
                        .getAttributeValue("quantity"));

                String label = colorMapEntryEle.getAttributeValue("label");

                ColorMapEntry colorMapEntry = new ColorMapEntry(color, opacity,
                        quantity, label);
                addColorMapEntry(colorMapEntry);
            }

        } catch (ParsingException e) {
            // On a parse or I/O failure the stack trace is printed and the constructor returns
            // normally, leaving name and entries as they were when the failure occurred.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    public Style(String name, String fileName) {
        setName(name);
        setFileName(fileName);
    }

    // Parser that does not resolve external entities
    private static Builder createParser() {
        try {
            XMLReader reader = XMLReaderFactory.createXMLReader();
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            return new Builder(reader);
        } catch (SAXException e) {
            // If the reader cannot be created or refuses either feature, a default Builder without
            // those settings is returned instead.
            return new Builder();
        }
    }

    public List<ColorMapEntry> getColorMapEntries() {
        return colorMapEntries;
    }

    public void setColorMapEntries(List<ColorMapEntry> colorMapEntries) {
        this.colorMapEntries = colorMapEntries;
    }

    public void addColorMapEntry(ColorMapEntry entry) {
        getColorMapEntries().add(entry);
    }

    public void removeColorMapEntry(ColorMapEntry entry) {
        getColorMapEntries().remove(entry);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(getClass().getSimpleName() + " " + getName() + ", "
                + getFileName() + "\n");
        for (ColorMapEntry entry : colorMapEntries) {
            sb.append("  " + entry.toString() + "\n");
        }

        return sb.toString();
    }

}
