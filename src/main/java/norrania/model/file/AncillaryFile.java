package norrania.model.file;

import com.fasterxml.jackson.annotation.JsonIgnore;

import norrania.model.dataset.AncillaryDataset;

import javax.persistence.Entity;
import javax.persistence.ManyToOne;

/**
 * Class representing an ancillary file.
 * 
 */
@Entity
public class AncillaryFile extends File {

  /**
   * Flag holding whether the file is or was loaded to GeoServer.
   */
  private boolean loadToGeoServer;

  /**
   * Dataset that the file is part of.
   */
  @ManyToOne(optional = true)
  AncillaryDataset dataset;

  /**
   * @return the dataset
   */
  @JsonIgnore
  public AncillaryDataset getDataset() {
    return dataset;
  }

  /**
   * @param dataset the dataset to set
   */
  public void setDataset(AncillaryDataset dataset) {
    this.dataset = dataset;
    if (dataset != null) {
      dataset.addFile(this);
    }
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
}
