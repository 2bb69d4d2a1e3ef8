/*
 * Builds response descriptions of periodic raster datasets. It walks the stored hierarchy of
 * dataset, region association, periodicity, statistic and files, and copies each level into a new
 * response object, either as one selected branch or as a whole subtree. Name lookups through
 * periodicDatasetService fail with NoSuchDataException naming the path down to the first missing
 * level. Each statistic's files are copied into a TreeSet so they come out in natural order;
 * setStartAndEnd reads the first and last file names from that set, and any coverage list is drawn
 * from the same ordered set. getConfig gives the same hierarchy as nested maps, and the image
 * methods pass requests on to GeoServer with the first configured gridset as the SRS.
 */
package norrania.service;

import norrania.config.AppConfig;
import norrania.geoserver.GeoServerRestManager;
import norrania.model.Periodicity;
import norrania.model.RegionalVectorDatasetAssociation;
import norrania.model.Statistic;
import norrania.model.dataset.PeriodicDataset;
import norrania.model.dataset.VectorDataset;
import norrania.model.file.File;
import norrania.model.file.PeriodicFile;
import norrania.model.rest.dataset.Dataset;
import norrania.model.rest.dataset.PeriodicCoverage;
import norrania.model.rest.dataset.Region;
import norrania.service.exception.ConfigNotLoadedException;
import norrania.service.exception.NoSuchDataException;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.TreeSet;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.zalvivio.datamanager.dataset.file.exception.MalformedPeriodException;
import org.zalvivio.datamanager.util.MetadataUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PeriodicCoverageService {

	/**
	 * Used only by the getGeoTiff and getMap overloads at the end of the class.
	 */
	@Autowired GeoServerRestManager geoServerRestManager;
	/**
	 * Source of every PeriodicDataset this service describes, looked up either by dataset id or
	 * with findAll.
	 */
	@Autowired PeriodicDatasetService periodicDatasetService;
	/**
	 * Read only for its gridset list, whose first entry becomes the SRS of each image request.
	 */
	@Autowired AppConfig appConfig;

	/**
	 * Used only in getConfig, to log statistics that have no files.
	 */
	private Logger logger = Logger.getLogger(PeriodicCoverageService.class.getName());

	/**
	 * Passes the sentinel start "latest", which selects only the newest file. The coverage flag is
	 * forced to true here, although the "latest" branch ignores that flag anyway.
	 */
	public Dataset getLatest(String datasetName, String regionName, String periodicityName, String statisticName) throws ConfigNotLoadedException, NoSuchDataException, MalformedPeriodException {
		return getPeriodicCoverageDatasetFiles(datasetName, regionName, periodicityName, statisticName, "latest", null, true);
	}

	/**
	 * Passes the sentinel start "all". Every file is then listed, but only when listCoverages is
	 * true; start and end are filled either way.
	 */
	public Dataset getAll(String datasetName, String regionName, String periodicityName, String statisticName, boolean listCoverages) throws ConfigNotLoadedException, NoSuchDataException, MalformedPeriodException {
		return getPeriodicCoverageDatasetFiles(datasetName, regionName, periodicityName, statisticName, "all", null, listCoverages);
	}

	/**
	 * With no end period, the filter picks the branch that keeps every file ordered at or after
	 * startPeriod. A startPeriod of "latest" or "all" is taken as that sentinel instead. A null or
	 * empty startPeriod matches no branch and yields no coverages.
	 */
	public Dataset getFrom(String datasetName, String regionName, String periodicityName, String statisticName, String startPeriod, boolean listCoverages) throws ConfigNotLoadedException, NoSuchDataException, MalformedPeriodException {
		return getPeriodicCoverageDatasetFiles(datasetName, regionName, periodicityName, statisticName, startPeriod, null, listCoverages);
	}

	/**
	 * With a null start, the filter picks the branch that keeps files up to endPeriod. A null or
	 * empty endPeriod matches no branch and leaves the coverage list empty.
	 */
	public Dataset getTo(String datasetName, String regionName, String periodicityName, String statisticName, String endPeriod, boolean listCoverages) throws ConfigNotLoadedException, NoSuchDataException, MalformedPeriodException {
		return getPeriodicCoverageDatasetFiles(datasetName, regionName, periodicityName, statisticName, null, endPeriod, listCoverages);
	}

	/**
	 * Resolves dataset, region, periodicity and statistic in that order, so each error message
	 * includes the names that were already found. It then builds a one-branch response and fills
	 * the coverage list from the start and end arguments. For example, start "2001" with end
	 * "2003" takes the range branch, and start "2001" with a null end takes the open-ended branch.
	 */
	public Dataset getPeriodicCoverageDatasetFiles(String datasetName, String regionName, String periodicityName, String statisticName, String startPeriod, String endPeriod, boolean listCoverages) throws ConfigNotLoadedException, NoSuchDataException, MalformedPeriodException {
		PeriodicDataset dataset = periodicDatasetService.findByDatasetId(datasetName);
		if(null == dataset) {
			throw new NoSuchDataException("No such dataset '" + datasetName + "'");
		}
		RegionalVectorDatasetAssociation association = dataset.getRegionalVectorDatasetAssociation(regionName);
		if(null == association) {
			throw new NoSuchDataException("No such region '" + datasetName + ":" + regionName + "'");
		}
		Periodicity periodicity = association.getPeriodicity(periodicityName);
		if(null == periodicity) {
			throw new NoSuchDataException("No such periodicity '" + datasetName + ":" + regionName + ":" + periodicityName + "'");
		}
		Statistic statistic = periodicity.getStatistic(statisticName);
		if(null == statistic) {
			throw new NoSuchDataException("No such statistic '" + datasetName + ":" + regionName + ":" + periodicityName + ":" + statisticName + "'");
		}

		// The response holds exactly one region, one periodicity and one statistic: the ones just
		// resolved.
		Dataset restDataset = new Dataset();
		restDataset.setDataType(dataset.getDataType());
		restDataset.setId(dataset.getDatasetId());
		restDataset.setName(dataset.getName());
		restDataset.setShortName(dataset.getShortName());
		restDataset.setWorkspace(dataset.getWorkspace());
		Region restRegion = new Region();
		restRegion.setName(association.getVectorDataset().getName());
		restRegion.setId(association.getVectorDataset().getRegionId());
		restDataset.addRegion(restRegion);
		norrania.model.rest.dataset.Periodicity restPeriodicity = new norrania.model.rest.dataset.Periodicity();
		restPeriodicity.setName(periodicity.getPeriodicityDetails().getName());
		restRegion.addPeriodicity(restPeriodicity);
		norrania.model.rest.dataset.Statistic restStatistic = new norrania.model.rest.dataset.Statistic();
		restStatistic.setName(statistic.getStatisticDetails().getName());
		restPeriodicity.addStatistic(restStatistic);

		// Sorting into a TreeSet is what lets the range loops below stop at the first file past
		// the end. Files that compare as equal collapse into one entry.
		TreeSet<PeriodicFile> datasetFiles = new TreeSet<PeriodicFile>(statistic.getFiles());
		// Start and end are taken from the whole file set, not from the filtered coverages, so
		// they stay the same for every kind of query.
		setStartAndEnd(restPeriodicity, restStatistic, datasetFiles);

		// The two sentinels are checked before the general period branches; otherwise "latest" and
		// "all" would be compared as period strings.
		if(null != startPeriod && startPeriod.equals("latest")) {
			// On an empty set, last() throws NoSuchElementException, which reaches the caller. In
			// this branch listCoverages has no effect.
			File lastFile = datasetFiles.last();
			if(null != lastFile) {
				restStatistic.addPeriodicCoverage(new PeriodicCoverage(lastFile.getFileId()));
			}
		} else if(null != startPeriod && startPeriod.equals("all")) {
			if(listCoverages) {
				for(File datasetFile: datasetFiles) {
					restStatistic.addPeriodicCoverage(new PeriodicCoverage(datasetFile.getFileId()));
				}
			}
		} else if(!StringUtils.isEmpty(startPeriod) && !StringUtils.isEmpty(endPeriod)) {
			if(listCoverages) {
				for(PeriodicFile datasetFile: datasetFiles) {
					// Both comparisons use the file's own compareTo against a period string. A
					// negative result means the file lies before that period.
					int startCompare = datasetFile.compareTo(startPeriod);
					int endCompare = datasetFile.compareTo(endPeriod);

					if(startCompare < 0) {
						// Files before the start are skipped rather than ending the loop, because
						// in ascending order later files may still fall in range.
						continue;
					} else if (endCompare > 0) {
						// Ascending order means every later file is also past the end, so the loop
						// can stop here.
						break;
					} else {
						restStatistic.addPeriodicCoverage(new PeriodicCoverage(datasetFile.getFileId()));
					}
				}
			}
		} else if(!StringUtils.isEmpty(startPeriod)) {
			if(listCoverages) {
				for(PeriodicFile datasetFile: datasetFiles) {
					int startCompare = datasetFile.compareTo(startPeriod);

					// Open-ended upper bound: once files reach the start, every remaining file is
					// kept.
					if(startCompare < 0) {
						continue;
					} else {
						restStatistic.addPeriodicCoverage(new PeriodicCoverage(datasetFile.getFileId()));
					}
				}
			}
		} else if(!StringUtils.isEmpty(endPeriod)) {
			if(listCoverages) {
				for(PeriodicFile datasetFile: datasetFiles) {
					int endCompare = datasetFile.compareTo(endPeriod);

					// Open-ended lower bound: files are kept from the first one onward until one
					// passes endPeriod.
					if(endCompare > 0) {
						break;
					} else {
						restStatistic.addPeriodicCoverage(new PeriodicCoverage(datasetFile.getFileId()));
					}
				}
			}
		}

		return restDataset;
	}

	/**
	 * Derives a statistic's start and end from the first and last files in the sorted set. Which
	 * fields are set depends on the statistic's name: "stm" gets none, names starting "mean_" or
	 * "median_" get period numbers without a year plus mean years, and any other name gets period
	 * numbers with years. An empty set sets nothing at all.
	 */
	private void setStartAndEnd(norrania.model.rest.dataset.Periodicity restPeriodicity, norrania.model.rest.dataset.Statistic restStatistic, TreeSet<PeriodicFile> datasetFiles) {
		// Removes a leading run of digits and a hyphen from the periodicity name to get the key
		// the period number is stored under, so "12-day" becomes "day". A name without that prefix
		// is left unchanged.
		String periodName = restPeriodicity.getName().replaceAll("^\\d+-", "");
		// stm, mean and median statistics are handled without a year
		if(datasetFiles.size() > 0 && !restStatistic.getName().equals("stm") && !restStatistic.getName().startsWith("mean_") && !restStatistic.getName().startsWith("median_")) {
			// start is sometimes null
			try {
				// The period number and year are both parsed from the earliest file's name. If a
				// NullPointerException is thrown, the start is left unset and the end is still
				// attempted.
				restStatistic.setStart(periodName, MetadataUtils.periodNumberFromFileName(datasetFiles.first().getFileName(), restPeriodicity.getName()), MetadataUtils.yearFromFileName(datasetFiles.first().getFileName()));
			} catch(NullPointerException e) {
			}
			// end is sometimes null
			try {
				// Same parsing as for start, applied to the latest file in the set.
				restStatistic.setEnd(periodName, MetadataUtils.periodNumberFromFileName(datasetFiles.last().getFileName(), restPeriodicity.getName()), MetadataUtils.yearFromFileName(datasetFiles.last().getFileName()));
			} catch(NullPointerException e) {
			}
		}

		// This condition excludes "stm" without naming it, because "stm" starts with neither
		// prefix.
		if(datasetFiles.size() > 0 && (restStatistic.getName().startsWith("mean_") || restStatistic.getName().startsWith("median_"))) {
			try {
				// The year is passed as null, so a mean or median statistic reports only a period
				// number for its start.
				restStatistic.setStart(periodName, MetadataUtils.periodNumberFromFileName(datasetFiles.first().getFileName(), restPeriodicity.getName()), null);
			} catch(NullPointerException e) {
			}
			try {
				restStatistic.setEnd(periodName, MetadataUtils.periodNumberFromFileName(datasetFiles.last().getFileName(), restPeriodicity.getName()), null);
			} catch(NullPointerException e) {
			}
			// The mean's year range is read only from the first file's name. Unlike the calls
			// above, this one is not wrapped, so any exception from it reaches the caller.
			Integer[] startAndEndYears = MetadataUtils.meanStartYearAndEndYearFromFileName(datasetFiles.first().getFileName());
			restStatistic.setMeanStart(startAndEndYears[0]);
			restStatistic.setMeanEnd(startAndEndYears[1]);
		}
	}

	/**
	 * Resolves dataset, region and periodicity, then describes every statistic of that
	 * periodicity. Each statistic gets its start and end, and its full file list when
	 * listCoverages is set; no period filter is applied.
	 */
	public Dataset getPeriodicity(String datasetName, String regionName, String periodicityName, boolean listCoverages) throws ConfigNotLoadedException, NoSuchDataException {
		PeriodicDataset dataset = periodicDatasetService.findByDatasetId(datasetName);
		if(null == dataset) {
			throw new NoSuchDataException("No such dataset '" + datasetName + "'");
		}
		RegionalVectorDatasetAssociation association = dataset.getRegionalVectorDatasetAssociation(regionName);
		if(null == association) {
			throw new NoSuchDataException("No such region '" + datasetName + ":" + regionName + "'");
		}
		Periodicity periodicity = association.getPeriodicity(periodicityName);
		if(null == periodicity) {
			throw new NoSuchDataException("No such periodicity '" + datasetName + ":" + regionName + ":" + periodicityName + "'");
		}

		Dataset restDataset = new Dataset();
		restDataset.setDataType(dataset.getDataType());
		restDataset.setId(dataset.getDatasetId());
		restDataset.setName(dataset.getName());
		restDataset.setShortName(dataset.getShortName());
		restDataset.setWorkspace(dataset.getWorkspace());
		Region restRegion = new Region();
		restRegion.setName(association.getVectorDataset().getName());
		restRegion.setId(association.getVectorDataset().getRegionId());
		restDataset.addRegion(restRegion);
		norrania.model.rest.dataset.Periodicity restPeriodicity = new norrania.model.rest.dataset.Periodicity();
		restPeriodicity.setName(periodicity.getPeriodicityDetails().getName());
		restRegion.addPeriodicity(restPeriodicity);
		for(Statistic statistic: periodicity.getStatistics()) {
			norrania.model.rest.dataset.Statistic restStatistic = new norrania.model.rest.dataset.Statistic();
			restStatistic.setName(statistic.getStatisticDetails().getName());
			restPeriodicity.addStatistic(restStatistic);

			TreeSet<PeriodicFile> datasetFiles = new TreeSet<PeriodicFile>(statistic.getFiles());
			// This is called once per statistic, so each statistic's start and end come from its
			// own files only.
			setStartAndEnd(restPeriodicity, restStatistic, datasetFiles);

			if(listCoverages) {
				for(File datasetFile: datasetFiles) {
					restStatistic.addPeriodicCoverage(new PeriodicCoverage(datasetFile.getFileId()));
				}
			}
		}

		return restDataset;
	}

	/**
	 * Describes one region with every periodicity and statistic under it. Coverages are named by
	 * file id through setName, and again no period filter is applied.
	 */
	public Dataset getRegion(String datasetName, String regionName, boolean listCoverages) throws ConfigNotLoadedException, NoSuchDataException {
		PeriodicDataset dataset = periodicDatasetService.findByDatasetId(datasetName);
		if(null == dataset) {
			throw new NoSuchDataException("No such dataset '" + datasetName + "'");
		}
		RegionalVectorDatasetAssociation association = dataset.getRegionalVectorDatasetAssociation(regionName);
		if(null == association) {
			throw new NoSuchDataException("No such region '" + datasetName + ":" + regionName + "'");
		}

		Dataset restDataset = new Dataset();
		restDataset.setDataType(dataset.getDataType());
		restDataset.setId(dataset.getDatasetId());
		restDataset.setName(dataset.getName());
		restDataset.setShortName(dataset.getShortName());
		restDataset.setWorkspace(dataset.getWorkspace());
		Region restRegion = new Region();
		restRegion.setName(association.getVectorDataset().getName());
		restRegion.setId(association.getVectorDataset().getRegionId());
		restDataset.addRegion(restRegion);
		for(Periodicity periodicity: association.getPeriodicities()) {
			norrania.model.rest.dataset.Periodicity restPeriodicity = new norrania.model.rest.dataset.Periodicity();
			restPeriodicity.setName(periodicity.getPeriodicityDetails().getName());
			restRegion.addPeriodicity(restPeriodicity);
			for(Statistic statistic: periodicity.getStatistics()) {
				norrania.model.rest.dataset.Statistic restStatistic = new norrania.model.rest.dataset.Statistic();
				restStatistic.setName(statistic.getStatisticDetails().getName());
				restPeriodicity.addStatistic(restStatistic);

				TreeSet<PeriodicFile> datasetFiles = new TreeSet<PeriodicFile>(statistic.getFiles());
				setStartAndEnd(restPeriodicity, restStatistic, datasetFiles);

				if(listCoverages) {
					for(File datasetFile: datasetFiles) {
						PeriodicCoverage restPeriodicCoverage = new PeriodicCoverage();
						restPeriodicCoverage.setName(datasetFile.getFileId());
						restStatistic.addPeriodicCoverage(restPeriodicCoverage);
					}
				}
			}
		}

		return restDataset;
	}

	/**
	 * Describes one dataset with all of its region associations. Each association becomes a Region
	 * holding all of its periodicities and statistics.
	 */
	public Dataset getDataset(String datasetName, boolean listCoverages) throws ConfigNotLoadedException, NoSuchDataException {
		PeriodicDataset dataset = periodicDatasetService.findByDatasetId(datasetName);
		if(null == dataset) {
			throw new NoSuchDataException("No such dataset '" + datasetName + "'");
		}

		Dataset restDataset = new Dataset();
		restDataset.setDataType(dataset.getDataType());
		restDataset.setId(dataset.getDatasetId());
		restDataset.setName(dataset.getName());
		restDataset.setShortName(dataset.getShortName());
		restDataset.setWorkspace(dataset.getWorkspace());
		for(RegionalVectorDatasetAssociation association: dataset.getRegionalVectorDatasetAssociations()) {
			Region restRegion = new Region();
			restRegion.setName(association.getVectorDataset().getName());
			restRegion.setId(association.getVectorDataset().getRegionId());
			restDataset.addRegion(restRegion);
			for(Periodicity periodicity: association.getPeriodicities()) {
				norrania.model.rest.dataset.Periodicity restPeriodicity = new norrania.model.rest.dataset.Periodicity();
				restPeriodicity.setName(periodicity.getPeriodicityDetails().getName());
				restRegion.addPeriodicity(restPeriodicity);
				for(Statistic statistic: periodicity.getStatistics()) {
					norrania.model.rest.dataset.Statistic restStatistic = new norrania.model.rest.dataset.Statistic();
					restStatistic.setName(statistic.getStatisticDetails().getName());
					restPeriodicity.addStatistic(restStatistic);

					TreeSet<PeriodicFile> datasetFiles = new TreeSet<PeriodicFile>(statistic.getFiles());
					setStartAndEnd(restPeriodicity, restStatistic, datasetFiles);

					if(listCoverages) {
						for(File datasetFile: datasetFiles) {
							PeriodicCoverage restPeriodicCoverage = new PeriodicCoverage();
							restPeriodicCoverage.setName(datasetFile.getFileId());
							restStatistic.addPeriodicCoverage(restPeriodicCoverage);
						}
					}
				}
			}
		}

		return restDataset;
	}

	/**
	 * Builds the full description of every dataset returned by findAll, in that order. Each
	 * dataset is added to the list before its regions are filled in, but the same object is being
	 * filled, so the finished list is complete. With no datasets, the list is empty.
	 */
	public List<Dataset> getDatasets(boolean listCoverages) throws ConfigNotLoadedException, NoSuchDataException {
		List<Dataset> restDatasets = new ArrayList<Dataset>();

		for(PeriodicDataset dataset: periodicDatasetService.findAll()) {
			Dataset restDataset = new Dataset();
			restDataset.setDataType(dataset.getDataType());
			restDataset.setId(dataset.getDatasetId());
			restDataset.setName(dataset.getName());
			restDataset.setShortName(dataset.getShortName());
			restDataset.setWorkspace(dataset.getWorkspace());
			restDatasets.add(restDataset);
			for(RegionalVectorDatasetAssociation association: dataset.getRegionalVectorDatasetAssociations()) {
				// The vector dataset supplies the region's display name and its region id.
				VectorDataset regionalVectorDataset = association.getVectorDataset();
				Region restRegion = new Region();
				restRegion.setName(regionalVectorDataset.getName());
				restRegion.setId(regionalVectorDataset.getRegionId());
				restDataset.addRegion(restRegion);
				for(Periodicity periodicity: association.getPeriodicities()) {
					norrania.model.rest.dataset.Periodicity restPeriodicity = new norrania.model.rest.dataset.Periodicity();
					restPeriodicity.setName(periodicity.getPeriodicityDetails().getName());
					restRegion.addPeriodicity(restPeriodicity);
					for(Statistic statistic: periodicity.getStatistics()) {
						norrania.model.rest.dataset.Statistic restStatistic = new norrania.model.rest.dataset.Statistic();
						restStatistic.setName(statistic.getStatisticDetails().getName());
						restPeriodicity.addStatistic(restStatistic);

						TreeSet<PeriodicFile> datasetFiles = new TreeSet<PeriodicFile>(statistic.getFiles());
						setStartAndEnd(restPeriodicity, restStatistic, datasetFiles);

						if(listCoverages) {
							for(File datasetFile: datasetFiles) {
								PeriodicCoverage restPeriodicCoverage = new PeriodicCoverage();
								restPeriodicCoverage.setName(datasetFile.getFileId());
								restStatistic.addPeriodicCoverage(restPeriodicCoverage);
							}
						}
					}
				}
			}
		}

		return restDatasets;
	}

	/**
	 * Returns the whole catalogue as nested maps under "datasets". Datasets are keyed by dataset
	 * id, regions by region id, periodicities by name, and statistics by name, so a repeated key
	 * replaces the earlier entry. The configName argument is not read.
	 */
	public Map<String, Object> getConfig(String configName) throws ConfigNotLoadedException {
		Map<String, Object> configMap = new HashMap<String, Object>();
		Map<String, Object> datasetsMap = new HashMap<String, Object>();
		configMap.put("datasets", datasetsMap);

		for(PeriodicDataset dataset: periodicDatasetService.findAll()) {
			Map<String, Object> datasetMap = new HashMap<String, Object>();
			datasetMap.put("dataType", dataset.getDataType());
			datasetMap.put("name", dataset.getName());
			datasetMap.put("shortName", dataset.getShortName());
			datasetMap.put("workspace", dataset.getWorkspace());
			datasetsMap.put(dataset.getDatasetId(), datasetMap);

			Map<String, Object> regionsMap = new HashMap<String, Object>();
			datasetMap.put("regions", regionsMap);
			for(RegionalVectorDatasetAssociation association: dataset.getRegionalVectorDatasetAssociations()) {
				VectorDataset vectorDataset = association.getVectorDataset();
				Map<String, Object> regionMap = new HashMap<String, Object>();
				// Under "name" the region id is stored, and under "id" the vector dataset's own
				// id.
				regionMap.put("name", vectorDataset.getRegionId());
				regionMap.put("id", vectorDataset.getId());
				regionsMap.put(vectorDataset.getRegionId(), regionMap);

				Map<String, Object> periodicitiesMap = new HashMap<String, Object>();
				regionMap.put("periodicities", periodicitiesMap);
				for(Periodicity periodicity: association.getPeriodicities()) {
					Map<String, Object> periodicityMap = new HashMap<String, Object>();
					periodicitiesMap.put(periodicity.getPeriodicityDetails().getName(), periodicityMap);
					for(Statistic statistic: periodicity.getStatistics()) {
						Map<String, Object> statisticMap = new HashMap<String, Object>();
						periodicityMap.put(statistic.getStatisticDetails().getName(), statisticMap);
						statisticMap.put("name", statistic.getStatisticDetails().getName());
						// Name and units are stored before the file handling, so a statistic with
						// no files still appears with these two entries.
						statisticMap.put("units", statistic.getUnits());

						try {
							// An empty file set makes first() throw NoSuchElementException. That
							// is caught below, so start, end and mean years are all left out.
							TreeSet<PeriodicFile> fileTreeSet = new TreeSet<PeriodicFile>(statistic.getFiles());
							PeriodicFile firstDatasetFile = fileTreeSet.first();
							Map<String, Integer> startMap = new HashMap<String, Integer>();
							startMap.put(periodicity.getPeriodicityDetails().getName().replaceAll("^\\d+-", ""), MetadataUtils.periodNumberFromFileName(firstDatasetFile.getFileName(), periodicity.getPeriodicityDetails().getName()));
							// Here the mean check looks at the parse type "stm" or "tmean",
							// whereas setStartAndEnd checks the statistic name. Both put a null
							// year for means.
							boolean isMean = statistic.getStatisticDetails().getParseType().equals("stm") || statistic.getStatisticDetails().getParseType().equals("tmean");
							if(isMean) {
								startMap.put("year", null);
							} else {
								startMap.put("year", MetadataUtils.yearFromFileName(firstDatasetFile.getFileName()));
							}
							statisticMap.put("start", startMap);

							// If first() succeeded, the set is not empty, so last() cannot throw
							// here.
							File lastDatasetFile = fileTreeSet.last();
							Map<String, Integer> endMap = new HashMap<String, Integer>();
							endMap.put(periodicity.getPeriodicityDetails().getName().replaceAll("^\\d+-", ""), MetadataUtils.periodNumberFromFileName(lastDatasetFile.getFileName(), periodicity.getPeriodicityDetails().getName()));
							if(isMean) {
								endMap.put("year", null);
							} else {
								endMap.put("year", MetadataUtils.yearFromFileName(lastDatasetFile.getFileName()));
							}
							statisticMap.put("end", endMap);

							firstDatasetFile.getStatistic().getStatisticDetails().getName();
							// Only the "tmean" parse type gets meanstart and meanend. Both years
							// come from the first file's name, each wrapped in its own map under
							// "year".
							if(statistic.getStatisticDetails().getParseType().equals("tmean")) {
								Map<String, Integer> meanStartMap = new HashMap<String, Integer>();
								Integer[] startAndEndYears = MetadataUtils.meanStartYearAndEndYearFromFileName(firstDatasetFile.getFileName());
								meanStartMap.put("year", startAndEndYears[0]);
								statisticMap.put("meanstart", meanStartMap);

								Map<String, Integer> meanEndMap = new HashMap<String, Integer>();
								meanEndMap.put("year", startAndEndYears[1]);
								statisticMap.put("meanend", meanEndMap);
							}
						} catch(NoSuchElementException e) {
							// Only the info log marks a statistic with no files. The partial
							// statistic map stays in the result.
							logger.info("No dataset files for " + dataset.getId() + ":" + vectorDataset.getId() + ":" + periodicity.getPeriodicityDetails().getName() + ":" + statistic.getStatisticDetails().getName());
						}
					}
				}
			}
		}

		return configMap;
	}

	public InputStream getGeoTiff(String datasetName, String boundsString, Integer width, Integer height, String geoServerName) {
		// The first entry of the configured gridset list is taken as the SRS. If that list is
		// empty, get(0) throws IndexOutOfBoundsException.
		String srs = appConfig.getGWCDefaultGridsetsToUse().get(0);

		return geoServerRestManager.getGeoTiff(datasetName, boundsString, width, height, geoServerName, srs);
	}

	/**
	 * This overload identifies the coverage by dataset, region, periodicity, statistic and period,
	 * rather than by a dataset name and GeoServer name. It uses the same default SRS.
	 */
	public InputStream getGeoTiff(String datasetName, String regionName, String periodicityName, String statisticName, String periodString, String boundsString, Integer width, Integer height) {
		String srs = appConfig.getGWCDefaultGridsetsToUse().get(0);

		return geoServerRestManager.getGeoTiff(datasetName, regionName, periodicityName, statisticName, periodString, boundsString, width, height, srs);
	}

	/**
	 * Passes a map request for one period of a statistic, with extra layers, on to GeoServer using
	 * the default SRS.
	 */
	public InputStream getMap(String datasetName, String regionName, String periodicityName, String statisticName, String periodString, String boundsString, String layersString, Integer width, Integer height) {
		String srs = appConfig.getGWCDefaultGridsetsToUse().get(0);

		return geoServerRestManager.getMap(datasetName, regionName, periodicityName, statisticName, periodString, boundsString, layersString, width, height, srs);
	}

	/**
	 * This map overload names no dataset: the caller supplies the layers, workspace and GeoServer
	 * directly, and only the SRS comes from configuration.
	 */
	public InputStream getMap(String boundsString, String layersString, Integer width, Integer height, String workspace, String geoServerName) {
		String srs = appConfig.getGWCDefaultGridsetsToUse().get(0);

		return geoServerRestManager.getMap(boundsString, layersString, width, height, workspace, geoServerName, srs);
	}
}
