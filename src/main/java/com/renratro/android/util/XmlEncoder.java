package com.renratro.android.util;

/**
 * Escapes text for an XML attribute value written between double quotes.
 */
public class XmlEncoder
{
    /**
     * Replaces &amp; &lt; &gt; &quot; and &apos; by their entities. Null stays null.
     */
    public static String encode(String text)
    {
        if (text == null)
        {
            return null;
        }
        StringBuilder builder = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            switch (c)
            {
                case '&': builder.append("&amp;"); break;
                case '<': builder.append("&lt;"); break;
                case '>': builder.append("&gt;"); break;
                case '"': builder.append("&quot;"); break;
                case '\'': builder.append("&apos;"); break;
                default: builder.append(c);
            }
        }
        return builder.toString();
    }
}
