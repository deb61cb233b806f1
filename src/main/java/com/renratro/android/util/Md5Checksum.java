package com.renratro.android.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.Checksum;

/**
 * This class implements Checksum, but uses MD5 to do it. It's a little
 * heavyweight for a Checksum. getValue() is not supported; use digest().
 */

public class Md5Checksum implements Checksum
{
    /**
     * Checksum adapter over MD5. getValue() throws; digest() returns the 16-byte hash.
     */
    private final MessageDigest mDigest;

    public Md5Checksum() throws NoSuchAlgorithmException
    {
        mDigest = MessageDigest.getInstance("MD5");
    }

    @Override
    public void update(int b)
    {
        // Only the low 8 bits of b are hashed, as the Checksum contract states.
        mDigest.update((byte)b);
    }

    @Override
    public void update(byte[] b, int off, int len)
    {
        mDigest.update(b, off, len);
    }

    @Override
    public long getValue()
    {
        throw new RuntimeException("UNSUPPORTED OPERATION");
    }

    @Override
    public void reset()
    {
        mDigest.reset();
    }

    public byte[] digest()
    {
        // MessageDigest.digest() also resets, so a second call with no updates returns the MD5 of
        // empty input.
        return mDigest.digest();
    }
}
