package com.renratro.android.logging.microlog.appender;

import com.renratro.android.util.ExceptionUtil;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import net.sf.microlog.core.Level;
import net.sf.microlog.core.LoggerFactory;
import net.sf.microlog.core.appender.AbstractAppender;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentProducer;
import org.apache.http.entity.EntityTemplate;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Sends each log event as one HTTP POST to the serverUrl property's URL. The body is a binary
 * record of nodes, each a key byte, a 4-byte length and a value.
 */
public class HttpAppender extends AbstractAppender {
	private static final int VERSION = 0;

	/**
	 * Static, so a URL set on any instance is used by every HttpAppender.
	 */
	private static String s_loggingUrl;

	private final DefaultHttpClient f_httpClient;

	public HttpAppender() {
		f_httpClient = new DefaultHttpClient();
	}

	public static String getLoggingUrl() {
		return s_loggingUrl;
	}

	@Override
	public void clear() {
	}

	@Override
	public void close() throws IOException {
	}

	/**
	 * Caller has to cache result of this method if needed, not efficient
	 */
	@Override
	public String[] getPropertyNames() {
		// microlog 2.3.2's AbstractAppender names no properties of its own: it returns null
		String[] propertyNamesArray = super.getPropertyNames() != null ? super.getPropertyNames() : new String[0];
		int originalLength = propertyNamesArray.length;

		String[] retVal = new String[originalLength + 1];

		int i;
		for (i = 0; i < originalLength; i++) {
			retVal[i] = propertyNamesArray[i];
		}

		// Adds serverUrl after the inherited names so it can be configured like the built-in
		// properties.
		retVal[originalLength] = "serverUrl";

		return retVal;
	}

	/**
	 * Stores the server url; any other property is ignored.
	 */
	@Override
	public void setProperty(String name, String value)
			throws IllegalArgumentException {
		// The base class sees every property first, including serverUrl.
		super.setProperty(name, value);

		if (name.equals("serverUrl")) {
			s_loggingUrl = value;
			System.out.println("LoggingUrl set: " + s_loggingUrl);
		} else {
			System.out.println("Ignoring property: [Name: " + name + "][Value: "
					+ value + "]");
		}
	}

	/**
	 * @param time
	 *            the time the event was logged
	 * @param level
	 *            the log level of the message
	 * @param message
	 *            the message to log
	 * @param t
	 *            the throwable to log
	 */
	// one thread at a time: httpclient 4.5's single-connection client throws on a second request
	// while one is open, where Android's own client took the connection over
	@Override
	public synchronized void doLog(final String loggerClientID, final String name, long time,
			Level level, Object message, Throwable t) {
		// microlog 2.3.2 keeps a client id per logger, and the app sets it on the root logger only
		final String clientID = loggerClientID != null ? loggerClientID
				: String.valueOf(LoggerFactory.getLogger().getClientID());
		System.out.println("ClientId: " + clientID);

		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append(message.toString());

		if (t != null) {
			strBuilder.append(": " + ExceptionUtil.getStackTraceAsString(t));
		}

		// Relies on serverUrl having been set through setProperty before the first event.
		HttpPost post = new HttpPost(s_loggingUrl);
		post.setEntity(new EntityTemplate(new ContentProducer() {
			public void writeTo(final OutputStream outstream)
					throws IOException {
				DataOutputStream dos = new DataOutputStream(outstream);
				dos.writeByte(0); // Key, header node is 0

				// Length includes the version node (type byte, 4 byte length,
				// 4 byte value) and the client id node (type byte, 4 byte
				// length, id)
				int length = clientID.length() + 14;
				// Example: a 5-character client id gives 5 + 14 = 19. The version node is 1 + 4 +
				// 4 = 9 and the id node's key and length are 1 + 4 = 5.
				dos.writeInt(length); // Length of node

				// Write version number
				dos.writeByte(1); // Key, version is 1
				dos.writeInt(4); // Length of int
				dos.writeInt(VERSION);

				// Write client Id
				dos.writeByte(2); // Key, client id is 2
				dos.writeInt(clientID.length());
				dos.write(clientID.getBytes(), 0, clientID.getBytes().length);

				// Write message
				dos.writeByte(3); // Key, log entry node is 3
				byte[] msgData = strBuilder.toString().getBytes();
				byte[] locData = name.getBytes();

				// Length includes the level node (type byte, 4 byte length,
				// 4 byte value), the location node and the message node
				length = locData.length + 14 + 1 + 4 + msgData.length;
				// Example: a 10-byte location and a 20-byte message give 10 + 14 + 1 + 4 + 20 =
				// 49. That is the level node 9, the location node 1 + 4 + 10 = 15 and the message
				// node 1 + 4 + 20 = 25.
				dos.writeInt(length); // Length of node
				dos.writeByte(4); // Key, log level is 4
				dos.writeInt(4); // Length of int
				dos.writeInt(getServerLevel(level)); // Log level

				dos.writeByte(5); // Key, log location is 5
				dos.writeInt(locData.length);
				dos.write(locData, 0, locData.length);

				dos.writeByte(6); // Key, message text is 6
				dos.writeInt(msgData.length); // Length of message bytes

				dos.write(msgData, 0, msgData.length);
			}

		}));

		HttpResponse httpResponse = null;
		try {
			// Send failures are printed and the event is dropped; doLog never passes them on.
			httpResponse = f_httpClient.execute(post);
		} catch (ClientProtocolException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		if (httpResponse != null) {
			try {
				// Read and discard the content so that the client can post again
				httpResponse.getEntity().consumeContent();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	// Maps microlog levels to the numeric levels used by the server
	private int getServerLevel(Level level) {
		// DEBUG and TRACE map to 0, INFO to 2, WARN to 5, ERROR and FATAL to 4. Any level not
		// listed also gives 0.
		int retVal = 0;

		if (level.equals(Level.DEBUG)) {
			retVal = 0;
		} else if (level.equals(Level.INFO)) {
			retVal = 2;
		} else if (level.equals(Level.WARN)) {
			retVal = 5;
		} else if (level.equals(Level.ERROR)) {
			retVal = 4;
		} else if (level.equals(Level.FATAL)) {
			retVal = 4;
		} else if (level.equals(Level.TRACE)) {
			retVal = 0;
		}

		return retVal;
	}

	@Override
	public long getLogSize() {
		// -1 because nothing is kept locally to measure.
		return -1;
	}

	@Override
	public void open() throws IOException {
	}

}
