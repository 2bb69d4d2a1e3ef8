/*
 * Spring service that saves and lists the periodic, vector and ancillary dataset kinds, plus
 * regional vector dataset associations, each through its own repository. The save overload is
 * chosen by the argument's static type, so a variable declared only as Dataset matches none of
 * them.
 */
package norrania.service;

import com.google.common.collect.Lists;

import norrania.model.RegionalVectorDatasetAssociation;
import norrania.model.dataset.AncillaryDataset;
import norrania.model.dataset.Dataset;
import norrania.model.dataset.PeriodicDataset;
import norrania.model.dataset.VectorDataset;
import norrania.persistence.AncillaryDatasetRepository;
import norrania.persistence.PeriodicDatasetRepository;
import norrania.persistence.RegionalVectorDatasetAssociationRepository;
import norrania.persistence.VectorDatasetRepository;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class DatasetService {

  @Autowired
  PeriodicDatasetRepository periodicDatasetRepository;
  @Autowired
  VectorDatasetRepository vectorDatasetRepository;
  @Autowired
  AncillaryDatasetRepository ancillaryDatasetRepository;
  @Autowired
  RegionalVectorDatasetAssociationRepository regionalVectorDatasetAssociationRepository;

  /**
   * Each save runs in a Spring-managed transaction. The vector and ancillary overloads return the
   * saved entity widened to Dataset.
   */
  @Transactional
  public PeriodicDataset save(PeriodicDataset dataset) {
    return periodicDatasetRepository.save(dataset);
  }

  @Transactional
  public Dataset save(VectorDataset dataset) {
    return vectorDatasetRepository.save(dataset);
  }

  @Transactional
  public Dataset save(AncillaryDataset dataset) {
    return ancillaryDatasetRepository.save(dataset);
  }

  /**
   * The list methods copy the repository iterable into a new list typed as the common Dataset
   * supertype.
   */
  public List<Dataset> getPeriodicDatasets() {
    return Lists.newArrayList(periodicDatasetRepository.findAll());
  }

  public List<Dataset> getVectorDatasets() {
    return Lists.newArrayList(vectorDatasetRepository.findAll());
  }

  public List<Dataset> getAncillaryDatasets() {
    return Lists.newArrayList(ancillaryDatasetRepository.findAll());
  }

  public List<RegionalVectorDatasetAssociation> getRegionalVectorDatasetAssociations() {
    return Lists.newArrayList(regionalVectorDatasetAssociationRepository.findAll());
  }
  
  /**
   * Searches only the periodic dataset repository, so an id that belongs to a vector or ancillary
   * dataset is not found here.
   */
  public PeriodicDataset findById(Long id) {
    return periodicDatasetRepository.findOne(id);
  }
  
}
