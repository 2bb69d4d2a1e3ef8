/*
 * Resolves the display style for a statistic by walking dataset, regional vector association,
 * periodicity and statistic, then fetching the named style from GeoServer. Each missing step
 * throws NoSuchDataException naming the path reached so far. A missing style name in the
 * configuration, a style GeoServer does not return, or one with no color-map entries throws
 * NoSuchStyleException. The other two methods pass straight through to the GeoServer REST manager.
 */
package norrania.service;

import norrania.geoserver.GeoServerRestManager;
import norrania.model.Periodicity;
import norrania.model.RegionalVectorDatasetAssociation;
import norrania.model.Statistic;
import norrania.model.dataset.PeriodicDataset;
import norrania.model.rest.legend.Style;
import norrania.service.exception.ConfigNotLoadedException;
import norrania.service.exception.NoSuchDataException;
import norrania.service.exception.NoSuchStyleException;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class StyleService {

	@Autowired
	GeoServerRestManager geoServerRestManager;

	@Autowired
	PeriodicDatasetService periodicDatasetService;
	
	public List<String> getStyles(){
		return geoServerRestManager.getStyles();
	}

	public boolean styleExists(String style) {
		return geoServerRestManager.styleExists(style);
	}

	public Style getStyle(String datasetName,
			String regionName,
			String periodicityName,
			String statisticName) throws NoSuchDataException, ConfigNotLoadedException, NoSuchStyleException {
		// The dataset is looked up by its string dataset id, not its numeric key.
		PeriodicDataset periodicDataset = periodicDatasetService.findByDatasetId(datasetName);
		if(periodicDataset == null){
			throw new NoSuchDataException("No such dataset '" + datasetName + "'");
		}
		RegionalVectorDatasetAssociation regionalVectorDatasetAssociation = periodicDataset.getRegionalVectorDatasetAssociation(regionName);

		if(regionalVectorDatasetAssociation == null){
			throw new NoSuchDataException("No such region '" + datasetName + ":" + regionName + "'");
		} else {
			regionalVectorDatasetAssociation.getVectorDataset();
		}
		
		// Periodicity and statistic are looked up by name within the parent object found in the
		// step before.
		Periodicity periodicity = regionalVectorDatasetAssociation.getPeriodicity(periodicityName);
		
		if(periodicity == null){
			throw new NoSuchDataException("No such periodicity '" + datasetName + ":" + regionName + ":" + periodicityName + "'");
		}
		
		Statistic statistic = periodicity.getStatistic(statisticName);
		if(statistic == null){
			throw new NoSuchDataException("No such statistic '" + datasetName + ":" + regionName + ":" + periodicityName + ":" + statisticName + "'");
		}
		
		String styleName = statistic.getStyle();
		if(styleName == null){
			throw new NoSuchStyleException("No style for '" + datasetName + ":" + regionName + ":" + periodicityName + ":" + statisticName + "'. Not found in config.");
		}
		
		Style style = geoServerRestManager.getStyle(styleName);
		// A style that has no color-map entries is treated the same as a missing one.
		if(style == null || style.getColorMapEntries().size() == 0){
			throw new NoSuchStyleException("No style for " + datasetName + ":" + regionName + ":" + periodicityName + ":" + statisticName + " (" + styleName + ") . Not found in GeoServer.");
		}
		return style;
	}

}
