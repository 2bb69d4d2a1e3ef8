/*
 * Spring service that loads statistics by id and reloads a statistic's state from the database.
 */
package norrania.service;

import norrania.model.Statistic;
import norrania.persistence.StatisticRepository;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class StatisticService {

	@Autowired
	private StatisticRepository statisticRepository;

	@PersistenceContext
	private EntityManager em;

	public Statistic getStatistic(Long id) {
		return statisticRepository.findOne(id);
	}

	/**
	 * refresh overwrites the entity's fields with the database row and needs a managed entity, so
	 * a detached statistic makes it throw IllegalArgumentException. The transaction lets the call
	 * run even when the caller has none open.
	 */
	@Transactional
	public void refresh(Statistic statistic) {
		em.refresh(statistic);
	}

	/**
	 * This is the same lookup as getStatistic; both delegate to findOne.
	 */
	public Statistic findById(Long id) {
		return statisticRepository.findOne(id);
	}

}
