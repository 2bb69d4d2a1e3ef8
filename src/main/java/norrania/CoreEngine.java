/*
 * Runs one background loop that, each cycle, walks every periodic dataset down to its statistic
 * files, publishes each file to GeoServer on short-lived threads and queues the file's stats jobs.
 * After that it runs requested maintenance, processes a chunk of the queue, checks that stores
 * have layers, rescans the file system when the scan interval has passed, and sleeps out the rest
 * of a 30-second cycle. startEngine creates the thread and records it in engineThread, and
 * stopEngine interrupts that thread. The engine thread holds isEngineStoppedLock while it runs and
 * unlocks it before returning, so stopEngine waits for the thread by taking that lock.
 */
package norrania;

import norrania.config.AppConfig;
import norrania.filesystem.FileSystemScanner;
import norrania.model.Periodicity;
import norrania.model.RegionalVectorDatasetAssociation;
import norrania.model.Statistic;
import norrania.model.dataset.PeriodicDataset;
import norrania.model.file.PeriodicFile;
import norrania.service.PeriodicDatasetService;
import norrania.service.QueueManagerService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Logger;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Change primary core engine logic in this file.
 * 
 * 
 */
@Component
public class CoreEngine {
	@Autowired
	CoverageNameInventory nameInventory;

	@Autowired
	private AppConfig appConfig;
	@Autowired
	FileSystemScanner fileSystemScanner;

	@Autowired
	CoreFunctionality coreFunctionality;
	@Autowired
	QueueManagerService queueManagerService;

	@Autowired
	private PeriodicDatasetService periodicDatasetService;
	
	Logger logger = Logger.getLogger(NorraNiaConfiguration.class.getName());

	/**
	 * Start time in epoch milliseconds of the last file scan; 0 means no scan yet, which forces a
	 * scan on the first cycle.
	 */
	private long timelastfilescan = 0;


	/**
	 * Set by startEngine so stopEngine can interrupt the running loop; stays null until the engine
	 * is started.
	 */
	Thread engineThread = null;
	/**
	 * Held by the engine thread from loop start until it returns; stopEngine acquires and releases
	 * it only to wait for that moment.
	 */
	private Lock isEngineStoppedLock = new ReentrantLock();

	@PostConstruct
	private void init() {
		
	}



	/**
	 * Stops the queue manager first, then interrupts the engine thread repeatedly until it is
	 * dead, since the thread checks the flag only at fixed points and an InterruptedException
	 * caught in its join loops clears it.
	 */
	public void stopEngine() {
		queueManagerService.stopEverything();
		if (engineThread != null) {
			while (engineThread.isAlive())
				engineThread.interrupt();
		}
		// Wait until the engine thread has released the lock.
		isEngineStoppedLock.lock();
		isEngineStoppedLock.unlock();

	}

	/**
	 * Each call creates a new engine thread and replaces engineThread with it, without checking
	 * for an earlier one.
	 */
	public void startEngine() {
		Thread t1 = new Thread(new Runnable() {
			@Override
			public void run() {
				Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
				// Taken once before the loop and kept across all cycles.
				isEngineStoppedLock.lock();
				while (!Thread.currentThread().isInterrupted()) {
					// Whole seconds, used at the end of the cycle to work out how long to sleep.
					long cycleStartTimeSeconds = System.currentTimeMillis() / 1000;
					try {

						// -------------------------------------------------------------------------------------------
						// Part 2: PROCESS
						// -------------------------------------------------------------------------------------------
						List<PeriodicDataset> periodicDatasets = periodicDatasetService.findAll();
						logger.info("Checking if need to push statistics to queue");
						for (PeriodicDataset periodicDataset : periodicDatasets) {
							for (RegionalVectorDatasetAssociation regionalVectorDatasetAssociation : periodicDataset
									.getRegionalVectorDatasetAssociations()) {
								for (Periodicity periodicity : regionalVectorDatasetAssociation.getPeriodicities()) {
									for (Statistic statistic : periodicity.getStatistics()) {
										logger.info("Pushing on to queue statistic "
												+ statistic.getStatisticDetails().getName() + " for periodic dataset "
												+ periodicDataset.getDatasetId());
										// GeoServer worker threads for the current statistic,
										// collected so they can be joined in batches or before an
										// early exit.
										ArrayList<Thread> geoserverThreads = new ArrayList<Thread>();
										for (PeriodicFile periodicFile : statistic.getFiles()) {
											// On interrupt, joins the workers already started
											// before unlocking, so stopEngine does not return
											// while they still run; the interrupt flag is set
											// again before returning.
											if (Thread.currentThread().isInterrupted()) {
												logger.info("Stopped checking if need to push statistics to queue");
												for (Thread aGeoserverThread : geoserverThreads)
													try {
														aGeoserverThread.join();
													} catch (InterruptedException e) {
														logger.severe(e.getMessage());
														e.printStackTrace();
													}
												geoserverThreads.clear();
												isEngineStoppedLock.unlock();
												Thread.currentThread().interrupt();
												return;
											}

											// Each file's GeoServer publishing runs on its own
											// thread while the engine thread moves on to queueing.
											Thread t1 = new Thread(new Runnable() {

												@Override
												public void run() {
													coreFunctionality.doGeoserverTask(periodicFile, statistic);
												}
											});
											t1.start();

											geoserverThreads.add(t1);

											// Caps outstanding workers at five: after the fifth
											// add the size is 5, so all five are joined and the
											// list is cleared; with 7 files, the last 2 are still
											// running when the next statistic starts a fresh list.
											if (geoserverThreads.size() > 4) {
												for (Thread aGeoserverThread : geoserverThreads)
													try {
														aGeoserverThread.join();
													} catch (InterruptedException e) {
														logger.severe(e.getMessage());
														e.printStackTrace();
													}
												geoserverThreads.clear();
											}

											// Runs on the engine thread right after the file's
											// worker starts, so publishing and queueing for the
											// same file can overlap.
											coreFunctionality.queueProcessingTask(periodicFile, statistic);
										}
									}
								}
							}
						}

						logger.info("Done pushing needed statistics if any to queue");

						// -------------------------------------------------------------------------------------------
						// Part 3: MAINTAIN
						// -------------------------------------------------------------------------------------------

						if (appConfig.performGWCMaintenance()) {
							// The flag is reset after maintenance so it runs once per request
							// rather than every cycle.
							fileSystemScanner.do_maintenance();
							appConfig.setPerformGWCMaintenance(false);
						}

						// After each stage an interrupt ends the thread: unlock, restore the flag,
						// return.
						if (Thread.currentThread().isInterrupted()) {
							isEngineStoppedLock.unlock();
							Thread.currentThread().interrupt();
							return;
						}

						// -------------------------------------------------------------------------------------------
						// Part 4: QUEUE PROCESSING
						// -------------------------------------------------------------------------------------------

						long timeLimitSeconds = 43200;
						// 43200 seconds is 12 hours, passed to the queue manager as the time limit
						// for this chunk.
						queueManagerService.processChunk(timeLimitSeconds);
						if (Thread.currentThread().isInterrupted()) {
							isEngineStoppedLock.unlock();
							Thread.currentThread().interrupt();
							return;
						}

						nameInventory.checkThatAllStoresHaveLayers(1000);
						if (Thread.currentThread().isInterrupted()) {
							isEngineStoppedLock.unlock();
							Thread.currentThread().interrupt();
							return;
						}

						// -------------------------------------------------------------------------------------------
						// Part 5: SUPPLEMENTAL FILE SCAN - if times are right
						// -------------------------------------------------------------------------------------------

						try {
							// Scans when the interval has elapsed or no scan has run yet; e.g. a
							// 60-minute interval gives 3,600,000 ms, and the 60000L literal keeps
							// the product in long arithmetic.
							if ((System.currentTimeMillis() - timelastfilescan) >= (appConfig
									.getFileScanIntervalMinutes() * 60000L)
									|| (timelastfilescan == 0)) {
								// Stamped before scanning, so a scan that throws still waits a
								// full interval before the next try.
								timelastfilescan = System.currentTimeMillis();

								// ---------------------------------------------------------------------------------------------------------
								// Scan the file system.
								// ---------------------------------------------------------------------------------------------------------
								fileSystemScanner.scanFileSystem();
							}
						} catch (Exception e) {
							// Scan failures are caught here so the cycle still reaches its
							// interrupt check and end-of-cycle sleep.
							logger.severe("Caught exception during file system scan: " + e.toString());
							e.printStackTrace();
						}

						if (Thread.currentThread().isInterrupted()) {
							isEngineStoppedLock.unlock();
							Thread.currentThread().interrupt();
							return;
						}
						// E.g. a cycle that started at second 1000 and ended at second 1012 has
						// elapsed 12, so difference is 18 and the loop sleeps about that long; a
						// cycle of 30 seconds or more skips the sleep.
						long cycleEndTimeSeconds = System.currentTimeMillis() / 1000;
						long cycleElapsedTime = cycleEndTimeSeconds - cycleStartTimeSeconds;
						long cycleDelayTime = 30;
						long difference = cycleDelayTime - cycleElapsedTime;

						System.out.println("entering end of cycle sleep up to " + cycleDelayTime + " seconds");

						// Sleeps in one-second steps so an interrupt is noticed within a second
						// instead of after the whole delay.
						while (difference > 0) {
							cycleEndTimeSeconds = System.currentTimeMillis() / 1000;
							cycleElapsedTime = cycleEndTimeSeconds - cycleStartTimeSeconds;
							difference = cycleDelayTime - cycleElapsedTime;
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								// Catching InterruptedException clears the flag, so it is set
								// again before returning.
								isEngineStoppedLock.unlock();
								e.printStackTrace();
								Thread.currentThread().interrupt();
								return;
							}
							if (Thread.currentThread().isInterrupted()) {
								isEngineStoppedLock.unlock();
								Thread.currentThread().interrupt();
								return;
							}
						}

					} catch (Exception e) {
						// Any other failure is logged and the loop starts the next cycle at once,
						// skipping the end-of-cycle sleep.
						logger.severe("startEngine main loop problem");
						logger.severe(e.getMessage());
						e.printStackTrace();
					}
				}
				// Reached when the loop condition sees the interrupt at the top of a cycle.
				isEngineStoppedLock.unlock();
			}
		});

		// Recorded before start so stopEngine can find the thread.
		engineThread = t1;
		t1.start();

	}

}
