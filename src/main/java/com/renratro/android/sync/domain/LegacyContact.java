/*
 * Turns one contact XML document into a list of pending writes against the legacy Android Contacts
 * provider. parseXml walks the children of the root contact element with a pull parser. Most
 * recognised children become a ContactOperation that pairs a provider table URI with column values
 * taken from the element's attributes, while a few child kinds are only logged to standard output.
 * The person element's operation is kept at the head of the list, where
 * getOperationForPeopleOrNull looks for it so that repeated person elements merge into one row.
 * The caller receives the source id, the local contact id and the ordered operations.
 */
package com.renratro.android.sync.domain;

import android.content.ContentValues;
import android.net.Uri;
import android.provider.Contacts.ContactMethods;
import android.provider.Contacts.GroupMembership;
import android.provider.Contacts.Organizations;
import android.provider.Contacts.People;
import android.provider.Contacts.Phones;
import android.provider.Contacts.Photos;

import com.renratro.android.util.Base64Util;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Parsed form of one contact: identifiers read from the XML plus the provider writes needed to
 * store it.
 */
public class LegacyContact {

    private static final Logger s_logger = LoggerFactory.getLogger(LegacyContact.class);

    /**
     * Value of the root element's source-id attribute, or null if that attribute is absent.
     */
    public String mSourceId;
    /**
     * Taken from the person element's id attribute; a later person element replaces it.
     */
    public String mLocalContactId;
    public String mVersion;

    /**
     * Ordered writes. When a person element was seen, its People operation sits at index 0,
     * followed by the other rows in document order.
     */
    public ArrayList<ContactOperation> mOperations = new ArrayList<ContactOperation>();


    /**
     * One row to write: mTargetUri picks the provider table and mCv holds the column values.
     */
    public static class ContactOperation {

        /**
         * Row id parsed from the element's id (or data-id) attribute. It stays -1 when the
         * attribute is absent, and group operations never set it.
         */
        public long mId = -1L;
        public Uri mTargetUri;
        public ContentValues mCv;

    }

    /**
     * Throws XmlPullParserException if the root is not contact or an element does not close where
     * expected. Throws NumberFormatException for a non-numeric id and RuntimeException for an
     * unrecognised child tag.
     */
    public static LegacyContact parseXml(String contactXml) throws XmlPullParserException, IOException {

        if (s_logger.isDebugEnabled()) {
            s_logger.debug("Parsing ContactXml: " + contactXml);
        }

        LegacyContact retVal = new LegacyContact();

        ArrayList<ContactOperation> operationList = retVal.mOperations;

        // Passed as the namespace to every require and getAttributeValue call; with a null
        // namespace, require checks only the element name.
        String xmlns = null;

        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        XmlPullParser parser = factory.newPullParser();

        parser.setInput(new StringReader(contactXml));
        // nextTag skips whitespace and moves to the first start tag; any other text before it
        // makes the parser throw.
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, xmlns, "contact");

        // Read while the parser is still on the root start tag; after the next nextTag call these
        // attributes are no longer reachable.
        retVal.mSourceId = parser.getAttributeValue(xmlns, "source-id");

        parser.nextTag(); // Get either 'person', 'organization', etc.
        // Handled branches leave the parser on their child's end tag, and the nextTag at the
        // bottom moves on to the next child, so the loop stops on the root's end tag. For example,
        // contact > phone, person yields [People, Phones].
        while (!parser.getName().equals("contact")) {

            String tagname = parser.getName();
            s_logger.debug("TAGNAME: " + tagname);
            if (tagname.equals("person")) {
                parser.require(XmlPullParser.START_TAG, xmlns, "person");
                parser.getAttributeValue(xmlns, "display-name");
                String name = parser.getAttributeValue(xmlns, "name");
                String notes = parser.getAttributeValue(xmlns, "notes");
                retVal.mLocalContactId = parser.getAttributeValue(xmlns, "id");

                // Reuse the people operation at the head of the list if one exists
                boolean newOp = false;
                // Only index 0 is checked, which is where a People operation is always inserted
                // below. A second person element therefore gets the first one's values and
                // overwrites name and notes in place, while mId keeps the first element's id.
                ContactOperation peopleOp = getOperationForPeopleOrNull(operationList);
                ContentValues cv;
                if (peopleOp == null) {
                    cv = new ContentValues();
                    newOp = true;
                } else {
                    cv = peopleOp.mCv;
                }

                // Only an empty name is skipped. An absent name attribute returns null, which is
                // not equal to the empty string, so it is stored as a null NAME.
                if (!"".equals(name)) {
                    cv.put(People.NAME, name);
                }
                if (notes != null) {
                    cv.put(People.NOTES, notes);
                }
                if (newOp) {
                    ContactOperation peopleOperation = new ContactOperation();
                    // mId is set only when the operation is created, so later person elements
                    // cannot change it; parseLong throws on a non-numeric id.
                    if (retVal.mLocalContactId != null) {
                        peopleOperation.mId = Long.parseLong(retVal.mLocalContactId);
                    }
                    peopleOperation.mTargetUri = People.CONTENT_URI;
                    peopleOperation.mCv = cv;

                    // Inserted at index 0 even if phone or other rows were added first. This puts
                    // the People row before every other row, wherever person appears in the
                    // document.
                    operationList.add(0, peopleOperation);
                }

                // As in each handled branch, the element must be empty: nextTag must land directly
                // on its end tag, or require throws.
                parser.nextTag();
                parser.require(XmlPullParser.END_TAG, xmlns, "person");

            } else if (tagname.equals("phone")) {
                parser.require(XmlPullParser.START_TAG, xmlns, "phone");
                String type = parser.getAttributeValue(xmlns, "type");
                String number = parser.getAttributeValue(xmlns, "number");
                String label = parser.getAttributeValue(xmlns, "label");
                String id = parser.getAttributeValue(xmlns, "id");
                String primary = parser.getAttributeValue(xmlns, "is-primary");

                ContactOperation phoneOperation = new ContactOperation();
                if (id != null) {
                    phoneOperation.mId = Long.parseLong(id);
                }

                ContentValues cv = new ContentValues();
                if (type != null) {
                    cv.put(Phones.TYPE, type);
                }
                if (number != null) {
                    // The raw number string fills both NUMBER_KEY and NUMBER; no normalisation is
                    // applied here.
                    cv.put(Phones.NUMBER_KEY, number);
                    cv.put(Phones.NUMBER, number);
                }
                if (label != null) {
                    cv.put(Phones.LABEL, label);
                }
                if (primary != null) {
                    System.out.println("Phone is primary: " + number + " " + primary);
                    // parseBoolean yields true only for the text true, in any letter case, so
                    // is-primary="1" is stored as false.
                    cv.put(Phones.ISPRIMARY, Boolean.parseBoolean(primary));
                }

                phoneOperation.mTargetUri = Phones.CONTENT_URI;
                phoneOperation.mCv = cv;

                operationList.add(phoneOperation);
                parser.nextTag();
                parser.require(XmlPullParser.END_TAG, xmlns, "phone");

            } else if (tagname.equals("contact-method")) {
                parser.require(XmlPullParser.START_TAG, xmlns, "contact-method");
                String type = parser.getAttributeValue(xmlns, "type");
                String data = parser.getAttributeValue(xmlns, "data");
                String label = parser.getAttributeValue(xmlns, "label");
                String id = parser.getAttributeValue(xmlns, "id");
                String kind = parser.getAttributeValue(xmlns, "kind");
                String auxData = parser.getAttributeValue(xmlns, "aux-data");
                String primary = parser.getAttributeValue(xmlns, "is-primary");

                ContactOperation contactMethodOperation = new ContactOperation();
                if (id != null) {
                    contactMethodOperation.mId = Long.parseLong(id);
                }

                ContentValues cv = new ContentValues();
                if (data != null) {
                    cv.put(ContactMethods.DATA, data);
                }
                if (type != null) {
                    cv.put(ContactMethods.TYPE, type);
                }
                if (label != null) {
                    cv.put(ContactMethods.LABEL, label);
                }
                if (auxData != null) {
                    cv.put(ContactMethods.AUX_DATA, auxData);
                }
                if (primary != null) {
                    System.out.println("Contact Method is primary: " + data + " " + primary);
                    cv.put(ContactMethods.ISPRIMARY, Boolean.parseBoolean(primary));
                }
                // Unlike the other columns, KIND is put without a null check, so a missing kind
                // attribute stores a null KIND.
                cv.put(ContactMethods.KIND, kind);

                contactMethodOperation.mTargetUri = ContactMethods.CONTENT_URI;
                contactMethodOperation.mCv = cv;

                operationList.add(contactMethodOperation);

                parser.nextTag();
                parser.require(XmlPullParser.END_TAG, xmlns, "contact-method");

            } else if (tagname.equals("group")) {
                parser.require(XmlPullParser.START_TAG, xmlns, "group");
                // The id attribute is stored as a string in GROUP_ID rather than used as the row
                // id, so mId stays -1.
                String id = parser.getAttributeValue(xmlns, "id");

                ContactOperation groupOperation = new ContactOperation();
                ContentValues cv = new ContentValues();

                if (id != null) {
                    String groupID = id;
                    cv.put(GroupMembership.GROUP_ID, groupID);
                }

                groupOperation.mTargetUri = GroupMembership.CONTENT_URI;
                groupOperation.mCv = cv;

                operationList.add(groupOperation);

                parser.nextTag();
                parser.require(XmlPullParser.END_TAG, xmlns, "group");

            } else if (tagname.equals("organization")) {
                parser.require(XmlPullParser.START_TAG, xmlns, "organization");
                String company = parser.getAttributeValue(xmlns, "company");
                String title = parser.getAttributeValue(xmlns, "title");
                String type = parser.getAttributeValue(xmlns, "type");
                String label = parser.getAttributeValue(xmlns, "label");
                String id = parser.getAttributeValue(xmlns, "id");
                String primary = parser.getAttributeValue(xmlns, "is-primary");

                ContactOperation operation = new ContactOperation();
                if (id != null) {
                    operation.mId = Long.parseLong(id);
                }

                ContentValues cv = new ContentValues();

                if (company != null) {
                    cv.put(Organizations.COMPANY, company);
                }
                if (title != null) {
                    cv.put(Organizations.TITLE, title);
                }
                if (type != null) {
                    cv.put(Organizations.TYPE, type);
                }
                if (label != null) {
                    cv.put(Organizations.LABEL, label);
                }
                if (primary != null) {
                    cv.put(Organizations.ISPRIMARY, Boolean.parseBoolean(primary));
                }

                operation.mTargetUri = Organizations.CONTENT_URI;
                operation.mCv = cv;

                operationList.add(operation);

                parser.nextTag();
                parser.require(XmlPullParser.END_TAG, xmlns, "organization");

            } else if (tagname.equals("photo")) {

                parser.require(XmlPullParser.START_TAG, xmlns, "photo");
                // The photo's row id comes from data-id rather than id.
                String id = parser.getAttributeValue(xmlns, "data-id");
                String photo = parser.getAttributeValue(xmlns, "data");

                // data holds the image as Base64 text. When decode returns null, no photo
                // operation is added, but the end tag is still checked below.
                byte[] photoBytes = Base64Util.decode(photo);
                if (photoBytes != null) {

                    ContactOperation operation = new ContactOperation();
                    if (id != null) {
                        operation.mId = Long.parseLong(id);
                    }

                    ContentValues cv = new ContentValues();
                    cv.put(Photos.DATA, photoBytes);

                    operation.mTargetUri = Photos.CONTENT_URI;
                    operation.mCv = cv;

                    operationList.add(operation);
                }

                parser.nextTag();
                parser.require(XmlPullParser.END_TAG, xmlns, "photo");

            } else if (tagname.equals("mixin_data")) {
                // These branches for mixin_data, nickname, event, relation and website add no
                // operation and do not advance the parser. For an empty element, the loop's
                // nextTag lands on its end tag, which matches the same branch again before moving
                // on.
                System.out.println("Not processing mixin_data at the moment");

            } else if (tagname.equals("nickname")) {
                System.out.println("1.6 doens't support these fields");

            } else if (tagname.equals("event")) {
                System.out.println("1.6 doens't support these fields");

            } else if (tagname.equals("relation")) {
                System.out.println("1.6 doens't support these fields");

            } else if (tagname.equals("website")) {
                System.out.println("1.6 doens't support these fields");

            } else {
                // Any other tag name ends parsing with an unchecked exception, and the operations
                // collected so far are never returned.
                throw new RuntimeException("INVALID TAG: " + tagname);
            }

            // Moves from the current end tag to the next child's start tag, or to the root's end
            // tag, which ends the loop.
            parser.nextTag();

        }

        return retVal;
    }

    /**
     * Compares URIs by their string form and looks only at the first element, so a People
     * operation anywhere else is not found; an empty list returns null.
     */
    private static ContactOperation getOperationForPeopleOrNull(ArrayList<ContactOperation> operations) {
        if (operations.size() > 0) {
            ContactOperation cCo = operations.get(0);
            if (cCo.mTargetUri.toString().equals(People.CONTENT_URI.toString())) {
                return cCo;
            }
        }
        return null;
    }
}
