/*
 * Parses one contact's XML into a RawContact. The root contact element's attributes fill the
 * header fields. Each child element becomes one RawContactData, whose mimeType is an Android
 * contacts data kind and whose field list maps the element's attributes onto the generic data1 to
 * data15 column names. parseXml is the only entry point and walks the document once, forward, with
 * a pull parser. Every child has to be an empty element that carries only attributes, and rows are
 * kept in document order.
 */
package com.renratro.android.sync.domain;

import android.os.Build;
import android.provider.ContactsContract.CommonDataKinds.Event;

import com.renratro.android.sync.domain.RawContact.RawContactData.RawContactDataField;
import com.renratro.android.util.Base64Util;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * A mutable holder with public fields. The no-arg constructor leaves every string null and
 * dataList empty until parseXml fills them.
 */
public class RawContact {

	/**
	 * One data row of the contact: its MIME type, an optional row id, and the columns to set for
	 * it.
	 */
	public static class RawContactData {

		/**
		 * A column name paired with its value. The value is a String for every kind except photo,
		 * where it is the decoded byte array, so readers must check or know the kind before
		 * casting.
		 */
		public static class RawContactDataField {
			public final String type;
			public final Object data;

			public RawContactDataField(String type, Object data) {
				this.type = type;
				this.data = data;
			}
		}

		/**
		 * Null when the element had no data-id attribute. A non-numeric data-id makes
		 * Long.parseLong throw NumberFormatException, which aborts the whole parse.
		 */
		public Long dataId;
		/**
		 * Columns appear in the order the parser added them, which is not always numeric order:
		 * phone adds data2 before data1. Absent attributes add no entry, so a row can end up with
		 * an empty list.
		 */
		public List<RawContactDataField> dataFieldList = new ArrayList<RawContactDataField>();
		public String mimeType;
	}

	/**
	 * Reads the contact element and its children in a single forward pass. It throws
	 * XmlPullParserException if the root is not contact or if a child holds nested elements or
	 * text, and RuntimeException on an unknown child tag. An empty contact element returns a
	 * result with an empty dataList.
	 */
	public static RawContact parseXml(String contactXml)
			throws XmlPullParserException, IOException {
		// The guard skips building a string from the whole XML when debug output is off.
		if (s_logger.isDebugEnabled())
			s_logger.debug("Parsing ContactXml: " + contactXml);
		RawContact retVal = new RawContact();
		XmlPullParser parser = XmlPullParserFactory.newInstance()
				.newPullParser();
		parser.setInput(new StringReader(contactXml));
		// Moves to the first start tag, and require rejects any root element other than contact.
		parser.nextTag();

		parser.require(XmlPullParser.START_TAG, null, "contact");

		// getAttributeValue returns null for an absent attribute, so each of these header fields
		// can be null.
		retVal.version = parser.getAttributeValue(null, "version");
		retVal.rawContactId = parser.getAttributeValue(null, "raw-contact-id");
		retVal.sourceId = parser.getAttributeValue(null, "source-id");
		retVal.accountName = parser.getAttributeValue(null, "account-name");
		retVal.accountType = parser.getAttributeValue(null, "account-type");

		List<RawContactData> dataList = retVal.dataList;
		// Moves to the first child's start tag. If there are no children it moves straight to the
		// closing contact tag, and the loop body never runs.
		parser.nextTag();
		// The loop ends on the next tag named contact. After each child, the parser sits on that
		// child's end tag, and the nextTag at the bottom of the loop advances to the next sibling
		// or to the closing contact tag.
		while (!parser.getName().equals("contact")) {
			RawContactData data = null;
			String tagName = parser.getName();
			s_logger.debug("TAGNAME: " + tagName);
			// Every branch below follows one pattern. It reads the attributes, creates the row,
			// sets mimeType and dataId, and adds one field for each non-null attribute. Then it
			// calls nextTag and requires the matching end tag, which only succeeds when the
			// element has no children and no text.
			if (tagName.equals("structured-name")) {
				parser.require(XmlPullParser.START_TAG, null,
						"structured-name");
				String displayName = parser.getAttributeValue(null,
						"displayname");
				String firstName = parser.getAttributeValue(null, "firstname");
				String lastName = parser.getAttributeValue(null, "lastname");
				String prefix = parser.getAttributeValue(null, "prefix");
				String middleName = parser
						.getAttributeValue(null, "middlename");
				String suffix = parser.getAttributeValue(null, "suffix");
				String phoneticFirstName = parser.getAttributeValue(null,
						"phonetic-firstname");
				String phoneticMiddleName = parser.getAttributeValue(null,
						"phonetic-middlename");
				String phoneticLastName = parser.getAttributeValue(null,
						"phonetic-lastname");

				String dataId = parser.getAttributeValue(null, "data-id");

				data = new RawContactData();
				if (dataId != null)
					data.dataId = Long.parseLong(dataId);

				data.mimeType = "vnd.android.cursor.item/name";
				List<RawContactDataField> dataFieldList = data.dataFieldList;
				// Unlike the other fields, data1 is added even when displayname is absent. The
				// name row therefore always has at least one entry, and that entry's value may be
				// null.
				dataFieldList.add(new RawContactDataField(
						"data1", displayName));
				if (firstName != null)
					dataFieldList.add(new RawContactDataField(
							"data2", firstName));
				if (lastName != null)
					dataFieldList.add(new RawContactDataField("data3",
							lastName));
				if (prefix != null)
					dataFieldList.add(new RawContactDataField(
							"data4", prefix));
				if (middleName != null)
					dataFieldList.add(new RawContactDataField(
							"data5", middleName));
				if (suffix != null)
					dataFieldList.add(new RawContactDataField(
							"data6", suffix));
				if (phoneticFirstName != null)
					dataFieldList.add(new RawContactDataField(
							"data7", phoneticFirstName));
				if (phoneticMiddleName != null)
					dataFieldList.add(new RawContactDataField(
							"data8", phoneticMiddleName));
				if (phoneticLastName != null)
					dataFieldList.add(new RawContactDataField(
							"data9", phoneticLastName));
				parser.nextTag();

				parser.require(XmlPullParser.END_TAG, null, "structured-name");

			} else if (tagName.equals("phone")) {
				parser.require(XmlPullParser.START_TAG, null, "phone");
				// type is kept as the raw attribute string. It is neither parsed nor checked here.
				String phoneType = parser.getAttributeValue(null, "type");
				String phoneNumber = parser.getAttributeValue(null,
						"phonenumber");
				String label = parser.getAttributeValue(null, "label");

				String dataId = parser.getAttributeValue(null, "data-id");

				data = new RawContactData();
				data.mimeType = "vnd.android.cursor.item/phone_v2";
				if (dataId != null)
					data.dataId = Long.parseLong(dataId);
				List<RawContactDataField> dataFieldList = data.dataFieldList;
				if (phoneType != null)
					dataFieldList.add(new RawContactDataField(
							"data2", phoneType));
				if (phoneNumber != null)
					dataFieldList.add(new RawContactDataField(
							"data1", phoneNumber));
				if (label != null)
					dataFieldList.add(new RawContactDataField("data3",
							label));

				parser.nextTag();
				parser.require(XmlPullParser.END_TAG, null, "phone");

			} else if (tagName.equals("email")) {
				parser.require(XmlPullParser.START_TAG, null, "email");
				String type = parser.getAttributeValue(null, "type");
				String address = parser.getAttributeValue(null, "address");
				String label = parser.getAttributeValue(null, "label");

				String dataId = parser.getAttributeValue(null, "data-id");

				data = new RawContactData();

				data.mimeType = "vnd.android.cursor.item/email_v2";
				if (dataId != null)
					data.dataId = Long.parseLong(dataId);
				List<RawContactDataField> dataFieldList = data.dataFieldList;
				if (address != null)
					dataFieldList.add(new RawContactDataField(
							"data1", address));
				if (type != null)
					dataFieldList.add(new RawContactDataField(
							"data2", type));
				if (label != null)
					dataFieldList.add(new RawContactDataField("data3",
							label));

				parser.nextTag();
				parser.require(XmlPullParser.END_TAG, null, "email");

			} else if (tagName.equals("event")) {
				parser.require(XmlPullParser.START_TAG, null, "event");
				String type = parser.getAttributeValue(null, "type");
				String startDate = parser
						.getAttributeValue(null, "start-date");
				String label = parser.getAttributeValue(null, "label");

				String dataId = parser.getAttributeValue(null, "data-id");

				// On API level 7 and above the event is stored as the event kind. Below that, it
				// becomes a note row whose single text field combines the type and the date.
				if (Build.VERSION.SDK_INT >= 7) {
					data = new RawContactData();

					data.mimeType = "vnd.android.cursor.item/contact_event";

					if (dataId != null)
						data.dataId = Long.parseLong(dataId);
					List<RawContactDataField> dataFieldList = data.dataFieldList;
					if (startDate != null)
						dataFieldList.add(new RawContactDataField(
								"data1", startDate));
					if (type != null)
						dataFieldList.add(new RawContactDataField(
								"data2", type));
					if (label != null)
						dataFieldList.add(new RawContactDataField("data3",
								label));
				} else {
					// Older platforms have no event kind, so store the event as a note
					data = new RawContactData();
					data.mimeType = "vnd.android.cursor.item/note";
					if (dataId != null)
						data.dataId = Long.parseLong(dataId);
					List<RawContactDataField> dataFieldList = data.dataFieldList;

					StringBuffer stringBuffer = new StringBuffer();
					// The label is the default prefix. It is replaced when type matches one of the
					// three Event constants, and any other type value keeps the label.
					String eventType = label;

					// An empty type is skipped, but any other non-numeric type makes parseInt
					// throw NumberFormatException.
					if (type != null && !"".equals(type)) {
						int typeInt = Integer.parseInt(type);
						if (typeInt == Event.TYPE_ANNIVERSARY) {
							eventType = "Anniversary";
						} else if (typeInt == Event.TYPE_BIRTHDAY) {
							eventType = "Birthday";
						} else if (typeInt == Event.TYPE_OTHER) {
							eventType = "Other Date";
						}
					}
					// For example, a type equal to Event.TYPE_BIRTHDAY with start-date 1990-04-02
					// gives the text "Birthday: 1990-04-02". With no matching type and no label,
					// only the date is kept.
					if (eventType != null)
						stringBuffer.append(eventType + ": ");
					if (startDate != null)
						stringBuffer.append(startDate);
					// The buffer is never null at this point, so data1 is always added. It is an
					// empty string when neither a prefix nor a date was present.
					if (stringBuffer != null) {
						dataFieldList.add(new RawContactDataField(
								"data1", stringBuffer.toString()));
					}
				}
				parser.nextTag();
				parser.require(XmlPullParser.END_TAG, null, "event");

			} else if (tagName.equals("group")) {
				parser.require(XmlPullParser.START_TAG, null, "group");

				// The group id is stored as the attribute string, not as a number, and it is not
				// checked against any existing group.
				String groupId = parser.getAttributeValue(null, "group-id");

				String dataId = parser.getAttributeValue(null, "data-id");

				data = new RawContactData();

				data.mimeType = "vnd.android.cursor.item/group_membership";
				if (dataId != null)
					data.dataId = Long.parseLong(dataId);
				List<RawContactDataField> dataFieldList = data.dataFieldList;
				if (groupId != null)
					dataFieldList.add(new RawContactDataField(
							"data1", groupId));

				parser.nextTag();
				parser.require(XmlPullParser.END_TAG, null, "group");

			} else if (tagName.equals("im")) {
				parser.require(XmlPullParser.START_TAG, null, "im");
				String type = parser.getAttributeValue(null, "type");
				String address = parser.getAttributeValue(null, "address");
				String label = parser.getAttributeValue(null, "label");
				// protocol and custom-protocol go to data5 and data6. data4 is never set for this
				// kind.
				String protocol = parser.getAttributeValue(null, "protocol");
				String customProtocol = parser.getAttributeValue(null,
						"custom-protocol");

				String dataId = parser.getAttributeValue(null, "data-id");

				data = new RawContactData();
				data.mimeType = "vnd.android.cursor.item/im";
				if (dataId != null)
					data.dataId = Long.parseLong(dataId);
				List<RawContactDataField> dataFieldList = data.dataFieldList;
				if (address != null)
					dataFieldList.add(new RawContactDataField(
							"data1", address));
				if (type != null)
					dataFieldList.add(new RawContactDataField(
							"data2", type));
				if (label != null)
					dataFieldList.add(new RawContactDataField("data3",
							label));
				if (protocol != null)
					dataFieldList.add(new RawContactDataField("data5",
							protocol));
				if (customProtocol != null)
					dataFieldList.add(new RawContactDataField(
							"data6", customProtocol));

				parser.nextTag();
				parser.require(XmlPullParser.END_TAG, null, "im");

			} else if (tagName.equals("nickname")) {
				parser.require(XmlPullParser.START_TAG, null, "nickname");
				String nickName = parser.getAttributeValue(null, "nickname");
				String type = parser.getAttributeValue(null, "type");
				String label = parser.getAttributeValue(null, "label");
				String dataId = parser.getAttributeValue(null, "data-id");

				data = new RawContactData();
				data.mimeType = "vnd.android.cursor.item/nickname";
				if (dataId != null)
					data.dataId = Long.parseLong(dataId);
				List<RawContactDataField> dataFieldList = data.dataFieldList;

				if (nickName != null)
					dataFieldList.add(new RawContactDataField(
							"data1", nickName));
				if (type != null)
					dataFieldList.add(new RawContactDataField(
							"data2", type));
				if (label != null)
					dataFieldList.add(new RawContactDataField("data3",
							label));

				parser.nextTag();
				parser.require(XmlPullParser.END_TAG, null, "nickname");
			} else if (tagName.equals("note")) {
				parser.require(XmlPullParser.START_TAG, null, "note");
				// The note text comes from an attribute rather than element content, because every
				// child must be empty for the end-tag check to pass.
				String note = parser.getAttributeValue(null, "note");
				String dataId = parser.getAttributeValue(null, "data-id");

				data = new RawContactData();
				data.mimeType = "vnd.android.cursor.item/note";
				if (dataId != null)
					data.dataId = Long.parseLong(dataId);
				List<RawContactDataField> dataFieldList = data.dataFieldList;
				if (note != null)
					dataFieldList.add(new RawContactDataField("data1", note));

				parser.nextTag();
				parser.require(XmlPullParser.END_TAG, null, "note");
			} else if (tagName.equals("organization")) {
				parser.require(XmlPullParser.START_TAG, null, "organization");
				String companyName = parser.getAttributeValue(null,
						"company-name");
				String title = parser.getAttributeValue(null, "title");
				String department = parser.getAttributeValue(null, "department");
				String jobDescription = parser.getAttributeValue(null,
						"job-description");
				String symbol = parser.getAttributeValue(null, "symbol");
				String phoneticName = parser.getAttributeValue(null,
						"phonetic-name");
				String officeLocation = parser.getAttributeValue(null,
						"office-location");
				// type and label are added as data2 and data3 after the data4 to data9 fields, so
				// this list does not follow column order.
				String type = parser.getAttributeValue(null, "type");
				String label = parser.getAttributeValue(null, "label");

				String dataId = parser.getAttributeValue(null, "data-id");

				data = new RawContactData();
				if (dataId != null)
					data.dataId = Long.parseLong(dataId);
				data.mimeType = "vnd.android.cursor.item/organization";
				List<RawContactDataField> dataFieldList = data.dataFieldList;
				if (companyName != null)
					dataFieldList.add(new RawContactDataField(
							"data1", companyName));
				if (title != null)
					dataFieldList.add(new RawContactDataField("data4",
							title));
				if (department != null)
					dataFieldList.add(new RawContactDataField("data5",
							department));
				if (jobDescription != null)
					dataFieldList.add(new RawContactDataField("data6",
							jobDescription));
				if (symbol != null)
					dataFieldList.add(new RawContactDataField("data7", symbol));
				if (phoneticName != null)
					dataFieldList.add(new RawContactDataField(
							"data8", phoneticName));
				if (officeLocation != null)
					dataFieldList.add(new RawContactDataField(
							"data9", officeLocation));
				if (type != null)
					dataFieldList.add(new RawContactDataField(
							"data2", type));
				if (label != null)
					dataFieldList.add(new RawContactDataField("data3",
							label));

				parser.nextTag();
				parser.require(XmlPullParser.END_TAG, null, "organization");
			} else if (tagName.equals("relation")) {
				parser.require(XmlPullParser.START_TAG, null, "relation");
				String name = parser.getAttributeValue(null, "name");
				String type = parser.getAttributeValue(null, "type");
				String label = parser.getAttributeValue(null, "label");

				String dataId = parser.getAttributeValue(null, "data-id");

				data = new RawContactData();
				data.mimeType = "vnd.android.cursor.item/relation";
				if (dataId != null)
					data.dataId = Long.parseLong(dataId);
				List<RawContactDataField> dataFieldList = data.dataFieldList;
				if (name != null)
					dataFieldList.add(new RawContactDataField(
							"data1", name));
				if (type != null)
					dataFieldList.add(new RawContactDataField(
							"data2", type));
				if (label != null)
					dataFieldList.add(new RawContactDataField("data3",
							label));

				parser.nextTag();
				parser.require(XmlPullParser.END_TAG, null, "relation");

			} else if (tagName.equals("structured-postal")) {
				parser.require(XmlPullParser.START_TAG, null,
						"structured-postal");
				String address = parser.getAttributeValue(null, "address");
				String type = parser.getAttributeValue(null, "type");
				String label = parser.getAttributeValue(null, "label");
				String street = parser.getAttributeValue(null, "street");
				String pobox = parser.getAttributeValue(null, "pobox");
				String neighborhood = parser.getAttributeValue(null,
						"neighborhood");
				String city = parser.getAttributeValue(null, "city");
				String region = parser.getAttributeValue(null, "region");
				// The attribute is named zip, and its value lands in data9.
				String postalCode = parser.getAttributeValue(null, "zip");
				String country = parser.getAttributeValue(null, "country");

				String dataId = parser.getAttributeValue(null, "data-id");
				data = new RawContactData();
				if (dataId != null)
					data.dataId = Long.parseLong(dataId);
				data.mimeType = "vnd.android.cursor.item/postal-address_v2";
				List<RawContactDataField> dataFieldList = data.dataFieldList;
				if (address != null)
					dataFieldList.add(new RawContactDataField(
							"data1", address));
				if (type != null)
					dataFieldList.add(new RawContactDataField(
							"data2", type));
				if (label != null)
					dataFieldList.add(new RawContactDataField("data3",
							label));
				if (street != null)
					dataFieldList.add(new RawContactDataField("data4",
							street));
				if (pobox != null)
					dataFieldList.add(new RawContactDataField("data5",
							pobox));
				if (neighborhood != null)
					dataFieldList.add(new RawContactDataField("data6",
							neighborhood));
				if (city != null)
					dataFieldList.add(new RawContactDataField("data7",
							city));
				if (region != null)
					dataFieldList.add(new RawContactDataField("data8",
							region));
				if (postalCode != null)
					dataFieldList.add(new RawContactDataField(
							"data9", postalCode));
				if (country != null)
					dataFieldList.add(new RawContactDataField(
							"data10", country));

				parser.nextTag();
				parser.require(XmlPullParser.END_TAG, null,
						"structured-postal");
			} else if (tagName.equals("website")) {
				parser.require(XmlPullParser.START_TAG, null, "website");
				String url = parser.getAttributeValue(null, "url");
				String type = parser.getAttributeValue(null, "type");
				String label = parser.getAttributeValue(null, "label");

				String dataId = parser.getAttributeValue(null, "data-id");
				data = new RawContactData();
				data.mimeType = "vnd.android.cursor.item/website";
				if (dataId != null)
					data.dataId = Long.parseLong(dataId);
				List<RawContactDataField> dataFieldList = data.dataFieldList;
				if (url != null)
					dataFieldList.add(new RawContactDataField("data1",
							url));
				if (type != null)
					dataFieldList.add(new RawContactDataField(
							"data2", type));
				if (label != null)
					dataFieldList.add(new RawContactDataField("data3",
							label));
				parser.nextTag();
				parser.require(XmlPullParser.END_TAG, null, "website");
			} else if (tagName.equals("photo")) {
				parser.require(XmlPullParser.START_TAG, null, "photo");

				String dataId = parser.getAttributeValue(null, "data-id");
				// The whole photo arrives Base64-encoded in a single attribute.
				String photoDataStr = parser.getAttributeValue(null, "data");

				data = new RawContactData();
				data.mimeType = "vnd.android.cursor.item/photo";
				if (dataId != null)
					data.dataId = Long.parseLong(dataId);
				List<RawContactDataField> dataFieldList = data.dataFieldList;
				if (photoDataStr != null) {
					// Decoded with Base64Util. This is the only field in the parser whose value is
					// a byte array instead of a String.
					byte[] photoData = Base64Util.decode(photoDataStr);
					dataFieldList.add(new RawContactDataField("data15",
							photoData));
				}

				parser.nextTag();
				parser.require(XmlPullParser.END_TAG, null, "photo");
			} else {
				// An unrecognized child tag aborts the whole parse instead of being skipped. Any
				// new element kind must get its own branch here before the XML can contain it.
				throw new RuntimeException("INVALID TAG: " + tagName);
			}
			// Every recognized branch assigns data and unknown tags throw, so each child adds
			// exactly one row, in document order.
			if (data != null)
				dataList.add(data);
			// Steps off the child's end tag onto the next sibling's start tag or onto the closing
			// contact tag, which the loop condition then checks.
			parser.nextTag();
		}

		return retVal;
	}

	/**
	 * Copied from the contact element's attributes. They stay strings, including the id, and each
	 * is null when its attribute is absent.
	 */
	public String version;
	public String rawContactId;
	public String sourceId;

	/**
	 * One entry per child element, in the order the children appear in the XML.
	 */
	public List<RawContactData> dataList = new ArrayList<RawContactData>();

	/**
	 * The account pair comes from the account-name and account-type attributes. Either can be null
	 * independently.
	 */
	public String accountName;
	public String accountType;

	/**
	 * The logger is shared by all instances. parseXml logs the full XML only when debug is
	 * enabled, but it logs each tag name on every pass.
	 */
	private static final Logger s_logger = LoggerFactory
			.getLogger(RawContact.class);

}
