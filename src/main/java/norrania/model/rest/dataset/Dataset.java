/*
 * Transfer object for a dataset as served over REST: its identifiers, workspace and data type, and
 * a tree of regions, each holding periodicities that in turn hold statistics. Regions are only
 * appended through addRegion, and the getter hands out the live list.
 */
package norrania.model.rest.dataset;

import norrania.model.DataType;

import java.util.ArrayList;
import java.util.List;

public class Dataset {

    private String id;

    private String name;

    private String shortName;

    private String workspace;

    private DataType dataType;

    /**
     * Starts empty so addRegion and serialization never meet null; null and duplicate regions are
     * not rejected.
     */
    private List<Region> regions = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getShortName() {
        return shortName;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    public String getWorkspace() {
        return workspace;
    }

    public void setWorkspace(String workspace) {
        this.workspace = workspace;
    }

    public DataType getDataType() {
        return dataType;
    }

    public void setDataType(DataType dataType) {
        this.dataType = dataType;
    }

    public List<Region> getRegions() {
        return regions;
    }

    public void addRegion(Region region) {
        regions.add(region);
    }
}
