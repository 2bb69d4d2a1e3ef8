/*
 * JPA entity recording a GeoServer store by workspace, name and file path, together with its
 * update history kept as one large text column. The history is a single string of
 * semicolon-separated entries of three |-separated fields; this class does not parse it, so
 * readers split it themselves.
 */
package norrania.model;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;

/**
 * Legacy record of a GeoServer store and its statistics update history, read by MetadataMigrator.
 */
@Entity
public class StoreMetadata {

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private Long id;

    private String workspace;
    private String name;
    private String filePath;

    // vectorFileId|x|MM/dd/yy HH:mm:ss a z;...
    @Lob
    private String updateHistory;

    public Long getId() {
        return id;
    }

    public String getWorkspace() {
        return workspace;
    }

    public void setWorkspace(String workspace) {
        this.workspace = workspace;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getUpdateHistory() {
        return updateHistory;
    }

    public void setUpdateHistory(String updateHistory) {
        this.updateHistory = updateHistory;
    }

    @Override
    public String toString() {
        // The update history is left out of the printed form.
        return "StoreMetadata{workspace='" + workspace + "', name='" + name + "', filePath='" + filePath + "'}";
    }
}
