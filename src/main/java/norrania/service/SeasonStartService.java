/*
 * Keeps one season start month record per dataset, vector file and zone: it reads zone ids from a
 * shapefile and stores a start month of 1 for each zone. getSeasonStart returns the stored month,
 * and when none exists it generates records for the whole vector file and looks again. The two
 * public entry points differ only in how they derive the shapefile path before the shared
 * generator runs.
 */
package norrania.service;

import norrania.config.AppConfig;
import norrania.model.SeasonStart;
import norrania.model.dataset.VectorDataset;
import norrania.model.file.VectorFile;
import norrania.persistence.SeasonStartRepository;
import norrania.persistence.VectorDatasetRepository;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.geotools.data.shapefile.ShapefileDataStore;
import org.geotools.data.store.ContentFeatureSource;
import org.geotools.feature.FeatureCollection;
import org.geotools.feature.FeatureIterator;
import org.opengis.feature.simple.SimpleFeature;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SeasonStartService {

  Logger logger = Logger.getLogger(SeasonStartService.class.getName());

  @Autowired
  AppConfig appConfig;

  @Autowired
  SeasonStartRepository seasonStartRepository;

  @Autowired
  VectorDatasetRepository vectorDatasetRepository;

  /**
   * Generation happens only when no record exists. A zone absent from the shapefile still has no
   * record afterwards, so null is returned. If no vector dataset exists for the id, the getFile
   * call throws NullPointerException.
   */
  public Integer getSeasonStart(String datasetId, String dataStoreId, String zoneId) {
    SeasonStart seasonStart =
        seasonStartRepository.findByDatasetIdAndDataStoreIdAndZoneId(datasetId, dataStoreId, zoneId);
    if (seasonStart != null) {
      return seasonStart.getStartMonth();
    } else {
      VectorDataset vectorDataset = vectorDatasetRepository.findByDatasetId(datasetId);
      VectorFile vectorFile = vectorDataset.getFile(dataStoreId);
      generateStartMonths(vectorFile);
      seasonStart = seasonStartRepository.findByDatasetIdAndDataStoreIdAndZoneId(datasetId, dataStoreId, zoneId);
      return seasonStart == null ? null : seasonStart.getStartMonth();
    }
  }

  public void generateStartMonths(VectorFile vectorFile) {
    // The path is the dataset directory, a slash, then the file name; for example, /data/zones and
    // regions.shp give /data/zones/regions.shp. The primary key fields value is used as the zone
    // id column.
    generateStartMonths(vectorFile.getDataset().getDatasetId(), vectorFile.getFileId(),
        vectorFile.getPrimaryKeyFields(), vectorFile.getDataset().getDirectoryPath() + "/" +
                                              vectorFile.getFileName());
  }

  public void addOrUpdateVectorFile(VectorFile vectorFile) {
    String datasetId = vectorFile.getDataset().getDatasetId();
    String dataStoreId = vectorFile.getFileId();
    String zoneIdColumnName = vectorFile.getPrimaryKeyFields();
    // This takes the file's own getFilePath instead of joining the dataset directory and file name
    // as the other entry point does.
    String vectorFilePath = vectorFile.getFilePath();
    logger.info("Adding or updating start months for " + datasetId + ":" + dataStoreId + " using " +
                    zoneIdColumnName + " as zone id column");
    generateStartMonths(datasetId, dataStoreId, zoneIdColumnName, vectorFilePath);
  }

  public void generateStartMonths(String datasetId, String dataStoreId, String zoneIdColumnName,
      String vectorFilePath) {
    // Zone ids already written in this run are recorded, so a zone repeated across several
    // features is saved only once.
    Map<String, Boolean> completedZoneIds = new HashMap<String, Boolean>();
    File vectorFile = new File(vectorFilePath);
    try {
      ShapefileDataStore shapefileDataStore =
          new ShapefileDataStore(vectorFile.toURI().toURL());
      ContentFeatureSource featureSource = shapefileDataStore.getFeatureSource();
      FeatureCollection allFeatures = featureSource.getFeatures();
      FeatureIterator i = allFeatures.features();
      while (i.hasNext()) {
        SimpleFeature feature = (SimpleFeature) i.next();
        // Concatenating with an empty string turns any attribute value into text; a missing
        // attribute becomes the string "null".
        String zoneId = feature.getAttribute(zoneIdColumnName) + "";
        if (completedZoneIds.containsKey(zoneId)) {
          continue;
        }
        // Every zone gets month 1, and an existing record is overwritten with 1 rather than kept.
        Integer startMonth = 1;
        SeasonStart seasonStart =
            seasonStartRepository.findByDatasetIdAndDataStoreIdAndZoneId(
                                                                         datasetId, dataStoreId,
                                                                         zoneId);
        if (seasonStart == null) {
          seasonStartRepository.save(new SeasonStart(datasetId, dataStoreId, zoneId, startMonth));
        } else {
          seasonStart.setStartMonth(startMonth);
          seasonStartRepository.save(seasonStart);
        }
        completedZoneIds.put(zoneId, true);
      }
      // If closing the iterator or disposing the store fails, the failure is logged and not
      // rethrown.
      try {
        i.close();
        shapefileDataStore.dispose();
      } catch (Exception ex) {
        logger.severe(ex.getMessage());
      }
    } catch (IOException e) {
      logger.severe("Could not read vector dataset file " + vectorFile.getAbsolutePath());
    }
  }

}
