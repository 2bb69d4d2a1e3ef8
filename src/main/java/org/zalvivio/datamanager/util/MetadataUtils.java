/*
 * Static lookup tables are filled once when the class loads and are only read after that. They are
 * keyed by periodicity name, file type token or statistic. The methods build file-name regexes by
 * rewriting the stored pattern text, and pull year and period numbers out of dot-separated file
 * names. They also build and split underscore-separated layer names, and turn a date into a (year,
 * period) pair. isInFuture compares a requested period against that pair for today's date.
 */
package org.zalvivio.datamanager.util;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.threeten.bp.LocalDate;
import org.threeten.bp.temporal.TemporalField;
import org.threeten.bp.temporal.WeekFields;

public class MetadataUtils {
	private static Logger logger = Logger.getLogger(MetadataUtils.class.getName());

	/**
	 * Periods per calendar year for each periodicity; getNumberOfPeriods returns null for any name
	 * not listed here.
	 */
	private static Map<String, Integer> numPeriodsByPeriodicityName;
	private static Map<String, Boolean> rasterFileTypeTokens;
	private static Map<String, Boolean> vectorFileTypeTokens;
	private static Map<String, String> unitsByStatistic;
	private static Map<String, Pattern> regexPatternsByPeriodicityName;
	
	static{
		numPeriodsByPeriodicityName = new ConcurrentHashMap<String, Integer>();
		numPeriodsByPeriodicityName.put("1-sevenday", 52);
		numPeriodsByPeriodicityName.put("1-day", 365);
		numPeriodsByPeriodicityName.put("8-day", 45);
		numPeriodsByPeriodicityName.put("1-fourteenday", 26);
		numPeriodsByPeriodicityName.put("1-pentad", 72);
		numPeriodsByPeriodicityName.put("1-dekad", 36);
		numPeriodsByPeriodicityName.put("1-month", 12);
		numPeriodsByPeriodicityName.put("2-month", 12);
		numPeriodsByPeriodicityName.put("3-month", 12);
		numPeriodsByPeriodicityName.put("1-year", 1);
		
		rasterFileTypeTokens = new ConcurrentHashMap<>();
		rasterFileTypeTokens.put("GeoTIFF", true);
		rasterFileTypeTokens.put("WorldImage", true);
		
		vectorFileTypeTokens = new ConcurrentHashMap<>();
		vectorFileTypeTokens.put("Shapefile", true);
		
		unitsByStatistic = new ConcurrentHashMap<>();
		unitsByStatistic.put("data", "mm");
		unitsByStatistic.put("anom", "mm");
		unitsByStatistic.put("anomaly", "mm");
		unitsByStatistic.put("mean_data", "mm");
		unitsByStatistic.put("median_data", "mm");
		unitsByStatistic.put("z-score", "none");
		
		regexPatternsByPeriodicityName = new ConcurrentHashMap<>();
		// Group 1 is the word-character prefix, group 2 the four-digit year and the later groups
		// the period digits; the ending matches both .tif and .tiff.
		regexPatternsByPeriodicityName.put("1-sevenday", Pattern.compile("^(\\w+)\\.(\\d{4})\\.(\\d{2})\\.tiff?"));
		regexPatternsByPeriodicityName.put("1-day", Pattern.compile("^(\\w+)\\.(\\d{4})\\.(\\d{3})\\.tiff?"));
		regexPatternsByPeriodicityName.put("8-day", Pattern.compile(""));
		regexPatternsByPeriodicityName.put("1-fourteenday", Pattern.compile(""));
		// For pentad and dekad the period field is two month digits plus one digit for the slot
		// within that month, so 032 means month 3, second slot.
		regexPatternsByPeriodicityName.put("1-pentad", Pattern.compile("^(\\w+)\\.(\\d{4})\\.(\\d{2})(\\d)\\.tiff?"));
		regexPatternsByPeriodicityName.put("1-dekad", Pattern.compile("^(\\w+)\\.(\\d{4})\\.(\\d{2})(\\d)\\.tiff?"));
		regexPatternsByPeriodicityName.put("1-month", Pattern.compile("^(\\w+)\\.(\\d{4})\\.(\\d{2})\\.tiff?"));
		// Multi-month files list every month of the span as two digits each, for example 0102 or
		// 010203, and the first pair is the starting month.
		regexPatternsByPeriodicityName.put("2-month", Pattern.compile("^(\\w+)\\.(\\d{4})\\.(\\d{2})(\\d{2})\\.tiff?"));
		regexPatternsByPeriodicityName.put("3-month", Pattern.compile("^(\\w+)\\.(\\d{4})\\.(\\d{2})(\\d{2})(\\d{2})\\.tiff?"));
		regexPatternsByPeriodicityName.put("1-year", Pattern.compile(""));
		
	}
	
	public static Integer getNumberOfPeriods(String periodicityName){
		return numPeriodsByPeriodicityName.get(periodicityName);
	}
	
	public static Pattern getPattern(String periodicityName){
		return regexPatternsByPeriodicityName.get(periodicityName);
	}
	
	/**
	 * The stored text up to and including the backslash before the first dot is replaced by the
	 * prefix as raw regex text, not quoted. Patterns that do not start with that text, such as the
	 * empty ones, come back unchanged.
	 */
	public static Pattern getPattern(String periodicityName, String fileNamePrefix){
		Pattern oldPattern = getPattern(periodicityName);
		if(oldPattern == null)
			return null;
		else
			return Pattern.compile(oldPattern.pattern().replace("^(\\w+)\\", fileNamePrefix));
	}
	
	/**
	 * With mean set, the year group is widened to a year range such as 1981-2010 or 1981_2010;
	 * without it, the prefix pattern is returned as is, null included.
	 */
	public static Pattern getPattern(String periodicityName, String fileNamePrefix, boolean mean){
		Pattern oldPattern = getPattern(periodicityName, fileNamePrefix);
		if(!mean)
			return oldPattern;
		if(oldPattern == null)
			return null;
		else
			return Pattern.compile(oldPattern.pattern().replace("(\\d{4})", "(\\d{4}[_-]\\d{4})"));
	}
	
	/**
	 * Removing the year group and its escaped dot leaves prefix, dot, period digits and extension,
	 * so a name like prefix.05.tif matches with no year.
	 */
	public static Pattern getStmPattern(String periodicityName, String fileNamePrefix){
		Pattern oldPattern = getPattern(periodicityName, fileNamePrefix);
		if(oldPattern == null)
			return null;
		else
			return Pattern.compile(oldPattern.pattern().replace("(\\d{4})\\.", ""));
	}
	
	/**
	 * matches() needs the whole file name to fit the stored pattern without a prefix, so any extra
	 * text after the extension fails.
	 */
	public static boolean fileNameIsValid(String periodicityName, String fileName){
		Matcher m = getPattern(periodicityName).matcher(fileName);
		return m.matches();
	}
	
	/**
	 * The type maps only hold true, so the null check turns any unlisted type name into false.
	 */
	public static boolean isRasterFileType(String typeName){
		Boolean isType = rasterFileTypeTokens.get(typeName);
		return isType == null ? false : isType;
	}
	
	public static boolean isVectorFileType(String typeName){
		Boolean isType = vectorFileTypeTokens.get(typeName);
		return isType == null ? false : isType;
	}
	
	public static String calculateGeoServerName(String dataset, String region, String periodicity, String statistic, String period){
		if(!statistic.equals("stm") && period.length() < 7 || statistic.equals("stm") && period.length() < 2 || statistic.equals("median_data") && period.length() < 12 || statistic.equals("mean_data") && period.length() < 12)
			period = "0" + period;
		String geoServerName = dataset + "_" + region + "_" + periodicity + "-" + (period.length() < 7 ? "0" + period : period) + "_" + unitsByStatistic.get(statistic) + "_" + statistic;
		return geoServerName;
	}
	
	/**
	 * Same padding rule but with only one pass and caller-supplied units; stm statistics also get
	 * a _mean suffix, which parseGeoServerName drops again.
	 */
	public static String calculateGeoServerName(String dataset, String region, String periodicity, String units, String statistic, String period){
		if(!statistic.equals("stm") && period.length() < 7 || statistic.equals("stm") && period.length() < 2 || statistic.equals("median_data") && period.length() < 12 || statistic.equals("mean_data") && period.length() < 12)
			period = "0" + period;
		String geoServerName = dataset + "_" + region + "_" + periodicity + "-" + period + "_" + units + "_" + statistic + (statistic.equals("stm") ? "_mean" : "");
		return geoServerName;
	}
	
	/**
	 * Everything up to the first colon is removed, and the rest is split on underscores, so
	 * dataset and region must not contain any. Example: ds_reg_1-month-01-2020_mm_mean_data gives
	 * workspace ds, region reg, periodicity 1-month, period 01-2020, units mm and statistic
	 * mean_data. A dash-split field of five or more parts keeps a second year, as in 01-1981-2010.
	 */
	public static Map<String, String> parseGeoServerName(String name){
		Map<String, String> retVal = new HashMap<String,String>();
		
		if(name.contains(":"))
			name = name.replaceAll("^.+?:", "");
		
		String [] bits = name.split("_");
		retVal.put("workspace", bits[0]);
		retVal.put("region", bits[1]);
		String [] periodicityAndPeriodBits = bits[2].split("-");
		boolean extraYear = false;
		if(periodicityAndPeriodBits.length >= 5)
			extraYear = true;
		retVal.put("periodicity", periodicityAndPeriodBits[0] + "-" + periodicityAndPeriodBits[1]);
		retVal.put("period", periodicityAndPeriodBits[2] + (periodicityAndPeriodBits.length > 3 ? "-" + periodicityAndPeriodBits[3] : "") + (extraYear ? "-" + periodicityAndPeriodBits[4] : "")); 
		retVal.put("units", bits[3]);
		retVal.put("statistic", bits[4] + (bits.length >= 6 && !bits[4].equals("stm") ? "_" + bits[5] : ""));
		
		return retVal;
	}
	
	/**
	 * The second dot-separated token is split on a dash or underscore, so data.1981-2010.01.tif
	 * gives {1981, 2010}.
	 */
	public static Integer[] meanStartYearAndEndYearFromFileName(String fileName){
		String [] bits = fileName.split("\\.");
		String [] yearStrings = bits[1].split("[-_]");
		return new Integer[] { new Integer(yearStrings[0]), new Integer(yearStrings[1]) };
	}
	
	/**
	 * Takes the second dot-separated token as the year, so data.2020.05.tif gives 2020.
	 */
	public static Integer yearFromFileName(String fileName){
		return new Integer(fileName.split("\\.")[1]);
	}
	
	/**
	 * The period token is the one just before the extension. Dekad example: data.2020.032.tif
	 * gives month 3 and dekad 2, so (3-1)*3+2 = 8. Multi-month periods return their starting
	 * month, and periodicities not listed here return null.
	 */
	public static Integer periodNumberFromFileName(String fileName, String periodicity){
		String [] bits = fileName.split("\\.");
		String periodToken = bits[bits.length - 2];
		switch(periodicity){
			case "1-dekad" :
				return  monthAndDekadToDekad(new Integer(periodToken.substring(0, 2)), new Integer(periodToken.substring(2)));
			case "1-pentad":
				return  monthAndPentadToPentad(new Integer(periodToken.substring(0,2)), new Integer(periodToken.substring(2)));
			case "1-month":
			case "1-sevenday":
			case "1-fourteenday":
			case "1-day":
				return new Integer(periodToken);
			case "2-month":
			case "3-month":
				return new Integer(periodToken.substring(0, 2));
			default : return null;
		}
	}

	/**
	 * The statistic name is the part before the first dot.
	 */
	public static String staisticNameFromFileName(String fileName){
		String [] bits = fileName.split("\\.");
		return bits[0];
	}
	
	/**
	 * Three dekads per month, so month 12 dekad 3 gives 36, the dekad count in
	 * numPeriodsByPeriodicityName.
	 */
	public static Integer monthAndDekadToDekad(Integer month, Integer dekad){
		return (month - 1) * 3 + dekad;
	}
	
	/**
	 * Six pentads per month, so month 12 pentad 6 gives 72.
	 */
	public static Integer monthAndPentadToPentad(Integer month, Integer pentad){
		return (month - 1) * 6 + pentad;
	}
	
	/**
	 * Return the current year and period.
	 * 
	 * @return int[] where ret[0] = calendar year and ret[1] = period (e.g. month/dekad/pentad, etc.)
	 */
	public static int [] getCurrentPeriod(String periodicity){
		// Uses today's date from the system clock in the default time zone.
		return getCurrentPeriod(periodicity, LocalDate.now());
	}
	
	/**
	 * ret[0] starts as the calendar year and is changed only for multi-month spans. A periodicity
	 * not matched below leaves the period at 0.
	 */
	public static int [] getCurrentPeriod(String periodicity, LocalDate localDate){
		int year = localDate.getYear();
		int month = localDate.getMonthValue();
		int day = localDate.getDayOfMonth();
		int [] retVal = new int[2];
		
		retVal[0] = year;
		switch(periodicity){
			case "1-day" : retVal[1] = localDate.getDayOfYear(); break;
			case "1-month" : retVal[1] = month; break;
			// The span is reported by its starting month, ending at the given month. For 3-month,
			// 2021-01-15 moves back two months to 2020-11, giving {2020, 11}.
			case "2-month" : localDate = localDate.minusMonths(1); retVal[0] = localDate.getYear(); retVal[1] = localDate.getMonthValue(); break;
			case "3-month" : localDate = localDate.minusMonths(2); retVal[0] = localDate.getYear(); retVal[1] = localDate.getMonthValue(); break;
			case "1-dekad" :{
				// ceil(day/10) puts days 1-10 in dekad 1; day 31 gives 4, which is capped at 3. So
				// 15 March gives (3-1)*3+2 = 8.
				int monthDekad = (int) Math.ceil(day/10.0);
				monthDekad = monthDekad > 3 ? 3 : monthDekad;
				retVal[1] = (month - 1)*3 + monthDekad;
				break;
			}
			case "1-pentad" : {
				// Day 31 gives ceil(6.2) = 7, which is capped at 6, so the last pentad of a month
				// runs from day 26 to its end.
				int monthPentad = (int) Math.ceil(day/5.0);
				monthPentad = monthPentad > 6 ? 6 : monthPentad;
				retVal[1] = (month - 1)*6 + monthPentad;
				break;
			}
			case "1-sevenday" : {
				retVal[0] = localDate.getYear();
				// The week number follows the JVM's default locale, so results can differ between
				// machines, while ret[0] stays the calendar year.
				TemporalField woy = WeekFields.of(Locale.getDefault()).weekOfWeekBasedYear();
				retVal[1] = localDate.get(woy);
				break;
			}
			case "1-fourteenday" : {
				// Day 365 gives ceil(26.07) = 27, which is capped at 26 to match the period count.
				int fourteenDay = (int) Math.ceil(localDate.getDayOfYear()/14.0);
				retVal[1] = fourteenDay > 26 ? 26 : fourteenDay;
					break;
				}
		}
		
		return retVal;
	}
	
	/**
	 * Return true if you are requesting data for a period that takes place in the future. STM and
	 * non-regular seasons (containing "_") always return false.
	 * 
	 * The season is either a single year ("yyyy") or a range of years ("yyyy-yyyy") for seasons
	 * running across calendar years; period is the period number within the season (month, dekad,
	 * pentad, etc.)
	 * 
	 * @param periodicity, season, period
	 * @return
	 */
	public static boolean isInFuture(String periodicity, String season, int period){
		// We don't have probabilistic STM as yet.
		if(season.contains("stm"))
			return false;
		// Check to see if the season is a regular one as we currently only do 
		// future-filtering on regular seasons.
		if(season.contains("_"))
			return false;
		
		// Calculate the period correctly for customer seasons (because the customer 
		// seasons run across calendar years).
		if(season.contains("-")){
			// A cross-year season such as 2020-2021 is first mapped to a calendar year and period,
			// and then compared.
			int [] naturalPeriodNumber = MetadataUtils.getNaturalPeriodNumber(periodicity, season, period);
			return MetadataUtils.isInFuture(periodicity, naturalPeriodNumber[0], naturalPeriodNumber[1]);
		}
		else
			return MetadataUtils.isInFuture(periodicity, Integer.parseInt(season), period);
	}

	/**
	 * Season periods count from mid-year. Periods up to half the yearly count fall in the first
	 * year, shifted up by half, and later ones fall in the second year, shifted down. For 1-month
	 * and 2020-2021, period 3 gives {2020, 9} and period 8 gives {2021, 2}. Integer division makes
	 * 1-year (1/2 = 0) always pick the second year.
	 */
	public static int [] getNaturalPeriodNumber(String periodicity, String season, int period){
		int [] retVal = new int[2];
		String [] seasonBits = season.split("-");
		
		int numPeriods = getNumberOfPeriods(periodicity);
		
		if(period <= numPeriods/2){
			retVal[0] = Integer.parseInt(seasonBits[0]);
			retVal[1] = period + numPeriods/2;
			return retVal;
		}
		
		retVal[0] = Integer.parseInt(seasonBits[1]);
		retVal[1] = period - numPeriods/2;
		
		return retVal;
	}
	
	/**
	 * The year is compared first and the period only breaks ties, so the current period itself is
	 * not in the future.
	 */
	public static Boolean isInFuture(String periodicity, int year, int period){
	
		int [] currentPeriod = getCurrentPeriod(periodicity);
	
		int currentY = currentPeriod[0];
		int currentP = currentPeriod[1];
		
		if(year > currentY)
			return true;
		else if(year < currentY)
			return false;
		else if(period > currentP)
			return true;
		return false;
		
	}
	
}
