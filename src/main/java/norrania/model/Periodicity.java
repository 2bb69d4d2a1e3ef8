/*
 * JPA entity that joins one regional vector dataset association to one shared periodicity details
 * record, and owns that pair's statistics and seasons along with season months and flags. Links
 * are kept two-sided: a set on one side calls the other side's add, which checks contains, appends
 * and calls the set again, and that second pass stops at the contains check. Identity for equals,
 * hashCode and contains comes from the association plus the details, not the generated id, so both
 * must be set before a periodicity is compared or put in a list that holds others.
 */
package norrania.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Transient;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;

/**
 * Periodicity of a regional vector dataset association
 */
@Entity
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Periodicity {

    /**
     * Null until the entity is persisted; equals and hashCode ignore it.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private Long id;

    // A periodicity is associated with a single regional vector dataset association
    @ManyToOne(optional = false)
    private RegionalVectorDatasetAssociation regionalVectorDatasetAssociation;

    // A periodicity is associated with a single periodicity details, which can be
    // shared by multiple periodicities
    @ManyToOne(optional = false, cascade = {CascadeType.MERGE, CascadeType.REFRESH}, fetch = FetchType.EAGER)
    private PeriodicityDetails periodicityDetails;

    // A periodicity may be associated with zero, one, or multiple statistics
    @OneToMany(mappedBy = "periodicity", fetch = FetchType.EAGER, cascade = CascadeType.ALL, orphanRemoval = true)
    @Fetch(FetchMode.SELECT)
    private List<Statistic> statistics = new ArrayList<>();

    // A periodicity may be associated with zero, one, or multiple seasons
    @OneToMany(mappedBy = "periodicity", fetch = FetchType.EAGER, cascade = CascadeType.ALL, orphanRemoval = true)
    @Fetch(FetchMode.SELECT)
    private List<Season> seasons = new ArrayList<>();

    // The display path to the drive directory for this periodicity
    private String drivePath;

    // Whether this periodicity is trailing
    @Column(name = "is_trailing")
    private boolean trailing;

    // Whether this periodicity is seasonal
    private boolean seasonal;

    // Whether the season spans multiple years, e.g. a winter during Dec, Jan, Feb
    private boolean crossYear;

    // Optional starting month of the season, e.g. 5 => May
    private Integer seasonStart;

    // Optional ending month of the season, e.g. 5 => May
    private Integer seasonEnd;

    // Temporary ID, not persisted
    @Transient
    protected String tmpId;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * Left out of JSON so a serialized periodicity does not write its association, whose
     * periodicities list would lead back here.
     */
    @JsonIgnore
    public RegionalVectorDatasetAssociation getRegionalVectorDatasetAssociation() {
        return regionalVectorDatasetAssociation;
    }

    /**
     * Trace: the first call stores the field and calls addPeriodicity, which finds no equal entry,
     * appends this and calls back; the second call stores the same value, and addPeriodicity now
     * finds the entry and returns. removePeriodicity drops the entry from the list first and then
     * calls this with null, which only clears the field.
     */
    public void setRegionalVectorDatasetAssociation(RegionalVectorDatasetAssociation regionalVectorDatasetAssociation) {
        this.regionalVectorDatasetAssociation = regionalVectorDatasetAssociation;
        if (regionalVectorDatasetAssociation != null) {
            regionalVectorDatasetAssociation.addPeriodicity(this);
        }
    }

    public PeriodicityDetails getPeriodicityDetails() {
        return periodicityDetails;
    }

    /**
     * Only merge and refresh cascade to the shared details, so persisting this periodicity does
     * not insert a new details record.
     */
    public void setPeriodicityDetails(PeriodicityDetails periodicityDetails) {
        this.periodicityDetails = periodicityDetails;
    }

    public List<Statistic> getStatistics() {
        return statistics;
    }

    /**
     * Replaces the list object as given; unlike addStatistic it sets no back-links on the
     * statistics.
     */
    public void setStatistics(List<Statistic> statistics) {
        this.statistics = statistics;
    }

    /**
     * Linear scan returning the first statistic whose details name equals the argument, or null
     * when none match; each statistic needs details with a non-null name.
     */
    public Statistic getStatistic(String name) {
        for (Statistic statistic : statistics) {
            if (statistic.getStatisticDetails().getName().equals(name)) {
                return statistic;
            }
        }
        return null;
    }

    /**
     * Keeps, in this list's order, the statistics whose details name is in statisticNames; names
     * with no match are skipped.
     */
    public List<Statistic> getStatistics(List<String> statisticNames) {
        return statistics.stream()
                .filter(statistic -> statisticNames.contains(statistic.getStatisticDetails().getName()))
                .collect(Collectors.toList());
    }

    /**
     * Appends unless an equal statistic is present, then sets its parent; Statistic.setPeriodicity
     * calls back here only when it held a different instance, and that call returns at the
     * contains check.
     */
    public void addStatistic(Statistic statistic) {
        if (statistics.contains(statistic)) {
            return;
        }
        statistics.add(statistic);
        statistic.setPeriodicity(this);
    }

    /**
     * Null is ignored; otherwise the first equal entry is removed and the statistic's parent is
     * cleared. Orphan removal deletes a statistic that leaves the list when the session flushes.
     */
    public void removeStatistic(Statistic statistic) {
        if (statistic == null) {
            return;
        }
        statistics.remove(statistic);
        statistic.setPeriodicity(null);
    }

    public String getDrivePath() {
        return drivePath;
    }

    public void setDrivePath(String drivePath) {
        this.drivePath = drivePath;
    }

    public boolean isTrailing() {
        return trailing;
    }

    public void setTrailing(boolean trailing) {
        this.trailing = trailing;
    }

    public boolean isSeasonal() {
        return seasonal;
    }

    public void setSeasonal(boolean seasonal) {
        this.seasonal = seasonal;
    }

    public boolean isCrossYear() {
        return crossYear;
    }

    public void setCrossYear(boolean crossYear) {
        this.crossYear = crossYear;
    }

    public Integer getSeasonStart() {
        return seasonStart;
    }

    public void setSeasonStart(Integer seasonStart) {
        this.seasonStart = seasonStart;
    }

    public Integer getSeasonEnd() {
        return seasonEnd;
    }

    public void setSeasonEnd(Integer seasonEnd) {
        this.seasonEnd = seasonEnd;
    }

    public List<Season> getSeasons() {
        return seasons;
    }

    public void setSeasons(List<Season> seasons) {
        this.seasons = seasons;
    }

    /**
     * Appends unless an equal season is present, then sets the season's parent; the contains check
     * ends any round trip back through this method.
     */
    public void addSeason(Season season) {
        if (seasons.contains(season)) {
            return;
        }
        seasons.add(season);
        season.setPeriodicity(this);
    }

    /**
     * Does nothing unless an equal season is present; then removes it, clears its parent, and
     * orphan removal deletes it at flush.
     */
    public void removeSeason(Season season) {
        if (!seasons.contains(season)) {
            return;
        }
        seasons.remove(season);
        season.setPeriodicity(null);
    }

    /**
     * Null-safe name lookup through the shared details; null when no details are set.
     */
    public String getName() {
        if (periodicityDetails == null) {
            return null;
        }
        return periodicityDetails.getName();
    }

    public String getTmpId() {
        return tmpId;
    }

    public void setTmpId(String tmpId) {
        this.tmpId = tmpId;
    }

    /**
     * Ignores id and every other field. This object's association and details are dereferenced
     * directly, so both must be set.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Periodicity)) {
            return false;
        }

        Periodicity that = (Periodicity) o;

        if (!regionalVectorDatasetAssociation.equals(that.regionalVectorDatasetAssociation)) {
            return false;
        }
        return periodicityDetails.equals(that.periodicityDetails);

    }

    /**
     * Computed as 31*a+d; e.g. association hash 2 and details hash 5 give 67. Changing either link
     * changes the hash, so both must stay fixed while the periodicity sits in a hash-based
     * collection.
     */
    @Override
    public int hashCode() {
        int result = regionalVectorDatasetAssociation.hashCode();
        result = 31 * result + periodicityDetails.hashCode();
        return result;
    }
}
