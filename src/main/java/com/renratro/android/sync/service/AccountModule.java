/*
 * Sends account requests to the server URL held by the JabberServiceDao. The login or provisioning
 * request returns a LoginResults built from response headers, and the password change returns
 * nothing. Both follow the same sequence: create a fresh client, post with BaseModule's standard
 * headers, require HTTP 200, scan the body for an error element, then shut the connection manager
 * down in finally. Every expected failure reaches the caller as a LoginException, either thrown
 * here or passed up from checkForErrorMessage.
 */
package com.renratro.android.sync.service;

import com.renratro.android.dao.JabberServiceDao;
import com.renratro.android.sync.domain.LoginResults;
import com.renratro.android.sync.exception.ErrorMessageException;
import com.renratro.android.sync.exception.LoginException;
import com.renratro.android.sync.resources.SyncResourceBundle;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;

public class AccountModule extends BaseModule
{
	private static final Logger s_logger = LoggerFactory.getLogger(AccountModule.class);
	private static final String TAG = AccountModule.class.getSimpleName();

	public AccountModule(JabberServiceDao jabberServiceDao, SyncResourceBundle resourceBundle)
	{
		super(jabberServiceDao, resourceBundle);
	}

	/**
	 * isProvision selects the provision request type instead of login. extraHeaders are appended
	 * after the standard headers; addHeader appends rather than replaces, so a name already used
	 * there is sent twice. The account-exists, endpoint-exists and authenticated headers are
	 * required, while subscription level and security session id are filled in only when present.
	 */
	public LoginResults performLogin(boolean isProvision, HashMap<String, String> extraHeaders) throws LoginException
	{
		// Passing false makes this client BaseModule's session client, so clients created later
		// with reuseClient true receive the cookies set by this login.
		final HttpClient httpClient = createHttpClient(false);
		LoginResults retVal = new LoginResults();

		try
		{
			final HttpPost httpPost = new HttpPost(mJabberServiceDao.getServerUrl());
			String requestType = (true == isProvision) ? REQUESTTYPE_PROVISION : REQUESTTYPE_LOGIN;

			super.writeHeaders(httpPost, requestType, null, false);
			if (extraHeaders != null && !extraHeaders.isEmpty())
			{
				Iterator<String> headers = extraHeaders.keySet().iterator();
				while (headers.hasNext())
				{
					String header = headers.next();
					httpPost.addHeader(header, extraHeaders.get(header));
				}
			}

			HttpResponse response;
			try
			{
				response = httpClient.execute(httpPost);
			}
			catch (ClientProtocolException e)
			{
				throw new LoginException("Failed to send request", e);
			}
			catch (IOException e)
			{
				throw new LoginException("Failed to send request", e);
			}

			final int statusCode = response.getStatusLine().getStatusCode();
			// Any status other than 200, including other 2xx codes, is treated as a failure before
			// the body is read.
			if (statusCode != HttpStatus.SC_OK)
			{
				throw new LoginException("Invalid status code receieved from server: " + response.getStatusLine().getStatusCode());
			}

			// Check for error message
			try
			{
				// An error element in the body surfaces as a LoginException from
				// checkForErrorMessage and propagates unchanged; only read or parse failures are
				// wrapped here.
				this.checkForErrorMessage(response);
			}
			catch (ErrorMessageException e)
			{
				throw new LoginException("Failed to check for error message", e);
			}

			final Header accountExistsHeader = response.getFirstHeader(HEADER_ACCOUNTEXISTS);
			if (accountExistsHeader == null)
			{
				throw new LoginException("AccountExists header not found");
			}

			final Header endpointExistsHeader = response.getFirstHeader(HEADER_ENDPOINTEXISTS);
			if (endpointExistsHeader == null)
			{
				throw new LoginException("EndpointExists header not found");
			}

			final Header authenticatedHeader = response.getFirstHeader(HEADER_AUTHENTICATED);
			if (authenticatedHeader == null)
			{
				throw new LoginException("Authenticated header not found");
			}

			final Header subLevelHeader;
			// When an optional header is missing, the matching LoginResults field is left
			// untouched.
			if (response.containsHeader(HEADER_SUB_LEVEL))
			{
				subLevelHeader = response.getFirstHeader(HEADER_SUB_LEVEL);
			}
			else
			{
				subLevelHeader = null;
			}

			final Header securitySessionIdHeader;
			if (response.containsHeader(HEADER_SECURITY_SESSION_IDENTIFIER))
			{
				securitySessionIdHeader = response.getFirstHeader(HEADER_SECURITY_SESSION_IDENTIFIER);
			}
			else
			{
				securitySessionIdHeader = null;
			}

			// parseBoolean yields true only for "true" in any letter case; any other value, such
			// as "yes" or "1", becomes false.
			retVal.accountAlreadyExists = Boolean.parseBoolean(accountExistsHeader.getValue());
			retVal.endpointAlreadyExists = Boolean.parseBoolean(endpointExistsHeader.getValue());
			retVal.authenticated = Boolean.parseBoolean(authenticatedHeader.getValue());

			if (subLevelHeader != null)
			{
				// A non-numeric value throws NumberFormatException, which is not a LoginException
				// and reaches the caller after finally has shut the client down.
				retVal.subscriptionLevel = Long.parseLong(subLevelHeader.getValue());
			}
			
			if (securitySessionIdHeader != null)
			{
				retVal.securitySessionId = securitySessionIdHeader.getValue();
			}
		}
		finally
		{
			// Runs on every path, including thrown exceptions, so each call releases the client's
			// connections.
			httpClient.getConnectionManager().shutdown();
		}

		return retVal;
	}

	/**
	 * Sends the new password as the request body and the original one in the password header,
	 * where it takes the place of the stored password for this request only.
	 */
	public void performChangePassword(final String originalPassword, final String password) throws LoginException
	{
		final HttpClient httpClient = createHttpClient(false);

		try
		{
			final HttpPost httpPost = new HttpPost(mJabberServiceDao.getServerUrl());
			try
			{
				httpPost.setEntity(new StringEntity(password));
			}
			catch (UnsupportedEncodingException e)
			{
				throw new LoginException("Failed to set password", e);
			}
			super.writeHeaders(httpPost, REQUESTTYPE_PASSWORD_CHANGE, null, false, originalPassword);

			HttpResponse response;
			try
			{
				response = httpClient.execute(httpPost);
			}
			catch (ClientProtocolException e)
			{
				throw new LoginException("Failed to send request", e);
			}
			catch (IOException e)
			{
				throw new LoginException("Failed to send request", e);
			}

			final int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode != HttpStatus.SC_OK)
			{
				throw new LoginException("Invalid status code receieved from server: " + response.getStatusLine().getStatusCode());
			}

			try
			{
				// A 200 response with no error element in its body means the change succeeded.
				this.checkForErrorMessage(response);
			}
			catch (ErrorMessageException e)
			{
				throw new LoginException("Failed to check for error message", e);
			}
		}
		finally
		{
			httpClient.getConnectionManager().shutdown();
		}
	}
}
