/*
 * Keeps an in-memory map from each GeoServer workspace name to the coverage store names known in
 * it, so callers can check a name before creating or reusing it. Filling happens in two steps.
 * First, workspace keys are registered, either from the "dataset" elements of a config document or
 * from the distinct workspace values of the periodic_dataset table. Then
 * loadWorkspacesFromGeoServer asks GeoServer for each key's coverage stores and adds their names.
 * checkThatAllStoresHaveLayers later drops cached names whose coverage GeoServer no longer
 * reports.
 */
package norrania;

import norrania.config.AppConfig;
import norrania.geoserver.GeoServerRestManager;

import it.geosolutions.geoserver.rest.decoder.RESTCoverageStoreList;
import it.geosolutions.geoserver.rest.decoder.utils.NameLinkElem;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.sql.DataSource;

import org.jdom2.Document;
import org.jdom2.Element;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CoverageNameInventory {

    /**
     * A workspace key may map to an empty list. removeGeoServerName drops the key once its list
     * empties, after which getGeoServerNames returns null for it.
     */
    private Map<String, List<String>> namesByWorkspace;
    private Logger logger;
    @Autowired
    private AppConfig appConfig;
    @Autowired
    private GeoServerRestManager geoServerRestManager;
    @Autowired
    private DataSource dataSource;

    public CoverageNameInventory() {
        this.namesByWorkspace = new HashMap<>();
        this.logger = Logger.getLogger(CoverageNameInventory.class.getName());
    }

    /**
     * Only geoServerRestManager is assigned on this path; appConfig and dataSource stay unset. The
     * root element must have a "datasets" child, otherwise getChild yields null and the chain
     * throws.
     */
    public CoverageNameInventory(Document configDoc, GeoServerRestManager geoServerRestManager) {
        this();
        logger.info("Populating GeoServer name cache.");
        this.geoServerRestManager = geoServerRestManager;
        List<Element> datasetEles = configDoc.getRootElement().getChild("datasets").getChildren("dataset");
        for (Element datasetEle : datasetEles) {
            String workspaceName = datasetEle.getAttributeValue("workspace");
            logger.info("Adding workspace " + workspaceName + " to GeoServer name cache.");
            addWorkspaceName(workspaceName);
        }
        // Runs after every workspace key is registered, because the GeoServer lookup iterates only
        // existing keys.
        loadWorkspacesFromGeoServer();
    }

    /**
     * Does nothing in offline mode. Otherwise it clears the map so the rebuild reflects the
     * current table. On SQLException the trace is printed and the map may hold keys without names.
     */
    public void init() {
        if (appConfig.isOfflineOperation()) {
            return;
        }
        namesByWorkspace.clear();
        Connection conn = null;
        Statement stmt = null;
        try
        {
            conn = dataSource.getConnection();
            stmt = conn.createStatement();
            ResultSet rs = stmt.executeQuery("SELECT DISTINCT workspace FROM periodic_dataset");
            while (rs.next()) {
                String workspaceName = rs.getString(1);
                addWorkspaceName(workspaceName);
            }
            loadWorkspacesFromGeoServer();
        }
        catch (SQLException e) {
            e.printStackTrace();
        }
        finally
        {
            // Resources are closed only when a connection was obtained; the connection is closed
            // before the statement.
            if (conn != null) {
                try {
                    conn.close();
                    stmt.close();
                }
                catch (SQLException e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * For each workspace whose store list is null, that workspace is skipped and keeps whatever
     * names it had. Adding names never inserts a new key here, because addWorkspaceName returns
     * early for existing keys, so iterating keySet is not disturbed. Duplicates are ignored, so
     * repeat calls are harmless.
     */
    public void loadWorkspacesFromGeoServer() {

        for (String workspaceName : namesByWorkspace.keySet()) {

            RESTCoverageStoreList coverageStores = geoServerRestManager.getCoverageStores(workspaceName);
            if (coverageStores == null) {
                continue;
            }
            for (NameLinkElem nameLinkElem : coverageStores) {
                String geoServerName = nameLinkElem.getName();
                logger.info("Adding " + workspaceName + ":" + geoServerName + " to GeoServer name cache.");
                addGeoServerName(workspaceName, geoServerName);
            }
        }
    }

    // Checks a random sample of stores and drops cached names whose coverage no longer exists.
    public void checkThatAllStoresHaveLayers(int numLayersToCheck) {
        // Entries come from GeoServer's live store listing, not from the cache, as
        // "workspace:store" strings that are shuffled to pick a random sample.
        ArrayList<String> entries = new ArrayList<>();

        for (String workspaceName : namesByWorkspace.keySet()) {

            RESTCoverageStoreList coverageStores = geoServerRestManager.getCoverageStores(workspaceName);
            if (coverageStores == null) {
                continue;
            }
            for (NameLinkElem nameLinkElem : coverageStores) {
                String geoServerName = nameLinkElem.getName();
                String entry = workspaceName + ":" + geoServerName;
                entries.add(entry);
            }
        }
        Collections.shuffle(entries);
        // Clamps the sample size. For example, asking for 10 with 4 entries checks all 4.
        if (numLayersToCheck > entries.size()) {
            numLayersToCheck = entries.size();
        }
        if(entries.size() > 0) {
            List<String> entriesToCheck = entries.subList(0, numLayersToCheck);
            for (String entry : entriesToCheck) {
                String workspace = entry.split(":")[0];
                String geoserverName = entry.split(":")[1];
                boolean doesCoverageExist = geoServerRestManager.coverageExists(workspace, geoserverName);
                if (!doesCoverageExist) {
                    // Removal may delete the workspace key, which is fine because the loop walks
                    // entriesToCheck rather than the map.
                    this.removeGeoServerName(workspace, geoserverName);
                }
            }
        }
    }

    public void addWorkspaceName(String workspaceName) {
        if (namesByWorkspace.containsKey(workspaceName)) {
            return;
        }
        namesByWorkspace.put(workspaceName, new ArrayList<>());
    }

    /**
     * Checks the key first, so an unknown workspace yields false instead of a
     * NullPointerException.
     */
    public boolean nameExists(String workspaceName, String geoServerName) {
        return namesByWorkspace.containsKey(workspaceName) &&
                namesByWorkspace.get(workspaceName).contains(geoServerName);
    }

    /**
     * Returns the live cached list, so changes by the caller alter the cache; null for an unknown
     * workspace.
     */
    public List<String> getGeoServerNames(String workspaceName) {
        return namesByWorkspace.get(workspaceName);
    }

    /**
     * Creates the workspace key when it is missing, so a name can be added for a workspace never
     * registered.
     */
    public void addGeoServerName(String workspaceName, String geoServerName) {
        if (nameExists(workspaceName, geoServerName)) {
            return;
        }
        addWorkspaceName(workspaceName);
        namesByWorkspace.get(workspaceName).add(geoServerName);
    }

    public void removeGeoServerName(String workspaceName, String geoServerName) {
        if (namesByWorkspace.containsKey(workspaceName)) {
            List<String> names = namesByWorkspace.get(workspaceName);
            // Removes only the first matching occurrence; an absent name leaves the list
            // unchanged.
            names.remove(geoServerName);
            if (names.isEmpty()) {
                namesByWorkspace.remove(workspaceName);
            }
        }
    }

}
