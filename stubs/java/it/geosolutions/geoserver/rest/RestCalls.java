/* Part of the geoserver-manager stand-in (not served by any registry here): the REST calls of its reader and publisher. */
package it.geosolutions.geoserver.rest;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** HTTP calls to GeoServer's REST API with basic authentication. */
class RestCalls {

    private static final ObjectMapper JSON = new ObjectMapper();

    private final String base;
    private final String auth;

    RestCalls(String url, String user, String password) throws MalformedURLException {
        new URL(url);
        this.base = url.replaceAll("/+$", "");
        this.auth = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    /** @return the JSON answer of a GET, or null when GeoServer does not answer 200 */
    JsonNode get(String path) {
        try {
            HttpURLConnection connection = open("GET", path, null);
            if (connection.getResponseCode() != 200) {
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                return JSON.readTree(in);
            }
        } catch (IOException e) {
            return null;
        }
    }

    /** @return whether GeoServer answered the call with a 2xx status */
    boolean send(String method, String path, String contentType, byte[] body) {
        try {
            int status = open(method, path, contentType, body).getResponseCode();
            return status >= 200 && status < 300;
        } catch (IOException e) {
            return false;
        }
    }

    boolean sendJson(String method, String path, Object body) {
        try {
            return send(method, path, "application/json", JSON.writeValueAsBytes(body));
        } catch (IOException e) {
            return false;
        }
    }

    private HttpURLConnection open(String method, String path, String contentType, byte[] body) throws IOException {
        HttpURLConnection connection = open(method, path, contentType);
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
        }
        return connection;
    }

    private HttpURLConnection open(String method, String path, String contentType) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(base + "/rest/" + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Authorization", auth);
        connection.setRequestProperty("Accept", "application/json");
        if (contentType != null) {
            connection.setRequestProperty("Content-Type", contentType);
        }
        return connection;
    }
}
