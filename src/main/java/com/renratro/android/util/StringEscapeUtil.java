package com.renratro.android.util;

/**
 * This class handles the escaping and unescaping of strings with Unicode and
 * whitespace escape sequences.
 */

public class StringEscapeUtil
{
    /**
     * Unescape any string that needs it using the Unicode escaping method.
     * 
     * @param str String to be unescaped
     * @return a String with the unicode escaped characters replaced
     */
    public static String unicodeUnescape(String str)
    {
        // Null in, null out.
        if (str == null)
        {
            return null;
        }
        int len = str.length();
        StringBuilder sb = new StringBuilder(len);
        int i = 0;
        while (i < len)
        {
            // A backslash followed by anything but 'u' yields that next character, so "\\" becomes
            // "\" and "\n" becomes "n". A lone trailing backslash is kept.
            char c = str.charAt(i++);
            if ((c == '\\') && (i < len))
            {
                c = str.charAt(i++);
                if (c == 'u')
                {
                    c = (char) Integer.parseInt(str.substring(i, i + 4), 16);
                    i += 4;
                }
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Escape any string that needs it using the Unicode escaping method.
     * 
     * @param s String to be escaped
     * @return a String with all characters above '~' replaced with a \\u<2-byte hex code>
     *         and backslashes doubled
     */
    public static String unicodeEscape(String s)
    {
        // Null in, null out. unicodeUnescape(unicodeEscape(s)) gives s back.
        if (s == null)
        {
            return null;
        }

        int i = 0;
        int len = s.length();
        StringBuilder sb = new StringBuilder(len);

        while (i < len)
        {
            char c = s.charAt(i++);
            if (c > '~')
            {
                sb.append("\\u");
                sb.append(String.format("%04X", (int) c));
            }
            else
            {
                if (c == '\\')
                {
                    sb.append('\\');
                }
                sb.append(c);
            }
        }

        return sb.toString();
    }
    
    /**
     * Escape any string that needs it using the whitespace escaping method.
     * 
     * @param in String to be escaped
     * @return a String with \r, \n, \t and \0 characters replaced with their escaped counterparts
     */
    public static String whitespaceEscape(String in)
    {
        // Same output as NiceString.escapeWhitespace. unicodeUnescape does not reverse it: a
        // newline becomes "\n", which unescapes to "n".
        StringBuilder ret = new StringBuilder();

        if (in == null)
        {
            return null;
        }

        char[] inArr = in.toCharArray();

        for (int i = 0; i < inArr.length; i++)
        {
            if (inArr[i] == '\r')
            {
                ret.append("\\r");
            }
            else if (inArr[i] == '\n')
            {
                ret.append("\\n");
            }
            else if (inArr[i] == '\t')
            {
                ret.append("\\t");
            }
            else if (inArr[i] == '\0')
            {
                ret.append("\\0");
            }
            else
            {
                ret.append(inArr[i]);
            }
        }

        return ret.toString();
    }
}
