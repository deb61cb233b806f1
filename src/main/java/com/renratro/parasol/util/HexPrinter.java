/*
 * Formats one byte as exactly two lowercase hex digits, through one shared instance that
 * HexAsciiString uses for its hex columns.
 */
package com.renratro.parasol.util;

public class HexPrinter implements NiceBytePrinter
{
  private static final HexPrinter s_singleton;
  private static final int PRINTED_BYTE_LEN = 2;
  private static final String s_filler;

  static
  {
    s_singleton = new HexPrinter();
    s_filler = new String("00");
  }

  private HexPrinter()
  {
  }

  public static HexPrinter getPrinter()
  {
    return s_singleton;
  }

  public String getString(byte value)
  {
    // toHexString sign-extends the byte, so 5 gives "5", padded to "005" and cut to "05", while -1
    // gives "ffffffff", cut to "ff".
    String hex = Integer.toHexString(value);
    String twoChar = hex;

    if (twoChar.length() < PRINTED_BYTE_LEN)
    {
      twoChar = s_filler.concat(twoChar);
    }

    if (twoChar.length() > PRINTED_BYTE_LEN)
    {
      twoChar = twoChar.substring(twoChar.length() - PRINTED_BYTE_LEN, twoChar.length());
    }

    return twoChar;
  }
}
