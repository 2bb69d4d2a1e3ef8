/*
 * Service over zonal statistic types that delegates lookups and saving to the repository. It adds
 * a filter that selects types by a list of names.
 */
package norrania.service;

import com.google.common.collect.Lists;

import norrania.model.ZonalStatisticType;
import norrania.persistence.ZonalStatisticTypeRepository;

import java.util.List;
import java.util.stream.Collectors;

import javax.transaction.Transactional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ZonalStatisticTypeService {
	
	@Autowired
	ZonalStatisticTypeRepository zonalStatisticTypeRepository;
	
	public ZonalStatisticType findOne(Long id) {
		return zonalStatisticTypeRepository.findOne(id);
	}
	
	public ZonalStatisticType findByName(String name) {
		return zonalStatisticTypeRepository.findByName(name);
	}
	
	/**
	 * Uses the javax.transaction annotation, which Spring also honours for wrapping the save in a
	 * transaction.
	 */
	@Transactional
	public ZonalStatisticType save(ZonalStatisticType zonalStatisticType){
		return zonalStatisticTypeRepository.save(zonalStatisticType);
	}
	
	
	public List<ZonalStatisticType> findAll() {
		return Lists.newArrayList(zonalStatisticTypeRepository.findAll());
	}

	public List<ZonalStatisticType> findByNames(List<String> zonalStatisticTypeNames) {
		// Loads every type and filters in memory, keeping the repository's order; names with no
		// matching type are simply absent, and duplicate names in the input do not duplicate
		// results.
		return findAll().stream().filter(zonalStatisticType -> zonalStatisticTypeNames.contains(zonalStatisticType.getName())).collect(Collectors.toList());
	}
}
