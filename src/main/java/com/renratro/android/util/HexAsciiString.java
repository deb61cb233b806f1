/*
 * Renders a range of a byte array as a hex dump, 16 bytes to a line. Each byte appears as two hex
 * digits from HexPrinter and a space, then a tab, then the same bytes as characters, each followed
 * by a space. The shorter fromBuffer overloads fill in offset 0, the whole array or '_' as the
 * replacement character, and all of them delegate to the four-argument form.
 */
package com.renratro.android.util;

import java.util.Random;

public class HexAsciiString
{
    private static final int BYTES_PER_LINE = 16;
    /**
     * Shown in the character column in place of any byte the dump treats as unprintable.
     */
    private static final char DEFAULT_NON_ASCII_PRINT_CHAR = '_';

    public static String fromBuffer(byte[] buf)
    {
        return HexAsciiString.fromBuffer(buf,
                                         0,
                                         buf.length,
                                         DEFAULT_NON_ASCII_PRINT_CHAR);
    }

    public static String fromBuffer(byte[] buf,
                                    int len)
    {
        return HexAsciiString.fromBuffer(buf,
                                         0,
                                         len,
                                         DEFAULT_NON_ASCII_PRINT_CHAR);
    }

    public static String fromBuffer(byte[] buf,
                                    char nonAsciiPrintChar)
    {
        return HexAsciiString.fromBuffer(buf,
                                         0,
                                         buf.length,
                                         nonAsciiPrintChar);
    }

    public static String fromBuffer(byte[] buf,
                                    int len,
                                    char nonAsciiPrintChar)
    {
        return HexAsciiString.fromBuffer(buf,
                                         0,
                                         len,
                                         nonAsciiPrintChar);
    }

    public static String fromBuffer(byte[] buf,
                                    int offset,
                                    int len)
    {
        return HexAsciiString.fromBuffer(buf,
                                         offset,
                                         len,
                                         DEFAULT_NON_ASCII_PRINT_CHAR);
    }

    public static String fromBuffer(byte[] buf,
                                    int offset,
                                    int len,
                                    char nonAsciiPrintChar)
    {
        StringBuilder retStr = new StringBuilder();
        StringBuilder asciiPart = new StringBuilder();
        // Count of empty slots on the last line. For len 20 it is 16 - 4 = 12, and for any
        // multiple of 16, including 0, it is 16, which means there is no partial line.
        int remainder = BYTES_PER_LINE - (len % BYTES_PER_LINE);

        for (int i = 0; i < len; i++, offset++)
        {
            retStr.append(HexPrinter.getPrinter().getString(buf[offset]) + " ");
            // Bytes are signed, so values 0x80 to 0xFF are negative here. Like space and control
            // bytes, they get the replacement character.
            if (buf[offset] > 32)
            {
                asciiPart.append((char)buf[offset]);
            }
            else
            {
                asciiPart.append(nonAsciiPrintChar);
            }
            asciiPart.append(" ");

            // A line ends after every 16th byte printed, counted from offset.
            if (((i + 1) % BYTES_PER_LINE) == 0)
            {
                retStr.append("\t");
                retStr.append(asciiPart.toString());
                asciiPart.setLength(0);
                retStr.append("\n");
            }
        }

        // Pad up the last line so the ascii parts line up
        if (remainder != BYTES_PER_LINE)
        {
            // Each missing byte is padded with three spaces, the width of one hex entry plus its
            // space, so the tab starts at the same column as on full lines. A len of 0 produces an
            // empty string.
            for (int padIndex = 0; padIndex < remainder; padIndex++)
            {
                retStr.append("   ");
            }
            retStr.append("\t");
            retStr.append(asciiPart.toString());
            asciiPart.setLength(0);
            retStr.append("\n");
        }

        String retVal = retStr.toString();

        return retVal;
    }

    /**
     * Demo that dumps the first 300 of 500 random bytes, which ends in a 12-byte partial line.
     */
    public static void main(String[] args)
    {
        byte[] tester = new byte[500];
        Random r = new Random();
        r.nextBytes(tester);
        System.out.println(HexAsciiString.fromBuffer(tester,
                                                     300,
                                                     DEFAULT_NON_ASCII_PRINT_CHAR));
    }
}
