/*
 * Reads one plugin description from XML into public string fields. parseXml positions a pull
 * parser on the root element, checks that it is named plugin, copies ten of its attributes and
 * returns without reading any further content.
 */
package com.renratro.android.sync.domain;

import java.io.IOException;
import java.io.StringReader;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class MixinPlugins {

    private static final Logger s_logger = LoggerFactory.getLogger(MixinPlugins.class);

    public String pluginId;
    public String mimetype;
    public String installed;
    public String plugin_type;
    public String uuid;
    public String times_used;
    public String state;
    public String package_name;
    public String plugin_name;
    public String version;

    public static MixinPlugins parseXml(String contactXml) throws XmlPullParserException, IOException {

        if (s_logger.isDebugEnabled()) {
            s_logger.debug("Parsing PluginXml: " + contactXml);
        }

        MixinPlugins retVal = new MixinPlugins();

        String xmlns = null;

        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        XmlPullParser parser = factory.newPullParser();

        parser.setInput(new StringReader(contactXml));
        parser.nextTag();
        // Throws XmlPullParserException if the first tag is not plugin; with a null namespace only
        // the name is checked.
        parser.require(XmlPullParser.START_TAG, xmlns, "plugin");

        // Every value stays a string, even numeric- or flag-like ones such as times_used and
        // installed. An absent attribute leaves its field null.
        retVal.version = parser.getAttributeValue(xmlns, "version");
        retVal.pluginId = parser.getAttributeValue(xmlns, "plugin_id");
        retVal.mimetype = parser.getAttributeValue(xmlns, "mimetype");
        retVal.installed = parser.getAttributeValue(xmlns, "installed");
        retVal.plugin_type = parser.getAttributeValue(xmlns, "plugin_type");
        retVal.uuid = parser.getAttributeValue(xmlns, "uuid");
        retVal.times_used = parser.getAttributeValue(xmlns, "times_used");
        retVal.state = parser.getAttributeValue(xmlns, "state");
        retVal.package_name = parser.getAttributeValue(xmlns, "package");
        retVal.plugin_name = parser.getAttributeValue(xmlns, "plugin_name");

        // Nothing after the root start tag is read, so child elements are ignored.
        return retVal;
    }

}
