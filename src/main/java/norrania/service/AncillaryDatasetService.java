/*
 * Thin Spring service over the ancillary dataset repository. Each method forwards one lookup, save
 * or delete straight to the injected repository, with no extra checks and no transaction boundary
 * of its own. Lookups go by numeric id, dataset id string or short name.
 */
package norrania.service;

import com.google.common.collect.Lists;

import norrania.model.dataset.AncillaryDataset;
import norrania.persistence.AncillaryDatasetRepository;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AncillaryDatasetService {
  
  @Autowired
  AncillaryDatasetRepository ancillaryDatasetRepository;
  
  public AncillaryDataset findById(Long id) {
    return ancillaryDatasetRepository.findOne(id);
  }

  public AncillaryDataset findByDatasetId(String id) {
    return ancillaryDatasetRepository.findByDatasetId(id);
  }
  
  public void save(AncillaryDataset dataset) {
    ancillaryDatasetRepository.save(dataset);
  }

  public void delete(AncillaryDataset ancillaryDataset) {
    ancillaryDatasetRepository.delete(ancillaryDataset);
  }

  /**
   * Copies the repository's iterable into a new list so callers get a sized, indexable List.
   */
  public List<AncillaryDataset> findAll() {
    return Lists.newArrayList(ancillaryDatasetRepository.findAll());
  }
  
  public AncillaryDataset findByShortName(String shortName) {
    return ancillaryDatasetRepository.findByShortName(shortName);
  }
  
}
