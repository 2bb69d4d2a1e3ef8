/*
 * Spring service for coordinate reference system records keyed by a code string, which it checks,
 * looks up and saves through the injected repository.
 */
package norrania.service;

import com.google.common.collect.Iterables;

import norrania.model.Crs;
import norrania.persistence.CrsRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.thymeleaf.util.StringUtils;

@Service
public class CrsService {

  @Autowired
  CrsRepository crsRepository;
  
  public boolean exists(String code) {

    // Validate the crs code: non-empty and known to the repository
    return !StringUtils.isEmpty(code) && crsRepository.findByCode(code) != null;
  }
  
  public Crs save(Crs crs) {
    return crsRepository.save(crs);
  }
  
  public boolean isPopulated() {
    // Fetches every stored record just to test whether at least one exists, so an empty repository
    // gives false.
    return !Iterables.isEmpty(crsRepository.findAll());
  }
  
  public Crs findByCode(String code) {
    return crsRepository.findByCode(code);
  }
}
