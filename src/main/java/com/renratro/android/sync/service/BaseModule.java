/*
 * Shared base for the modules that send requests to the server. It writes the standard
 * identification headers onto a POST from the JabberServiceDao, scans response bodies for a server
 * error element, and builds HTTP clients with 70-second timeouts, no retries and no connection
 * reuse. Clients are chained through sessionClient: a client made with reuseClient false becomes
 * the session client, and a later one made with reuseClient true receives its cookie store. A
 * login must therefore come before the requests that depend on its cookies.
 */
package com.renratro.android.sync.service;

import com.renratro.android.dao.JabberServiceDao;
import com.renratro.android.http.EasyHttpClient;
import com.renratro.android.sync.exception.ErrorMessageException;
import com.renratro.android.sync.exception.LoginException;
import com.renratro.android.sync.resources.SyncResourceBundle;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.NoConnectionReuseStrategy;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class BaseModule
{
	/**
	 * Values for the request-type header; writeHeaders sends exactly one per request.
	 */
	public static final String REQUESTTYPE_LOGIN = "login";
	public static final String REQUESTTYPE_CREATE = "create";
	public static final String REQUESTTYPE_PASSWORD_CHANGE = "password-change";
	public static final String REQUESTTYPE_SYNC = "sync";
	public static final String REQUESTTYPE_SHARE = "share";
	public static final String REQUESTTYPE_ACK = "ack";
	public static final String REQUESTTYPE_ACK_PARTIAL = "ack-partial";
	public static final String REQUESTTYPE_ACK_CANCEL = "ack-cancel";
	public static final String REQUESTTYPE_SYNC_DIFFERENTIAL = "differential-sync";
	public static final String REQUESTTYPE_STATUS_UPDATE = "status-update";
	public static final String REQUESTTYPE_PROVISION = "provision";
	public static final String REQUESTTYPE_PROPERTY_EXCHANGE = "property-exchange";
	public static final String REQUESTTYPE_PROPERTY_EXCHANGE_ANONYMOUS = "property-exchange-anonymous";
	public static final String REQUESTTYPE_PROPERTY_EXCHANGE_SYNC = "property-exchange-sync";
	public static final String REQUESTTYPE_PROPERTY_DOWNLOAD = "property-download";

	/**
	 * Header names shared by requests and responses. endpoint-exists, account-exists,
	 * authenticated, sub_level and security-session-identifier are read back from the login
	 * response.
	 */
	public static final String HEADER_REQUESTTYPE = "request-type";
	public static final String HEADER_ACCOUNT_IDENTIFIER = "account-identifier";
	public static final String HEADER_ENDPOINT_IDENTIFIER = "endpoint-identifier";
	public static final String HEADER_DEVICE_IDENTIFIER = "device-identifier";
	public static final String HEADER_PHONENUMBER = "phonenumber";
	public static final String HEADER_PASSWORD = "password";
	public static final String HEADER_PROTOCOL_VERSION = "protocol-version";
	/**
	 * writeHeaders always advertises PROTOCOL_VERSION_2.
	 */
	public static final String PROTOCOL_VERSION_1 = "1.0";
	public static final String PROTOCOL_VERSION_2 = "2.0";
	public static final String HEADER_ENCODING = "encoding";
	public static final String ENCODING = "ANDROID";
	/**
	 * Values for the optional data-type header, which is sent only when writeHeaders gets a
	 * non-null dataType.
	 */
	public static final String HEADER_DATATYPE = "data-type";
	public static final String DATATYPE_CONTACT = "contact";
	public static final String DATATYPE_LOCATION = "location";
	public static final String DATATYPE_STATUS = "status";
	public static final String DATATYPE_IMAGE = "file-image";
	public static final String DATATYPE_VIDEO = "file-video";
	public static final String DATATYPE_AUDIO = "file-audio";
	public static final String DATATYPE_FILE = "file";
	public static final String HEADER_ENDPOINTEXISTS = "endpoint-exists";
	public static final String HEADER_ACCOUNTEXISTS = "account-exists";
	public static final String HEADER_AUTHENTICATED = "authenticated";
	public static final String HEADER_LOCALE = "locale";
	public static final String HEADER_AUTOMATIC = "automatic";
	public static final String HEADER_APP_VERSION = "app-version";
	public static final String HEADER_FEATURE_VERSION = "feature-version";
	public static final String HEADER_SHOWEMAIL = "show-email";
	public static final String HEADER_EMAIL = "email-address";
	public static final String HEADER_ADD_FEATURES = "add-features";
	public static final String HEADER_SYNC_DIRECTION = "sync-direction";
	public static final String HEADER_SECURITY_QUESTION = "security-question";
	public static final String HEADER_SECURITY_ANSWER = "security-answer";
	/**
	 * Spelled with an underscore, unlike the hyphenated names around it.
	 */
	public static final String HEADER_SUB_LEVEL = "sub_level";
	public static final String HEADER_NEEDS_PROVISION = "needs-provisioning";
	public static final String HEADER_SECURITY_SESSION_IDENTIFIER = "security-session-identifier";
	
	public static final String SYNC_DIRECTION_RESTORE = "restore";
	public static final String SYNC_DIRECTION_BACKUP = "backup";
	
	/**
	 * The client last created with reuseClient false; its cookie store is handed to clients
	 * created with reuseClient true. It stays null until the first such call.
	 */
	private EasyHttpClient sessionClient;
	
    /**
     * Not final: setJabberServiceDao can swap it, and every header written afterwards reads from
     * the new DAO.
     */
    protected JabberServiceDao mJabberServiceDao;
    protected final SyncResourceBundle f_resourceBundle;
    
    protected BaseModule(JabberServiceDao jabberServiceDao, SyncResourceBundle resourceBundle) {
    	mJabberServiceDao = jabberServiceDao;
		f_resourceBundle = resourceBundle;
	}

	/**
	 * Convenience form that sends the stored password, if there is one.
	 */
	protected void writeHeaders(final HttpPost httpPost, final String requestType, final String dataType, boolean automatic)
    {
		writeHeaders(httpPost, requestType, dataType, automatic, (String)null);
    }

	/**
	 * Adds the identification headers in a fixed order: request type, account, endpoint, device,
	 * phone number, password, protocol version, encoding, locale, automatic and app version. After
	 * these come the optional feature version, email, data type, session id and provisioning flag,
	 * each written only when non-null. It only adds headers, so calling it twice on one post
	 * duplicates them.
	 */
	protected void writeHeaders(final HttpPost httpPost, final String requestType, final String dataType, boolean automatic, String password)
    {
    	httpPost.addHeader(HEADER_REQUESTTYPE, requestType);
    	httpPost.addHeader(HEADER_ACCOUNT_IDENTIFIER, mJabberServiceDao.getAccountIdentifier());
    	httpPost.addHeader(HEADER_ENDPOINT_IDENTIFIER, mJabberServiceDao.getEndpointIdentifier());
    	httpPost.addHeader(HEADER_DEVICE_IDENTIFIER, mJabberServiceDao.getDeviceIdentifier());
    	httpPost.addHeader(HEADER_PHONENUMBER, mJabberServiceDao.getPhoneNumber());
    	// An explicit password wins over the stored one, and if both are null no password header
    	// is sent. The password change relies on this to send the original password.
    	if (password != null)
    	{
    		httpPost.addHeader(HEADER_PASSWORD, password);
    	}
    	else if (mJabberServiceDao.getPassword() != null)
    	{
    		httpPost.addHeader(HEADER_PASSWORD, mJabberServiceDao.getPassword());
    	}
    	httpPost.addHeader(HEADER_PROTOCOL_VERSION, PROTOCOL_VERSION_2);
    	httpPost.addHeader(HEADER_ENCODING, ENCODING);
    	httpPost.addHeader(HEADER_LOCALE, mJabberServiceDao.getLocale().toString());
    	// Written as the string "true" or "false".
    	httpPost.addHeader(HEADER_AUTOMATIC, Boolean.toString(automatic));
    	httpPost.addHeader(HEADER_APP_VERSION, mJabberServiceDao.getAppVersion());
    	if (mJabberServiceDao.getSpecialApplicationFeature() != null)
    	{
    		httpPost.addHeader(HEADER_FEATURE_VERSION, mJabberServiceDao.getSpecialApplicationFeature());
    	}
    	
    	if (mJabberServiceDao.getEmail() != null)
    	{
    	    httpPost.addHeader(HEADER_EMAIL, mJabberServiceDao.getEmail());
    	}
    	if (dataType != null)
    	{
    	    httpPost.addHeader(HEADER_DATATYPE, dataType);
    	}
    	if (mJabberServiceDao.getSessionId() != null)
    	{
    		httpPost.addHeader(HEADER_SECURITY_SESSION_IDENTIFIER, mJabberServiceDao.getSessionId());
    	}
    	if (mJabberServiceDao.getNeedsProvisioning() != null)
        {
            httpPost.addHeader(HEADER_NEEDS_PROVISION, mJabberServiceDao.getNeedsProvisioning());
        }
    }
    
    /**
     * Reads the response body as XML and scans events up to the first start tag named error. It
     * then throws LoginException with that element's message and operation attributes, either of
     * which is null when absent. A missing entity, a null stream or a document with no error
     * element returns normally. Read and parse failures become ErrorMessageException.
     */
    protected void checkForErrorMessage(HttpResponse httpResponse) throws ErrorMessageException, LoginException
	{
		final HttpEntity entity = httpResponse.getEntity();
		if (entity != null)
		{
			InputStream is;
			try
			{
				is = entity.getContent();
			}
			catch (IllegalStateException e)
			{
				throw new ErrorMessageException("Failed to read response", e);
			}
			catch (IOException e)
			{
				throw new ErrorMessageException("Failed to read response", e);
			}

			if (is != null)
			{
				try
				{
					XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
					XmlPullParser parser = factory.newPullParser();

					// A null encoding lets the parser work the encoding out from the document
					// itself.
					parser.setInput(is, null);

					int eventType = parser.getEventType();
					while (eventType != XmlPullParser.END_DOCUMENT)
					{
						// Only the element name is compared, without namespace, so an element
						// named error at any depth counts. For example, <result><error
						// message="Bad password"/></result> throws with message "Bad password" and
						// a null operation.
						if (eventType == XmlPullParser.START_TAG && parser.getName().equals("error"))
						{
							// The empty namespace matches attributes written without a prefix.
							String errorMessage = parser.getAttributeValue("", "message");
							String errorOperation = parser.getAttributeValue("", "operation");
							throw new LoginException(errorMessage, errorOperation);
						}
						eventType = parser.next();
					}
				}
				catch (XmlPullParserException e)
				{
					throw new ErrorMessageException("Failed to parse response", e);
				}
				catch (IOException e)
				{
					throw new ErrorMessageException("Failed to parse response", e);
				}
			}
		}
	}
    
    /**
     * Both timeouts are 70000 ms, which is 70 seconds. One limits establishing the connection and
     * the other limits waiting for data on the socket.
     */
    public static BasicHttpParams getTimeoutParams()
	{
		BasicHttpParams httpParams = new BasicHttpParams();
		
		final int timeout = 70000;
	    HttpConnectionParams.setConnectionTimeout(httpParams, timeout);
	    HttpConnectionParams.setSoTimeout(httpParams, timeout);
	    
	    return httpParams;
	}

	protected EasyHttpClient createHttpClient(boolean reuseClient)
	{
	    final BasicHttpParams httpParams = getTimeoutParams(); 
	    // Zero retries, and no retry of requests already sent, so a failed POST is never resent
	    // automatically.
	    final DefaultHttpRequestRetryHandler retryHandler = new DefaultHttpRequestRetryHandler(0, false);
		
	    // Each connection is closed after its response instead of being kept alive.
	    NoConnectionReuseStrategy reuse = new NoConnectionReuseStrategy();
	    EasyHttpClient client = new EasyHttpClient(httpParams);
	    client.setHttpRequestRetryHandler(retryHandler);
	    client.setReuseStrategy(reuse);
	    
	    // With false, the new client replaces sessionClient. With true, it gets the current
	    // session client's cookie store when one exists; otherwise it keeps its own, so a reusing
	    // client made before any non-reusing one carries no cookies.
	    if (reuseClient == false)
	    {
	    	sessionClient = client;
	    }
	    else
	    {
	    	if (sessionClient != null)
	    	{
	    		client.doSetCookieStore(sessionClient.doGetCookieStore());
	    	}
	    }
	    
	    return client;
	}
	
	/**
	 * @param jabberServiceDao the jabberServiceDao to set
	 */
	public void setJabberServiceDao(JabberServiceDao jabberServiceDao) {
		mJabberServiceDao = jabberServiceDao;
	}
}
