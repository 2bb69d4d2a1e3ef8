/*
 * A region within a dataset, with its id, name and periodicities; the list starts empty, grows
 * only through addPeriodicity and is returned live.
 */
package norrania.model.rest.dataset;

import java.util.ArrayList;
import java.util.List;

public class Region {

    private String id;

    private String name;

    private List<Periodicity> periodicities = new ArrayList<>();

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

    public List<Periodicity> getPeriodicities() {
        return periodicities;
    }

    public void addPeriodicity(Periodicity periodicity) {
        periodicities.add(periodicity);
    }
}
