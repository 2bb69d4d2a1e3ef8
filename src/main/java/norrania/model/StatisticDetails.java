/*
 * JPA entity describing a kind of statistic by a unique name, with a display label, a default file
 * name prefix, a parse type and a unitless flag. Equality and hash code depend only on the name,
 * so calling setName on an instance already held in a hash set leaves it filed under the old hash.
 */
package norrania.model;

import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

/**
 * A kind of statistic, e.g. data or anomaly, shared by the statistics of all datasets.
 */
@Entity
public class StatisticDetails {

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private Long id;

    @Column(unique = true)
    private String name;

    private String label;
    private String defaultFileNamePrefix;
    private String parseType;
    /**
     * Primitive boolean, so a new instance starts as false.
     */
    private boolean unitless;

    public StatisticDetails() {
    }

    public StatisticDetails(String name) {
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getDefaultFileNamePrefix() {
        return defaultFileNamePrefix;
    }

    public void setDefaultFileNamePrefix(String defaultFileNamePrefix) {
        this.defaultFileNamePrefix = defaultFileNamePrefix;
    }

    public String getParseType() {
        return parseType;
    }

    public void setParseType(String parseType) {
        this.parseType = parseType;
    }

    /**
     * The getter is named getUnitless rather than isUnitless; serialisers still see a property
     * called unitless.
     */
    public boolean getUnitless() {
        return unitless;
    }

    public void setUnitless(boolean unitless) {
        this.unitless = unitless;
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof StatisticDetails) && Objects.equals(name, ((StatisticDetails) o).name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }

    @Override
    public String toString() {
        // Prints only the name, leaving out label, prefix, parse type and flag.
        return "StatisticDetails{name='" + name + "'}";
    }
}
