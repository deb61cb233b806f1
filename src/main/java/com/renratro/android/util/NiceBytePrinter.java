package com.renratro.android.util;

/**
 * Give me a byte and I will give you a nice String to go with it thank you.
 * See: HexPrinter
 */
public interface NiceBytePrinter
{
    /**
     * Returns the text for one byte; HexPrinter gives two lowercase hex digits.
     */
    public String getString(byte b);
}
