/*
 * Collects the seasons of a time series and turns them into one JSON object with Gson. Each min
 * and max getter scans the bounds that the seasons keep themselves. toJson assembles a map holding
 * the optional "seasons" names, a "time_series" block of per-season points with overall bounds,
 * and an optional "accumulated" block. It then merges in keys parsed from the custom metadata JSON
 * string and pretty-prints the result with nulls kept.
 */
package norrania.model.rest.timeseries;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TimeSeriesData {

    private List<Season> seasons = new ArrayList<>();

    private List<String> availableSeasonNames = new ArrayList<>();

    private String rasterDatasetCustomMeta;

    public void addSeason(Season season) {
        seasons.add(season);
    }

    public void addAvailableSeasonName(String name) {
        availableSeasonNames.add(name);
    }

    /**
     * Get a list of available season names.
     */
    public List<String> getAvailableSeasonNames() {
        return availableSeasonNames;
    }

    /**
     * Get the minimum value over all seasons
     */
    public Float getMinValue() {

        Float minValue = null;

        // A null bound from a season is skipped unless no bound has been found yet; if every
        // season has a null bound, or there are no seasons, the result is null.
        for (Season season : seasons) {
            Float seasonMinValue = season.getMinValue();
            if (minValue == null || (seasonMinValue != null && seasonMinValue < minValue)) {
                minValue = seasonMinValue;
            }
        }

        return minValue;
    }

    /**
     * Get the maximum value over all seasons
     */
    public Float getMaxValue() {

        Float maxValue = null;

        for (Season season : seasons) {
            Float seasonMaxValue = season.getMaxValue();
            if (maxValue == null || (seasonMaxValue != null && seasonMaxValue > maxValue)) {
                maxValue = seasonMaxValue;
            }
        }

        return maxValue;
    }

    /**
     * Get the maximum accumulated value over all seasons
     */
    public Float getAccumulatedMaxValue() {

        Float maxValue = null;

        // Reads the bounds each season records in getAccumulatedData, so a season whose
        // accumulated data has not been built contributes nothing here.
        for (Season season : seasons) {
            Float seasonMaxValue = season.getAccumulatedMaxValue();
            if (maxValue == null || (seasonMaxValue != null && seasonMaxValue > maxValue)) {
                maxValue = seasonMaxValue;
            }
        }

        return maxValue;
    }

    /**
     * Get the minimum accumulated value over all seasons.
     */
    public Float getAccumulatedMinValue() {

        Float minValue = null;

        for (Season season : seasons) {
            Float seasonMinValue = season.getAccumulatedMinValue();
            if (minValue == null || (seasonMinValue != null && seasonMinValue < minValue)) {
                minValue = seasonMinValue;
            }
        }

        return minValue;
    }

    /**
     * Get the list of data seasons
     */
    public List<Season> getSeasons() {
        return seasons;
    }

    /**
     * Get the custom meta.
     */
    public String getRasterDatasetCustomMeta() {
        return rasterDatasetCustomMeta;
    }

    /**
     * Set custom meta.
     */
    public void setRasterDatasetCustomMeta(String rasterDatasetCustomMeta) {
        this.rasterDatasetCustomMeta = rasterDatasetCustomMeta;
    }

    public String toJson() {
        // Defaults to no accumulated block and the time series included.
        return toJson(false, false);
    }

    public String toJson(boolean includeAccumulated) {
        return toJson(includeAccumulated, false);
    }

    public String toJson(boolean includeAccumulated, boolean excludeTimeSeries) {

        String jsonString = "";

        Map<String, Object> dataMap = new HashMap<String, Object>();

        // The key is left out when no names were added, rather than written as an empty list.
        if (!availableSeasonNames.isEmpty()) {
        	dataMap.put("seasons", availableSeasonNames);
        }

        // Created outside the branch so the season loop below can fill it either way; when
        // excludeTimeSeries is true it is filled but never placed in dataMap.
        Map<String, Object> timeSeriesValuesMap = new HashMap<>();
        if (!excludeTimeSeries) {
        	Map<String, Object> timeSeriesMap = new HashMap<>();
        	dataMap.put("time_series", timeSeriesMap);
        	timeSeriesMap.put("minValue", getMinValue());
        	timeSeriesMap.put("maxValue", getMaxValue());
        	// The map is added before it is filled; the loop below writes into the same object, so
        	// the output still carries the points.
        	timeSeriesMap.put("values", timeSeriesValuesMap);
        }

        for (Season season : seasons) {
            // Keys are season names, so two seasons with the same name leave only the later one's
            // points.
            timeSeriesValuesMap.put(season.getSeason(), season.getData());
        }

        if (includeAccumulated) {
            Map<String, Object> accumulatedMap = new HashMap<String, Object>();
            dataMap.put("accumulated", accumulatedMap);

            Map<String, Object> accumulatedValuesMap = new HashMap<>();
            accumulatedMap.put("values", accumulatedValuesMap);

            for (Season season : seasons) {
                accumulatedValuesMap.put(season.getSeason(),
                        season.getAccumulatedData());
            }

            // Must come after the loop above, because getAccumulatedData is what sets each
            // season's accumulated bounds; read any earlier they would be null.
            accumulatedMap.put("minValue", getAccumulatedMinValue());
            accumulatedMap.put("maxValue", getAccumulatedMaxValue());
        }

        // serializeNulls keeps null points and bounds as explicit nulls, and
        // serializeSpecialFloatingPointValues lets NaN and infinite floats be written instead of
        // making Gson throw.
        Gson gson = new GsonBuilder().setPrettyPrinting().serializeNulls()
                .serializeSpecialFloatingPointValues().create();

        if (rasterDatasetCustomMeta != null) {

            Type type = new TypeToken<Map<String, String>>() {
            }.getType();
            // The custom meta must be a JSON object whose values can be read as strings; its keys
            // are merged last, so a key named "seasons", "time_series" or "accumulated" replaces
            // the block built above.
            Map<String, String> customMeta = gson.fromJson(
                    rasterDatasetCustomMeta, type);
            dataMap.putAll(customMeta);
        }

        jsonString = gson.toJson(dataMap);

        return jsonString;
    }

}
