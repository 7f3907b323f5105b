/*
 * Wraps android.media.ExifInterface for one image file. It reads GPS coordinates as signed decimal
 * degrees, the DATETIME tag as a Date, and a custom comment attribute. The constructor opens the
 * file's EXIF data and throws IOException when that fails, so every getter works on an already
 * loaded interface. setComment only changes the attribute held by the wrapper; nothing in this
 * class writes it back to the file.
 */
package com.lorvador.util;

import android.media.ExifInterface;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ExifUtility {
	public static String TAG_COMMENT = "PHOTOREPO_COMMENT";
	public static String TAG_UPLOADED_FLAG = "PHOTOREPO_UPLOADED_FLAG";
	private ExifInterface exifIf;
	private String filePath;
	SimpleDateFormat sdf;

	public ExifUtility(String filePath) throws IOException {
		this.filePath = filePath;
		
		this.exifIf = new ExifInterface(this.filePath);
		sdf = new SimpleDateFormat("yyyy:MM:dd hh:mm:ss");
	}
	
	public void setComment(String strComment) {

		this.exifIf.setAttribute(TAG_COMMENT, strComment);

	}
	
	public String getComment() {
		String comData = this.exifIf.getAttribute(TAG_COMMENT);

		// A missing comment attribute is returned as "" rather than null.
		if (comData == null) {
			comData = "";
		}
		return comData;
	}
	public Double getLongitude() {
		if (hasExif()) {
			String longitude = this.exifIf.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
			String longitudeRef = this.exifIf.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF);
			// The result is null when the GPS tag is absent or empty. A missing reference tag is
			// still accepted by pos2double.
			if (longitude == null || longitude.length() == 0) {
				return null;
			}
			double nLongitude = pos2double(longitude, longitudeRef);
			return nLongitude;

		} else {
			return null;
		}
	}
	
	public Double getLatitude() {
		if (hasExif()) {
			String latitude = this.exifIf.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
			String latitudeRef = this.exifIf.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF);
			if (latitude == null || latitude.length() == 0) {
				return null;
			}
			double nLatitude = pos2double(latitude, latitudeRef);
			return nLatitude;
		} else {
			return null;
		}
	}
	
	/**
	 * Returns null when the DATETIME text is missing or does not match the pattern.
	 */
	public Date getDateTime() {
		String dateTime = this.exifIf.getAttribute(ExifInterface.TAG_DATETIME);
		if (dateTime == null) {
			return null;
		}
		try {
			// A text that does not match the pattern ends up in the catch below and gives null.
			return sdf.parse(dateTime);
		} catch (ParseException e) {
			e.printStackTrace();
			return null;
		}

	}
	
	/**
	 * Converts EXIF rational triples to degrees: each "num/den" part is divided and weighted 1,
	 * 1/60 and 1/3600 in turn. For example, "35/1,46/1,5838/100" gives 35 + 46/60 + 58.38/3600 ≈
	 * 35.782883, and a ref of "S" makes it -35.782883. A part without "/" or a non-numeric part
	 * throws.
	 */
	public double pos2double(String pos, String posRef) {

		String[] split = pos.split(",");
		double result = 0;
		double digit = 1.0;
		for (int i = 0; i < split.length; i++) {
			String[] split2 = split[i].split("/");
			result += Double.parseDouble(split2[0]) / Double.parseDouble(split2[1]) * digit;
			digit /= 60;
		}
		// A missing reference counts as N or E.
		if ("S".equals(posRef) || "W".equals(posRef)) {
			result = -result;
		}
		return result;
	}
	
	public boolean hasExif() {
		boolean ret = false;
		if (exifIf != null) {
			ret = true;
		}
		return ret;
	}
}
