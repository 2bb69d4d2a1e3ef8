/*
 * Serves zonal-statistic time series over REST. Each endpoint variant ends in one of two paths:
 * timeseries, which builds one TimeSeriesData per raster dataset, or timeseriesOld, which builds
 * one. The zone comes from the path, from query parameters, or from a GeoServer feature-info
 * lookup at a latitude and longitude. createTimeSeriesData checks the vector dataset, calculation
 * type, vector file, periodicity and statistic, then reads rows from tables named after the
 * request, and populateTimeSeriesData turns each row's period_N columns into a Season. Results go
 * out as JSON (wrapped as JSONP when a callback is given) or as CSV built by
 * convertTimeSeriesDataToCSV and getMonthPeriod. A separate interannual endpoint returns, for each
 * requested period, one value per season plus overall minimum and maximum; each database read
 * borrows its own connection and releases it in a finally block.
 */
package norrania.controller;

import com.google.common.base.Joiner;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import norrania.geoserver.GeoServerRestManager;
import norrania.model.Periodicity;
import norrania.model.RegionalVectorDatasetAssociation;
import norrania.model.Statistic;
import norrania.model.ZonalStatisticType;
import norrania.model.dataset.PeriodicDataset;
import norrania.model.dataset.VectorDataset;
import norrania.model.file.VectorFile;
import norrania.model.rest.timeseries.Season;
import norrania.model.rest.timeseries.TimeSeriesData;
import norrania.service.PeriodicDatasetService;
import norrania.service.StatisticService;
import norrania.service.VectorDatasetService;
import norrania.service.VectorFileService;
import norrania.service.ZonalStatisticTypeService;
import norrania.util.zip.InMemoryFile;
import norrania.util.zip.InMemoryOutputStream;
import norrania.util.zip.InMemoryZipCreator;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URISyntaxException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.ClientProtocolException;
import org.zalvivio.datamanager.util.MetadataUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Every endpoint sits under /rest and accepts cross-origin calls; the controller keeps no
 * per-request fields, so requests share only the injected services and the data source.
 */
@RestController
@RequestMapping("/rest")
@CrossOrigin
public class TimeSeriesController {

    /**
     * JDBC connection source; createTimeSeriesData, addStm, addMeanMedian and
     * getInterannualTimeSeries each take a connection from it and call close on it in a finally
     * block.
     */
    @Autowired
    private DataSource dataSource;

    /**
     * Used by getPeriodicity to find the raster dataset, whose regional association supplies the
     * Periodicity.
     */
    @Autowired
    private PeriodicDatasetService periodicDatasetService;

    /**
     * Maps the dataset id (the part of vector_dataset before the colon) to a VectorDataset, which
     * supplies the CRS and the vector file with its primary-key field.
     */
    @Autowired
    private VectorDatasetService vectorDatasetService;
    
    @Autowired
    private StatisticService statisticService;
    
    /**
     * Checks the calculation_type path value by name before any table is queried.
     */
    @Autowired
    private ZonalStatisticTypeService zonalStatisticTypeService;

    
    /**
     * Answers point queries (feature info) for the coordinate-based endpoints.
     */
    @Autowired
    private GeoServerRestManager geoServerRestManager;
    
    /**
     * Supplies the primary-key field name of the vector file; the coordinate endpoints use it as
     * the property key that holds the zone id.
     */
    @Autowired
    private VectorFileService vectorFileService;

    /**
     * Stack traces are written into a StringWriter and logged as one string, so each failure
     * appears as a single log record.
     */
    private static Logger logger = Logger.getLogger(TimeSeriesController.class.getName());
    
		/**RESTful URL
	 * @param vectorDataset
	 * @param rasterDataset
	 * @param region
	 * @param periodicity
	 * @param statistic
	 * @param zoneId
	 * @param seasonsStr comma separated list
	 * @param calculationType
	 * @param rasterDatasetCustomMeta JSON
	 * @param includeAccumulated "true"|"false"
	 * @param includeSeasonsList "true"|"false"
	 * @param excludeTimeSeries "true"|"false"
	 * @param callback
	 * @param timeSeriesFormat "csv"|"json"|""
	 */
    @RequestMapping(value = "/timeseries/version/2.0/vector_dataset/{vectorDataset}/raster_dataset/{rasterDataset}/region/{region}/periodicity/{periodicity}/statistic/{statistic}/zone/{zoneId}/seasons/{seasonsStr}/calculation_type/{calculationType}/raster_dataset_custom_meta/{rasterDatasetCustomMeta:.+}", method = RequestMethod.GET)
    public ResponseEntity<Object> timeseriesRestWithCustomMeta(@PathVariable String vectorDataset, @PathVariable String rasterDataset,
													   @PathVariable String region, @PathVariable String periodicity, @PathVariable String statistic,
													   @PathVariable String zoneId,
													   @PathVariable String seasonsStr, @PathVariable String calculationType,
													   @PathVariable String rasterDatasetCustomMeta,
													   @RequestParam(required=false, value="include_accumulated") String includeAccumulated,
													   @RequestParam(required=false, value="include_seasons_list") String includeSeasonsList,
													   @RequestParam(required=false, value="exclude_time_series") String excludeTimeSeries,
													   @RequestParam(required=false, value="callback") String callback,
													   @RequestParam(required=false, value="format") String timeSeriesFormat,
													   HttpServletResponse response) {
		// Uses mean_median false. The ".+" regex on the last path variable keeps dots inside the
		// JSON, which Spring's suffix matching would otherwise cut off as a file extension.
		return timeseries(vectorDataset, rasterDataset, region, periodicity, statistic, zoneId,			
			    seasonsStr,calculationType,false,includeAccumulated,includeSeasonsList,excludeTimeSeries,callback,timeSeriesFormat,rasterDatasetCustomMeta, response);
    }

    @RequestMapping(value = "/timeseries/version/2.0/vector_dataset/{vectorDataset}/raster_dataset/{rasterDataset}/region/{region}/periodicity/{periodicity}/statistic/{statistic}/zone/{zoneId}/seasons/{seasonsStr}/calculation_type/{calculationType}", method = RequestMethod.GET)
    public ResponseEntity<Object> timeseriesRest(@PathVariable String vectorDataset, @PathVariable String rasterDataset,
													   @PathVariable String region, @PathVariable String periodicity, @PathVariable String statistic,
													   @PathVariable String zoneId,
													   @PathVariable String seasonsStr, @PathVariable String calculationType,
													   @RequestParam(required=false, value="include_accumulated") String includeAccumulated,
													   @RequestParam(required=false, value="include_seasons_list") String includeSeasonsList,
													   @RequestParam(required=false, value="exclude_time_series") String excludeTimeSeries,
													   @RequestParam(required=false, value="callback") String callback,
													   @RequestParam(required=false, value="format") String timeSeriesFormat,
													   HttpServletResponse response) {
		// Same as the custom-meta route, but passes null, so no TimeSeriesData gets custom meta
		// attached.
		return timeseries(vectorDataset, rasterDataset, region, periodicity, statistic, zoneId,			
			    seasonsStr,calculationType,false,includeAccumulated,includeSeasonsList,excludeTimeSeries,callback,timeSeriesFormat,null, response);
    }
    
/**Resolves the zone from the coordinates via GeoServer feature info, without mean/median*/   
    @RequestMapping(value = "/timeseries/version/3.0/vector_dataset/{vectorDataset}/raster_dataset/{rasterDataset}/region/{region}/periodicity/{periodicity}/statistic/{statistic}/lat/{lat}/lon/{lon}/seasons/{seasonsStr}/calculation_type/{calculationType}", method = RequestMethod.GET)
    public ResponseEntity<Object> timeseriesRestFromCoordinates(@PathVariable String vectorDataset, @PathVariable String rasterDataset,
													   @PathVariable String region, @PathVariable String periodicity, @PathVariable String statistic,
													   @PathVariable String lat,
													   @PathVariable String lon,
													   @PathVariable String seasonsStr, @PathVariable String calculationType,
													   @RequestParam(required=false, value="include_accumulated") String includeAccumulated,
													   @RequestParam(required=false, value="include_seasons_list") String includeSeasonsList,
													   @RequestParam(required=false, value="exclude_time_series") String excludeTimeSeries,
													   @RequestParam(required=false, value="callback") String callback,
													   @RequestParam(required=false, value="format") String timeSeriesFormat,
													   HttpServletResponse response) {
    		// zoneId stays null until it is read from the first feature's properties. If it is
    		// still null after the try block, the request stops with a message and no table is
    		// queried.
    		String zoneId = null;
    		Map<String,Object> res = new HashMap<String,Object>();
    		String crs = "";
    		try{
    			// vector_dataset must have the form "datasetId:fileId"; without a colon, index 1
    			// throws, and the generic handler below turns that into a 500 "server error".
    			String datasetId = vectorDataset.split(":")[0];
    			 String fileId = vectorDataset.split(":")[1];
    			VectorDataset vectorData = vectorDatasetService.findByDatasetId(datasetId);
    			// An unknown vector dataset answers 200 with a message body, not an error status,
    			// so clients must check for the "message" key.
    			if(vectorData == null){
    			    res.put("message", "cannot find crs");
    				return new ResponseEntity (res, HttpStatus.OK);
    			}  
    			crs = vectorData.getCrs();
    			// lat and lon are parsed as doubles; a non-numeric value throws
    			// NumberFormatException, which the last catch block handles. The dataset's CRS is
    			// sent along with the point.
    			Map<String, Object> featureinfo = geoServerRestManager.getFeatureInfo(vectorDataset, Double.parseDouble(lat), Double.parseDouble(lon),crs);
    			String primarykey = vectorFileService.findByVectorDatasetAndFileId(vectorData,fileId).getPrimaryKeyFields();
    		
    			if(featureinfo != null){
    				List<Map> features = (List<Map>) featureinfo.get("features");
    				if(features!=null && !features.isEmpty()){
        				// Copying the properties into a case-insensitive TreeMap lets the
        				// configured key match whatever case GeoServer returns, e.g. key "Zone"
        				// finds property "ZONE".
        				Map<String, Object> firstFeatureProperties = new TreeMap(String.CASE_INSENSITIVE_ORDER);   	
        				firstFeatureProperties.putAll((Map) features.get(0).get("properties"));
        				if(firstFeatureProperties != null){
        					// Only the first feature is used, so a point inside several
        					// overlapping polygons resolves to whichever polygon GeoServer lists
        					// first.
        					zoneId = firstFeatureProperties.get(primarykey).toString();
        		        }
    				}
    				// No intersecting polygon is reported as 200 with a message rather than as an
    				// error.
    				if(features.isEmpty()){
    					res.put("message", "no polygon intersects with those coordinates");
    					return new ResponseEntity (res, HttpStatus.OK);
    				}
    			}
    		// Reached with zoneId still null when GeoServer returned no feature info; the answer
    		// is 200 and names the dataset and the key column.
    		if(zoneId == null) {
    			res.put("message" ,"geoserver featureinfo for vector " +datasetId+ "  does not contain column "+primarykey);
    			return new ResponseEntity(res, HttpStatus.OK);
    		}	

    		}
    		catch(ClientProtocolException cpe){
    			StringWriter sw = new StringWriter();
	    		cpe.printStackTrace(new PrintWriter(sw));
	    		String exceptionAsString = sw.toString();
	    	    logger.info("ClientProtocolException: " + exceptionAsString);
	    		res.put("message", "client protocol exception while connecting to geoserver");
	    		return new ResponseEntity (res, HttpStatus.INTERNAL_SERVER_ERROR);
    		}
    		catch (IOException ioe){
                StringWriter sw = new StringWriter();
	    		ioe.printStackTrace(new PrintWriter(sw));
	    		String exceptionAsString = sw.toString();
	    		logger.severe("IOException" + exceptionAsString);
	    		res.put("message", "IOException while connecting to geoserver");
	    		return new ResponseEntity (res, HttpStatus.INTERNAL_SERVER_ERROR);
    		}
    		catch (URISyntaxException uex){
                StringWriter sw = new StringWriter();
	    		uex.printStackTrace(new PrintWriter(sw));
	    		String exceptionAsString = sw.toString();
	    		logger.severe("URISyntaxException" + exceptionAsString);
	    		res.put("message", "exception while building uri for geoserver connection");
	    		return new ResponseEntity (res, HttpStatus.INTERNAL_SERVER_ERROR);
    		}
    		catch (Exception e){
    			 StringWriter sw = new StringWriter();
	    		e.printStackTrace(new PrintWriter(sw));
	    		String exceptionAsString = sw.toString();
	    		logger.severe("Exception" + exceptionAsString);
	    		res.put("message", "server error");
	    		return new ResponseEntity (res, HttpStatus.INTERNAL_SERVER_ERROR);
    		}
		// Runs only once a zone id has been resolved, and never asks for mean/median data.
		return timeseries(vectorDataset, rasterDataset, region, periodicity, statistic, zoneId,			
			    seasonsStr,calculationType,false,includeAccumulated,includeSeasonsList,excludeTimeSeries,callback,timeSeriesFormat,null, response);
    }
	
    /**Resolves the zone from the coordinates via GeoServer feature info, optionally with mean/median*/   
     @RequestMapping(value = "/timeseries/version/3.0/vector_dataset/{vectorDataset}/raster_dataset/{rasterDataset}/region/{region}/periodicity/{periodicity}/statistic/{statistic}/lat/{lat}/lon/{lon}/seasons/{seasonsStr}/calculation_type/{calculationType}/mean-median/{mean_median}", method = RequestMethod.GET)
     public ResponseEntity<Object> timeseriesRestMeanMedian(@PathVariable String vectorDataset, 
    		 								@PathVariable String rasterDataset, @PathVariable String region,
    		 								@PathVariable String periodicity, @PathVariable String statistic,
    		 								@PathVariable String lat, @PathVariable String lon,
    		 								@PathVariable String seasonsStr, @PathVariable String calculationType,
    		 								@PathVariable Boolean mean_median, 
    		 								@RequestParam(required=false, value="include_accumulated") String includeAccumulated,
    		 								@RequestParam(required=false, value="include_seasons_list") String includeSeasonsList,
    		 								@RequestParam(required=false, value="exclude_time_series") String excludeTimeSeries,
    		 								@RequestParam(required=false, value="callback") String callback,
    		 								@RequestParam(required=false, value="format") String timeSeriesFormat,
    		 								HttpServletResponse response) {
     		// The zone is resolved exactly as in timeseriesRestFromCoordinates, with the same
     		// status codes and messages; only the forwarded mean_median flag differs.
     		String zoneId = null;
     		Map<String,Object> res = new HashMap<String,Object>();
     		String crs = "";
     		try{
     			String datasetId = vectorDataset.split(":")[0];
     			 String fileId = vectorDataset.split(":")[1];
     			VectorDataset vectorData = vectorDatasetService.findByDatasetId(datasetId);
     			if(vectorData == null){
     			    res.put("message", "cannot find crs");
     				return new ResponseEntity (res, HttpStatus.OK);
     			}  
     			crs = vectorData.getCrs();
     			Map<String, Object> featureinfo = geoServerRestManager.getFeatureInfo(vectorDataset, Double.parseDouble(lat), Double.parseDouble(lon),crs);
     			String primarykey = vectorFileService.findByVectorDatasetAndFileId(vectorData,fileId).getPrimaryKeyFields();
     		
     			if(featureinfo != null){
     				List<Map> features = (List<Map>) featureinfo.get("features");
     				if(features!=null && !features.isEmpty()){
         				Map<String, Object> firstFeatureProperties = new TreeMap(String.CASE_INSENSITIVE_ORDER);   	
         				firstFeatureProperties.putAll((Map) features.get(0).get("properties"));
         				if(firstFeatureProperties != null){
         					zoneId = firstFeatureProperties.get(primarykey).toString();
         		        }
     				}
     				if(features.isEmpty()){
     					res.put("message", "no polygon intersects with those coordinates");
     					return new ResponseEntity (res, HttpStatus.OK);
     				}
     			}
     		if(zoneId == null) {
     			res.put("message" ,"geoserver featureinfo for vector " +datasetId+ "  does not contain column "+primarykey);
     			return new ResponseEntity(res, HttpStatus.OK);
     		}	

     		}
     		catch(ClientProtocolException cpe){
     			StringWriter sw = new StringWriter();
 	    		cpe.printStackTrace(new PrintWriter(sw));
 	    		String exceptionAsString = sw.toString();
 	    	    logger.info("ClientProtocolException: " + exceptionAsString);
 	    		res.put("message", "client protocol exception while connecting to geoserver");
 	    		return new ResponseEntity (res, HttpStatus.INTERNAL_SERVER_ERROR);
     		}
     		catch (IOException ioe){
                 StringWriter sw = new StringWriter();
 	    		ioe.printStackTrace(new PrintWriter(sw));
 	    		String exceptionAsString = sw.toString();
 	    		logger.severe("IOException" + exceptionAsString);
 	    		res.put("message", "IOException while connecting to geoserver");
 	    		return new ResponseEntity (res, HttpStatus.INTERNAL_SERVER_ERROR);
     		}
     		catch (URISyntaxException uex){
                 StringWriter sw = new StringWriter();
 	    		uex.printStackTrace(new PrintWriter(sw));
 	    		String exceptionAsString = sw.toString();
 	    		logger.severe("URISyntaxException" + exceptionAsString);
 	    		res.put("message", "exception while building uri for geoserver connection");
 	    		return new ResponseEntity (res, HttpStatus.INTERNAL_SERVER_ERROR);
     		}
     		catch (Exception e){
     			 StringWriter sw = new StringWriter();
 	    		e.printStackTrace(new PrintWriter(sw));
 	    		String exceptionAsString = sw.toString();
 	    		logger.severe("Exception" + exceptionAsString);
 	    		res.put("message", "server error");
 	    		return new ResponseEntity (res, HttpStatus.INTERNAL_SERVER_ERROR);
     		}
     		// A true mean_median makes createTimeSeriesData also read the stm, mean and median
     		// tables, even when "stm" is not among the seasons.
     		return timeseries(vectorDataset, rasterDataset, region, periodicity, statistic, zoneId,			
 			    seasonsStr,calculationType,mean_median,includeAccumulated,includeSeasonsList,excludeTimeSeries,callback,timeSeriesFormat,null, response);
     }

    /**
     * The 1.0 route goes to timeseriesOld: one raster dataset, CSV sent as a plain .csv file
     * instead of a zip, and JSON without the seasons wrapper.
     */
    @RequestMapping(value = "/timeseries/version/1.0/vector_dataset/{vectorDataset}/raster_dataset/{rasterDataset}/region/{region}/periodicity/{periodicity}/statistic/{statistic}/zone/{zoneId}/seasons/{seasonsStr}/calculation_type/{calculationType}", method = RequestMethod.GET)
    public ResponseEntity<Object> timeseriesRest10(@PathVariable String vectorDataset, @PathVariable String rasterDataset,
													   @PathVariable String region, @PathVariable String periodicity, @PathVariable String statistic,
													   @PathVariable String zoneId,
													   @PathVariable String seasonsStr, @PathVariable String calculationType,
													   @RequestParam(required=false, value="include_accumulated") String includeAccumulated,
													   @RequestParam(required=false, value="include_seasons_list") String includeSeasonsList,
													   @RequestParam(required=false, value="exclude_time_series") String excludeTimeSeries,
													   @RequestParam(required=false, value="callback") String callback,
													   @RequestParam(required=false, value="format") String timeSeriesFormat,
													   HttpServletResponse response) {
		// Custom meta and mean/median are not available on this route.
		return timeseriesOld(vectorDataset, rasterDataset, region, periodicity, statistic, zoneId,			
			    seasonsStr,calculationType,includeAccumulated,includeSeasonsList,excludeTimeSeries,callback,timeSeriesFormat, response);
    } 
    

    /**OLD URL
	 *
	 * @param vectorDataset
	 * @param rasterDataset
	 * @param region
	 * @param periodicity
	 * @param statistic
	 * @param zoneId
	 * @param seasonsStr comma separated list
	 * @param calculationType
	 * @param rasterDatasetCustomMeta JSON
	 * @param includeAccumulated "true"|"false"
	 * @param includeSeasonsList "true"|"false"
	 * @param excludeTimeSeries "true"|"false"
	 * @param callback
	 * @param timeSeriesFormat "csv"|"json"|""
	 */
    @RequestMapping("/TimeSeriesServlet/version/2.0")
    public ResponseEntity<Object> timeseriesLegacy(
			@RequestParam(required = true, value= "vector_dataset") String vectorDataset,
			@RequestParam(required = true, value= "raster_dataset") String rasterDataset,
			@RequestParam(required = true, value= "region") String region,
			@RequestParam(required = true, value= "periodicity") String periodicity,
			@RequestParam(required = true, value= "statistic") String statistic,
			@RequestParam(required = true, value= "fewsId") String zoneId,
			@RequestParam(required = true, value= "seasons") String seasonsStr,
			@RequestParam(required = true, value= "calculation_type") String calculationType,
			@RequestParam(required = false, value= "include_accumulated") String includeAccumulated,
			@RequestParam(required = false, value= "include_seasons_list") String includeSeasonsList,
			@RequestParam(required = false, value= "exclude_time_series") String excludeTimeSeries,
			@RequestParam(required = false, value= "callback") String callback,
			@RequestParam(required = false, value= "format") String timeSeriesFormat,
			@RequestParam(required = false, value= "raster_dataset_custom_meta") String rasterDatasetCustomMeta,
			HttpServletResponse response
    ) {
		// Query-parameter form of the 2.0 endpoint; the fewsId parameter becomes zoneId, and any
		// raster_dataset_custom_meta is passed through.
		return timeseries(vectorDataset, rasterDataset, region, periodicity, statistic, zoneId,			
			    seasonsStr,calculationType,false,includeAccumulated,includeSeasonsList,excludeTimeSeries,callback,timeSeriesFormat,rasterDatasetCustomMeta, response);
		}
    
	/**
	 * Shared handler for the 2.0 and 3.0 routes. Its whole body runs inside one try block, so any
	 * lookup failure in createTimeSeriesData (IllegalArgumentException) reaches the client as 503
	 * with a generic message.
	 */
	@SuppressWarnings({"UnusedDeclaration"})
		public ResponseEntity<Object> timeseries(String vectorDataset, String rasterDataset, String region,
				   String periodicity, String statistic, String zoneId,
				   String seasonsStr, String calculationType,Boolean mean_median, String includeAccumulated, String includeSeasonsList,
				   String excludeTimeSeries, String callback, String timeSeriesFormat, String rasterDatasetCustomMeta, HttpServletResponse response) {
		try{
			// Seasons are comma separated, e.g. "2019,2020,stm" gives three entries; "stm" is
			// treated apart from the others in createTimeSeriesData.
			String[] seasons = seasonsStr.split(",");

			if (zoneId != null) {
				try {
					// Encodes the zone id with the platform default charset and decodes it as
					// UTF-8; when the default charset is UTF-8 the value comes back unchanged.
					zoneId = new String(zoneId.getBytes(), "UTF8");
				} catch (UnsupportedEncodingException e) {
					StringWriter sw = new StringWriter();
					e.printStackTrace(new PrintWriter(sw));
					String exceptionAsString = sw.toString();
					logger.info("UnsupportedEncodingException" + exceptionAsString);
				}
			}
			List<String> rasterDatasetCustomMetas = new ArrayList<String>();
			if (rasterDatasetCustomMeta != null) {
				// The lazy "{...}" pattern takes one JSON object per match, in order.
				// "{a:1},{b:2}" gives two entries, paired with raster datasets by position; a
				// nested object would end its match at the first closing brace.
				Pattern p = Pattern.compile("(\\{.+?\\})");
				Matcher m = p.matcher(rasterDatasetCustomMeta);
				while (m.find()) {
					rasterDatasetCustomMetas.add(m.group(1));
				}
			}

			// raster_dataset may list several ids, e.g. "r1,r2", each giving its own
			// TimeSeriesData. A repeated id replaces its earlier map entry but still appears twice
			// in the output loops.
			String[] rasterDatasetIds = rasterDataset.split(",");
			Map<String, TimeSeriesData> timeSeriesDatasById = new HashMap<String, TimeSeriesData>();
			for (int i = 0; i < rasterDatasetIds.length; i++) {
				String rasterDatasetId = rasterDatasetIds[i];
				TimeSeriesData timeSeriesData = createTimeSeriesData(region, periodicity, rasterDatasetId, statistic,
						vectorDataset, seasons, zoneId, calculationType, includeSeasonsList,mean_median);
				try  {
					// The i-th custom meta belongs to the i-th raster id. When there are fewer
					// metas than rasters, the later rasters simply get none, and the index error
					// is only logged.
					timeSeriesData.setRasterDatasetCustomMeta(rasterDatasetCustomMetas.get(i));
				} catch (IndexOutOfBoundsException e) {
					logger.info("No raster_dataset_custom_meta for " + rasterDatasetId + ".");
				} catch (NullPointerException e) {
					logger.info("No raster_dataset_custom_meta contained in request.");
				}
				timeSeriesDatasById.put(rasterDatasetId, timeSeriesData);
			}

			boolean jsonFormat = false;

			HttpHeaders responseHeaders = new HttpHeaders();
			if (timeSeriesFormat != null) {
				if (timeSeriesFormat.toLowerCase().equals("csv")) {
					// periodicity has the form "<count>-<unit>". "1-dekad" gives "Dekad" and then
					// "Dekadal"; "1-pentad" gives "Pentadal"; "2-month" gives "2Monthly"; any
					// other value keeps the plain capitalised unit.
					String[] periods = periodicity.split("-");
					String period = Character.toString(periods[1].charAt(0)).toUpperCase() + periods[1].substring(1);

					if (periodicity.equals("1-pentad") || periodicity.equals("1-dekad")) {
						period += "al";
					} else if (periodicity.equals("1-month") || periodicity.equals("2-month") || periodicity.equals("3-month")) {
						period = periods[0] + period + "ly";
					}
					// Only the first letter is capitalised, e.g. "data" becomes "Data".
					String statisticType = Character.toString(statistic.charAt(0)).toUpperCase() + statistic.substring(1);
					String fileName = "";
					if("true".equals(includeAccumulated)) {
						fileName = "Cumulative_";
					}
					// Example: rasters "r1,r2", zone "Zone 1", statistic "data", periodicity
					// "1-dekad" gives "R1,R2-Zone_1-Data-Dekadal", with "Cumulative_" in front
					// when include_accumulated is "true". The flag changes only the file name, not
					// the CSV content.
					fileName += rasterDataset.toUpperCase() + "-" + zoneId.replace(" ", "_") + "-" + statisticType + "-" + period;

					// One CSV per raster dataset, bundled into a zip
					List<InMemoryFile> inMemoryFiles = new ArrayList<>();
					// Each raster becomes "<id>.csv" inside the zip, in request order.
					for (String rasterDatasetId:  rasterDatasetIds) {
						inMemoryFiles.add(new InMemoryFile(rasterDatasetId + ".csv", convertTimeSeriesDataToCSV(timeSeriesDatasById.get(rasterDatasetId), periodicity)));
					}
					InMemoryZipCreator inMemoryZipCreator = new InMemoryZipCreator(inMemoryFiles);
					InMemoryOutputStream inMemoryOutputStream = inMemoryZipCreator.createInMemoryZipFile();
					byte[] zipContent = inMemoryOutputStream.getZipContent();
					// The zip bytes are sent with the spreadsheet content type, and the attachment
					// name ends in .zip.
					responseHeaders.add("Content-Type", "application/vnd.ms-excel; charset=utf-8");
					responseHeaders.add("Content-Disposition", "attachment; filename=\"" + fileName + ".zip\"");
					return new ResponseEntity<>(zipContent, responseHeaders, HttpStatus.OK);
				} else {
					// Any format other than "csv" (case ignored), including "json" or an empty
					// string, gives JSON.
					jsonFormat = true;
				}
			} else {
				jsonFormat = true;
			}

			if (jsonFormat) {
				// A non-empty callback means a JSONP reply, so the content type switches to
				// JavaScript.
				if (callback == null || callback.isEmpty()) {
					responseHeaders.add("Content-Type", "application/json; charset=utf-8");
				} else {
					responseHeaders.add("Content-Type", "application/javascript; charset=utf-8");
				}

				List<String> allSeasons = new ArrayList<String>();
				// The seasons list is the union of available season names over all rasters,
				// without duplicates. It is filled only when include_seasons_list is "true";
				// otherwise the "seasons" key is still written, as an empty array.
				if("true".equals(includeSeasonsList)){
					if (!timeSeriesDatasById.isEmpty()) {
						for(String key : timeSeriesDatasById.keySet()) {
							for (String seasonName: timeSeriesDatasById.get(key).getAvailableSeasonNames()) {
								if (!allSeasons.contains(seasonName)) {
									allSeasons.add(seasonName);
								}
							}
						}
					}
				}
				// The sort is lexicographic, so year-like names come out in year order only while
				// they have the same number of digits.
				Collections.sort(allSeasons);
				Type listType = new TypeToken<ArrayList<String>>() {}.getType();
				Gson gson = new Gson();
				// The reply is built as text: {"seasons": [...], "<rasterId>": <series>, ...},
				// with one member per requested raster, in request order.
				String seasonsString = "\"seasons\": " + gson.toJson(allSeasons, listType) + ",";

				List<String> timeSeriesJsonStrings = new ArrayList<String>();
				for (String rasterDatasetId: rasterDatasetIds) {
					// Each flag is true only for the exact string "true"; null or any other value
					// means false.
					timeSeriesJsonStrings.add("\"" + rasterDatasetId + "\": " + timeSeriesDatasById.get(rasterDatasetId).toJson("true".equals(includeAccumulated), "true".equals(excludeTimeSeries)));
				}
				String timeSeriesJsonStr = "{" + seasonsString + Joiner.on(",").join(timeSeriesJsonStrings) + "}";
				if (callback != null && !callback.isEmpty()) {
					// The whole object is wrapped as callback(...) for JSONP.
					return new ResponseEntity<>(callback + "(" + timeSeriesJsonStr + ")", responseHeaders, HttpStatus.OK);
				}
				return new ResponseEntity<>(timeSeriesJsonStr, responseHeaders, HttpStatus.OK);
			}
			return null;
		}catch(Exception e){
			StringWriter sw = new StringWriter();
    		e.printStackTrace(new PrintWriter(sw));
    		String exceptionAsString = sw.toString();
    		logger.severe("TimeSeries Rest Exception: " + exceptionAsString);
			Map<String, Object> res = new HashMap<String, Object>();
			res.put("message", "server exception while processing request");
    	    return new ResponseEntity(res, HttpStatus.SERVICE_UNAVAILABLE);
		}
    }
	
	/**
	 * Single-raster variant used by the 1.0 route. It has no try/catch around the lookups, so an
	 * IllegalArgumentException from createTimeSeriesData propagates to Spring instead of being
	 * turned into a message.
	 */
	@SuppressWarnings({"UnusedDeclaration"})
	public ResponseEntity<Object> timeseriesOld(String vectorDataset, String rasterDataset, String region,
											 String periodicity, String statistic, String zoneId,
											 String seasonsStr, String calculationType, String includeAccumulated, String includeSeasonsList,
											 String excludeTimeSeries, String callback, String timeSeriesFormat, HttpServletResponse response) {

			String[] seasons = seasonsStr.split(",");

			if (zoneId != null) {
				try {
					zoneId = new String(zoneId.getBytes(), "UTF8");
				} catch (UnsupportedEncodingException e) {
					StringWriter sw = new StringWriter();
					e.printStackTrace(new PrintWriter(sw));
					String exceptionAsString = sw.toString();
					logger.info("UnsupportedEncodingException: " + exceptionAsString);
				}
			}

			// mean_median is fixed to false, so only the listed seasons and an optional "stm" are
			// read.
			TimeSeriesData timeSeriesData = createTimeSeriesData(region, periodicity, rasterDataset, statistic,
					vectorDataset, seasons, zoneId, calculationType, includeSeasonsList,false);

			boolean jsonFormat = false;

			HttpHeaders responseHeaders = new HttpHeaders();
			if (timeSeriesFormat != null) {
				if (timeSeriesFormat.toLowerCase().equals("csv")) {
					String[] periods = periodicity.split("-");
					String period = Character.toString(periods[1].charAt(0)).toUpperCase() + periods[1].substring(1);

					if (periodicity.equals("1-pentad") || periodicity.equals("1-dekad")) {
						period += "al";
					} else if (periodicity.equals("1-month") || periodicity.equals("2-month") || periodicity.equals("3-month")) {
						period = periods[0] + period + "ly";
					}
					String statisticType = Character.toString(statistic.charAt(0)).toUpperCase() + statistic.substring(1);
					String fileName = "";
					if("true".equals(includeAccumulated)) {
						fileName = "Cumulative_";
					}
					// Same naming rules as in timeseries, e.g. "R1-Zone_1-Data-Dekadal", with
					// "Cumulative_" in front when include_accumulated is "true".
					fileName += rasterDataset.toUpperCase() + "-" + zoneId.replace(" ", "_") + "-" + statisticType + "-" + period;

					String timeSeriesDataStr = convertTimeSeriesDataToCSV(timeSeriesData, periodicity);

					responseHeaders.add("Content-Type", "application/vnd.ms-excel; charset=utf-8");
					// The CSV text goes out directly as a .csv attachment, not zipped.
					responseHeaders.add("Content-Disposition", "attachment; filename=\"" + fileName + ".csv\"");
					return new ResponseEntity<>(timeSeriesDataStr, responseHeaders, HttpStatus.OK);

				} else {
					jsonFormat = true;
				}

			} else {
				jsonFormat = true;
			}

			if (jsonFormat) {
				// StringUtils.isEmpty is true for both null and "", which matches the callback
				// test just below, so the content type always agrees with whether the body is
				// wrapped.
				responseHeaders.add("Content-Type", StringUtils.isEmpty(callback) ? "application/json; charset=utf-8" : "application/javascript; charset=utf-8");
				if (callback != null && !callback.isEmpty()) {
					return new ResponseEntity<>(callback + "(" + timeSeriesData.toJson(
							  "true".equals(includeAccumulated), "true".equals(excludeTimeSeries)
					) + ")", responseHeaders, HttpStatus.OK);
				}
				// Here the body is TimeSeriesData's own JSON, without the "seasons" wrapper or
				// raster-id key used by the 2.0 routes.
				return new ResponseEntity<>(timeSeriesData.toJson(
						  "true".equals(includeAccumulated), "true".equals(excludeTimeSeries)
				), responseHeaders, HttpStatus.OK);
			}
			return null;
    }

 /**
  * Builds one series for one raster dataset and zone. Rows from the stm table come first, then the
  * mean and median tables, then the requested seasons, all appended to the same TimeSeriesData.
  * Validation failures throw IllegalArgumentException before any query runs.
  */
 private TimeSeriesData createTimeSeriesData(String regionName,
										 String periodicityName, String rasterFileId,
										 String statisticName, String vectorDatasetString,
										 String[] seasons, String fewsId, String calculationType, 
										 String includeSeasonsList, Boolean mean_median) {

        TimeSeriesData timeSeriesData = new TimeSeriesData();

        // The vector string must be "datasetId:fileId"; the file id is also used as the last part
        // of every table name.
        String[] vectorDatasetNameBits = vectorDatasetString.split(":");
        String vectorDatasetId = vectorDatasetNameBits[0];
        String vectorFileId = vectorDatasetNameBits[1];

        VectorDataset vectorDataset = vectorDatasetService.findByDatasetId(vectorDatasetId);
        if (vectorDataset == null) {
            throw new IllegalArgumentException("No such dataset '" + vectorDatasetId + "'");
        }
        // The calculation type is checked by name here and is later bound as the
        // zonal_statistic_type filter in every query.
        ZonalStatisticType zonalStatType = zonalStatisticTypeService.findByName(calculationType);
        if (zonalStatType == null) {
            throw new IllegalArgumentException("No such calculation_type '" + calculationType + "'");
        }


        VectorFile vectorFile = vectorDataset.getFile(vectorFileId);
        if (vectorFile == null) {
            throw new IllegalArgumentException("No such file '" + vectorFileId + "'");
        }

        // The vector file's primary-key field is used directly as the column name in each WHERE
        // clause.
        String zoneIdColumnName = vectorFile.getPrimaryKeyFields();

        // getPeriodicity throws if the raster dataset, region or periodicity is unknown. The
        // Periodicity it returns decides both which statistics exist and which periods count as in
        // season.
        Periodicity periodicity = getPeriodicity(rasterFileId, regionName, periodicityName);
        Statistic statistic = periodicity.getStatistic(statisticName);

        if (statistic == null) {
            throw new IllegalArgumentException("No such statistic '" + statisticName + "'");
        }


        // numPeriods sets how many period_N columns are read per row, from period_1 to
        // period_numPeriods.
        Integer numPeriods = MetadataUtils.getNumberOfPeriods(periodicityName);
		// Example: raster "r1", region "east-africa", periodicity "1-dekad", statistic "data",
		// file "f" gives "r1_east-africa_1-dekad_data_f", which becomes
		// "r1_east_africa_1_dekad_data_f" once hyphens are replaced.
		String tableName = rasterFileId + "_" + regionName + "_" + periodicityName + "_" + statisticName + "_" + vectorFileId;
		tableName = tableName.replaceAll("\\-", "_");

        boolean stmRequested = false;

        // Placeholder 1 is the zone id, 2 the calculation type, and 3 onward one per season, in
        // the order they are bound below.
        String sqlStr = "SELECT * FROM " + tableName
				+ " WHERE " + zoneIdColumnName + "=?  AND zonal_statistic_type =? AND (";

        List<String> seasonConditions = new ArrayList<String>();
        List<String> seasonValues = new ArrayList<String>();
        for (int i = 0; i < seasons.length; i++) {
            String season = seasons[i];
            // "stm" is not a season value in the data table; it only switches on the read of the
            // separate stm table.
            if (season.equals("stm")) {
                stmRequested = true;
            } else {
                String conditionStr = "season=?";
                seasonConditions.add(conditionStr);
                seasonValues.add(season);
            }
        }

        // Seasons "2019,2020" give "(season=? OR season=?) ORDER BY season". With only "stm" the
        // parentheses would be empty, which is why the query below runs only when seasonConditions
        // is non-empty.
        sqlStr += StringUtils.join(seasonConditions, " OR ");
        sqlStr += ") ORDER BY season";
        // mean_median also forces the stm read. Because stm is read first, its rows come before
        // the seasonal rows in the series.
        if (stmRequested || mean_median) {
			String stmTableName = rasterFileId + "_" + regionName + "_" + periodicityName + "_stm_" + vectorFileId;
			stmTableName = stmTableName.replaceAll("\\-", "_");


            addStm(timeSeriesData, stmTableName, fewsId, periodicityName, numPeriods, periodicity, includeSeasonsList, zoneIdColumnName, calculationType);
        }
        if (mean_median) {
        	// The mean and median tables follow the same naming pattern and are read the same way;
        	// each row is appended as one more season.
        	String meanTableName = rasterFileId + "_" + regionName + "_" + periodicityName + "_mean_data_" + vectorFileId;
			meanTableName = meanTableName.replaceAll("\\-", "_");
            addMeanMedian(timeSeriesData, meanTableName, fewsId, periodicityName, numPeriods, periodicity, includeSeasonsList, zoneIdColumnName, calculationType);
            String medianTableName = rasterFileId + "_" + regionName + "_" + periodicityName + "_median_data_" + vectorFileId;
			medianTableName = medianTableName.replaceAll("\\-", "_");

            addMeanMedian(timeSeriesData, medianTableName, fewsId, periodicityName, numPeriods, periodicity, includeSeasonsList, zoneIdColumnName, calculationType);
        }
        // Skipped when only "stm" was requested, since the WHERE clause would have no season
        // condition.
        if (seasonConditions.size() > 0) {

		Connection conn = null;
		try {
			conn = dataSource.getConnection();
			PreparedStatement stmt = conn.prepareStatement(sqlStr);
			stmt.setString(1, fewsId);
			stmt.setString(2, calculationType);
			// Season values are bound from index 3, after the zone id and calculation type, in the
			// same order as their "season=?" conditions.
			for (int i = 0; i < seasonValues.size(); i++) {
				stmt.setString(3 + i, seasonValues.get(i));
			}
			
			ResultSet rs = stmt.executeQuery();
			populateTimeSeriesData(timeSeriesData, periodicityName, numPeriods, periodicity, rs, includeSeasonsList);
		} catch (SQLException ex) {
			logger.log(Level.SEVERE, null, ex);
			logger.info("sql exception while executing query : " + sqlStr);
		}finally{
			try {
				conn.close();
			} catch (Exception e) {
				logger.info("cannot close db connection for createTimeseries");
			}
		}
        }
        return timeSeriesData;
    }

    /**
     * Non-seasonal periodicities never exclude a period. For cross-year ones, the period number is
     * first mapped through MetadataUtils, using a fixed "2000-2001" season label, to the position
     * that seasonStart and seasonEnd are expressed in. The bounds are inclusive: with start 10 and
     * end 20, period 9 is outside while 10 and 20 are inside.
     */
    private boolean isOutsideSeason(Periodicity periodicity, int periodNum) {
        if (!periodicity.isSeasonal()) {
            return false;
        }
        if (periodicity.isCrossYear()) {
            int[] yearAndPeriod = MetadataUtils.getNaturalPeriodNumber(periodicity.getPeriodicityDetails().getName(), "2000-2001", periodNum);
            periodNum = yearAndPeriod[1];
        }
        if (periodNum <= periodicity.getSeasonEnd() && periodNum >= periodicity.getSeasonStart()) {
            return false;
        }
        return true;
    }

    /**
     * Reads every row for the zone and calculation type from the stm table. A SQLException is
     * logged as "No STM" and ignored, so a missing table never fails the request.
     */
    private TimeSeriesData addStm(TimeSeriesData timeSeriesData, String tableName,
     String fewsId, String periodicityName, int numPeriods, Periodicity periodicity, String includeSeasonsList, String zoneIdColumnName, String calculationType) {
        String sqlStr = "SELECT * FROM " + tableName + " WHERE " + zoneIdColumnName + "=? AND zonal_statistic_type =?";
        Connection conn = null; 
		try {
			conn = dataSource.getConnection();
			PreparedStatement stmt = conn.prepareStatement(sqlStr);
			stmt.setString(1, fewsId);
			stmt.setString(2, calculationType);
			ResultSet rs = stmt.executeQuery();
			populateTimeSeriesData(timeSeriesData, periodicityName, numPeriods, periodicity, rs, includeSeasonsList);
		} catch (SQLException ex) {
			logger.info("No STM for " + fewsId + " and " + periodicityName);
		}finally{
			try {
				conn.close();
			} catch (Exception e) {
				logger.info("cannot close db connection for addStm");		
			}
		}
        return timeSeriesData;
    }

    /**
     * Same as addStm but for a mean or median table; the caller decides which by the table name.
     * Errors are only logged, and the series is returned unchanged.
     */
    private TimeSeriesData addMeanMedian(TimeSeriesData timeSeriesData, String tableName,
      String fewsId, String periodicityName, int numPeriods, Periodicity periodicity, String includeSeasonsList, String zoneIdColumnName, String calculationType ) {
        String sqlStr = "SELECT * FROM " + tableName + " WHERE " + zoneIdColumnName + "=? AND zonal_statistic_type =?";
        Connection conn = null; 
		try {
			conn = dataSource.getConnection();
			PreparedStatement stmt = conn.prepareStatement(sqlStr);
			stmt.setString(1, fewsId);
			stmt.setString(2, calculationType);
			ResultSet rs = stmt.executeQuery();
			populateTimeSeriesData(timeSeriesData, periodicityName, numPeriods, periodicity, rs, includeSeasonsList);
		} catch (SQLException ex) {
			logger.info("No mean-median data(" + tableName + " for " + fewsId + " and " + periodicityName);
		}finally{
			try {
				conn.close();
			} catch (Exception e) {
				logger.info("cannot close db connection for addMeanMedian");		
			}
		}
        return timeSeriesData;
    }

    /**
     * Each result row becomes one Season, named by its season column and appended in row order.
     * For the main query that is ascending season order, because of ORDER BY season.
     */
    private void populateTimeSeriesData(TimeSeriesData timeSeriesData,
		 String periodicityName, int numPeriods, Periodicity periodicity,
		 ResultSet rs, String includeSeasonsList) throws SQLException {
        while (rs.next()) {
            String seasonName = rs.getString("season");
            // Names are collected only when the seasons list was requested; timeseries later
            // merges them across rasters.
            if("true".equals(includeSeasonsList)){
            	timeSeriesData.addAvailableSeasonName(seasonName);

            }
            Season season = new norrania.model.rest.timeseries.Season(seasonName, periodicityName);
            for (int i = 1; i <= numPeriods; i++) {
                // Periods outside the season get no entry at all, so a seasonal Season can hold
                // fewer values than numPeriods.
                if (isOutsideSeason(periodicity, i)) {
                    // periods outside the season are skipped
                } else {
                    Float value = rs.getFloat("period_" + i);
                    // getFloat returns 0 for SQL NULL, so wasNull is what tells a real zero from a
                    // missing value; only non-null values are added to the Season.
                    if (rs.wasNull()) {
                        if (MetadataUtils.isInFuture(periodicityName, season.getSeason(), i)) {
                            value = Float.NaN;
                        } else {
                            value = null;
                        }
                    } else {
                        season.addValue(i, value);
                    }
                }
            }
            timeSeriesData.addSeason(season);
        }
    }

    /**
     * Builds the CSV text: a header with the period unit, "Date" and each season name upper-cased
     * in quotes, then one row per position up to the longest season. Each row starts with the
     * quoted position number and the date range from getMonthPeriod.
     */
    private String convertTimeSeriesDataToCSV(TimeSeriesData timeSeriesData, String periodicity) {

        String[] periods = periodicity.split("-");
        // "1-dekad" gives "Dekad" as the first header cell; the count before the hyphen is
        // dropped.
        String period = Character.toString(periods[1].charAt(0)).toUpperCase() + periods[1].substring(1);

	    String csvString = period;
            csvString += ", Date";

        Character newline = '\n';
        Character enclosure = '"';
        
        int dataSize = 0;
        int maxSize = 0;
        
        List<Season> seasons = timeSeriesData.getSeasons();
        for (int s = 0; s < seasons.size(); s++) {
            Season season = seasons.get(s);
            String seasonName = season.getSeason();
            csvString += "," + enclosure + seasonName.toUpperCase() + enclosure;


            // Find the season with the most periods/dekads to use it as 
            // standard for displaying data
            dataSize = season.getData().size();
            // maxSize is the largest number of data entries in any season, which sets how many
            // rows are written.
            if (maxSize < dataSize) {
                maxSize = dataSize;
            }
        }
        csvString += newline;
        int dekad = 0;
        for (int d = 0; d < maxSize; d++) {
            dekad = d + 1;

                // The row label comes from the 1-based row index, e.g. row 5 in "1-dekad" is
                // labelled "Feb 11-20".
                String periodStr = getMonthPeriod(dekad, periodicity);
                csvString += enclosure + String.valueOf(dekad) + enclosure + "," + enclosure + periodStr + enclosure;
        	

            for (int s = 0; s < seasons.size(); s++) {
                String yData = "";

                // Row d takes each season's d-th data entry by position; a shorter season leaves
                // an empty quoted cell.
                if (d < seasons.get(s).getData().size()) {
                    final Map<String, Object> data = (Map<String, Object>) seasons.get(s).getData().get(d);
                    final Collection<Object> dataObj = data.values();
                    final Object[] dataArr = dataObj.toArray();
                    // The cell is the second value, in the map's iteration order, of that data
                    // entry.
                    yData = dataArr[1].toString();
                }
                csvString += "," + enclosure + yData + enclosure;
            }
            csvString += newline;
        }
        return csvString;
    }

    /**
     * Turns a 1-based period number into a label such as "Feb 11-20". sub is the number of periods
     * per month: 6 for pentads, 3 for dekads, 1 for anything else. daysRange (5, 10 or 30 days) is
     * the nominal length of one period.
     */
    private String getMonthPeriod(int periodNum, String periodicity) {
        String monthDekad = "";
        String month = "";
        String nextMonth = "";
        int monthNum = 1;
        int periodNumByMonth = 1;
        final int curYear = 2008;

        double sub = 1;

        if (periodicity.equals("1-pentad")) {
            sub = 6;
        } else if (periodicity.equals("1-dekad")) {
            sub = 3;
        }

        int minRange = 0;
        int maxRange = 0;
        final int daysRange = (int) (30 / sub);
        int nextMonthNum = 0;

        // Dekad 5: ceil(5/3) = 2, so the 1-based month is 2 (Feb); below, periodNumByMonth = 5 -
        // 1*3 = 2, minRange = 2*10+1-10 = 11 and maxRange = 20, giving "Feb 11-20".
        monthNum = (int) Math.ceil(periodNum / sub);

        // nextMonthNum is a zero-based index two months after monthNum, wrapping at year end.
        // Month 1 gives index 2 (Mar), month 11 gives 0 (Jan), month 12 gives 1 (Feb); only the
        // "3-month" branch uses it.
        if ((monthNum + 1) == 12) {
            nextMonthNum = 0;
        } else if (monthNum == 12) {
            nextMonthNum = 1;
        } else {
            nextMonthNum = monthNum + 1;
        }

        periodNumByMonth = (int) (periodNum - ((monthNum - 1) * sub));

        // Short month names come from the default locale, so the labels follow the server's
        // language.
        month = new DateFormatSymbols().getShortMonths()[monthNum - 1];

        minRange = (periodNumByMonth * daysRange + 1) - daysRange;
        maxRange = (periodNumByMonth * daysRange);

        // The last pentad or dekad of a month (nominal end day 30) ends on the month's real last
        // day in 2008. Dekad 6 gives "Feb 21-29"; pentad 6 gives "Jan 26-31".
        if (periodicity.equals("1-pentad") || periodicity.equals("1-dekad")) {
            final Calendar cal = new GregorianCalendar(curYear, monthNum - 1, 1);
            if ((periodNumByMonth * daysRange) == 30) {
                maxRange = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
            }
        } else if (periodicity.equals("1-month")) {
            // With sub = 1, periodNumByMonth is always 1 and the nominal end is 30, so every month
            // label runs from day 1 to that month's last day, e.g. "Apr 1-30".
            final Calendar cal = new GregorianCalendar(curYear, monthNum - 1, 1);
            if ((periodNumByMonth * daysRange) == 30) {
                maxRange = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
            }
        } else if (periodicity.equals("2-month")) {
            // For two-month periods, monthNum is used as a zero-based index, which points at the
            // following month; month 12 wraps to index 0. Period 1 gives "Jan 1-Feb 29".
            if (monthNum == 12) {
                monthNum = 0;
            }

            final Calendar cal = new GregorianCalendar(curYear, monthNum, 1);
            if ((periodNumByMonth * daysRange) == 30) {
                maxRange = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
            }

            nextMonth = new DateFormatSymbols().getShortMonths()[monthNum];
        } else if (periodicity.equals("3-month")) {
            // Three-month periods end two months later, e.g. period 1 gives "Jan 1-Mar 31" and
            // period 11 gives "Nov 1-Jan 31".
            final Calendar cal = new GregorianCalendar(curYear, nextMonthNum, 1);
            if ((periodNumByMonth * daysRange) == 30) {
                maxRange = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
            }

            nextMonth = new DateFormatSymbols().getShortMonths()[nextMonthNum];
        }
        // The label is "Mon a-b" within one month, or "Mon a-Next b" when an end month was set.
        monthDekad = month + " " + minRange;
        if (!nextMonth.equals("")) {
            monthDekad += "-" + nextMonth + " " + maxRange;
        } else {
            monthDekad += "-" + maxRange;
        }
        return monthDekad;
    }
	
	/**
	 * Returns, for each requested period, one {x: season, y: value} entry per season row, plus the
	 * smallest and largest non-null values over everything returned. Here vector_dataset is used
	 * as given, without splitting at a colon.
	 */
	@RequestMapping(value = "/timeseries/interannual/version/1.0/vector_dataset/{vectorDataset}/raster_dataset/{rasterDataset}/region/{region}/periodicity/{periodicity}/statistic/{statistic}/zone/{zoneId}/periods/{periods}", method = RequestMethod.GET, produces = "application/json")
    public ResponseEntity<Object> getInterannualTimeSeries(@PathVariable String vectorDataset,
                                                             @PathVariable String rasterDataset,
                                                             @PathVariable String region,
                                                             @PathVariable String periodicity,
                                                             @PathVariable String statistic,
                                                             @PathVariable String zoneId,
                                                             @PathVariable List<String>periods,
															@RequestParam(required=false) String callback) {
		
		String tableName = rasterDataset + "_" + region + "_" + periodicity + "_" + statistic + "_" + vectorDataset;
		tableName = tableName.replaceAll("\\-", "_");
		// The table name and period numbers are joined into the SQL text, so they must be word
		// characters and digits only; anything else gives 400 "No such time series". Example:
		// periods "1,2,36" join to "1236", which passes.
		if (!tableName.matches("\\w+") || !Joiner.on("").join(periods).matches("\\d+")) {
			return new ResponseEntity<>(formatJsonp(callback, "{\"message\": \"No such time series\"}"), HttpStatus.BAD_REQUEST);
		}
		
		List<String> periodStrings = new ArrayList<>();
		for (String periodString: periods) {
			periodStrings.add("period_" + periodString);
		}
		final String periodsString = Joiner.on(", ").join(periodStrings);
		// Example: periods [1, 36] select "season, period_1, period_36", filtered on the fews_id
		// column and ordered by season.
		final String sqlStr = "SELECT season, " + periodsString + " FROM " + tableName + " WHERE fews_id=? ORDER BY season";
		
		Map<String, Object> responseMap = new HashMap<>();
		Map<String, Object> dataMap = new HashMap<>();
		responseMap.put("time_series", dataMap);
		Map<String, List> valuesMap = new HashMap<>();
		dataMap.put("values", valuesMap);
		// minValue and maxValue start null and stay null in the reply when every selected value is
		// NULL or no row matches.
		Float minValue = null;
		Float maxValue = null;
		dataMap.put("minValue", null);
		dataMap.put("maxValue", null);

		Connection conn = null;
		try {
			conn = dataSource.getConnection();
			PreparedStatement stmt = conn.prepareStatement(sqlStr);
			stmt.setString(1, zoneId);
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				final String seasonName = rs.getString("season");
				
				for (String periodName: periodStrings) {
					Float value = rs.getFloat(periodName);
					// wasNull tells a stored zero from SQL NULL, because getFloat returns 0 for
					// both.
					if (rs.wasNull()) {
						value = null;
					}
					if ((value != null) && ((minValue == null) || (value < minValue))) {
						minValue = value;
						dataMap.put("minValue", minValue);
					}
					if ((value != null) && ((maxValue == null) || (value > maxValue))) {
						maxValue = value;
						dataMap.put("maxValue", maxValue);
					}
					// Values are grouped under the bare period number, e.g. "period_36" is stored
					// under "36", one list entry per season row in season order.
					final String periodNum = periodName.replace("period_", "");
					if (!valuesMap.containsKey(periodNum)) {
						valuesMap.put(periodNum, new ArrayList<Map<String, Object>>());
					}
					Map<String, Object> valueMap = new HashMap<>();
					valueMap.put("x", seasonName);
					valueMap.put("y", value);
					valuesMap.get(periodNum).add(valueMap);
				}
			}
			
			// serializeNulls keeps null y values and a null minValue or maxValue in the JSON
			// instead of dropping the keys.
			final Gson gson = new GsonBuilder().setPrettyPrinting().serializeNulls().create();
			return new ResponseEntity<>(formatJsonp(callback, gson.toJson(responseMap)), HttpStatus.OK);
		} catch (SQLException e) {
			final StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			String exceptionAsString = sw.toString();
			logger.severe("TimeSeries interannual v1 Rest Exception: " + exceptionAsString);
			// SQL errors, including a missing table, give 500 with a generic message
			// (JSONP-wrapped when asked); the details are only logged.
			return new ResponseEntity<>(formatJsonp(callback, "{\"message\": \"server exception while processing request\"}"), HttpStatus.INTERNAL_SERVER_ERROR);
		}finally{
			try {
				conn.close();
			} catch (Exception e) {
				logger.info("cannot close connection for getInterannualTimeSeries");
			}
		}
	}

	/**
	 * A null or empty callback returns the string unchanged; otherwise it is wrapped as
	 * callback(...).
	 */
	private String formatJsonp(String callback, String string) {
		return StringUtils.isEmpty(callback) ? string : (callback + "(" + string + ")"); 
	}
	
	/**
	 * Walks from raster dataset to regional association to periodicity. Each missing link is
	 * logged and thrown as IllegalArgumentException naming the path so far, e.g. "No such region
	 * 'r1 -> east".
	 */
	private Periodicity getPeriodicity(String datasetName, String regionName, String periodicityName) {
        PeriodicDataset dataset = periodicDatasetService.findByDatasetId(datasetName);
        if (dataset == null) {
            logger.severe("No such dataset '" + datasetName + "'");
 	        throw new IllegalArgumentException("No such dataset '" + datasetName + "'");
        }
        final RegionalVectorDatasetAssociation association = dataset.getRegionalVectorDatasetAssociation(regionName);
        if (association == null) {
            logger.severe("No such region '" + datasetName + " -> " + regionName);
 	        throw new IllegalArgumentException("No such region '" + datasetName + " -> " + regionName);
       }
        final Periodicity periodicity = association.getPeriodicity(periodicityName);
        if (periodicity == null) {
            logger.severe("No such periodicity '" + datasetName + " -> " + regionName + " -> " + periodicityName);
            throw new IllegalArgumentException("No such periodicity '" + datasetName + " -> " + regionName + " -> " + periodicityName);
        }
        return periodicity;
    }
}
