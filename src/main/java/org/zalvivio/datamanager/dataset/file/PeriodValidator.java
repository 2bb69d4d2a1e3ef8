package org.zalvivio.datamanager.dataset.file;

import org.apache.commons.lang3.StringUtils;
import org.zalvivio.datamanager.util.MetadataUtils;

public class PeriodValidator {
	
	/**
	 * Validate a period according to the periodicity. The period is expected as a range of
	 * two numbers separated by a dash; the first number must lie within the number of periods
	 * defined for the periodicity.
	 * 
	 * @param periodicityName
	 * @param periodNumber expected in the form periodNumber1-periodNumber2
	 * 
	 * @return true for a valid period as defined above, false - otherwise
	 */
	public static boolean isValid(String periodicityName, String periodNumber){
		if(StringUtils.isEmpty(periodicityName) || StringUtils.isEmpty(periodNumber))
			return false;
		
		String [] periodBits = periodNumber.split("\\-");
	
		if(periodBits.length != 2) {
			return false;
		}
		
		Integer firstPeriodNumber;
		try{
			firstPeriodNumber = Integer.parseInt(periodBits[0]);
		}catch(NumberFormatException nfe){
			return false;
		}
		
		try{
			Integer.parseInt(periodBits[1]);
		}catch(NumberFormatException nfe){
			return false;
		}
		
		Integer numberOfPeriods = MetadataUtils.getNumberOfPeriods(periodicityName);
		if(numberOfPeriods == null) {
			return false;	
		}
	
		return firstPeriodNumber > 0  && firstPeriodNumber <= numberOfPeriods;
	}
}
