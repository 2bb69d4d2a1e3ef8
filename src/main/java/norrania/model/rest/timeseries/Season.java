/*
 * Holds one season's values as an ordered list of chart points, each a map with "x" set to the
 * period number as text and "y" set to the value, which may be null. addValue appends a point and
 * updates the running minimum and maximum, skipping nulls. getAccumulatedData builds a running-sum
 * copy of the points and, as a side effect, records the accumulated minimum and maximum, so those
 * two getters return null until it has been called. The expected number of periods comes from
 * MetadataUtils for the periodicity string.
 */
package norrania.model.rest.timeseries;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.zalvivio.datamanager.util.MetadataUtils;

public class Season {

    protected List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();

    private String season;

    private String periodicity;

    private Float maxValue = null;

    private Float minValue = null;

    private Float accumulatedMaxValue = null;

    private Float accumulatedMinValue = null;

    public Season() {

    }

    public Season(String season, String periodicity) {
        setSeason(season);
        setPeriodicity(periodicity);
    }

    /**
     * values must hold exactly as many entries as the periodicity has periods; element i becomes
     * period i + 1, so three values give periods "1", "2" and "3".
     */
    public Season(String season, String periodicity, Float[] values) {

        this(season, periodicity);

        int expectedNumberOfPeriods = MetadataUtils
                .getNumberOfPeriods(getPeriodicity());

        if (values.length != expectedNumberOfPeriods) {
            throw new IllegalArgumentException("values array must contain "
                    + expectedNumberOfPeriods + " periods for periodicity "
                    + getPeriodicity());
        }

        for (int i = 0; i < values.length; i++) {
            addValue(i + 1, values[i]);
        }
    }

    /**
     * Add a new data point.
     */
    public void addValue(Integer period, Float value) {

        Map<String, Object> dataPoint = new HashMap<>();
        // The period is stored as a string, the form getAccumulatedData casts it back to.
        dataPoint.put("x", period.toString());
        dataPoint.put("y", value);
        data.add(dataPoint);

        if (value != null) {

            // Null values are kept as points but never touch the bounds, so a season of only nulls
            // leaves both bounds null.
            if (minValue == null || value < minValue) {
                minValue = value;
            }

            if (maxValue == null || value > maxValue) {
                maxValue = value;
            }
        }
    }

    /**
     * Get a list of data points
     */
    public List<Map<String, Object>> getData() {
        return data;
    }

    /**
     * Get the list of accumulated values.
     */
    public List<Map<String, Object>> getAccumulatedData() {

        List<Map<String, Object>> accumulatedData = new ArrayList<>();

        Float previousValue = null;

        // Walks by list position up to the expected period count, relying on points having been
        // added in period order; positions beyond the end of data are skipped through the caught
        // exception.
        for (int i = 0; i < MetadataUtils
                .getNumberOfPeriods(getPeriodicity()).intValue(); i++) {

            Float value = null;
            try {
                value = (Float) data.get(i).get("y");
            } catch (IndexOutOfBoundsException ex) {
                continue;
            }

            String period = (String) data.get(i).get("x");

            // A null value stays null in the output and does not reset the running total, so
            // inputs 1, null, 2 yield 1, null, 3.
            if (previousValue != null && value != null) {
                value = value + previousValue;
            }

            previousValue = value != null ? value : previousValue;

            Map<String, Object> dataPoint = new HashMap<>();
            dataPoint.put("x", period);
            dataPoint.put("y", value);
            accumulatedData.add(dataPoint);

            // The accumulated bounds are only ever widened, never reset, across calls to this
            // method.
            if (value != null && (accumulatedMinValue == null || value < accumulatedMinValue)) {
                accumulatedMinValue = value;
            }

            if (value != null && (accumulatedMaxValue == null || value > accumulatedMaxValue)) {
                accumulatedMaxValue = value;
            }
        }

        return accumulatedData;
    }

    public String getSeason() {
        return season;
    }

    public void setSeason(String season) {
        this.season = season;
    }

    public String getPeriodicity() {
        return periodicity;
    }

    public void setPeriodicity(String periodicity) {
        this.periodicity = periodicity;
    }

    public Float getMaxValue() {
        return maxValue;
    }

    public Float getMinValue() {
        return minValue;
    }

    public Float getAccumulatedMaxValue() {
        return accumulatedMaxValue;
    }

    public Float getAccumulatedMinValue() {
        return accumulatedMinValue;
    }

}
