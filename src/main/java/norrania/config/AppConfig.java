/*
 * Collects the application's externally set options into one Spring bean. The class is read as
 * configuration, application.properties on the classpath is added as a property source, and each
 * field is filled from a @Value placeholder before other beans read it through the getters.
 * Comma-separated keys become lists through a SpEL split, and most boolean switches fall back to
 * false when their key is absent. Only the GWC maintenance switch can be changed after injection.
 */
package norrania.config;

import java.util.List;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;

@Configuration
@PropertySource("classpath:application.properties")
public class AppConfig {

  @Value("${norrania.version}")
  private String norraNiaVersion;
  @Value("${norrania.pythonpath}")
  private String pythonPath;
  @Value("${norrania.scriptfilename}")
  private String rasterStatsScriptFileName;
  @Value("${norrania.statsscriptdirectory}")
  private String rasterStatsScriptDirectory;
  @Value("${norrania.xmlconfigpath}")
  private String xmlConfigPath;
  @Value("${norrania.geoserver.url}")
  private String geoServerUrl;
  @Value("${norrania.geoserver.login}")
  private String geoServerLogin;
  @Value("${norrania.geoserver.password}")
  private String geoServerPassword;
  /**
   * The SpEL expression calls String.split(",") on the raw value, so entries keep any spaces
   * around the commas: a value of "/data/a, /data/b" yields "/data/a" and " /data/b".
   */
  @Value("#{'${norrania.datadirs}'.split(',')}")
  private List<String> dataDirs;
  /**
   * The text after ':' is the value used when the key is missing, so this switch and the others
   * written with ':false' stay off unless set; keys without ':' get no fallback here.
   */
  @Value("${norrania.offlineoperation:false}")
  private boolean offlineOperation;
  @Value("${norrania.generatefakedata:false}")
  private boolean generateFakeData;
  @Value("${norrania.loadxmlconfiguration:false}")
  private boolean loadXmlConfiguration;
  @Value("${norrania.migratestoremetadata:false}")
  private boolean migrateStoreMetadata;
  @Value("${norrania.consolidatevectordatasetnames:false}")
  private boolean consolidateVectorDatasetNames;
  @Value("${norrania.addzonalstatistictypecolumns:false}")
  private boolean addZonalStatisticTypeColumns;
  /**
   * The empty default after ':' makes this an empty string, not an unresolved placeholder, when
   * the key is absent.
   */
  @Value("${norrania.stylesdir:}")
  private String stylesDir;
  @Value("${norrania.checkstylesonload:false}")
  private boolean checkStylesOnLoad;
  /**
   * The five statistics lists are split independently of each other, so nothing in this class
   * checks that they have the same number of entries.
   */
  @Value("#{'${norrania.statistics.names}'.split(',')}")
  private List<String> statisticNames;
  @Value("#{'${norrania.statistics.labels}'.split(',')}")
  private List<String> statisticLabels;
  @Value("#{'${norrania.statistics.filePrefixes}'.split(',')}")
  private List<String> statisticFilePrefixes;
  @Value("#{'${norrania.statistics.parseTypes}'.split(',')}")
  private List<String> statisticParseTypes;
  /**
   * Spring converts each split string into a Boolean element of the list.
   */
  @Value("#{'${norrania.statistics.unitless}'.split(',')}")
  private List<Boolean> statisticUnitless;
  @Value("#{'${norrania.supportedzonalstatistictypes}'.split(',')}")
  private List<String> supportedZonalStatisticTypes;
  @Value("#{'${norrania.gwcdefaultgridsetstouse}'.split(',')}")
  private List<String> gwcdefaultgridsetstouse;
  @Value("${norrania.statsjobslimit}")
  private Integer statsJobsLimit;
  @Value("${norrania.mail.host}")
  private String mailHost;
  @Value("${norrania.mail.port}")
  private Integer mailPort;
  @Value("${norrania.mail.username}")
  private String mailUserName;
  @Value("${norrania.mail.password}")
  private String mailPassword;
  /**
   * Unlike the feature switches above, these SMTP booleans carry no default in their placeholder.
   */
  @Value("${norrania.mail.properties.smtp.starttls.enable}")
  private boolean isTLS;
  @Value("${norrania.mail.properties.smtp.auth}")
  private boolean isAuth;
  @Value("#{'${norrania.mail.recipients}'.split(',')}")
  private List<String> recipients;
  @Value("${norrania.mail.isExternal}")
  private boolean isExternal;
  @Value("${norrania.mail.projectName}")
  private String projectName;
  @Value("${norrania.gwc.performgwcmaintenance}")
  private boolean performGWCMaintenance;
  @Value("${norrania.filescanintervalminutes}")
  private long fileScanIntervalMinutes;
  
  public long getFileScanIntervalMinutes() {
    return fileScanIntervalMinutes;
  }
  
  /**
   * Has no get or is prefix; it reads the same field that the setter below writes, so it reflects
   * any change made at runtime.
   */
  public boolean performGWCMaintenance() {
    return performGWCMaintenance;
  }
  
  public void setPerformGWCMaintenance(boolean setting) {
    this.performGWCMaintenance = setting;
  }
  
  public List<String> getGWCDefaultGridsetsToUse() {
    return gwcdefaultgridsetstouse;
  }
  
  public String getNorraNiaVersion() {
    return norraNiaVersion;
  }
  
  public String getPythonPath() {
    return pythonPath;
  }

  public String getRasterStatsScriptFileName() {
    return rasterStatsScriptFileName;
  }

  public String getRasterStatsScriptDirectory() {
    return rasterStatsScriptDirectory;
  }
  
  public String getXmlConfigPath() {
    return xmlConfigPath;
  }
  
  public String getGeoServerUrl() {
    return geoServerUrl;
  }
  
  public String getGeoServerLogin() {
    return geoServerLogin;
  }
  
  public String getGeoServerPassword() {
    return geoServerPassword;
  }
  
  /**
   * Returns the injected list itself rather than a copy, so every caller shares the same instance.
   */
  public List<String> getDataDirs() {
    return dataDirs;
  }
  
  public boolean isOfflineOperation() {
    return offlineOperation;
  }
  
  public boolean isGenerateFakeData() {
    return generateFakeData;
  }
  
  public boolean isLoadXmlConfiguration() {
    return loadXmlConfiguration;
  }
  
  public boolean isMigrateStoreMetadata() {
    return this.migrateStoreMetadata;
  }
  
  public boolean isConsolidateVectorDatasetNames() {
    return this.consolidateVectorDatasetNames;
  }
  
  public boolean isAddZonalStatisticTypeColumns() {
    return this.addZonalStatisticTypeColumns;
  }
 
  public String getStylesDir() {
    return this.stylesDir;
  }
  
  public boolean isCheckStylesOnLoad() {
    return this.checkStylesOnLoad;
  }
  
  /**
   * The statistics getters hand out their lists in the order the values appear in the property
   * string.
   */
  public List<String> getStatisticNames() {
    return this.statisticNames;
  }
  
  public List<String> getStatisticLabels() {
    return this.statisticLabels;
  }
  
  public List<String> getStatisticFilePrefixes() {
    return this.statisticFilePrefixes;
  }
  
  public List<String> getStatisticParseTypes() {
    return this.statisticParseTypes;
  }
  
  public List<Boolean> getStatisticUnitless() {
    return this.statisticUnitless;
  }
  
  public List<String> getSupportedZonalStatisticTypes() {
    return this.supportedZonalStatisticTypes;
  }

  public Integer getStatsJobLimit() {
    return this.statsJobsLimit;
  }

  public String getMailHost() {
    return mailHost;
  }

  public Integer getMailPort() {
    return mailPort;
  }

  public String getMailUserName() {
    return mailUserName;
  }

  public String getMailPassword() {
    return mailPassword;
  }

  public List<String> getRecipients() {
    return recipients;
  }
  
  public boolean isTLS() {
    return isTLS;
  }

  public boolean isAuth() {
    return isAuth;
  }
  
  public boolean isExternal() {
    return isExternal;
  }
  
  public String getProjectName() {
    return projectName;
  }
}
