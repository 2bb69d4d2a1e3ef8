/*
 * Spring service that looks up a single exclude range by id through the injected repository and
 * offers no other operations.
 */
package norrania.service;

import norrania.model.ExcludeRange;
import norrania.persistence.ExcludeRangeRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ExcludeRangeService {

  @Autowired
  ExcludeRangeRepository excludeRangeRepository;
  
  public ExcludeRange findById(Long id){
    return excludeRangeRepository.findOne(id);
  }
  
}
