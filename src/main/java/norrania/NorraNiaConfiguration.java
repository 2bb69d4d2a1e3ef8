/*
 * Runs the application's startup sequence once Spring has built the bean and injected its fields.
 * It checks the Python executable and stats script, then runs the configuration initializer. After
 * that it uploads SLD styles and recreates missing GeoServer layers for ancillary and vector files
 * on disk. Optional flags add a zonal statistic column, migrate store metadata and consolidate
 * vector dataset names. It then resets the supported format table and starts the core engine last.
 * GeoServer calls are skipped in offline mode. It also offers a background thread that repeatedly
 * pushes a format list onto every periodic file's coverage, and a helper that turns a disk file
 * into a named PeriodicFile.
 */
package norrania;

import norrania.config.AppConfig;
import norrania.filesystem.FileSystemScanner;
import norrania.geoserver.GeoServerRestManager;
import norrania.model.Periodicity;
import norrania.model.RegionalVectorDatasetAssociation;
import norrania.model.Statistic;
import norrania.model.SupportedFormat;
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

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.logging.Logger;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.zalvivio.datamanager.util.MetadataUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class NorraNiaConfiguration {

    Logger logger = Logger.getLogger(NorraNiaConfiguration.class.getName());

    @Autowired
    AppConfig appConfig;
    @Autowired
    CoreFunctionality coreFunctionality;
    @Autowired
    CoreEngine coreEngine;
    @Autowired
    NorraNiaConfigurationInitializer norraNiaConfigurationInitializer;
    @Autowired
    private DataUpdaterDao dataUpdaterDao;
    @Autowired
    private ConfigXml2Db configXml2Db;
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
    FileSystemScanner fileSystemScanner;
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
    @Autowired
    private CoverageNameInventory coverageNameInventory;

    /**
     * At most one such thread is tracked. It is replaced and cleared only while holding this
     * instance's lock.
     */
    private Thread updateSupportedFormatsThread;
    /**
     * Null until init runs.
     */
    private Date startTime;

    /**
     * Loads GEO-Engine configuration
     * Adds layers to GeoServer
     * Loads all known state into memory
     */
    @PostConstruct
    private void init()
    {

        // Recorded before any check, so it marks when startup began rather than when it finished.
        startTime = new Date();

        try {
            // Runs the configured interpreter with "-V" and waits for it. A non-zero exit or a
            // launch failure is only logged, and startup carries on.
            ProcessBuilder pb = new ProcessBuilder(appConfig.getPythonPath(), "-V");
            Process process = pb.start();
            int errCode = process.waitFor();
            if (errCode != 0) {
                logger.severe("Python test returned with errors. Verify Python is installed and working properly.");
            } else {
                logger.info("Found working Python executable at " + appConfig.getPythonPath());
            }
        } catch (InterruptedException | IOException e) {
            logger.severe("Python test failed. Check your Python path configuration in application.properties.");
            e.printStackTrace();
        }

        // Script path is the configured directory and file name joined with "/". A missing script
        // is logged as severe but does not stop startup.
        final String pythonScriptPath = appConfig.getRasterStatsScriptDirectory() + "/" +
                appConfig.getRasterStatsScriptFileName();
        if (new File(pythonScriptPath).exists()) {
            logger.info("Found Python stats script at " + pythonScriptPath);
        } else {
            logger.severe("Could not locate Python stats script. Check your stats script directory and " +
                    "script filename properties in application.properties");
        }

        // Runs after the environment checks and before any dataset is read from the services
        // below.
        norraNiaConfigurationInitializer.init();

        if (!appConfig.isOfflineOperation()) {
            String stylesDir = appConfig.getStylesDir();
            if (stylesDir != null) {
                File stylesDirFile = new File(stylesDir);
                if (stylesDirFile.exists()) {
                    // Keeps only names ending in ".sld", matched case-sensitively.
                    File[] styleFiles = stylesDirFile.listFiles(new FilenameFilter() {
                        @Override
                        public boolean accept(File dir, String name) {
                            return name.endsWith(".sld");
                        }
                    });
                    try {
                        // Sorting by path uploads styles in file name order. Any exception from
                        // the sort is ignored and the upload loop still runs.
                        Arrays.sort(styleFiles);
                    } catch (Exception e) {}
                    for (File styleFile : styleFiles) {
                        geoServerRestManager.addStyleToGeoServer(styleFile.getAbsolutePath());
                    }
                }
            }
        }

        List<AncillaryDataset> ancillaryDatasets = ancillaryDatasetService.findAll();

        for (AncillaryDataset ancillaryDataset : ancillaryDatasets) {
            for (AncillaryFile ancillaryFile : ancillaryDataset.getFiles()) {
                // The disk path is the dataset directory plus "/" plus the file name. A missing
                // file is only logged, and no layer is created for it.
                String filePath = ancillaryFile.getDataset().getDirectoryPath() + "/" + ancillaryFile.getFileName();
                File diskFile = new File(filePath);
                if (!diskFile.exists()) {
                    logger.severe("Missing ancillary file: " + filePath);
                } else {
                    if (!appConfig.isOfflineOperation()) {
                        String workspace = ancillaryDataset.getWorkspace();
                        String layerName = ancillaryFile.getFileId();
                        // A layer is created only when the coverage is absent, so a restart does
                        // not replace existing layers.
                        if (!geoServerRestManager.coverageExists(workspace, layerName)) {
                            coreFunctionality.createOrReplaceGeoServerLayer(ancillaryFile);
                        }
                    }
                }
            }
        }

        List<VectorDataset> vectorDatasets = vectorDatasetService.findAll();

        for (VectorDataset vectorDataset : vectorDatasets) {

            for (VectorFile vectorFile : vectorDataset.getFiles()) {
                String filePath = vectorFile.getDataset().getDirectoryPath() + "/" + vectorFile.getFileName();
                File diskFile = new File(filePath);
                if (!diskFile.exists()) {
                    logger.severe("Missing vector file: " + filePath);
                } else {
                    if (!appConfig.isOfflineOperation()) {
                        // Existence is checked using the file id as the data store name, while the
                        // name cache records the file's name.
                        String fname = vectorFile.getName();
                        String workspace = vectorDataset.getWorkspace();
                        if (!geoServerRestManager.dataStoreExists(vectorDataset.getWorkspace(), vectorFile.getFileId())) {
                            coreFunctionality.createOrReplaceGeoServerLayer(vectorFile);
                            coverageNameInventory.addGeoServerName(workspace, fname);
                        }
                    }
                }
            }
        }

        List<PeriodicDataset> periodicDatasets = periodicDatasetService.findAll();
        if(appConfig.isAddZonalStatisticTypeColumns()){
            for(PeriodicDataset periodicDataset : periodicDatasets){
                for (RegionalVectorDatasetAssociation regionalVectorDatasetAssociation : periodicDataset.getRegionalVectorDatasetAssociations()){
                    for(Periodicity periodicity : regionalVectorDatasetAssociation.getPeriodicities()){
                        for (Statistic statistic : periodicity.getStatistics()){
                            for (VectorFile vectorFile : regionalVectorDatasetAssociation.getVectorFiles()) {
                                // The table name joins the dataset id, region id, periodicity
                                // name, statistic name and vector file id with "_". For example,
                                // "ndvi-1", "eu", "monthly", "mean", "r-2" gives
                                // "ndvi-1_eu_monthly_mean_r-2". The loops visit each vector file
                                // once per periodicity and statistic.
                                String tableName = periodicDataset.getDatasetId() + "_" +
                                        vectorFile.getDataset().getRegionId()  + "_" +
                                        periodicity.getPeriodicityDetails().getName() + "_" +
                                        statistic.getStatisticDetails().getName() + "_" +
                                        vectorFile.getFileId();
                                // Hyphens become underscores, so the example becomes
                                // "ndvi_1_eu_monthly_mean_r_2".
                                tableName = tableName.replaceAll("\\-", "_");
                                // Adds a VARCHAR(64) zonal_statistic_type column, then fills it
                                // with "mean".
                                dataUpdaterDao.addColumn(tableName, "zonal_statistic_type", "VARCHAR(64)", "id");
                                dataUpdaterDao.populateColumn(tableName, "zonal_statistic_type", "mean", false);
                            }
                        }
                    }
                }
            }
        }

        if (appConfig.isMigrateStoreMetadata()) {
            metadataMigrator.migrate();
        }

        if (appConfig.isConsolidateVectorDatasetNames()) {
            logger.info("Consolidating names for vector datasets.");
            for (VectorDataset vectorDataset : vectorDatasetService.findAll()) {
                // Skips datasets whose workspace, region id and dataset id are already all equal.
                if (vectorDataset.getWorkspace().equals(vectorDataset.getRegionId()) &&
                        vectorDataset.getWorkspace().equals(vectorDataset.getDatasetId()) &&
                        vectorDataset.getDatasetId().equals(vectorDataset.getRegionId())) {
                    continue;
                }
                logger.info("Consolidating names for '" + vectorDataset.getDatasetId() + "' -> '" + vectorDataset.getRegionId() + "'.");
                boolean allStoresAdded = true;
                for (VectorFile vectorFile : vectorDataset.getFiles()) {
                    // Each store is first created under the region id workspace, and the old store
                    // is removed only after that succeeds, so a failed create leaves the old store
                    // in place.
                    boolean storeAdded = geoServerRestManager.createFeature(vectorDataset.getRegionId(), vectorFile.getFileId(), vectorFile.getFileId(), vectorFile.getFilePath(), vectorDataset.getCrs(), vectorFile.getStyle());
                    if (storeAdded) {
                        logger.info("Added new store '" + vectorDataset.getRegionId() + ":" + vectorFile.getFileId() + "' to GeoServer.");
                        geoServerRestManager.removeFeature(vectorDataset.getWorkspace(), vectorFile.getFileId());
                        logger.info("Removed old store '" + vectorDataset.getDatasetId() + ":" + vectorFile.getFileId() + "' from GeoServer.");
                    } else {
                        logger.info("Failed to add new store '" + vectorDataset.getRegionId() + ":" + vectorFile.getFileId() + "' to GeoServer.");
                        allStoresAdded = false;
                    }
                }
                // If any file failed, the old workspace and ids are kept. Stores that were already
                // moved stay under the new workspace.
                if (!allStoresAdded) {
                    logger.info("Kept workspace '" + vectorDataset.getWorkspace() + "' and the names of '" + vectorDataset.getDatasetId() + "'.");
                    continue;
                }
                // The old workspace is removed only when every file moved. Then both the dataset
                // id and the workspace are set to the region id and saved.
                geoServerRestManager.removeWorkspace(vectorDataset.getWorkspace());
                logger.info("Removed workspace '" + vectorDataset.getWorkspace() + "' from GeoServer.");
                vectorDataset.setDatasetId(vectorDataset.getRegionId());
                vectorDataset.setWorkspace(vectorDataset.getRegionId());
                // The returned entity is used afterwards, so the log shows the persisted id.
                vectorDataset = vectorDatasetService.save(vectorDataset);
                logger.info("Updated vector dataset id to '" + vectorDataset.getDatasetId() + "'.");
            }
        }

        // The format table is rewritten on every startup.
        addAllToSupportedFormats();

        // Starts only after every step above has finished.
        coreEngine.startEngine();

    }

    /**
     * Deletes every row and then saves the eight fixed names below, so afterwards the table holds
     * exactly these formats.
     */
    public void addAllToSupportedFormats() {

        List<String> formats = new ArrayList<>();

        formats.add("ARCGRID");
        formats.add("GEOTIFF");
        formats.add("GIF");
        formats.add("GTOPO30");
        formats.add("IMAGEMOSAIC");
        formats.add("JPEG");
        formats.add("PNG");
        formats.add("TIFF");

        supportedFormatRepository.deleteAll();
        for (String supportedFormat : formats) {
            supportedFormatRepository.save(new SupportedFormat(supportedFormat));
        }

    }

    public Date getStartTime() {
        return startTime;
    }


    /**
     * Synchronized so that interrupting and replacing the tracked thread cannot interleave with
     * another caller or with the old thread's cleanup. Interrupting only sets a flag. The old
     * thread checks it once per full pass, so it may finish its current pass first.
     */
    public synchronized void setSupportedFormats(final List<String> supportedFormats) {

        if (updateSupportedFormatsThread != null) {
            updateSupportedFormatsThread.interrupt();
        }

        updateSupportedFormatsThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Lowest priority, because the loop repeats over all datasets until interrupted.
                Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
                while (!Thread.currentThread().isInterrupted()) {
                    List<PeriodicDataset> periodicDatasets = periodicDatasetService.findAll();
                    for (PeriodicDataset periodicDataset : periodicDatasets) {
                        for (RegionalVectorDatasetAssociation association : periodicDataset.getRegionalVectorDatasetAssociations()) {
                            for (Periodicity periodicity : association.getPeriodicities()) {
                                for (Statistic statistic : periodicity.getStatistics()) {
                                    for (PeriodicFile periodicFile : statistic.getFiles()) {
                                        try {
                                            geoServerRestManager.addSupportedFormatsToCoverage(periodicDataset.getWorkspace(), periodicFile.getName(), supportedFormats);
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Clears the field only if it still points to this thread, so an old thread that
                // exits late does not erase its replacement.
                synchronized (NorraNiaConfiguration.this) {
                    if (updateSupportedFormatsThread == Thread.currentThread()) {
                        updateSupportedFormatsThread = null;
                    }
                }
            }
        });
        updateSupportedFormatsThread.start();


    }

    /**
     * Builds a periodic file entry for the given disk file and attaches it to the statistic.
     *
     * @param statistic
     * @param diskFile
     */
    public PeriodicFile addPeriodicFileToStatistic(Statistic statistic, File diskFile) {

        Periodicity periodicity = statistic.getPeriodicity();
        PeriodicDataset dataset = periodicity.getRegionalVectorDatasetAssociation().getPeriodicDataset();
        // The region id comes from the association's vector dataset, while the workspace comes
        // from the periodic dataset.
        String regionId = statistic.getPeriodicity().getRegionalVectorDatasetAssociation().getVectorDataset().getRegionId();

        String yearString = null;
        String statisticName = statistic.getStatisticDetails().getName();

        // Any statistic name containing "mean" or "median" uses a year range from the first two
        // array elements. For example, 2001 and 2010 give "2001-2010". "stm" gets no year, and
        // every other name uses a single year.
        if (statisticName.contains("mean") || statisticName.contains("median")) {
            Integer[] startAndEndYear = MetadataUtils.meanStartYearAndEndYearFromFileName(diskFile.getName());
            yearString = startAndEndYear[0] + "-" + startAndEndYear[1];
        } else if (statisticName.equals("stm")) {
            yearString = "";
        } else {
            yearString = MetadataUtils.yearFromFileName(diskFile.getName()).toString();
        }

        // The year is appended after "-" only when non-empty. For example, period 3 with
        // "2001-2010" gives "3-2001-2010", and with "stm" gives just "3".
        String periodString = MetadataUtils.periodNumberFromFileName(diskFile.getName(), periodicity.getPeriodicityDetails().getName()) +
                (!StringUtils.isEmpty(yearString) ? "-" + yearString : "");

        PeriodicFile periodicFile = new PeriodicFile();
        periodicFile.setFileName(diskFile.getName());
        periodicFile.setLastModified(diskFile.lastModified());
        // The same computed name serves as both the file's name and its file id.
        String geoServerName = MetadataUtils.calculateGeoServerName(dataset.getWorkspace(), regionId, statistic.getPeriodicity().getPeriodicityDetails().getName(), statistic.getUnits(), statisticName, periodString);
        periodicFile.setName(geoServerName);
        periodicFile.setFileId(geoServerName);
        periodicFile.setStatistic(statistic);
        periodicFile.setStyle(statistic.getStyle());
        // Links the file to the statistic in memory only; no repository call is made here.
        statistic.addFile(periodicFile);
        return periodicFile;

    }

}
