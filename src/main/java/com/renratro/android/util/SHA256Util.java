/*
 * Computes SHA-256 digests of byte arrays or streams, returned as 32 raw bytes or as a
 * 64-character lowercase hex string through HexPrinter, and generates random salts. Stream hashing
 * reads until read returns -1 or 0 and does not close the stream. One overload takes the caller's
 * read buffer instead of allocating a 4096-byte one.
 */
package com.renratro.android.util;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public class SHA256Util
{
    public static byte[] generateSHA256Hash(byte[] dataToHash)
    {
        byte[] digestBytes = null;
        try
        {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            digestBytes = md.digest(dataToHash);
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new RuntimeException("Couldn't getInstance of SHA-256 MessageDigest");
        }

        return digestBytes;
    }

    public static String generateSHA256HashString(byte[] dataToHash)
    {
        byte[] hashBytes = generateSHA256Hash(dataToHash);

        return NiceString.varByte(hashBytes,
                                  HexPrinter.getPrinter());
    }

    public static byte[] generateSHA256Hash(InputStream is) throws IOException
    {
        MessageDigest md;
        try
        {
            md = MessageDigest.getInstance("SHA-256");
        }
        catch (NoSuchAlgorithmException e)
        {
            // Same unchecked failure as the byte[] form, so IOException is the only checked
            // exception here.
            throw new RuntimeException("Couldn't getInstance of SHA-256 MessageDigest");
        }

        byte[] readBuf = new byte[4096];
        int nRead;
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

    /**
     * The buffer size sets the chunk size. A zero-length buffer makes the first read return 0,
     * which ends the loop and yields the hash of empty input.
     */
    public static byte[] generateSHA256Hash(InputStream is,
                                            byte[] buf) throws IOException
    {
        MessageDigest md;
        try
        {
            md = MessageDigest.getInstance("SHA-256");
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new RuntimeException("Couldn't getInstance of SHA-256 MessageDigest");
        }

        int nRead;
        do
        {
            nRead = is.read(buf);
            if (nRead > 0)
            {
                md.update(buf, 0, nRead);
            }
        }
        while (nRead > 0);

        return md.digest();
    }

    public static String generateSHA256HashString(InputStream is) throws IOException
    {
        byte[] hashBytes = generateSHA256Hash(is);

        return NiceString.varByte(hashBytes,
                                  HexPrinter.getPrinter());
    }

    public static String generateSHA256HashString(InputStream is,
                                                  byte[] buf) throws IOException
    {
        byte[] hashBytes = generateSHA256Hash(is, buf);

        return NiceString.varByte(hashBytes,
                                  HexPrinter.getPrinter());
    }

    /**
     * Returns 12 random bytes from a SHA1PRNG SecureRandom, encoded by Base64Util. A missing
     * SHA1PRNG provider becomes a RuntimeException.
     */
    public static String generateRandomSalt()
    {
        byte[] salt = new byte[12];
        SecureRandom instance;
        try
        {
            instance = SecureRandom.getInstance("SHA1PRNG");
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new RuntimeException("Couldn't getInstance of SHA1PRNG");
        }
        instance.nextBytes(salt);

        return Base64Util.encode(salt);
    }
}
