package com.renratro.android.util;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A convenient class for outputting data on demand.  The supplier is called to get more data written, it will write as many bytes
 * as it wants, and the data is stored in an internal buffer for later retrieval.  Before each read, as long as the output is not
 * closed, getMoreData() is called once; when it returns false the output stream is closed.
 */
public class OnDemandReadableOutputStream extends ReadableOutputStream
{
  /**
   * The supplier writes into this same stream; reads then take from the shared byte queue.
   */
  public OnDemandReadableOutputStream(Supplier supplier)
  {
    f_supplier = supplier;
  }

  @Override
  public int read() throws IOException
  {
    if (!f_isOutputClosed)
    {
      // The supplier is asked once per read call, before dequeuing. Returning false closes the
      // output, and no later read asks again.
      if (!f_supplier.getMoreData(this))
      {
        close();
      }
    }

    return super.read();
  }

  @Override
  public int read(byte[] b,
                  int off,
                  int len) throws IOException
  {
    if (!f_isOutputClosed)
    {
      if (!f_supplier.getMoreData(this))
      {
        close();
      }
    }

    return super.read(b,
                      off,
                      len);
  }

  private final Supplier f_supplier;

  public static interface Supplier
  {
    /**
     * Write any number of bytes to os. Return false when no more will come. An IOException from
     * here propagates out of read.
     */
    public boolean getMoreData(OutputStream os) throws IOException;
  }
}
