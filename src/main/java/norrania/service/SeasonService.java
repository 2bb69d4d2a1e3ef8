/*
 * Spring service that looks up a season by primary key through the repository.
 */
package norrania.service;

import norrania.model.Season;
import norrania.persistence.SeasonRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SeasonService {

	@Autowired
	SeasonRepository seasonRepository;

	public Season findById(Long id) {
		return seasonRepository.findOne(id);
	}

}
