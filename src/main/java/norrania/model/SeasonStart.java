/*
 * JPA entity recording a start month for one combination of dataset id, data store id and zone id,
 * with equality over those four values and not the id.
 */
package norrania.model;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

@Entity
public class SeasonStart {

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private Long id;

    /**
     * All three ids are used in equals and hashCode without null checks, so each must be set
     * before a SeasonStart is compared or hashed.
     */
    private String datasetId;
    private String dataStoreId;
    private String zoneId;
    /**
     * Plain int, so the no-arg constructor leaves it at 0; no range check is made.
     */
    private int startMonth;

    /**
     * No-arg constructor for JPA; every id stays null.
     */
    public SeasonStart() {
    }

    public SeasonStart(String datasetId, String dataStoreId, String zoneId, int startMonth) {
        this.datasetId = datasetId;
        this.dataStoreId = dataStoreId;
        this.zoneId = zoneId;
        this.startMonth = startMonth;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getDatasetId() {
        return datasetId;
    }

    public void setDatasetId(String datasetId) {
        this.datasetId = datasetId;
    }

    public String getDataStoreId() {
        return dataStoreId;
    }

    public void setDataStoreId(String dataStoreId) {
        this.dataStoreId = dataStoreId;
    }

    public String getZoneId() {
        return zoneId;
    }

    public void setZoneId(String zoneId) {
        this.zoneId = zoneId;
    }

    public int getStartMonth() {
        return startMonth;
    }

    public void setStartMonth(int startMonth) {
        this.startMonth = startMonth;
    }

    /**
     * Ignores the generated id, so two stored rows with the same three ids and month are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SeasonStart)) {
            return false;
        }

        SeasonStart that = (SeasonStart) o;

        if (startMonth != that.startMonth) {
            return false;
        }
        if (!datasetId.equals(that.datasetId)) {
            return false;
        }
        if (!dataStoreId.equals(that.dataStoreId)) {
            return false;
        }
        return zoneId.equals(that.zoneId);

    }

    /**
     * Folds the fields in order as ((d*31+s)*31+z)*31+m; with hashes 1, 2, 3 and month 4 this is
     * ((31+2)*31+3)*31+4 = 31810.
     */
    @Override
    public int hashCode() {
        int result = datasetId.hashCode();
        result = 31 * result + dataStoreId.hashCode();
        result = 31 * result + zoneId.hashCode();
        result = 31 * result + startMonth;
        return result;
    }

    @Override
    public String toString() {
        return "SeasonStart{" + "id=" + id + ", datasetId='" + datasetId + '\'' + ", dataStoreId='"
                + dataStoreId + '\'' + ", zoneId='" + zoneId + '\'' + ", startMonth=" + startMonth + '}';
    }
}
