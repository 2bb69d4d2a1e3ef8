/*
 * Persists a dataset that carries units and a list of associations to vector datasets. Each
 * association is matched by its vector dataset's region id or dataset id. The add and remove
 * methods keep each association's back reference to this dataset in step with the list. JSON
 * output uses a fixed property order, leaves out null values, and excludes the association list.
 */
package norrania.model.dataset;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import norrania.model.RegionalVectorDatasetAssociation;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.OneToMany;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;

/**
 * Jackson writes the listed properties first, in this order. Unlisted ones such as units come
 * after them, and nulls are omitted.
 */
@Entity
@JsonPropertyOrder(value = {
        "id", "workspace", "datasetId", "name", "shortName", "dataType", "fileType", "fileNameSuffix",
        "crs", "directoryPath", "drivePath", "regions", "files", "description"
})
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class PeriodicDataset extends Dataset {
    private String units;

    // REMOVE is not cascaded and there is no orphan removal. Taking an association out of this
    // list only clears its link; it does not delete the row. The association's periodicDataset
    // field owns the foreign key.
    @OneToMany(mappedBy = "periodicDataset", fetch = FetchType.EAGER, cascade = {
            CascadeType.MERGE, CascadeType.PERSIST, CascadeType.REFRESH
    })
    @Fetch(FetchMode.SELECT)
    private List<RegionalVectorDatasetAssociation> regionalVectorDatasetAssociations;

    // The JsonIgnore on this getter keeps the association list out of the serialized dataset.
    @JsonIgnore
    public List<RegionalVectorDatasetAssociation> getRegionalVectorDatasetAssociations() {
        return regionalVectorDatasetAssociations;
    }

    public PeriodicDataset() {
        regionalVectorDatasetAssociations = new ArrayList<>();
    }

    public String getUnits() {
        return units;
    }

    public void setUnits(String units) {
        this.units = units;
    }

    public void setRegionalVectorDatasetAssociations(List<RegionalVectorDatasetAssociation> regionalVectorDatasetAssociations) {
        this.regionalVectorDatasetAssociations = regionalVectorDatasetAssociations;
    }

    // An association already present by equals is ignored. Otherwise it is appended and pointed
    // back at this dataset, which is the side JPA persists.
    public void addRegionalVectorDatasetAssociation(RegionalVectorDatasetAssociation regionalVectorDatasetAssociation) {
        if (regionalVectorDatasetAssociations.contains(regionalVectorDatasetAssociation)) return;
        regionalVectorDatasetAssociations.add(regionalVectorDatasetAssociation);
        regionalVectorDatasetAssociation.setPeriodicDataset(this);
    }

    // Acts only when the association is in this list, so an association belonging to another
    // dataset keeps its link.
    public void removeRegionalVectorDatasetAssociation(RegionalVectorDatasetAssociation regionalVectorDatasetAssociation) {
        if (!regionalVectorDatasetAssociations.contains(regionalVectorDatasetAssociation)) return;
        regionalVectorDatasetAssociations.remove(regionalVectorDatasetAssociation);
        regionalVectorDatasetAssociation.setPeriodicDataset(null);
    }


    // Compares the region id of each association's vector dataset and returns the first match in
    // list order. Returns null when no region matches.
    public RegionalVectorDatasetAssociation getRegionalVectorDatasetAssociation(String regionId) {
        for (RegionalVectorDatasetAssociation association : regionalVectorDatasetAssociations) {
            if (association.getVectorDataset().getRegionId().equals(regionId)) return association;
        }
        return null;
    }

    // Keeps associations whose vector dataset id is in the given list, in their original order.
    // For example, ids ["a"] with associations for a, b and a returns both a entries. An empty id
    // list gives an empty result.
    public List<RegionalVectorDatasetAssociation> getRegionalVectorDatasetAssociations(List<String> vectorDatasetIds) {
        return regionalVectorDatasetAssociations.stream().filter(regionalVectorDatasetAssociation -> vectorDatasetIds.contains(regionalVectorDatasetAssociation.getVectorDataset().getDatasetId())).collect(Collectors.toList());
    }

    // Uses the same region scan as getRegionalVectorDatasetAssociation, but returns the matching
    // vector dataset itself instead of the association.
    public VectorDataset getVectorDataset(String regionId) {
        for (RegionalVectorDatasetAssociation association : regionalVectorDatasetAssociations) {
            if (association.getVectorDataset().getRegionId().equals(regionId)) return association.getVectorDataset();
        }
        return null;
    }

    // Labelled "Dataset". It prints only inherited fields and leaves out units and the association
    // list.
    @Override
    public String toString() {
        return "Dataset{" +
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
                '}';
    }
}
