package com.obdemex.ozitrackconverter;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

// OLE Automation dates: days since 1899-12-30; 25569 is the day of the Unix epoch.
public class OleDates {

	public static Date toDate(double oleDate) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(toMillis(oleDate));
		return calendar.getTime();
	}

	public static long toMillis(double oleDate) {
		// Example: 25570.5 is 1.5 days past the epoch, giving 129600000 ms.
		return Math.round((oleDate - 25569D) * 86400000L);
	}

	public static double fromDate(Date date) {
		Calendar oleBaseCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		oleBaseCal.set(1899, 11, 30, 0, 0, 0);
		// set() leaves the milliseconds at the current time's value.
		oleBaseCal.clear(Calendar.MILLISECOND);
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		return (cal.getTimeInMillis() - oleBaseCal.getTimeInMillis()) / 86400000.0D;
	}
}
