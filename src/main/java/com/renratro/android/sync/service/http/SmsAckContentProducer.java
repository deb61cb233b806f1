package com.renratro.android.sync.service.http;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.ContentProducer;

/**
 * Builds one status record acknowledging an SMS operation inside the full request envelope.
 */
public class SmsAckContentProducer implements ContentProducer, ProtocolConstants {
	private final String f_status;
	private final String f_operation;
	private final String f_content;
	private final long f_timestamp;
	
	public SmsAckContentProducer(final String operation, final String status, final String content, final long timestamp){
		f_operation  = operation;
		f_status     = status;
		f_content    = content;
		f_timestamp  = timestamp;
	}
		
	public void writeTo(final OutputStream os) throws IOException {
		
		os.write(TAG_ASYNCML);
		os.write(TAG_REQUEST);
		os.write(TAG_SYNC);
		
		os.write(TAG_RECORD_STATUS);
		os.write(CDATA);
		
		// Escaping '>' also means no value can produce "]]>" and end the CDATA section early. The
		// timestamp is a number and needs no escaping.
		os.write(("<status xmlns=\"http://status.sync.vendor.example\" id=\"1\" type=\"" + escapeAttribute(f_operation)
				+ "\" subject=\"" + escapeAttribute(f_status) + "\" content=\"" + escapeAttribute(f_content)
				+ "\" timestamp=\"" + f_timestamp + "\"/>").getBytes());
		
		os.write(CDATA_END);
		os.write(TAG_RECORD_STATUS_END);
		
		os.write(TAG_SYNC_END);
		os.write(TAG_REQUEST_END);
		os.write(TAG_ASYNCML_END);
		os.flush();
		// The stream is closed here, so nothing more can be written after this producer.
		os.close();
	}

	// Escapes a value for use inside a quoted XML attribute; null is written as "null"
	private static String escapeAttribute(final String value) {
		final String text = String.valueOf(value);
		final StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			final char c = text.charAt(i);
			switch (c) {
				case '&':
					sb.append("&amp;");
					break;
				case '<':
					sb.append("&lt;");
					break;
				case '>':
					sb.append("&gt;");
					break;
				case '"':
					sb.append("&quot;");
					break;
				case '\'':
					sb.append("&apos;");
					break;
				default:
					sb.append(c);
			}
		}
		return sb.toString();
	}

}
