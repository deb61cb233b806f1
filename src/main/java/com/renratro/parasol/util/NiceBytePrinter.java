package com.renratro.parasol.util;

/**
 * A byte printer is simply used for generating pretty textual versions of a byte for use in debugging scenarios. This
 * is a pluggable interface.
 * 
 * 
 */
public interface NiceBytePrinter
{
  /**
   * Simply returns a nice text version of the passed in byte
   * 
   * @param b
   *          the byte to use to create the nice representation.
   * @return a nice text version of the byte.
   */
  public String getString(byte b);

}
