/*
 * Spring service that hands periodic dataset lookups, saves and deletes straight to the
 * repository. Its only logic of its own is the choice, when several dataset ids are looked up at
 * once, between one keyed query and a filtered full scan.
 */
package norrania.service;

import com.google.common.collect.Lists;

import norrania.model.dataset.PeriodicDataset;
import norrania.persistence.PeriodicDatasetRepository;
import norrania.persistence.PeriodicFileRepository;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PeriodicDatasetService {

  @Autowired
  private PeriodicDatasetRepository periodicDatasetRepository;

  @Autowired
  PeriodicFileRepository periodicFileRepository;

  public PeriodicDataset findById(Long id) {
    return periodicDatasetRepository.findOne(id);
  }

  public void delete(PeriodicDataset periodicDataset) {
    periodicDatasetRepository.delete(periodicDataset);
  }

  public List<PeriodicDataset> findAll() {
    // The repository returns an Iterable, and copying it into an ArrayList gives callers a List
    // they can index and stream.
    return Lists.newArrayList(periodicDatasetRepository.findAll());
  }

  public PeriodicDataset findByDatasetId(String datasetId) {
    return periodicDatasetRepository.findByDatasetId(datasetId);
  }

  public List<PeriodicDataset> findByDatasetIds(List<String> periodicDatasetIds) {
    // With exactly one id, a single keyed query runs and a null result is filtered out, so an
    // unknown id gives an empty list. With any other count, including zero, every dataset is
    // loaded and filtered in memory, so an empty id list costs a full scan and returns empty. Each
    // stored dataset appears at most once, however often its id is repeated.
    return periodicDatasetIds.size() == 1
        ? Stream.of(findByDatasetId(periodicDatasetIds.get(0))).filter(Objects::nonNull).collect(Collectors.toList())
        : findAll().stream()
            .filter(periodicDataset -> periodicDatasetIds.contains(periodicDataset.getDatasetId()))
            .collect(Collectors.toList());
  }

  public PeriodicDataset save(PeriodicDataset periodicDataset) {
    return periodicDatasetRepository.save(periodicDataset);
  }

  public PeriodicDataset findByShortName(String name) {
    return periodicDatasetRepository.findByShortName(name);
  }

}
