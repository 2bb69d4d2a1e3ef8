/*
 * JPA entity for one statistic within a periodicity: shared details, storage paths and display
 * settings, plus its periodic files, exclude ranges and zonal statistic types. Each add method
 * checks contains before appending and then sets the child's back-link, and setPeriodicity tests
 * identity before calling Periodicity.addStatistic, so linking from either side stops after one
 * round trip. Equality and hash use the details and the periodicity, while units and toString walk
 * from the periodicity to its association and periodic dataset, so those links must be set before
 * such calls.
 */
package norrania.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonManagedReference;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.google.common.base.Joiner;

import norrania.model.file.PeriodicFile;
import norrania.model.jackson.CustomPeriodicitySerializer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Transient;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;

/**
 * A statistic of a periodicity, with its periodic files, zonal statistic types
 * and exclude ranges.
 */
@Entity
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Statistic {

    /**
     * Null until persisted; equals and hashCode ignore it.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private Long id;

    // A statistic is associated with a single statistic details, which can be
    // shared by multiple statistics
    @ManyToOne(optional = false, cascade = {CascadeType.MERGE, CascadeType.REFRESH}, fetch = FetchType.EAGER)
    private StatisticDetails statisticDetails;

    /**
     * Forward side of a Jackson managed/back reference pair, written out normally. A HashSet, so
     * duplicates are dropped by each type's equals and hashCode; only merge and refresh cascade
     * across the join table.
     */
    @JsonManagedReference
    @ManyToMany(cascade = {CascadeType.MERGE, CascadeType.REFRESH}, fetch = FetchType.EAGER)
    @JoinTable(name = "statistic_zonal_statistic_type",
            joinColumns = @JoinColumn(name = "statistic_id", referencedColumnName = "id"),
            inverseJoinColumns = @JoinColumn(name = "zonal_statistic_type_id", referencedColumnName = "id"))
    private Set<ZonalStatisticType> zonalStatisticTypes = new HashSet<>();

    // Prefix of the file names of this statistic
    private String fileNamePrefix;

    // The name of the style to render this statistic
    private String style;

    // The path to the directory of this statistic's files
    private String directoryPath;

    // The display path to the drive directory for this statistic
    private String drivePath;

    // Optional no-data value
    private Float noDataValue;

    // A description of how this statistic should be interpreted and used
    private String purpose;

    // Whether this statistic is a mean
    private Boolean mean;

    // Whether this statistic is offline
    private Boolean offline = false;

    // A statistic is associated with a single periodicity
    @JsonSerialize(using = CustomPeriodicitySerializer.class)
    @ManyToOne(optional = false, cascade = {CascadeType.MERGE, CascadeType.PERSIST, CascadeType.REFRESH})
    private Periodicity periodicity;

    // A statistic may be associated with zero, one, or multiple periodic files
    @OneToMany(fetch = FetchType.EAGER, cascade = CascadeType.ALL, orphanRemoval = true)
    @Fetch(FetchMode.SELECT)
    @JoinColumn(name = "statistic_id")
    private List<PeriodicFile> files = new ArrayList<>();

    // A statistic may be associated with zero, one, or multiple exclude ranges
    @OneToMany(mappedBy = "statistic", fetch = FetchType.EAGER, cascade = CascadeType.ALL, orphanRemoval = true)
    @Fetch(FetchMode.SELECT)
    private List<ExcludeRange> excludeRanges = new ArrayList<>();

    // Temporary ID, not persisted
    @Transient
    protected String tmpId;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public StatisticDetails getStatisticDetails() {
        return statisticDetails;
    }

    public void setStatisticDetails(StatisticDetails statisticDetails) {
        this.statisticDetails = statisticDetails;
    }

    public String getFileNamePrefix() {
        return fileNamePrefix;
    }

    public void setFileNamePrefix(String fileNamePrefix) {
        this.fileNamePrefix = fileNamePrefix;
    }

    /**
     * Returns the literal "none" when the details are flagged unitless; otherwise reads units from
     * the periodicity's association's periodic dataset, so that whole chain must be set.
     */
    public String getUnits() {
        if (statisticDetails.getUnitless()) {
            return "none";
        } else {
            return periodicity.getRegionalVectorDatasetAssociation().getPeriodicDataset().getUnits();
        }
    }

    public String getStyle() {
        return style;
    }

    public void setStyle(String style) {
        this.style = style;
    }

    public String getDirectoryPath() {
        return directoryPath;
    }

    public void setDirectoryPath(String directoryPath) {
        this.directoryPath = directoryPath;
    }

    public String getDrivePath() {
        return drivePath;
    }

    public void setDrivePath(String drivePath) {
        this.drivePath = drivePath;
    }

    public Float getNoDataValue() {
        return noDataValue;
    }

    public void setNoDataValue(Float noDataValue) {
        this.noDataValue = noDataValue;
    }

    public String getPurpose() {
        return purpose;
    }

    public void setPurpose(String purpose) {
        this.purpose = purpose;
    }

    /**
     * Boxed with no default, so it returns null when never set.
     */
    public Boolean isMean() {
        return mean;
    }

    public void setMean(Boolean mean) {
        this.mean = mean;
    }

    /**
     * Starts as false rather than null, but setOffline accepts null.
     */
    public Boolean isOffline() {
        return offline;
    }

    public void setOffline(Boolean offline) {
        this.offline = offline;
    }

    public Periodicity getPeriodicity() {
        return periodicity;
    }

    /**
     * Trace: the first call stores the periodicity and calls addStatistic, which appends this and
     * calls back here, where this.periodicity is now the same instance and the method returns.
     * Null clears the field without touching the old periodicity's list.
     */
    public void setPeriodicity(Periodicity periodicity) {
        // Prevent cycle between this and the periodicity
        if ((periodicity != null) && (periodicity == this.periodicity)) {
            return;
        }

        this.periodicity = periodicity;
        if (periodicity != null) {
            periodicity.addStatistic(this);
        }
    }

    /**
     * Left out of JSON output.
     */
    @JsonIgnore
    public List<PeriodicFile> getFiles() {
        return files;
    }

    /**
     * Linear scan for the first file with the given file id, or null; each file needs a non-null
     * id.
     */
    public PeriodicFile getFileByFileId(String fileId) {
        for (PeriodicFile file : files) {
            if (file.getFileId().equals(fileId)) {
                return file;
            }
        }
        return null;
    }

    /**
     * Same as getFileByFileId but matching the file name.
     */
    public PeriodicFile getFileByFileName(String fileName) {
        for (PeriodicFile file : files) {
            if (file.getFileName().equals(fileName)) {
                return file;
            }
        }
        return null;
    }

    /**
     * Result keeps this list's order, not the argument's; ids with no file are skipped.
     */
    public List<PeriodicFile> getFilesByFileIds(List<String> periodicFileIds) {
        return files.stream()
                .filter(periodicFile -> periodicFileIds.contains(periodicFile.getFileId()))
                .collect(Collectors.toList());
    }

    /**
     * Replaces the list as given; no back-links are set on the files.
     */
    public void setFiles(List<PeriodicFile> files) {
        this.files = files;
    }

    /**
     * Unlike removeFile, rejects null with IllegalArgumentException. A file already present by
     * equals is skipped; otherwise it is appended and told its statistic. The files table holds
     * the statistic_id join column, and orphan removal deletes a file dropped from this list.
     */
    public void addFile(PeriodicFile file) {
        if (file == null) {
            throw new IllegalArgumentException("File cannot be null");
        }
        if (files.contains(file)) {
            return;
        }
        files.add(file);
        file.setStatistic(this);
    }

    /**
     * Null is ignored; the file's statistic is cleared even when it was not in the list.
     */
    public void removeFile(PeriodicFile file) {
        if (file == null) {
            return;
        }
        files.remove(file);
        file.setStatistic(null);
    }

    public List<ExcludeRange> getExcludeRanges() {
        return excludeRanges;
    }

    public void setExcludeRanges(List<ExcludeRange> excludeRanges) {
        this.excludeRanges = excludeRanges;
    }

    /**
     * Same contract as addFile: null throws, duplicates are skipped, and the range's back-link is
     * set.
     */
    public void addExcludeRange(ExcludeRange excludeRange) {
        if (excludeRange == null) {
            throw new IllegalArgumentException("ExcludeRange cannot be null");
        }
        if (excludeRanges.contains(excludeRange)) {
            return;
        }
        excludeRanges.add(excludeRange);
        excludeRange.setStatistic(this);
    }

    public void removeExcludeRange(ExcludeRange excludeRange) {
        if (excludeRange == null) {
            return;
        }
        excludeRanges.remove(excludeRange);
        excludeRange.setStatistic(null);
    }

    /**
     * Unlinks every range before clearing, since after clear the list no longer holds them; orphan
     * removal then deletes them at flush.
     */
    public void clearExcludeRanges() {
        for (ExcludeRange excludeRange : excludeRanges) {
            excludeRange.setStatistic(null);
        }
        excludeRanges.clear();
    }

    /**
     * Returns "None" for no ranges; otherwise each range becomes min and max joined by a comma,
     * and ranges are joined by one space, e.g. ranges 1 to 2 and 7 to 9 give "1,2 7,9" when min
     * and max print that way.
     */
    public String getExcludeRangesString() {
        if (excludeRanges.isEmpty()) {
            return "None";
        }
        List<String> rangeStrings = new ArrayList<>();
        for (ExcludeRange excludeRange : excludeRanges) {
            rangeStrings.add(Joiner.on(",").join(excludeRange.getMin(), excludeRange.getMax()));
        }
        return Joiner.on(" ").join(rangeStrings);
    }

    public Set<ZonalStatisticType> getZonalStatisticTypes() {
        return zonalStatisticTypes;
    }

    public void setZonalStatisticTypes(Set<ZonalStatisticType> zonalStatisticTypes) {
        this.zonalStatisticTypes = zonalStatisticTypes;
    }

    /**
     * Skips a type already in the set, else adds it and asks the type to record this statistic;
     * the contains check ends any call back from that side.
     */
    public void addZonalStatisticType(ZonalStatisticType zonalStatisticType) {
        if (zonalStatisticTypes.contains(zonalStatisticType)) {
            return;
        }
        zonalStatisticTypes.add(zonalStatisticType);
        zonalStatisticType.addStatistic(this);
    }

    /**
     * Does nothing unless the type is present; then removes it and asks the type to drop this
     * statistic.
     */
    public void removeZonalStatisticType(ZonalStatisticType zonalStatisticType) {
        if (!zonalStatisticTypes.contains(zonalStatisticType)) {
            return;
        }
        zonalStatisticTypes.remove(zonalStatisticType);
        zonalStatisticType.removeStatistic(this);
    }

    public String getTmpId() {
        return tmpId;
    }

    public void setTmpId(String tmpId) {
        this.tmpId = tmpId;
    }

    /**
     * This object's details and periodicity are dereferenced directly, so both must be set;
     * periodicity equality in turn compares its association and details.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Statistic)) {
            return false;
        }

        Statistic statistic = (Statistic) o;

        if (!statisticDetails.equals(statistic.statisticDetails)) {
            return false;
        }
        return periodicity.equals(statistic.periodicity);

    }

    /**
     * Computed as 31*d+p; e.g. details hash 2 and periodicity hash 10 give 72. The periodicity's
     * hash comes from its association and datasets, so changing any of them changes this value.
     */
    @Override
    public int hashCode() {
        int result = statisticDetails.hashCode();
        result = 31 * result + periodicity.hashCode();
        return result;
    }

    /**
     * Calls getUnits, so it needs the periodicity chain set; the periodicity prints through
     * Object.toString, which uses Periodicity.hashCode.
     */
    @Override
    public String toString() {
        return "Statistic{" + "id=" + id + ", statisticDetails=" + statisticDetails + ", fileNamePrefix='"
                + fileNamePrefix + '\'' + ", units='" + getUnits() + '\'' + ", style='" + style + '\''
                + ", directoryPath='" + directoryPath + '\'' + ", drivePath='" + drivePath + '\''
                + ", noDataValue=" + noDataValue + ", purpose='" + purpose + '\'' + ", periodicity="
                + periodicity + ", excludeRanges=" + excludeRanges + '}';
    }
}
