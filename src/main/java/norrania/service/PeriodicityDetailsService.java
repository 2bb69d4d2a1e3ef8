/*
 * Spring service that looks up periodicity details by primary key through the repository.
 */
package norrania.service;

import norrania.model.PeriodicityDetails;
import norrania.persistence.PeriodicityDetailsRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PeriodicityDetailsService {

	@Autowired
	PeriodicityDetailsRepository periodicityDetailsRepository;

	/**
	 * No check is made here, so the caller gets the repository's result for a missing id
	 * unchanged.
	 */
	public PeriodicityDetails getPeriodicityDetails(Long id) {
		return periodicityDetailsRepository.findOne(id);
	}

}
