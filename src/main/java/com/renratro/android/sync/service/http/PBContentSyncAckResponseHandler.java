package com.renratro.android.sync.service.http;

import android.os.RemoteException;
import android.util.Log;

import com.renratro.android.sync.aidl.ISyncCallback;
import com.renratro.android.sync.exception.SyncException;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses the ack response with SAX. A server <error> is reported through the callback and then
 * rethrown as an IOException.
 */
public class PBContentSyncAckResponseHandler implements ResponseHandler<Void>
{

	protected static final Logger s_logger = LoggerFactory
			.getLogger(PBContentSyncAckResponseHandler.class);
	private SyncException mSyncException;
	private final ISyncCallback mCallback;
	private static final String TAG = PBContentSyncAckResponseHandler.class
			.getSimpleName();

	public PBContentSyncAckResponseHandler(final ISyncCallback cb)
	{
		mCallback = cb;
	}

	@Override
	public Void handleResponse(final HttpResponse httpResponse)
			throws ClientProtocolException, IOException
	{
		try
		{
			parseResponse(httpResponse);
		}
		catch (final IllegalStateException e)
		{
			// Surfaces stream state problems to HttpClient as a protocol failure.
			throw new ClientProtocolException(e);
		}
		catch (final ParserConfigurationException e)
		{
			// A parser configuration failure is only logged, and the method returns normally.
			s_logger.error("Failed to parse response", e);
		}
		catch (final SAXException e)
		{
			e.printStackTrace();
			s_logger.error("Failed to parse response", e);

			// Errors raised by the handler below carry the SyncException as their cause. Plain
			// parse errors carry none and take the generic "ack" report.
			final SyncException cause = (SyncException) e.getException();

			if (cause != null)
			{
				try
				{
					mCallback.onError(cause.getMessage(), "2",
							cause.getOperation());
				}
				catch (final RemoteException e1)
				{
					e1.printStackTrace();
				}
			}
			else
			{
				try
				{

					mCallback.onError(e.getMessage(), "2", "ack");
				}
				catch (final RemoteException e1)
				{
					e1.printStackTrace();
				}
			}
			// The cause is null for plain parse errors.
			final IOException ioe = new IOException();
			ioe.initCause(cause);
			throw ioe;
		}
		finally
		{
			// Consumes the entity on every path so the connection can be released.
			httpResponse.getEntity().consumeContent();
		}

		return null;
	}

	private void parseResponse(final HttpResponse httpResponse)
			throws ParserConfigurationException, SAXException,
			IllegalStateException, IOException
	{
		final SAXParserFactory spf = SAXParserFactory.newInstance();
		final SAXParser sp = spf.newSAXParser();
		final DefaultHandler dh = new DefaultHandler()
		{

			@Override
			public void startElement(final String namespaceUri,
					final String localName, final String qualifiedName,
					final Attributes attr) throws SAXException
			{
				// The error is recorded at <error>'s start tag and thrown at the next element
				// event, usually its own end tag. Parsing therefore stops right after the error
				// element.
				if (mSyncException != null)
				{
					Log.d(TAG, "ADDED EXCEPTION HERE!");
					throw new SAXException(mSyncException.getMessage(),
							mSyncException);
				}
				else if (localName.equals("error"))
				{
					final String message = attr.getValue("message");
					final String operation = attr.getValue("operation");

					mSyncException = new SyncException(message, "2", message,
							operation);
				}
			}

			@Override
			public void endElement(final String namespaceUri,
					final String localName, final String qualifiedName)
					throws SAXException
			{
				if (mSyncException != null)
				{
					Log.d(TAG, "OHH ADDED EXCEPTION HERE!");
					throw new SAXException(mSyncException.getMessage(),
							mSyncException);
				}

			}
		};
		sp.parse(httpResponse.getEntity().getContent(), dh);
	}
}
