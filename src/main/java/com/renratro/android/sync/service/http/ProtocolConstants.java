package com.renratro.android.sync.service.http;

/**
 * Prebuilt protocol fragments that content producers write straight to output streams. All tags
 * are plain ASCII, so on Android, where the default charset is UTF-8, getBytes() gives one byte
 * per character.
 */
public interface ProtocolConstants {
	byte[] TAG_ASYNCML = "<asyncml xmlns=\"http://v2.asyncml.sync.vendor.example\">".getBytes();
	byte[] TAG_ASYNCML_END = "</asyncml>".getBytes();
	
	byte[] TAG_REQUEST = "<request>".getBytes();
	byte[] TAG_REQUEST_END = "</request>".getBytes();
	
	byte[] TAG_ACK = "<ack>".getBytes();
	byte[] TAG_ACK_END = "</ack>".getBytes();
	
	byte[] TAG_SYNC = "<sync>".getBytes();
	byte[] TAG_SYNC_END = "</sync>".getBytes();

	byte[] TAG_PROPERTY_EXCHANGE = "<prop-exchange>".getBytes();
	byte[] TAG_PROPERTY_EXCHANGE_END = "</prop-exchange>".getBytes();
	
	byte[] TAG_STATUS_UPDATE = "<status-update>".getBytes();
	byte[] TAG_STATUS_UPDATE_END = "</status-update>".getBytes();
	
	byte[] TAG_OPERATION_CREATE = "<operation type=\"create\">".getBytes();
	byte[] TAG_OPERATION_CONTACT_CREATE = "<operation type=\"create\" data-type=\"contact\">".getBytes();
	byte[] TAG_OPERATION_CONTACT_UPDATE = "<operation type=\"update\" data-type=\"contact\">".getBytes();
	byte[] TAG_OPERATION_CONTACT_DELETE = "<operation type=\"delete\" data-type=\"contact\">".getBytes();
	byte[] TAG_OPERATION_GROUP_UNKNOWN = "<operation type=\"unknown\" data-type=\"group\">".getBytes(); 
	byte[] TAG_OPERATION_GROUP_CREATE = "<operation type=\"create\" data-type=\"group\">".getBytes(); 
	byte[] TAG_OPERATION_GROUP_UPDATE = "<operation type=\"update\" data-type=\"group\">".getBytes(); 
	byte[] TAG_OPERATION_GROUP_DELETE = "<operation type=\"delete\" data-type=\"group\">".getBytes();
	byte[] TAG_OPERATION_END = "</operation>".getBytes();
	
	/**
	 * Every record start variant closes with the same "</record>"; the separate *_END names all
	 * hold equal bytes.
	 */
	byte[] TAG_RECORD = "<record>".getBytes();
	byte[] TAG_RECORD_END = "</record>".getBytes();
	
	byte[] TAG_RECORD_LOCATION = "<record data-type=\"location\">".getBytes();
	byte[] TAG_RECORD_LOCATION_END = "</record>".getBytes();
	
	byte[] TAG_RECORD_CONTACT = "<record data-type=\"contact\">".getBytes();
	byte[] TAG_RECORD_PLUGIN = "<record data-type=\"plugin\">".getBytes();
	byte[] TAG_RECORD_CONTACT_END = "</record>".getBytes();
	
	byte[] TAG_RECORD_GROUP = "<record data-type=\"group\">".getBytes();
	byte[] TAG_RECORD_GROUP_END = "</record>".getBytes();
	
	byte[] TAG_RECORD_CONTENT = "<record data-type=\"content\">".getBytes();
	byte[] TAG_RECORD_CONTENT_END = "</record>".getBytes();
	
	byte[] TAG_RECORD_STATUS = "<record data-type=\"status\">".getBytes();
	byte[] TAG_RECORD_STATUS_END = "</record>".getBytes();
	
	byte[] TAG_RECORD_CALL_LOG = "<record data-type=\"calllog\">".getBytes();
	byte[] TAG_RECORD_CALL_LOG_END = "</record>".getBytes();
	
	byte[] TAG_RECORD_SMS = "<record data-type=\"sms\">".getBytes();
	byte[] TAG_RECORD_SMS_END = "</record>".getBytes();
	
	/**
	 * Record payloads are wrapped in CDATA, so the wrapped text must never contain "]]>".
	 */
	byte[] CDATA = "<![CDATA[".getBytes();
	byte[] CDATA_END = "]]>".getBytes();
	
	//SMS
	String TAG_SMSES = "smses";
	String ATTRIBUTE_SMSES_COUNT = "count";
	String TAG_SMS	 = "sms";
	
	/**
	 * Like the SMS names above, these are plain strings handed to XmlSerializer, which writes them
	 * itself, not prebuilt bytes.
	 */
	String TAG_CALL_LOG = "calllog";
	String TAG_CALL = "call";
	String ATTRIBUTE_CALL_LOG_COUNT = "count";
}
