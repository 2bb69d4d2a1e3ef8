package norrania.model.file;

import com.fasterxml.jackson.annotation.JsonIgnore;

import norrania.model.RegionalVectorDatasetAssociation;
import norrania.model.dataset.VectorDataset;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;

import org.hibernate.annotations.LazyCollection;
import org.hibernate.annotations.LazyCollectionOption;

/**
 * Class representing a vector file associated with a dataset.
 * 
 *
 */
@Entity
public class VectorFile extends File {

  /**
   * String holding a comma-separated list of columns to be used as primary keys for this file.
   */
  private String primaryKeyFields;

  /**
   * Flag holding whether the file may be used when calculating statistics.
   */
  private boolean mayBeUsedForStatistics;

  /**
   * Flag holding whether the file has a season starting column (i.e. if it can be used to analyse seasonal trends in
   * statistics).
   */
  private boolean hasSeasonStartColumn;

  /**
   * Flag holding whether the file is or was loaded to GeoServer.
   */
  private boolean loadToGeoServer;

  /**
   * Flag for specifying whether the file was removed.
   */
  private boolean removed;

  /**
   * Dataset this file is part of.
   */
  @ManyToOne(optional = true)
  VectorDataset dataset;

  /**
   * List from associations associating this file to one or more RegionalVectorDatasetAssociations (multiple
   * RegionalVectorDatasetAssociations can be associated to this file if there's more than one individual region within
   * the file (based on the filterCondition field of the RegionalVectorDatasetAssociation).
   */
  @ManyToMany(cascade = {CascadeType.PERSIST, CascadeType.MERGE}, mappedBy = "vectorFiles")
  @LazyCollection(LazyCollectionOption.TRUE)
  List<RegionalVectorDatasetAssociation> regionalVectorDatasetAssociations = new ArrayList<>();

  /**
   * @return the primaryKeyFields
   */
  public String getPrimaryKeyFields() {
    return primaryKeyFields;
  }

  /**
   * @param primaryKeyFields the primaryKeyFields to set
   */
  public void setPrimaryKeyFields(String primaryKeyFields) {
    this.primaryKeyFields = primaryKeyFields;
  }

  /**
   * @return the dataset
   */
  @JsonIgnore
  public VectorDataset getDataset() {
    return dataset;
  }

  /**
   * @param dataset the dataset to set
   */
  public void setDataset(VectorDataset dataset) {
    this.dataset = dataset;
    if (dataset != null) {
      dataset.addFile(this);
    }
  }

  /**
   * @return the mayBeUsedForStatistics
   */
  public boolean isMayBeUsedForStatistics() {
    return mayBeUsedForStatistics;
  }

  /**
   * @param mayBeUsedForStatistics the mayBeUsedForStatistics to set
   */
  public void setMayBeUsedForStatistics(boolean mayBeUsedForStatistics) {
    this.mayBeUsedForStatistics = mayBeUsedForStatistics;
  }

  /**
   * @return the hasSeasonStartColumn
   */
  public boolean isHasSeasonStartColumn() {
    return hasSeasonStartColumn;
  }

  /**
   * @param hasSeasonStartColumn the hasSeasonStartColumn to set
   */
  public void setHasSeasonStartColumn(boolean hasSeasonStartColumn) {
    this.hasSeasonStartColumn = hasSeasonStartColumn;
  }

  /**
   * @return the loadToGeoServer
   */
  public boolean isLoadToGeoServer() {
    return loadToGeoServer;
  }

  /**
   * @param loadToGeoServer the loadToGeoServer to set
   */
  public void setLoadToGeoServer(boolean loadToGeoServer) {
    this.loadToGeoServer = loadToGeoServer;
  }

  public String getFilePath() {
    return dataset.getDirectoryPath() + "/" + getFileName();
  }

  /**
   * @return the removed
   */
  public boolean isRemoved() {
    return removed;
  }

  /**
   * @param removed the removed to set
   */
  public void setRemoved(boolean removed) {
    this.removed = removed;
  }

  /**
   * @return the regionalVectorDatasetAssociations
   */
  @JsonIgnore
  public List<RegionalVectorDatasetAssociation> getRegionalVectorDatasetAssociations() {
    return regionalVectorDatasetAssociations;
  }

  /**
   * @param regionalVectorDatasetAssociations the regionalVectorDatasetAssociations to set
   */
  public void setRegionalVectorDatasetAssociations(
          List<RegionalVectorDatasetAssociation> regionalVectorDatasetAssociations) {
    this.regionalVectorDatasetAssociations = regionalVectorDatasetAssociations;
  }

  /**
   * Method to add a RegionalVectorDatasetAssociation to the list of ones associated with this file. Automatically
   * causes the addition of the current VectorFile to the given association as well.
   *
   * @param regionalVectorDatasetAssociation The RegionalVectorDatasetAssociation to add to associate with this file.
   */
  public void addRegionalVectorDatasetAssociation(
          RegionalVectorDatasetAssociation regionalVectorDatasetAssociation) {
    if (regionalVectorDatasetAssociations.contains(regionalVectorDatasetAssociation)) {
      return;
    }

    regionalVectorDatasetAssociations.add(regionalVectorDatasetAssociation);
    regionalVectorDatasetAssociation.addVectorFile(this);
  }

  /**
   * Method to remove a given RegionalVectorDatasetAssociation from this file. Automatically causes the removal of the
   * current File object from the removed regionalVectorDatasetAssociation.
   *
   * @param regionalVectorDatasetAssociation The RegionalVectorDatasetAssociation to remove from this file.
   */
  public void removeRegionalVectorDatasetAssociation(
          RegionalVectorDatasetAssociation regionalVectorDatasetAssociation) {
    if (!regionalVectorDatasetAssociations.contains(regionalVectorDatasetAssociation)) {
      return;
    }

    regionalVectorDatasetAssociations.remove(regionalVectorDatasetAssociation);
    regionalVectorDatasetAssociation.removeVectorFile(this);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof VectorFile)) return false;
    VectorFile that = (VectorFile) o;
    return dataset.equals(that.dataset) && getFileName().equals(that.getFileName());
  }

  @Override
  public int hashCode() {
    int result = dataset.hashCode();
    result = 31 * result + getFileName().hashCode();
    return result;
  }
}
