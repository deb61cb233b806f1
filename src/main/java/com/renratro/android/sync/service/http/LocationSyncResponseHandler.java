package com.renratro.android.sync.service.http;

import com.renratro.android.sync.exception.SyncException;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Returns the server's error as a value instead of throwing it. A null result covers both success
 * and an unparseable body.
 */
public class LocationSyncResponseHandler implements ResponseHandler<Exception>
{

	@Override
	public Exception handleResponse(HttpResponse response)
			throws ClientProtocolException, IOException
	{

		try
		{
			final XmlPullParserFactory factory = XmlPullParserFactory
					.newInstance();
			final XmlPullParser xpp = factory.newPullParser();

			xpp.setInput(response.getEntity().getContent(), null);

			xpp.nextTag();

			// Skips any number of empty <processing/> elements the server sends before <asyncml>.
			// Each must have no content.
			while (xpp.getName().equals("processing"))
			{
				xpp.require(XmlPullParser.START_TAG, null, "processing");
				xpp.nextTag();
				xpp.require(XmlPullParser.END_TAG, null, "processing");
				xpp.nextTag();
			}

			xpp.require(XmlPullParser.START_TAG, null, "asyncml");

			xpp.nextTag();

			// Only the first child of <asyncml> is checked for an error.
			if (xpp.getName().equals("error"))
			{
				String message = xpp.getAttributeValue(null, "message");
				String operation = xpp.getAttributeValue(null, "operation");

				return new SyncException(message, "2", message, operation);

			}

		}
		catch (XmlPullParserException e)
		{
			// Parse failures are swallowed, so the caller sees the same null as on success.
			e.printStackTrace();
		}
		return null;
	}
}
