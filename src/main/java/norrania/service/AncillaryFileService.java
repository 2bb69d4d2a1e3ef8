/*
 * Spring service that forwards lookups and deletes of ancillary files, both by id, to the injected
 * repository.
 */
package norrania.service;

import norrania.model.file.AncillaryFile;
import norrania.persistence.AncillaryFileRepositiry;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AncillaryFileService {
  
  @Autowired
  AncillaryFileRepositiry ancillaryFileRepositiry;

  public AncillaryFile findById(Long id) {
    return ancillaryFileRepositiry.findOne(id);
  }

  /**
   * Deletes by primary key alone, so callers need not load the file first.
   */
  public void delete(Long id) {
    ancillaryFileRepositiry.delete(id);
  }
  
  

}
