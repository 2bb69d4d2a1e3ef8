/*
 * JPA entity for a zonal statistic type, unique by name, on the inverse side of a many-to-many
 * with Statistic, whose zonalStatisticTypes field owns the join table. addStatistic and
 * removeStatistic update this side first and then call the matching method on the statistic;
 * equality is by name, and toString gives the bare name.
 */
package norrania.model;

import com.fasterxml.jackson.annotation.JsonBackReference;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToMany;
import javax.persistence.Table;

/**
 * A zonal calculation over a region's pixels, e.g. mean; the stats script implements each.
 */
@Entity
@Table(name = "zonal_statistic_type")
public class ZonalStatisticType {

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private Long id;

    @Column(unique = true)
    private String name;

    /**
     * JsonBackReference leaves this set out of this type's JSON output.
     */
    @JsonBackReference
    @ManyToMany(mappedBy = "zonalStatisticTypes")
    private Set<Statistic> statistics = new HashSet<>();

    public ZonalStatisticType() {
    }

    public ZonalStatisticType(String name) {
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

    public Set<Statistic> getStatistics() {
        return statistics;
    }

    public void addStatistic(Statistic statistic) {
        // The early return is what stops the mutual calls: after one round the statistic is
        // already present and nothing happens.
        if (statistics.contains(statistic)) {
            return;
        }
        // Added before calling the statistic, so if it calls back addStatistic the contains check
        // ends the exchange.
        statistics.add(statistic);
        statistic.addZonalStatisticType(this);
    }

    public void removeStatistic(Statistic statistic) {
        if (!statistics.contains(statistic)) {
            return;
        }
        // Removed before calling the statistic, so a call back into removeStatistic returns at the
        // contains check.
        statistics.remove(statistic);
        statistic.removeZonalStatisticType(this);
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof ZonalStatisticType) && Objects.equals(name, ((ZonalStatisticType) o).name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }

    @Override
    public String toString() {
        return name;
    }
}
