package norrania.filesystem;

import com.google.common.collect.Lists;

import norrania.CoreFunctionality;
import norrania.NorraNiaConfiguration;
import norrania.config.AppConfig;
import norrania.geoserver.GeoServerRestManager;
import norrania.model.Periodicity;
import norrania.model.RegionalVectorDatasetAssociation;
import norrania.model.Statistic;
import norrania.model.dataset.PeriodicDataset;
import norrania.model.file.PeriodicFile;
import norrania.service.PeriodicDatasetService;
import norrania.service.PeriodicFileService;
import norrania.service.QueueManagerService;
import norrania.service.StatisticService;
import norrania.service.StatsJobService;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.zalvivio.datamanager.util.MetadataUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Checks the file system to make sure that all files that are
 * in GeoServer are also on disk.
 */
@Component
public class FileSystemScanner implements Runnable {

    private Logger logger = Logger.getLogger(FileSystemScanner.class.getName());

    @Autowired
    CoreFunctionality coreFunctionality;

    @Autowired
    private PeriodicDatasetService periodicDatasetService;

    @Autowired @Lazy
    private NorraNiaConfiguration norraNiaConfiguration;

    @Autowired
    private QueueManagerService queueManagerService;

    @Autowired
    private StatsJobService statsJobService;
    
    @Autowired
    private PeriodicFileService periodicFileService;
    
    @Autowired
    private StatisticService statisticService;

    @Autowired
    private GeoServerRestManager geoServerRestManager;
    
    @Autowired
    AppConfig appConfig; 

    public void init() {
        logger.info("Initializing file system scanner.");

       Executors.newScheduledThreadPool(1);
    }

    /**
     * Scan the file system looking for files relative to PeriodicDatasets that
     * are in GeoServer. This scans for changes to the number of files or the
     * timestamp.
     */
    public void scanFileSystem() {

    	logger.info("Starting file system scan.");

    	List<PeriodicDataset> periodicDatasets = periodicDatasetService.findAll();

    	for (final PeriodicDataset periodicDataset : periodicDatasets) {
    		String workspace = periodicDataset.getWorkspace();

    		List<RegionalVectorDatasetAssociation> associations = periodicDataset.getRegionalVectorDatasetAssociations();
    		for (RegionalVectorDatasetAssociation association : associations) {
    			List<Periodicity> pers = association.getPeriodicities();
    			for (Periodicity periodicity : pers) {
    				List<Statistic> stats = periodicity.getStatistics();
    				for (final Statistic statistic : stats) {
    					File directoryPathFile = new File(statistic.getDirectoryPath());
    					logger.info("Scanning directory " + directoryPathFile.getAbsolutePath());
    					if (!directoryPathFile.exists()) {
    						logger.info(directoryPathFile.getAbsolutePath() + " does not exist on disk.");

    						// If we are unable to reach the files on disk then they cannot be 
    						// cleared via normal maintenance. There is a discrepancy between the state in GeoServer
    						// and the state on disk.
    						//
    						// Also check to see if the drivePath exists. If it does not it might be a temporary disconnection
    						// from the file system.
    						String drivePath = statistic.getDrivePath();
    						
    						if ( (StringUtils.isEmpty(drivePath)) || new File(drivePath).exists()) {
    							if (!StringUtils.isEmpty(drivePath)) {
    								logger.info("Drive path unreachable " + drivePath + ".");
    							}
    							
    							if (!appConfig.isOfflineOperation()) {
    								coreFunctionality.removeFilesFromGeoServer(statistic);
							    }

    							// Delete the jobs. They will not have a file to be linked to anymore.
    							queueManagerService.cancelStatsJobs(statistic);

    							logger.info("Removing stats jobs for statistic (" + this.getClass().getName() + " 80) " +statistic);
    							statsJobService.removeStatsJobs(statistic);
    							List<PeriodicFile> pFiles = new ArrayList<PeriodicFile>(statistic.getFiles());
    							for (PeriodicFile pFile : pFiles) {
    								statistic.removeFile(pFile);
    							}
    						}

    						// Update the dataset to notify it if changes
    						periodicDatasetService.save(periodicDataset);

    						continue;
    					}

    					File[] diskFilesArr = directoryPathFile.listFiles(new FilenameFilter() {                
    						@Override
    						public boolean accept(File dir, String name) {

    							Pattern fileNamePattern = null;

    							String fileNamePrefix = statistic.getFileNamePrefix();
    							String periodicityName = periodicity.getPeriodicityDetails().getName();

    							if ("stm".equals(fileNamePrefix)) {
    								fileNamePattern = MetadataUtils.getStmPattern(periodicityName, fileNamePrefix);
    							}

    							if (fileNamePrefix.startsWith("median_")) {
    								fileNamePattern = MetadataUtils.getPattern(periodicityName, fileNamePrefix, fileNamePrefix.startsWith("median_"));
    							}

    							if (fileNamePattern == null) {
 									fileNamePattern = MetadataUtils.getPattern(periodicityName, fileNamePrefix, fileNamePrefix.startsWith("mean_"));
    							}

    							return (fileNamePattern != null) && (fileNamePattern.matcher(name).matches());
    						}
    					});

    					// Just remove all the details of pFiles for statistic since there are no files. 
    					if ( (diskFilesArr == null) || (diskFilesArr.length == 0) ) {

    						if (diskFilesArr != null) {
    							Arrays.sort(diskFilesArr);
    						}

    						logger.info("Found 0 files in " + directoryPathFile.getAbsolutePath());

    						if (!appConfig.isOfflineOperation()) {
    							// remove files if there are any
    							coreFunctionality.removeFilesFromGeoServer(statistic);
    						}

    						// Delete the jobs. They will not have a file to be linked to anymore.
    						queueManagerService.cancelStatsJobs(statistic);

    						logger.info("Removing stats jobs for statistic ("  + this.getClass().getName()+ " 108) " +statistic);
    						statsJobService.removeStatsJobs(statistic);

    						List<PeriodicFile> pFiles = new ArrayList<PeriodicFile>(statistic.getFiles());
    						for (PeriodicFile pFile : pFiles) {
    							statistic.removeFile(pFile);
    						}

    						continue;
    					}
    					// Files found on disk
    					List<File> newFiles = Lists.newArrayList(diskFilesArr);

    					logger.info("Found " + newFiles.size() + " files in " + directoryPathFile.getAbsolutePath());

    					List<String> fileNames = new ArrayList<String>();
    					for (File newFile : newFiles) {

    						fileNames.add(newFile.getName());
    						PeriodicFile currentPeriodicFile = statistic.getFileByFileName(newFile.getName());
    						if (currentPeriodicFile == null) {
    							// New file has been found

    							logger.info("Found new file " + newFile.getAbsolutePath());

    							try {
    								if (!GeoSpatialFileTester.validate(newFile)) {
    									logger.info("New file " + newFile + " failed validation tests. Will try again on next scan.");
    									continue;
    								}
    							} catch (UnknownFileTypeException ex) {
    								ex.printStackTrace();
    							}

    							currentPeriodicFile = norraNiaConfiguration.addPeriodicFileToStatistic(statistic, newFile);
    							currentPeriodicFile = periodicFileService.save(currentPeriodicFile);

    							if (!appConfig.isOfflineOperation()) {
    								coreFunctionality.createOrReplaceGeoServerLayer(currentPeriodicFile);
							    }
    							
    						} else if (newFile.lastModified() > currentPeriodicFile.getLastModified()) {

    							logger.info("Found updated file " + newFile.getAbsolutePath());

    							try {
    								if (!GeoSpatialFileTester.validate(newFile)) {
    									logger.info("Updated file " + newFile + " failed validation tests. Will try again on next scan.");
    									continue;
    								}
    							} catch (UnknownFileTypeException ex) {
    								ex.printStackTrace();
    							}

    							// Replace the layer in GeoServer
    							if (!appConfig.isOfflineOperation()) {
    								coreFunctionality.createOrReplaceGeoServerLayer(currentPeriodicFile);
    							}

    							currentPeriodicFile.setLastModified(newFile.lastModified());
    							
    						}
    					}

    					// Iterate through the previous file list. See if they are in the
    					// new file list. If not, then delete
    					List<PeriodicFile> pFiles = new ArrayList<PeriodicFile>(statistic.getFiles());
    					for (PeriodicFile pFile : pFiles) {
    						if (!fileNames.contains(pFile.getFileName())) {
    							// Not found in the new list. The file has been removed from disk.
    							logger.info("File was removed from disk " + pFile.getFilePath());

    							// Delete the jobs. They will not have a file to be linked to anymore.
    							queueManagerService.cancelStatsJobs(pFile);

    							logger.info("Removing stats jobs for periodic file ("  + this.getClass().getName()+ " 183) " +pFile);
    							statsJobService.removeStatsJobs(pFile);

    							// remove files if there are any
    							if (!appConfig.isOfflineOperation()) {
    								coreFunctionality.removeFileFromGeoServer(pFile);
    							}
    							
    							// Now the file has been removed from disk, we should check
    							// that the removal of the file has been done correctly
    							// It is possible that the file cannot be removed from the system until GeoServer has released the
    							// hold on the file.
    							
    							String layerName = pFile.getFileId();
    							if (!appConfig.isOfflineOperation() && (geoServerRestManager.coverageExists(workspace, layerName)  ||
    							     geoServerRestManager.layerExists(workspace, layerName) ||
    							     geoServerRestManager.dataStoreExists(workspace, layerName))) {
    								// The GeoServer resource has not been completely removed,
    								// so the periodic file is kept on the statistic.
    							}
    							else {
    								// The removal has been done successfully. We can remove the periodic file 
    								// from the associated statistic
    								statistic.removeFile(pFile);
    							}
    						}
    					}
    				}
    			}
    		}

    		// Update the dataset to notify it if changes
    		periodicDatasetService.save(periodicDataset);
    	}

}

    /**
     * Checks every periodic file's GeoWebCache tile layer, creating it when
     * missing and recreating it when its styles or gridsets do not match.
     */
    public void do_maintenance() {
    	
        logger.info("Starting gwc maintenance");
        
        List<PeriodicDataset> periodicDatasets = periodicDatasetService.findAll();
        
        for (final PeriodicDataset periodicDataset : periodicDatasets) {
    		String workspace = periodicDataset.getWorkspace();
    		
            for (RegionalVectorDatasetAssociation association : periodicDataset.getRegionalVectorDatasetAssociations()) {
                for (Periodicity periodicity : association.getPeriodicities()) {
                    for (final Statistic statistic : periodicity.getStatistics()) {
                    	
                    	final ArrayList<Thread> geoserverThreads = new ArrayList<Thread>();
                        
                    	for (final PeriodicFile aPeriodicFile : new ArrayList<PeriodicFile>(statistic.getFiles())) {
                    		
                        	Thread t1 = new Thread(new Runnable() {
                        		@Override
            					public void run() {
                        			Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
                        			String geoServerName = aPeriodicFile.getName() ; 
									logger.info("checking " + geoServerName);
									Boolean gwcCk = geoServerRestManager.layerGWCExists(workspace, geoServerName);
									if(!gwcCk) {
										logger.info("Adding gwc .xml for:  " + geoServerName);
										geoServerRestManager.addTileLayer(workspace, geoServerName);
									}
									Boolean styleCk = geoServerRestManager.doLayerAndGWCStylesMatch(workspace, geoServerName);
									if(!styleCk) {
										logger.info("Fix style  or gridset problem for:  " + geoServerName);
                    					geoServerRestManager.clearTileCache(workspace, geoServerName, appConfig.getGWCDefaultGridsetsToUse().get(0));
										geoServerRestManager.removeTileLayer(workspace, geoServerName);
										geoServerRestManager.addTileLayer(workspace, geoServerName);
									}
									Boolean gridsetCk = geoServerRestManager.isLayerGWCConfiguredWithCorrectGridsets(workspace,geoServerName);
									if(!gridsetCk) {
										logger.info("Fix style  or gridset problem for:  " + geoServerName);
                    					geoServerRestManager.clearTileCache(workspace, geoServerName, appConfig.getGWCDefaultGridsetsToUse().get(0));
										geoServerRestManager.removeTileLayer(workspace, geoServerName);
										geoServerRestManager.addTileLayer(workspace, geoServerName);
									}
									
								}
							});
							t1.start();
							geoserverThreads.add(t1);

							// Wait for the running batch before starting more threads
							if (geoserverThreads.size() > 60) {
								for (Thread aGeoserverThread : geoserverThreads) {
									try {
										aGeoserverThread.join();
									} catch (InterruptedException e) {
										logger.severe(e.getMessage());
										e.printStackTrace();
									}
								}
								geoserverThreads.clear();
							}
                    	}
                    	// Wait for the last batch before the next statistic
                    	for (Thread aGeoserverThread : geoserverThreads) {
                    		try {
                    			aGeoserverThread.join();
                    		} catch (InterruptedException e) {
                    			logger.severe(e.getMessage());
                    		}
                    	}
                    }
                }
            }
        }
        logger.info("Finished gwc maintenance");
   	}
    
    @Override
    public void run() {
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
        scanFileSystem();
    }

}
