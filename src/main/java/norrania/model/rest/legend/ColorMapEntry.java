package norrania.model.rest.legend;

/**
 * One entry of an SLD colour map: a colour and opacity for a quantity, with an optional label.
 */
public class ColorMapEntry {
    private String color;
    private Float opacity;
    private Float quantity;
    private String label;

    public ColorMapEntry(String color, Float opacity, Float quantity, String label) {
        this.color = color;
        this.opacity = opacity;
        this.quantity = quantity;
        this.label = label;
    }

    public String getColor() {
        return color;
    }

    public Float getOpacity() {
        return opacity;
    }

    public Float getQuantity() {
        return quantity;
    }

    public String getLabel() {
        return label;
    }

    @Override
    public String toString() {
        return "ColorMapEntry{color='" + color + "', opacity=" + opacity + ", quantity=" + quantity + ", label='" + label + "'}";
    }
}
