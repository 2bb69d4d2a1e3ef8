/*
 * One level of the dataset, region, periodicity tree: a named periodicity whose statistics list
 * starts empty and is only appended to.
 */
package norrania.model.rest.dataset;

import java.util.ArrayList;
import java.util.List;

public class Periodicity {

    private String name;

    private List<Statistic> statistics = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<Statistic> getStatistics() {
        return statistics;
    }

    public void addStatistic(Statistic statistic) {
        statistics.add(statistic);
    }
}
