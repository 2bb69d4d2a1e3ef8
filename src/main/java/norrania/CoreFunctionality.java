/*
 * Provides the per-file GeoServer and stats-queue steps the engine loop calls, plus removal and
 * layer rebuilding for periodic, ancillary and vector files. doGeoserverTask checks that the file
 * is on disk, publishes it when the shared coverage name inventory lacks its name, and can
 * republish when the layer's default style differs. queueProcessingTask decides for each zonal
 * statistic type and vector file whether a StatsJob goes onto the processing queue. Publishing
 * adds names to the inventory and most removals take them out again, so later cycles skip names
 * already published. Each createOrReplaceGeoServerLayer removes any existing store and tile layer
 * first and adds new ones only when both removals succeeded and the style exists.
 */
package norrania;

import com.google.common.collect.Lists;

import norrania.config.AppConfig;
import norrania.geoserver.GeoServerRestManager;
import norrania.model.Periodicity;
import norrania.model.RegionalVectorDatasetAssociation;
import norrania.model.Statistic;
import norrania.model.StatsJob;
import norrania.model.SupportedFormat;
import norrania.model.ZonalStatisticType;
import norrania.model.dataset.AncillaryDataset;
import norrania.model.dataset.PeriodicDataset;
import norrania.model.dataset.VectorDataset;
import norrania.model.file.AncillaryFile;
import norrania.model.file.PeriodicFile;
import norrania.model.file.VectorFile;
import norrania.persistence.DataUpdaterDao;
import norrania.persistence.StoreMetadataRepository;
import norrania.persistence.SupportedFormatRepository;
import norrania.queue.StatsProcessingQueue;
import norrania.service.AncillaryDatasetService;
import norrania.service.PeriodicDatasetService;
import norrania.service.PeriodicFileService;
import norrania.service.QueueManagerService;
import norrania.service.StatsJobService;
import norrania.service.VectorDatasetService;
import norrania.service.VectorFileService;
import norrania.service.ZonalStatisticTypeService;
import norrania.util.ConfigXml2Db;
import norrania.util.NorraNiaConfigurationInitializer;
import norrania.util.MetadataMigrator;

import it.geosolutions.geoserver.rest.decoder.RESTLayer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 
 * Contains simple core-engine functions that are called by CoreEngine.java and others. 
 * 
 *
 */
@Component
public class CoreFunctionality {
	Logger logger = Logger.getLogger(NorraNiaConfiguration.class.getName());
	@Autowired
	AppConfig appConfig;
	@Autowired
	NorraNiaConfigurationInitializer norraNiaConfigurationInitializer;
	@Autowired
	private DataUpdaterDao dataUpdaterDao;
	@Autowired
	private ConfigXml2Db configXml2Db;

	@Autowired
	private CoverageNameInventory coverageNameInventory;

	@Autowired
	private AncillaryDatasetService ancillaryDatasetService;

	@Autowired
	private VectorDatasetService vectorDatasetService;

	@Autowired
	private PeriodicDatasetService periodicDatasetService;

	@Autowired
	private PeriodicFileService periodicFileService;

	@Autowired
	private StatsJobService statsJobService;

	@Autowired
	private StatsProcessingQueue statsProcessingQueue;

	@Autowired
	private GeoServerRestManager geoServerRestManager;
	@Autowired
	private QueueManagerService queueManagerService;
	@Autowired
	private StoreMetadataRepository storeMetadataRepository;
	@Autowired
	SupportedFormatRepository supportedFormatRepository;
	@Autowired
	private VectorFileService vectorFileService;
	@Autowired
	ZonalStatisticTypeService zonalStatisticTypeService;
	@Autowired
	MetadataMigrator metadataMigrator;
	  
	
	@PostConstruct
	private void init() {
		
		// Sets up the shared name inventory when this bean is constructed, ahead of the nameExists
		// checks in doGeoserverTask.
		coverageNameInventory.init();
				
	}
	
	/**
	 * Called on the engine's worker threads, so several calls for files of the same statistic can
	 * run at once; the disk path is the statistic's directory plus the file name.
	 */
	public void doGeoserverTask(PeriodicFile periodicFile, Statistic statistic) {
		RegionalVectorDatasetAssociation regionalVectorDatasetAssociation = statistic.getPeriodicity()
				.getRegionalVectorDatasetAssociation();
		PeriodicDataset periodicDataset = regionalVectorDatasetAssociation.getPeriodicDataset();

		String filePath = statistic.getDirectoryPath() + "/" + periodicFile.getFileName();
		File diskFile = new File(filePath);

		String workspace = periodicDataset.getWorkspace();
		String geoServerName = periodicFile.getName();
		
		// --------------------------------------------------
		// Geoserver legacy support - does file exist?
		// --------------------------------------------------
		if (!diskFile.exists()) {
			// For a missing file, any GeoServer store and inventory name under this file's name
			// are removed when online, so a later cycle can publish again once the file is back;
			// no publishing happens either way.
			logger.severe("Missing periodic file: " + filePath);
			
			// Geoserver legacy sync - remove possible offending name from GeoServer and inventory.
			if (!appConfig.isOfflineOperation() && !statistic.isOffline()) {// if Geoserver needs to be worked with.

				geoServerRestManager.removeCoverageStore(workspace, geoServerName);
				coverageNameInventory.removeGeoServerName(workspace, geoServerName);
			}
			
			return;
		}
		String style = periodicFile.getStatistic().getStyle();

		// ----------------------------------------------------------------
		// Geoserver legacy support - copy style and update GeoServer name
		// ----------------------------------------------------------------
		if (!appConfig.isOfflineOperation() && !statistic.isOffline() && !coverageNameInventory.nameExists(workspace, geoServerName)) {

			// Publishes only when the name is absent; the name is added after the call whatever
			// its outcome, since createOrReplaceGeoServerLayer returns nothing and logs its own
			// failures, so the file is not republished on later cycles while the name stays.
			createOrReplaceGeoServerLayer(periodicFile);
			coverageNameInventory.addGeoServerName(workspace, geoServerName);
		}
		

		
		
		// Style comparison runs only when enabled in config and needs a live layer; a null layer
		// skips it.
		if (!appConfig.isOfflineOperation() && !statistic.isOffline() && appConfig.isCheckStylesOnLoad()) {
			// check style
			RESTLayer restLayer = geoServerRestManager.getLayer(workspace, geoServerName);
			if (restLayer != null) {
				// Republishes when GeoServer's default style differs from the style read from the
				// file's statistic, after setting that style on the passed statistic.
				if (!restLayer.getDefaultStyle().equals(style)) {
					statistic.setStyle(style);
					createOrReplaceGeoServerLayer(periodicFile);
				}
			}
		}
	}
	
	/**
	 * Queues work only for statistics whose purpose is zonal-stats, once per zonal type and vector
	 * file pair; e.g. 2 types and 3 vector files give 6 checks.
	 */
	public void queueProcessingTask(PeriodicFile periodicFile, Statistic statistic) {
		RegionalVectorDatasetAssociation regionalVectorDatasetAssociation = statistic.getPeriodicity()
				.getRegionalVectorDatasetAssociation();
		PeriodicDataset periodicDataset = regionalVectorDatasetAssociation.getPeriodicDataset();
		String workspace = periodicDataset.getWorkspace();
		String geoServerName = periodicFile.getName();

		String filePath = statistic.getDirectoryPath() + "/" + periodicFile.getFileName();
		File diskFile = new File(filePath);

		// --------------------------------------------------
		// Geoserver legacy support - does file exist?
		// --------------------------------------------------
		if (!diskFile.exists()) {
			// A missing file queues nothing; unlike doGeoserverTask it does not touch GeoServer.
			logger.severe("Missing periodic file: " + filePath);
			return;
		}

		// -----------------------------------------------------------------
		// Queue processing task
		// -----------------------------------------------------------------
		if ("zonal-stats".equals(statistic.getPurpose())) {
			for (ZonalStatisticType zonalStatisticType : statistic.getZonalStatisticTypes()) {
				for (VectorFile vectorFile : regionalVectorDatasetAssociation.getVectorFiles()) {

					// An existing job is requeued only when its completion time is earlier than
					// the file's modification time; e.g. completed at 1,000,000 ms and modified at
					// 1,500,000 ms means it is queued again.
					StatsJob statsJob = statsJobService.getStatsJob(periodicFile, vectorFile, zonalStatisticType);
					boolean shouldCalculate = false;
					if (statsJob != null) {
						// check modified time
						long completedTimeMillisecondsSinceJan1_1970 = statsJob.getCompleted().getTime();
						long fileLastModifiedMillsecondsSinceJan1_1970 = diskFile.lastModified();
						if (completedTimeMillisecondsSinceJan1_1970 < fileLastModifiedMillsecondsSinceJan1_1970) {
							logger.info(
									"G4REPROCESSING: adding to queue because file is newer: completedTime(ms): "
											+ completedTimeMillisecondsSinceJan1_1970 + " modifiedTime(ms):"
											+ fileLastModifiedMillsecondsSinceJan1_1970 + " " + filePath + " "
											+ vectorFile.getFileName());
							shouldCalculate = true;
						}
					} else {
						// With no stored job, one is created and queued only when the same job is
						// not already queued or running, so repeated cycles do not add duplicates.
						if (!statsJobService.jobIsInQueueOrPython(periodicFile, vectorFile, zonalStatisticType)) {

							logger.info(
									"G4PROCESSING: adding to queue because file hasnt been processed: " + filePath
											+ " " + vectorFile.getFileName());
							statsJob = statsJobService.getOrCreateStatsJob(periodicFile, vectorFile, zonalStatisticType);
							shouldCalculate = true;
						}
					}

					// Push to processing queue.
					if (shouldCalculate) {
						statsProcessingQueue.add(statsJob);
					}
				} // end of for each vector file

			}
		}
	}

	public void processStatistic(Statistic statistic)
	{
		
	}

	/**
	 * Unlike queueProcessingTask, this neither checks the file on disk nor compares completion
	 * times: every zonal type and vector file pair not already queued or running gets a job
	 * created or fetched and queued.
	 */
	public void calculateStatistics(PeriodicFile periodicFile) {
		if (!periodicFile.getStatistic().getPurpose().equals("zonal-stats"))
			return;

		for (ZonalStatisticType zonalStatisticType : periodicFile.getStatistic().getZonalStatisticTypes()) {
			for (VectorFile vectorFile : periodicFile.getStatistic().getPeriodicity()
						.getRegionalVectorDatasetAssociation().getVectorFiles()) {
				if (statsJobService.jobIsInQueueOrPython(periodicFile, vectorFile, zonalStatisticType))
					continue;
				StatsJob statsJob = statsJobService.getOrCreateStatsJob(periodicFile, vectorFile, zonalStatisticType);
				statsProcessingQueue.add(statsJob);
				
			}
		}
		
	}

	public void removeFilesFromGeoServer(Periodicity periodicity) {
		for (Statistic statistic : periodicity.getStatistics()) {
			removeFilesFromGeoServer(statistic);
		}
	}
	
	public void removeFilesFromGeoServer(Statistic statistic) {

		// Iterates over a copy of the statistic's file list and removes each store and inventory
		// entry by the file's name.
		for (PeriodicFile periodicFile : new ArrayList<PeriodicFile>(statistic.getFiles())) {
			String workspace = statistic.getPeriodicity().getRegionalVectorDatasetAssociation().getPeriodicDataset()
					.getWorkspace();
			String name = periodicFile.getName();
			geoServerRestManager.removeCoverageStore(workspace, name);
			coverageNameInventory.removeGeoServerName(workspace, name);
		}
		
	}

	/**
	 * Removes stores by file id only; the name inventory is left unchanged for ancillary files.
	 */
	public void removeFilesFromGeoServer(AncillaryDataset ancillaryDataset) {

		for (AncillaryFile ancillaryFile : ancillaryDataset.getFiles()) {
			geoServerRestManager.removeCoverageStore(ancillaryDataset.getWorkspace(), ancillaryFile.getFileId());
		}
	}
	
	public void removeFileFromGeoServer(AncillaryFile ancillaryFile) {
       geoServerRestManager.removeCoverageStore(ancillaryFile.getDataset().getWorkspace(), ancillaryFile.getFileId());
	}
	
	public void removeFileFromGeoServer(PeriodicFile periodicFile) {	
		String workspace = periodicFile.getStatistic().getPeriodicity().getRegionalVectorDatasetAssociation()
				.getPeriodicDataset().getWorkspace();
		// Uses the file id as the store and inventory name, whereas the statistic-wide removal
		// uses getName.
		String name = periodicFile.getFileId();
		geoServerRestManager.removeCoverageStore(workspace, name);
		coverageNameInventory.removeGeoServerName(workspace, name);
	}
	
	public void removeFilesFromGeoServer(VectorDataset vectorDataset) {
		for (VectorFile vectorFile : vectorDataset.getFiles()) {
			removeFileFromGeoServer(vectorFile);
		}
		
	}

	public void removeFileFromGeoServer(VectorFile vectorFile) {	
		// The feature is removed by file id but the inventory entry by getName.
		geoServerRestManager.removeFeature(vectorFile.getDataset().getWorkspace(), vectorFile.getFileId());
		coverageNameInventory.removeGeoServerName(vectorFile.getDataset().getWorkspace(), vectorFile.getName());
	}
	
	
	/**
	 * Both removal flags start true so a feature or tile layer that does not exist counts as
	 * removed; the add flags start false, so a failed removal also triggers the failure log below.
	 */
	public void createOrReplaceGeoServerLayer(VectorFile vectorFile) {
		VectorDataset vectorDataset = vectorFile.getDataset();

		String workspace = vectorDataset.getWorkspace();
		String layerName = vectorFile.getFileId();
		String path = vectorFile.getFilePath(); // on-disk file name
		String style = vectorFile.getStyle();
		String crs = vectorDataset.getCrs();
		boolean remCov = true;
		boolean remTileLyr = true;
		boolean addLyr = false;
		boolean addTileLyr = false;

		// check if feature exists and remove.
		if (geoServerRestManager.dataStoreExists(workspace, layerName)) {
			remCov = geoServerRestManager.removeFeature(workspace, layerName);
		}

		// check if tile layer exists and remove.
		if (geoServerRestManager.layerGWCExists(workspace, layerName)) {
			remTileLyr = geoServerRestManager.removeTileLayer(workspace, layerName);
		}

		// finally check if style exists and add feature and tile layer.
		if (geoServerRestManager.styleExists(style)) {
			if (remCov && remTileLyr) {
				// The file id is passed as both names of the new feature.
				addLyr = geoServerRestManager.createFeature(workspace, layerName, layerName, path, crs, style);
				addTileLyr = geoServerRestManager.addTileLayer(workspace, layerName);
			}

			if (!(addLyr && addTileLyr)) {
				logger.severe("Failed syncing vector file to GeoServer: " + vectorFile);
			}
		} else {
			logger.severe("GeoServer missing style: " + style);
		}

	}

	/**
	 * Exceptions are caught and logged here, so callers such as doGeoserverTask never see them; if
	 * addGeoTiff returns false nothing further runs and nothing is logged.
	 */
	public void createOrReplaceGeoServerLayer(PeriodicFile periodicFile) {
		PeriodicDataset periodicDataset = periodicFile.getStatistic().getPeriodicity()
				.getRegionalVectorDatasetAssociation().getPeriodicDataset();

		String workspace = periodicDataset.getWorkspace();
		String layerName = periodicFile.getFileId();
		String path = periodicFile.getFilePath(); // on-disk name.
		String style = periodicFile.getStyle();
		String crs = periodicDataset.getCrs();
		boolean remCov = true;
		boolean remTileLyr = true;

		try {
			// check if coverage exists and remove.
			if (geoServerRestManager.coverageExists(workspace, layerName)) {
				remCov = geoServerRestManager.removeCoverageStore(workspace, layerName);
			}

			// check if tile layer exists and remove
			if (geoServerRestManager.layerGWCExists(workspace, layerName)) {
				remTileLyr = geoServerRestManager.removeTileLayer(workspace, layerName);
			}

			// finally check if style exists and add GeoTiff with style and supported formats.
			if (geoServerRestManager.styleExists(style)) {
				if (remCov && remTileLyr) {

					boolean addGTiff = geoServerRestManager.addGeoTiff(workspace, layerName, path, style, crs);
					if(addGTiff) {
						boolean styleOk = geoServerRestManager.updateLayerStyle(workspace,layerName, style);
						// The supported format names are read from the repository on every call
						// and attached to the new coverage.
						boolean formatOk = geoServerRestManager.addSupportedFormatsToCoverage(workspace, layerName,
								Lists.newArrayList(supportedFormatRepository.findAll()).stream()
								.map(SupportedFormat::getName).collect(Collectors.toList()));
						if (!(styleOk && formatOk)) {
							logger.severe("Failed syncing periodic file to GeoServer: " + periodicFile);
						}
					}
				}

			} else {
				logger.severe("GeoServer missing style: " + style);
			}
		} catch (Exception e) {
			logger.severe(e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * The disk path is built from the dataset directory plus the file name rather than from a
	 * stored file path.
	 */
	public void createOrReplaceGeoServerLayer(AncillaryFile ancillaryFile) {
		AncillaryDataset ancillaryDataset = ancillaryFile.getDataset();

		String workspace = ancillaryDataset.getWorkspace();
		String filePath = ancillaryDataset.getDirectoryPath() + "/" + ancillaryFile.getFileName();
		String layerName = ancillaryFile.getFileId();
		String style = ancillaryFile.getStyle();
		String crs = ancillaryDataset.getCrs();
		boolean remCov = true;
		boolean remTileLyr = true;

		try {
			// check if coverage exists and remove.
			if (geoServerRestManager.coverageExists(workspace, layerName)) {
				remCov = geoServerRestManager.removeCoverageStore(workspace, layerName);
			}

			// check if tile layer exists and remove
			if (geoServerRestManager.layerGWCExists(workspace, layerName)) {
				remTileLyr = geoServerRestManager.removeTileLayer(workspace, layerName);
			}

			// finally check if style exists and add GeoTiff with style and supported formats.
			if (geoServerRestManager.styleExists(style)) {
				if (remCov && remTileLyr) {

					boolean addGTiff = geoServerRestManager.addGeoTiff(workspace, layerName, filePath, style, crs);
					if(addGTiff) {
						boolean styleOk = geoServerRestManager.updateLayerStyle(workspace,layerName, style);
						boolean formatOk = geoServerRestManager.addSupportedFormatsToCoverage(workspace, layerName,
								Lists.newArrayList(supportedFormatRepository.findAll()).stream()
								.map(SupportedFormat::getName).collect(Collectors.toList()));
						if (!(styleOk && formatOk)) {
							logger.severe("Failed syncing ancillary file to GeoServer: " + ancillaryFile);
						}
					}
				}

			} else {
				logger.severe("GeoServer missing style: " + style);
			}
		} catch (IOException e) {
			logger.severe(e.getMessage());
			e.printStackTrace();
		}
	}
}
