/*
 * Prints the MD5 hash of a fixed string's bytes; with no assertion, it fails only if hashing
 * throws.
 */
package com.renratro.android.test;

import android.test.AndroidTestCase;
import android.test.suitebuilder.annotation.SmallTest;

import com.renratro.android.util.Md5Util;

public class UtilsTest extends AndroidTestCase {

  @SmallTest
  public void testMD5() throws Exception {
    System.out.println(Md5Util.generateMd5Hash("ACCOUNTID".getBytes()));
  }

}
