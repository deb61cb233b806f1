/*
 * Shared string constants: numeric error codes that are passed as a SyncException errorCode, and a
 * separate set of operation values. As interface fields they are implicitly public, static and
 * final. They are compared as strings, so "3" and "03" are different codes.
 */
package com.renratro.android.sync.exception;

public interface ErrorCodes {
	
	/**
	 * Codes are decimal strings grouped by what was being transferred. Within a group they run in
	 * order through client-protocol, I/O and invalid-server-response failures. The numbers 8, 17
	 * and 26 are not assigned.
	 */
	public static final String ERROR_CODE_SERVER_ERROR = "2";
	public final static String ERROR_CODE_PROPERTY_EXCHANGE = "1";
	public final static String ERROR_CODE_SENDING_PROPS_CLIENT_PROTOCOL = "3";
	public final static String ERROR_CODE_SENDING_PROPS_IO = "4";
	public final static String ERROR_CODE_SENDING_PROPS_INVALID_SERVER_RESPONSE = "5";
	public final static String ERROR_CODE_READING_PROPS_CLIENT_PROTOCOL = "6";
	public final static String ERROR_CODE_READING_PROPS_IO = "7";
	
	public final static String ERROR_CODE_SENDING_LOCATIONS_CLIENT_PROTOCOL = "9";
	public final static String ERROR_CODE_SENDING_LOCATIONS_IO = "10";
	public final static String ERROR_CODE_SENDING_LOCATIONS_INVALID_SERVER_RESPONSE = "11";
	
	public final static String ERROR_CODE_SENDING_PLUGINS_CLIENT_PROTOCOL = "12";
	public final static String ERROR_CODE_SENDING_PLUGINS_IO = "13";
	public final static String ERROR_CODE_SENDING_PLUGINS_INVALID_SERVER_RESPONSE = "14";
	public final static String ERROR_CODE_READING_PLUGINS_CLIENT_PROTOCOL = "15";
	public final static String ERROR_CODE_READING_PLUGINS_IO = "16";

	public final static String ERROR_CODE_SENDING_ACKS_CLIENT_PROTOCOL = "18";
	public final static String ERROR_CODE_SENDING_ACKS_IO = "19";
	public final static String ERROR_CODE_SENDING_ACKS_INVALID_SERVER_RESPONSE = "20";
	
	public final static String ERROR_CODE_SENDING_FULL_CONTACTS_CLIENT_PROTOCOL = "21";
	public final static String ERROR_CODE_SENDING_FULL_CONTACTS_IO = "22";	
	public final static String ERROR_CODE_SENDING_FULL_CONTACTS_INVALID_SERVER_RESPONSE = "23";
	public final static String ERROR_CODE_READING_CONTACTS_CLIENT_PROTOCOL = "24";
	public final static String ERROR_CODE_READING_CONTACTS_IO = "25";
	
	public final static String ERROR_CODE_SENDING_CONTACTS_CLIENT_PROTOCOL = "27";
	public final static String ERROR_CODE_SENDING_CONTACTS_IO = "28";	
	public final static String ERROR_CODE_SENDING_CONTACTS_INVALID_SERVER_RESPONSE = "29";
	
	/**
	 * The app-flow request codes follow the same three-way split; the download group below has no
	 * invalid-response code.
	 */
	public final static String ERROR_CODE_APPFLOW_REQUEST_CLIENT_PROTOCOL="30";
	public final static String ERROR_CODE_APPFLOW_REQUEST_IO="31";
	public final static String ERROR_CODE_APPFLOW_REQUEST_INVALID_SERVER_RESPONSE="32";

	public final static String ERROR_CODE_APPFLOW_DOWNLOAD_CLIENT_PROTOCOL="33";
	public final static String ERROR_CODE_APPFLOW_DOWNLOAD_IO="34";
	
	/**
	 * OutOfSpaceException always uses this code.
	 */
	public final static String ERROR_CODE_CONTENT_OUT_OF_SPACE = "35";
	
	public static final String ERROR_CODE_SILENT_PROVISION_FAILED = "36";
	
	public final static String ERROR_CODE_FILE_NOT_FOUND="37";
	
	/**
	 * Operation values are numbered on their own, apart from the error codes, so "1" here is not
	 * ERROR_CODE_PROPERTY_EXCHANGE even though the strings are equal.
	 */
	public final static String OPERATION_NONE = "0";
	public final static String OPERATION_RESET = "1";
	public final static String OPERATION_LOCK = "2";
	public final static String OPERATION_DATA_SIZE_EXCEEDED = "3";
	public final static String OPERATION_WIPE = "3";
}
