/*
 * Formats the moment captured when the object was created, either as a readable time and day
 * string or as a digits-only file name.
 */
package com.ralrevex.fingerpaintfree;

import java.util.Calendar;

public class GetCurrentDate {
	
	/**
	 * Read once at construction, so repeated calls on one instance return the same time.
	 */
	Calendar cal = Calendar.getInstance();
	
	public String getCurrentDate () {
		Integer year = cal.get(Calendar.YEAR);
		Integer month = cal.get(Calendar.MONTH)+1;
		Integer date = cal.get(Calendar.DATE);
		Integer hour = cal.get(Calendar.HOUR_OF_DAY);
		Integer min = cal.get(Calendar.MINUTE);
		
		// Hour, minute, day and month are zero-padded to two digits, so 9 hours and 5 minutes
		// appear as "09:05".
		String curDate = ((hour.toString().length() == 1) ? "0"+hour.toString() : hour.toString())+":"+((min.toString().length() == 1) ? "0"+min.toString() : min.toString())+" "
				+((date.toString().length() == 1) ? "0"+date.toString() : date.toString())+"."+((month.toString().length() == 1) ? "0"+month.toString() : month.toString())
				+"."+year.toString();
		
		return curDate;
	}
	
	public String getFileName () {
		Integer year = cal.get(Calendar.YEAR);
		Integer month = cal.get(Calendar.MONTH)+1;
		Integer date = cal.get(Calendar.DATE);
		Integer hour = cal.get(Calendar.HOUR_OF_DAY);
		Integer min = cal.get(Calendar.MINUTE);
		Integer sec = cal.get(Calendar.SECOND);
		
		// Fields are joined without padding or separators, seconds first and year last.
		String fileName = sec.toString()+min.toString()+hour.toString()+date.toString()+month.toString()+year.toString();
				
		
		return fileName;
	}

}
