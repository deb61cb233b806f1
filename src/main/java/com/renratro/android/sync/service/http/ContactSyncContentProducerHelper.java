/*
 * Serializes one Android contacts group or one raw contact as XML onto a caller-supplied
 * OutputStream for sync. writeGroup reads a single Groups row and emits a group element through an
 * XmlPullParser serializer, while writeContact reads the raw contact's entity view and writes a
 * contact element by hand, with one self-closing child element per data row whose MIME type it
 * recognizes. Both methods throw SyncCancelledException when the thread's interrupt flag is set,
 * close their cursor in a finally block and leave the stream open for the caller. They share only
 * the logger and need no particular call order.
 */
package com.renratro.android.sync.service.http;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.Relation;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;

import com.renratro.android.sync.exception.SyncCancelledException;
import com.renratro.android.util.Base64Util;
import com.renratro.android.util.XmlEncoder;

import java.io.IOException;
import java.io.OutputStream;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * Helper class for writing RawContact and Group objects to OutputStream
 */
public class ContactSyncContentProducerHelper
{
   /**
    * Shared by both methods; debug output includes ids, MIME types and some field values such as
    * phone numbers and names.
    */
   private static final Logger s_logger = LoggerFactory.getLogger(ContactSyncContentProducerHelper.class);

   /**
    * Looks up the group by row id and writes one XML document for it. The Long is unboxed for
    * withAppendedId, so a null groupId throws NullPointerException. Nothing is written if the
    * serializer cannot be created, the group has no row, or its title is null.
    */
   public static void writeGroup(Context context, Long groupId, OutputStream out) throws IOException,
         SyncCancelledException
   {
      Uri uri = ContentUris.withAppendedId(Groups.CONTENT_URI, groupId);
      s_logger.debug("GrouptId: " + groupId);
      XmlSerializer serializer = null;
      try
      {
         // On failure the error is only logged, serializer stays null and the method returns
         // normally without writing, so the caller gets no exception.
         XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
         serializer = factory.newSerializer();
      }
      catch (XmlPullParserException e)
      {
         s_logger.error("Failed to initialize xmlserializer", e);
      }
      if (serializer != null)
      {
         // The projection order fixes the indexes read below: 0 is the title and 1 is the notes.
         Cursor c = context.getContentResolver().query(uri, new String[] { Groups.TITLE, Groups.NOTES }, null, null,
               null);

         // Must be set before startDocument; the serializer encodes its output to the stream as
         // UTF-8.
         serializer.setOutput(out, "UTF-8");
         try
         {
            // Only the first row is used because an id-qualified URI matches at most one group. A
            // missing group or a null title produces no output at all, not even an empty document.
            if (c.moveToNext() && !c.isNull(0))
            {
               // Checked after the query but before any byte is written, so a cancelled sync
               // leaves the stream untouched for this group.
               if (Thread.interrupted()) throw new SyncCancelledException("Sync cancelled");
               serializer.startDocument("UTF-8", true);
               serializer.startTag("http://group.sync.example", "group");
               // The id comes from the argument rather than the cursor, e.g. groupId 42 gives
               // group-id="42".
               serializer.attribute(null, "group-id", Long.toString(groupId.longValue()));
               serializer.attribute(null, "title", c.getString(0));
               // Notes is omitted when null, so a missing value and an empty string stay
               // distinguishable to the reader.
               if (!c.isNull(1))
               {
                  serializer.attribute(null, "notes", c.getString(1));
               }
               serializer.endTag("http://group.sync.example", "group");
               serializer.endDocument();
               // Pushes buffered serializer output into out; without it the closing tag could
               // remain buffered. The stream itself is not closed.
               serializer.flush();
            }
         }
         finally
         {
            c.close();
         }
      }
   }

   /**
    * Writes one contact element holding all data rows of the raw contact. Unlike writeGroup it
    * builds XML by string concatenation, escaping text values with XmlEncoder, and converts each
    * piece with getBytes, which uses the platform default charset.
    */
   public static void writeContact(Context context, Long rawContactId, OutputStream out) throws IOException,
         SyncCancelledException
   {
      // Cancellation is tested once here, before the query, and not again per data row.
      if (Thread.interrupted()) throw new SyncCancelledException("Sync cancelled");
      // The entity view joins the raw contact with its data rows, e.g. id 7 gives the raw contact
      // URI with "/7/entity" appended.
      Uri uri = Uri.withAppendedPath(ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawContactId), "entity");
      // The trailing index comments are the positions read by getString, getInt and getBlob below;
      // inserting or reordering a column means renumbering every read. What DATA1 to DATA15 hold
      // depends on the row's MIME type.
      String[] projection = new String[] { ContactsContract.RawContacts.Entity.DATA_ID, // 0
            ContactsContract.RawContacts.VERSION, // 1
            ContactsContract.RawContacts.Entity.MIMETYPE, // 2
            ContactsContract.RawContacts.Entity.DATA1, // 3
            ContactsContract.RawContacts.Entity.DATA2, // 4
            ContactsContract.RawContacts.Entity.DATA3, // 5
            ContactsContract.RawContacts.Entity.DATA4, // 6
            ContactsContract.RawContacts.Entity.DATA5, // 7
            ContactsContract.RawContacts.Entity.DATA6, // 8
            ContactsContract.RawContacts.Entity.DATA7, // 9
            ContactsContract.RawContacts.Entity.DATA8, // 10
            ContactsContract.RawContacts.Entity.DATA9, // 11
            ContactsContract.RawContacts.Entity.DATA10, // 12
            ContactsContract.RawContacts.Entity.DATA11, // 13
            ContactsContract.RawContacts.Entity.DATA12, // 14
            ContactsContract.RawContacts.Entity.DATA13, // 15
            ContactsContract.RawContacts.Entity.DATA14, // 16
            ContactsContract.RawContacts.Entity.DATA15, // 17
            ContactsContract.RawContacts.ACCOUNT_TYPE, // 18
            ContactsContract.RawContacts.ACCOUNT_NAME // 19
      };
      s_logger.debug("RawContactId: " + rawContactId);
      s_logger.debug("EntityUri: " + uri);
      Cursor c = context.getContentResolver().query(uri, projection, null, null, null);
      try
      {

         // The opening tag is written from the first row; the else branch writes the same tag
         // without account attributes when there are no rows.
         if (c.moveToFirst())
         {
            // Account columns come from the raw contact and repeat on every joined row, so the
            // first row is enough.
            String accountType = c.getString(18);
            String accountName = c.getString(19);

            // Both values are required: if either is null, both account attributes are left out.
            if (accountType == null || accountName == null)
            {
               out.write(("<contact xmlns=\"" + "http://contact.sync.example" + "\" raw-contact-id=\"" + rawContactId + "\">")
                     .getBytes());
            }
            else
            {
               // Whenever writing out a contact, if contact has a valid account type and account name then include an
               // attribute for account-type and account-name
               out.write(("<contact xmlns=\"" + "http://contact.sync.example" + "\" raw-contact-id=\"" + rawContactId
                     + "\" account-type=\"" + XmlEncoder.encode(accountType) + "\" account-name=\""
                     + XmlEncoder.encode(accountName) + "\">").getBytes());
            }
            // do-while because moveToFirst has already positioned the cursor on the first row; a
            // plain while over moveToNext would skip it.
            do
            {
               Long dataId = c.getLong(0);
               s_logger.debug("DataId: " + dataId);
               if (dataId != null)
               {
                  // Rows whose MIME type is null or not matched below are skipped silently, so
                  // unknown kinds never reach the output.
                  String mimeType = c.getString(2);
                  s_logger.debug("MimeType: " + mimeType);
                  if (mimeType != null)
                  {
                     if (mimeType.equals(Email.CONTENT_ITEM_TYPE))
                     {
                        String data = c.getString(3);
                        int type = c.getInt(4);
                        String label = c.getString(5);
                        if (data != null)
                        {
                           out.write("<email ".getBytes());
                           out.write(("data-id=\"" + dataId + "\" ").getBytes());
                           out.write(("address=\"" + XmlEncoder.encode(data) + "\" ").getBytes());
                           out.write(("type=\"" + type + "\" ").getBytes());
                           if (label != null)
                           {
                              out.write(("label=\"" + XmlEncoder.encode(label) + "\" ").getBytes());
                           }
                           out.write("/>".getBytes());
                        }
                     }
                     else if (mimeType.equals(ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE))
                     {
                        // Event: DATA1 is the start date, DATA2 the type, DATA3 the label. Unlike
                        // most kinds the element is written without first checking the date for
                        // null.
                        String startDate = c.getString(3);
                        int type = c.getInt(4);
                        String label = c.getString(5);
                        out.write("<event ".getBytes());
                        out.write(("data-id=\"" + dataId + "\" ").getBytes());
                        out.write(("start-date=\"" + XmlEncoder.encode(startDate) + "\" ").getBytes());
                        out.write(("type=\"" + type + "\" ").getBytes());
                        if (label != null)
                        {
                           out.write(("label=\"" + XmlEncoder.encode(label) + "\" ").getBytes());
                        }
                        out.write("/>".getBytes());
                     }
                     else if (mimeType.equals(GroupMembership.CONTENT_ITEM_TYPE))
                     {
                        // Group membership: DATA1 holds the group's row id, the same value
                        // writeGroup emits as group-id, which lets the receiver link contacts to
                        // groups.
                        Long groupId = c.getLong(3);
                        out.write("<group ".getBytes());
                        out.write(("data-id=\"" + dataId + "\" ").getBytes());
                        out.write(("group-id=\"" + groupId + "\" ").getBytes());
                        out.write("/>".getBytes());
                     }
                     else if (mimeType.equals(Im.CONTENT_ITEM_TYPE))
                     {
                        // IM: DATA1 address, DATA2 type, DATA3 label, then DATA5 protocol and
                        // DATA6 custom protocol at indexes 7 and 8; DATA4 at index 6 is not read.
                        String data = c.getString(3);
                        int type = c.getInt(4);
                        String label = c.getString(5);
                        String protocol = c.getString(7);
                        String customProtocol = c.getString(8);
                        if (data != null)
                        {
                           out.write("<im ".getBytes());
                           out.write(("data-id=\"" + dataId + "\" ").getBytes());
                           out.write(("address=\"" + XmlEncoder.encode(data) + "\" ").getBytes());
                           out.write(("type=\"" + type + "\" ").getBytes());
                           if (label != null)
                           {
                              out.write(("label=\"" + XmlEncoder.encode(label) + "\" ").getBytes());
                           }
                           if (protocol != null)
                           {
                              // The protocol value is written exactly as stored, without passing
                              // through XmlEncoder.
                              out.write(("protocol=\"" + protocol + "\" ").getBytes());
                           }
                           if (customProtocol != null)
                           {
                              out.write(("custom-protocol=\"" + XmlEncoder.encode(customProtocol) + "\" ").getBytes());
                           }
                           out.write("/>".getBytes());
                        }
                     }
                     else if (mimeType.equals(Nickname.CONTENT_ITEM_TYPE))
                     {
                        // Nickname: DATA1 is the name; type and label are read only once the name
                        // is known to be non-null.
                        String data = c.getString(3);
                        if (data != null)
                        {
                           int type = c.getInt(4);
                           String label = c.getString(5);
                           out.write("<nickname ".getBytes());
                           out.write(("data-id=\"" + dataId + "\" ").getBytes());
                           out.write(("nickname=\"" + XmlEncoder.encode(data) + "\" ").getBytes());
                           out.write(("type=\"" + type + "\" ").getBytes());
                           if (label != null)
                           {
                              out.write(("label=\"" + XmlEncoder.encode(label) + "\" ").getBytes());
                           }
                           out.write("/>".getBytes());
                        }
                     }
                     else if (mimeType.equals(Note.CONTENT_ITEM_TYPE))
                     {
                        // Note: DATA1 holds the whole note text, written as an attribute value so
                        // XmlEncoder has to escape quotes and markup in it.
                        String data = c.getString(3);
                        if (data != null)
                        {
                           out.write("<note ".getBytes());
                           out.write(("data-id=\"" + dataId + "\" ").getBytes());
                           out.write(("note=\"" + XmlEncoder.encode(data) + "\" ").getBytes());
                           out.write("/>".getBytes());
                        }
                     }
                     else if (mimeType.equals(Organization.CONTENT_ITEM_TYPE))
                     {
                        // Organization: DATA1 company, DATA2 type, DATA3 label, DATA4 title, DATA5
                        // department, DATA6 job description, DATA7 symbol, DATA8 phonetic name,
                        // DATA9 office location. The element is always written, carrying only the
                        // non-null fields plus the type.
                        String companyName = c.getString(3);
                        int type = c.getInt(4);
                        String label = c.getString(5);
                        String title = c.getString(6);
                        String department = c.getString(7);
                        String jobDescription = c.getString(8);
                        String symbol = c.getString(9);
                        String phoneticName = c.getString(10);
                        String officeLocation = c.getString(11);

                        out.write("<organization ".getBytes());
                        out.write(("data-id=\"" + dataId + "\" ").getBytes());
                        if (companyName != null)
                        {
                           out.write(("company-name=\"" + XmlEncoder.encode(companyName) + "\" ").getBytes());
                        }
                        out.write(("type=\"" + type + "\" ").getBytes());
                        if (label != null)
                        {
                           out.write(("label=\"" + XmlEncoder.encode(label) + "\" ").getBytes());
                        }
                        if (title != null)
                        {
                           out.write(("title=\"" + XmlEncoder.encode(title) + "\" ").getBytes());
                        }
                        if (department != null)
                        {
                           out.write(("department=\"" + XmlEncoder.encode(department) + "\" ").getBytes());
                        }
                        if (jobDescription != null)
                        {
                           out.write(("job-description=\"" + XmlEncoder.encode(jobDescription) + "\" ").getBytes());
                        }
                        if (symbol != null)
                        {
                           out.write(("symbol=\"" + XmlEncoder.encode(symbol) + "\" ").getBytes());
                        }
                        if (phoneticName != null)
                        {
                           out.write(("phonetic-name=\"" + XmlEncoder.encode(phoneticName) + "\" ").getBytes());
                        }
                        if (officeLocation != null)
                        {
                           out.write(("office-location=\"" + XmlEncoder.encode(officeLocation) + "\" ").getBytes());
                        }
                        out.write("/>".getBytes());
                     }
                     else if (mimeType.equals(Phone.CONTENT_ITEM_TYPE))
                     {
                        // Phone: DATA1 number, DATA2 type, DATA3 label; a row with no number
                        // writes nothing.
                        String data = c.getString(3);
                        int type = c.getInt(4);
                        String label = c.getString(5);
                        // The raw number, possibly null, goes to the debug log before the null
                        // check.
                        s_logger.debug("phone: " + data);
                        if (data != null)
                        {
                           out.write("<phone ".getBytes());
                           out.write(("data-id=\"" + dataId + "\" ").getBytes());
                           out.write(("phonenumber=\"" + XmlEncoder.encode(data) + "\" ").getBytes());
                           out.write(("type=\"" + type + "\" ").getBytes());
                           if (label != null)
                           {
                              out.write(("label=\"" + XmlEncoder.encode(label) + "\" ").getBytes());
                           }
                           out.write("/>".getBytes());
                        }
                     }
                     else if (mimeType.equals(Photo.CONTENT_ITEM_TYPE))
                     {
                        // Photo: the image bytes sit in DATA15 at index 17 and are Base64 encoded.
                        // The result is written without XmlEncoder because the Base64 alphabet of
                        // letters, digits, "+", "/" and "=" holds no XML-special characters; the
                        // element appears only when the encoder returns non-null.
                        String data = Base64Util.encode(c.getBlob(17));
                        if (data != null)
                        {
                           out.write("<photo ".getBytes());
                           out.write(("data-id=\"" + dataId + "\" ").getBytes());
                           out.write(("data=\"" + data + "\" ").getBytes());
                           out.write("/>".getBytes());
                        }
                     }
                     else if (mimeType.equals(Relation.CONTENT_ITEM_TYPE))
                     {
                        // Relation: DATA1 is the related person's name, DATA2 type, DATA3 label;
                        // written only when the name is present.
                        String data = c.getString(3);
                        int type = c.getInt(4);
                        String label = c.getString(5);
                        if (data != null)
                        {
                           out.write("<relation ".getBytes());
                           out.write(("data-id=\"" + dataId + "\" ").getBytes());
                           out.write(("name=\"" + XmlEncoder.encode(data) + "\" ").getBytes());
                           out.write(("type=\"" + type + "\" ").getBytes());
                           if (label != null)
                           {
                              out.write(("label=\"" + XmlEncoder.encode(label) + "\" ").getBytes());
                           }
                           out.write("/>".getBytes());
                        }
                     }
                     else if (mimeType.equals(StructuredName.CONTENT_ITEM_TYPE))
                     {
                        // Structured name: DATA1 display name, DATA2 given, DATA3 family, DATA4
                        // prefix, DATA5 middle, DATA6 suffix, DATA7 to DATA9 phonetic given,
                        // middle and family. The element is always written, with each null part
                        // omitted.
                        String displayName = c.getString(3);
                        String firstName = c.getString(4);
                        String lastName = c.getString(5);
                        String prefix = c.getString(6);
                        String middleName = c.getString(7);
                        String suffix = c.getString(8);
                        String phoneticFirstName = c.getString(9);
                        String phoneticMiddleName = c.getString(10);
                        String phoneticLastName = c.getString(11);
                        // Logs personal name data at debug level.
                        s_logger.debug("displayName: " + displayName);
                        s_logger.debug("firstName: " + firstName);
                        s_logger.debug("lastName: " + lastName);
                        out.write("<structured-name ".getBytes());
                        out.write(("data-id=\"" + dataId + "\" ").getBytes());
                        if (displayName != null)
                        {
                           out.write(("displayname=\"" + XmlEncoder.encode(displayName) + "\" ").getBytes());
                        }
                        if (firstName != null)
                        {
                           out.write(("firstname=\"" + XmlEncoder.encode(firstName) + "\" ").getBytes());
                        }
                        if (lastName != null)
                        {
                           out.write(("lastname=\"" + XmlEncoder.encode(lastName) + "\" ").getBytes());
                        }
                        if (prefix != null)
                        {
                           out.write(("prefix=\"" + XmlEncoder.encode(prefix) + "\" ").getBytes());
                        }
                        if (middleName != null)
                        {
                           out.write(("middlename=\"" + XmlEncoder.encode(middleName) + "\" ").getBytes());
                        }
                        if (suffix != null)
                        {
                           out.write(("suffix=\"" + XmlEncoder.encode(suffix) + "\" ").getBytes());
                        }
                        if (phoneticFirstName != null)
                        {
                           out.write(("phonetic-firstname=\"" + XmlEncoder.encode(phoneticFirstName) + "\" ")
                                 .getBytes());
                        }
                        if (phoneticMiddleName != null)
                        {
                           out.write(("phonetic-middlename=\"" + XmlEncoder.encode(phoneticMiddleName) + "\" ")
                                 .getBytes());
                        }
                        if (phoneticLastName != null)
                        {
                           out.write(("phonetic-lastname=\"" + XmlEncoder.encode(phoneticLastName) + "\" ").getBytes());
                        }
                        out.write("/>".getBytes());
                     }
                     else if (mimeType.equals(StructuredPostal.CONTENT_ITEM_TYPE))
                     {
                        // Postal: DATA1 formatted address, DATA2 type, DATA3 label, DATA4 street,
                        // DATA5 PO box, DATA6 neighborhood, DATA7 city, DATA8 region, DATA9
                        // postcode, DATA10 country. The element is always written; null parts are
                        // omitted while type is always present.
                        String address = c.getString(3);
                        int type = c.getInt(4);
                        String label = c.getString(5);
                        String street = c.getString(6);
                        String pobox = c.getString(7);
                        String neighborhood = c.getString(8);
                        String city = c.getString(9);
                        String region = c.getString(10);
                        String zip = c.getString(11);
                        String country = c.getString(12);
                        out.write("<structured-postal ".getBytes());
                        out.write(("data-id=\"" + dataId + "\" ").getBytes());
                        if (address != null)
                        {
                           out.write(("address=\"" + XmlEncoder.encode(address) + "\" ").getBytes());
                        }
                        out.write(("type=\"" + type + "\" ").getBytes());
                        if (label != null)
                        {
                           out.write(("label=\"" + XmlEncoder.encode(label) + "\" ").getBytes());
                        }
                        if (street != null)
                        {
                           out.write(("street=\"" + XmlEncoder.encode(street) + "\" ").getBytes());
                        }
                        if (pobox != null)
                        {
                           out.write(("pobox=\"" + XmlEncoder.encode(pobox) + "\" ").getBytes());
                        }
                        if (neighborhood != null)
                        {
                           out.write(("neighborhood=\"" + XmlEncoder.encode(neighborhood) + "\" ").getBytes());
                        }
                        if (city != null)
                        {
                           out.write(("city=\"" + XmlEncoder.encode(city) + "\" ").getBytes());
                        }
                        if (region != null)
                        {
                           out.write(("region=\"" + XmlEncoder.encode(region) + "\" ").getBytes());
                        }
                        if (zip != null)
                        {
                           out.write(("zip=\"" + XmlEncoder.encode(zip) + "\" ").getBytes());
                        }
                        if (country != null)
                        {
                           out.write(("country=\"" + XmlEncoder.encode(country) + "\" ").getBytes());
                        }
                        out.write("/>".getBytes());
                     }
                     else if (mimeType.equals(Website.CONTENT_ITEM_TYPE))
                     {
                        // Website: DATA1 URL, DATA2 type, DATA3 label; written only when the URL
                        // is non-null.
                        String data = c.getString(3);
                        int type = c.getInt(4);
                        String label = c.getString(5);
                        if (data != null)
                        {
                           out.write("<website ".getBytes());
                           out.write(("data-id=\"" + dataId + "\" ").getBytes());
                           out.write(("url=\"" + XmlEncoder.encode(data) + "\" ").getBytes());
                           out.write(("type=\"" + type + "\" ").getBytes());
                           if (label != null)
                           {
                              out.write(("label=\"" + XmlEncoder.encode(label) + "\" ").getBytes());
                           }
                           out.write("/>".getBytes());
                        }
                     }
                  }
               }
            } while (c.moveToNext());
         }
         else
         {

            // With no rows there is no account data, so only the namespace and raw-contact-id are
            // written, e.g. contact with raw-contact-id="7" directly followed by its closing tag.
            out.write(("<contact xmlns=\"" + "http://contact.sync.example" + "\" raw-contact-id=\"" + rawContactId + "\">")
                  .getBytes());
         }
         // Shared by both branches, so the output is always exactly one contact element whenever
         // the query yields a cursor.
         out.write("</contact>".getBytes());
      }
      finally
      {
         // Runs even when a write throws IOException, so the cursor never outlives the call.
         c.close();
      }
   }
}
