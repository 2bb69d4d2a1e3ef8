/*
 * Spring service that looks up a periodicity by primary key through the repository.
 */
package norrania.service;

import norrania.model.Periodicity;
import norrania.persistence.PeriodicityRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PeriodicityService {

	@Autowired
	PeriodicityRepository periodicityRepository;

	public Periodicity getPeriodicity(Long id) {
		return periodicityRepository.findOne(id);
	}

}
