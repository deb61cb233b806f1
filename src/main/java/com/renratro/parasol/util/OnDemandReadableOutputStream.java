package com.renratro.parasol.util;

import java.io.IOException;
import java.io.OutputStream;

public class OnDemandReadableOutputStream extends ReadableOutputStream
{
  private final Supplier f_supplier;

  public OnDemandReadableOutputStream(Supplier supplier)
  {
    f_supplier = supplier;
  }

  @Override
  public int read() throws IOException
  {
    // Before each read the supplier may write more into this stream. Once it reports none, closing
    // lets reads drain the queue and then return -1 instead of blocking.
    if (f_isOutputClosed == false && f_supplier.getMoreData(this) == false)
    {
      close();
    }

    return super.read();
  }

  @Override
  public int read(byte[] b, int off, int len) throws IOException
  {
    if (f_isOutputClosed == false && f_supplier.getMoreData(this) == false)
    {
      close();
    }

    return super.read(b, off, len);
  }

  public interface Supplier
  {
    /**
     * 
     * @param outputStream
     * @return true if there is more data to give and false if there is no more data
     * @throws IOException
     */
    public boolean getMoreData(OutputStream outputStream) throws IOException;
  }
}
