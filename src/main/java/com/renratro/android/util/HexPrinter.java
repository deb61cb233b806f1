/*
 * Singleton NiceBytePrinter that prints any byte as exactly two lowercase hex digits.
 */
package com.renratro.android.util;

/**
 * I just want to print bytes out in nice hex. That is all.
 */
public class HexPrinter implements NiceBytePrinter
{
    private static final HexPrinter s_singleton = new HexPrinter();
    private static final String s_filler = new String("00");
    private static final int PRINTED_BYTE_LEN = 2;

    private HexPrinter()
    {}

    public static HexPrinter getPrinter()
    {
        return s_singleton;
    }

    @Override
    public String getString(byte b)
    {
        // toHexString sign-extends the byte. For example, 5 gives "5", which is padded to "005"
        // and trimmed to "05", while -1 gives "ffffffff", which is trimmed to its last two digits,
        // "ff".
        String hex = Integer.toHexString(b);
        String twoChar = hex;

        if (hex.length() < PRINTED_BYTE_LEN)
        {
            hex = s_filler.concat(hex);
        }

        if (hex.length() > PRINTED_BYTE_LEN)
        {
            twoChar = hex.substring(hex.length() - PRINTED_BYTE_LEN,
                                    hex.length());
        }

        return twoChar;
    }

}
