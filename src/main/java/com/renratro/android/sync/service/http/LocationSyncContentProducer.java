package com.renratro.android.sync.service.http;

import android.content.Context;

import com.renratro.android.dao.LocationDao;
import com.renratro.android.domain.Location;
import com.renratro.android.exception.LocationException;

import java.io.IOException;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

import org.apache.http.entity.ContentProducer;

/**
 * Wraps location records in asyncml/request/sync. It sends either the single current location or
 * every stored location.
 */
public class LocationSyncContentProducer implements ContentProducer,
		ProtocolConstants
{
	private static final Logger s_logger = LoggerFactory
			.getLogger(LocationSyncContentProducer.class);
	private final Context f_context;
	private final Location f_currentLocation;
	private static final int DAY_CHECK = 17;
	private static final String LOCATION_TAG_TEMPLATE = "<location xmlns=\"http://location.android.sync.example\" "
			+ "provider=\"{0}\" "
			+ "latitude=\"{1}\" "
			+ "longitude=\"{2}\" "
			+ "altitude=\"{3}\" "
			+ "accuracy=\"{4}\" "
			+ "timestamp=\"{5}\" />";

	public LocationSyncContentProducer(Context context,
			Location currentLocation)
	{
		f_context = context;
		f_currentLocation = currentLocation;
	}

	@Override
	public void writeTo(OutputStream os) throws IOException
	{
		os.write(TAG_ASYNCML);
		os.write(TAG_REQUEST);
		os.write(TAG_SYNC);

		List<Location> list = null;

		// first check to see if only current location should be sent
		if (f_currentLocation != null)
		{
			list = new ArrayList<Location>();
			list.add(f_currentLocation);
		}
		else
		{
			LocationDao dao = new LocationDao(f_context);

			try
			{
				list = dao.retrieveAllLocations();
			}
			catch (LocationException e)
			{
				s_logger.error("Failed to retrieve locations", e);
			}
		}

		if (list != null)
		{
			for (Location loc : list)
			{
				String provider = loc.provider;
				// FORMAT_DEGREES gives plain decimal degrees, for example "-122.08".
				String latitude = android.location.Location.convert(
						loc.latitude, android.location.Location.FORMAT_DEGREES);
				String longitude = android.location.Location.convert(
						loc.longitude, android.location.Location.FORMAT_DEGREES);
				String altitude = Double.toString(loc.altitude);
				String accuracy = Float.toString(loc.accuracy);
				String timestamp = Long.toString(loc.timestamp);

				os.write(TAG_RECORD_LOCATION);
				os.write(CDATA);

				// Every argument is already a String, so MessageFormat applies no locale number
				// grouping to these values.
				String locTag = MessageFormat.format(LOCATION_TAG_TEMPLATE,
						provider, latitude, longitude, altitude, accuracy,
						timestamp);

				s_logger.debug("Created LocationTag: " + locTag);

				os.write(locTag.getBytes());

				os.write(CDATA_END);
				os.write(TAG_RECORD_LOCATION_END);

				// An out-of-range timestamp is only logged. The record has already been written.
				if (locationTimeStampNotInRange(loc.timestamp))
				{
					s_logger
							.error("Error (Wrong Location Timestamp):Location Timestamp is wrong,"
									+ " timestamp is "
									+ loc.timestamp
									+ ", "
									+ "Current Timestamp is "
									+ System.currentTimeMillis());
				}
			}
		}

		os.write(TAG_SYNC_END);
		os.write(TAG_REQUEST_END);
		os.write(TAG_ASYNCML_END);
		os.flush();
		// Closes the caller's stream as well, so nothing can be appended after this call.
		os.close();
	}

	/**
	 * True when the timestamp falls outside a window of 17 days either side of now. If now is day
	 * 30, the window is day 13 to day 47, and both ends count as in range.
	 */
	boolean locationTimeStampNotInRange(long locTimeStamp)
	{
		Calendar cal = Calendar.getInstance();
		Date curdate = new Date(System.currentTimeMillis());

		cal.setTime(curdate);
		cal.add(Calendar.DATE, -DAY_CHECK);
		Date starttime = cal.getTime();
		cal.add(Calendar.DATE, DAY_CHECK * 2);
		Date endtime = cal.getTime();
		Date locTime = new Date(locTimeStamp);

		return (locTime.before(starttime) || locTime.after(endtime));

	}
}
