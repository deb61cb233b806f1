/*
 * Keeps a history of Location records in one binary file in the app's private storage and reads it
 * back in write order. saveLocation appends one record per call, retrieveAllLocations decodes
 * records until the file ends cleanly, and deleteAllLocations removes the file. These three
 * methods are synchronized on the DAO instance, so one instance never reads while it is writing.
 * The order of fields written in saveLocation must match the order read in retrieveAllLocations,
 * or every record after the first decodes wrongly.
 */
package com.renratro.android.dao;

import android.content.Context;

import com.renratro.android.domain.Location;
import com.renratro.android.exception.LocationException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

/**
 * DAO for CRUD operations on locations
 *
 */
public class LocationDao {
	private static final Logger s_logger = LoggerFactory
	        .getLogger(LocationDao.class);
		
	/**
	 * All file access goes through this context, so the history file is resolved inside the app's
	 * own files directory.
	 */
	private final Context f_context;
	
	public LocationDao(Context context) {
		f_context = context;
	}
	
	/**
	 * The single file name shared by every method here.
	 */
	private static final String LOCATION_HISTORY_FILENAME = "location-history";
	
	/**
	 * Returns true only when the file exists and holds at least one byte; it does not check that a
	 * full record can be read, and it is not synchronized with the writers.
	 */
	public boolean haveLocationData() {
		boolean retVal = false;
		File f = f_context.getFileStreamPath(LOCATION_HISTORY_FILENAME);
		if(f.exists()) {
			if(f.length() > 0) {
				retVal = true;
			}
		}
		
		return retVal;
	}
	
	public synchronized void saveLocation(Location location) throws LocationException {
		FileOutputStream fos = null;
		DataOutputStream dos = null;
		try {
			// MODE_APPEND keeps earlier records, so each call adds one record to the end instead
			// of replacing the history.
			fos = f_context.openFileOutput(LOCATION_HISTORY_FILENAME, Context.MODE_APPEND);
		} catch (FileNotFoundException e) {
			throw new LocationException("Failed to open: " + LOCATION_HISTORY_FILENAME, e);
		}
		if(null == fos) {
			throw new LocationException("FOS is null");
		}

		dos = new DataOutputStream(fos);
		
		String provider = location.provider;
		double latitude = location.latitude;
		double longitude = location.longitude;
		float acc = location.accuracy;
		double alt = location.altitude;
		// The stored time is the moment of saving; the timestamp already on the passed Location is
		// not written.
		long time = System.currentTimeMillis();
		
		s_logger.debug("Saving Location: " +
			"[PROVIDER: " + provider + "]" +
			"[LAT: " + latitude + "]" +
		    "[LONG: " + longitude + "]" + 
		    "[ACC: " + acc + "]" + 
		    "[ALT: " + alt + "]" +
		    "[Time: " + time + "]");
		// Record layout: writeUTF stores a 2-byte length plus the provider text, then 8+8+4+8+8 =
		// 36 bytes of numbers; for provider "gps" one record is 2+3+36 = 41 bytes.
		try {
			dos.writeUTF(provider);
			dos.writeDouble(latitude);
			dos.writeDouble(longitude);
			dos.writeFloat(acc);
			dos.writeDouble(alt);
			dos.writeLong(time);
			dos.flush();
		} catch (IOException e) {
			throw new LocationException("Failed to save location info", e);
		} finally {
			try {
				fos.close();
				dos.close();
			} catch(IOException ioe) {
				s_logger.warn("Failed to close outputstreams", ioe);
			}
		}
	}
	
	public synchronized List<Location> retrieveAllLocations() throws LocationException {
		// Checking the file list first means a missing file yields an empty list instead of a
		// FileNotFoundException.
		String fileNames[] = f_context.fileList();
		boolean locationFileExists = false;
		for(String fileName : fileNames) {
			if(fileName.equals(LOCATION_HISTORY_FILENAME)) {
				locationFileExists = true;
				break;
			}
		}
		
		List<Location> retVal = new ArrayList<Location>();
		if(true == locationFileExists) {
			FileInputStream fis = null;
			try {
				fis = f_context.openFileInput(LOCATION_HISTORY_FILENAME);
			} catch(FileNotFoundException fnfe) {
				throw new LocationException("Failed to open: " + LOCATION_HISTORY_FILENAME, fnfe);
			}
	
			DataInputStream dis = new DataInputStream(fis);
			String provider = null;
			double latitude = 0.0;
			double longitude = 0.0;
			float accuracy = 0.0f;
			double altitude = 0.0;
			long time = 0;
			
			try {
			// The loop ends only through the break at an EOF on readUTF. An EOF inside a later
			// field is an IOException and is rethrown as LocationException, so a truncated last
			// record fails the whole read and returns no records.
			while(true) {
				try {
					// The order here cannot change.  It's -very- important.
					// Only running out of data at the start of a record ends the list.
					try {
						provider = dis.readUTF();
					} catch (EOFException eofe) {
						s_logger.debug("No more locations");
						break;
					}
					latitude = dis.readDouble();
					longitude = dis.readDouble();
					accuracy = dis.readFloat();
					altitude = dis.readDouble();
					time = dis.readLong();
					
				} catch (IOException e) {
					throw new LocationException("Failed to read location", e);
				}
				
				s_logger.debug("Retrieved Location: " +
						"[LAT: " + latitude + "]" +
					    "[LONG: " + longitude + "]" + 
					    "[ACC: " + accuracy + "]" + 
					    "[ALT: " + altitude + "]" +
					    "[Time: " + time + "]");
				
				// The timestamp set here is the save time read from the file, not a time from the
				// original fix.
				Location loc = new Location();
				loc.provider = provider;
				loc.latitude = latitude;
				loc.longitude = longitude;
				loc.accuracy = accuracy;
				loc.altitude = altitude;
				loc.timestamp = time;
				retVal.add(loc);
			}
			} finally {
				// Runs on a normal end and when a LocationException is thrown; closing the
				// DataInputStream also closes the wrapped FileInputStream.
				try {
					dis.close();
				} catch(IOException ioe) {
					s_logger.warn("Failed to close inputstream", ioe);
				}
			}
		} else {
			s_logger.info("File does not exist: " + LOCATION_HISTORY_FILENAME);
		}
		
		return retVal;
	}
	
	public synchronized void deleteAllLocations() throws LocationException {
		// The boolean result of deleteFile is ignored, so calling this when no file exists returns
		// normally without an exception.
		f_context.deleteFile(LOCATION_HISTORY_FILENAME);
	}
}
