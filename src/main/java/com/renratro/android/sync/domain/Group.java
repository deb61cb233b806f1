/*
 * Reads the group-id, source-id, title and notes attributes from an XML string whose root element
 * is group. The values stay as strings, and any nested content is ignored.
 */
package com.renratro.android.sync.domain;

import java.io.IOException;
import java.io.StringReader;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * This class parses the xml content of a group
 */
public class Group
{
    private static final Logger s_logger = LoggerFactory
            .getLogger(Group.class);

    public String groupId;
    public String sourceId;
    public String title;
    public String notes;

    public Group()
    {
    }

    /**
     * Parses a group element and reads its attributes
     */
    public static Group parseXml(final String xmlStr) throws XmlPullParserException,
            IOException
    {
        // The check avoids building the logged string when debug output is off.
        if (s_logger.isDebugEnabled())
        {
            s_logger.debug("Parsing ContactXml: " + xmlStr);
        }

        final Group retVal = new Group();
        final XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        final XmlPullParser parser = factory.newPullParser();
        parser.setInput(new StringReader(xmlStr));
        // nextTag skips any prolog and whitespace up to the first start tag, and require throws
        // XmlPullParserException unless that tag is group, in any namespace.
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, null, "group");

        // Missing attributes come back null; e.g. <group group-id="5" title="Friends"/> yields
        // groupId "5" and title "Friends", with null sourceId and notes.
        retVal.groupId = parser.getAttributeValue(null, "group-id");
        retVal.sourceId = parser.getAttributeValue(null, "source-id");
        retVal.title = parser.getAttributeValue(null, "title");
        retVal.notes = parser.getAttributeValue(null, "notes");

        return retVal;
    }
}
