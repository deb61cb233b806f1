/*
 * Builds strings by passing bytes one at a time through a NiceBytePrinter and joining the results
 * with no separators. The fixed-width forms split a number into bytes from the most significant
 * down, so the output reads big-endian. escapeWhitespace does not use the printers and gives the
 * same output as StringEscapeUtil.whitespaceEscape.
 */
package com.renratro.android.util;

/**
 * Nice Strings makes a nice, normalized String out of various data. Uses a
 * nice byte printer object. Use like a black box. That is all.
 */
public class NiceString
{
    public static String varByte(byte[] buff,
                                 int offset,
                                 int len,
                                 NiceBytePrinter printer)
    {
        StringBuilder retStr = new StringBuilder();

        for (int i = 0; i < len; i++)
            retStr.append(printer.getString(buff[offset + i]));

        return retStr.toString();
    }

    public static String varByte(byte[] buff,
                                 NiceBytePrinter printer)
    {
        return NiceString.varByte(buff,
                                  0,
                                  buff.length,
                                  printer);
    }

    public static String eightByte(long someLong,
                                   NiceBytePrinter printer)
    {
        // Splits the long into its high and low 32-bit halves; with HexPrinter,
        // 0x0102030405060708L gives "0102030405060708".
        return fourByte((int)((someLong & 0xFFFFFFFF00000000L) >>> 32),
                        printer) + fourByte((int)(someLong & 0x00000000FFFFFFFFL),
                                            printer);
    }

    public static String fourByte(int someInt,
                                  NiceBytePrinter printer)
    {
        return twoByte((short)((someInt & 0xFFFF0000) >>> 16),
                       printer) + twoByte((short)(someInt & 0x0000FFFF),
                                          printer);
    }

    public static String twoByte(short someShort,
                                 NiceBytePrinter printer)
    {
        // The short is sign-extended when masked, but the masks keep only its own 16 bits; with
        // HexPrinter, 0xABCD gives "ab" then "cd".
        return oneByte((byte)((someShort & 0xFF00) >>> 8),
                       printer) + oneByte((byte)(someShort & 0x00FF),
                                          printer);
    }

    public static String oneByte(byte someByte,
                                 NiceBytePrinter printer)
    {
        return printer.getString(someByte);
    }

    public static String escapeWhitespace(String in)
    {
        StringBuilder ret = new StringBuilder();

        // Null input yields null. Each CR, LF, tab and NUL becomes a backslash followed by r, n, t
        // or 0, so a tab between a and b turns into four characters: a, backslash, t, b.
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
