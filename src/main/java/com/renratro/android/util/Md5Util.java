/*
 * Computes MD5 digests of a byte array or of everything readable from a stream. It returns either
 * the 16 raw bytes or, through HexPrinter, a 32-character lowercase hex string.
 */
package com.renratro.android.util;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Util
{
    public static byte[] generateMd5Hash(byte[] dataToHash)
    {
        byte[] digestBytes = null;
        try
        {
            MessageDigest md = MessageDigest.getInstance("MD5");
            digestBytes = md.digest(dataToHash);
        }
        catch (NoSuchAlgorithmException e)
        {
            // A missing MD5 algorithm is treated as unrecoverable, so callers never see a checked
            // exception from this lookup.
            throw new RuntimeException("Couldn't getInstance of MD5 MessageDigest");
        }

        return digestBytes;
    }

    public static String generateMd5HashString(byte[] dataToHash)
    {
        byte[] hashBytes = generateMd5Hash(dataToHash);

        return NiceString.varByte(hashBytes,
                                  HexPrinter.getPrinter());
    }

    public static byte[] generateMd5Hash(InputStream is) throws IOException
    {
        MessageDigest md;
        try
        {
            md = MessageDigest.getInstance("MD5");
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new RuntimeException("Couldn't getInstance of MD5 MessageDigest");
        }

        byte[] readBuf = new byte[4096];
        int nRead;
        // Reads in 4096-byte chunks until read returns -1 or 0; the stream is not closed here.
        do
        {
            nRead = is.read(readBuf);
            if (nRead > 0)
            {
                md.update(readBuf, 0, nRead);
            }
        }
        while (nRead > 0);

        return md.digest();
    }

    public static String generateMd5HashString(InputStream is) throws IOException
    {
        byte[] hashBytes = generateMd5Hash(is);

        return NiceString.varByte(hashBytes,
                                  HexPrinter.getPrinter());
    }
}
