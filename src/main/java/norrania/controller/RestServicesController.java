/*
 * Serves an HTTP API under /rest that turns requests into calls on the injected coverage, style,
 * dataset and stats-job services. It returns their results as JSON, optionally wrapped as JSONP,
 * or streams GeoTIFF and PNG images straight into the servlet response. Several endpoints come in
 * pairs, a path-variable route and a query-parameter route, and some pairs meet in one shared
 * helper (config, getLegend, getInfo, upTime). The String-returning endpoints serialize with Gson
 * and pass the body through formatJsonp, which adds a callback only if it matches
 * CALLBACK_PATTERN. The only shared mutable state is the config cache in cachedConfig and
 * lastCacheTimestamp, which configLegacy reads and a background thread reassigns.
 */
package norrania.controller;

import com.google.gson.Gson;

import norrania.NorraNiaConfiguration;
import norrania.config.AppConfig;
import norrania.geoserver.GeoServerRestManager;
import norrania.model.dataset.PeriodicDataset;
import norrania.model.rest.dataset.Dataset;
import norrania.model.rest.legend.Style;
import norrania.queue.StatsProcessingQueue;
import norrania.service.PeriodicCoverageService;
import norrania.service.PeriodicDatasetService;
import norrania.service.StatsJobService;
import norrania.service.StyleService;
import norrania.service.UserService;
import norrania.service.exception.ConfigNotLoadedException;
import norrania.service.exception.NoSuchDataException;

import java.io.IOException;
import java.io.InputStream;
import java.time.Instant;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.zalvivio.datamanager.dataset.file.exception.MalformedPeriodException;
import org.zalvivio.datamanager.util.MetadataUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/rest")
@CrossOrigin
public class RestServicesController {

	/**
	 * Used only to log which image is being prepared and stream-copy failures; those failures are
	 * logged at info level and not rethrown.
	 */
	Logger logger = Logger.getLogger(RestServicesController.class.getName());

	/**
	 * Allowed JSONP callback names: one or more ASCII letters, digits, underscores, dollar signs
	 * or dots, e.g. "jQuery123_cb" or "app.handle". A callback with any other character, such as
	 * "cb(1)", fails the match, and formatJsonp then returns the bare body.
	 */
	private static final Pattern CALLBACK_PATTERN = Pattern.compile("[0-9A-Za-z_$.]+");

	/**
	 * Collaborators are field-injected by Spring after construction, so they stay null if the
	 * class is instantiated by hand, e.g. in a plain unit test.
	 */
	@Autowired
	PeriodicCoverageService periodicCoverageService;

	@Autowired
	StyleService styleService;

	@Autowired
	PeriodicDatasetService periodicDatasetService;

	@Autowired
	NorraNiaConfiguration norraNiaConfiguration;

	@Autowired
	StatsJobService statsJobService;

	@Autowired
	StatsProcessingQueue statsProcessingQueue;

	@Autowired
	AppConfig appConfig;

	@Autowired
	UserService userService;

	@Autowired
	GeoServerRestManager geoServerRestManager;

	/**
	 * Last response built by config(viewer, null) for configLegacy; null until the first such
	 * request. It holds a body without any callback so each request can wrap it with its own.
	 */
	ResponseEntity<String> cachedConfig = null;
	/**
	 * Wall-clock millis of the last scheduled rebuild; -1 means none has been scheduled yet, which
	 * forces one on the first request.
	 */
	long lastCacheTimestamp = -1;

	/**
	 * Builds the config fresh on every request and does not touch the cache that configLegacy
	 * uses.
	 */
	@RequestMapping(value = "/config/{viewer}", method = RequestMethod.GET)
	public ResponseEntity<String> configRest(@PathVariable(required = false) String viewer,
			@RequestParam(required = false) String callback, HttpServletResponse response) {
		if (StringUtils.isEmpty(callback)) {
			response.setContentType("application/json");
		} else {
			response.setContentType("application/javascript");
		}
		return config(viewer, callback);
	}

	@RequestMapping(value = "/config", method = RequestMethod.GET)
	public ResponseEntity<String> configLegacy(@RequestParam(required = false) String viewer,
			@RequestParam(required = false) String callback, HttpServletResponse response) {
		if (StringUtils.isEmpty(callback)) {
			response.setContentType("application/json");
		} else {
			response.setContentType("application/javascript");
		}

		// Taken once so the staleness check and the stored timestamp use the same instant.
		long currentTimestamp = new Date().getTime();

		// if nothing is cached yet, build the config now, without a callback: each caller's own is added below
		if (cachedConfig == null) {
			// This first build runs on the request thread, so only the first caller waits for
			// getConfig; later callers read the cached response.
			cachedConfig = config(viewer, null);
		}

		// rebuild the cached config in the background, at most every 300 seconds
		if (lastCacheTimestamp == -1 || (currentTimestamp - lastCacheTimestamp) > TimeUnit.SECONDS.toMillis(300)) {
			// Stamping before the thread starts stops requests in the next 300 seconds from
			// scheduling more rebuilds. Example: a request at t=0 schedules one; requests at t=120
			// s and t=300 s do not, since the test is strictly greater; a request at t=301 s
			// schedules the next.
			lastCacheTimestamp = currentTimestamp;

			// The rebuild waits 30 seconds and then reassigns cachedConfig; requests arriving
			// meanwhile keep getting the previous response. On the very first request the config
			// is therefore built twice: synchronously above and again 30 seconds later. An
			// InterruptedException is only printed, so an interrupted sleep goes straight on to
			// the rebuild.
			Thread t1 = new Thread(new Runnable() {
				public void run() {
					try {
						TimeUnit.SECONDS.sleep(30);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// refresh the cached config
					cachedConfig = config(viewer, null);
				}
			});
			t1.start();
		}

		// return the config
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(StringUtils.isEmpty(callback) ? MediaType.APPLICATION_JSON : new MediaType("application", "javascript"));
		return new ResponseEntity<String>(formatJsonp(callback, cachedConfig.getBody()), headers, cachedConfig.getStatusCode());
	}

	/**
	 * Gets the config map for the viewer and serializes it with Gson. A ConfigNotLoadedException
	 * becomes a 400 whose body holds a timestamp in epoch millis and the exception message; other
	 * exceptions are not caught here and reach Spring.
	 */
	public ResponseEntity<String> config(String viewer, String callback) {
		Gson gson = new Gson();
		HttpHeaders headers = new HttpHeaders();
		if (StringUtils.isEmpty(callback)) {
			headers.setContentType(MediaType.APPLICATION_JSON);
		} else {
			headers.setContentType(new MediaType("application", "javascript"));
		}

		try {
			Map<String, Object> configMap = periodicCoverageService.getConfig(viewer);
			return new ResponseEntity<String>(formatJsonp(callback, gson.toJson(configMap)), headers, HttpStatus.OK);
		} catch (ConfigNotLoadedException e) {
			Map<String, Object> responseMap = new HashMap<String, Object>();
			responseMap.put("timestamp", new Date().getTime());
			responseMap.put("message", e.getMessage());
			return new ResponseEntity<String>(formatJsonp(callback, gson.toJson(responseMap)), headers,
					HttpStatus.BAD_REQUEST);
		}
	}

	// ****************** STYLING API ********************
	@RequestMapping(value = "/legend/dataset/{datasetName}/region/{regionName}/periodicity/{periodicityName}/statistic/{statisticName}", produces = {
			MediaType.APPLICATION_JSON_VALUE }, method = RequestMethod.GET)
	public ResponseEntity<String> getLegendRest(@PathVariable String datasetName, @PathVariable String regionName,
			@PathVariable String periodicityName, @PathVariable String statisticName,
			@RequestParam(required = false, value = "callback") String callback) {
		// Delegates to getLegend, the same helper getLegendLegacy reaches after splitting its
		// coverage name.
		return getLegend(datasetName, regionName, periodicityName, statisticName, callback);
	}

	/**
	 * Returns the approximate time needed to work through the stats queue.
	 */
	@RequestMapping(value = "queueduration")
	public ResponseEntity<String> queueDuration(@RequestParam(required = false, value = "callback") String callback) {
		Gson gson = new Gson();

		int averageTime = statsJobService.getAverageDuration();
		int activeCount = statsProcessingQueue.size();
		int numJobs = appConfig.getStatsJobLimit();
		Instant requestTimeStamp = Instant.now();

		String timeLeftStr = "";
		// The limit is used as a divisor, so a limit of zero or below skips the estimate and
		// reports the fixed text instead.
		if (numJobs > 0) {
			// Estimated seconds to drain the queue: each queued job costs the average duration,
			// and numJobs jobs run side by side; the formatting below treats the result as
			// seconds. Example: average 120, 50 queued and limit 4 give 6000 / 4 = 1500, shown as
			// "0 hours; 25 minutes; 0 seconds". Integer division drops any remainder.
			int timeLeft = (averageTime * activeCount) / numJobs;
			int hours = timeLeft / 3600;
			int minutes = (timeLeft % 3600) / 60;
			int seconds = timeLeft % 60;
			timeLeftStr = String.format("%d hours; %d minutes; %d seconds", hours, minutes, seconds);
		} else {
			timeLeftStr = "no active jobs";
		}

		// Every value is sent as a string, the counts included; the request timestamp is the
		// ISO-8601 form produced by Instant.toString.
		Map<String, String> retVal = new HashMap<String, String>();
		retVal.put("request_Timestamp", requestTimeStamp.toString());
		retVal.put("average_time", Integer.toString(averageTime));
		retVal.put("active_count", Integer.toString(activeCount));
		retVal.put("active_job_limit", Integer.toString(numJobs));
		retVal.put("time_to_finish", timeLeftStr);

		return new ResponseEntity<String>(formatJsonp(callback, gson.toJson(retVal)), HttpStatus.OK);
	}

	@RequestMapping(value = "/legend", produces = { MediaType.APPLICATION_JSON_VALUE }, method = RequestMethod.GET)
	public ResponseEntity<String> getLegendLegacy(@RequestParam(required = true, value = "coverage") String coverage,
			@RequestParam(required = false, value = "callback") String callback) {
		// The coverage must have the form prefix:name; without a colon there is no element 1, and
		// the ArrayIndexOutOfBoundsException is not caught. Only the part after the colon is
		// parsed, and the prefix is discarded.
		String[] workspaceAndName = coverage.split(":");
		Map<String, String> coverageMap = MetadataUtils.parseGeoServerName(workspaceAndName[1]);
		// The parsed "workspace" entry is passed on as the dataset name.
		return getLegend(coverageMap.get("workspace"), coverageMap.get("region"), coverageMap.get("periodicity"),
				coverageMap.get("statistic"), callback);
	}

	/**
	 * Any exception from getStyle, runtime ones included, becomes a 400 with timestamp and
	 * message. On success the body is only the style's color map entries, with no timestamp.
	 */
	public ResponseEntity<String> getLegend(String datasetName, String regionName, String periodicityName,
			String statisticName, String callback) {
		Map<String, Object> responseMap = new HashMap<String, Object>();
		responseMap.put("timestamp", new Date().getTime());
		Gson gson = new Gson();
		Style style;
		try {
			style = styleService.getStyle(datasetName, regionName, periodicityName, statisticName);
		} catch (Exception e) {
			responseMap.put("message", e.getMessage());
			return new ResponseEntity<String>(formatJsonp(callback, gson.toJson(responseMap)), HttpStatus.BAD_REQUEST);
		}

		return new ResponseEntity<String>(formatJsonp(callback, gson.toJson(style.getColorMapEntries())), HttpStatus.OK);
	}

	// *****************
	// Info service
	// *****************

	@RequestMapping(value = "/info/{datasetId}")
	public ResponseEntity<String> getInfoRest(@PathVariable String datasetId,
			@RequestParam(required = false, value = "callback") String callback) {
		// The path id here and the page parameter of getInfoLegacy end up as the same lookup key.
		return getInfo(datasetId, callback);
	}

	@RequestMapping(value = "/info")
	public ResponseEntity<String> getInfoLegacy(@RequestParam(required = true, value = "page") String page,
			@RequestParam(required = false, value = "callback") String callback) {
		return getInfo(page, callback);
	}

	public ResponseEntity<String> getInfo(@PathVariable String datasetId,
			@RequestParam(required = false, value = "callback") String callback) {
		PeriodicDataset periodicDataset = periodicDatasetService.findByDatasetId(datasetId);
		String content;
		if (periodicDataset == null) {
			// The unknown id is HTML-escaped before it is echoed back, so a value such as "<b>"
			// shows as text in the heading.
			content = "<div><h1>No content for topic &apos;" + StringEscapeUtils.escapeHtml4(datasetId)
					+ "&apos;</h1></div>";
		} else {
			// Name, short name and description are placed into the markup as stored.
			content = "<div><h1>" + periodicDataset.getName() + " (" + periodicDataset.getShortName() + ")</h1>"
					+ periodicDataset.getDescription() + "</div>";
		}
		return new ResponseEntity<String>(formatJsonp(callback, content), HttpStatus.OK);
	}

	// *****************
	// Geotiff download
	// *****************

	@RequestMapping(value = "wcsgeotiffdl")
	public void getWcsGeoTiffLegacy(@RequestParam(value = "COVERAGE", required = true) String coverage,
			@RequestParam(value = "bbox", required = true) String bbox,
			@RequestParam(value = "width", required = true) Integer width,
			@RequestParam(value = "height", required = true) Integer height, HttpServletResponse response) {
		// COVERAGE must contain a colon. The part before it is passed to the service as the
		// dataset name, and the part after it is the layer name, which also names the downloaded
		// file; a value without a colon throws when element 1 is read.
		String[] nameBits = coverage.split(":");
		String datasetName = nameBits[0];
		String geoServerName = nameBits[1];

		logger.info("Preparing GeoTIFF: " + geoServerName);

		// Headers are set before any bytes are copied, because they can no longer change once the
		// response is committed.
		response.addHeader("Content-Disposition", "attachment; filename=\"" + geoServerName + ".tiff\"");

		// try-with-resources closes the service's stream after the copy. An IOException from
		// copying or closing is logged and swallowed, and no error status is set.
		try (InputStream is = periodicCoverageService.getGeoTiff(datasetName, bbox, width, height, geoServerName)) {
			IOUtils.copy(is, response.getOutputStream());
			response.flushBuffer();
		} catch (IOException ex) {
			logger.info("Error writing file to output stream. Filename was '{" + geoServerName + "}'");
		}
	}

	@RequestMapping(value = "/image/geotiff/dataset/{datasetName}/region/{regionName}/periodicity/{periodicityName}/statistic/{statisticName}/period/{periodString}/bounds/{boundsString}/width/{width}/height/{height}")
	public void getWcsGeoTiff(@PathVariable String datasetName, @PathVariable String regionName,
			@PathVariable String periodicityName, @PathVariable String statisticName,
			@PathVariable String periodString, @PathVariable String boundsString, @PathVariable Integer width,
			@PathVariable Integer height, HttpServletResponse response) {

		// The file name comes from MetadataUtils.calculateGeoServerName over the dataset, region,
		// periodicity, statistic and period path parts.
		response.setContentType("image/tiff");
		String geoServerName = MetadataUtils.calculateGeoServerName(datasetName, regionName, periodicityName,
				statisticName, periodString);

		logger.info("Preparing GeoTIFF: " + geoServerName);

		response.addHeader("Content-Disposition", "attachment; filename=\"" + geoServerName + ".tiff\"");

		// The service receives the separate path parts rather than geoServerName, which serves
		// here only for the log line and the file name.
		try (InputStream is = periodicCoverageService.getGeoTiff(datasetName, regionName, periodicityName,
					statisticName, periodString, boundsString, width, height)) {
			IOUtils.copy(is, response.getOutputStream());
			response.flushBuffer();
		} catch (IOException ex) {
			logger.info("Error writing file to output stream. Filename was '{" + geoServerName + "}'");
		}
	}

	@RequestMapping("/wmsdl")
	public void getMapLegacy(@RequestParam(value = "filename", required = true) String fileName,
			@RequestParam(value = "topCoverage", required = true) String topCoverage,
			@RequestParam(value = "bbox", required = true) String bbox,
			@RequestParam(value = "layers", required = true) String layersString,
			@RequestParam(value = "width", required = true) Integer width,
			@RequestParam(value = "height", required = true) Integer height, HttpServletResponse response) {
		// topCoverage has the form workspace:layer. Both halves go to the service, and the layer
		// half also names the PNG; bbox and the layers list are passed through as given.
		String[] nameBits = topCoverage.split(":");
		String workspace = nameBits[0];
		String geoServerName = nameBits[1];

		logger.info("Preparing PNG map: " + geoServerName);

		response.setContentType("image/png");
		response.addHeader("Content-Disposition", "attachment; filename=\"" + geoServerName + ".png\"");

		try (InputStream is = periodicCoverageService.getMap(bbox, layersString, width, height, workspace,
					geoServerName)) {
			IOUtils.copy(is, response.getOutputStream());
			response.flushBuffer();
		} catch (IOException ex) {
			logger.info("Error writing file to output stream. Filename was '{" + geoServerName + "}'");
		}
	}

	@RequestMapping(value = "/image/png/dataset/{datasetName}/region/{regionName}/periodicity/{periodicityName}/statistic/{statisticName}/period/{periodString}/bounds/{boundsString}/layers/{layersString}/width/{width}/height/{height}")
	public void getMap(@PathVariable String datasetName, @PathVariable String regionName,
			@PathVariable String periodicityName, @PathVariable String statisticName,
			@PathVariable String periodString, @PathVariable String boundsString, @PathVariable String layersString,
			@PathVariable Integer width, @PathVariable Integer height, HttpServletResponse response) {
		// Same naming rule as getWcsGeoTiff; the service again takes the separate parts, plus the
		// layers string from the path.
		String geoServerName = MetadataUtils.calculateGeoServerName(datasetName, regionName, periodicityName,
				statisticName, periodString);

		logger.info("Preparing PNG map: " + geoServerName);

		response.setContentType("image/png");
		response.addHeader("Content-Disposition", "attachment; filename=\"" + geoServerName + ".png\"");

		try (InputStream is = periodicCoverageService.getMap(datasetName, regionName, periodicityName, statisticName,
					periodString, boundsString, layersString, width, height)) {
			IOUtils.copy(is, response.getOutputStream());
			response.flushBuffer();
		} catch (IOException ex) {
			logger.info("Error writing file to output stream. Filename was '{" + geoServerName + "}'");
		}
	}

	/**** HEALTH RESOURCES ****/

	// provide application up time

	@RequestMapping(value = "/up", produces = MediaType.APPLICATION_JSON_VALUE, method = RequestMethod.GET)
	public ResponseEntity<String> up(@RequestParam(required = false, value = "callback") String callback) {
		return upTime(callback);
	}

	/**
	 * The empty mapping makes a GET on /rest itself return the same body as /rest/up.
	 */
	@RequestMapping(value = "", produces = MediaType.APPLICATION_JSON_VALUE, method = RequestMethod.GET)
	public ResponseEntity<String> forwardSlash(@RequestParam(required = false, value = "callback") String callback) {
		return upTime(callback);
	}

	/**
	 * The body is {"since": start time}, serialized with Gson's default Date format rather than as
	 * epoch millis.
	 */
	private ResponseEntity<String> upTime(String callback) {
		Gson gson = new Gson();
		Map<String, Date> retVal = new HashMap<String, Date>();
		retVal.put("since", norraNiaConfiguration.getStartTime());
		return new ResponseEntity<String>(formatJsonp(callback, gson.toJson(retVal)), HttpStatus.OK);
	}

	// *****************
	// Datasets service
	// *****************

	@RequestMapping(value = "/datasets", produces = MediaType.APPLICATION_JSON_VALUE, method = RequestMethod.GET)
	public ResponseEntity<Map<String, Object>> datasets(
			@RequestParam(required = false, defaultValue = "false") Boolean listCoverages) {
		// The dataset endpoints return a map that Spring's message converter serializes, not Gson,
		// so they accept no JSONP callback. This one always sends a timestamp plus either
		// "datasets" with 200 or "message" with 400.
		Map<String, Object> responseMap = new HashMap<String, Object>();
		responseMap.put("timestamp", new Date().getTime());

		try {
			// listCoverages is false when the parameter is absent and is forwarded unchanged.
			List<Dataset> restDatasets = periodicCoverageService.getDatasets(listCoverages);
			responseMap.put("datasets", restDatasets);
		} catch (Exception e) {
			// Only this endpoint prints the stack trace; the other dataset endpoints report just
			// the message.
			e.printStackTrace();
			responseMap.put("message", e.getMessage());
			return new ResponseEntity<Map<String, Object>>(responseMap, HttpStatus.BAD_REQUEST);
		}
		return new ResponseEntity<Map<String, Object>>(responseMap, HttpStatus.OK);
	}

	@RequestMapping(value = "/dataset/{datasetName}", produces = MediaType.APPLICATION_JSON_VALUE, method = RequestMethod.GET)
	public ResponseEntity<Map<String, Object>> dataset(@PathVariable String datasetName,
			@RequestParam(required = false, defaultValue = "false") Boolean listCoverages) {
		Map<String, Object> responseMap = new HashMap<String, Object>();
		responseMap.put("timestamp", new Date().getTime());

		try {
			// Any exception, checked or runtime, maps to 400 with its message, so a missing
			// dataset and an internal failure get the same status.
			Dataset restDataset = periodicCoverageService.getDataset(datasetName, listCoverages);
			responseMap.put("data", restDataset);
		} catch (Exception e) {
			responseMap.put("message", e.getMessage());
			return new ResponseEntity<Map<String, Object>>(responseMap, HttpStatus.BAD_REQUEST);
		}
		return new ResponseEntity<Map<String, Object>>(responseMap, HttpStatus.OK);
	}

	@RequestMapping(value = "/dataset/{datasetName}/region/{regionName}", produces = MediaType.APPLICATION_JSON_VALUE, method = RequestMethod.GET)
	public ResponseEntity<Map<String, Object>> region(@PathVariable String datasetName,
			@PathVariable String regionName,
			@RequestParam(required = false, defaultValue = "false") Boolean listCoverages) {
		Map<String, Object> responseMap = new HashMap<String, Object>();
		responseMap.put("timestamp", new Date().getTime());

		try {
			Dataset restDataset = periodicCoverageService.getRegion(datasetName, regionName, listCoverages);
			responseMap.put("data", restDataset);
		} catch (Exception e) {
			responseMap.put("message", e.getMessage());
			return new ResponseEntity<Map<String, Object>>(responseMap, HttpStatus.BAD_REQUEST);
		}
		return new ResponseEntity<Map<String, Object>>(responseMap, HttpStatus.OK);
	}

	@RequestMapping(value = "/dataset/{datasetName}/region/{regionName}/periodicity/{periodicityName}", produces = MediaType.APPLICATION_JSON_VALUE, method = RequestMethod.GET)
	public ResponseEntity<Map<String, Object>> periodicity(@PathVariable String datasetName,
			@PathVariable String regionName, @PathVariable String periodicityName,
			@RequestParam(required = false, defaultValue = "false") Boolean listCoverages) {
		Map<String, Object> responseMap = new HashMap<String, Object>();
		responseMap.put("timestamp", new Date().getTime());

		try {
			Dataset restDataset = periodicCoverageService.getPeriodicity(datasetName, regionName, periodicityName,
					listCoverages);
			responseMap.put("data", restDataset);
		} catch (Exception e) {
			responseMap.put("message", e.getMessage());
			return new ResponseEntity<Map<String, Object>>(responseMap, HttpStatus.BAD_REQUEST);
		}
		return new ResponseEntity<Map<String, Object>>(responseMap, HttpStatus.OK);
	}

	@RequestMapping(value = "/dataset/{datasetName}/region/{regionName}/periodicity/{periodicityName}/statistic/{statisticName}/to/{endPeriod}", produces = MediaType.APPLICATION_JSON_VALUE, method = RequestMethod.GET)
	public ResponseEntity<Map<String, Object>> statisticTo(@PathVariable String datasetName,
			@PathVariable String regionName, @PathVariable String periodicityName,
			@PathVariable String statisticName, @PathVariable String endPeriod,
			@RequestParam(required = false, defaultValue = "false") Boolean listCoverages) {
		Map<String, Object> responseMap = new HashMap<String, Object>();
		responseMap.put("timestamp", new Date().getTime());

		try {
			// getTo takes only an end period and getFrom only a start period; the from/to endpoint
			// passes both periods to getPeriodicCoverageDatasetFiles.
			Dataset restDataset = periodicCoverageService.getTo(datasetName, regionName, periodicityName,
					statisticName, endPeriod, listCoverages);
			responseMap.put("data", restDataset);
		} catch (Exception e) {
			responseMap.put("message", e.getMessage());
			return new ResponseEntity<Map<String, Object>>(responseMap, HttpStatus.BAD_REQUEST);
		}
		return new ResponseEntity<Map<String, Object>>(responseMap, HttpStatus.OK);
	}

	@RequestMapping(value = "/dataset/{datasetName}/region/{regionName}/periodicity/{periodicityName}/statistic/{statisticName}/from/{startPeriod}", produces = MediaType.APPLICATION_JSON_VALUE, method = RequestMethod.GET)
	public ResponseEntity<Map<String, Object>> statisticFrom(@PathVariable String datasetName,
			@PathVariable String regionName, @PathVariable String periodicityName,
			@PathVariable String statisticName, @PathVariable String startPeriod,
			@RequestParam(required = false, defaultValue = "false") Boolean listCoverages) {
		Map<String, Object> responseMap = new HashMap<String, Object>();
		responseMap.put("timestamp", new Date().getTime());

		try {
			Dataset restDataset = periodicCoverageService.getFrom(datasetName, regionName, periodicityName,
					statisticName, startPeriod, listCoverages);
			responseMap.put("data", restDataset);
		} catch (Exception e) {
			responseMap.put("message", e.getMessage());
			return new ResponseEntity<Map<String, Object>>(responseMap, HttpStatus.BAD_REQUEST);
		}
		return new ResponseEntity<Map<String, Object>>(responseMap, HttpStatus.OK);
	}

	@RequestMapping(value = "/dataset/{datasetName}/region/{regionName}/periodicity/{periodicityName}/statistic/{statisticName}/from/{startPeriod}/to/{endPeriod}", produces = MediaType.APPLICATION_JSON_VALUE, method = RequestMethod.GET)
	public ResponseEntity<Map<String, Object>> statistic(@PathVariable String datasetName,
			@PathVariable String regionName, @PathVariable String periodicityName,
			@PathVariable String statisticName, @PathVariable String startPeriod,
			@PathVariable String endPeriod,
			@RequestParam(required = false, defaultValue = "false") Boolean listCoverages) {
		// Same response shape as the other dataset endpoints: timestamp plus "data" on 200, or
		// "message" on 400.
		Map<String, Object> responseMap = new HashMap<String, Object>();
		responseMap.put("timestamp", new Date().getTime());

		try {
			Dataset restDataset = periodicCoverageService.getPeriodicCoverageDatasetFiles(datasetName, regionName,
					periodicityName, statisticName, startPeriod, endPeriod, listCoverages);
			responseMap.put("data", restDataset);
		} catch (Exception e) {
			responseMap.put("message", e.getMessage());
			return new ResponseEntity<Map<String, Object>>(responseMap, HttpStatus.BAD_REQUEST);
		}
		return new ResponseEntity<Map<String, Object>>(responseMap, HttpStatus.OK);
	}

	/**
	 * Unlike its sibling endpoints, this one takes no listCoverages parameter.
	 */
	@RequestMapping(value = "/dataset/{datasetName}/region/{regionName}/periodicity/{periodicityName}/statistic/{statisticName}/latest", produces = MediaType.APPLICATION_JSON_VALUE, method = RequestMethod.GET)
	public ResponseEntity<Map<String, Object>> statisticLatest(@PathVariable String datasetName,
			@PathVariable String regionName, @PathVariable String periodicityName,
			@PathVariable String statisticName) {
		Map<String, Object> responseMap = new HashMap<String, Object>();
		responseMap.put("timestamp", new Date().getTime());

		try {
			// Only the three listed checked exceptions become a 400; a runtime exception is not
			// caught and goes to Spring's default error handling.
			Dataset restDataset = periodicCoverageService.getLatest(datasetName, regionName, periodicityName,
					statisticName);
			responseMap.put("data", restDataset);
		} catch (ConfigNotLoadedException e) {
			responseMap.put("message", e.getMessage());
			return new ResponseEntity<Map<String, Object>>(responseMap, HttpStatus.BAD_REQUEST);
		} catch (NoSuchDataException e) {
			responseMap.put("message", e.getMessage());
			return new ResponseEntity<Map<String, Object>>(responseMap, HttpStatus.BAD_REQUEST);
		} catch (MalformedPeriodException e) {
			responseMap.put("message", e.getMessage());
			return new ResponseEntity<Map<String, Object>>(responseMap, HttpStatus.BAD_REQUEST);
		}
		return new ResponseEntity<Map<String, Object>>(responseMap, HttpStatus.OK);
	}

	@RequestMapping(value = "/dataset/{datasetName}/region/{regionName}/periodicity/{periodicityName}/statistic/{statisticName}", produces = MediaType.APPLICATION_JSON_VALUE, method = RequestMethod.GET)
	public ResponseEntity<Map<String, Object>> statisticAll(@PathVariable String datasetName,
			@PathVariable String regionName, @PathVariable String periodicityName,
			@PathVariable String statisticName,
			@RequestParam(required = false, defaultValue = "false") Boolean listCoverages) {
		Map<String, Object> responseMap = new HashMap<String, Object>();
		responseMap.put("timestamp", new Date().getTime());

		try {
			// Catches the same three exceptions as statisticLatest, each turned into an identical
			// 400 response.
			Dataset restDataset = periodicCoverageService.getAll(datasetName, regionName, periodicityName,
					statisticName, listCoverages);
			responseMap.put("data", restDataset);
		} catch (ConfigNotLoadedException e) {
			responseMap.put("message", e.getMessage());
			return new ResponseEntity<Map<String, Object>>(responseMap, HttpStatus.BAD_REQUEST);
		} catch (NoSuchDataException e) {
			responseMap.put("message", e.getMessage());
			return new ResponseEntity<Map<String, Object>>(responseMap, HttpStatus.BAD_REQUEST);
		} catch (MalformedPeriodException e) {
			responseMap.put("message", e.getMessage());
			return new ResponseEntity<Map<String, Object>>(responseMap, HttpStatus.BAD_REQUEST);
		}
		return new ResponseEntity<Map<String, Object>>(responseMap, HttpStatus.OK);
	}

	/**
	 * Wraps the body as callback(body) when the callback is non-empty and matches
	 * CALLBACK_PATTERN; otherwise the body is returned unchanged. Example: callback "cb" and body
	 * {"a":1} give cb({"a":1}), while callback "cb;x" gives {"a":1}.
	 */
	private String formatJsonp(String callback, String string) {
		if (StringUtils.isEmpty(callback) || !CALLBACK_PATTERN.matcher(callback).matches()) {
			return string;
		}
		return callback + "(" + string + ")";
	}
}
