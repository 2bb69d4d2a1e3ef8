/*
 * Builds, schedules and runs zonal statistics jobs, each pairing a raster coverage file with a
 * vector file and a zonal statistic type, and stores one value per zone. createJobsList expands
 * filters into jobs. processChunk takes queued jobs one at a time and starts a worker thread for
 * each, up to a configured limit, until a time budget runs out. Each worker calls
 * processStatsJobs, which serializes the job to JSON, runs an external Python script with it and
 * hands the output to processResultLines, which writes every accepted zone value through
 * persistValue. The shared lock keeps stopEverything from running during a scheduling pass, and
 * the cancelStatsJobs overloads remove queued jobs by what they reference.
 */
package norrania.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Joiner;
import com.google.gson.JsonParseException;

import norrania.config.AppConfig;
import norrania.model.ExcludeRange;
import norrania.model.Periodicity;
import norrania.model.RegionalVectorDatasetAssociation;
import norrania.model.Statistic;
import norrania.model.StatsJob;
import norrania.model.ZonalStatisticType;
import norrania.model.dataset.PeriodicDataset;
import norrania.model.dataset.VectorDataset;
import norrania.model.file.PeriodicFile;
import norrania.model.file.VectorFile;
import norrania.persistence.DataUpdaterDao;
import norrania.queue.StatsProcessingQueue;
import norrania.service.exception.PythonStatsCalculationFailureException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.zalvivio.datamanager.util.MetadataUtils;
import org.geotools.data.shapefile.ShapefileDataStore;
import org.geotools.data.store.ContentFeatureSource;
import org.geotools.feature.FeatureCollection;
import org.geotools.feature.FeatureIterator;
import org.hibernate.exception.JDBCConnectionException;
import org.opengis.feature.simple.SimpleFeature;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.CannotCreateTransactionException;

@Service
public class QueueManagerService {

	@Autowired
	private AppConfig appConfig;

    @Autowired
    private StatsProcessingQueue statsProcessingQueue;

    @Autowired
    private DataUpdaterDao dataUpdaterDao;

    @Autowired
	private StatsJobService statsJobService;

    @Autowired
	private PeriodicDatasetService periodicDatasetService;

    @Autowired
	private ZonalStatisticTypeService zonalStatisticTypeService;

    @Autowired
	private EmailService mailer;

    /**
     * Held by stopEverything for its whole run and by each pass of the processChunk loop, so
     * clearing the queue cannot happen between a pass removing a job and starting its thread.
     */
    private Lock lock = new ReentrantLock();

    boolean queueIsProcessing;

    Logger logger = Logger.getLogger(QueueManagerService.class.getName());

    ArrayList<Thread> sqlInsertThreads = new ArrayList<Thread>();
    /**
     * Worker threads started by processChunk. Finished threads stay in the list until the end of
     * the chunk, which is why the limit check counts live threads rather than the list size.
     */
    ArrayList<Thread> statsThreads = new ArrayList<Thread>();

    /**
     * Under the lock, empties the queue and the in-progress job list, then waits for each thread
     * in sqlInsertThreads before clearing that list. A processChunk pass that arrives meanwhile
     * blocks at lock() until this returns and then sees an empty queue.
     */
    public void stopEverything() {
        lock.lock();

        statsProcessingQueue.clear();
        statsJobService.setJobsInPython(new ArrayList<>());

        for(Thread sqlThread: sqlInsertThreads) {
            try {
                sqlThread.join();
            } catch (InterruptedException e) {
                logger.severe(e.getMessage());
                e.printStackTrace();
            }
        }

        sqlInsertThreads.clear();
	    lock.unlock();
    }

    /**
     * processChunk uses the same queue check as its loop condition.
     */
    public boolean isEmpty() {
	    return statsProcessingQueue.isEmpty();
    }

    // takes jobs from the queue until the time limit is reached, running at most
    // statsJobLimit (minimum 1) stats threads at once
    public void processChunk(long timeLimitSeconds) {

	    // A limit of zero or less is raised to 1, so at least one worker can run and the loop can
	    // make progress.
	    int numProcessorsToUse = appConfig.getStatsJobLimit();
	    if(numProcessorsToUse < 1) numProcessorsToUse = 1;

        // Time is kept in whole seconds: with startTime 100 and a limit of 10, new jobs may start
        // while currentTime is 100 through 109.
        long startTime = System.currentTimeMillis() / 1000;
        long currentTime = startTime;
        logger.info(currentTime - startTime + " " + timeLimitSeconds);

        // The time limit only stops new jobs from starting. Jobs already running are joined after
        // the loop, so a chunk can last longer than timeLimitSeconds.
        while (((currentTime - startTime) < timeLimitSeconds) && (!statsProcessingQueue.isEmpty())) {

            lock.lock();

            // The time is refreshed inside the pass, after the lock is taken, so the while
            // condition always tests the time read by the previous pass.
            currentTime = System.currentTimeMillis() / 1000;

            long totalThreadsRunning = 0;

            // Example: with a limit of 4 and six threads in the list, of which three have
            // finished, three are alive, 3 < 4 holds, and one more job starts.
            for(Thread statsThread: statsThreads) {
                if(statsThread.isAlive()) totalThreadsRunning += 1;
            }

            if(totalThreadsRunning < numProcessorsToUse) {
                // At most one job is removed per pass, and every pass sleeps a second, so at most
                // one new worker starts per second whatever the limit.
                final List<StatsJob> statsJobs = statsProcessingQueue.removeSome(1);
                // The in-progress list is replaced with this pass's jobs, not appended to.
                statsJobService.setJobsInPython(statsJobs);
                for(StatsJob statsJob : statsJobs) {
                    // The log format is coverage dataset id:coverage file id + vector dataset
                    // id:vector file id (statistic type name).
                    logger.info("StatsJob: " +
                            statsJob.getCoverageFile().getStatistic().getPeriodicity().getRegionalVectorDatasetAssociation().getPeriodicDataset().getDatasetId() + ":" +
                            statsJob.getCoverageFile().getFileId() + " + " +
                            statsJob.getVectorFile().getDataset().getDatasetId() + ":" +
                            statsJob.getVectorFile().getFileId() + " (" +
                            statsJob.getZonalStatisticType().getName() + ")");
                }
                for(final StatsJob statsJob : statsJobs) {
                    // Each worker gets a one-element list. Temporary ids in processStatsJobs are
                    // local to a call, so every worker's job gets id 1 and ids never clash between
                    // threads.
                    Thread thread = new Thread(new Runnable() {
                        public void run() {
                            try {
                                ArrayList<StatsJob> singleStatsJobArr = new ArrayList<>();
                                singleStatsJobArr.add(statsJob);
                                processStatsJobs(singleStatsJobArr);
                            } catch (PythonStatsCalculationFailureException e) {
                                // A failure is only logged and the thread ends. The job is not put
                                // back on the queue.
                                logger.severe("Stats processing failed for "+statsJobs);
                            }
                        }
                    });
                    thread.start();
                    // Recording the thread lets later passes count it against the limit and lets
                    // the end of the chunk join it.
                    statsThreads.add(thread);
                }
            }

            try {
                // The pause happens while the lock is still held, so stopEverything can only get
                // in between passes.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            lock.unlock();
        }

        logger.info("ending processing phase");

        // wait for the remaining stats threads to finish
        for(Thread statsThread: statsThreads) {
            try {
                statsThread.join();
            } catch (InterruptedException e) {
                logger.severe(e.getMessage());
                e.printStackTrace();
            }
        }
        statsThreads.clear();
        // The in-progress list is cleared only after every worker of this chunk has ended.
        statsJobService.setJobsInPython(new ArrayList<>());

        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void processQueue(){
    }

	public void processStatsJobs(final List<StatsJob> statsJobs) throws PythonStatsCalculationFailureException {

        // Builds one request for all given jobs, runs the script once and parses its output. When
        // fake data generation is on, it only waits.
        final String pythonPath = appConfig.getPythonPath();
        final String rasterStatsScriptFileName = appConfig.getRasterStatsScriptFileName();
        final String rasterStatsScriptDirectory = appConfig.getRasterStatsScriptDirectory();

        // in fake data mode the Python script is not run
		if (!appConfig.isGenerateFakeData()) {

			try {

                // Captured before the script runs. It is stored as the start time of each job that
                // completes.
                Date started = new Date();

				// The request has the shape {"list":[{rasterpath, shapefilepath, shapefilezoneid,
				// chosencalculation, echo:{statsJobId}, excludevalueranges}, ...]}.
				Map<String, Object> inputJson = new HashMap<String, Object>();
                List<Map> list = new ArrayList();
                inputJson.put("list", list);

                int tmpIdCount = 0;

				for (StatsJob statsJob : statsJobs) {

                    PeriodicFile periodicFile = statsJob.getCoverageFile();

                    Float noDataValue = periodicFile.getStatistic().getNoDataValue();

                    Map<String, Object> jobParams = new HashMap();
				    jobParams.put("rasterpath", statsJob.getCoverageFile().getFilePath());
                    jobParams.put("shapefilepath", statsJob.getVectorFile().getFilePath());
                    jobParams.put("shapefilezoneid", statsJob.getVectorFile().getPrimaryKeyFields());
                    jobParams.put("chosencalculation", statsJob.getZonalStatisticType().getName());
                    Map<String, Object> echo = new HashMap();
                    // Temporary ids are 1-based in list order. processResultLines finds each job's
                    // result by the echo's statsJobId, so the id must come back unchanged in the
                    // script output.
                    tmpIdCount++;
                    statsJob.setTmpId(tmpIdCount);
                    echo.put("statsJobId", tmpIdCount);
                    jobParams.put("echo", echo);
                    List<ExcludeRange>excludeRanges = statsJob.getCoverageFile().getStatistic().getExcludeRanges();

                    List<List<Float>> excludeRangesList = new ArrayList();
                    // The no-data value becomes a one-point range placed ahead of the statistic's
                    // own exclude ranges. Example: no-data -9999 with one range 0 to 5 gives
                    // [[-9999,-9999],[0,5]].
                    if(noDataValue != null){
                        List<Float> range = new ArrayList<>();
                        range.add(noDataValue);
                        range.add(noDataValue);
                        excludeRangesList.add(range);
                    }
                    for(ExcludeRange excludeRange : excludeRanges){
                        List<Float> range = new ArrayList<>();
                        range.add(excludeRange.getMin());
                        range.add(excludeRange.getMax());
                        excludeRangesList.add(range);
                    }

                    jobParams.put("excludevalueranges", excludeRangesList);

					list.add(jobParams);
				}

				ObjectMapper mapper = new ObjectMapper();
				String json = "";
				try {
					json = mapper.writeValueAsString(inputJson);
					if (SystemUtils.IS_OS_WINDOWS) {
						// On Windows every forward slash in the serialized text becomes a
						// backslash, in any string value and not only in paths.
						json = json.replace("/", "\\");
					}
                    // Backslashes are doubled, quotes are escaped and the whole text is wrapped in
                    // quotes. Example: {"a":"b"} becomes "{\"a\":\"b\"}", outer quotes included,
                    // and the script receives these characters literally.
                    json = "\"" + json.replace("\\","\\\\").replace("\"","\\\"") + "\"";
				} catch (JsonProcessingException e) {
					logger.severe("Could not serialize stats job to JSON for " + statsJobs);
					e.printStackTrace();
					// Returning here runs no script and throws nothing, so the caller's failure
					// handler is not reached and no job is saved.
					return;
				}

                // This single-string command is only for logging. The launch below passes the
                // executable, script and JSON as separate arguments.
                String diagnosticCommandDebug = pythonPath + " " + rasterStatsScriptDirectory + "/" + rasterStatsScriptFileName + " " + json;
				logger.info("diagnosticCommandDebug: " + diagnosticCommandDebug);

                // arguments: the executable, the Python script, and the quoted JSON as a single argument
				ProcessBuilder pb = new ProcessBuilder(pythonPath, rasterStatsScriptFileName, json);
				// The script name is relative, so it is resolved against this working directory.
				pb.directory(new File(rasterStatsScriptDirectory));
                // Merging standard error into standard output means error text arrives among the
                // result lines. processResultLines skips any line that is not a single-line JSON
                // object.
                pb.redirectErrorStream(true);
				Process p = pb.start();

				// Reading until end of stream blocks this worker until the script closes its
				// output. The exit code is never checked.
				List<String> resultLines = getOutputLinesFromStream(p.getInputStream());

                processResultLines(resultLines, statsJobs, json, started);

                // Called only after all output has been read.
                p.destroy();

			} catch (IOException e) {
                // Launch and read failures are logged, not rethrown, so the caller cannot tell
                // them apart from success.
                logger.severe("Problem reading or executing Python stats script: " + e.getMessage());
            } catch(CannotCreateTransactionException cannotTransactException){

			} catch (JDBCConnectionException e) {
                mailer.sendMail(e);
            }

        }
        else {
		    // slow down fake processing slightly
			try {
				// In fake mode nothing is computed, persisted or saved. The thread only waits 30
				// seconds.
				TimeUnit.SECONDS.sleep(30);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

    /**
     * Finds the script's JSON line, matches each job to its result by temporary id, persists every
     * zone value whose id passes the character check, and saves the job with its start and end
     * times. Every exception is logged here and none reaches the caller.
     */
    public void processResultLines(List<String> resultLines, List<StatsJob> statsJobs, String jsonUsed, Date started) throws IOException {
        // use the first line that looks like JSON; other lines are print output
        String resultJson = null;
        for(String resultLine : resultLines) {
            resultLine = resultLine.trim();
            // A result split over several lines would not qualify. If no line qualifies,
            // resultJson stays null, readValue fails, the catch-all handler logs it, and no job is
            // saved.
            if(resultLine.startsWith("{") && resultLine.endsWith("}")) {
                resultJson = resultLine;
                break;
            }
        }
        Map result = null;
        ObjectMapper mapper = new ObjectMapper();
        try {
            result = mapper.readValue(resultJson, Map.class);
            for (StatsJob statsJob : statsJobs) {

                PeriodicFile periodicFile = statsJob.getCoverageFile();

                // The table name comes from workspace, region id, periodicity name, statistic name
                // and vector file id. persistValue derives the same name from the same fields, so
                // both refer to the same table.
                String periodicFileWorkspace = periodicFile.getStatistic().getPeriodicity().getRegionalVectorDatasetAssociation().getPeriodicDataset().getWorkspace();
                String periodicFileRegionId = periodicFile.getStatistic().getPeriodicity().getRegionalVectorDatasetAssociation().getVectorDataset().getRegionId();
                String periodicityId = periodicFile.getStatistic().getPeriodicity().getPeriodicityDetails().getName();
                String statisticName = periodicFile.getStatistic().getStatisticDetails().getName();
                String tableName = dataUpdaterDao.calculateTableName(periodicFileWorkspace, periodicFileRegionId, periodicityId, statisticName,
                        statsJob.getVectorFile().getFileId());

                // create the table (or do nothing)
                dataUpdaterDao.ensureTableExists(tableName,
                        statsJob.getVectorFile().getPrimaryKeyFields(),
                        periodicFile.getStatistic().getPeriodicity().getPeriodicityDetails().getName());

                List<Map> resultList = (List<Map>) result.get("list");
                Map map = null;
                for(Map m : resultList) {
                    // The first entry whose echo id equals the job's temporary id is used.
                    if (((Map) m.get("echo")).get("statsJobId").equals(statsJob.getTmpId())) {
                        map = m;
                        break;
                    }
                }

                // A job with no matching result is logged together with a command line for running
                // the script by hand. It is not saved, so it gets no start or completion time.
                if (map == null) {
                    logger.severe("No matching stats job" + statsJob.getTmpId() + "in result check if there is a problem with file on disk like if it is 0 bytes or compare the raster and shapefile in qgis to see if the raster/vector line up: "+resultList);
                    logger.severe("statsjob :: " + statsJob);
                    logger.severe("statsjob_tempid:: " + statsJob.getTmpId());

                    final String pythonPath = appConfig.getPythonPath();
                    final String rasterStatsScriptFileName = appConfig.getRasterStatsScriptFileName();
                    final String rasterStatsScriptDirectory = appConfig.getRasterStatsScriptDirectory();
                    logger.severe(pythonPath);
                    logger.severe(rasterStatsScriptFileName);
                    logger.severe(jsonUsed);
                    // jsonUsed already carries its outer quotes and escapes from processStatsJobs.
                    String diagnosticCommand = pythonPath + " " + rasterStatsScriptDirectory + "/" + rasterStatsScriptFileName + " " + jsonUsed;
                    logger.severe(diagnosticCommand);
                }
                else {

                    // Each entry holds a shapefilezoneid and a value.
                    List<Map> zoneIdPolygonPairs = (List) map.get("zoneidpolygonpairs");
                    List<Map> insertableValues = new ArrayList<>();

                    for (Map zoneIdPolygonPair : zoneIdPolygonPairs) {
                        String zoneId;
                        // Zone ids may come back as JSON integers or strings. Integers become
                        // their decimal text, so both forms are persisted as a String.
                        if (zoneIdPolygonPair.get("shapefilezoneid") instanceof Integer) {
                            zoneId = String.valueOf(zoneIdPolygonPair.get("shapefilezoneid"));
                        } else {
                            zoneId = (String) zoneIdPolygonPair.get("shapefilezoneid");
                        }
                        // Jackson reads JSON floating-point numbers as Double. The value is
                        // narrowed to a float before it is stored.
                        Float value = ((Double) zoneIdPolygonPair.get("value")).floatValue();

                        // Letters are checked after lowercasing, so uppercase passes. Example:
                        // "Zone 12/A" is accepted, while "Zoné" fails on é and is only logged.
                        String allowable = "abcdefghijklmnopqrstuvwxyz1234567890+ _()--,/.#";

                        boolean isAllowed = true;
                        for(char c : zoneId.toLowerCase().toCharArray()){
                            if (!allowable.contains(c + "")){
                                isAllowed = false;
                            }
                        }
                        if(!isAllowed){
                            logger.info("string not mysql compatible omitting:"+zoneId +" = "+value);
                        }

                        if(isAllowed) {
                            HashMap<String, Object> insertableValue = new HashMap<>();
                            insertableValue.put("zoneId", zoneId);
                            insertableValue.put("value", value);
                            insertableValue.put("statsJob", statsJob);
                            insertableValues.add(insertableValue);
                        }
                    }

                    // Values are put in random order and then processed on the common fork-join
                    // pool, so no insertion order can be relied on.
                    Collections.shuffle(insertableValues);

                    insertableValues.parallelStream().forEach(insertableValue -> {

                        String zoneIdToPersist = (String)insertableValue.get("zoneId");
                        Float valueToPersist = (Float)insertableValue.get("value");
                        StatsJob statsJobToPersist = (StatsJob)insertableValue.get("statsJob");

                        try {
                            // Any persistence failure is rethrown unchecked and leaves forEach.
                            // The catch-all below catches it, so this job and every later job in
                            // the list go unsaved, while values already written stay in place.
                            persistValue(zoneIdToPersist, valueToPersist, statsJobToPersist);
                        } catch (Exception e1) {
                            e1.printStackTrace();
                            throw new RuntimeException();
                        }
                    });

                    // Completion is recorded only after every accepted zone value of the job has
                    // been persisted.
                    statsJob.setStarted(started);
                    statsJob.setCompleted(new Date());
                    statsJobService.save(statsJob);
                }
            }
		} catch (JsonMappingException j){
            logger.severe(j.getLocalizedMessage());
            j.printStackTrace();
        } catch (JsonParseException jj){
            logger.severe(jj.getLocalizedMessage());
            jj.printStackTrace();
        } catch (Exception e) {
            logger.severe(e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Writes one zone value into the cell given by table, zone id, season row and period column.
     * Mean coverages use "mean_<start>-<end>" when the statistic name contains mean_data,
     * "median_<start>-<end>" when it contains median_data, or "stm" for exactly stm. Other files
     * use their year. Example: a non-mean file with year 2015 and period number 3 writes season
     * "2015" into column "period_3".
     */
    public void persistValue(String zoneId, Float value, StatsJob statsJob) throws Exception {

        PeriodicFile periodicFile = statsJob.getCoverageFile();
        String periodicity = periodicFile.getStatistic().getPeriodicity().getPeriodicityDetails().getName();
        Integer periodNumberFromName = MetadataUtils.periodNumberFromFileName(periodicFile.getFileName(), periodicity);

        String season = null; //database column (text format)
        Integer periodNumber = null; // number for the column label position


        VectorFile vectorFile = statsJob.getVectorFile();
        boolean meanCoverage = periodicFile.getStatistic().isMean();
        periodNumber = new Integer(periodNumberFromName);

        String statistic = periodicFile.getStatistic().getStatisticDetails().getName();

        Integer startYear = null;
        Integer endYear = null;
        Integer year = null;

        if (meanCoverage) {
            // The two checks are independent, so a name containing both mean_data and median_data
            // ends up with the median label.
            if (statistic.contains("mean_data")) {
                Integer[] startAndEndYears = MetadataUtils.meanStartYearAndEndYearFromFileName(periodicFile.getFileName());
                startYear = startAndEndYears[0];
                endYear = startAndEndYears[1];
                season = "mean_" + startYear + "-" + endYear;
            }
            if (statistic.contains("median_data")) {
                Integer[] startAndEndYears = MetadataUtils.meanStartYearAndEndYearFromFileName(periodicFile.getFileName());
                startYear = startAndEndYears[0];
                endYear = startAndEndYears[1];
                season = "median_" + startYear + "-" + endYear;
            }

            // If a mean coverage matches none of the three cases, season stays null and is passed
            // on as null.
            if ("stm".equals(statistic)){
                season = statistic;
            }
        }
        else {
            year = MetadataUtils.yearFromFileName(periodicFile.getFileName());
            season = year.toString();
        }
        String tableName = dataUpdaterDao.calculateTableName(periodicFile.getStatistic().getPeriodicity().getRegionalVectorDatasetAssociation().getPeriodicDataset().getWorkspace(),
                periodicFile.getStatistic().getPeriodicity().getRegionalVectorDatasetAssociation().getVectorDataset().getRegionId(),
                periodicFile.getStatistic().getPeriodicity().getPeriodicityDetails().getName(),
                periodicFile.getStatistic().getStatisticDetails().getName(),
                vectorFile.getFileId());

        // The column label is the period number read from the file name, for example period_12.
        String columnLabel = "period_" + periodNumber.toString();

        dataUpdaterDao.persistValueUpdate(tableName, vectorFile.getPrimaryKeyFields(), statsJob.getZonalStatisticType().getName(),
                zoneId, season, columnLabel, value);
    }

	/**
	 * Emulate the output from python script.
	 */
	private List<String> getFakePythonOutputLines(VectorFile vectorFile) {

		// Produces one line per feature in the form zoneId:mean:count:sum. With the fixed sum 1000
		// and count 100, each line is zoneId:10.0:100.0:1000.0.
		List<String> linesList = new ArrayList<>();
		FeatureCollection allFeatures = getFeatures(new File(vectorFile.getFilePath()));
		FeatureIterator featureIterator = allFeatures.features();
		while (featureIterator.hasNext()) {
			SimpleFeature feature = (SimpleFeature)featureIterator.next();
			// Appending an empty string turns a missing attribute into the text null.
			String zoneId = feature.getAttribute(vectorFile.getPrimaryKeyFields()) +"";
			Float sum = 1000f;
			Float count = 100f;
			Float mean = sum / count;
			String line = zoneId + ":" + mean + ":" + count + ":" + sum;
			linesList.add(line);
		}

		try{
            // Closing the iterator releases the shapefile resources. Any failure is only logged.
            featureIterator.close();
        } catch (Exception e) {
            logger.severe(e.getMessage());
        }

		return linesList;
	}

	/**
	 * Opens the shapefile, takes its feature collection and disposes the store before returning.
	 * When opening fails, the result is null.
	 */
	private FeatureCollection getFeatures(File vectorFile) {
		ShapefileDataStore shapefileDataStore = null;
		FeatureCollection allFeatures = null;
		try {
			shapefileDataStore =
					new ShapefileDataStore(vectorFile.toURI().toURL());
			ContentFeatureSource featureSource = shapefileDataStore.getFeatureSource();
			allFeatures = featureSource.getFeatures();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		try{
            // When the store could not be created, this call fails on null, and the generic
            // handler only logs it.
            shapefileDataStore.dispose();
        } catch (Exception e) {
            logger.severe(e.getMessage());
        }

		return allFeatures;
	}

    public void cancelStatsJobs(RegionalVectorDatasetAssociation regionalVectorDatasetAssociation) {
        // use a copy to avoid ConcurrentModificationException
        for (VectorFile vectorFile : new ArrayList<VectorFile>(regionalVectorDatasetAssociation.getVectorFiles())) {
            // Cancels jobs for each vector file of the association, one file at a time.
            cancelStatsJobs(vectorFile);
        }
    }

	public void cancelStatsJobs(VectorDataset vectorDataset) {
		// use a copy to avoid ConcurrentModificationException
		for (VectorFile vectorFile : new ArrayList<VectorFile>(vectorDataset.getFiles())) {
			cancelStatsJobs(vectorFile);
		}
	}

	public void cancelStatsJobs(VectorFile vectorFile) {
		// Delegates to the queue's removal by vector file. Jobs already handed to a worker thread
		// are not affected.
		statsProcessingQueue.removeJobs(vectorFile);
	}

    public void cancelStatsJobs(PeriodicFile periodicFile) {
        statsProcessingQueue.removeJobs(periodicFile);
    }

	public void cancelStatsJobs(Periodicity periodicity) {
        // A periodicity has no queue removal of its own, so each of its statistics is cancelled in
        // turn.
        for (Statistic statistic : periodicity.getStatistics()) {
            cancelStatsJobs(statistic);
        }
    }

    public void cancelStatsJobs(Statistic statistic) {
        statsProcessingQueue.removeJobs(statistic);
    }

	private static String getOutputFromInputStream(InputStream inputStream)
			throws IOException {
		// Joins the stream's lines with the platform line separator, so the trailing newline is
		// dropped.
		return Joiner.on(System.getProperty("line.separator")).join(
				getOutputLinesFromStream(inputStream));
	}

	/**
	 * Reads every line until end of stream and then closes the reader, which also closes the given
	 * stream.
	 */
	private static List<String> getOutputLinesFromStream(InputStream inputStream)
			throws IOException {
		List<String> lines = new ArrayList<String>();

		BufferedReader br = null;
		try {
			br = new BufferedReader(new InputStreamReader(inputStream));

			String line = null;
			while ((line = br.readLine()) != null) {
				lines.add(line);
			}

		} finally {
			br.close();
		}

		return lines;
	}

    public List<StatsJob> createJobsList(String periodicDatasetIds,
									 String zonalStatisticTypeNames) {
        // The shorter overloads pass empty strings for omitted filters. These parse to empty
        // lists, which createJobsList treats as no filter.
        return createJobsList(periodicDatasetIds, "", "", "", "", "", zonalStatisticTypeNames);
    }

    public List<StatsJob> createJobsList(String periodicDatasetIds,
									 String periodicFileIds,
									 String zonalStatisticTypeNames) {
        return createJobsList(periodicDatasetIds, periodicFileIds, "", "", "", "", zonalStatisticTypeNames);
    }

    public List<StatsJob> createJobsList(String periodicDatasetIds,
									 String periodicFileIds,
									 String vectorDatasetIds,
									 String zonalStatisticTypeNames) {
        return createJobsList(periodicDatasetIds, periodicFileIds, vectorDatasetIds, "", "", "", zonalStatisticTypeNames);
    }

	public List<StatsJob> createJobsList(String periodicDatasetIds,
									 String periodicFileIds,
									 String vectorDatasetIds,
									 String vectorFileIds,
									 String zonalStatisticTypeNames) {
		return createJobsList(periodicDatasetIds, periodicFileIds, vectorDatasetIds, vectorFileIds, "", "", zonalStatisticTypeNames);
    }

	public List<StatsJob> createJobsList(String periodicDatasetIds,
									 String periodicFileIds,
									 String vectorDatasetIds,
									 String vectorFileIds,
									 String periodicityNames,
									 String zonalStatisticTypeNames) {
		return createJobsList(periodicDatasetIds, periodicFileIds, vectorDatasetIds, vectorFileIds, periodicityNames, "", zonalStatisticTypeNames);
	}

	public List<StatsJob> createJobsList(String periodicDatasetIds,
									 String periodicFileIds,
									 String vectorDatasetIds,
									 String vectorFileIds,
									 String periodicityNames,
                                     String statisticNames,
									 String zonalStatisticTypeNames) {
		return createJobsList(parseCommaDelimitedString(periodicDatasetIds), 
			                  parseCommaDelimitedString(periodicFileIds),
                              parseCommaDelimitedString(vectorDatasetIds), parseCommaDelimitedString(vectorFileIds), 
							  parseCommaDelimitedString(periodicityNames),
                    		  parseCommaDelimitedString(statisticNames), parseCommaDelimitedString(zonalStatisticTypeNames));
	}

    private String[] parseCommaDelimitedString(String str) {
        // Null or empty input gives an empty array. Otherwise the text is split on commas without
        // trimming: "a, b" yields "a" and " b", and "a,b," yields just "a" and "b".
        return StringUtils.isEmpty(str) ? new String[0] : str.split(",");
    }

	private List<StatsJob> createJobsList(String[] periodicDatasetIds,
										  String[] periodicFileIds,
										  String[] vectorDatasetIds,
										  String[] vectorFileIds,
										  String[] periodicityNames,
										  String[] statisticNames,
										  String[] zonalStatisticTypeNames) {
		// Arrays.asList returns fixed-size lists backed by the arrays. They are only read below.
		return createJobsList(Arrays.asList(periodicDatasetIds), Arrays.asList(periodicFileIds), Arrays.asList(vectorDatasetIds), Arrays.asList(vectorFileIds), Arrays.asList(periodicityNames), Arrays.asList(statisticNames), Arrays.asList(zonalStatisticTypeNames));
	}

    /**
     * Builds the cross product of periodic file, vector file and statistic type under every
     * selected dataset, association, periodicity and statistic. Example: one statistic with 2
     * files, an association with 3 vector files and 2 types gives 12 jobs. The jobs are returned,
     * not queued.
     */
    public List<StatsJob> createJobsList(List<String> periodicDatasetIds,
                                     List<String> periodicFileIds,
                                     List<String> vectorDatasetIds, List<String> vectorFileIds, List<String> periodicityNames,
                                     List<String> statisticNames,
                                     List<String> zonalStatisticTypeNames) {

        List<StatsJob> statsJobs = new ArrayList<StatsJob>();

        // populate; an empty filter list means all
        List<ZonalStatisticType> zonalStatisticTypes = zonalStatisticTypeNames.isEmpty() ? zonalStatisticTypeService.findAll() :
                zonalStatisticTypeService.findByNames(zonalStatisticTypeNames);

        List<PeriodicDataset> periodicDatasets = periodicDatasetIds.isEmpty() ? periodicDatasetService.findAll() :
                periodicDatasetService.findByDatasetIds(periodicDatasetIds);



        for (PeriodicDataset periodicDataset : periodicDatasets) {

            // The vector dataset filter selects which associations of each periodic dataset are
            // used.
            List<RegionalVectorDatasetAssociation> regionalVectorDatasetAssociations = vectorDatasetIds.isEmpty() ?
                    periodicDataset.getRegionalVectorDatasetAssociations() :
                    periodicDataset.getRegionalVectorDatasetAssociations(vectorDatasetIds);

            for (RegionalVectorDatasetAssociation association : regionalVectorDatasetAssociations) {

                List<Periodicity> periodicities = periodicityNames.isEmpty() ? association.getPeriodicities() :
                        association.getPeriodicities(periodicityNames);

                for (Periodicity periodicity : periodicities) {

                    List<Statistic> statistics = statisticNames.isEmpty() ? periodicity.getStatistics() :
                            periodicity.getStatistics(statisticNames);

                    for (Statistic statistic : statistics) {

                        // The file id filter is applied inside every statistic, so the same ids
                        // are looked up under each one.
                        List<PeriodicFile> periodicFiles = periodicFileIds.isEmpty() ? statistic.getFiles() :
                                statistic.getFilesByFileIds(periodicFileIds);

                        for (PeriodicFile periodicFile : periodicFiles) {

                            // populate vector files
                            List<VectorFile> vectorFiles = vectorFileIds.isEmpty() ? association.getVectorFiles() :
                                    association.getVectorFiles(vectorFileIds);

                            // Vector files come from the association, so the same vector files are
                            // paired with every periodic file under it.
                            for (VectorFile vectorFile : vectorFiles) {

                                for (ZonalStatisticType zonalStatisticType : zonalStatisticTypes) {

                                    statsJobs.add(new StatsJob(periodicFile, vectorFile, zonalStatisticType));
                                }
                            }
                        }
                    }
                }
            }
        }
        return statsJobs;
    }
}
