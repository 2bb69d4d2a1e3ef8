/*
 * Exposes HTTP routes that add, remove, reorder and report statistics jobs in a shared processing
 * queue. Each add, remove and move route family takes a chain of optional trailing filter
 * segments, and the shorter routes fill the missing ones with "ALL", so every request reaches one
 * of three private helpers with seven filter values. Those helpers go through findJobs, which maps
 * each "ALL" to an empty string and asks QueueManagerService to build the matching job list, and
 * then apply that list to StatsProcessingQueue. Only adding calls processQueue afterwards. The
 * read routes report the queue's contents, a text summary or a count, or build a dataset's job
 * list without touching the queue.
 */
package norrania.controller;

import com.google.common.base.Joiner;

import norrania.model.StatsJob;
import norrania.queue.StatsProcessingQueue;
import norrania.service.PeriodicDatasetService;
import norrania.service.QueueManagerService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * Every handler's return value is written straight to the response body, so each map or list
 * becomes the JSON sent to the caller.
 */
@RestController
public class QueueController {

	/**
	 * Shared queue that all add, remove, move and read routes act on; the controller keeps no job
	 * state of its own.
	 */
	@Autowired
	StatsProcessingQueue queue;
	
	/**
	 * Builds the job lists from the filter values and is told to start processing after jobs are
	 * added.
	 */
	@Autowired
	QueueManagerService queueManagerService;
	
	/**
	 * Injected here but not called by any method in this class.
	 */
	@Autowired
	PeriodicDatasetService periodicDatasetService;
	
	/**
	 * Most specific add route, with all seven filters given in the path; the six shorter add
	 * routes below end up in the same addJobs call.
	 */
	@RequestMapping(value = "/queue/add/dataset/{dataset}/periodicFiles/{periodicFiles}/region/{region}/vectorFiles/{vectorFiles}/periodicity/{periodicity}/statistic/{statistic}/zonalStatisticTypes/{zonalStatisticTypes}")
	@ResponseBody
	public Map<String, Object> addDataset(@PathVariable String dataset, @PathVariable String periodicFiles, @PathVariable String region, @PathVariable String vectorFiles, @PathVariable String periodicity, @PathVariable String statistic, @PathVariable String zonalStatisticTypes) {
		Map<String, Object> responseMap = new HashMap<String, Object>();
		// The response holds the list that findJobs built, under the key "added".
		responseMap.put("added", addJobs(dataset, periodicFiles, region, vectorFiles, periodicity, statistic, zonalStatisticTypes));
		return responseMap;
	}	

	/**
	 * Same as the seven-filter add route, with zonalStatisticTypes fixed to "ALL".
	 */
	@RequestMapping(value = "/queue/add/dataset/{dataset}/periodicFiles/{periodicFiles}/region/{region}/vectorFiles/{vectorFiles}/periodicity/{periodicity}/statistic/{statistic}")
	@ResponseBody
	public Map<String, Object> addDataset(@PathVariable String dataset, @PathVariable String periodicFiles, @PathVariable String region, @PathVariable String vectorFiles, @PathVariable String periodicity, @PathVariable String statistic) {
		Map<String, Object> responseMap = new HashMap<String, Object>();
		// Passing "ALL" here gives the same result as a caller who writes "ALL" in that segment,
		// because findJobs turns both into an empty string.
		responseMap.put("added", addJobs(dataset, periodicFiles, region, vectorFiles, periodicity, statistic, "ALL"));
		return responseMap;
	}	

	/**
	 * Leaves out statistic and zonalStatisticTypes; both become "ALL".
	 */
	@RequestMapping(value = "/queue/add/dataset/{dataset}/periodicFiles/{periodicFiles}/region/{region}/vectorFiles/{vectorFiles}/periodicity/{periodicity}")
	@ResponseBody
	public Map<String, Object> addDataset(@PathVariable String dataset, @PathVariable String periodicFiles, @PathVariable String region, @PathVariable String vectorFiles, @PathVariable String periodicity) {
		Map<String, Object> responseMap = new HashMap<String, Object>();
		responseMap.put("added", addJobs(dataset, periodicFiles, region, vectorFiles, periodicity, "ALL", "ALL"));
		return responseMap;
	}	

	/**
	 * Leaves out the last three filters, so they become "ALL".
	 */
	@RequestMapping(value = "/queue/add/dataset/{dataset}/periodicFiles/{periodicFiles}/region/{region}/vectorFiles/{vectorFiles}")
	@ResponseBody
	public Map<String, Object> addDataset(@PathVariable String dataset, @PathVariable String periodicFiles, @PathVariable String region, @PathVariable String vectorFiles) {
		Map<String, Object> responseMap = new HashMap<String, Object>();
		responseMap.put("added", addJobs(dataset, periodicFiles, region, vectorFiles, "ALL", "ALL", "ALL"));
		return responseMap;
	}	

	/**
	 * Leaves out the last four filters, so they become "ALL".
	 */
	@RequestMapping(value = "/queue/add/dataset/{dataset}/periodicFiles/{periodicFiles}/region/{region}")
	@ResponseBody
	public Map<String, Object> addDataset(@PathVariable String dataset, @PathVariable String periodicFiles, @PathVariable String region) {
		Map<String, Object> responseMap = new HashMap<String, Object>();
		responseMap.put("added", addJobs(dataset, periodicFiles, region, "ALL", "ALL", "ALL", "ALL"));
		return responseMap;
	}	

	/**
	 * Only dataset and periodicFiles are given; the other five filters become "ALL".
	 */
	@RequestMapping(value = "/queue/add/dataset/{dataset}/periodicFiles/{periodicFiles}")
	@ResponseBody
	public Map<String, Object> addDataset(@PathVariable String dataset, @PathVariable String periodicFiles) {
		Map<String, Object> responseMap = new HashMap<String, Object>();
		responseMap.put("added", addJobs(dataset, periodicFiles, "ALL", "ALL", "ALL", "ALL", "ALL"));
		return responseMap;
	}	

	/**
	 * Shortest add route: only the dataset is given, so findJobs gets an empty string for each of
	 * the other six filters.
	 */
	@RequestMapping(value = "/queue/add/dataset/{dataset}")
	@ResponseBody
	public Map<String, Object> addDataset(@PathVariable String dataset) {
		Map<String, Object> responseMap = new HashMap<String, Object>();
		responseMap.put("added", addJobs(dataset, "ALL", "ALL", "ALL", "ALL", "ALL", "ALL"));
		return responseMap;
	}	

	/**
	 * Remove routes mirror the add routes segment for segment and fill missing trailing filters
	 * with "ALL" in the same way; the result is keyed "removed".
	 */
	@RequestMapping(value = "/queue/remove/dataset/{dataset}/periodicFiles/{periodicFiles}/region/{region}/vectorFiles/{vectorFiles}/periodicity/{periodicity}/statistic/{statistic}/zonalStatisticTypes/{zonalStatisticTypes}")
	@ResponseBody
	public Map<String, Object> removeDataset(@PathVariable String dataset, @PathVariable String periodicFiles, @PathVariable String region, @PathVariable String vectorFiles, @PathVariable String periodicity, @PathVariable String statistic, @PathVariable String zonalStatisticTypes) {
		Map<String, Object> responseMap = new HashMap<String, Object>();
		responseMap.put("removed", removeJobs(dataset, periodicFiles, region, vectorFiles, periodicity, statistic, zonalStatisticTypes));
		return responseMap;
	}	

	/**
	 * Six-filter remove: zonalStatisticTypes becomes "ALL".
	 */
	@RequestMapping(value = "/queue/remove/dataset/{dataset}/periodicFiles/{periodicFiles}/region/{region}/vectorFiles/{vectorFiles}/periodicity/{periodicity}/statistic/{statistic}")
	@ResponseBody
	public Map<String, Object> removeDataset(@PathVariable String dataset, @PathVariable String periodicFiles, @PathVariable String region, @PathVariable String vectorFiles, @PathVariable String periodicity, @PathVariable String statistic) {
		Map<String, Object> responseMap = new HashMap<String, Object>();
		responseMap.put("removed", removeJobs(dataset, periodicFiles, region, vectorFiles, periodicity, statistic, "ALL"));
		return responseMap;
	}	

	@RequestMapping(value = "/queue/remove/dataset/{dataset}/periodicFiles/{periodicFiles}/region/{region}/vectorFiles/{vectorFiles}/periodicity/{periodicity}")
	@ResponseBody
	public Map<String, Object> removeDataset(@PathVariable String dataset, @PathVariable String periodicFiles, @PathVariable String region, @PathVariable String vectorFiles, @PathVariable String periodicity) {
		Map<String, Object> responseMap = new HashMap<String, Object>();
		responseMap.put("removed", removeJobs(dataset, periodicFiles, region, vectorFiles, periodicity, "ALL", "ALL"));
		return responseMap;
	}	

	@RequestMapping(value = "/queue/remove/dataset/{dataset}/periodicFiles/{periodicFiles}/region/{region}/vectorFiles/{vectorFiles}")
	@ResponseBody
	public Map<String, Object> removeDataset(@PathVariable String dataset, @PathVariable String periodicFiles, @PathVariable String region, @PathVariable String vectorFiles) {
		Map<String, Object> responseMap = new HashMap<String, Object>();
		responseMap.put("removed", removeJobs(dataset, periodicFiles, region, vectorFiles, "ALL", "ALL", "ALL"));
		return responseMap;
	}	

	@RequestMapping(value = "/queue/remove/dataset/{dataset}/periodicFiles/{periodicFiles}/region/{region}")
	@ResponseBody
	public Map<String, Object> removeDataset(@PathVariable String dataset, @PathVariable String periodicFiles, @PathVariable String region) {
		Map<String, Object> responseMap = new HashMap<String, Object>();
		responseMap.put("removed", removeJobs(dataset, periodicFiles, region, "ALL", "ALL", "ALL", "ALL"));
		return responseMap;
	}	

	@RequestMapping(value = "/queue/remove/dataset/{dataset}/periodicFiles/{periodicFiles}")
	@ResponseBody
	public Map<String, Object> removeDataset(@PathVariable String dataset, @PathVariable String periodicFiles) {
		Map<String, Object> responseMap = new HashMap<String, Object>();
		responseMap.put("removed", removeJobs(dataset, periodicFiles, "ALL", "ALL", "ALL", "ALL", "ALL"));
		return responseMap;
	}	

	/**
	 * Removes the jobs built from the dataset filter alone.
	 */
	@RequestMapping(value = "/queue/remove/dataset/{dataset}")
	@ResponseBody
	public Map<String, Object> removeDataset(@PathVariable String dataset) {
		Map<String, Object> responseMap = new HashMap<String, Object>();
		responseMap.put("removed", removeJobs(dataset, "ALL", "ALL", "ALL", "ALL", "ALL", "ALL"));
		return responseMap;
	}

	/**
	 * Seven-filter move route; it is the only move handler that also echoes the target position
	 * under "to". Spring converts the "to" segment to an Integer before this method runs.
	 */
	@RequestMapping(value = "/queue/move/dataset/{dataset}/periodicFiles/{periodicFiles}/region/{region}/vectorFiles/{vectorFiles}/periodicity/{periodicity}/statistic/{statistic}/zonalStatisticTypes/{zonalStatisticTypes}/to/{to}")
	Map<String, Object> moveDataset(@PathVariable String dataset, @PathVariable String periodicFiles, @PathVariable String region, @PathVariable String vectorFiles, @PathVariable String periodicity, @PathVariable String statistic, @PathVariable String zonalStatisticTypes, @PathVariable Integer to) {
		Map<String, Object> responseMap = new HashMap<String, Object>();
		responseMap.put("moved", moveJobs(dataset, periodicFiles, region, vectorFiles, periodicity, statistic, zonalStatisticTypes, to));
		// The shorter move routes below return only "moved", without this key.
		responseMap.put("to", to);
		return responseMap;
	}	

	/**
	 * Shorter move routes keep "/to/{to}" as the last two segments and fill the filters they leave
	 * out with "ALL".
	 */
	@RequestMapping(value = "/queue/move/dataset/{dataset}/periodicFiles/{periodicFiles}/region/{region}/vectorFiles/{vectorFiles}/periodicity/{periodicity}/statistic/{statistic}/to/{to}")
	@ResponseBody
	public Map<String, Object> moveDataset(@PathVariable String dataset, @PathVariable String periodicFiles, @PathVariable String region, @PathVariable String vectorFiles, @PathVariable String periodicity, @PathVariable String statistic, @PathVariable Integer to) {
		Map<String, Object> responseMap = new HashMap<String, Object>();
		responseMap.put("moved", moveJobs(dataset, periodicFiles, region, vectorFiles, periodicity, statistic, "ALL", to));
		return responseMap;
	}	

	@RequestMapping(value = "/queue/move/dataset/{dataset}/periodicFiles/{periodicFiles}/region/{region}/vectorFiles/{vectorFiles}/periodicity/{periodicity}/to/{to}")
	@ResponseBody
	public Map<String, Object> moveDataset(@PathVariable String dataset, @PathVariable String periodicFiles, @PathVariable String region, @PathVariable String vectorFiles, @PathVariable String periodicity, @PathVariable Integer to) {
		Map<String, Object> responseMap = new HashMap<String, Object>();
		responseMap.put("moved", moveJobs(dataset, periodicFiles, region, vectorFiles, periodicity, "ALL", "ALL", to));
		return responseMap;
	}	

	@RequestMapping(value = "/queue/move/dataset/{dataset}/periodicFiles/{periodicFiles}/region/{region}/vectorFiles/{vectorFiles}/to/{to}")
	@ResponseBody
	public Map<String, Object> moveDataset(@PathVariable String dataset, @PathVariable String periodicFiles, @PathVariable String region, @PathVariable String vectorFiles, @PathVariable Integer to) {
		Map<String, Object> responseMap = new HashMap<String, Object>();
		responseMap.put("moved", moveJobs(dataset, periodicFiles, region, vectorFiles, "ALL", "ALL", "ALL", to));
		return responseMap;
	}	

	@RequestMapping(value = "/queue/move/dataset/{dataset}/periodicFiles/{periodicFiles}/region/{region}/to/{to}")
	@ResponseBody
	public Map<String, Object> moveDataset(@PathVariable String dataset, @PathVariable String periodicFiles, @PathVariable String region, @PathVariable Integer to) {
		Map<String, Object> responseMap = new HashMap<String, Object>();
		responseMap.put("moved", moveJobs(dataset, periodicFiles, region, "ALL", "ALL", "ALL", "ALL", to));
		return responseMap;
	}	

	@RequestMapping(value = "/queue/move/dataset/{dataset}/periodicFiles/{periodicFiles}/to/{to}")
	@ResponseBody
	public Map<String, Object> moveDataset(@PathVariable String dataset, @PathVariable String periodicFiles, @PathVariable Integer to) {
		Map<String, Object> responseMap = new HashMap<String, Object>();
		responseMap.put("moved", moveJobs(dataset, periodicFiles, "ALL", "ALL", "ALL", "ALL", "ALL", to));
		return responseMap;
	}	

	/**
	 * Shortest move route. For example, /queue/move/dataset/d1/to/0 hands the job list built for
	 * dataset "d1" to safeMoveAll with position 0.
	 */
	@RequestMapping(value = "/queue/move/dataset/{dataset}/to/{to}")
	@ResponseBody
	public Map<String, Object> moveDataset(@PathVariable String dataset, @PathVariable Integer to) {
		Map<String, Object> responseMap = new HashMap<String, Object>();
		responseMap.put("moved", moveJobs(dataset, "ALL", "ALL", "ALL", "ALL", "ALL", "ALL", to));
		return responseMap;
	}
	
	/**
	 * The jobs are matched only after the queue is changed, and the list returned is the one built
	 * by findJobs, whatever safeAddAll did with each entry.
	 */
	private List<StatsJob> addJobs(String dataset, String periodicFiles, String region, String vectorFiles, String periodicity, String statistic, String zonalStatisticTypes) {
		List<StatsJob> jobs = findJobs(dataset, periodicFiles, region, vectorFiles, periodicity, statistic, zonalStatisticTypes);
		queue.safeAddAll(jobs);
		// Processing is started only here; the remove and move helpers change the queue without
		// calling it.
		queueManagerService.processQueue();
		return jobs;
	}

	/**
	 * Rebuilds the same job list an add with these filters would build and passes it to
	 * safeRemoveAll, so removal depends on how the queue matches those rebuilt jobs.
	 */
	private List<StatsJob> removeJobs(String dataset, String periodicFiles, String region, String vectorFiles, String periodicity, String statistic, String zonalStatisticTypes) {
		List<StatsJob> jobs = findJobs(dataset, periodicFiles, region, vectorFiles, periodicity, statistic, zonalStatisticTypes);
		queue.safeRemoveAll(jobs);
		return jobs;
	}
	
	private List<StatsJob> moveJobs(String dataset, String periodicFiles, String region, String vectorFiles, String periodicity, String statistic, String zonalStatisticTypes, Integer to) {
		List<StatsJob> jobs = findJobs(dataset, periodicFiles, region, vectorFiles, periodicity, statistic, zonalStatisticTypes);
		// The position is passed to the queue unchanged; any range check on it is up to
		// StatsProcessingQueue.
		queue.safeMoveAll(jobs, to);
		return jobs;
	}
	
	/**
	 * The single point where route values become a job list; it is shared by add, remove and move,
	 * so the three always select jobs the same way for the same filters.
	 */
	private List<StatsJob> findJobs(String dataset, String periodicFiles, String region, String vectorFiles, String periodicity, String statistic, String zonalStatisticTypes) {
		// Every filter goes through decode, so the service never receives the literal "ALL"; any
		// other value, including mixed case such as "all", is passed as written.
		dataset = decode(dataset);
		periodicFiles = decode(periodicFiles);
		region = decode(region);
		vectorFiles = decode(vectorFiles);
		periodicity = decode(periodicity);
		statistic = decode(statistic);
		zonalStatisticTypes = decode(zonalStatisticTypes);
		return queueManagerService.createJobsList(dataset, periodicFiles, region, vectorFiles, periodicity, statistic, zonalStatisticTypes);
	}

	/**
	 * Copies the queue's jobs one by one into a new list and returns that list.
	 */
	@RequestMapping("/queue/jobs")
	@ResponseBody
	public List<StatsJob> getQueue() {
		List<StatsJob> jobs = new ArrayList<StatsJob>();
		for (StatsJob job : queue.getDatasetJobs()) {
			jobs.add(job);
		}
		return jobs;
	}

	/**
	 * Plain-text summary with one line per queued job.
	 */
	@RequestMapping("/queue/brief")
	@ResponseBody
	public String getBrief() {
		List<String> jobs = new ArrayList<String>();
		for (StatsJob job : queue.getDatasetJobs()) {
			// Each line has the form "coverageFileId vectorDatasetId:vectorFileId (typeName)"; for
			// example, coverage file "c1", vector dataset "d", vector file "v" and type "MEAN"
			// give "c1 d:v (MEAN)".
			jobs.add(job.getCoverageFile().getFileId() + " " + job.getVectorFile().getDataset().getDatasetId()
					+ ":" + job.getVectorFile().getFileId() + " (" + job.getZonalStatisticType().getName() + ")");
		}
		// Lines are joined with "\n" and there is no trailing newline, so an empty queue gives an
		// empty string.
		return Joiner.on("\n").join(jobs);
	}

	/**
	 * Builds the job list for one dataset through the service and does not read or change the
	 * queue.
	 */
	@RequestMapping("/queue/jobs/dataset/{datasetId}")
	@ResponseBody
	public List<StatsJob> getQueueByDataset(@PathVariable String datasetId) {
		// datasetId is passed without decode, so a literal "ALL" here reaches the service as
		// "ALL"; the second argument, decode("ALL"), is always an empty string.
		return queueManagerService.createJobsList(datasetId, decode("ALL"));
	}

	@RequestMapping("/queue/count")
	@ResponseBody
	public Map<String, Integer> getQueueCount() {
		Map<String, Integer> response = new HashMap<String, Integer>();
		// The count is taken at the moment of the request, from the size of the queue's current
		// job collection.
		response.put("jobcount", queue.getDatasetJobs().size());
		return response;
	}

	/**
	 * Maps only the exact string "ALL" to an empty string and returns every other value, including
	 * null, unchanged.
	 */
	private String decode(String s) {
		return "ALL".equals(s)? "" : s;
	}
	
}
