/*
 * Holds one named statistic for serialization with Jackson: its periodic coverages plus start,
 * end, mean start and mean end positions, each a map from a period name or "year" to a number. The
 * convenience setters build a fresh map and replace the stored one rather than editing it, so
 * whatever start or end was held before is dropped entirely.
 */
package norrania.model.rest.dataset;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Statistic {

    private String name;

    /**
     * NON_EMPTY leaves the key out of the JSON when the list is empty, or when it is null after
     * setPeriodicCoverages(null).
     */
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private List<PeriodicCoverage> periodicCoverages = new ArrayList<>();

    /**
     * Not annotated and initialized empty, so an unset start is written as an empty object rather
     * than left out; end behaves the same way.
     */
    private Map<String, Integer> start = new HashMap<>();

    private Map<String, Integer> end = new HashMap<>();

    /**
     * Stays null until a mean setter runs, and NON_EMPTY then drops it from the output; meanend
     * works likewise.
     */
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private Map<String, Integer> meanstart;

    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private Map<String, Integer> meanend;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<PeriodicCoverage> getPeriodicCoverages() {
        return periodicCoverages;
    }

    public void setPeriodicCoverages(List<PeriodicCoverage> periodicCoverages) {
        this.periodicCoverages = periodicCoverages;
    }

    public void addPeriodicCoverage(PeriodicCoverage restPeriodicCoverage) {
        periodicCoverages.add(restPeriodicCoverage);
    }

    public void removePeriodicCoverage(PeriodicCoverage periodicCoverage) {
        periodicCoverages.remove(periodicCoverage);
    }

    public Map<String, Integer> getStart() {
        return start;
    }

    public void setStart(Map<String, Integer> start) {
        this.start = start;
    }

    /**
     * Builds a two-key map, for example ("month", 3, y) gives {"month": 3, "year": y}; a
     * periodName of "year" is overwritten by the year value, leaving a single key.
     */
    public void setStart(String periodName, Integer period, Integer year) {

        Map<String, Integer> map = new HashMap<String, Integer>();
        map.put(periodName, period);
        map.put("year", year);

        setStart(map);
    }

    public Map<String, Integer> getEnd() {
        return end;
    }

    public void setEnd(Map<String, Integer> end) {
        this.end = end;
    }

    public void setEnd(String periodName, Integer period, Integer year) {

        Map<String, Integer> map = new HashMap<String, Integer>();
        map.put(periodName, period);
        map.put("year", year);

        setEnd(map);
    }

    public Map<String, Integer> getMeanstart() {
        return meanstart;
    }

    public void setMeanstart(Map<String, Integer> meanstart) {
        this.meanstart = meanstart;
    }

    /**
     * Only the year is recorded for the mean start, with no period entry beside it.
     */
    public void setMeanStart(Integer year) {
        Map<String, Integer> map = new HashMap<String, Integer>();
        map.put("year", year);

        setMeanstart(map);
    }

    public Map<String, Integer> getMeanend() {
        return meanend;
    }

    public void setMeanend(Map<String, Integer> meanend) {
        this.meanend = meanend;
    }

    public void setMeanEnd(Integer year) {
        Map<String, Integer> map = new HashMap<String, Integer>();
        map.put("year", year);

        setMeanend(map);
    }

}
