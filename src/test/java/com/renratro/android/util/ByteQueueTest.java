package com.renratro.android.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ByteQueueTest {

  @Test
  public void singleByteReadsAreUnsignedAndOnlyEmptyGivesEndOfStream() throws Exception {
    ByteQueue queue = new ByteQueue();
    queue.enqueue((byte) 0xFF);
    queue.enqueue((byte) 0x80);
    assertEquals(255, queue.peek(0));
    assertEquals(128, queue.tryPeek(1, 100));
    assertEquals(255, queue.dequeue());
    assertEquals(128, queue.tryDequeue(100));
    queue.makeReadOnly();
    assertEquals(-1, queue.dequeue());
  }
}
