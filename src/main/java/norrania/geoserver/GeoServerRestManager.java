package norrania.geoserver;

import norrania.config.AppConfig;
import norrania.model.Crs;
import norrania.model.rest.legend.Style;

import it.geosolutions.geoserver.rest.GeoServerRESTPublisher;
import it.geosolutions.geoserver.rest.GeoServerRESTReader;
import it.geosolutions.geoserver.rest.decoder.RESTCoverage;
import it.geosolutions.geoserver.rest.decoder.RESTCoverageStore;
import it.geosolutions.geoserver.rest.decoder.RESTCoverageStoreList;
import it.geosolutions.geoserver.rest.decoder.RESTDataStore;
import it.geosolutions.geoserver.rest.decoder.RESTDataStoreList;
import it.geosolutions.geoserver.rest.decoder.RESTLayer;
import it.geosolutions.geoserver.rest.decoder.RESTNamespace;
import it.geosolutions.geoserver.rest.decoder.RESTStyleList;
import it.geosolutions.geoserver.rest.encoder.GSLayerEncoder;
import it.geosolutions.geoserver.rest.encoder.GSResourceEncoder;
import it.geosolutions.geoserver.rest.encoder.coverage.GSCoverageEncoder;
import it.geosolutions.geoserver.rest.encoder.coverage.GSImageMosaicEncoder;
import it.geosolutions.geoserver.rest.encoder.metadata.GSDimensionInfoEncoder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.http.client.ClientProtocolException;
import org.zalvivio.datamanager.util.MetadataUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class GeoServerRestManager {

  @Autowired
  AppConfig appConfig;

  private String geoserverUrl;
  private String login;
  private String password;

  private GeoServerRESTReader reader;
  private GeoServerRESTPublisher publisher;
  GeoServerRestHttpClient geoServerRestHttpClient;

  Logger logger = LoggerFactory.getLogger(GeoServerRestManager.class);

  @PostConstruct
  public void init() {
    if (appConfig.isOfflineOperation()) return;

    this.geoserverUrl = appConfig.getGeoServerUrl();
    this.login = appConfig.getGeoServerLogin();
    this.password = appConfig.getGeoServerPassword();

    try {
      this.reader = new GeoServerRESTReader(this.geoserverUrl, this.login, this.password);
      this.publisher = new GeoServerRESTPublisher(this.geoserverUrl, this.login, this.password);
    } catch (MalformedURLException e) {
      logger.debug("Bad URL for GeoServer");
      e.printStackTrace();
    }

    this.geoServerRestHttpClient = new GeoServerRestHttpClient(this.geoserverUrl, this.login, this.password);

  }

  /**
   * add a geotiff file to the specified workspace, creating it if we need to,
   * and return true/false depending on the success or not of the action
   *
   * @param workspace: the geoserver workspace name to use
   * @param name:      the geoserver name to give this geotiff
   * @param path:      the local path name for the geotiff
   * @return boolean success/failure
   */
  public boolean addGeoTiff(String workspace, String name, String path, String styleName, String crs) {
    boolean succeeded = false;
    if (!workspaceExists(workspace)) {
      // create the workspace
      // TODO: does this fail if it already exits?
      if (!createWorkspace(workspace)) {
        logger.error("Failed to create workspace '" + workspace + "'");
      }
    }
    if (!coverageExists(workspace, name)) {
      try {
        succeeded = publisher.publishExternalGeoTIFF(
            workspace,
            name,
            new File(path),
            name, crs,
            GSResourceEncoder.ProjectionPolicy.FORCE_DECLARED,
            styleName);
      } catch (FileNotFoundException e) {
        e.printStackTrace();
      }
    }

    return succeeded;
  }

  /**
   * publish an external shapefile as a data store in the given workspace,
   * creating the workspace if we need to
   *
   * @return boolean success/failure
   */
  public boolean createFeature(String workspace, String storeName, String datasetName, String path, String srs, String defaultStyle) {
    boolean succeeded = false;

    // Check if we need to create the Geoserver workspace
    if (!workspaceExists(workspace)) {
      // create the workspace
      // TODO: does this fail if it already exits?
      if (!createWorkspace(workspace)) {
        logger.error("Failed to create workspace '" + workspace + "'");
      }
    }

    URI shapefileUri = null;
    try {
      if (SystemUtils.IS_OS_WINDOWS) {
        shapefileUri = new URI("file", "", "/" + path.replace("\\", "/"), null);
      } else {
        shapefileUri = new URI("file", null, path, null);
      }
    } catch (URISyntaxException e) {
      e.printStackTrace();
    }

    logger.info("About to create Shapefile data store for " + workspace + ":" + storeName + " dataset name: " + datasetName + " path: " + path + " srs: " + srs + " default style: " + defaultStyle);

    try {
      succeeded = publisher.publishShp(
          workspace,
          storeName,
          null,
          datasetName,
          GeoServerRESTPublisher.UploadMethod.EXTERNAL,
          shapefileUri,
          srs,
          defaultStyle
      );
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    }

    return succeeded;
  }


  /**
   * return true if the workspace with the given prefix symbol exists
   *
   * @param prefix: the prefix symbol of a namespace
   * @return boolean true if the prefix symbol exists
   */
  public boolean workspaceExists(String prefix) {
    return getNamespace(prefix) != null;
  }


  /**
   * return the namespace specified by the given prefix symbol
   *
   * @param prefix: the prefix symbol of a namespace
   * @return the namespace with the given prefix symbol , or null if it is not found
   */
  public RESTNamespace getNamespace(String prefix) {
    return this.reader.getNamespace(prefix);
  }

  /**
   * create the workspace with the given name
   * return true/false depending on the success of the action
   *
   * @param name: the name of the workspace to create
   * @return true of false depending on the success of the action
   */
  public boolean createWorkspace(String name) {
    return this.publisher.createWorkspace(name);
  }


  /**
   * remove the specified workspace
   *
   * @param name the name of the workspace to remove
   * @return true or false depending on the success of the action
   */
  public boolean removeWorkspace(String name) {
    return this.publisher.removeWorkspace(name, true);
  }


  public boolean coverageExists(String workspace, String coverageName) {
    return this.reader.getCoverage(workspace , coverageName, coverageName) != null;
  }

  public boolean removeCoverageStore(String workspaceName, String coverageName) {
    return  this.publisher.removeCoverageStore(workspaceName, coverageName, true);
  }

  public RESTCoverage getCoverage(String workspaceName, String coverageName) {
    return  this.reader.getCoverage(workspaceName,  coverageName,  coverageName);
  }

  public String getCoverageFileUrl(String workspaceName, String coverageName) {
    RESTCoverage coverage = getCoverage(workspaceName, coverageName);
    return coverage.getStoreUrl();
  }

  public RESTCoverageStore getCoverageStore(String workspaceName, String coverageName) {
    return  this.reader.getCoverageStore(workspaceName,coverageName);
  }

  public RESTLayer getLayer(String workspace , String layerName) {
    return this.reader.getLayer(workspace , layerName);
  }

  public boolean layerExists(String workspace , String layerName) {
    return getLayer(workspace , layerName) != null;
  }

  public boolean layerGWCExists(String workspace , String layerName ) {
    return geoServerRestHttpClient.doesTileCacheConfigurationExistForLayer(workspace , layerName);
  }

  public boolean isLayerGWCConfiguredWithCorrectGridsets(String workspace , String layerName ) {
    boolean yesNo = false;
    RESTLayer restLayer = getLayer(workspace , layerName);
    if ( restLayer != null) {
      List<String> supportedGridsets = appConfig.getGWCDefaultGridsetsToUse();
      yesNo = geoServerRestHttpClient.checkDoesTileLayerHaveTheseGridsets(workspace , layerName, supportedGridsets);
    }
    return yesNo;
  }

  public boolean updateLayerStyle(String workspace , String layerName, String styleName) {
    getStyles();

    // set the style of the TileCache layer
    ArrayList<String> oneStyle = new ArrayList<>();
    oneStyle.add(styleName);
    geoServerRestHttpClient.updateLayerGWCStyles(workspace , layerName, oneStyle);

    return geoServerRestHttpClient.updateLayerStyle(workspace, layerName, styleName);
  }

  public boolean setRequestAndResponseCrss( String workspace , String name, List<Crs> requestCrss, List<Crs> responseCrss) {
    return geoServerRestHttpClient.setRequestAndResponseCrss(workspace, name, requestCrss, responseCrss);
  }


  public String getStyleName(String workspace, String layerName) {
    RESTLayer restLayer = this.reader.getLayer(workspace, layerName);
    String styleName = restLayer.getDefaultStyle();
    return styleName;
  }

  /**
   * Get list of styles defined in the GeoServer instance
   *
   * @return The unordered list of the style names
   */
  public List<String> getStyles() {
    RESTStyleList restStyleList = this.reader.getStyles();
    return restStyleList.getNames();
  }


  
  // CREATE, REMOVE FEATURES FROM GEOSERVER

  /**
   * remove the specified data store (feature) from the given workspace
   * if it is found and return the success or failure as a boolean
   *
   * @param workspace: the workspace to search
   * @param name:      the name of the data store to remove
   * @return boolean success/failure
   */
  public boolean removeFeature(String workspace, String name) {
    return this.publisher.removeDatastore(
        workspace,
        name,
        true
    );
  }
  
  
  // GENERIC CALLS FOR ANY FEATURE

  public RESTDataStore getDataStore (String workspace, String name) {
    return this.reader.getDatastore(workspace, name);
  }

  public boolean dataStoreExists(String workspace, String name) {
    return this.reader.getDatastore(workspace, name) != null;
  }

  public boolean createStyle(File sldFile, String name) {
    return this.publisher.publishStyle(sldFile,name);
  }

  public boolean styleExists(String name) {
    return this.reader.existsStyle(name);
  }

  public boolean removeStyle(String name) {
    return this.publisher.removeStyle(name, true);
  }


  public RESTCoverageStoreList getCoverageStores(String workspace) {
    return this.reader.getCoverageStores(workspace);
  }

  public RESTDataStoreList getDataStores(String workspace) {
    return this.reader.getDatastores(workspace);
  }

  public boolean doLayerAndGWCStylesMatch(String workspace , String layerName) {
    boolean trueOrFalse = false;

    RESTLayer restLayer = getLayer(workspace, layerName);
    String layerStyle = restLayer.getDefaultStyle();
     String gwcLayerStyle = geoServerRestHttpClient.getStyleForTileCacheLayer(workspace, layerName);
    if (gwcLayerStyle != null && layerStyle.contains(gwcLayerStyle)) {
      trueOrFalse = true;
    }
    return trueOrFalse;
  }

  /**
   * add a new tile cache layer for the given layer on geoserver
   * @param workspace: the geoserver workspace name
   * @param layerName: the name of the layer to use
   * @return true or false depending on success of the action
   */
  public boolean addTileLayer(String workspace , String layerName) {
    boolean successOrNot = false;
    RESTLayer restLayer = getLayer(workspace, layerName);
    if (restLayer != null) {
      String theStyle =  restLayer.getDefaultStyle();
      List<String> supportedGridsets = appConfig.getGWCDefaultGridsetsToUse();
      successOrNot = geoServerRestHttpClient.createTileLayer(workspace, layerName, supportedGridsets, theStyle);
    }
    return successOrNot;
  }

  /**
   * remove a tile cache layer for the given layer from geoserver
   * @param workspace: the geoserver workspace name
   * @param storeName: the geoserver name of the layer to use
   * @return true or false depending on success of the action
   */
  public boolean removeTileLayer(String workspace , String storeName) {
    return geoServerRestHttpClient.removeTileLayer(workspace , storeName);
  }

  public boolean clearTileCache(String workspace , String layerName, String srs) {
    return geoServerRestHttpClient.clearTileCache(workspace , layerName, srs);
  }

  public boolean updateCoverageStore(String workspace , String storeName, String url, String fileType) {
    return geoServerRestHttpClient.updateCoverageStore( workspace , storeName, url, fileType);
  }

  public boolean updateDataStore(String workspace , String storeName, String url) {
    return geoServerRestHttpClient.updateDataStore( workspace , storeName, url);
  }


  // HTTP CLIENT CALLS TO GEOSERVER REST API

  /**
   * get the style with the given name
   * @param name: the name of the style we are interested in
   * @return a norrania.model.rest.legend.Style
   */
  public Style getStyle(String name) {
    return geoServerRestHttpClient.getStyle(name);
  }

  /**
   * Get a GeoTiff of a dataset.
   *
   * @param datasetName   The name of the dataset
   * @param boundsString  The geographic boundary in the format "minLon,minLat,maxLon,maxLat"
   * @param width         The pixel width of the resulting map
   * @param height        The pixel height of the resulting map
   * @param geoServerName The name of the layer you want a map for
   * @param srs           The srs coordinate system. eg: EPSG:4326
   * @return The InputStream of the GeoTiff
   */
  public InputStream getGeoTiff(String datasetName, String boundsString, Integer width, Integer height, String geoServerName, String srs) {
    return geoServerRestHttpClient.getGeoTiff(datasetName, boundsString, width, height, geoServerName, srs);
  }

  /**
   * Get a GeoTiff of a dataset.
   *
   * @param datasetName     The name of the dataset
   * @param regionName      The boundary region name
   * @param periodicityName The periodicity (monthly, yearly)
   * @param statisticName   Statistic (min max, etc.)
   * @param periodString    The standards timestamp (20170601, 2017, etc.)
   * @param boundsString    The geographic boundary in the format "minLon,minLat,maxLon,maxLat"
   * @param width           The pixel width of the resulting map
   * @param height          The pixel height of the resulting map
   * @param srs             The srs coordinate system. eg: EPSG:4326
   * @return The InputStream of the GeoTiff
   */
  public InputStream getGeoTiff(String datasetName, String regionName, String periodicityName, String statisticName, String periodString, String boundsString, Integer width, Integer height, String srs) {
    return geoServerRestHttpClient.getGeoTiff(datasetName, regionName, periodicityName, statisticName, periodString, boundsString, width, height, srs);
  }


  /**
   * Get dataset map from geoserver using params.
   *
   * @param datasetName     The name of the dataset
   * @param regionName      The boundary region name
   * @param periodicityName The periodicity (monthly, yearly)
   * @param statisticName   Statistic (min max, etc.)
   * @param periodString    The standards timestamp (20170601, 2017, etc.)
   * @param boundsString    The geographic boundary in the format "minLon,minLat,maxLon,maxLat"
   * @param layersString    The list of dataset layers with format "workspace:layername+."
   * @param width           The pixel width of the resulting map
   * @param height          The pixel height of the resulting map
   * @param srs             The srs coordinate system. eg: EPSG:4326
   * @return The InputStream of the map
   */
  public InputStream getMap(String datasetName, String regionName, String periodicityName, String statisticName, String periodString, String boundsString, String layersString, Integer width, Integer height, String srs) {
    String geoServerName = MetadataUtils.calculateGeoServerName(
        datasetName,
        regionName,
        periodicityName,
        statisticName,
        periodString
    );

    // if we didn't give in the layersString
    if (!layersString.contains(geoServerName)) {
      String[] layerBits = new String[]{datasetName + ":" + geoServerName, layersString};
      layersString = StringUtils.join(layerBits, ",");
    }

    String styleName = getStyleName(datasetName, geoServerName);

    return geoServerRestHttpClient.getMap(boundsString, layersString, width, height, styleName, geoServerName, srs);

  }

  /**
   * Get a map.
   *
   * @param boundsString  The bounding box to create the map for
   * @param layersString  The layers that will make up the map
   * @param width         The pixel width of the resulting map
   * @param height        The pixel height of the resulting map
   * @param workspace     The name of the workspace
   * @param geoServerName The name of the layer you want a map for
   * @param srs           The srs coordinate system. eg: EPSG:4326
   * @return The InputSteam of the map
   */
  public InputStream getMap(String boundsString, String layersString, Integer width, Integer height, String workspace, String geoServerName, String srs) {
    String styleName = getStyleName(workspace, geoServerName);

    return geoServerRestHttpClient.getMap(boundsString, layersString, width, height, styleName, geoServerName, srs);
  }

  public Map<String,Object> getContactInfo() {
    return geoServerRestHttpClient.getContactInfo();
  }

  public boolean setContactInfo(String contactXml) {
    return geoServerRestHttpClient.setContactInfo(contactXml);
  }

  public boolean setContactInfo(String address, String city, String state, String country, String postalCode, String addressType, String email, String organization, String contactPerson, String position) {

    // values are XML-escaped so that characters like '&' or '<' keep the document well-formed
    String xmlString = "<contact>\n" +
        "    <address>"+StringEscapeUtils.escapeXml10(address)+"</address>\n" +
        "    <addressCity>"+StringEscapeUtils.escapeXml10(city)+"</addressCity>\n" +
        "    <addressState>"+StringEscapeUtils.escapeXml10(state)+"</addressState>\n" +
        "    <addressCountry>"+StringEscapeUtils.escapeXml10(country)+"</addressCountry>\n" +
        "    <addressPostalCode>"+StringEscapeUtils.escapeXml10(postalCode)+"</addressPostalCode>\n" +
        "    <addressType>"+StringEscapeUtils.escapeXml10(addressType)+"</addressType>\n" +
        "    <contactEmail>"+StringEscapeUtils.escapeXml10(email)+"</contactEmail>\n" +
        "    <contactOrganization>"+StringEscapeUtils.escapeXml10(organization)+"</contactOrganization>\n" +
        "    <contactPerson>"+StringEscapeUtils.escapeXml10(contactPerson)+"</contactPerson>\n" +
        "    <contactPosition>"+StringEscapeUtils.escapeXml10(position)+"</contactPosition>\n" +
        "  </contact>";

    return setContactInfo(xmlString);
  }

  public boolean addSupportedFormatsToCoverage(String workspace, String name, List<String> formats) throws IOException {
    return geoServerRestHttpClient.addSupportedFormatsToCoverage(workspace, name, formats);
  }


  /**
   * add a style to geoserver by path
   */
  public boolean addStyleToGeoServer(String sldPath) {
    File sldFile = new File(sldPath);
    if (!sldFile.exists()) {
      return false;
    }

    String styleName = sldFile.getName().replaceAll("\\.sld$", "");
    if (this.reader.existsStyle(styleName)) {
      return false;
    }

    return this.publisher.publishStyle(
        sldFile,
        styleName
    );

  }

  public boolean publishExternalMosaic(String workspace, String storeName, String path, String styleName, String srs) {
    boolean succeeded = false;

    if(!workspaceExists(workspace)) {
      if(!createWorkspace(workspace)) {
        logger.error("failed creating workspace: " + workspace);
      }
    }

    if (!coverageExists(workspace, storeName)) {
      GSCoverageEncoder coverageEncoder = new GSImageMosaicEncoder();
      coverageEncoder.setName(storeName);
      coverageEncoder.setSRS(srs);

      // the time dimension is hardcoded, presented as a list
      GSDimensionInfoEncoder dim = new GSDimensionInfoEncoder(true);
      dim.setPresentation(GSDimensionInfoEncoder.Presentation.LIST, BigDecimal.ZERO);
      coverageEncoder.setMetadataDimension("time", dim);

      File mosaicDir = new File(path);
      GSLayerEncoder layerEncoder = new GSLayerEncoder();
      layerEncoder.setDefaultStyle(styleName);
      try {
        succeeded = this.publisher.publishExternalMosaic(
                workspace,
                storeName,
                mosaicDir,
                coverageEncoder,
                layerEncoder);
      } catch(Exception e) {
        logger.error(e.getMessage());
      }
    } else {
      logger.info("covarage already exists, skipping");
      succeeded = true; // if it exists, it's fine we skip
    }

    return succeeded;
  }

  public Map<String,Object> getFeatureInfo(String typeName,
                                           double lat,
                                           double lon,
                                           String srs) throws URISyntaxException, ClientProtocolException, IOException {
    return geoServerRestHttpClient.getFeatureInfo(typeName, lat, lon, srs);
  }

}
