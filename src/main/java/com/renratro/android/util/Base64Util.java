package com.renratro.android.util;

import java.util.Base64;

/**
 * Standard Base64 with padding and no line breaks, so the text fits in an XML attribute.
 */
public class Base64Util
{
    public static String encode(byte[] data)
    {
        return Base64.getEncoder().encodeToString(data);
    }

    public static String encode(byte[] data, int offset, int length)
    {
        return encode(java.util.Arrays.copyOfRange(data, offset, offset + length));
    }

    /**
     * Text that is not Base64 throws IllegalArgumentException.
     */
    public static byte[] decode(String data)
    {
        return Base64.getDecoder().decode(data);
    }
}
