/*
 * Writes a property exchange request body: fixed opening tags, one property element per map entry,
 * then the closing tags in reverse order.
 */
package com.renratro.android.sync.service.http;

import com.renratro.android.util.XmlEncoder;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

import org.apache.http.entity.ContentProducer;

public class PropertyExchangeContentProducer implements ContentProducer, ProtocolConstants {
	private static final Logger s_logger = LoggerFactory.getLogger(PropertyExchangeContentProducer.class);
	private final Map<String, ?> f_clientProperties;

	public PropertyExchangeContentProducer(Map<String, ?> clientProperties) {
		f_clientProperties = clientProperties;
	}

	@Override
	public void writeTo(OutputStream os) throws IOException {
		os.write(TAG_ASYNCML);
		os.write(TAG_REQUEST);
		os.write(TAG_PROPERTY_EXCHANGE);
		// Order follows the map's key iteration; names are written as they are, String values go
		// through XmlEncoder and other values use their string form, so null becomes "null".
		for (String propertyName : f_clientProperties.keySet()) {
			Object propertyValue = f_clientProperties.get(propertyName);
			if (propertyValue instanceof String) {
				// getBytes uses the platform default charset.
				os.write(("<property name=\"" + propertyName + "\" value=\"" + XmlEncoder.encode(((String) propertyValue)) + "\"/>").getBytes());
			} else {
				os.write(("<property name=\"" + propertyName + "\" value=\"" + propertyValue + "\"/>").getBytes());
			}
		}
		os.write(TAG_PROPERTY_EXCHANGE_END);
		os.write(TAG_REQUEST_END);
		os.write(TAG_ASYNCML_END);
		os.flush();
		// The producer closes the stream it is given after flushing it.
		os.close();
	}
}
