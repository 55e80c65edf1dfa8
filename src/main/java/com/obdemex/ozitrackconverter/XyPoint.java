/*
 * Holds a named, described x/y point; setX and setY parse text and keep the prior value, zero by
 * default, when the text is not a number.
 */
package com.obdemex.ozitrackconverter;

public class XyPoint {
	double x;
	double y;
	String name;
	String description;

	XyPoint() {
		this.x = 0.0D;
		this.y = 0.0D;
		this.name = "";
		this.description = "";
	}
	void validateNumber(String value) {
		try {
			double number = Double.parseDouble(value);
		} catch (NumberFormatException e){}
	}
	void setX(String value) {
		try {
			x = Double.parseDouble(value);
		} catch (NumberFormatException e) {
		}
	}
	void setY(String value) {
		try {
			y = Double.parseDouble(value);
		} catch (NumberFormatException e) {
		}
	}
}
