/*
 * Thin service for vector datasets that delegates each call to the repository and adds no logic of
 * its own. It supports lookup by numeric id, dataset id, short name or region id, as well as save,
 * delete and listing all datasets.
 */
package norrania.service;

import com.google.common.collect.Lists;

import norrania.model.dataset.VectorDataset;
import norrania.persistence.VectorDatasetRepository;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class VectorDatasetService {

	@Autowired
	VectorDatasetRepository vectorDatasetRepository;

	public VectorDataset findById(Long id) {
		return vectorDatasetRepository.findOne(id);
	}

	public VectorDataset findByDatasetId(String id) {
		return vectorDatasetRepository.findByDatasetId(id);
	}

	public VectorDataset save(VectorDataset dataset) {
		return vectorDatasetRepository.save(dataset);
	}

	public void delete(VectorDataset vectorDataset) {
		vectorDatasetRepository.delete(vectorDataset);
	}

	public List<VectorDataset> findAll() {
		// Copies the repository's Iterable into a List for callers.
		return Lists.newArrayList(this.vectorDatasetRepository.findAll());
	}

	public VectorDataset findByShortName(String shortName) {
		return vectorDatasetRepository.findByShortName(shortName);
	}

	public VectorDataset findByRegionId(String regionId) {
		return vectorDatasetRepository.findByRegionId(regionId);
	}

}
