/*
 * JPA entity for a min/max pair that belongs to one Statistic through a many-to-one link. Both the
 * constructor and setStatistic register the range with the statistic, so the two sides of the
 * relation are set in one call; getStatistic is hidden from JSON, so a serialised range shows only
 * id, min and max.
 */
package norrania.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

/**
 * A range of raster values (inclusive) left out of a statistic's calculations.
 */
@Entity
public class ExcludeRange {

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private Long id;

    @ManyToOne
    private Statistic statistic;

    private Float min;
    private Float max;

    public ExcludeRange() {
    }

    public ExcludeRange(Statistic statistic, Float min, Float max) {
        this.min = min;
        this.max = max;
        // Called last so that min and max are already set when the statistic receives this range.
        setStatistic(statistic);
    }

    public Long getId() {
        return id;
    }

    @JsonIgnore
    public Statistic getStatistic() {
        return statistic;
    }

    public void setStatistic(Statistic statistic) {
        this.statistic = statistic;
        // A null statistic only clears the link; nothing is removed from a previously linked
        // statistic.
        if (statistic != null) {
            statistic.addExcludeRange(this);
        }
    }

    public Float getMin() {
        return min;
    }

    public void setMin(Float min) {
        this.min = min;
    }

    public Float getMax() {
        return max;
    }

    public void setMax(Float max) {
        this.max = max;
    }

    @Override
    public String toString() {
        return "ExcludeRange{min=" + min + ", max=" + max + '}';
    }
}
