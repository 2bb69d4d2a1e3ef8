/*
 * Records one statistics run for a specific combination of coverage file, vector file and zonal
 * statistic type, and persists it as a JPA entity. The table makes that combination unique, so the
 * named query returns at most one row. The entity graph names the same three associations for
 * loading. Start and completion times are stored as epoch milliseconds and returned as new Date
 * objects. setCompleted also fills a separate Date column. equals and hashCode use only the three
 * associations, so an unsaved job and a stored one for the same combination compare equal.
 */
package norrania.model;

import norrania.model.file.PeriodicFile;
import norrania.model.file.VectorFile;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.NamedAttributeNode;
import javax.persistence.NamedEntityGraph;
import javax.persistence.NamedEntityGraphs;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.persistence.UniqueConstraint;

@Entity
@NamedQueries({
        // All three parameters must be bound. Because of the unique constraint on the three
        // columns, the result holds zero or one job.
        @NamedQuery(name = "StatsJob.findByPeriodicFileAndVectorFileAndZonalStatisticType",
                query = "SELECT DISTINCT s FROM StatsJob s " +
                        "WHERE s.coverageFile=:coverageFile " +
                        "AND s.vectorFile=:vectorFile " +
                        "AND s.zonalStatisticType=:zonalStatisticType")
})
@NamedEntityGraphs({
        @NamedEntityGraph(name = "statsJobWithPeriodicFileAndVectorFileAndZonalStatisticType",
                attributeNodes = {
                        @NamedAttributeNode("coverageFile"),
                        @NamedAttributeNode("vectorFile"),
                        @NamedAttributeNode("zonalStatisticType")
                })
})
@Table(uniqueConstraints = {
        @UniqueConstraint(columnNames = {"coverage_file_id", "vector_file_id", "zonal_statistic_type_id"})
})

public class StatsJob {
    @Id
    @GeneratedValue(strategy=GenerationType.AUTO)
    private Long id;
    // Marked transient, so it is never written or read by JPA. It lives only in memory and is 0 on
    // any loaded entity.
    @Transient
    private int tmpId;
    @ManyToOne(fetch=FetchType.EAGER)
    private PeriodicFile coverageFile;
    @ManyToOne(fetch=FetchType.EAGER)
    private VectorFile vectorFile;
    @ManyToOne(fetch=FetchType.EAGER)
    private ZonalStatisticType zonalStatisticType;
    // Stored as milliseconds since the epoch. It stays 0 until setStarted is called.
    private long started;
    private long completed;
    // A second persisted copy of the completion instant, stored as a Date. Only setCompleted keeps
    // it equal to the millisecond field.
    private Date completedHumanReadable;

    public StatsJob(){}

    public StatsJob(PeriodicFile coverageFile, VectorFile vectorFile, ZonalStatisticType zonalStatisticType) {
        this.coverageFile = coverageFile;
        this.vectorFile = vectorFile;
        this.zonalStatisticType = zonalStatisticType;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public int getTmpId() {
        return tmpId;
    }

    public void setTmpId(int tmpId) {
        this.tmpId = tmpId;
    }

    public PeriodicFile getCoverageFile() {
        return coverageFile;
    }

    public void setCoverageFile(PeriodicFile coverageFile) {
        this.coverageFile = coverageFile;
    }

    public VectorFile getVectorFile() {
        return vectorFile;
    }

    public void setVectorFile(VectorFile vectorFile) {
        this.vectorFile = vectorFile;
    }

    public Date getCompletedHumanReadable() {
        return completedHumanReadable;
    }

    public void setCompletedHumanReadable(Date hr) {
        this.completedHumanReadable = hr;
    }

    // Builds a new Date on each call, so changing the returned object does not alter the stored
    // value. If setCompleted was never called, this returns the epoch instant 0.
    public Date getCompleted() {
        return new Date(completed);
    }

    // The argument's time is read first, so a null argument throws NullPointerException before
    // either completion field changes.
    public void setCompleted(Date completed) {
        this.completed = completed.getTime();
        setCompletedHumanReadable(completed);
    }
    // Like getCompleted, this returns a fresh Date and gives the epoch instant when no start was
    // recorded.
    public Date getStarted() {
        return new Date(started);
    }

    public void setStarted(Date started) {
        this.started = started.getTime();
    }

    public ZonalStatisticType getZonalStatisticType() {
        return zonalStatisticType;
    }

    public void setZonalStatisticType(ZonalStatisticType zonalStatisticType) {
        this.zonalStatisticType = zonalStatisticType;
    }

    // Only the three associations are compared; id, tmpId and the times are ignored. This matches
    // the table's unique key, so a job found in a collection by these values stands for the same
    // row.
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof StatsJob)) return false;

        StatsJob statsJob = (StatsJob) o;

        if (!coverageFile.equals(statsJob.coverageFile)) return false;
        if (!vectorFile.equals(statsJob.vectorFile)) return false;
        return zonalStatisticType.equals(statsJob.zonalStatisticType);

    }

    // Combines the three association hashes with the multiplier 31. For hashes a, b and c the
    // result is (31·a + b)·31 + c, which equals 961a + 31b + c. This keeps the hash consistent
    // with equals.
    @Override
    public int hashCode() {
        int result = coverageFile.hashCode();
        result = 31 * result + vectorFile.hashCode();
        result = 31 * result + zonalStatisticType.hashCode();
        return result;
    }

    // Prints the raw millisecond values of completed and started, not Date text.
    @Override
    public String toString() {
        return "StatsJob{" +
                "id=" + id +
                ", coverageFile=" + coverageFile +
                ", vectorFile=" + vectorFile +
                ", zonalStatisticType='" + zonalStatisticType + '\'' +
                ", completed=" + completed +
                ", started=" + started +
                '}';
    }
}
