package com.renratro.parasol.util;

import java.util.Random;

public class HexAsciiString
{
  private static final int BYTES_PER_LINE = 16;
  private static final char DEFAULT_NON_ASCII_PRINT_CHAR = '_';

  public static String fromBuffer(byte[] bytes)
  {
    return fromBuffer(bytes, 0, bytes.length, DEFAULT_NON_ASCII_PRINT_CHAR);
  }

  public static String fromBuffer(byte[] bytes, int len)
  {
    return fromBuffer(bytes, 0, len, DEFAULT_NON_ASCII_PRINT_CHAR);
  }

  public static String fromBuffer(byte[] bytes, char nonAsciiPrintChar)
  {
    return fromBuffer(bytes, 0, bytes.length, nonAsciiPrintChar);
  }

  public static String fromBuffer(byte[] bytes, int len, char nonAsciiPrintChar)
  {
    return fromBuffer(bytes, 0, len, nonAsciiPrintChar);
  }

  public static String fromBuffer(byte[] bytes, int offset, int len)
  {
    return fromBuffer(bytes, offset, len, DEFAULT_NON_ASCII_PRINT_CHAR);
  }

  public static String fromBuffer(byte[] bytes, int offset, int len, char nonAsciiPrintChar)
  {
    StringBuilder retStr = new StringBuilder();

    StringBuilder asciiPart = new StringBuilder();

    // Counts the empty hex columns needed to pad a final short line so its character column lines
    // up; for len 300, 300 % 16 is 12, so remainder is 4, and when len is a multiple of 16 it
    // equals 16 and no padding line is written.
    int remainder = BYTES_PER_LINE - len % BYTES_PER_LINE;

    for (int i = 0; i < len; i++)
    {
      retStr.append(HexPrinter.getPrinter().getString(bytes[offset]) + " ");

      // Bytes are signed, so only 0x21 to 0x7F print as themselves; space, control bytes and 0x80
      // to 0xFF, which are negative here, all show the substitute character.
      if (bytes[offset] > 0x20)
      {
        asciiPart.append((char) bytes[offset]);
      }
      else
      {
        asciiPart.append(nonAsciiPrintChar);
      }

      asciiPart.append(" ");

      // Lines end after every 16th byte printed, counted from offset, not at absolute indexes
      // in bytes.
      if ((i + 1) % BYTES_PER_LINE == 0)
      {
        retStr.append("\t");
        retStr.append(asciiPart.toString());
        asciiPart.setLength(0);
        retStr.append("\n");
      }

      offset++;
    }

    // Writes out the leftover bytes of a last short line; with len 0 the loop never runs and an
    // empty string comes back.
    if (remainder != BYTES_PER_LINE)
    {
      for (int i = 0; i < remainder; i++)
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

  public static void main(String[] args)
  {
    byte[] tester = new byte[500];

    Random r = new Random();
    r.nextBytes(tester);

    System.out.println(fromBuffer(tester, 300, '_'));
  }
}
