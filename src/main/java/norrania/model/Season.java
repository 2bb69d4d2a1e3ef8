/*
 * JPA entity for a start-to-end pair of period numbers belonging to one Periodicity. The
 * constructor sets both numbers before calling setPeriodicity, which hands this season to the
 * periodicity's addSeason; the periodicity getter is hidden from JSON, so a serialised season
 * shows only id, start and end.
 */
package norrania.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

/**
 * A season of a periodicity, from a start to an end period.
 */
@Entity
public class Season {

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private Long id;

    @ManyToOne
    private Periodicity periodicity;

    private Integer start;
    private Integer end;

    public Season() {
    }

    public Season(Periodicity periodicity, Integer start, Integer end) {
        this.start = start;
        this.end = end;
        setPeriodicity(periodicity);
    }

    public Long getId() {
        return id;
    }

    @JsonIgnore
    public Periodicity getPeriodicity() {
        return periodicity;
    }

    public void setPeriodicity(Periodicity periodicity) {
        this.periodicity = periodicity;
        // With null the link is only cleared; no periodicity is told about it.
        if (periodicity != null) {
            periodicity.addSeason(this);
        }
    }

    public Integer getStart() {
        return start;
    }

    public void setStart(Integer start) {
        this.start = start;
    }

    public Integer getEnd() {
        return end;
    }

    public void setEnd(Integer end) {
        this.end = end;
    }
}
