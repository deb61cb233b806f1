package com.renratro.android.logging.microlog.appender;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import net.sf.microlog.core.Level;
import net.sf.microlog.core.appender.AbstractFileAppender;

/**
 * This appender will roll the log on a doLog when it has reached the
 * configured maximum size, keeping the current and the previous log file.
 */
public class RollingFileAppender extends AbstractFileAppender {
    /**
     * Property that sets f_maxLogSize in bytes. It is compared with the current file's length.
     */
    protected static final String MAX_LOG_SIZE_PROPERTY = "logsize";
    private File f_logDir;
    private File f_currFile;
    private File f_prevFile;
    /**
     * Roll threshold in bytes; replaced when the logsize property is set.
     */
    private long f_maxLogSize = 10048576L;
    protected String f_fileName = "blossom-log";
    protected Context context;

    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    public String[] getPropertyNames() {
        String[] propertyNamesArray = super.getPropertyNames();
        int originalLength = propertyNamesArray.length;

        String[] retVal = new String[originalLength + 1];

        int i;
        for (i = 0; i < originalLength; i++) {
            retVal[i] = propertyNamesArray[i];
        }

        // Adds one name after the inherited ones; setProperty acts only on MAX_LOG_SIZE_PROPERTY.
        retVal[originalLength] = "serverUrl";

        return retVal;
    }

    /**
     * Stores the maximum log size; any other property is ignored.
     */
    @Override
    public void setProperty(String name, String value)
            throws IllegalArgumentException {
        super.setProperty(name, value);

        if (name.equals(MAX_LOG_SIZE_PROPERTY)) {
            // Long.parseLong throws NumberFormatException for a non-numeric value, and it
            // propagates to the caller.
            f_maxLogSize = Long.parseLong(value);
            System.out.println("MaxLogSize set: " + f_maxLogSize);
        } else {
            System.out.println("Ignoring property: [Name: " + name + "][Value: "
                    + value + "]");
        }
    }

    /**
     * @param time
     *            the time the event was logged
     * @param level
     *            the log level of the message
     * @param message
     *            the message to log
     * @param t
     *            the throwable to log
     */
    @Override
    public synchronized void doLog(final String clientID, final String name,
            long time, Level level, Object message, Throwable t) {
        // Synchronized so one event's size check, roll and write are not interleaved with
        // another's. Events that arrive while the log is closed are dropped.
        if (logOpen) {
            // Checked before writing, so the file can exceed the limit by the last entry written
            // before the roll.
            if (getLogSize() >= f_maxLogSize) {
                try {
                    // If rolling fails, the entry is still written to whatever stream is open.
                    rollLogs();
                } catch (IOException e) {
                    e.printStackTrace();
                    // We've failed to perform the file operations. Act as if
                    // nothing happened!
                }
            }

            // Do the log
            super.doLog(clientID, name, time, level, message, t);
        }

    }

    /**
     * Deletes previous, renames the current to previous, and opens a new
     * current.
     */
    protected void rollLogs() throws IOException {
        System.out.println("Rolling the logs");
        // f_prevFile stays null until this instance has rolled once.
        if (f_prevFile != null) {
            System.out.println("DeletedPrevFile: " + f_prevFile.delete());
        }

        f_prevFile = new File(f_logDir, f_fileName + ".previous");
        System.out.println("CreatedPrevFile?: " + f_prevFile.createNewFile());
        System.out.println("RenamedCurrFile: " + f_currFile.renameTo(f_prevFile));

        open();
    }

    /**
     * Only the current file is deleted; the previous file is kept.
     */
    @Override
    public void clear() {
        // Clear the current log file
        f_currFile.delete();
    }

    @Override
    public void close() throws IOException {
        if (outputStream != null) {
            outputStream.close();
        }
    }

    @Override
    protected void createFile(String fileURI) throws IOException {
        // Relies on createFileURI having set f_currFile; the fileURI argument is not used.
        if (!f_currFile.exists()) {
            f_currFile.createNewFile();
        }
    }

    @Override
    protected String createFileURI() {
        // Both files live in the app-private logs directory, named with the f_fileName prefix plus
        // .current or .previous.
        f_logDir = context.getDir("logs", Context.MODE_PRIVATE);

        // Store log files by where they are in their cycle e.g. current,
        // previous etc.
        f_currFile = new File(f_logDir, f_fileName + ".current");

        return f_currFile.getPath();
    }

    @Override
    public long getLogSize() {
        // File.length() is 0 for a missing file, so a deleted log never triggers a roll.
        return f_currFile.length();
    }

    @Override
    protected void openOutputStream() throws IOException {
        // Opened without append, so each open starts the current file empty.
        FileOutputStream fos = new FileOutputStream(f_currFile);

        outputStream = fos;
    }

}
