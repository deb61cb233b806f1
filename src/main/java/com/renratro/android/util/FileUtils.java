package com.renratro.android.util;

import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

public class FileUtils {

  private static final Logger log = LoggerFactory.getLogger(FileUtils.class);

  /**
   * Write the file to external storage. File will be placed relative to the external storage directory.
   * 
   * @param fileName The file path relative to the external storage directory
   * @param content The text to write
   * @return true if successfully save the file, else return false;
   */
  public static boolean writeToExternalStorage(String fileName, String content){
    boolean success = false;

    String state = Environment.getExternalStorageState();

    // Returns false without writing anything when external storage is not mounted read-write.
    if (Environment.MEDIA_MOUNTED.equals(state)) {

      // We can read and write the media
      File root = Environment.getExternalStorageDirectory();
      // Parent directories are not created. A missing one ends in FileNotFoundException and a
      // false result.
      String fileFullFilePathName = root.getPath() + "/" + fileName;
      File file = new File(fileFullFilePathName);

      FileOutputStream fileOutputstream = null;
      try {
        // Replaces any existing file rather than appending to it.
        fileOutputstream = new FileOutputStream(file);
        // Encodes the text with the platform default charset.
        fileOutputstream.write(content.getBytes());
        // Set before close, so a failure while closing is only logged and the method still returns
        // true.
        success = true;
      } catch (FileNotFoundException e) {
        log.error("File Not Found.", e);
      } catch (IOException e) {
        log.error("Unable to write to File.", e);
      } finally {
        safeClose(fileOutputstream);
      }

    }
    
    return success;
  }
  
  /**
   * Closes the given stream. Any exceptions are logged and otherwise ignored.
   */
  private static void safeClose(OutputStream stream) {
    try {
      if (stream != null) {
        stream.close();
      }
    }
    catch (IOException e) {
      log.error("Unable to close OutputStream.", e);
    }
  }
}
