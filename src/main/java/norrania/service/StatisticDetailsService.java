/*
 * Spring service that reads and saves statistic details through the repository, by primary key or
 * by name.
 */
package norrania.service;

import norrania.config.AppConfig;
import norrania.model.StatisticDetails;
import norrania.persistence.StatisticDetailsRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class StatisticDetailsService {

	@Autowired
	AppConfig appConfig;

	@Autowired
	private StatisticDetailsRepository statisticDetailsRepository;

	public StatisticDetails getStatisticDetails(Long id) {
		return statisticDetailsRepository.findOne(id);
	}

	public StatisticDetails findByName(String name) {
		return statisticDetailsRepository.findByName(name);
	}

	/**
	 * Callers should use the entity that save returns, because the repository may hand back a
	 * different instance from the argument.
	 */
	public StatisticDetails save(StatisticDetails statisticDetails) {
		return statisticDetailsRepository.save(statisticDetails);
	}

}
