/*
 * Imports an XML configuration file into the application's database at startup, when the
 * configuration enables it. The parsed root element goes through a fixed sequence. Supported
 * formats are replaced, contact info is pushed to GeoServer, and then every dataset element is
 * visited twice: first as a file-based raster or vector dataset, then as a periodic dataset.
 * Periodic datasets are built as a tree of regions, periodicities, statistics and files found on
 * disk, and each region is linked to a vector dataset saved earlier in the same run or synthesized
 * on demand. Lookup rows such as periodicity details, statistic details and zonal statistic types
 * are fetched by name or created on first use.
 */
package norrania.util;

import com.google.common.base.Joiner;

import norrania.config.AppConfig;
import norrania.geoserver.GeoServerRestManager;
import norrania.model.DataType;
import norrania.model.ExcludeRange;
import norrania.model.FileType;
import norrania.model.Periodicity;
import norrania.model.PeriodicityDetails;
import norrania.model.RegionalVectorDatasetAssociation;
import norrania.model.Season;
import norrania.model.Statistic;
import norrania.model.StatisticDetails;
import norrania.model.SupportedFormat;
import norrania.model.ZonalStatisticType;
import norrania.model.dataset.AncillaryDataset;
import norrania.model.dataset.Dataset;
import norrania.model.dataset.PeriodicDataset;
import norrania.model.dataset.VectorDataset;
import norrania.model.file.AncillaryFile;
import norrania.model.file.PeriodicFile;
import norrania.model.file.VectorFile;
import norrania.persistence.PeriodicDatasetRepository;
import norrania.persistence.PeriodicityDetailsRepository;
import norrania.persistence.PeriodicityRepository;
import norrania.persistence.SupportedFormatRepository;
import norrania.service.AncillaryDatasetService;
import norrania.service.CrsService;
import norrania.service.DatasetService;
import norrania.service.PeriodicDatasetService;
import norrania.service.StatisticDetailsService;
import norrania.service.VectorDatasetService;
import norrania.service.ZonalStatisticTypeService;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;

import nu.xom.Builder;
import nu.xom.Document;
import nu.xom.Element;
import nu.xom.Elements;
import nu.xom.ParsingException;

import org.apache.commons.lang3.StringUtils;
import org.zalvivio.datamanager.util.MetadataUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ConfigXml2Db {

    @Autowired
    AppConfig appConfig;

    Logger logger = Logger.getLogger(ConfigXml2Db.class.getName());

    @Autowired
    PeriodicDatasetRepository periodicDatasetRepository;

    @Autowired
    CrsService crsService;

    @Autowired
    DatasetService datasetService;

    @Autowired
    VectorDatasetService vectorDatasetService;

    @Autowired
    PeriodicDatasetService periodicDatasetService;

    @Autowired
    AncillaryDatasetService ancillaryDatasetService;

    @Autowired
    PeriodicityRepository periodicityRepository;

    @Autowired
    PeriodicityDetailsRepository periodicityDetailsRepository;

    @Autowired
    StatisticDetailsService statisticDetailsService;

    @Autowired
    SupportedFormatRepository supportedFormatRepository;

    @Autowired
    GeoServerRestManager geoServerRestManager;

    @Autowired
    ZonalStatisticTypeService zonalStatisticTypeService;
    
    @Autowired
    NorraNiaConfigurationInitializer norraNiaConfigurationInitializer;

    /**
     * Path of the XML file that load parses. init fills it from the application configuration, so
     * a caller invoking load directly must set it first through setNorraNiaConfig.
     */
    private String norraNiaConfig;

    /**
     * Runs once after Spring has injected the dependencies. When XML loading is disabled nothing
     * happens, not even the configuration initializer. Otherwise the initializer runs before the
     * file path is taken from the configuration and the import starts.
     */
    @PostConstruct
    public void init() {        
        if (!appConfig.isLoadXmlConfiguration()) {
            return;
        }
        
        norraNiaConfigurationInitializer.init();
                        
        logger.info("Initializing config importer.");

        setNorraNiaConfig(appConfig.getXmlConfigPath());

        load();

    }

    /**
     * Parsing happens before any database work, so a malformed or unreadable file is reported to
     * standard error and leaves the stored data untouched. The root must contain at least one
     * datasets element, because only the first is read and Elements.get(0) throws when there is
     * none.
     */
    public void load() {

        logger.info("Loading " + norraNiaConfig + " to MySQL.");
        Element rootEle;
        Document doc = null;
        try {

            Builder parser = new Builder();
            String path = this.norraNiaConfig;
            doc = parser.build(new File(path));

            rootEle = doc.getRootElement();

            processSupportedFormats(rootEle);
            processContactInfo(rootEle);

            Elements datasetsEles = rootEle.getChildElements("datasets");

            Element datasetsEle = datasetsEles.get(0);

            Elements datasetEles = datasetsEle.getChildElements("dataset");
            logger.info("Found " + datasetEles.size() + " datasets to load.");
            // Non-periodic datasets are stored first because the periodic pass resolves each
            // region's vector dataset through vectorDatasetService, by region id and by referenced
            // dataset id. Run the other way round, it would not see vector datasets declared in
            // the same file.
            processNonPeriodicDatasets(datasetEles);
            
            processPeriodicDatasets(datasetEles);


        } catch (ParsingException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Handles only dataset elements with no file children, which are exactly the ones
     * processNonPeriodicDatasets ignores. A dataset whose id is already stored is skipped, so
     * rerunning the import leaves existing periodic datasets as they are. A dataset without a
     * regions element, or with an empty one, is logged and not saved.
     */
    public void processPeriodicDatasets(Elements datasetEles) {
        
        // PROCESS PERIODIC DATASETS
        for (int i = 0; i < datasetEles.size(); i++) {

            Element datasetEle = datasetEles.get(i);

            Elements fileEles = datasetEle.getChildElements("file");

            if (fileEles.size() == 0) {

                PeriodicDataset periodicDataset = new PeriodicDataset();
                // The dataset is populated before the duplicate check because the id used for the
                // lookup is read from the element by populateDataset.
                populateDataset(periodicDataset, datasetEle);
                PeriodicDataset existingPeriodicDataset = this.periodicDatasetService.findByDatasetId(periodicDataset.getDatasetId());
                if (existingPeriodicDataset != null) {
                    logger.warning("Duplicate periodic dataset with id '" + periodicDataset.getDatasetId() + "'.  Skipping.");
                    continue;
                }

                logger.info("Loading dataset '" + periodicDataset.getDatasetId() + "'");

                addRequestAndResponseCrss(datasetEle, periodicDataset);

                Element regionsEle = datasetEle.getFirstChildElement("regions");

                if (regionsEle == null) {
                    logger.warning("Dataset '" + periodicDataset.getDatasetId() + "' contains no regions. Skipping.");
                    continue;
                }

                Elements regionEles = regionsEle.getChildElements("region");

                if (regionEles.size() == 0) {
                    logger.warning("Dataset '" + periodicDataset.getDatasetId() + "' contains an empty regions element. Skipping.");
                    continue;
                }

                processRegions(periodicDataset, regionEles);

                // Saving waits until all regions have been processed, so the units that
                // processStatistics may set on the dataset, and the statistics and files attached
                // under each region, are present at save time.
                periodicDataset = this.datasetService.save(periodicDataset);

            }
        }

    }

    /**
     * For each region element, resolves the referenced vector dataset id and the vector dataset
     * itself, then builds one association between that vector dataset and the periodic dataset.
     * The vector dataset must be known before the later steps run, because spatial averages look
     * up files in it and periodic file names are built from its region id.
     */
    public void processRegions(PeriodicDataset periodicDataset, Elements regionEles) {

        for (int j = 0; j < regionEles.size(); j++) {

            Element regionEle = regionEles.get(j);

            RegionalVectorDatasetAssociation regionalVectorDatasetAssociation = new RegionalVectorDatasetAssociation();

            Element referencedDatasetsEle = regionEle.getFirstChildElement("referenced-datasets");

            String referencedDatasetId = getReferencedDatasetId(referencedDatasetsEle);

            VectorDataset referencedVectorDataset = getReferencedVectorDataset(periodicDataset, regionEle, referencedDatasetsEle, referencedDatasetId);
            regionalVectorDatasetAssociation.setVectorDataset(referencedVectorDataset);
            regionalVectorDatasetAssociation.setPeriodicDataset(periodicDataset);

            processSpatialAverages(periodicDataset, regionEle, regionalVectorDatasetAssociation, referencedDatasetId, referencedVectorDataset);

            processPeriodicities(periodicDataset, regionEle, regionalVectorDatasetAssociation);

        }

    }

    /**
     * Each periodicity element names a PeriodicityDetails row shared by name, fetched or created
     * and saved on first use, so two regions declaring the same name point at one row. A new
     * Periodicity is created per element and tied to the region's association before its seasons
     * and statistics are read. A region without a periodicities element contributes no
     * periodicities.
     */
    public void processPeriodicities(PeriodicDataset periodicDataset, Element regionEle, RegionalVectorDatasetAssociation regionalVectorDatasetAssociation) {

        Element periodicitiesEle = regionEle.getFirstChildElement("periodicities");

        if (periodicitiesEle != null) {

            Elements periodicityEles = periodicitiesEle.getChildElements("periodicity");

            for (int k = 0; k < periodicityEles.size(); k++) {

                Element periodicityEle = periodicityEles.get(k);

                String periodicityName = periodicityEle.getAttributeValue("name");

                PeriodicityDetails periodicityDetails = periodicityDetailsRepository.findByName(periodicityName);

                if (periodicityDetails == null) {
                    periodicityDetails = new PeriodicityDetails();
                    periodicityDetails.setName(periodicityName);
                    this.periodicityDetailsRepository.save(periodicityDetails);
                }

                Periodicity periodicity = new Periodicity();
                periodicity.setPeriodicityDetails(periodicityDetails);
                periodicity.setRegionalVectorDatasetAssociation(regionalVectorDatasetAssociation);
                processSeasonality(periodicityEle, periodicity);

                processStatistics(periodicDataset,periodicityEle, periodicityName, periodicity);
            }

        }

    }

    /**
     * Each statistic element yields a new Statistic attached to the periodicity, backed by a
     * StatisticDetails row shared by name. The details' default file-name prefix comes from the
     * element that first creates it, while each Statistic keeps the prefix of its own element.
     * noDataValue must be present and numeric, because new Float throws on null or non-numeric
     * text.
     */
    public void processStatistics(PeriodicDataset periodicDataset, Element periodicityEle, String periodicityName, Periodicity periodicity) {

        Element statisticsEle = periodicityEle.getFirstChildElement("statistics");

        if (statisticsEle != null) {

            Elements statisticEles = statisticsEle.getChildElements("statistic");

            for (int l = 0; l < statisticEles.size(); l++) {

                Element statisticEle = statisticEles.get(l);

                String statisticName = statisticEle.getAttributeValue("name");

                StatisticDetails statisticDetails = this.statisticDetailsService.findByName(statisticName);

                if (statisticDetails == null) {
                    statisticDetails = new StatisticDetails();
                    statisticDetails.setName(statisticName);
                    statisticDetails.setDefaultFileNamePrefix(statisticEle.getAttributeValue("fileNamePrefix"));
                    statisticDetails = this.statisticDetailsService.save(statisticDetails);
                }

                Statistic statistic = new Statistic();
                statistic.setStatisticDetails(statisticDetails);
                periodicity.addStatistic(statistic);

                statistic.setFileNamePrefix(statisticEle.getAttributeValue("fileNamePrefix"));
                statistic.setStyle(statisticEle.getAttributeValue("style"));
                statistic.setDirectoryPath(statisticEle.getAttributeValue("directoryPath"));
                statistic.setNoDataValue(new Float(statisticEle.getAttributeValue("noDataValue")));
                statistic.setPurpose(statisticEle.getAttributeValue("purpose"));
                String mean = statisticEle.getAttributeValue("mean");
                // Only the exact string "true" enables mean; a missing attribute or "TRUE" leaves
                // it false.
                statistic.setMean(mean != null && mean.equals("true"));

                // assume mean zonal stats
                if ("zonal-stats".equals(statisticEle.getAttributeValue("purpose"))) {
                    // The "mean" zonal statistic type is fetched or created on first use, so every
                    // zonal-stats statistic shares one row.
                    ZonalStatisticType meanZonalStatisticType = this.zonalStatisticTypeService.findByName("mean");
                    if (meanZonalStatisticType == null) {
                        meanZonalStatisticType = this.zonalStatisticTypeService.save(new ZonalStatisticType("mean"));
                    }
                    statistic.addZonalStatisticType(meanZonalStatisticType);
                }

                // set units
                if (!statisticDetails.getUnitless() && StringUtils.isEmpty(periodicDataset.getUnits())) {
                    // The first statistic that is not unitless fills in the dataset's units. Once
                    // they are non-empty, later statistics do not overwrite them: units "mm"
                    // followed by "cm" leave "mm".
                    periodicDataset.setUnits(statisticEle.getAttributeValue("units"));
                }

                // exclude ranges
                Element excludeRangesEle = statisticEle.getFirstChildElement("exclude-ranges");

                if (excludeRangesEle != null) {

                    Elements excludeRangeEles = excludeRangesEle.getChildElements("exclude-range");

                    for (int excludeRangeIdx = 0; excludeRangeIdx < excludeRangeEles.size(); excludeRangeIdx++) {
                        Element excludeRangeEle = excludeRangeEles.get(excludeRangeIdx);
                        float min = new Float(excludeRangeEle.getAttributeValue("min"));
                        float max = new Float(excludeRangeEle.getAttributeValue("max"));
                        ExcludeRange excludeRange = new ExcludeRange(statistic, min, max);
                    }
                }

               // Files are looked up last, after the prefix and directory path have been set on
               // the statistic, because processPeriodicFiles builds its file-name pattern and scan
               // directory from those values.
               processPeriodicFiles(periodicDataset, periodicityName, statisticName, statisticDetails, statistic);

            }
        }
    }

    /**
     * Scans the statistic's directory for files matching a name pattern and adds one PeriodicFile
     * per match to the statistic. The pattern depends on the statistic details' parse type: "stm"
     * uses the stm pattern, and anything else uses the general pattern, with its flag set only for
     * "tmean".
     */
    public void processPeriodicFiles(PeriodicDataset periodicDataset, String periodicityName, String statisticName, StatisticDetails statisticDetails, Statistic statistic) {

        // PROCESS PERIODIC FILES
        File directoryFile = new File(statistic.getDirectoryPath());

        Pattern fileNamePattern = null;

        String fileNamePrefix = statistic.getFileNamePrefix();

        if ("stm".equals(statisticDetails.getParseType())) {
            fileNamePattern = MetadataUtils.getStmPattern(periodicityName, fileNamePrefix);
        } else {
            fileNamePattern = MetadataUtils.getPattern(periodicityName, fileNamePrefix, "tmean".equals(statistic.getStatisticDetails().getParseType()));
        }

        final Pattern finalFileNamePattern = fileNamePattern;

        FilenameFilter filenameFilter = new FilenameFilter() {

            @Override
            public boolean accept(File dir, String name) {
                // A null pattern makes the filter reject every name instead of throwing.
                return finalFileNamePattern != null && finalFileNamePattern.matcher(name).matches();
            }
        };
        // listFiles returns null when the directory does not exist or cannot be read, in which
        // case the statistic gets no files.
        File[] diskFiles = directoryFile.listFiles(filenameFilter);

        if (diskFiles != null) {

            // Sorting by pathname adds the files in a stable lexicographic order, independent of
            // the order the file system lists them in.
            Arrays.sort(diskFiles);

            for (File diskFile : diskFiles) {

                // The region id comes from the vector dataset of the region's association, so
                // files of the same statistic under different regions get different GeoServer
                // names.
                String regionId = statistic.getPeriodicity().getRegionalVectorDatasetAssociation().getVectorDataset().getRegionId();

                String yearString = null;

                if (statisticDetails.getParseType().equals("tmean")) {
                    Integer[] startAndEndYear = MetadataUtils.meanStartYearAndEndYearFromFileName(diskFile.getName());
                    yearString = startAndEndYear[0] + "-" + startAndEndYear[1];
                } else if (statisticDetails.getParseType().equals("stm")) {
                    yearString = "";
                } else {
                    yearString = MetadataUtils.yearFromFileName(diskFile.getName()).toString();
                }

                // The period string is the period number, followed by "-" and the year part when
                // that part is non-empty. With period 3: a "tmean" file spanning 1981 to 2010
                // gives "3-1981-2010", an "stm" file gives just "3" because its year part is
                // empty, and any other type with year 2005 gives "3-2005".
                String periodString = MetadataUtils.periodNumberFromFileName(diskFile.getName(), periodicityName)
                        + ((!StringUtils.isEmpty(yearString) ? ("-" + yearString) : ""));

                PeriodicFile periodicFile = new PeriodicFile();
                periodicFile.setLastModified(diskFile.lastModified());
                periodicFile.setFileName(diskFile.getName());

                String geoServerName = MetadataUtils.calculateGeoServerName(periodicDataset.getWorkspace(),
                        regionId,
                        statistic.getPeriodicity().getPeriodicityDetails().getName(),
                        statistic.getUnits(),
                        statisticName,
                        periodString);

                // The computed GeoServer name serves as both display name and file id. Two files
                // that yield the same workspace, region, periodicity, units, statistic and period
                // string therefore get equal ids.
                periodicFile.setName(geoServerName);
                periodicFile.setFileId(geoServerName);
                periodicFile.setStatistic(statistic);
                periodicFile.setStyle(statistic.getStyle());
                statistic.addFile(periodicFile);
            }
        }

    }

    /**
     * Seasonal is true only when a seasonality element exists and its seasonal attribute is
     * exactly "true". Seasons are read only for seasonal periodicities, and each needs an integer
     * start and end. Start "3" and end "5" give Season(periodicity, 3, 5); a missing or
     * non-numeric value logs a severe message and skips just that season.
     */
    public void processSeasonality(Element periodicityEle, Periodicity periodicity) {

        Element seasonalityEle = periodicityEle.getFirstChildElement("seasonality");

        if (seasonalityEle != null) {

            String seasonalString = seasonalityEle.getAttributeValue("seasonal");

            periodicity.setSeasonal(seasonalString != null && seasonalString.equals("true"));

            if (periodicity.isSeasonal()) {
                Elements seasonEles = seasonalityEle.getChildElements("season");

                if (seasonEles != null) {

                    for (int seasonIdx = 0; seasonIdx < seasonEles.size(); seasonIdx++) {
                        Element seasonEle = seasonEles.get(seasonIdx);
                        String startStr = seasonEle.getAttributeValue("start");
                        String endStr = seasonEle.getAttributeValue("end");
                        if (!StringUtils.isEmpty(startStr) && !StringUtils.isEmpty(endStr)) {

                            try {
                                Season season = new Season(periodicity, new Integer(startStr), new Integer(endStr));
                                periodicity.addSeason(season);
                            } catch (NumberFormatException nfe) {
                                logger.severe("Declared season must have integer values for start and end periods.");
                            }
                        } else {
                            logger.severe("Declared season must have start and end.");
                        }

                    }

                }

            }
        } else {
            periodicity.setSeasonal(false);
        }

    }

    /**
     * Adds to the association each vector file named by a spatial-average element, looked up by
     * file id in the region's vector dataset. By this point that dataset also holds the files
     * copied from the referenced dataset. An id that matches no file is logged as severe and
     * ignored, and the other spatial averages are still added.
     */
    public void processSpatialAverages(PeriodicDataset periodicDataset, Element regionEle, RegionalVectorDatasetAssociation regionalVectorDatasetAssociation, String referencedDatasetId, VectorDataset referencedVectorDataset) {

        Element spatialAveragesEle = regionEle.getFirstChildElement("spatial-averages");

        if (spatialAveragesEle != null) {

            Elements spatialAverageEles = spatialAveragesEle.getChildElements("spatial-average");

            for (int k = 0; k < spatialAverageEles.size(); k++) {

                Element spatialAverageEle = spatialAverageEles.get(k);

                String vectorFileId = spatialAverageEle.getAttributeValue("referenced-vector-file-id");

                VectorFile vectorFile = referencedVectorDataset.getFile(vectorFileId);
                if (vectorFile == null) {
                    logger.severe("Periodic dataset " + periodicDataset.getDatasetId() + " references a nonexistent vector file " + referencedDatasetId + ":" + vectorFileId);
                } else {
                    regionalVectorDatasetAssociation.addVectorFile(vectorFile);
                }

            }
        }

    }

    /**
     * Resolves the vector dataset for a region by its lower-cased id attribute, so "ABC" becomes
     * "abc". When none is stored, a shapefile vector dataset is synthesized whose dataset id,
     * region id and workspace all equal that value. When a referenced id is given and differs from
     * the resolved dataset's id, the referenced dataset's directory, drive path and CRS are
     * copied, plus its files whose file id is not already present. The result is always saved, so
     * later regions with the same id find it.
     */
    public VectorDataset getReferencedVectorDataset(PeriodicDataset periodicDataset, Element regionEle, Element referencedDatasetsEle, String referencedDatasetId) {
        // DETERMINE THE VECTOR DATASET TO USE FOR THIS REGION
        // SEE IF AN EXISTING DATASET BY THE SAME NAME EXISTS
        String regionEleId = regionEle.getAttributeValue("id").toLowerCase();
        VectorDataset vectorDataset = vectorDatasetService.findByRegionId(regionEleId);

        // IF NO VECTOR DATASET EXISTS, SYNTHESIZE ONE
        if (vectorDataset == null) {
            logger.info("No referenced datasets for periodic dataset " + periodicDataset.getDatasetId());
            logger.info("Synthesizing vector dataset with id and workspace of " + regionEleId);
            vectorDataset = new VectorDataset();
            vectorDataset.setDatasetId(regionEleId);
            vectorDataset.setRegionId(regionEleId);
            vectorDataset.setRegionId(regionEleId);
            vectorDataset.setWorkspace(regionEleId);
            vectorDataset.setName(regionEle.getAttributeValue("name"));
            vectorDataset.setShortName(regionEle.getAttributeValue("name"));
            vectorDataset.setDataType(DataType.VECTOR);
            vectorDataset.setFileType(FileType.SHAPEFILE);
            vectorDataset.setFileNameSuffix("shp");
        }

        // COPY THE INFO FROM THE DATASET THAT WAS REFERENCED INTO THIS ONE
        if (referencedDatasetsEle != null) {
            if (referencedDatasetId != null) {

                VectorDataset referencedVectorDataset = vectorDatasetService.findByDatasetId(referencedDatasetId);

                // Comparing ids stops a region whose vector dataset is itself the referenced
                // dataset from copying its own properties and files onto itself.
                if (!vectorDataset.getDatasetId().equals(referencedDatasetId)) {

                    logger.info("Region dataset '" + regionEleId + "' refers to '" + referencedDatasetId + "'. Copying properties from the referenced dataset into this one.");

                    // COPY ALL ATTRIBUTES FROM THE REFERENCED VECTOR DATASET
                    vectorDataset.setDirectoryPath(referencedVectorDataset.getDirectoryPath());
                    vectorDataset.setDrivePath(referencedVectorDataset.getDrivePath());
                    vectorDataset.setCrs(referencedVectorDataset.getCrs());

                    // COPY ALL VECTOR FILES THAT DO NOT EXIST IN THIS ONE
                    for (VectorFile sourceVectorFile : referencedVectorDataset.getFiles()) {

                        if (vectorDataset.getFile(sourceVectorFile.getFileId()) == null) {
                            logger.info("Copying file '" + sourceVectorFile.getFileId() + "' from '" + referencedDatasetId + "' into vector dataset '" + regionEleId + "'");

                            // Each copy is a new VectorFile bound to this dataset, so the
                            // referenced dataset's own file objects stay attached to it.
                            VectorFile destVectorFile = new VectorFile();
                            destVectorFile.setFileId(sourceVectorFile.getFileId());
                            destVectorFile.setName(sourceVectorFile.getName());
                            destVectorFile.setFileName(sourceVectorFile.getFileName());
                            destVectorFile.setPrimaryKeyFields(sourceVectorFile.getPrimaryKeyFields());
                            destVectorFile.setMayBeUsedForStatistics(sourceVectorFile.isMayBeUsedForStatistics());
                            destVectorFile.setLoadToGeoServer(sourceVectorFile.isLoadToGeoServer());
                            destVectorFile.setDataset(vectorDataset);
                            destVectorFile.setHasSeasonStartColumn(sourceVectorFile.isHasSeasonStartColumn());
                            destVectorFile.setStyle(sourceVectorFile.getStyle());
                            vectorDataset.addFile(destVectorFile);
                        }

                    }
                }
            }
        }

        vectorDataset = vectorDatasetService.save(vectorDataset);
        return vectorDataset;
    }

    /**
     * Returns the id of the first referenced-dataset child whose id ends in "vector", or null when
     * the element is absent or no id qualifies. Children with ids "soil-raster" and "base-vector"
     * give "base-vector". Every child must carry an id attribute, since endsWith is called on it
     * directly.
     */
    public String getReferencedDatasetId(Element referencedDatasetsEle) {
        // HANDLE THE REFERENCED DATASETS FOR THIS REGION
        String referencedDatasetId = null;

        if (referencedDatasetsEle != null) {

            Elements referencedDatasetEles = referencedDatasetsEle.getChildElements("referenced-dataset");

            for (int k = 0; k < referencedDatasetEles.size(); k++) {

                Element referencedDatasetEle = referencedDatasetEles.get(k);

                String candidateId = referencedDatasetEle.getAttributeValue("id");

                if (candidateId.endsWith("vector")) {
                    referencedDatasetId = candidateId;
                    break;
                }
            }
        }
        return referencedDatasetId;
    }

    public void addRequestAndResponseCrss(Element datasetEle, PeriodicDataset periodicDataset) {

        // Request and response CRSs are not read from the configuration.

    }

    /**
     * Skipped in offline operation. Otherwise the whole contact element, serialized to XML, is
     * handed to the GeoServer REST manager, so the configuration must contain a contact element.
     */
    public void processContactInfo(Element rootEle) {
        // SKIP FOR OFFLINE
        if (!appConfig.isOfflineOperation()) {
            Element contactInfo = rootEle.getFirstChildElement("contact");
            this.geoServerRestManager.setContactInfo(contactInfo.toXML());
        }
    }

    /**
     * Clears all stored supported formats first, so after a load the table holds only the format
     * values listed in the file. Each value is saved only when no format with that name exists
     * yet, so a value listed twice produces one row.
     */
    public void processSupportedFormats(Element rootEle) {
        this.supportedFormatRepository.deleteAll();

        Element supportedFormatsEle = rootEle.getFirstChildElement("supported-formats");

        if (supportedFormatsEle != null) {

            Elements supportedFormatEles = supportedFormatsEle.getChildElements("format");

            for (int n = 0; n < supportedFormatEles.size(); n++) {

                Element supportedFormatEle = supportedFormatEles.get(n);

                String formatString = supportedFormatEle.getValue();

                if (supportedFormatRepository.findByName(formatString) == null) {
                    supportedFormatRepository.save(new SupportedFormat(formatString));
                }

                SupportedFormat supportedFormat = supportedFormatRepository.findByName(formatString);

                if (supportedFormat == null) {
                    supportedFormat = new SupportedFormat(formatString);
                    supportedFormatRepository.save(supportedFormat);
                }

            }

        }
    }

    /**
     * Copies the common attributes from a dataset element onto any Dataset subtype. The CRS falls
     * back to the first configured default GWC gridset when the attribute is missing or empty.
     * dataType and fileType are upper-cased before Enum.valueOf, so "raster" maps to RASTER, while
     * a missing attribute or unknown value throws.
     */
    private void populateDataset(Dataset dataset, Element datasetEle) {
        dataset.setDatasetId(datasetEle.getAttributeValue("id"));
        dataset.setWorkspace(datasetEle.getAttributeValue("workspace"));
        dataset.setDirectoryPath(datasetEle.getAttributeValue("directoryPath"));
        dataset.setDrivePath(datasetEle.getAttributeValue("drivePath"));

        // IF THIS DATASET DOES NOT HAVE A CRS ELEMENT NOTED, USE THE FIRST ENABLED GRIDSETS
        String crs = datasetEle.getAttributeValue("crs");
        crs = StringUtils.isEmpty(crs) ? appConfig.getGWCDefaultGridsetsToUse().get(0) : crs;
        dataset.setCrs(crs);
        dataset.setName(datasetEle.getAttributeValue("name"));
        dataset.setShortName(datasetEle.getAttributeValue("shortName"));
        dataset.setDataType(DataType.valueOf(datasetEle.getAttributeValue("dataType").toUpperCase()));
        dataset.setFileType(FileType.valueOf(datasetEle.getAttributeValue("fileType").toUpperCase()));
        dataset.setFileNameSuffix(datasetEle.getAttributeValue("fileNameSuffix"));
        Element descriptionEle = datasetEle.getFirstChildElement("description");

        if (descriptionEle != null) {
            dataset.setDescription(descriptionEle.getValue());
        }

    }

    /**
     * Handles dataset elements that have file children: raster datasets are stored as ancillary
     * datasets and vector datasets as vector datasets. An existing dataset with the same id is
     * reused and repopulated, so rerunning the import updates the stored object instead of
     * starting from a new one. Each file element becomes an AncillaryFile or VectorFile bound to
     * the dataset, and vector datasets also get a region id before saving.
     */
    private void processNonPeriodicDatasets(Elements datasetEles) {

// PROCESS FILE-BASED (RASTER AND VECTOR) DATASETS
        for (int i = 0; i < datasetEles.size(); i++) {

            Element datasetEle = datasetEles.get(i);

            Elements fileEles = datasetEle.getChildElements("file");

            Dataset fileDataset = null;

            if (fileEles.size() > 0) {

                String ancillaryDatasetId = datasetEle.getAttributeValue("id");

                if (StringUtils.isEmpty(ancillaryDatasetId)) {
                    logger.severe("Missing dataset id for file dataset.");
                    continue;
                }

                DataType dataType = DataType.valueOf(datasetEle.getAttributeValue("dataType").toUpperCase());

                if (dataType.equals(DataType.RASTER)) {

                    fileDataset = ancillaryDatasetService.findByDatasetId(ancillaryDatasetId);

                    if (fileDataset == null) {
                        fileDataset = new AncillaryDataset();
                    }

                } else if (dataType.equals(DataType.VECTOR)) {

                    fileDataset = vectorDatasetService.findByDatasetId(ancillaryDatasetId);

                    if (fileDataset == null) {
                        fileDataset = new VectorDataset();
                    }

                }

                // Populating happens before the file loop because the shapefile check below reads
                // the dataset's directoryPath.
                populateDataset(fileDataset, datasetEle);

                for (int j = 0; j < fileEles.size(); j++) {

                    Element fileEle = fileEles.get(j);

                    Elements primaryKeyFieldsEle = fileEle.getChildElements("primary-key-fields");

                    String primaryKeyFieldsString = null;

                    // Field names are read from the first primary-key-fields element and joined
                    // with commas, so fields "ID" and "NAME" give "ID,NAME". An absent element, or
                    // one with no field children, leaves the value null.
                    if (primaryKeyFieldsEle.size() > 0) {
                        List<String> primaryKeyFields = new ArrayList<>();
                        Elements primaryKeyFieldsEles = primaryKeyFieldsEle.get(0).getChildElements("field");
                        for (int k = 0; k < primaryKeyFieldsEles.size(); k++) {
                            primaryKeyFields.add(primaryKeyFieldsEles.get(k).getAttributeValue("name"));
                        }
                        if (!primaryKeyFields.isEmpty()) {
                            primaryKeyFieldsString = Joiner.on(",").join(primaryKeyFields);
                        }
                    }
                    norrania.model.file.File file = null;

                    // Any data type other than RASTER produces a VectorFile, matching the dataset
                    // type chosen above.
                    if (dataType.equals(DataType.RASTER)) {
                        file = new AncillaryFile();
                    } else {
                        file = new VectorFile();
                    }

                    file.setFileId(fileEle.getAttributeValue("id"));
                    file.setName(fileEle.getAttributeValue("name"));
                    file.setFileName(fileEle.getAttributeValue("fileName"));

                    // loadToGeoserver and mayBeUsedForStatistics are true only for the exact
                    // string "true". hasSeasonStartColumn is set by asking ShapefileUtils whether
                    // the shapefile at directoryPath/fileName has a field named SEAS_START.
                    if (file instanceof VectorFile) {
                        ((VectorFile) file).setLoadToGeoServer(fileEle.getAttributeValue("loadToGeoserver") != null && fileEle.getAttributeValue("loadToGeoserver").equals("true"));
                        ((VectorFile) file).setMayBeUsedForStatistics(fileEle.getAttributeValue("mayBeUsedForStatistics") != null && fileEle.getAttributeValue("mayBeUsedForStatistics").equals("true"));
                        ((VectorFile) file).setPrimaryKeyFields(primaryKeyFieldsString);
                        ((VectorFile) file).setDataset((VectorDataset) fileDataset);
                        ((VectorFile) file).setHasSeasonStartColumn(ShapefileUtils.hasFieldName(fileDataset.getDirectoryPath() + "/" + file.getFileName(), "SEAS_START"));
                    } else {
                        ((AncillaryFile) file).setLoadToGeoServer(fileEle.getAttributeValue("loadToGeoserver") != null && fileEle.getAttributeValue("loadToGeoserver").equals("true"));
                        ((AncillaryFile) file).setDataset((AncillaryDataset) fileDataset);
                    }

                    file.setStyle(fileEle.getAttributeValue("style"));
                    file.setShortName(fileEle.getAttributeValue("shortName"));

                }

                // Without a regionId attribute, the region id is derived from the dataset id split
                // on hyphens. With exactly three parts the middle one is used, otherwise the
                // first: "a-north-vector" gives "north", and "north-vector" also gives "north".
                if (fileDataset instanceof VectorDataset) {
                    String regionId = datasetEle.getAttributeValue("regionId");
                    if (regionId == null) {
                        try {
                            String[] bits = datasetEle.getAttributeValue("id").split("-");
                            regionId = bits.length == 3 ? bits[1] : bits[0];
                        } catch (Exception e) {
                            logger.severe("No region id for vector dataset " + datasetEle.getAttributeValue("id"));
                            regionId = "unknown";
                        }
                    }
                    ((VectorDataset) fileDataset).setRegionId(regionId);

                    fileDataset = datasetService.save((VectorDataset) fileDataset);
                } else {
                    fileDataset = datasetService.save((AncillaryDataset) fileDataset);
                }

            }

        }

    }

    /**
     * Sets the XML path that the next call to load parses.
     */
    public void setNorraNiaConfig(String norraNiaConfig) {
        this.norraNiaConfig = norraNiaConfig;
    }

}
