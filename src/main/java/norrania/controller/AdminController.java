/*
 * Serves the admin UI's REST endpoints. They browse the configured data directories, validate and
 * save periodic raster datasets, regional shapefile datasets and ancillary raster datasets, delete
 * datasets, and manage users, GeoServer contact info and supported formats. Request bodies arrive
 * as untyped JSON maps. Each submit endpoint first collects FieldErrors through its validate
 * method and answers 422 if any exist. Otherwise it loads or creates the entity, copies map
 * entries onto same-named fields by reflection, reconciles child collections by id, updates
 * GeoServer layers unless offline operation is configured, and saves. Periodic submit and dataset
 * removal hold the core engine stopped and restart it in a finally block.
 */
package norrania.controller;

import com.google.common.collect.Lists;

import norrania.CoreEngine;
import norrania.CoreFunctionality;
import norrania.CoverageNameInventory;
import norrania.NorraNiaConfiguration;
import norrania.config.AppConfig;
import norrania.geoserver.GeoServerRestManager;
import norrania.model.DataType;
import norrania.model.ExcludeRange;
import norrania.model.FileType;
import norrania.model.Periodicity;
import norrania.model.PeriodicityDetails;
import norrania.model.RegionalVectorDatasetAssociation;
import norrania.model.Role;
import norrania.model.Season;
import norrania.model.Statistic;
import norrania.model.StatisticDetails;
import norrania.model.StatsJob;
import norrania.model.SupportedFormat;
import norrania.model.User;
import norrania.model.ZonalStatisticType;
import norrania.model.dataset.AncillaryDataset;
import norrania.model.dataset.Dataset;
import norrania.model.dataset.PeriodicDataset;
import norrania.model.dataset.VectorDataset;
import norrania.model.file.AncillaryFile;
import norrania.model.file.PeriodicFile;
import norrania.model.file.VectorFile;
import norrania.persistence.PeriodicityDetailsRepository;
import norrania.persistence.RoleRepository;
import norrania.persistence.StatisticDetailsRepository;
import norrania.persistence.StatsJobRepository;
import norrania.persistence.SupportedFormatRepository;
import norrania.service.AncillaryDatasetService;
import norrania.service.AncillaryFileService;
import norrania.service.CrsService;
import norrania.service.DatasetService;
import norrania.service.ExcludeRangeService;
import norrania.service.PeriodicDatasetService;
import norrania.service.PeriodicFileService;
import norrania.service.PeriodicityDetailsService;
import norrania.service.PeriodicityService;
import norrania.service.QueueManagerService;
import norrania.service.RegionalVectorDatasetAssociationService;
import norrania.service.SeasonService;
import norrania.service.StatisticDetailsService;
import norrania.service.StatisticService;
import norrania.service.StatsJobService;
import norrania.service.StyleService;
import norrania.service.UserService;
import norrania.service.VectorDatasetService;
import norrania.service.VectorFileService;
import norrania.service.ZonalStatisticTypeService;
import norrania.util.FieldError;
import norrania.util.FieldErrors;
import norrania.util.ShapefileUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.zalvivio.datamanager.util.MetadataUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class AdminController {
	@Autowired
	AppConfig appConfig;

	@Autowired
	DatasetService datasetService;
	
	@Autowired
	PeriodicityDetailsRepository periodicityDetailsRepository;
	
	@Autowired
	StatisticDetailsRepository statisticDetailsRepository;
	
	@Autowired
	SupportedFormatRepository supportedFormatRepository;
	
	@Autowired
	VectorDatasetService vectorDatasetService;
	
	@Autowired
	VectorFileService vectorFileService;
	
	@Autowired
	AncillaryDatasetService ancillaryDatasetService;
	
	@Autowired
	AncillaryFileService ancillaryFileService;
	
	@Autowired
	PeriodicityService periodicityService;
	
	@Autowired
	PeriodicityDetailsService periodicityDetailsService;
	
	@Autowired
	PeriodicDatasetService periodicDatasetService;
	
	@Autowired
	PeriodicFileService periodicFileService;
	
	@Autowired
	StatisticService statisticService;
	
	@Autowired
	SeasonService seasonService;
	
	@Autowired
	ExcludeRangeService excludeRangeService;
	
	@Autowired
	StatisticDetailsService statisticDetailsService;
	
	@Autowired
	StatsJobService statsJobService;
	
	@Autowired
	RegionalVectorDatasetAssociationService regionalVectorDatasetAssociationService;
	
	@Autowired
	QueueManagerService queueManagerService;
	
	@Autowired
	NorraNiaConfiguration norraNiaConfiguration;
	
	@Autowired
	UserService userService;
	
	@Autowired
	StatsJobRepository statsJobRepository;

	@Autowired
	RoleRepository roleRepository;
	
	@Autowired
	StyleService styleService;
	
	@Autowired
	GeoServerRestManager geoServerRestManager;
	
	@Autowired
	CrsService crsService;
	
	/**
	 * Supplies the zonal statistic types listed for the UI and resolved by id when a statistic's
	 * zonalStatisticTypes are rebuilt in handleSubmit.
	 */
	@Autowired ZonalStatisticTypeService zonalStatisticTypeService;
	
	@Autowired
	CoreFunctionality coreFunctionality;
	
	@Autowired
	CoreEngine coreEngine;
	
	/**
	 * Records which workspace and layer names have already been published. A new regional vector
	 * file whose name is already recorded gets no new layer, and each created layer's name is
	 * added here.
	 */
	@Autowired private CoverageNameInventory coverageNameInventory;

	/**
	 * Receives the dataset and raw request dumps after each save, plus style-update messages.
	 */
	private Logger logger = Logger.getLogger(AdminController.class.getName());

	
	/**
	 * Builds one map holding everything the admin UI loads at start. That covers the three dataset
	 * kinds, their associations, every periodicity, statistic, format, role and style option, the
	 * data directories and the signed-in user.
	 */
	@RequestMapping(
		value = "/admin/datasets",	
		method = RequestMethod.GET,
		produces = MediaType.APPLICATION_JSON_VALUE
	)
	public @ResponseBody Map<String, Object> datasets() {
		Map<String, Object> responseMap = new HashMap<String, Object>();
		
		responseMap.put("periodic", datasetService.getPeriodicDatasets());
		responseMap.put("regional", datasetService.getVectorDatasets());
		responseMap.put("ancillary", datasetService.getAncillaryDatasets());

		responseMap.put("regionalVectorDatasetAssociations", datasetService.getRegionalVectorDatasetAssociations());
		
		responseMap.put("periodicityDetails", Lists.newArrayList(periodicityDetailsRepository.findAll()));
		responseMap.put("statisticDetails", Lists.newArrayList(statisticDetailsRepository.findAll()));
		responseMap.put("dataDirs", getDataDirs());
		responseMap.put("supportedFormats", Lists.newArrayList(supportedFormatRepository.findAll()));	
		responseMap.put("styles", styleService.getStyles());
		responseMap.put("roles", Lists.newArrayList(roleRepository.findAll()));
		responseMap.put("statisticNames", appConfig.getStatisticNames());
		responseMap.put("zonalStatisticTypes", zonalStatisticTypeService.findAll());		

		// Requires an authenticated request whose principal is the application's User; with any
		// other principal type the cast throws ClassCastException.
		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		User user  = (User) authentication.getPrincipal();
		responseMap.put("currentUser", user);
		
		return responseMap;
	}

	/**
	 * Returns the configured data directories with backslashes turned into forward slashes, as
	 * produced by getDataDirs.
	 */
	@RequestMapping(
		value = "/admin/ui/dataDirs",	
		method = RequestMethod.GET
	)
	@ResponseBody List<String> dataDirs() {
		return getDataDirs();
	}

	@RequestMapping(
		value = "/admin/ui/directory",	
		method = RequestMethod.POST,
		consumes = MediaType.APPLICATION_JSON_VALUE
	)
	@ResponseBody Map<String, Object> directoryListing(@RequestBody Map<String, Object> req, HttpServletResponse res) {
		String selectedDirectory = (String) req.get("selectedDirectory");
		Map<String, Object> responseMap = new HashMap<String, Object>();
		List<String> dataDirs = getDataDirs();
		
		if (StringUtils.isEmpty(selectedDirectory)) {
			selectedDirectory = dataDirs.get(0);
		}
		
		responseMap.put("selectedDirectory", selectedDirectory);
		
		responseMap.put("dataDirectories", dataDirs);
		
		List<Map> directoryListing = new ArrayList<Map>();
		responseMap.put("directoryListing", directoryListing);
		
		List<String> errors = new ArrayList<String>();
		// Null here means no configured root is the selection or an ancestor of it;
		// getCurrentDataDir compares canonical paths, so "../" tricks are resolved before the
		// check.
		String currentDataDir = getCurrentDataDir(selectedDirectory);
		if (currentDataDir == null) {
			currentDataDir = dataDirs.get(0);
			errors.add("The selected directory, " + selectedDirectory + ", is not available on this server. Please contact an admin if you would like this directory added. Using default directory, instead.");
			selectedDirectory = currentDataDir;
		}
		// The ".." entry appears only below a root. With root "/data" and selection "/data/ndvi",
		// the lengths are 10 and 5, so the up-link is added; at "/data" itself the lengths are
		// equal and no up-link is shown.
		if (selectedDirectory.length() > currentDataDir.length()) {
			Map<String, Object> fileMap = new HashMap<String, Object>();
			fileMap.put("name", "..");
			fileMap.put("path", "..");
			fileMap.put("size", "");
			fileMap.put("lastModified", "");
			fileMap.put("directory", true);
			directoryListing.add(fileMap);
		}
		
		File selectedDirectoryFile = new File(selectedDirectory);
		if (selectedDirectoryFile.exists()) {
			File[] diskFiles = selectedDirectoryFile.listFiles();
			
			// Sorting orders entries by pathname; any exception from the sort is swallowed,
			// leaving the order returned by listFiles.
			try {
				Arrays.sort(diskFiles);
			} catch (Exception e) {
			}
			
			for (File file : diskFiles) {
				Map<String, Object> fileMap = new HashMap<String, Object>();
				directoryListing.add(fileMap);
				
				fileMap.put("name", file.getName());
				// Paths go back with forward slashes, matching the form of the configured
				// directories the client compares against.
				fileMap.put("path", file.getAbsolutePath().replace('\\', '/'));
				fileMap.put("size", file.length());
				fileMap.put("lastModified", file.lastModified());
				fileMap.put("directory", file.isDirectory());
			}
		} else {
			errors.add("No such directory: " + selectedDirectory);
			// A missing directory still returns a body (errors plus any ".." entry) but with
			// status 404.
			res.setStatus(HttpServletResponse.SC_NOT_FOUND);
		}
		
		if (errors.size() > 0) responseMap.put("errors", errors);
		
		return responseMap;
	}

	@RequestMapping(
		value = "/admin/ui/listFiles",	
		method = RequestMethod.POST,
		consumes = MediaType.APPLICATION_JSON_VALUE
	)
	@ResponseBody Map<String, Object> listFiles(@RequestBody Map<String, Object> req, HttpServletResponse res) {
		Map<String, Object> response = new HashMap<String, Object>();
		List<String> errors = new ArrayList<String>();

		String selectedDirectory = (String) req.get("directory");
		List<String> fileExtensions = (List<String>) req.get("fileExtensions");
		
		if (selectedDirectory == null || getCurrentDataDir(selectedDirectory) == null) {
			errors.add("The selected directory, " + selectedDirectory + ", is not available on this server. Please contact an admin if you would like this directory added. Using default directory, instead.");
		} else {
			File selectedDirectoryFile = new File(selectedDirectory);
			if (!selectedDirectoryFile.exists()) {
				errors.add("No such directory " + selectedDirectory + ".");
			} else {
				File[] files = selectedDirectoryFile.listFiles(new FilenameFilter() {
					@Override
					public boolean accept(File dir, String name) {
						// The match is a plain suffix test without a dot, so "shp" accepts
						// "zones.shp". Any name whose last characters are "shp" also matches.
						String[] extensions = fileExtensions == null ? new String[]{"shp", "tif", "tiff"} : fileExtensions.toArray(new String[fileExtensions.size()]);
						for (String extension : extensions) {
							if (name.endsWith(extension)) {
								return true;
							}
						}
						return false;
					}
				});
				
				try {
					Arrays.sort(files);
				} catch (Exception e) {}
				
				List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
				for (File file : files) {
					Map<String, Object> fileMap = new HashMap<String, Object>();
					fileMap.put("fileName", file.getName());
					fileMap.put("parentDirectory", file.getParentFile().getAbsolutePath().replace('\\', '/'));
					// Only shapefiles get their attribute field names read, so the UI can offer
					// them as zone-id column choices without a second request.
					if (file.getName().endsWith(".shp"))
						fileMap.put("featureNames", ShapefileUtils.getFieldNames(file.getAbsolutePath()));
					data.add(fileMap);
				}
				response.put("files", data);
			}
		}
		
		if (errors.size() > 0) response.put("errors", errors);
		
		return response;
	}

	@RequestMapping(
		value = "/admin/ui/shortNameTaken",	
		method = RequestMethod.POST,
		consumes = MediaType.APPLICATION_JSON_VALUE
	)
	@ResponseBody Map<String, Object> shortNameTaken(@RequestBody Map<String, Object> req, HttpServletResponse res) {
		Map<String, Object> response = new HashMap<String, Object>();

		Long datasetId = getLongValue(req, "datasetId");
		String shortName = (String) req.get("shortName");
		String datasetType = (String) req.get("datasetType");

		if (shortName != null) {
			Dataset dataset = null;
			switch (datasetType) {
			case "periodic":
				dataset = periodicDatasetService.findByShortName(shortName);
				break;
			case "ancillary":
				dataset = ancillaryDatasetService.findByShortName(shortName);
				break;
			case "regional":
				dataset = vectorDatasetService.findByShortName(shortName);
				break;
			}
			if (dataset == null || dataset.getId().equals(datasetId)) {
				response.put("taken", false);
			} else {
				response.put("taken", true);
			}
		}
		
		return response;
	}

	@RequestMapping(
		value = "/admin/ui/shapefileHasSeasonStartColumn",	
		method = RequestMethod.POST,
		consumes = MediaType.APPLICATION_JSON_VALUE
	)
	@ResponseBody Map<String, Object> shapefileHasSeasonStartColumn(@RequestBody Map<String, Object> req, HttpServletResponse res) {
		Map<String, Object> response = new HashMap<String, Object>();

		String filePath = (String) req.get("filePath");
		response.put("filePath", filePath);

		// The shapefile is not inspected; this always reports true.
		response.put("hasSeasonStartColumn", true);
		
		return response;
	}

	@RequestMapping(
		value = "/admin/ui/fileCount",	
		method = RequestMethod.POST,
		consumes = MediaType.APPLICATION_JSON_VALUE
	)
	@ResponseBody Map<String, Object> fileCount(@RequestBody Map<String, Object> req, HttpServletResponse res) {
		Map<String, Object> response = new HashMap<String, Object>();
		List<String> errors = new ArrayList<String>();

		String selectedDirectory = (String) req.get("directory");
		
		if (selectedDirectory == null || getCurrentDataDir(selectedDirectory) == null) {
			errors.add("The selected directory, " + selectedDirectory + ", is not available on this server. Please contact an admin if you would like this directory added. Using default directory, instead.");
		} else {
			File selectedDirectoryFile = new File(selectedDirectory);
			if (!selectedDirectoryFile.exists()) {
				errors.add("No such directory " + selectedDirectory + ".");
			} else {
				String fileNamePrefix = (String) req.get("fileNamePrefix");
				String fileNameSuffix = (String) req.get("fileNameSuffix");
				String periodicityName = (String) req.get("periodicityName");
				String statisticName = (String) req.get("statisticName");
				StatisticDetails statisticDetails = statisticDetailsService.findByName(statisticName);
				Pattern fileNamePattern = null;
				if("stm".equals(statisticDetails.getParseType())){
					fileNamePattern = MetadataUtils.getStmPattern(periodicityName, fileNamePrefix);
				}
				else{
					fileNamePattern = MetadataUtils.getPattern(periodicityName, fileNamePrefix, "tmean".equals(statisticDetails.getParseType())); 
				}
				final Pattern finalFileNamePattern = fileNamePattern;
				
				// Only files whose whole name matches the pattern are counted (matches, not find);
				// subdirectory contents are not visited.
				File[] files = selectedDirectoryFile.listFiles(new FilenameFilter() {
					@Override
					public boolean accept(File dir, String name) {
						return finalFileNamePattern.matcher(name).matches();
					}
				});
				
				response.put("count", files.length);
			}
		}
		
		if (errors.size() > 0) response.put("errors", errors);
		
		return response;
	}

	@RequestMapping(
		value = "/admin/ui/shapeFileFieldNames",	
		method = RequestMethod.POST,
		consumes = MediaType.APPLICATION_JSON_VALUE
	)
	@ResponseBody Map<String, Object> getShapefileFieldNames(@RequestBody Map<String, Object> req) {
		String filePath = (String) req.get("filePath");
		Map<String, Object> response = new HashMap<String, Object>();
		response.put("filePath", filePath);
		
		List<String> fieldNames = ShapefileUtils.getFieldNames(filePath);
		response.put("fieldNames", fieldNames);
		
		return response;
	}

	/**
	 * Finds the configured data directory that contains the given path. With roots ["/data",
	 * "/archive"] and selection "/data/ndvi/../x", the canonical child is "/data/x", so "/data" is
	 * returned. The first matching root wins. A root whose canonicalisation throws IOException is
	 * skipped, and null means the path lies under no root.
	 */
	private String getCurrentDataDir(String selectedDirectory) {
		List<String> dataDirs = getDataDirs();
		File selectedDirectoryFile = new File(selectedDirectory);
		
		String currentDataDir = null;
		for (String dataDir : dataDirs) {
			File dataDirFile = new File(dataDir);
			try {
				if (isSubDirectory(dataDirFile, selectedDirectoryFile)) {
					currentDataDir = dataDir;
					break;
				}
			} catch (IOException e) {}
		}
		return currentDataDir == null ? null : currentDataDir.replace('\\', '/');
	}

	/**
	 * Climbs the child's parent chain after canonicalising both files. A path equal to the base
	 * counts as inside it, and the loop ends when getParentFile returns null at the filesystem
	 * root.
	 */
	private boolean isSubDirectory(File base, File child) throws IOException {
		base = base.getCanonicalFile();
		child = child.getCanonicalFile();
		File parentFile = child;
		while (parentFile != null) {
			if (base.equals(parentFile)) {
				return true;
			}
			parentFile = parentFile.getParentFile();
		}
		return false;
	}
	
	/**
	 * Copies AppConfig's data directories, replacing backslashes so "C:\data" becomes "C:/data".
	 * Every comparison and response in this class uses this slash form.
	 */
	private List<String> getDataDirs() {
		List<String> retVal = new ArrayList<String>();
		for (String dataDir : appConfig.getDataDirs()) {
			retVal.add(dataDir.replace('\\', '/'));
		}
		return retVal;
	}
	
	/**
	 * Creates or updates a periodic dataset together with its regional associations, vector files,
	 * periodicities, seasons, statistics, exclude ranges and zonal statistic types. The core
	 * engine is stopped for the whole request, including the validation-failure path, and
	 * restarted in the finally block even if an exception escapes. Validation runs before any
	 * entity is touched, so a rejected request changes nothing in the model.
	 */
	@RequestMapping(
		value = "/admin/ui/submit",	
		method = RequestMethod.POST,
		consumes = MediaType.APPLICATION_JSON_VALUE
	)
	public @ResponseBody Object handleSubmit(@RequestBody Map<String, Object> request, HttpServletResponse response) {
		
		coreEngine.stopEngine();
		try {
		Map<String, Object> responseMap = new HashMap<String, Object>();
		
		FieldErrors fieldErrors = validatePeriodicFormData(request);
		if (!fieldErrors.hasErrors()) {
			response.setStatus(HttpServletResponse.SC_OK);
			
			List<Statistic> statisticsToProcess = new ArrayList<Statistic>();
			
			PeriodicDataset dataset = null;
			if (request.get("id") != null) {
				// The id must arrive as a JSON integer; it is cast to Integer before widening to
				// long.
				dataset = datasetService.findById(((Integer) request.get("id")).longValue());
			}
			if (dataset == null) {
				dataset = new PeriodicDataset();
			}
			
			// Every request key not in the skip list overwrites the same-named dataset field
			// as-is. The skipped keys are either forced just below or reconciled by hand, since
			// their JSON form is nested maps and lists rather than entity objects.
			copyProperties(request, dataset, "id", "dataType", "fileType", "supportedFormats", "regionalVectorDatasetAssociations");
			dataset.setDataType(DataType.RASTER);
			dataset.setFileType(FileType.GEOTIFF);

			// Each child collection below follows the same two-pass pattern. Existing children
			// whose id is missing from the request are first gathered into a separate list and
			// removed afterwards, because removing while iterating the live collection would
			// disturb the iteration. Each requested child is then loaded by id or created fresh. A
			// requested entry with no id yields null from getLongValue, which equals no existing
			// id, so it never keeps an old child alive.
			if (request.get("regionalVectorDatasetAssociations") != null) {
				List<RegionalVectorDatasetAssociation> regionalVectorDatasetAssociationsToRemove = new ArrayList<RegionalVectorDatasetAssociation>();
				for (RegionalVectorDatasetAssociation regionalVectorDatasetAssociation : dataset.getRegionalVectorDatasetAssociations()) {
					boolean shouldRemove = true;
					for (Object regionalVectorDatasetAssociationObj : (List) request.get("regionalVectorDatasetAssociations")) {
						if (regionalVectorDatasetAssociation.getId().equals(getLongValue(regionalVectorDatasetAssociationObj, "id"))) {
							shouldRemove = false;
							break;
						}
					}
					if (shouldRemove) {
						regionalVectorDatasetAssociationsToRemove.add(regionalVectorDatasetAssociation);
					}
				}
				for (RegionalVectorDatasetAssociation regionalVectorDatasetAssociation : regionalVectorDatasetAssociationsToRemove) {
					dataset.removeRegionalVectorDatasetAssociation(regionalVectorDatasetAssociation);
				}
				for (Object regionalVectorDatasetAssociationObj : (List) request.get("regionalVectorDatasetAssociations")) {
					
					RegionalVectorDatasetAssociation regionalVectorDatasetAssociation = null;
					Long regionalVectorDatasetAssociationId = getLongValue(regionalVectorDatasetAssociationObj, "id"); 
					if (regionalVectorDatasetAssociationId != null) {
						// An association id that is absent, or that no longer resolves, produces a
						// new association rather than an error; validation has already reported
						// unresolved ids.
						regionalVectorDatasetAssociation = regionalVectorDatasetAssociationService.get(regionalVectorDatasetAssociationId);
					}
					if (regionalVectorDatasetAssociation == null) {
						regionalVectorDatasetAssociation = new RegionalVectorDatasetAssociation();
					}
					Map vectorDatasetObj = (Map)((Map) regionalVectorDatasetAssociationObj).get("vectorDataset");
					VectorDataset vectorDataset = vectorDatasetService.findById(getLongValue(vectorDatasetObj, "id"));
					regionalVectorDatasetAssociation.setVectorDataset(vectorDataset);
					regionalVectorDatasetAssociation.setPeriodicDataset(dataset);
					
					// The nested loops remove stats jobs for every combination of the removed
					// vector file, each periodic file of each statistic, and each zonal statistic
					// type. With two statistics of ten files and three types, that is 60
					// removeSpecificStatsJobs calls for each removed vector file. Queued jobs for
					// the file are cancelled first so none of them starts work on a file being
					// detached.
					List<VectorFile> vectorFilesToRemove = new ArrayList<VectorFile>();
					for (VectorFile vectorFile : regionalVectorDatasetAssociation.getVectorFiles()) {
						boolean shouldRemove = true;
						for (Object vectorFileObj : (List) ((Map) regionalVectorDatasetAssociationObj).get("vectorFiles")) {
							if (vectorFile.getId().equals(getLongValue(vectorFileObj, "id"))) {
								shouldRemove = false;
								break;
							}
						}
						if (shouldRemove) {
							vectorFilesToRemove.add(vectorFile);
						}
					}
					for (VectorFile vectorFile : vectorFilesToRemove) {
						
						queueManagerService.cancelStatsJobs(vectorFile);	
						for (Periodicity periodicity : regionalVectorDatasetAssociation.getPeriodicities()) {
							for (Statistic statistic : periodicity.getStatistics()) {
								for (PeriodicFile periodicFile : statistic.getFiles()) {
									for (ZonalStatisticType zstype : statistic.getZonalStatisticTypes()) {
										statsJobService.removeSpecificStatsJobs(vectorFile, periodicFile, zstype);
									}
								}
							}
						}
						
						regionalVectorDatasetAssociation.removeVectorFile(vectorFile);
					}
					// Every requested vector file id must refer to a saved VectorFile; these are
					// only looked up and attached, never created here.
					for (Object vectorFileObj : (List) ((Map)regionalVectorDatasetAssociationObj).get("vectorFiles")) {
						VectorFile vectorFile = vectorFileService.findById(getLongValue(vectorFileObj, "id"));
						regionalVectorDatasetAssociation.addVectorFile(vectorFile);
					}
					
					List<Periodicity> periodicitiesToRemove = new ArrayList<Periodicity>();
					for (Periodicity periodicity : regionalVectorDatasetAssociation.getPeriodicities()) {
						boolean shouldRemove = true;
						for (Object periodicityObj : (List) ((Map)regionalVectorDatasetAssociationObj).get("periodicities")) {
							if (periodicity.getId().equals(getLongValue(periodicityObj, "id"))) {
								shouldRemove = false;
								break;
							}
						}
						if (shouldRemove) {
							periodicitiesToRemove.add(periodicity);
						}
					}
					// Removing a periodicity cancels queued jobs, deletes its stats jobs and, when
					// online, removes its layers from GeoServer before detaching it. The
					// association then holds no periodicity whose jobs or layers are still live.
					for (Periodicity periodicity : periodicitiesToRemove) {
						 
						queueManagerService.cancelStatsJobs(periodicity);
						statsJobService.removeStatsJobs(periodicity);
						
						if (!appConfig.isOfflineOperation()) {
							coreFunctionality.removeFilesFromGeoServer(periodicity);
						}

						regionalVectorDatasetAssociation.removePeriodicity(periodicity);
					}
					for (Object periodicityObj : (List) ((Map)regionalVectorDatasetAssociationObj).get("periodicities")) {

						// Only a newly created periodicity gets its periodicityDetails and parent
						// association. For an existing one both are skipped by copyProperties, so
						// a request cannot move it or change its details.
						Long periodicityId = getLongValue(periodicityObj, "id");
						Periodicity periodicity = null;
						if (periodicityId != null) {
							periodicity = periodicityService.getPeriodicity(periodicityId);
						}
						if (periodicity == null) {
							periodicity = new Periodicity();
							Map periodicityDetailsMap = (Map)((Map)periodicityObj).get("periodicityDetails");
							Long periodicityDetailsId = getLongValue(periodicityDetailsMap, "id"); 
							periodicity.setPeriodicityDetails(periodicityDetailsService.getPeriodicityDetails(periodicityDetailsId));
							periodicity.setRegionalVectorDatasetAssociation(regionalVectorDatasetAssociation);
						}
						
						copyProperties((Map)periodicityObj, periodicity, "id", "periodicityDetails", "regionalVectorDatasetAssociation", "seasons", "statistics");
						
						List<Season> seasonsToRemove = new ArrayList<Season>();
						for (Season season : periodicity.getSeasons()) {
							boolean shouldRemove = true;
							for (Object seasonObj : (List) ((Map)periodicityObj).get("seasons")) {
								if (season.getId().equals(getLongValue(seasonObj, "id"))) {
									shouldRemove = false;
									break;
								}
							}
							if (shouldRemove) {
								seasonsToRemove.add(season);
							}
						}
						for (Season season : seasonsToRemove) {
							periodicity.removeSeason(season);
						}
						// Seasons are loaded by id or created. Their fields are copied except id
						// and periodicity, and each is linked back through setPeriodicity.
						for (Object seasonObj : (List) ((Map)periodicityObj).get("seasons")) {

							Long seasonId = getLongValue(seasonObj, "id");
							Season season = null;
							if (seasonId != null) {
								season = seasonService.findById(seasonId);
							}
							if (season == null) {
								season = new Season();
							}
							copyProperties((Map)seasonObj, season, "id", "periodicity");
							season.setPeriodicity(periodicity);
						}
						
						List<Statistic> statisticsToRemove = new ArrayList<Statistic>();
						for (Statistic statistic : periodicity.getStatistics()) {
							boolean shouldRemove = true;
							for (Object statisticObj : (List) ((Map)periodicityObj).get("statistics")) {
								if (statistic.getId().equals(getLongValue(statisticObj, "id"))) {
									shouldRemove = false;
									break;
								}
							}
							if (shouldRemove) {
								statisticsToRemove.add(statistic);
							}
						}
						// For each removed statistic, stats jobs are deleted straight from the
						// repository for every file, over a copy of the query result so the
						// deletions do not affect the list being walked. Layers are then removed
						// when online, and the statistic is detached.
						for (Statistic statistic : statisticsToRemove) {
							for (PeriodicFile periodicFile : statistic.getFiles()) {
								for (StatsJob statsJob : new ArrayList<StatsJob>(statsJobRepository.findByCoverageFile(periodicFile))) {
									statsJobRepository.delete(statsJob);
								}
							}
							
							if (!appConfig.isOfflineOperation()) {
								coreFunctionality.removeFilesFromGeoServer(statistic);
							}
							
							System.out.println("Removing  " + statistic.getId());
							
							periodicity.removeStatistic(statistic);
						}
						for (Object statisticObj : (List) ((Map)periodicityObj).get("statistics")) {

							Long statisticId = getLongValue(statisticObj, "id");
							Statistic statistic = null;
							if (statisticId != null) {
								statistic = statisticService.getStatistic(statisticId);
							}
							if (statistic == null) {
								statistic = new Statistic();
							}
							// Only a saved statistic can have a changed directory or style. A new
							// one skips straight to copying its fields. The comparison uses the
							// saved directoryPath, so a saved statistic must have one.
							if(statistic.getId()!=null) {
								if (!statistic.getDirectoryPath().equals(((Map)statisticObj).get("directoryPath"))) {
									//Directory path for statistic has changed
									//Remove everything about this statistic and reload the new directory contents.
									queueManagerService.cancelStatsJobs(statistic);
									// After jobs and layers are gone, every PeriodicFile is
									// detached (over a copy, since removeFile changes the list).
									// The directory scan further down then rebuilds the file list
									// from the new path.
									statsJobService.removeStatsJobs(statistic);
									
									if (!appConfig.isOfflineOperation()) {
										coreFunctionality.removeFilesFromGeoServer(statistic);
									}

									List<StatsJob> jobs;
									for (PeriodicFile periodicFile : new ArrayList<PeriodicFile>(statistic.getFiles())) {
										jobs = statsJobRepository.findByCoverageFile(periodicFile);
										for (StatsJob aReferencingStatsJob : jobs) {
											System.out.println("Debug - Delete stats job");
											statsJobRepository.delete(aReferencingStatsJob);
										}
										System.out.println("Debug - Delete periodic file");
										statistic.removeFile(periodicFile);
									}
									System.out.println("Debug - Updated directory path");
								}
								
								// When the requested style differs, the new style is set and each
								// file's layer is recreated with it. With no files no layer is
								// touched, and copyProperties below still stores the new style
								// because style is not in its skip list. The request must carry a
								// style, as newStyle.equals is called on it.
								String oldStyle = statistic.getStyle();
								String newStyle = (String) ((Map)statisticObj).get("style");
								String workspace = dataset.getWorkspace();
								if (!newStyle.equals(oldStyle)) {
									System.out.println("Updating changed styles");
									for(PeriodicFile periodicFile : new ArrayList<PeriodicFile>(statistic.getFiles())){
										logger.info("Style update - " + newStyle + " for: " + periodicFile);
										statistic.setStyle(newStyle);
										coreFunctionality.createOrReplaceGeoServerLayer(periodicFile);
									}
									logger.info("Updated style for: " + workspace + " " + statistic);
								}
							}
							
							copyProperties((Map)statisticObj, statistic, "id", "noDataValue", "statisticDetails", "periodicity", "files", "excludeRanges", "zonalStatisticTypes");
							// noDataValue is skipped by copyProperties and converted from any JSON
							// Number, so -9999 arriving as an Integer becomes -9999.0f instead of
							// failing a reflective assignment to a float field.
							statistic.setNoDataValue(((Number)((Map)statisticObj).get("noDataValue")).floatValue());
							
							// StatisticDetails (looked up by name) and the parent periodicity are
							// set only for a new statistic; an existing one keeps both.
							if (statistic.getId() == null) {
								Map statisticDetailsMap = (Map)((Map)statisticObj).get("statisticDetails");
								statistic.setStatisticDetails(statisticDetailsService.findByName((String) statisticDetailsMap.get("name")));
								statistic.setPeriodicity(periodicity);
							}
							System.out.println(statistic.getId());

							// Exclude ranges are replaced wholesale rather than reconciled by id.
							// Each entry needs numeric min and max, so {"min": 0, "max": 5}
							// becomes a range of 0.0 to 5.0.
							statistic.clearExcludeRanges();
							for (Object excludeRangeObj : (List) ((Map)statisticObj).get("excludeRanges")) {
								Float min = ((Number) ((Map) excludeRangeObj).get("min")).floatValue();
								Float max = ((Number) ((Map) excludeRangeObj).get("max")).floatValue();
								ExcludeRange excludeRange = new ExcludeRange(statistic, min, max);
								statistic.addExcludeRange(excludeRange);
							}
							
							List<ZonalStatisticType> zonalStatisticTypesToRemove = new ArrayList<ZonalStatisticType>();
							for (ZonalStatisticType zonalStatisticType :statistic.getZonalStatisticTypes()) {
								boolean shouldRemove = true;
								for (Object zonalStatisticTypeObj : (List) ((Map)statisticObj).get("zonalStatisticTypes")) {
									if (zonalStatisticType.getId().equals(getLongValue(zonalStatisticTypeObj, "id"))) {
										shouldRemove = false;
										break;
									}
								}
								if (shouldRemove) {
									zonalStatisticTypesToRemove.add(zonalStatisticType);
								}
							}
							for (ZonalStatisticType zonalStatisticType : zonalStatisticTypesToRemove) {
								statistic.removeZonalStatisticType(zonalStatisticType);
							}
							
							// Purpose is derived from the zonal statistic types: a non-empty list
							// gives "zonal-stats", otherwise "display". This replaces whatever
							// purpose copyProperties copied from the request.
							List zonalStatisticTypeObjectsList = (List) ((Map)statisticObj).get("zonalStatisticTypes");
							if(zonalStatisticTypeObjectsList!=null && !zonalStatisticTypeObjectsList.isEmpty())
								{statistic.setPurpose("zonal-stats");}
							else
								{statistic.setPurpose("display");}
							
							for(Object zonalStatisticTypeObj : (List)((Map)statisticObj).get("zonalStatisticTypes")) 
							{
								statistic.addZonalStatisticType(zonalStatisticTypeService.findOne(getLongValue(zonalStatisticTypeObj, "id")));
							}
							
							// The filename pattern is built the same way as in fileCount, from the
							// periodicity name, the statistic's prefix and its parse type. The
							// mean flag is likewise forced from the parse type: true for "stm" and
							// "tmean", false otherwise, whatever the request sent.
							File directoryFile = new File(statistic.getDirectoryPath());
							Pattern fileNamePattern = null;
							String fileNamePrefix = statistic.getFileNamePrefix();
							String periodicityName = periodicity.getPeriodicityDetails().getName();
							if("stm".equals(statistic.getStatisticDetails().getParseType())){
								fileNamePattern = MetadataUtils.getStmPattern(periodicityName, fileNamePrefix);
							} else {
								fileNamePattern = MetadataUtils.getPattern(periodicityName, fileNamePrefix, "tmean".equals(statistic.getStatisticDetails().getParseType())); 
							}
							final Pattern finalFileNamePattern = fileNamePattern;
							if("stm".equals(statistic.getStatisticDetails().getParseType())) {
								statistic.setMean(true);
							} else if ("tmean".equals(statistic.getStatisticDetails().getParseType())) {
								statistic.setMean(true);
							} else {
								statistic.setMean(false);
							}
							// Matching files are sorted by pathname so addPeriodicFileToStatistic
							// receives them in name order. The directory must exist, since
							// listFiles returns null for a missing one.
							File[] diskFiles = directoryFile.listFiles(new FilenameFilter() {
								@Override
								public boolean accept(File dir, String name) {
									return finalFileNamePattern.matcher(name).matches();
								}
							});

							try {
								Arrays.sort(diskFiles);
							} catch (Exception e) {}

							for (File diskFile : diskFiles) {
								norraNiaConfiguration.addPeriodicFileToStatistic(statistic, diskFile);
							}
							
							statisticsToProcess.add(statistic);
						}
						regionalVectorDatasetAssociation.addPeriodicity(periodicity);
					}
					// The association is detached and reattached, so the dataset's collection
					// holds this instance whether it was newly created or reloaded by id.
					dataset.removeRegionalVectorDatasetAssociation(regionalVectorDatasetAssociation);
					dataset.addRegionalVectorDatasetAssociation(regionalVectorDatasetAssociation);
				}
			}
			
			logger.info(dataset.toString());
			logger.info(request.toString());
						
			// The instance returned by save, with any newly assigned ids, is what goes back to the
			// client.
			dataset = periodicDatasetService.save(dataset);
			
			responseMap.put("dataset", dataset);
			responseMap.put("regionalVectorDatasetAssociations", dataset.getRegionalVectorDatasetAssociations());
			System.out.println("exited submit");
			return responseMap;
		} else {
			// Validation failures return status 422 with the FieldErrors object itself as the
			// response body.
			response.setStatus(HttpStatus.UNPROCESSABLE_ENTITY.value());
			return fieldErrors;
		}
		} finally {
			coreEngine.startEngine();
		}
	}
	
	/**
	 * Checks a periodic dataset request. The id, if given, must resolve. datasetId is required and
	 * may not belong to a different periodic dataset. The common fields must pass. name and units
	 * are required. Each association's id must resolve, and its periodicities and statistics are
	 * checked in turn. The request must contain a regionalVectorDatasetAssociations list, since it
	 * is iterated without a null check.
	 */
	private FieldErrors validatePeriodicFormData(Map<String, Object> request) {
		FieldErrors fieldErrors = new FieldErrors();
		
		Long id = isEmpty(request.get("id")) ? null : new Long(((Integer) request.get("id")).intValue());
		if (id != null) {
			Dataset savedDataset = periodicDatasetService.findById(id);
			if (savedDataset == null) {
				fieldErrors.add("id", "Dataset has an id but does not exist in this server.");
			}
		}
		
		String datasetId = isEmpty(request.get("datasetId")) ? null : (String) request.get("datasetId");
		if (datasetId == null) {
			fieldErrors.add("datasetId", "Required.");
		} else {
			Dataset otherSavedDataset = periodicDatasetService.findByDatasetId(datasetId);
			if (otherSavedDataset != null && !otherSavedDataset.getId().equals(id)) {
				fieldErrors.add("datasetId", "This dataset id is already taken by another dataset.");
			}
		}
		
		fieldErrors.add(validateCommonDatasetFormFields(request));
		
		String name = isEmpty(request.get("name")) ? null : (String) request.get("name");

		if (name == null) {
			fieldErrors.add("name", "Required.");
		} else {
			Dataset otherSavedDataset = periodicDatasetService.findByDatasetId(name);
			if (otherSavedDataset != null && !otherSavedDataset.getName().equals(name)) {
				fieldErrors.add("name", "This dataset name is already taken by another dataset.");
			}
		}
		
		String units = isEmpty(request.get("units")) ? null : (String) request.get("units");
		
		if (units == null) {
			fieldErrors.add("units", "Required.");
		}

		for (Object regionalVectorDatasetAssociationObj : (List) request.get("regionalVectorDatasetAssociations")) {
			RegionalVectorDatasetAssociation regionalVectorDatasetAssociation = null;
			Long regionalVectorDatasetAssociationId = getLongValue(regionalVectorDatasetAssociationObj, "id"); 
			
			if (regionalVectorDatasetAssociationId != null) {
				regionalVectorDatasetAssociation = regionalVectorDatasetAssociationService.get(regionalVectorDatasetAssociationId);
				if (regionalVectorDatasetAssociation == null) {
					// Errors on nested rows carry both the saved id and the client's tmpId, so the
					// UI can attach the message to a row that has not been saved yet.
					fieldErrors.add(regionalVectorDatasetAssociationId, (String)((Map)regionalVectorDatasetAssociationObj).get("tmpId"), "regionalVectorDatasetAssociation.id", "Invalid regional vector dataset association.");
				}
			}
			
			Map vectorDatasetObj = (Map)((Map) regionalVectorDatasetAssociationObj).get("vectorDataset");
			VectorDataset vectorDataset = vectorDatasetService.findById(getLongValue(vectorDatasetObj, "id"));

			for (Object vectorFileObj : (List) ((Map)regionalVectorDatasetAssociationObj).get("vectorFiles")) {
				VectorFile vectorFile = vectorFileService.findById(getLongValue(vectorFileObj, "id"));
			}
			
			FieldErrors fe = getPeriodicityErrors((Map)regionalVectorDatasetAssociationObj);
			fieldErrors.add(fe);
		}
		
		return fieldErrors;
	}
	
	/**
	 * Checks an ancillary dataset request. It applies the same id and datasetId rules against the
	 * ancillary service, then the common fields, then each entry of the files list, which must be
	 * present.
	 */
	private FieldErrors validateAncillaryFormData(Map<String, Object> request) {
		FieldErrors fieldErrors = new FieldErrors();

		Long id = isEmpty(request.get("id")) ? null : new Long(((Integer) request.get("id")).intValue());
		if (id != null) {
			Dataset savedDataset = ancillaryDatasetService.findById(id);
			if (savedDataset == null) {
				fieldErrors.add("id", "Dataset has an id but does not exist in this server.");
			}
		}
		
		String datasetId = isEmpty(request.get("datasetId")) ? null : (String) request.get("datasetId");
		if (datasetId == null) {
			fieldErrors.add("datasetId", "Required.");
		} else {
			Dataset otherSavedDataset = ancillaryDatasetService.findByDatasetId(datasetId);
			if (otherSavedDataset != null && !otherSavedDataset.getId().equals(id)) {
				fieldErrors.add("datasetId", "This dataset id is already taken by another dataset.");
			}
		}
		
		fieldErrors.add(validateCommonDatasetFormFields(request));
		
		fieldErrors.add(validateAncillaryFiles((List) request.get("files")));

		return fieldErrors;
	}
	
	/**
	 * Checks a regional dataset request. It follows the same id and datasetId pattern against the
	 * vector service, additionally requires regionId, and then validates each shapefile entry in
	 * the files list.
	 */
	private FieldErrors validateVectorFormData(Map<String, Object> request) {
		FieldErrors fieldErrors = new FieldErrors();

		Long id = isEmpty(request.get("id")) ? null : new Long(((Integer) request.get("id")).intValue());
		if (id != null) {
			Dataset savedDataset = vectorDatasetService.findById(id);
			if (savedDataset == null) {
				fieldErrors.add(new FieldError("id", "Dataset has an id but does not exist in this server."));
			}
		}
		
		String datasetId = isEmpty(request.get("datasetId")) ? null : (String) request.get("datasetId");
		if (datasetId == null) {
			fieldErrors.add(new FieldError("datasetId", "Required"));
		} else {
			Dataset otherSavedDataset = vectorDatasetService.findByDatasetId(datasetId);
			if (otherSavedDataset != null && !otherSavedDataset.getId().equals(id)) {
				fieldErrors.add(new FieldError("This dataset id is already taken by another dataset."));
			}
		}
		
		String regionId = isEmpty(request.get("regionId")) ? null : (String) request.get("regionId");
		
		if (regionId == null) {
			fieldErrors.add(new FieldError("regionId", "Required."));
		}
		
		fieldErrors.add(validateCommonDatasetFormFields(request));
		
		fieldErrors.add(validateVectorFiles((List) request.get("files")));

		return fieldErrors;
	}

	/**
	 * Runs validateAncillaryFile on each entry, then adds its own required-value checks for style,
	 * name and file name, keyed by the file's id and tmpId.
	 */
	private FieldErrors validateAncillaryFiles(List ancillaryFilesObj) {
		FieldErrors fieldErrors = new FieldErrors();
		for (Object ancillaryFileObj : ancillaryFilesObj) {
			fieldErrors.add(validateAncillaryFile((Map)ancillaryFileObj));
			
			Long fileNumericId = getLongValue(ancillaryFileObj, "id");
			String tmpId = (String)((Map)ancillaryFileObj).get("tmpId");
			String style = (String)((Map)ancillaryFileObj).get("style");
			if(isEmpty(style)){
				fieldErrors.add(fileNumericId, tmpId, "ancillaryFile.style", "Style must be set.");
			}
			String name = (String)((Map)ancillaryFileObj).get("name");
			if(isEmpty(name)){
				fieldErrors.add(fileNumericId, tmpId,"ancillaryFile.name", "Name must be set.");
			}
			String fileName = (String)((Map)ancillaryFileObj).get("fileName");
			if(isEmpty(fileName)){
				fieldErrors.add(fileNumericId, tmpId,"ancillaryFile.fileName", "File name must be set.");
			}
			String fileId = (String)((Map)ancillaryFileObj).get("fileId");
			if(isEmpty(fileName)){
				fieldErrors.add(fileId, tmpId,"ancillaryFile.fileId", "File id must be set.");
			}
		}
		return fieldErrors;
	}

	/**
	 * Applies the rules for each shapefile row. The zone-id columns, name, file name, file id and
	 * style are required. The style must exist on GeoServer. The file id must equal the file name
	 * minus a trailing ".shp": "districts.shp" requires "districts". The regex is case-sensitive,
	 * so "districts.SHP" keeps its extension and would need the file id "districts.SHP".
	 */
	private FieldErrors validateVectorFiles(List vectorFilesObj) {
		FieldErrors fieldErrors = new FieldErrors();
		for (Object vectorFileObj : vectorFilesObj) {
			
			Map<String, Object>  vectorFileMap = (Map<String, Object>) vectorFileObj;
			Long vectorFileId = getLongValue(vectorFileObj, "id");
			String tmpId = (String) vectorFileMap.get("tmpId");
			
			Object primaryKeyFields = vectorFileMap.get("primaryKeyFields");
			if(isEmpty(primaryKeyFields)){
				fieldErrors.add(vectorFileId, tmpId, "vectorFile.primaryKeyFields", "Zone ID column name must be set.");
			}
			
			Object name =  vectorFileMap.get("name");
			if(isEmpty(name)){
				fieldErrors.add(vectorFileId, tmpId, "vectorFile.name", "Name must have a value.");
			}
			
			String fileName = (String) vectorFileMap.get("fileName");
			if(isEmpty(fileName)){
				fieldErrors.add(vectorFileId, tmpId, "vectorFile.fileName", "File name must have a value.");
			}
			
			String fileId = (String) vectorFileMap.get("fileId");
			if(isEmpty(fileId)){
				fieldErrors.add(vectorFileId, tmpId, "vectorFile.fileId", "File id must have a value.");
			} else {
				if (!fileId.equals(fileName.replaceAll("\\.shp$", ""))) {
					fieldErrors.add(vectorFileId, tmpId, "vectorFile.fileId", "File id must match file base name (the Shapefile file name without the .shp extension).");
				}
			}
			
			Object style = vectorFileMap.get("style");
			if(isEmpty(style)){
				fieldErrors.add(vectorFileId, tmpId, "vectorFile.style", "Style must have a value.");
			} else {
				if(!styleService.styleExists(style.toString())){
					fieldErrors.add(vectorFileId, tmpId, "vectorFile.style", "Unknown style. \"" + style + "\" does not exist in GeoServer.");
				}
			}
		}
		return fieldErrors;
	}

	/**
	 * Checks one ancillary file row. A given id must resolve, and the file id may contain only
	 * letters, digits, dot, underscore and hyphen: "ndvi_a-1.v2" passes and "ndvi a" fails on the
	 * space. Name and file name are required, and the style must exist on GeoServer.
	 */
	private FieldErrors validateAncillaryFile(Map<String, Object> ancillaryFileMap) {
		FieldErrors fieldErrors = new FieldErrors();
		Long id = isEmpty(ancillaryFileMap.get("id")) ? null : new Long(((Integer) ancillaryFileMap.get("id")).intValue());
		String tmpId = (String) ancillaryFileMap.get("tmpId");
		if (id != null) {
			AncillaryFile savedAncillaryFile = ancillaryFileService.findById(id);
			if (savedAncillaryFile == null) {
				fieldErrors.add(id, tmpId, "ancillaryFile.id", "Ancillary file has an id but does not exist in this server.");
			}
		}
		
		Pattern fileIdPattern = Pattern.compile("^[.0-9a-zA-Z_-]*$");
		Object fileId = ancillaryFileMap.get("fileId");
		if (isEmpty(fileId)) {
			fieldErrors.add(id, tmpId, "ancillaryFile.fileId", "File id must not be empty.");
		} else if (!fileIdPattern.matcher(fileId.toString()).matches()) {
			fieldErrors.add(id, tmpId, "ancillaryFile.fileId", "File id may only contain lowercase alphanumeric, underscore, hyphen or dot.");
		}
		
		Object name = ancillaryFileMap.get("name");
		if (isEmpty(name)) {
			fieldErrors.add(id, tmpId, "ancillaryFile.name", "Name must not be empty.");
		}
		
		Object fileName = ancillaryFileMap.get("fileName");
		if (isEmpty(fileName)) {
			fieldErrors.add(id, tmpId, "ancillaryFile.fileName", "File name must not be empty.");
		}
		
		Object style = ancillaryFileMap.get("style");
		if (isEmpty(style)) {
			fieldErrors.add(id, tmpId, "ancillaryFile.style", "Style must not be empty.");
		} else {
			if(!styleService.styleExists(style.toString())){
				fieldErrors.add(id, tmpId, "ancillaryFile.style", "Unknown style. \"" + style + "\" does not exist in GeoServer.");
			}
		}
		
		return fieldErrors;
	}
	
	/**
	 * Checks the fields shared by all dataset kinds. workspace is required. shortName is required
	 * and checked against periodic datasets: a conflict is reported only when the match has a
	 * different id and a name different from shortName. crs must be known to CrsService.
	 * directoryPath must lie under a configured data directory and exist. drivePath is optional,
	 * and when given only its existence is checked.
	 */
	private FieldErrors validateCommonDatasetFormFields(Map<String, Object> request) {
		FieldErrors fieldErrors = new FieldErrors();
		String workspace = isEmpty(request.get("workspace")) ? null : (String) request.get("workspace");
		if (workspace == null) {
			fieldErrors.add(new FieldError("workspace", "Required."));
		}
		
		Long id = isEmpty(request.get("id")) ? null : new Long(((Integer) request.get("id")).intValue());
		String shortName = isEmpty(request.get("shortName")) ? null : (String) request.get("shortName");
		if (shortName == null) {
			fieldErrors.add(new FieldError("shortName", "Required."));
		} else {
			Dataset otherSavedDataset = periodicDatasetService.findByDatasetId(shortName);
			if (otherSavedDataset != null && !otherSavedDataset.getId().equals(id) && !otherSavedDataset.getName().equals(shortName)) {
				fieldErrors.add(new FieldError("shortName", "This dataset short name is already taken by another dataset."));
			}
		}
		
		String crs = isEmpty(request.get("crs")) ? null : (String) request.get("crs");
		if (crs == null) {
			fieldErrors.add(new FieldError("crs", "CRS must have a value."));
		} else {
			if (!crsService.exists(crs)) {
				fieldErrors.add(new FieldError("crs", "Unknown CRS: " + crs));
			}
		}
		
		String directoryPath = isEmpty(request.get("directoryPath")) ? null : (String) request.get("directoryPath");
		if (directoryPath == null) {
			fieldErrors.add(new FieldError("directoryPath", "Required."));
		} else {
			if (!directoryIsAccessible(directoryPath)) {
				fieldErrors.add(new FieldError("directoryPath", "Unreachable path."));
			}
		}
		
		// drive path is optional
		String drivePath = isEmpty(request.get("drivePath")) ? null : (String) request.get("drivePath");
		if (drivePath != null) {
			File drivePathFile = new File(drivePath);
			if (!drivePathFile.exists()) {
				fieldErrors.add(new FieldError("drivePath", "Unreachable path."));
			}
		}
		
		return fieldErrors;
	}

	/**
	 * For each periodicity in the association, it checks that a given id resolves and that
	 * periodicityDetails.id names saved details, then collects the statistic errors beneath it.
	 * The association must carry a periodicities list.
	 */
	private FieldErrors getPeriodicityErrors(Map regionalVectorDatasetAssociationObj) {
		FieldErrors fieldErrors = new FieldErrors();
		
		for (Object periodicityObj : (List) regionalVectorDatasetAssociationObj.get("periodicities")) {
			Long periodicityId = getLongValue(periodicityObj, "id");
			Periodicity periodicity = null;
			if (periodicityId != null) {
				periodicity = periodicityService.getPeriodicity(periodicityId);
				if (periodicity == null) {
					fieldErrors.add(periodicityId, (String)((Map)periodicityObj).get("tmpId"), "periodicity.id", "periodicity has invalid id \"" + periodicityId + "\"");
				}
			}
			
			Map periodicityDetailsMap = (Map)((Map)periodicityObj).get("periodicityDetails");
			Long periodicityDetailsId = getLongValue(periodicityDetailsMap, "id"); 
			PeriodicityDetails pd = periodicityDetailsService.getPeriodicityDetails(periodicityDetailsId);
			if (pd == null) {
				fieldErrors.add(periodicityId, (String)((Map)periodicityObj).get("tmpId"), "periodicity.periodicityDetails", "Periodicity has invalid periodicity details.");
			}
			fieldErrors.add(getStatisticErrors((Map)periodicityObj));
		}
		
		return fieldErrors;
	}
	
	/**
	 * Checks each statistic row. A given id must resolve. The file name prefix is required and
	 * limited to letters, digits, underscore and hyphen, so "NDVI_m-1" passes and "ndvi.v1" fails
	 * on the dot. Style must exist on GeoServer. directoryPath must be accessible, and drivePath
	 * too when given. noDataValue must be a JSON number, purpose must be "zonal-stats" or
	 * "display", and mean must be a JSON boolean. handleSubmit later overwrites purpose and mean
	 * from the zonal types and parse type.
	 */
	private FieldErrors getStatisticErrors(Map periodicityObj) {
		FieldErrors fieldErrors = new FieldErrors();

		for (Object statisticObj : (List) ((Map)periodicityObj).get("statistics")) {
			Long statisticId = getLongValue(statisticObj, "id");
			Statistic statistic = null;
			if (statisticId != null) {
				statistic = statisticService.getStatistic(statisticId);
				if (statistic == null) {
					fieldErrors.add(statisticId, (String)((Map)statisticObj).get("tmpId"), "statistic.id", "Invalid statistic.");
				}
			}
			
			Object fileNamePrefix = ((Map)statisticObj).get("fileNamePrefix");
			Pattern fileNamePrefixPattern = Pattern.compile("^[0-9a-zA-Z_-]*$");
			if (isEmpty(fileNamePrefix)) {
				fieldErrors.add(statisticId, (String)((Map)statisticObj).get("tmpId"), "statistic.fileNamePrefix", "File name prefix must not be empty.");
			} else {
				if (!fileNamePrefixPattern.matcher(fileNamePrefix.toString()).matches()) {
					fieldErrors.add(statisticId, (String)((Map)statisticObj).get("tmpId"), "statistic.fileNamePrefix", "File name prefix may only contain alphanumeric characters, underscore or hyphen.");
				}
			}
			
			String style = (String) ((Map)statisticObj).get("style");
			if(isEmpty(style)){
				fieldErrors.add(statisticId, (String)((Map)statisticObj).get("tmpId"), "statistic.style", "Style must not be empty.");
			} else {
				if(!styleService.styleExists(style)){
					fieldErrors.add(statisticId, (String)((Map)statisticObj).get("tmpId"), "statistic.style", "Unknown style. \"" + style + "\" does not exist in GeoServer.");
				}
			}

			String directoryPath = (String) ((Map)statisticObj).get("directoryPath");
			if(isEmpty(directoryPath)){
				fieldErrors.add(statisticId, (String)((Map)statisticObj).get("tmpId"), "statistic.directoryPath", "Directory path must not be empty.");
			} else {
				if(!directoryIsAccessible(directoryPath)){
					fieldErrors.add(statisticId, (String)((Map)statisticObj).get("tmpId"), "statistic.directoryPath", "The specified directory is not accessible.");
				}
			}
			
			String drivePath = (String) ((Map)statisticObj).get("drivePath");
			if(!isEmpty(drivePath)){
				if(!directoryIsAccessible(drivePath)){
					fieldErrors.add(statisticId, (String)((Map)statisticObj).get("tmpId"), "statistic.drivePath", "The specified drive path is not accessible.");
				}
			}

			Object noDataValue = ((Map)statisticObj).get("noDataValue");
			if (isEmpty(noDataValue)) {
				fieldErrors.add(statisticId, (String)((Map)statisticObj).get("tmpId"), "statistic.noDataValue", "No data value must not be empty.");
			} else if (!(noDataValue instanceof Number)) {
				fieldErrors.add(statisticId, (String)((Map)statisticObj).get("tmpId"), "statistic.noDataValue", "No data value must be a number");
			}
			
			String purpose = (String) ((Map)statisticObj).get("purpose");
			if(isEmpty(purpose)){
				fieldErrors.add(statisticId, (String)((Map)statisticObj).get("tmpId"), "statistic.purpose", "Whether to calculate statistics must be set.");
			} else if(!"zonal-stats".equals(purpose) && !"display".equals(purpose)){
				fieldErrors.add(statisticId, (String)((Map)statisticObj).get("tmpId"), "statistic.purpose", "Whether to calculate statistics (purpose) must be set. Valid values are 'zonal-stats' and 'display'.");
			}

			Object mean = ((Map)statisticObj).get("mean");
			if(isEmpty(mean)){
				fieldErrors.add(statisticId, (String)((Map)statisticObj).get("tmpId"), "statistic.mean", "Whether this is mean data must be set.");
			} else if(!(mean instanceof Boolean)){
				fieldErrors.add(statisticId, (String)((Map)statisticObj).get("tmpId"), "statistic.mean", "Whether this is mean data must be set. Valid values are 'true' and 'false");
			}
			
		}
		
		return fieldErrors;
	}

	/**
	 * Both conditions are needed: "/tmp/x" may exist yet lies outside every configured root, and a
	 * path under a root may not exist.
	 */
	private boolean directoryIsAccessible(String dir) {
		return getCurrentDataDir(dir) != null && new File(dir).exists();
	}

	/**
	 * Creates or updates a regional shapefile dataset and its files. Unlike the periodic submit,
	 * the core engine is not stopped here. The old directoryPath is read before copyProperties
	 * overwrites it, because comparing it with the request decides between wiping all files and
	 * removing only those no longer listed.
	 */
	@RequestMapping(
		value = "/admin/ui/submitregional",	
		method = RequestMethod.POST,
		consumes = MediaType.APPLICATION_JSON_VALUE
	)
	public @ResponseBody Object handleSubmitRegional(@RequestBody Map<String, Object> request, HttpServletResponse response) { 
		Map<String, Object> responseMap = new HashMap<String, Object>();
		
		FieldErrors fieldErrors = validateVectorFormData(request);
		
		if (!fieldErrors.hasErrors()) {
			response.setStatus(HttpServletResponse.SC_OK);

			VectorDataset dataset = null;
			if (request.get("id") != null) {
				dataset = vectorDatasetService.findById(((Integer) request.get("id")).longValue());
			}
			if (dataset == null) {
				dataset = new VectorDataset();
			}
			String oldDirectoryPath = dataset.getDirectoryPath();
			copyProperties(request, dataset, "id", "dataType", "fileType", "files", "regionalVectorDatasetAssociations");
			dataset.setDataType(DataType.VECTOR);
			dataset.setFileType(FileType.SHAPEFILE);
			
			if (request.get("files") != null) {
				//update file styles if changed
				String workspace = dataset.getWorkspace();
				// Styles are matched by layer name. For each changed one the layer's style is
				// updated over REST, then the layer is recreated. Each requested file needs a name
				// and a non-null style for these comparisons.
				for (Object vectorFileObj : (List) request.get("files")) {
					for (VectorFile vectorFile : dataset.getFiles()) {
						logger.info("Checking for style update - for: " + vectorFile);
						if (((Map)vectorFileObj).get("name").equals(vectorFile.getName())) {
							String oldStyle = vectorFile.getStyle();
							String newStyle = (String)((Map)vectorFileObj).get("style");
							if (!newStyle.equals(oldStyle)) {
								System.out.println("Updating changed styles");
								logger.info("Style update - " + newStyle + " for: " + vectorFile);
								String geoServerName = vectorFile.getName();
								geoServerRestManager.updateLayerStyle(workspace, geoServerName, newStyle);
								vectorFile.setStyle(newStyle);
								coreFunctionality.createOrReplaceGeoServerLayer(vectorFile);
							}	
						}
					}
				}
				
				//Check if this is a change of file source. If so, wipe out everything
				if(dataset.getId()!=null && !oldDirectoryPath.equals(request.get("directoryPath"))) {
					//Delete all files referenced by this dataset
					
					List<VectorFile> fileList = new ArrayList<VectorFile>(dataset.getFiles());
					// A saved dataset whose directory changed loses every file; the id check keeps
					// a new dataset's null old path from being compared. For each file, queued
					// jobs are cancelled, the file and its stats jobs are removed, its layer is
					// dropped when online, and it is detached. The loop runs over a copy because
					// removeFile changes the collection.
					for(VectorFile vectorFile : fileList){
						queueManagerService.cancelStatsJobs(vectorFile);
						vectorFileService.remove(vectorFile);
						regionalVectorDatasetAssociationService.removeStatsJobs(vectorFile);
						//Geoserver updating
						if (!appConfig.isOfflineOperation()) {
							coreFunctionality.removeFileFromGeoServer(vectorFile);
						}
						//Database updating
						dataset.removeFile(vectorFile);
					}
				}
				else {
					//purge the files where the names don't match.
					List<VectorFile> filesToRemove = new ArrayList<VectorFile>();
					// Otherwise files are kept by file name, not id: a saved "zones.shp" survives
					// only if some request row has fileName "zones.shp".
					for (VectorFile vectorFile : dataset.getFiles()) {
						boolean shouldRemove = true;
						for (Object vectorFileObj : (List) request.get("files")) {
							if (((Map)vectorFileObj).get("fileName").equals(vectorFile.getFileName())) {
								shouldRemove = false;
								break;
							}
						}
						if (shouldRemove) {
							filesToRemove.add(vectorFile);
						}
					}
					
					for(VectorFile vectorFile : filesToRemove){
						queueManagerService.cancelStatsJobs(vectorFile);
						vectorFileService.remove(vectorFile);
						regionalVectorDatasetAssociationService.removeStatsJobs(vectorFile);
						//Geoserver updating
						if (!appConfig.isOfflineOperation()) {
							coreFunctionality.removeFileFromGeoServer(vectorFile);
						}
						//Database updating
						dataset.removeFile(vectorFile);
					}	
				}
				
				// Each requested file is loaded by id or created, then gets every field but id
				// copied over. The id must be a JSON integer.
				for (Object vectorFileObj : (List) request.get("files")) {
					
					VectorFile vectorFile = null;
					if (((Map)vectorFileObj).get("id") != null) {
						vectorFile = vectorFileService.findById(((Integer) ((Map)vectorFileObj).get("id")).longValue());
					}
					if (vectorFile == null) {
						vectorFile = new VectorFile();
					}
					
					copyProperties((Map)vectorFileObj, vectorFile, "id");
					vectorFile.setDataset(dataset);
					// The season-start flag is read from the shapefile itself: with directoryPath
					// "/data/regions" and fileName "districts.shp", "/data/regions/districts.shp"
					// is checked for a SEAS_START field.
					vectorFile.setHasSeasonStartColumn(ShapefileUtils.hasFieldName(dataset.getDirectoryPath() + "/" + vectorFile.getFileName(), "SEAS_START"));
					dataset.addFile(vectorFile);					
					if (!appConfig.isOfflineOperation()) {
						// Is this the insert operation?
						if(vectorFile.getId()==null) {
							
							// Layers are created only for files without an id, and only when the
							// inventory does not already list that name in the workspace; the name
							// is recorded after creation. Existing files keep their layers, apart
							// from the style updates above.
							String fname = vectorFile.getName();
							if(coverageNameInventory.nameExists(workspace, fname) ) {
								continue;// The fileName exists. DO NOT create layer for this file.
							} else {
								coreFunctionality.createOrReplaceGeoServerLayer(vectorFile);
								coverageNameInventory.addGeoServerName(workspace, fname);
							}
							
						}
					}
				}
			}
			
			vectorDatasetService.save(dataset);
			
			logger.info(dataset.toString());
			logger.info(request.toString());

			responseMap.put("dataset", dataset);
			
			return responseMap;
		} else {
			response.setStatus(HttpStatus.UNPROCESSABLE_ENTITY.value());
			return fieldErrors;
		}
	}
	
	/**
	 * Creates or updates an ancillary raster dataset, with the same shape as the regional submit
	 * but with no stats jobs involved. A new or kept file gets a layer only when GeoServer reports
	 * no coverage with its fileId in the workspace. That check goes to the server rather than to
	 * the name inventory.
	 */
	@RequestMapping(
		value = "/admin/ui/submitancillary",	
		method = RequestMethod.POST,
		consumes = MediaType.APPLICATION_JSON_VALUE
	)
	public @ResponseBody Object handleSubmitAncillary(@RequestBody Map<String, Object> request, HttpServletResponse response) { 
		Map<String, Object> responseMap = new HashMap<String, Object>();
		
		FieldErrors fieldErrors = validateAncillaryFormData(request);
		
		if (!fieldErrors.hasErrors()) {
			response.setStatus(HttpServletResponse.SC_OK);
			
			AncillaryDataset dataset = null;
			if (request.get("id") != null) {
				dataset = ancillaryDatasetService.findById(((Integer) request.get("id")).longValue());
			}
			if (dataset == null) {
				dataset = new AncillaryDataset();
			}
			String oldDirectoryPath = dataset.getDirectoryPath();
			copyProperties(request, dataset, "id", "dataType", "fileType", "files");
			dataset.setDataType(DataType.RASTER);
			dataset.setFileType(FileType.GEOTIFF);
			
			if (request.get("files") != null) {
				//update file styles if changed
				String workspace = dataset.getWorkspace();
				// Style changes are matched by file name, and the layer is recreated with the new
				// style; each row needs a name and a non-null style.
				for (Object ancillaryFileObj : (List) request.get("files")) {
					for (AncillaryFile ancillaryFile : dataset.getFiles()) {
						if (((Map)ancillaryFileObj).get("name").equals(ancillaryFile.getName())) {
							String oldStyle = ancillaryFile.getStyle();
							String newStyle = (String)((Map)ancillaryFileObj).get("style");
							if (!newStyle.equals(oldStyle)) {
								System.out.println("Updating changed styles");
								logger.info("Style update - " + newStyle + " for: " + ancillaryFile);
								ancillaryFile.setStyle(newStyle);
								coreFunctionality.createOrReplaceGeoServerLayer(ancillaryFile);
							}	
						}
					}
				}
				
				//Check if this is a change of file source. If so, wipe out everything
				if(dataset.getId()!=null && !oldDirectoryPath.equals(request.get("directoryPath"))) {
					//Delete all files referenced by this dataset
					
					List<AncillaryFile> fileList = new ArrayList<AncillaryFile>(dataset.getFiles());
					// When a saved dataset's directory changes, every file's layer is removed
					// (when online) and the file detached, over a copy of the list.
					for(AncillaryFile ancillaryFile : fileList){
						if (!appConfig.isOfflineOperation()) {
							coreFunctionality.removeFileFromGeoServer(ancillaryFile);
						}
						dataset.removeFile(ancillaryFile);
					}
				}
				else {
					//purge the files where the names don't match.
					List<AncillaryFile> filesToRemove = new ArrayList<AncillaryFile>();
					// Otherwise files whose fileName is absent from the request lose their layer
					// and are detached.
					for (AncillaryFile ancillaryFile : dataset.getFiles()) {
						boolean shouldRemove = true;
						for (Object ancillaryFileObj : (List) request.get("files")) {
							if (((Map)ancillaryFileObj).get("fileName").equals(ancillaryFile.getFileName())) {
								shouldRemove = false;
								break;
							}
						}
						if (shouldRemove) {
							filesToRemove.add(ancillaryFile);
						}
					}
					
					for(AncillaryFile ancillaryFile : filesToRemove){

						//Geoserver updating
						if (!appConfig.isOfflineOperation()) {
							coreFunctionality.removeFileFromGeoServer(ancillaryFile);
						}
						//Database updating
						dataset.removeFile(ancillaryFile);
					}	
				}
				
				// Each row is loaded by id or created, and all fields except id are copied over.
				// This loop runs after the removals, so kept and new files are both attached here.
				for (Object ancillaryFileObj : (List) request.get("files")) {
					
					AncillaryFile ancillaryFile = null;
					if (((Map)ancillaryFileObj).get("id") != null) {
						ancillaryFile = ancillaryFileService.findById(((Integer) ((Map)ancillaryFileObj).get("id")).longValue());
					}
					if (ancillaryFile == null) {
						ancillaryFile = new AncillaryFile();
					}
					
					copyProperties((Map)ancillaryFileObj, ancillaryFile, "id");
					dataset.addFile(ancillaryFile);
					if (!appConfig.isOfflineOperation()) {
						// Create the layer only if the coverage is not in GeoServer yet
						String fileId = ancillaryFile.getFileId();
						if(!geoServerRestManager.coverageExists(workspace, fileId)){
							coreFunctionality.createOrReplaceGeoServerLayer(ancillaryFile);
						}
					}
				}
			}
			
			ancillaryDatasetService.save(dataset);
			
			logger.info(dataset.toString());
			logger.info(request.toString());
						
			responseMap.put("dataset", dataset);
			return responseMap;
		} else {
			response.setStatus(HttpStatus.UNPROCESSABLE_ENTITY.value());
			return fieldErrors;
		}
	}

	/**
	 * Deletes one dataset of the given type while the core engine is stopped; the engine restarts
	 * in the finally block. An unknown id sets 404 and returns an empty map. An unrecognised type
	 * matches no case and returns an empty map with the default status. For a regional or periodic
	 * dataset, queued jobs are cancelled before layers and associations are removed. A periodic
	 * dataset also has the layers of each statistic removed when online.
	 */
	@RequestMapping(
		value = "/admin/ui/removeDataset/type/{type}/id/{id}",
		method = RequestMethod.DELETE
	)
	public @ResponseBody Map<String, Object> removeDataset(@PathVariable String type, @PathVariable Long id, HttpServletResponse response) {
		
		coreEngine.stopEngine();
		try {
		Map<String, Object> responseMap = new HashMap<String, Object>();

		switch (type) {
			case "ancillary" :
				AncillaryDataset ancillaryDataset = ancillaryDatasetService.findById(id);
				if (ancillaryDataset == null) {
					response.setStatus(HttpServletResponse.SC_NOT_FOUND);
					break;
				}
				if (!appConfig.isOfflineOperation()) {
					coreFunctionality.removeFilesFromGeoServer(ancillaryDataset);
				}
				// Files are detached over a copy because removeFile changes the collection being
				// walked.
				for (AncillaryFile ancillaryFile : new ArrayList<AncillaryFile>(ancillaryDataset.getFiles())) {
					ancillaryDataset.removeFile(ancillaryFile);
				}
				ancillaryDatasetService.delete(ancillaryDataset);
				responseMap.put("deleted", id);
				break;
			case "regional" :
				VectorDataset vectorDataset = vectorDatasetService.findById(id);
				if (vectorDataset == null) {
					response.setStatus(HttpServletResponse.SC_NOT_FOUND);
					break;
				}
				queueManagerService.cancelStatsJobs(vectorDataset);
				if (!appConfig.isOfflineOperation()) {
					coreFunctionality.removeFilesFromGeoServer(vectorDataset);
				}
				for (RegionalVectorDatasetAssociation regionalVectorDatasetAssociation : new ArrayList<RegionalVectorDatasetAssociation>(vectorDataset.getRegionalVectorDatasetAssociations())) {
					regionalVectorDatasetAssociationService.remove(regionalVectorDatasetAssociation);
				}
				vectorDatasetService.delete(vectorDataset);
				responseMap.put("deleted", id);
				break;
			case "periodic" :
				PeriodicDataset periodicDataset = periodicDatasetService.findById(id);
				if (periodicDataset == null) {
					response.setStatus(HttpServletResponse.SC_NOT_FOUND);
					break;
				}
				for (RegionalVectorDatasetAssociation regionalVectorDatasetAssociation : new ArrayList<RegionalVectorDatasetAssociation>(periodicDataset.getRegionalVectorDatasetAssociations())) {
					queueManagerService.cancelStatsJobs(regionalVectorDatasetAssociation);	
					regionalVectorDatasetAssociationService.removeStatsJobs(regionalVectorDatasetAssociation);
					
					if (!appConfig.isOfflineOperation()) {
						for (Periodicity periodicity : regionalVectorDatasetAssociation.getPeriodicities()) {
							for (Statistic statistic : periodicity.getStatistics()) {
								coreFunctionality.removeFilesFromGeoServer(statistic);
							}
						}
					}					
					
					regionalVectorDatasetAssociationService.remove(regionalVectorDatasetAssociation);
				}
				periodicDatasetService.delete(periodicDataset);
				responseMap.put("deleted", id);
				break;
		}
		
		return responseMap;
		} finally {
			coreEngine.startEngine();
		}
	}

	/**
	 * Keys listed in skip are ignored and every other map entry is passed to set. Keys with no
	 * matching field are dropped without notice. Values are assigned unconverted, so a field that
	 * cannot hold the JSON value's type makes Field.set throw, which set wraps in
	 * IllegalStateException. An Integer into a Long field is one such case, which is why callers
	 * skip id and noDataValue and convert them explicitly.
	 */
	private void copyProperties(Map source, Object dest, String... skip) {
		List<String> skipFields = new ArrayList<String>(Arrays.asList(skip));
		for (Object key : source.keySet()) {
			if (skipFields.contains(key)) continue;
			set(dest, (String)key, source.get(key));
		}
	}
	

	// This function can set a private field value by using reflection
	private static boolean set(Object object, String fieldName, Object fieldValue) {
		// getDeclaredField sees only fields declared on one class, so the loop climbs superclasses
		// to reach inherited fields. It returns false once the climb passes Object without a
		// match.
		Class<?> clazz = object.getClass();
		while (clazz != null) {
			try {
				Field field = clazz.getDeclaredField(fieldName);
				field.setAccessible(true);
				field.set(object, fieldValue);
				return true;
			} catch (NoSuchFieldException e) {
				clazz = clazz.getSuperclass();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		return false;
	}

	/**
	 * The object must be a Map and the value a JSON integer; getLongValue returns null for an
	 * absent key. A number beyond int range would arrive as a Long and fail the Integer cast.
	 */
	private Long getLongValue(Object obj, String key) {
		Object val = ((Map)obj).get(key);
		if (val == null) return null;
		return Long.valueOf(((Integer) val).longValue());
	}
	
	/**
	 * Counts as empty: null, "", an empty List or an empty Map. Anything else counts as present,
	 * including 0, false and a whitespace-only string. So a mean of false passes the required
	 * check.
	 */
	private boolean isEmpty(Object o) {
		return 	o == null 
			||	(o instanceof String && StringUtils.isEmpty(((String) o))) 
			||  (o instanceof List && ((List) o).isEmpty())
			||	(o instanceof Map && ((Map)o).isEmpty()); 
	}
	
	/**
	 * No method is given, so this mapping answers any HTTP method with the full user list.
	 */
	@RequestMapping(
			value = "/admin/ui/users")
	@ResponseBody List<User> getUsers(){
		return Lists.newArrayList(userService.listUsers());
	}	
	
	@RequestMapping(
			value = "/admin/ui/toggleUserEnabled",
			method = RequestMethod.PUT)
	@ResponseBody Map<String, Object> toggleUserEnabled(@RequestBody Map<String, Object> request) throws IllegalStateException {		
		Map<String, Object> responseMap = new HashMap<String, Object>();
		Long id = isEmpty(request.get("userId")) ?  null : new Long(((Integer) request.get("userId")).intValue());
		
		if (id == null) throw new IllegalArgumentException("User must have a non-null id");
		User user = userService.getUser(id);
		if (user == null) throw new IllegalStateException("No user with id " + id);

		responseMap.put("id", id);
		
		if (user.getEmail().equals("admin")) {
			responseMap.put("enabled", true);
		} else {
			user.setEnabled(!user.isEnabled());
			user = userService.updateUser(user);
			responseMap.put("enabled", user.isEnabled());
		}
		return responseMap;
	}
	
	/**
	 * Returns the currently logged in user, or null if no user is logged in
	 * @param principal the authenticated principal, may be null
	 * @return the current user or null
	 */
	@RequestMapping(
			value = "/admin/ui/currentUser",
			method = RequestMethod.GET)	
	public @ResponseBody User currentUser(Principal principal) {
		// The principal must be a UsernamePasswordAuthenticationToken for this cast to succeed.
		if (principal!=null) {
			User user = (User)((UsernamePasswordAuthenticationToken)principal).getPrincipal();					
			return user;
		}		
		return null; 
	}

	@RequestMapping(
			value = "/admin/ui/toggleUserAdmin",
			method = RequestMethod.PUT)
	@ResponseBody Map<String, Object> toggleUserAdmin(@RequestBody Map<String, Object> request) throws IllegalStateException {		
		Map<String, Object> responseMap = new HashMap<String, Object>();
		Long id = isEmpty(request.get("userId")) ?  null : new Long(((Integer) request.get("userId")).intValue());
		
		if (id == null) throw new IllegalArgumentException("User must have a non-null id");
		User user = userService.getUser(id);
		if (user == null) throw new IllegalStateException("No user with id " + id);
		
		responseMap.put("id", id);
		
		if (!user.getEmail().equals("admin")) {
			Role adminRole = roleRepository.findByName("ROLE_ADMIN");
			if (user.getRoles().contains(adminRole)) {
				user.removeRole(adminRole);
			} else {
				user.addRole(adminRole);
			}
			user = userService.updateUser(user);
		}	
		responseMap.put("roles", user.getRoles());
		return responseMap;
	}

	@RequestMapping(value = "/admin/ui/users", 
					method = RequestMethod.DELETE, 
					consumes = MediaType.APPLICATION_JSON_VALUE)
	@ResponseBody Map<String, Object> deleteUser(@RequestBody Map<String, Long> body){
		Long id = body.get("id");
		User user = userService.getUser(id);
		userService.removeUser(user);
		Map<String, Object> responseMap = new HashMap<String, Object>();
		responseMap.put("message", "Removed user " + user.getEmail());
		responseMap.put("id", user.getId());
		return responseMap;
	}

	/**
	 * Returns GeoServer's contact settings as given by the REST manager. The class is a
	 * RestController, so the map is serialised without ResponseBody.
	 */
	@RequestMapping(
			value = "/admin/ui/contactInfo",
			method = RequestMethod.GET,
			produces = MediaType.APPLICATION_JSON_VALUE)	
	public Map<String, Object> getContactInfo() {
		return geoServerRestManager.getContactInfo();
	}
	
	/**
	 * Passes ten contact fields to GeoServer; a key missing from the request becomes null. The
	 * reply is an empty map.
	 */
	@RequestMapping(
			value = "/admin/ui/contactInfo",
			method = RequestMethod.POST,
			consumes = MediaType.APPLICATION_JSON_VALUE)	
	public Map<String, Object> setContactInfo(@RequestBody Map<String, Object> request) {
		Map<String, Object> retVal = new HashMap<String, Object>();
		
		String address = (String) request.get("address");
		String addressCity = (String) request.get("addressCity");
		String addressState = (String) request.get("addressState");
		String addressCountry = (String) request.get("addressCountry");
		String addressPostalCode = (String) request.get("addressPostalCode");
		String addressType = (String) request.get("addressType");
		String contactEmail = (String) request.get("contactEmail");
		String contactOrganization = (String) request.get("contactOrganization");
		String contactPerson = (String) request.get("contactPerson");
		String contactPosition = (String) request.get("contactPosition");
		
		geoServerRestManager.setContactInfo(address, addressCity, addressState, addressCountry, addressPostalCode, addressType, contactEmail, contactOrganization, contactPerson, contactPosition);
		
		return retVal;
	}
	
	/**
	 * Replaces the stored supported formats with the request list: all rows are deleted, then one
	 * is saved per string. The configuration object receives the full list from inside the loop,
	 * so an empty request clears the stored formats without calling setSupportedFormats.
	 */
	@RequestMapping(
			value = "/admin/ui/supportedFormats",
			method = RequestMethod.POST,
			consumes = MediaType.APPLICATION_JSON_VALUE)	
	public Map<String, Object> setSupportedFormats(@RequestBody List<String> request) {
		Map<String, Object> retVal = new HashMap<String, Object>();
		
		supportedFormatRepository.deleteAll();
		for (String supportedFormat : request) {
			supportedFormatRepository.save(new SupportedFormat(supportedFormat));
			// Tell the norraNiaConfiguration about the new configurations.
			norraNiaConfiguration.setSupportedFormats(request);
		}
		
		return retVal;
	}
	
	/**
	 * Returns every stored supported format.
	 */
	@RequestMapping(
			value = "/admin/ui/supportedFormats",
			method = RequestMethod.GET,
			produces = MediaType.APPLICATION_JSON_VALUE)	
	public List<SupportedFormat> getSupportedFormats() {
		return Lists.newArrayList(supportedFormatRepository.findAll());
	}
	
	/**
	 * Removes GeoServer layers for every periodic file of every periodic dataset in the named
	 * workspace and counts them. A dataset with two associations, each with one periodicity of
	 * three statistics holding four files, contributes 24. The engine is stopped before the walk
	 * and started again after it.
	 */
	@RequestMapping(value="admin/delete-ws-layers/{workspace}", produces=MediaType.APPLICATION_JSON_VALUE, method=RequestMethod.GET)
	public ResponseEntity<Map<String, Object>> removeWorkspaceLayers(@PathVariable String workspace)
	{
		
		coreEngine.stopEngine();
		
		Map<String, Object>result = new HashMap<String, Object>();
		Integer count = 0;
		for(PeriodicDataset periodicDataset : periodicDatasetService.findAll()) {
			if(periodicDataset.getWorkspace().equals(workspace)) {
				for(RegionalVectorDatasetAssociation association : periodicDataset.getRegionalVectorDatasetAssociations()) {
					for(Periodicity periodicity : association.getPeriodicities()) {
						for(Statistic statistic : periodicity.getStatistics()) {
							for(PeriodicFile periodicFile : statistic.getFiles()) {
								coreFunctionality.removeFileFromGeoServer(periodicFile);
								count++;
							}
						}
					}
				}
			}
		}
		
		coreEngine.startEngine();
		// The response map uses this literal key, trailing colon included, for the count.
		result.put("number of cache deleted :", count);
		return new ResponseEntity<Map<String, Object>>(result, HttpStatus.OK);
	}
	
}
