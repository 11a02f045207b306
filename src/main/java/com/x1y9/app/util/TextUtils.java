/*
 * Lenient integer parsing that trims the input and returns a default on null or bad input, plus a
 * check for blank strings.
 */
package com.x1y9.app.util;

public class TextUtils {

	public static int parseInt(Object value){
		return parseIntOrDefault(value, 0);
	}

	public static int parseIntOrDefault(Object value, int defaultValue){
		int i;
		try{
			// Null input throws here and is caught, so it also yields the default.
			i = Integer.parseInt(value.toString().trim());
		}
		catch (Exception e){
			i = defaultValue;
		}
		return i;
	}

	public static boolean isBlank(String s){
		return s==null || s.trim().length()==0;
	}
}
