package com.renratro.android.domain;

public class Location {
	public String provider;
	public double latitude;
	public double longitude;
	public float accuracy;
	public double altitude;
	public long timestamp;

	/**
	 * Returns metres between the two points. Altitude is ignored, and other must be non-null.
	 */
	public float distanceTo(Location other) {
		float[] result = new float[1];
		android.location.Location.distanceBetween(latitude, longitude, other.latitude, other.longitude, result);
		return result[0];
	}

	@Override
	public String toString() {
		String s = "{[Provider: " + provider + "]";
		String s2 = "[Latitude: " + latitude + "]";
		String s3 = "[Longitude: " + longitude + "]";
		String s4 = "[Accuracy: " + accuracy + "]";
		String s5 = "[Altitude: " + altitude + "]";
		String s6 = "[Timestamp: " + timestamp + "]}";
		return s+s2+s3+s4+s5+s6;
	}
	
}
