/*
 * Sends two kinds of HTTP POST to the server URL held by the DAO: an app-flow download for a
 * sub-domain, and a property exchange that uploads a map of client properties and writes the
 * server's answer back through a SharedPreferences editor. Each public method creates its own
 * HttpClient and reports progress at 0.1, 0.5 and 1 when a callback is given. It maps each failure
 * to an exception with its own code string and shuts down the client's connection manager in a
 * finally block. The private senders write headers through the base class, attach a streamed
 * entity built from a content producer, and turn any non-200 status into a
 * ClientProtocolException.
 */
package com.renratro.android.sync.service;

import android.content.SharedPreferences;

import com.renratro.android.dao.JabberServiceDao;
import com.renratro.android.sync.ProgressUpdater;
import com.renratro.android.sync.domain.ApplicationFlow;
import com.renratro.android.sync.exception.AppFlowDownloadException;
import com.renratro.android.sync.exception.PropertyExchangeException;
import com.renratro.android.sync.resources.SyncResourceBundle;
import com.renratro.android.sync.service.http.AppFlowDownloadContentProducer;
import com.renratro.android.sync.service.http.AppFlowDownloadResponseHandler;
import com.renratro.android.sync.service.http.PropertyExchangeContentProducer;
import com.renratro.android.sync.service.http.PropertyExchangeResponseHandler;

import java.io.IOException;
import java.util.Map;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.EntityTemplate;

public class ConfigurationModule extends BaseModule {
	
	private static final Logger s_logger = LoggerFactory.getLogger(ConfigurationModule.class);
            
	public ConfigurationModule(JabberServiceDao jabberServiceDao, SyncResourceBundle resourceBundle) {
		
		super(jabberServiceDao, resourceBundle);
	}
	
	/**
	 * Runs send, status check and parse in that order, and the result comes from the response
	 * handler. A protocol or IO failure while sending becomes code 30 or 31, and one while parsing
	 * becomes 33 or 34, so callers can tell the failing stage from the code alone.
	 */
	public ApplicationFlow performAppFlowDownload(ProgressUpdater progressCallback, String subDomainName) throws AppFlowDownloadException {
		
		HttpResponse appFlowRes = null;
		ApplicationFlow result = null;
		// The client belongs to this call alone. The finally block below shuts its connection
		// manager down on every path, including each thrown exception.
		HttpClient httpClient = createHttpClient(false);
		try {
			if (progressCallback != null) {
				progressCallback.updateProgress(0.1f, f_resourceBundle.getConnectingText());
			}
			try  {
				appFlowRes = sendAppFlowDownloadRequest(httpClient, subDomainName);
			} catch (ClientProtocolException e) {
				throw new AppFlowDownloadException("Failed to send app flow download request", "30", null, e);
			} catch (IOException e) {
				throw new AppFlowDownloadException("Failed to send app flow download request", "31", null, e);
			}
			
			// The response is only read by the handler once the status is known to be 200, so an
			// error page is never parsed as an application flow.
			if (appFlowRes.getStatusLine().getStatusCode() != HttpStatus.SC_OK) { 
				throw new AppFlowDownloadException("Invalid status code receieved from server: " + appFlowRes.getStatusLine().getStatusCode(), "32", null);
			}
			if (progressCallback != null) {
				progressCallback.updateProgress(0.5f, f_resourceBundle.getConnectingText());
			}
			// A new handler is made per call, so no parsing state carries over between downloads.
			AppFlowDownloadResponseHandler propHandler = new  AppFlowDownloadResponseHandler(); 
			try {
				result = propHandler.handleResponse(appFlowRes);
			} catch (ClientProtocolException e) {
				throw new  AppFlowDownloadException("Failed to read server properties", "33", null, e);
			} catch (IOException e) {
				throw new  AppFlowDownloadException("Failed to read server properties", "34", null, e);
			}
			if (progressCallback != null) {
				progressCallback.updateProgress(1, f_resourceBundle.getCompletedText());
			}					
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		
		return result;
	}

	/**
	 * The uploaded map comes from headerProvidedProperties when useHeaderProvidedProps is true,
	 * and otherwise from every entry in clientProperties. clientProperties must still be non-null
	 * in both cases, because its editor receives the server's reply.
	 */
	public void performPropertyExchange(boolean overwriteAccount, boolean overwriteDevice, SharedPreferences clientProperties, ProgressUpdater progressCallback, boolean useHeaderProvidedProps, Map<String,?> headerProvidedProperties) throws PropertyExchangeException {
	
		
		HttpResponse propertyRes = null;
		HttpClient httpClient = createHttpClient(false);
		try {

			if (progressCallback != null) {
				progressCallback.updateProgress(0.1f, f_resourceBundle.getConnectingText());
			}
			try {
				if (useHeaderProvidedProps) {
					propertyRes = sendClientProperties(overwriteAccount, overwriteDevice, httpClient, headerProvidedProperties, useHeaderProvidedProps);
				} else {
					propertyRes = sendClientProperties(overwriteAccount, overwriteDevice, httpClient, clientProperties.getAll(), useHeaderProvidedProps);
				}
			} catch (ClientProtocolException e) {
				throw new PropertyExchangeException("Failed to send client properties", "3", null, e);
			} catch (IOException e) {
				throw new PropertyExchangeException("Failed to send client properties", "4", null, e);
			}
			if (propertyRes.getStatusLine().getStatusCode() != HttpStatus.SC_OK) { 
				throw new PropertyExchangeException("Invalid status code receieved from server: " + propertyRes.getStatusLine().getStatusCode(), "5", null);
			}
			if (progressCallback != null) {
				progressCallback.updateProgress(0.5f, f_resourceBundle.getConnectingText());
			}
			// The handler writes server values into the same preferences that may have been sent,
			// through the editor created here.
			PropertyExchangeResponseHandler propHandler = new  PropertyExchangeResponseHandler(clientProperties.edit()); 
			PropertyExchangeException resultException;
			try {
				// Errors reported by the server come back as a returned exception rather than a
				// thrown one. It is thrown below after parsing, so the final progress step at 1 is
				// skipped in that case.
				resultException = propHandler.handleResponse(propertyRes);
			} catch (ClientProtocolException e) {
				throw new  PropertyExchangeException("Failed to read server properties", "6", null, e);
			} catch (IOException e) {
				throw new  PropertyExchangeException("Failed to read server properties", "7", null, e);
			}
			if (resultException != null) {
				throw resultException;
			}
			if (progressCallback != null) {
				progressCallback.updateProgress(1, f_resourceBundle.getCompletedText());
			}					
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		
	}
		
	/**
	 * Posts the sub-domain under the property-download action. The device-overwrite flag is always
	 * false for this request.
	 */
	private HttpResponse sendAppFlowDownloadRequest(HttpClient httpClient, String subDomain) throws ClientProtocolException, IOException {
			
		HttpPost httpPost = new HttpPost(mJabberServiceDao.getServerUrl());
		super.writeHeaders(httpPost, "property-download", null, false);
		
		AppFlowDownloadContentProducer contentProducer = new AppFlowDownloadContentProducer(subDomain);
		httpPost.setEntity(new EntityTemplate(contentProducer));
		
		HttpResponse httpResponse = httpClient.execute(httpPost);
		if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) { 
			throw new ClientProtocolException("Invalid status code receieved from server: " + httpResponse.getStatusLine().getStatusCode());
		}
		return httpResponse;
	}
	
	/**
	 * Chooses the action header by precedence: overwriteAccount wins over useHeaderProvidedProps.
	 * For example, true and true gives the anonymous action, false and true gives sync, and false
	 * and false gives the plain exchange. overwriteDevice is forwarded unchanged in all three
	 * branches.
	 */
	private HttpResponse sendClientProperties(boolean overwriteAccount, boolean overwriteDevice, HttpClient httpClient, Map<String,?> clientProperties, boolean useHeaderProvidedProps) throws ClientProtocolException, IOException {
		
		HttpPost httpPost = new HttpPost(mJabberServiceDao.getServerUrl());
		// The producer only holds the map here, and its content is written out when execute
		// streams the EntityTemplate.
		PropertyExchangeContentProducer contentProducer = new PropertyExchangeContentProducer(clientProperties);
		
		// The server action depends on whether the exchange is anonymous or a sync upload
		if (overwriteAccount) {
			super.writeHeaders(httpPost, "property-exchange-anonymous", null, overwriteDevice);
		} else if (useHeaderProvidedProps) {
			super.writeHeaders(httpPost, "property-exchange-sync", null, overwriteDevice);
		} else {
			super.writeHeaders(httpPost, "property-exchange", null, overwriteDevice);
		}
		httpPost.setEntity(new EntityTemplate(contentProducer));
		
		HttpResponse httpResponse = httpClient.execute(httpPost);
		if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) { 
			throw new ClientProtocolException("Invalid status code receieved from server: " + httpResponse.getStatusLine().getStatusCode());
		}
		return httpResponse;
	}

}
