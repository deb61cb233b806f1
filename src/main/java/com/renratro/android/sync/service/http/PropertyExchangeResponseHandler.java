package com.renratro.android.sync.service.http;

import android.content.SharedPreferences;

import com.renratro.android.sync.exception.PropertyExchangeException;
import com.renratro.android.util.LoggerUtil;

import java.io.IOException;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Handles the response and returns if there is an error.
 * This returns null if there is no exception.
 */
public class PropertyExchangeResponseHandler implements ResponseHandler<PropertyExchangeException> {

	private static final Logger s_logger = LoggerFactory.getLogger(PropertyExchangeResponseHandler.class);
	
	private final SharedPreferences.Editor f_editor;
	
	public PropertyExchangeResponseHandler(final SharedPreferences.Editor editor) {
		f_editor = editor;
	}
	
	/**
	 * Returns null on success and the server-reported error as a value instead of throwing it. XML
	 * and stream-state failures become ClientProtocolException, so the HTTP client treats them as
	 * protocol errors.
	 */
	public PropertyExchangeException handleResponse(final HttpResponse httpResponse) throws ClientProtocolException, IOException {
		PropertyExchangeException retVal = null;		
		// parse the response
		try {
			_handleResponse(httpResponse);
		} catch (XmlPullParserException e) {
			throw new ClientProtocolException(e);
		} catch (IllegalStateException e) {
			throw new ClientProtocolException(e);
		} catch (PropertyExchangeException e) {
			retVal = e;
		}
		
		return retVal;
	}
	
	private void _handleResponse(final HttpResponse httpResponse) throws XmlPullParserException, IllegalStateException, IOException, PropertyExchangeException {
		XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
		parser.setInput(httpResponse.getEntity().getContent(), null);

		// Any number of leading empty "processing" elements are skipped before the asyncml root is
		// required.
		parser.nextTag();
		// check for processing information, which is currently ignored.
		while (parser.getName().equals("processing")) {
			parser.require(XmlPullParser.START_TAG, null, "processing");
			parser.nextTag();
			parser.require(XmlPullParser.END_TAG, null, "processing");
			parser.nextTag();
		}
		
		parser.require(XmlPullParser.START_TAG, null, "asyncml");
		parser.nextTag();
		
		// check for error
		if (parser.getName().equals("error")) {
			final String errorMessage = parser.getAttributeValue(null, "message");
			final String operation = parser.getAttributeValue(null, "operation");
			throw new PropertyExchangeException(errorMessage, "2", errorMessage, operation);
		}
		
		parser.require(XmlPullParser.START_TAG, null, "response");
		parser.nextTag();

		while (parser.getName().equals("property")) {
			final String propertyName = parser.getAttributeValue(null, "name");
			final String propertyValue = parser.getAttributeValue(null, "value");
			s_logger.debug("Read property: [Name: " + propertyName + "][Value: " + propertyValue + "]");
			
			// The first four characters are dropped, so "log.sync" with value "DEBUG" changes the
			// level of logger "sync". Such entries are never stored in preferences.
			if(propertyName.startsWith("log")){
				LoggerUtil.changeLogLevel(propertyName.substring(4, propertyName.length()), LoggerUtil.stringToLevel(propertyValue));
			}else{
				handleProperty(propertyName, propertyValue);
			}
			
			// Each property must be an empty element: the next tag has to be its own end tag.
			parser.nextTag();
			parser.require(XmlPullParser.END_TAG, null, "property");
			parser.nextTag();
		}
		
		// This runs before the closing tags are checked, so a response that is malformed only
		// after the last property still has its properties committed.
		commitProperties();
		
		parser.require(XmlPullParser.END_TAG, null, "response");
		parser.nextTag();
		
		parser.require(XmlPullParser.END_TAG, null, "asyncml");
	}
	
	private void handleProperty(final String propertyName, final String propertyValue) {
		f_editor.putString(propertyName, propertyValue);
	}
	
	private void commitProperties() {
		f_editor.commit();
	}
}
