/*
 * Serializes one legacy-provider group or contact as an XML fragment written straight to a
 * caller's stream, reading rows through the ContentResolver with the fixed projections declared in
 * the nested query interfaces. writeGroup reads a single row by id and emits one self-closing
 * group element, while writeContact opens six cursors (person, phones, contact methods,
 * organizations, group memberships, photos) and emits a contact element whose children appear in
 * that order. Each projection's column constants are positions in its array, so the array and the
 * constants must change together. Neither method flushes or closes the stream; that stays with the
 * caller.
 */
package com.renratro.android.sync.service.http.legacy;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Contacts;

import com.renratro.android.sync.service.http.ProtocolConstants;
import com.renratro.android.util.Base64Util;
import com.renratro.android.util.XmlEncoder;

import java.io.IOException;
import java.io.OutputStream;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

public class ContactSyncContentProducerHelperLegacy implements ProtocolConstants 
{		
	private static final Logger s_logger = LoggerFactory.getLogger(ContactSyncContentProducerHelperLegacy.class);
	
	/**
	 * Writes one self-closing group element whose id is the passed id and whose title and notes
	 * come from the row's name and notes, both run through XmlEncoder. For example, group 3 named
	 * Work with notes x gives a group element with id="3" title="Work" notes="x". The id is
	 * unboxed by withAppendedId, so a null groupId throws NullPointerException before any query
	 * runs.
	 */
	public static void writeGroup(ContentResolver contentResolver, Long groupId, OutputStream os)throws IOException 
	{   
		Uri groupUri=ContentUris.withAppendedId(Contacts.Groups.CONTENT_URI, groupId);
		Cursor groups = contentResolver.query(
				groupUri,
				GroupsQuery.GROUPS_PROJECTION,
				null,
				null,
				null);
		// Precondition: the id must match a row, since the reads below use whatever the cursor's
		// first row holds.
		groups.moveToFirst();
		
		try {
			String name=groups.getString(GroupsQuery.GROUPS_NAME_COLUMN);
			String notes=groups.getString(GroupsQuery.GROUPS_NOTES_COLUMN);
			// The whole element is built as one string and turned into bytes with the platform
			// default charset, as is every write in this class.
			os.write(("<group" + 
					" xmlns=\"http://group.android.sync.example\"" +
					" id=\"" + groupId
					+ "\" title=\"" + XmlEncoder.encode(name)
					+ "\" notes=\"" + XmlEncoder.encode(notes)
					+ "\"/>").getBytes());			
		}
		finally {
            // Closing in finally releases the cursor even when the write throws IOException.
            groups.close();
        }
	}

	/**
	 * All six queries run before anything is written, each filtered by the same contact id, and
	 * the finally block closes every cursor whether the contact element completes or a write fails
	 * partway through.
	 */
	public static void writeContact(ContentResolver contentResolver, Long contactId, OutputStream os)throws IOException 
	{        
        Uri peopleUri = ContentUris.withAppendedId(Contacts.People.CONTENT_URI, contactId);
        Cursor people = contentResolver.query(peopleUri, PeopleQuery.PEOPLE_PROJECTION, null, null, null);

        // The selection embeds the id as digits in the SQL text, so contact 42 gives the PERSON_ID
        // column compared with 42; the id is a Long, so no quoting is needed.
        Cursor phones = contentResolver.query(Contacts.Phones.CONTENT_URI, PhoneQuery.PHONE_PROJECTION, Contacts.Phones.PERSON_ID + "=" + contactId, null, null);

        Cursor contactMethods = contentResolver.query(Contacts.ContactMethods.CONTENT_URI, ContactMethodsQuery.CONTACT_METHOD_PROJECTION, Contacts.ContactMethods.PERSON_ID + "=" + contactId, null, null);

        Cursor organizations = contentResolver.query(Contacts.Organizations.CONTENT_URI, OrganizationsQuery.ORGANIZATION_PROJECTION, Contacts.Phones.PERSON_ID + "=" + contactId, null, null);
        
        Cursor groupMemberships = contentResolver.query(Contacts.GroupMembership.CONTENT_URI, GroupMembershipQuery.GROUPMEMBERSHIP_PROJECTION, Contacts.GroupMembership.PERSON_ID + "=" + contactId, null, null);
        
        Cursor photos = contentResolver.query(Contacts.Photos.CONTENT_URI, PhotosQuery.PHOTO_PROJECTION, Contacts.Photos.PERSON_ID + "=" + contactId, null, null);
        
        try {
            // The root element carries the id as source-id; every child written below sits inside
            // it until the closing tag at the end of the try block.
            os.write(("<contact" + 
            		" xmlns=\"http://contact.legacy.android.sync.example\"" +  
            		" source-id=\"" + contactId 
            		+ "\">").getBytes());   

            // One person element per row; id is always written, while display-name, name and notes
            // appear only when non-null. Each attribute ends with a space, so a person with only a
            // name Ann comes out as person id="42" name="Ann" followed by a space and the closing
            // />.
            while (people.moveToNext()) {
                String displayName = people.getString(PeopleQuery.PEOPLE_DISPLAY_NAME_COLUMN);
                String name = people.getString(PeopleQuery.PEOPLE_NAME_COLUMN);
                String notes = people.getString(PeopleQuery.PEOPLE_NOTES_COLUMN);   
                os.write(("<person ").getBytes());
                os.write(("id=\"" + contactId + "\" ").getBytes());
                
                if (displayName != null) {
                	os.write(("display-name=\"" + XmlEncoder.encode(displayName) + "\" ").getBytes());
                }
                if (name != null) {
                	os.write(("name=\"" + XmlEncoder.encode(name) + "\" ").getBytes());
                }
                if (notes != null) {
                	os.write(("notes=\"" + XmlEncoder.encode(notes) + "\" ").getBytes());
	            }
                
                os.write(("/>").getBytes());
            }  
            
            // Id, is-primary and type are always written; number and label only when non-null.
            // is-primary is true only when the column holds exactly 1, so 0 or any other value
            // writes false.
            while (phones.moveToNext()) {
                int phoneId = phones.getInt(PhoneQuery.PHONES_ID_COLUMN);
                boolean isPrimary = phones.getInt(PhoneQuery.PHONE_IS_PRIMARY_COLUMN) == 1;
                String number = phones.getString(PhoneQuery.PHONES_NUMBER_COLUMN);
                int type = phones.getInt(PhoneQuery.PHONES_TYPE_COLUMN);
                String label = phones.getString(PhoneQuery.PHONES_LABEL_COLUMN);  
                
                os.write(("<phone ").getBytes());
                os.write(("id=\"" + phoneId + "\" ").getBytes());
                os.write(("is-primary=\"" + isPrimary + "\" ").getBytes());
                if (number != null) {
                	os.write(("number=\"" + XmlEncoder.encode(number) + "\" ").getBytes());
                }
                os.write(("type=\"" + type + "\" ").getBytes());
                if (label != null) {
                	os.write(("label=\"" + XmlEncoder.encode(label) + "\" ").getBytes());
                }
                os.write(("/>").getBytes());
            }

            // Unlike phones, a row whose data is null produces no element at all, so every emitted
            // contact-method has a data attribute.
            while (contactMethods.moveToNext()) { 
            	int contactMethodId = contactMethods.getInt(ContactMethodsQuery.CONTACT_METHOD_ID_COLUMN);
            	boolean isPrimary = contactMethods.getInt(ContactMethodsQuery.CONTACT_METHOD_IS_PRIMARY_COLUMN) == 1;
                String data = contactMethods.getString(ContactMethodsQuery.CONTACT_METHOD_DATA_COLUMN);
                int kind = contactMethods.getInt(ContactMethodsQuery.CONTACT_METHOD_KIND_COLUMN); 
                int type = contactMethods.getInt(ContactMethodsQuery.CONTACT_METHOD_TYPE_COLUMN);
                String label = contactMethods.getString(ContactMethodsQuery.CONTACT_METHOD_LABEL_COLUMN);
                String auxData = contactMethods.getString(ContactMethodsQuery.CONTACT_METHOD_AUX_DATA_COLUMN);
                
                if (data != null) {
                	os.write(("<contact-method ").getBytes());
                	os.write(("id=\"" + contactMethodId + "\" ").getBytes());
                	os.write(("data=\"" + XmlEncoder.encode(data) + "\" ").getBytes());
                	os.write(("is-primary=\"" + isPrimary + "\" ").getBytes());
                	os.write(("type=\"" + type + "\" ").getBytes());
                	os.write(("kind=\"" + kind + "\" ").getBytes());	
                	if (label != null) {
                		os.write(("label=\"" + XmlEncoder.encode(label) + "\" ").getBytes());
                	}
                	// aux data is only sent for IM entries
                	if (Contacts.KIND_IM == kind && auxData != null) {
                		os.write(("aux-data=\"" + auxData + "\" ").getBytes());
                	}
                	os.write(("/>").getBytes());
                }
            }

            // Same attribute pattern as phones: id, is-primary and type always present, company,
            // label and title only when non-null.
            while (organizations.moveToNext()) { 
            	int organizationId = organizations.getInt(OrganizationsQuery.ORGANIZATIONS_ID_COLUMN);
                String company = organizations.getString(OrganizationsQuery.ORGANIZATIONS_COMPANY_COLUMN);
                int type = organizations.getInt(OrganizationsQuery.ORGANIZATIONS_TYPE_COLUMN);
                String label = organizations.getString(OrganizationsQuery.ORGANIZATIONS_LABEL_COLUMN);                
                String title = organizations.getString(OrganizationsQuery.ORGANIZATIONS_TITLE_COLUMN);
                boolean isPrimary = organizations.getInt(OrganizationsQuery.ORGANIZATIONS_IS_PRIMARY_COLUMN) ==1;               
                
                os.write(("<organization ").getBytes());
            	os.write(("id=\"" + organizationId + "\" ").getBytes());
            	os.write(("is-primary=\"" + isPrimary + "\" ").getBytes());
            	if (company != null) {
            		os.write(("company=\"" + XmlEncoder.encode(company) + "\" ").getBytes());
            	}
            	os.write(("type=\"" + type + "\" ").getBytes());
            	if (label != null) {
            		os.write(("label=\"" + XmlEncoder.encode(label) + "\" ").getBytes());   
            	}
            	if (title != null) {
            		os.write(("title=\"" + XmlEncoder.encode(title) + "\" ").getBytes());    
            	}
            	os.write(("/>").getBytes());
            	            	
            }
            
            while (groupMemberships.moveToNext()) { 
            	// Only the group id is read; the membership row's own _id is not sent.
            	int id = groupMemberships.getInt(GroupMembershipQuery.GROUPMEMBERSHIP_GROUP_ID_COLUMN);
                
            	// Written as a self-closing group element carrying the group's id, which the
            	// receiver links the contact to.
            	os.write(("<group ").getBytes());
            	os.write(("id=\"" + id + "\" ").getBytes());
            	os.write(("/>").getBytes());
            	            	
            }
            
            // Each photo blob is Base64-encoded into the data attribute, and a row is skipped
            // whenever the encoder returns null.
            while (photos.moveToNext()) { 
            	int id = photos.getInt(PhotosQuery.PHOTO_ID_COLUMN);
            	
            	String data = Base64Util.encode(photos.getBlob(PhotosQuery.PHOTO_DATA_COLUMN));      
            
            	if (data != null) {
            		os.write(("<photo ").getBytes());
            		os.write(("id=\"" + id + "\" ").getBytes());
            		os.write(("data=\"" + data + "\" ").getBytes());
            		os.write(("/>").getBytes());
            	}
            }

            // Closes the root element after all six child sections, which is what keeps the
            // fragment well formed.
            os.write(("</contact>").getBytes());
        } finally {
            people.close();
            phones.close();
            contactMethods.close();
            organizations.close();
            groupMemberships.close();
            photos.close();
        }        
    }
    
    /**
     * Column constants are positions in GROUPS_PROJECTION: _ID at 0, NAME at 1, NOTES at 2.
     */
    private interface GroupsQuery {
        String[] GROUPS_PROJECTION = new String[] {
        		Contacts.Groups._ID, 
                Contacts.Groups.NAME, 
                Contacts.Groups.NOTES
        };

        int GROUPS_ID_COLUMN = 0;
        int GROUPS_NAME_COLUMN = 1;
        int GROUPS_NOTES_COLUMN = 2;
    }
    
    /**
     * Positions must follow the array order; NOTES sits at 3 after PHONETIC_NAME, so inserting a
     * column earlier in the array would shift every later constant.
     */
    private interface PeopleQuery {
        String[] PEOPLE_PROJECTION = new String[] {
        		Contacts.People.DISPLAY_NAME, 
                Contacts.People.NAME, 
                Contacts.People.PHONETIC_NAME, 
                Contacts.People.NOTES,
                Contacts.People.IM_ACCOUNT,
                Contacts.People.IM_HANDLE,
                Contacts.People.IM_PROTOCOL
        };

        int PEOPLE_DISPLAY_NAME_COLUMN = 0;
        int PEOPLE_NAME_COLUMN = 1;
        int PEOPLE_PHONETIC_NAME_COLUMN = 2;
        int PEOPLE_NOTES_COLUMN = 3;
        int PEOPLE_IM_ACCOUNT_COLUMN = 4;
        int PEOPLE_IM_HANDLE_COLUMN = 5;
        int PEOPLE_IM_PROTOCOL_COLUMN = 6;
    }
    
    /**
     * ISPRIMARY is last at position 4, after TYPE, LABEL and NUMBER.
     */
    private interface PhoneQuery {
        String[] PHONE_PROJECTION = new String[] {
        	Contacts.Phones._ID,
        	Contacts.Phones.TYPE,
            Contacts.Phones.LABEL,
            Contacts.Phones.NUMBER,
            Contacts.Phones.ISPRIMARY
        };

        int PHONES_ID_COLUMN = 0;
        int PHONES_TYPE_COLUMN = 1;
        int PHONES_LABEL_COLUMN = 2;
        int PHONES_NUMBER_COLUMN = 3;
        int PHONE_IS_PRIMARY_COLUMN=4;
    }
    
    /**
     * The constants are listed out of order but each still matches its array position, e.g. DATA
     * is the fifth entry, so its index is 4.
     */
    private interface ContactMethodsQuery {
        String[] CONTACT_METHOD_PROJECTION = new String[] {
        	Contacts.ContactMethods._ID,
        	Contacts.ContactMethods.KIND, 
        	Contacts.ContactMethods.TYPE,
        	Contacts.ContactMethods.LABEL,            
            Contacts.ContactMethods.DATA,
            Contacts.ContactMethods.AUX_DATA,
            Contacts.ContactMethods.ISPRIMARY
        };
        
        int CONTACT_METHOD_DATA_COLUMN = 4;
        int CONTACT_METHOD_ID_COLUMN = 0;        
        int CONTACT_METHOD_KIND_COLUMN = 1;
        int CONTACT_METHOD_TYPE_COLUMN = 2;
        int CONTACT_METHOD_LABEL_COLUMN = 3;
        int CONTACT_METHOD_AUX_DATA_COLUMN = 5;
        int CONTACT_METHOD_IS_PRIMARY_COLUMN = 6;
    }
    
/**
 * Six columns, with ISPRIMARY last at position 5.
 */
private interface OrganizationsQuery {
        String[] ORGANIZATION_PROJECTION = new String[] {
        	Contacts.Organizations._ID,
        	Contacts.Organizations.COMPANY,        	
        	Contacts.Organizations.TYPE,
            Contacts.Organizations.LABEL,
            Contacts.Organizations.TITLE,
            Contacts.Organizations.ISPRIMARY
        };
        
        int ORGANIZATIONS_ID_COLUMN = 0;
        int ORGANIZATIONS_COMPANY_COLUMN = 1;
        int ORGANIZATIONS_TYPE_COLUMN = 2;
        int ORGANIZATIONS_LABEL_COLUMN = 3;
        int ORGANIZATIONS_TITLE_COLUMN = 4;        
        int ORGANIZATIONS_IS_PRIMARY_COLUMN = 5;
    }

/**
 * writeContact reads GROUP_ID at position 1.
 */
private interface GroupMembershipQuery {
    String[] GROUPMEMBERSHIP_PROJECTION = new String[] {
    	Contacts.GroupMembership._ID,
    	Contacts.GroupMembership.GROUP_ID
    };
    
    int GROUPMEMBERSHIP_ID_COLUMN = 0;
    int GROUPMEMBERSHIP_GROUP_ID_COLUMN = 1;        
    
}

/**
 * DATA at position 1 holds the photo blob that writeContact Base64-encodes.
 */
private interface PhotosQuery {
    String[] PHOTO_PROJECTION = new String[] {
    	Contacts.Photos._ID,
    	Contacts.Photos.DATA
    };
    
    int PHOTO_ID_COLUMN = 0;
    int PHOTO_DATA_COLUMN = 1;            
}

}
