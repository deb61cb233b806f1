/*
 * A mutable location record with public fields, filled directly by callers such as LocationDao.
 * distanceTo measures distance with Android's distanceBetween, using latitude and longitude only.
 */
package com.renratro.android.domain;

public class Location {
	public String provider;
	public double latitude;
	public double longitude;
	public float accuracy;
	public double altitude;
	public long timestamp;

	public float distanceTo(Location other) {
		// distanceBetween writes the distance in meters to result[0]; a one-element array skips
		// the bearing values it adds to longer arrays.
		float[] result = new float[1];
		android.location.Location.distanceBetween(latitude, longitude, other.latitude, other.longitude, result);
		return result[0];
	}

	@Override
	public String toString() {
		// Example output: {[Provider: gps][Latitude: 1.0][Longitude: 2.0][Accuracy: 5.0][Altitude:
		// 0.0][Timestamp: 0]}.
		String providerPart = "{[Provider: " + provider + "]";
		String latitudePart = "[Latitude: " + latitude + "]";
		String longitudePart = "[Longitude: " + longitude + "]";
		String accuracyPart = "[Accuracy: " + accuracy + "]";
		String altitudePart = "[Altitude: " + altitude + "]";
		String timestampPart = "[Timestamp: " + timestamp + "]}";
		return providerPart+latitudePart+longitudePart+accuracyPart+altitudePart+timestampPart;
	}
	
}
