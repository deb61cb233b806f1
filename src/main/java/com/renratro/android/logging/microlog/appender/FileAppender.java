/*
 * Writes microlog output to a file in the app's private storage through the Context passed to
 * setContext. The Context must be set before openOutputStream or clear is called. openOutputStream
 * keeps the stream's channel, so getLogSize only works after the stream is open.
 */
package com.renratro.android.logging.microlog.appender;

import android.content.Context;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

import net.sf.microlog.core.appender.AbstractFileAppender;

public class FileAppender extends AbstractFileAppender {
    private FileChannel f_fileChannel;
    protected String f_fileName = "blossom-log";
    protected Context context;

    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    public void clear() {
        context.deleteFile(f_fileName);
    }

    @Override
    public void close() throws IOException {
        if (outputStream != null) {
            outputStream.close();
        }

    }

    @Override
    protected void createFile(String fileURI) throws IOException {
    }

    @Override
    protected String createFileURI() {
        return f_fileName;
    }

    @Override
    public long getLogSize() {
        // Stays -1 when the channel cannot report its size.
        long fileSize = -1;
        try {
            fileSize = f_fileChannel.size();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return fileSize;
    }

    @Override
    protected void openOutputStream() throws IOException {
        // MODE_APPEND keeps entries from earlier opens. openFileOutput also creates a missing
        // file, so createFile has nothing to do.
        FileOutputStream fos = context.openFileOutput(f_fileName, Context.MODE_APPEND);

        f_fileChannel = fos.getChannel();

        outputStream = fos;
    }

}
