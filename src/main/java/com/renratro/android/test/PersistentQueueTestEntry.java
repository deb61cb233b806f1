/*
 * Serializable value holding a single public string set by the constructor.
 */
package com.renratro.android.test;

import java.io.Serializable;

class PersistentQueueTestEntry implements Serializable {
  public static final long serialVersionUID = 1L;

  public String content;

  public PersistentQueueTestEntry(String string) {
    this.content = string;
  }

}
