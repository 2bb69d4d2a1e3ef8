/*
 * JPA entity pairing one periodic dataset with one vector dataset and holding the vector files and
 * periodicities that belong to that pair. Add methods check contains before appending and then
 * update the other side, so the call back from that side returns without a second insert. Equality
 * and hash use only the two datasets, never the id or collections, so an association is comparable
 * only once both are set.
 */
package norrania.model;

import norrania.model.dataset.PeriodicDataset;
import norrania.model.dataset.VectorDataset;
import norrania.model.file.VectorFile;

import java.util.ArrayList;
import java.util.List;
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
 * Association between a periodic dataset and a vector dataset
 */
@Entity
public class RegionalVectorDatasetAssociation {

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private Long id;

    // Each association is associated with a single periodic dataset
    @ManyToOne
    private PeriodicDataset periodicDataset;

    // Each association is associated with a single vector dataset
    @ManyToOne
    private VectorDataset vectorDataset;

    /**
     * Many-to-many through a join table keyed by this association's id and the file's id; remove
     * cascades, so deleting the association also deletes its linked files.
     */
    @ManyToMany(cascade = {CascadeType.MERGE, CascadeType.REFRESH, CascadeType.REMOVE}, fetch = FetchType.EAGER)
    @JoinTable(name = "vector_file_regional_vector_dataset_associations",
            joinColumns = @JoinColumn(name = "regional_vector_dataset_association_id", referencedColumnName = "id"),
            inverseJoinColumns = @JoinColumn(name = "vector_file_id", referencedColumnName = "id"))
    private List<VectorFile> vectorFiles = new ArrayList<>();

    // An association may have zero, one, or multiple periodicities
    @OneToMany(mappedBy = "regionalVectorDatasetAssociation", fetch = FetchType.EAGER, cascade = CascadeType.ALL, orphanRemoval = true)
    @Fetch(FetchMode.SELECT)
    private List<Periodicity> periodicities = new ArrayList<>();

    // Temporary ID, not persisted
    @Transient
    protected String tmpId;

    /**
     * No-arg constructor for JPA; both datasets stay null, so equals is false against every other
     * instance until they are set.
     */
    public RegionalVectorDatasetAssociation() {
    }

    /**
     * Assigns fields directly, so unlike setPeriodicDataset it does not register this association
     * with the periodic dataset.
     */
    public RegionalVectorDatasetAssociation(VectorDataset vectorDataset, PeriodicDataset periodicDataset) {
        this.vectorDataset = vectorDataset;
        this.periodicDataset = periodicDataset;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public PeriodicDataset getPeriodicDataset() {
        return periodicDataset;
    }

    /**
     * Returns early when the new dataset equals the current one, which ends the round trip if the
     * dataset's add method calls back here. Only a non-null dataset is told about this
     * association.
     */
    public void setPeriodicDataset(PeriodicDataset periodicDataset) {
        if ((this.periodicDataset != null) && this.periodicDataset.equals(periodicDataset)) {
            return;
        }
        this.periodicDataset = periodicDataset;
        if (periodicDataset != null) {
            periodicDataset.addRegionalVectorDatasetAssociation(this);
        }
    }

    public VectorDataset getVectorDataset() {
        return vectorDataset;
    }

    /**
     * Sets this side only; the vector dataset is not notified.
     */
    public void setVectorDataset(VectorDataset vectorDataset) {
        this.vectorDataset = vectorDataset;
    }

    public List<VectorFile> getVectorFiles() {
        return vectorFiles;
    }

    /**
     * First file whose file id equals the argument, or null; each file needs a non-null file id.
     */
    public VectorFile getVectorFile(String vectorFileId) {
        return vectorFiles.stream()
                .filter(vectorFile -> vectorFile.getFileId().equals(vectorFileId))
                .findFirst().orElse(null);
    }

    public void setVectorFiles(List<VectorFile> vectorFiles) {
        this.vectorFiles = vectorFiles;
    }

    /**
     * Ignores null and files already present by equals, then appends and asks the file to record
     * this association too.
     */
    public void addVectorFile(VectorFile file) {
        if ((file == null) || vectorFiles.contains(file)) {
            return;
        }
        vectorFiles.add(file);
        file.addRegionalVectorDatasetAssociation(this);
    }

    /**
     * Does nothing unless the file is present; then removes it and asks the file to drop this
     * association.
     */
    public void removeVectorFile(VectorFile vectorFile) {
        if (!vectorFiles.contains(vectorFile)) {
            return;
        }
        vectorFiles.remove(vectorFile);
        vectorFile.removeRegionalVectorDatasetAssociation(this);
    }

    public List<Periodicity> getPeriodicities() {
        return periodicities;
    }

    public void setPeriodicities(List<Periodicity> periodicities) {
        this.periodicities = periodicities;
    }

    /**
     * Periodicity.setRegionalVectorDatasetAssociation calls back into this method, and the
     * contains check ends that second call.
     */
    public void addPeriodicity(Periodicity periodicity) {
        if (periodicities.contains(periodicity)) {
            return;
        }
        periodicities.add(periodicity);
        periodicity.setRegionalVectorDatasetAssociation(this);
    }

    /**
     * Removes first, then clears the parent with null, which does not call back; orphan removal
     * deletes the periodicity at flush.
     */
    public void removePeriodicity(Periodicity periodicity) {
        if (!periodicities.contains(periodicity)) {
            return;
        }
        periodicities.remove(periodicity);
        periodicity.setRegionalVectorDatasetAssociation(null);
    }

    /**
     * Two distinct instances match only when all four datasets are non-null and both pairs are
     * equal; if either side lacks a dataset the result is false.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof RegionalVectorDatasetAssociation)) {
            return false;
        }

        RegionalVectorDatasetAssociation that = (RegionalVectorDatasetAssociation) o;

        if ((that.periodicDataset != null) && (periodicDataset != null) && (that.vectorDataset != null)
                && (vectorDataset != null)) {
            if (!periodicDataset.equals(that.periodicDataset)) {
                return false;
            }
            if (!vectorDataset.equals(that.vectorDataset)) {
                return false;
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Unlike equals, this dereferences both datasets, so both must be set before hashing; the
     * result is 31*p+v, e.g. 3 and 4 give 97.
     */
    @Override
    public int hashCode() {
        int result = periodicDataset.hashCode();
        result = 31 * result + vectorDataset.hashCode();
        return result;
    }

    /**
     * First periodicity whose details name equals the argument, or null; reads the details
     * directly, so each periodicity needs them set.
     */
    public Periodicity getPeriodicity(String periodicityName) {
        for (Periodicity periodicity : periodicities) {
            if (periodicity.getPeriodicityDetails().getName().equals(periodicityName)) {
                return periodicity;
            }
        }
        return null;
    }

    /**
     * Matches through Periodicity.getName, so a periodicity without details yields null and
     * matches only if the list contains null; order follows this list.
     */
    public List<Periodicity> getPeriodicities(List<String> periodicityNames) {
        return periodicities.stream()
                .filter(periodicity -> periodicityNames.contains(periodicity.getName()))
                .collect(Collectors.toList());
    }

    public String getTmpId() {
        return tmpId;
    }

    public void setTmpId(String tmpId) {
        this.tmpId = tmpId;
    }

    /**
     * Keeps, in this list's order, the files whose id is in vectorFileIds; ids with no file are
     * ignored.
     */
    public List<VectorFile> getVectorFiles(List<String> vectorFileIds) {
        return vectorFiles.stream()
                .filter(vectorFile -> vectorFileIds.contains(vectorFile.getFileId()))
                .collect(Collectors.toList());
    }
}
