/*
 * Talks to one GeoServer instance over HTTP through a single Apache client that offers the same
 * login and password as basic credentials to any host. Each configuration call builds a small XML
 * body by string concatenation, escaping every value through xml(), and goes through send() and
 * execute(), which reduce the answer to true for a 2xx status. Reads go through getText() or
 * getBytes(), which return null for a non-200 answer or an I/O error instead of throwing;
 * getFeatureInfo instead throws on a non-200 answer. Tile-layer reads scan the GeoWebCache XML
 * with two regular expressions rather than an XML parser, so the grid set and style checks depend
 * on that element layout.
 */
package norrania.geoserver;

import norrania.model.Crs;
import norrania.model.rest.legend.Style;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.zalvivio.datamanager.util.MetadataUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HTTP calls to GeoServer that geoserver-manager does not offer: GeoWebCache tile layers, layer and coverage
 * settings, contact info, styles as SLD, and the OGC services (WCS GetCoverage, WMS GetMap and GetFeatureInfo).
 */
public class GeoServerRestHttpClient {

  /**
   * Captures the default value inside a styleParameterFilter; DOTALL and the lazy .*? let the
   * match cross line breaks yet stop at the first defaultValue after the filter's opening tag.
   */
  private static final Pattern STYLE_FILTER = Pattern.compile(
      "<styleParameterFilter>.*?<defaultValue>(.*?)</defaultValue>", Pattern.DOTALL);
  /**
   * Captures one grid set name per match; matches() runs it with find() in a loop, so every
   * gridSubset in the tile layer XML gives one entry, in document order.
   */
  private static final Pattern GRIDSET = Pattern.compile("<gridSetName>(.*?)</gridSetName>");

  private final String geoserverUrl;
  private final CloseableHttpClient httpClient;

  Logger logger = LoggerFactory.getLogger(GeoServerRestHttpClient.class);

  public GeoServerRestHttpClient(String geoserverUrl, String login, String password) {
    this.geoserverUrl = geoserverUrl.replaceAll("/+$", "");
    CredentialsProvider credentials = new BasicCredentialsProvider();
    // AuthScope.ANY attaches these credentials to whatever host answers with an authentication
    // challenge, and the client built next is shared by every request this object makes.
    credentials.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(login, password));
    this.httpClient = HttpClients.custom().setDefaultCredentialsProvider(credentials).build();
  }

  // GEOWEBCACHE TILE LAYERS

  public boolean doesTileCacheConfigurationExistForLayer(String workspace, String layerName) {
    // Existence is inferred from a 200 answer to GET of the tile layer; getText gives null for any
    // other status or an I/O error, so an unreachable server also reads as false.
    return getTileLayer(workspace, layerName) != null;
  }

  /**
   * True only when the layer's grid sets match the requested names regardless of order; e.g.
   * present [A, B] against requested [B, A] is true, against [A] false because the sizes differ,
   * and a missing layer is false.
   */
  public boolean checkDoesTileLayerHaveTheseGridsets(String workspace, String layerName, List<String> gridsets) {
    String tileLayer = getTileLayer(workspace, layerName);
    if (tileLayer == null) {
      return false;
    }
    List<String> present = matches(GRIDSET, tileLayer);
    return present.size() == gridsets.size() && present.containsAll(gridsets);
  }

  /**
   * PUT creates the GeoWebCache layer with PNG tiles for the given grid sets and the style as the
   * default STYLES parameter, as built by tileLayerXml.
   */
  public boolean createTileLayer(String workspace, String layerName, List<String> gridsets, String style) {
    return send(new HttpPut(tileLayerUrl(workspace, layerName)), tileLayerXml(workspace, layerName, gridsets, style), "text/xml");
  }

  public boolean removeTileLayer(String workspace, String layerName) {
    return execute(new HttpDelete(tileLayerUrl(workspace, layerName)));
  }

  /**
   * Only the first style is used, as the STYLES default; the current grid sets are read back from
   * the existing layer so the rewritten layer keeps them. Returns false with no request when the
   * layer is missing or the style list is empty.
   */
  public boolean updateLayerGWCStyles(String workspace, String layerName, List<String> styles) {
    String tileLayer = getTileLayer(workspace, layerName);
    if (tileLayer == null || styles.isEmpty()) {
      return false;
    }
    return send(new HttpPost(tileLayerUrl(workspace, layerName)),
        tileLayerXml(workspace, layerName, matches(GRIDSET, tileLayer), styles.get(0)), "text/xml");
  }

  /**
   * @return the default style of the layer's tile cache, or null when there is none
   */
  public String getStyleForTileCacheLayer(String workspace, String layerName) {
    String tileLayer = getTileLayer(workspace, layerName);
    if (tileLayer == null) {
      return null;
    }
    // Only the first styleParameterFilter's default value is returned, already unescaped from XML
    // by matches().
    List<String> styles = matches(STYLE_FILTER, tileLayer);
    return styles.isEmpty() ? null : styles.get(0);
  }

  public boolean clearTileCache(String workspace, String layerName, String srs) {
    // Asks GeoWebCache's masstruncate endpoint to drop the cached tiles of the layer named
    // workspace:layerName.
    String xml = "<truncateLayer><layerName>" + xml(workspace + ":" + layerName) + "</layerName></truncateLayer>";
    return send(new HttpPost(geoserverUrl + "/gwc/rest/masstruncate"), xml, "text/xml");
  }

  private String getTileLayer(String workspace, String layerName) {
    // The layer's XML description, or null when GeoWebCache answers anything but 200 or the call
    // fails.
    return getText(tileLayerUrl(workspace, layerName));
  }

  private String tileLayerUrl(String workspace, String layerName) {
    // Workspace and layer go into the path as given, joined by a colon; e.g. ws and roads give
    // /gwc/rest/layers/ws:roads.xml.
    return geoserverUrl + "/gwc/rest/layers/" + workspace + ":" + layerName + ".xml";
  }

  /**
   * Builds the GeoServerLayer document sent by both createTileLayer and updateLayerGWCStyles; each
   * grid set becomes one gridSubset, and every value is XML-escaped so a name holding & or < keeps
   * the document well formed.
   */
  private String tileLayerXml(String workspace, String layerName, List<String> gridsets, String style) {
    String subsets = gridsets.stream()
        .map(gridset -> "<gridSubset><gridSetName>" + xml(gridset) + "</gridSetName></gridSubset>")
        .collect(Collectors.joining());
    return "<GeoServerLayer><enabled>true</enabled><name>" + xml(workspace + ":" + layerName) + "</name>"
        + "<mimeFormats><string>image/png</string></mimeFormats><gridSubsets>" + subsets + "</gridSubsets>"
        + "<parameterFilters><styleParameterFilter><key>STYLES</key><defaultValue>" + xml(style)
        + "</defaultValue></styleParameterFilter></parameterFilters></GeoServerLayer>";
  }

  // REST CONFIGURATION

  public boolean updateLayerStyle(String workspace, String layerName, String styleName) {
    // PUT of a layer document that holds only the default style, addressed as workspace:layerName
    // under /rest/layers.
    return send(new HttpPut(restUrl("layers/" + workspace + ":" + layerName)),
        "<layer><defaultStyle><name>" + xml(styleName) + "</name></defaultStyle></layer>", "text/xml");
  }

  /**
   * @return the style with its colour map, read from its SLD, or null when GeoServer has no such style
   */
  public Style getStyle(String name) {
    // Fetches the style as SLD text; a null from getText, for a missing style or a failed call,
    // passes through as null.
    String sld = getText(restUrl("styles/" + name + ".sld"));
    return sld == null ? null : new Style(sld);
  }

  public boolean addSupportedFormatsToCoverage(String workspace, String name, List<String> formats) throws IOException {
    // Formats go out as string elements; e.g. [GeoTIFF, PNG] gives
    // <string>GeoTIFF</string><string>PNG</string>.
    return send(new HttpPut(restUrl("workspaces/" + workspace + "/coverages/" + name)),
        "<coverage><supportedFormats>" + strings(formats) + "</supportedFormats></coverage>", "text/xml");
  }

  /**
   * Each CRS is sent by its code, e.g. EPSG:4326, and both SRS lists travel in one coverage
   * update.
   */
  public boolean setRequestAndResponseCrss(String workspace, String name, List<Crs> requestCrss, List<Crs> responseCrss) {
    List<String> request = requestCrss.stream().map(Crs::getCode).collect(Collectors.toList());
    List<String> response = responseCrss.stream().map(Crs::getCode).collect(Collectors.toList());
    return send(new HttpPut(restUrl("workspaces/" + workspace + "/coverages/" + name)),
        "<coverage><requestSRS>" + strings(request) + "</requestSRS><responseSRS>" + strings(response)
            + "</responseSRS></coverage>", "text/xml");
  }

  public boolean updateCoverageStore(String workspace, String storeName, String url, String fileType) {
    return send(new HttpPut(restUrl("workspaces/" + workspace + "/coveragestores/" + storeName)),
        "<coverageStore><url>" + xml(url) + "</url><type>" + xml(fileType) + "</type></coverageStore>", "text/xml");
  }

  public boolean updateDataStore(String workspace, String storeName, String url) {
    // Only the url connection parameter is sent in the data store update.
    return send(new HttpPut(restUrl("workspaces/" + workspace + "/datastores/" + storeName)),
        "<dataStore><connectionParameters><entry key=\"url\">" + xml(url) + "</entry></connectionParameters></dataStore>",
        "text/xml");
  }

  /**
   * @return GeoServer's contact information, by GeoServer's keys (address, contactEmail, ...)
   */
  public Map<String, Object> getContactInfo() {
    String json = getText(restUrl("settings/contact.json"));
    try {
      // GeoServer wraps the fields in a top-level contact object, which is unwrapped here; a
      // missing answer gives null, and so does unreadable JSON, after being logged.
      return json == null ? null : (Map<String, Object>) new ObjectMapper().readValue(json, Map.class).get("contact");
    } catch (IOException e) {
      logger.error("Unreadable contact info: " + json);
      return null;
    }
  }

  public boolean setContactInfo(String contactXml) {
    // The caller supplies the whole contact XML document, which is sent as is, without escaping.
    return send(new HttpPut(restUrl("settings/contact")), contactXml, "text/xml");
  }

  // OGC SERVICES

  public InputStream getGeoTiff(String workspace, String boundsString, Integer width, Integer height, String coverageName, String srs) {
    try {
      // WCS 1.0.0 GetCoverage for a GeoTIFF of workspace:coverageName over the bounding box at the
      // given pixel size and CRS; URIBuilder encodes each parameter value. Null means a bad URL, a
      // non-200 answer or an I/O error.
      return getBytes(new URIBuilder(geoserverUrl + "/wcs")
          .addParameter("service", "WCS").addParameter("version", "1.0.0").addParameter("request", "GetCoverage")
          .addParameter("coverage", workspace + ":" + coverageName).addParameter("bbox", boundsString)
          .addParameter("crs", srs).addParameter("width", String.valueOf(width))
          .addParameter("height", String.valueOf(height)).addParameter("format", "GeoTIFF").toString());
    } catch (URISyntaxException e) {
      logger.error(e.getMessage());
      return null;
    }
  }

  public InputStream getGeoTiff(String datasetName, String regionName, String periodicityName, String statisticName,
                                String periodString, String boundsString, Integer width, Integer height, String srs) {
    // The coverage name is derived from dataset, region, periodicity, statistic and period, and
    // the dataset name then serves as the workspace.
    String geoServerName = MetadataUtils.calculateGeoServerName(
        datasetName, regionName, periodicityName, statisticName, periodString);
    return getGeoTiff(datasetName, boundsString, width, height, geoServerName, srs);
  }

  public InputStream getMap(String boundsString, String layersString, Integer width, Integer height, String styleName,
                            String geoServerName, String srs) {
    try {
      // WMS 1.1.1 GetMap for a transparent PNG; a null style becomes an empty styles parameter,
      // which in WMS asks for each layer's default style.
      return getBytes(new URIBuilder(geoserverUrl + "/wms")
          .addParameter("service", "WMS").addParameter("version", "1.1.1").addParameter("request", "GetMap")
          .addParameter("layers", layersString).addParameter("styles", styleName == null ? "" : styleName)
          .addParameter("bbox", boundsString).addParameter("width", String.valueOf(width))
          .addParameter("height", String.valueOf(height)).addParameter("srs", srs)
          .addParameter("format", "image/png").addParameter("transparent", "true").toString());
    } catch (URISyntaxException e) {
      logger.error(e.getMessage());
      return null;
    }
  }

  /**
   * @return the GeoJSON of the features of the layer at the point (lon, lat), as GetFeatureInfo answers it
   */
  public Map<String, Object> getFeatureInfo(String typeName, double lat, double lon, String srs)
      throws URISyntaxException, ClientProtocolException, IOException {
    double delta = 0.0001;
    // The box is a square 0.0002 wide centred on the point, in the units of srs and in lon,lat
    // order; e.g. lat 10, lon 20 gives 19.9999,9.9999,20.0001,10.0001.
    String bbox = (lon - delta) + "," + (lat - delta) + "," + (lon + delta) + "," + (lat + delta);
    // A 101 by 101 pixel image over that box puts the point at its centre pixel (50, 50); only one
    // feature is asked for, as JSON.
    String url = new URIBuilder(geoserverUrl + "/wms")
        .addParameter("service", "WMS").addParameter("version", "1.1.1").addParameter("request", "GetFeatureInfo")
        .addParameter("layers", typeName).addParameter("query_layers", typeName).addParameter("styles", "")
        .addParameter("bbox", bbox).addParameter("srs", srs).addParameter("width", "101")
        .addParameter("height", "101").addParameter("x", "50").addParameter("y", "50")
        .addParameter("info_format", "application/json").addParameter("feature_count", "1").toString();
    HttpResponse response = httpClient.execute(new HttpGet(url));
    // The body is read before the status check so that the exception message can carry GeoServer's
    // own explanation.
    String body = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
    if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
      throw new ClientProtocolException("GetFeatureInfo answered " + response.getStatusLine() + ": " + body);
    }
    return new ObjectMapper().readValue(body, Map.class);
  }

  // HTTP

  private String restUrl(String path) {
    // E.g. styles/x.sld becomes <geoserverUrl>/rest/styles/x.sld.
    return geoserverUrl + "/rest/" + path;
  }

  private boolean send(HttpEntityEnclosingRequestBase request, String body, String contentType) {
    // The body is encoded as UTF-8 and that charset is declared in the Content-Type header, e.g.
    // text/xml; charset=UTF-8.
    request.setEntity(new StringEntity(body, ContentType.create(contentType, StandardCharsets.UTF_8)));
    return execute(request);
  }

  private boolean execute(HttpUriRequest request) {
    try {
      HttpResponse response = httpClient.execute(request);
      // Consuming the entity before reading the status releases the connection back to the shared
      // client; the body itself is discarded.
      EntityUtils.consume(response.getEntity());
      int status = response.getStatusLine().getStatusCode();
      // Failures are only logged here, at info level; the caller learns of them through false.
      if (status >= 300) {
        logger.info(request.getMethod() + " " + request.getURI() + " answered " + status);
      }
      // Only 2xx counts as success; e.g. 201 from a PUT is true, while 404 or 500 is false.
      return status >= 200 && status < 300;
    } catch (IOException e) {
      logger.error(request.getMethod() + " " + request.getURI() + " failed: " + e.getMessage());
      return false;
    }
  }

  private String getText(String url) {
    try {
      HttpResponse response = httpClient.execute(new HttpGet(url));
      // The body is read on every status so the connection is released; only 200 returns it, so a
      // 404 for a missing layer becomes null.
      String body = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
      return response.getStatusLine().getStatusCode() == HttpStatus.SC_OK ? body : null;
    } catch (IOException e) {
      logger.error("GET " + url + " failed: " + e.getMessage());
      return null;
    }
  }

  private InputStream getBytes(String url) {
    try {
      HttpResponse response = httpClient.execute(new HttpGet(url));
      // The whole answer is buffered in memory, so the returned stream holds no connection.
      byte[] body = EntityUtils.toByteArray(response.getEntity());
      if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
        logger.error("GET " + url + " answered " + response.getStatusLine());
        return null;
      }
      return new ByteArrayInputStream(body);
    } catch (IOException e) {
      logger.error("GET " + url + " failed: " + e.getMessage());
      return null;
    }
  }

  /**
   * Returns group 1 of each match in order, XML-unescaped, so &amp; in the answer comes back as &.
   */
  private static List<String> matches(Pattern pattern, String text) {
    List<String> found = new ArrayList<>();
    Matcher matcher = pattern.matcher(text);
    while (matcher.find()) {
      found.add(StringEscapeUtils.unescapeXml(matcher.group(1)));
    }
    return found;
  }

  private static String strings(List<String> values) {
    return values.stream().map(value -> "<string>" + xml(value) + "</string>").collect(Collectors.joining());
  }

  /**
   * Escapes XML special characters, e.g. a&b becomes a&amp;b, and escapeXml10 also removes
   * characters XML 1.0 cannot hold.
   */
  private static String xml(String value) {
    return StringEscapeUtils.escapeXml10(value);
  }
}
