/*
 * Holds one track point's position, elevation, deletion flag, segment marker and time; each string
 * setter parses its text and keeps the previous value when parsing fails.
 */
package com.obdemex.ozitrackconverter;

import java.util.Date;

public class TrackPoint {
	double latitude;
	double longitude;
	double elevation;
	boolean deleted;
	int segmentStart;
	/**
	 * Stays null until setTime parses a number.
	 */
	Date time;

	TrackPoint() {
		this.latitude = 0.0D;
		this.longitude = 0.0D;
		this.elevation = 0.0D;
		this.deleted = false;
		this.segmentStart = 0;
		this.time = null;
	}

	void setElevation(String value) {
        try {
            elevation = Double.parseDouble(value);
        } catch (NumberFormatException e){}
	}

	void setLatitude(String value) {
        try {
            latitude = Double.parseDouble(value);
        } catch (NumberFormatException e){}
	}

	void setLongitude(String value) {
		try {
			longitude = Double.parseDouble(value);
		} catch (NumberFormatException e) {
		}
	}

	/**
	 * The text is an OLE Automation day count, so 25570.5 gives 1.5 days, or 129600000 ms, after
	 * the Unix epoch.
	 */
	void setTime(String value) {
		try {
			double oleUTCTime = Double.parseDouble(value);
			time = OleDates.toDate(oleUTCTime);
		} catch (NumberFormatException e) {
		}
	}
}
