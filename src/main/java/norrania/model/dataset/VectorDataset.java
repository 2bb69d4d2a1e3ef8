/*
 * Persists a vector dataset tied to a unique region id. It owns its vector files and the
 * associations that refer to it. Files and associations are kept in lists whose back references
 * are set or cleared together with the list. Lookups scan the lists linearly. Equality uses the
 * dataset id and workspace, not the database id.
 */
package norrania.model.dataset;

import com.fasterxml.jackson.annotation.JsonIgnore;

import norrania.model.RegionalVectorDatasetAssociation;
import norrania.model.file.VectorFile;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.OneToMany;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;

@Entity
public class VectorDataset extends Dataset {
    /**
     * The unique constraint lets at most one vector dataset hold a given region id. Region lookups
     * in PeriodicDataset return the first match.
     */
    @Column(unique = true)
    private String regionId;

    /**
     * The association side owns the link. With orphan removal, an association taken out of this
     * list is deleted at flush, unlike the list in PeriodicDataset.
     */
    @OneToMany(mappedBy = "vectorDataset", fetch = FetchType.EAGER, cascade = {
            CascadeType.REFRESH, CascadeType.MERGE, CascadeType.PERSIST
    },
            orphanRemoval = true)
    private List<RegionalVectorDatasetAssociation> regionalVectorDatasetAssociations;


    /**
     * All operations cascade to the files, and orphan removal deletes any file dropped from the
     * list. The files load eagerly through a separate select.
     */
    @OneToMany(mappedBy = "dataset", fetch = FetchType.EAGER, cascade = CascadeType.ALL, orphanRemoval = true)
    @Fetch(FetchMode.SELECT)
    private List<VectorFile> files;

    /**
     * Both lists start empty, so the lookup and add methods can run on a new instance without a
     * null check.
     */
    public VectorDataset() {
        files = new ArrayList<>();
        regionalVectorDatasetAssociations = new ArrayList<>();
    }

    public String getRegionId() {
        return regionId;
    }

    public void setRegionId(String regionId) {
        this.regionId = regionId;
    }

    @JsonIgnore
    public List<RegionalVectorDatasetAssociation> getRegionalVectorDatasetAssociations() {
        return regionalVectorDatasetAssociations;
    }

    /**
     * When back references are in step, every association here points to this dataset. In that
     * case this returns the first association if the argument equals this dataset's own region id,
     * and null otherwise.
     */
    public RegionalVectorDatasetAssociation getRegionalVectorDatasetAssociation(String regionId) {
        for (RegionalVectorDatasetAssociation association : regionalVectorDatasetAssociations) {
            if (association.getVectorDataset().getRegionId().equals(regionId)) return association;
        }
        return null;
    }


    public void setRegionalVectorDatasetAssociations(List<RegionalVectorDatasetAssociation> regionalVectorDatasetAssociations) {
        this.regionalVectorDatasetAssociations = regionalVectorDatasetAssociations;
    }

    /**
     * Does nothing unless the association is present. Otherwise it drops it and clears its back
     * reference, and orphan removal then deletes its row at flush.
     */
    public void removeRegionalVectorDatasetAssociation(RegionalVectorDatasetAssociation regionalVectorDatasetAssociation) {
        if (!regionalVectorDatasetAssociations.contains(regionalVectorDatasetAssociation)) return;
        regionalVectorDatasetAssociations.remove(regionalVectorDatasetAssociation);
        regionalVectorDatasetAssociation.setVectorDataset(null);
    }

    public List<VectorFile> getFiles() {
        return files;
    }

    /**
     * Returns the first file in list order whose id equals the argument, or null.
     */
    public VectorFile getFile(String fileId) {
        for (VectorFile file : files) {
            if (file.getFileId().equals(fileId)) {
                return file;
            }
        }
        return null;
    }

    public void setFiles(List<VectorFile> files) {
        this.files = files;
    }

    /**
     * Null is rejected and a file already present by equals is ignored. Setting the back reference
     * is what makes JPA write the link.
     */
    public void addFile(VectorFile file) {
        if (file == null) throw new IllegalArgumentException("File cannot be null");
        if (files.contains(file)) return;
        files.add(file);
        file.setDataset(this);
    }

    /**
     * A null argument does nothing. The back reference is cleared even when the file was not
     * listed.
     */
    public void removeFile(VectorFile file) {
        if (file == null) return;
        files.remove(file);
        file.setDataset(null);
    }

    /**
     * Two instances are equal when datasetId and workspace match, whatever their id or files.
     * Separately loaded copies of the same dataset therefore compare equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof VectorDataset)) return false;

        VectorDataset that = (VectorDataset) o;

        if (!datasetId.equals(that.datasetId)) return false;
        return workspace.equals(that.workspace);
    }

    /**
     * Returns 31·hash(datasetId) + hash(workspace), using the same fields as equals.
     */
    @Override
    public int hashCode() {
        int result = datasetId.hashCode();
        result = 31 * result + workspace.hashCode();
        return result;
    }

    /**
     * Includes the files list, so each file's toString is called as part of this output.
     */
    @Override
    public String toString() {
        return "VectorDataset{" +
                "id=" + id +
                ", datasetId='" + datasetId + '\'' +
                ", workspace='" + workspace + '\'' +
                ", directoryPath='" + directoryPath + '\'' +
                ", drivePath='" + drivePath + '\'' +
                ", name='" + name + '\'' +
                ", shortName='" + shortName + '\'' +
                ", dataType=" + dataType +
                ", fileType=" + fileType +
                ", fileNameSuffix='" + fileNameSuffix + '\'' +
                ", crs='" + crs + '\'' +
                ", description='" + description + '\'' +
                ", files='" + files + '\'' +
                '}';
    }
}
