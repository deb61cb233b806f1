/*
 * Uploads the device's logcat output to the logging server and adjusts microlog logger levels.
 * sendLogsToServer starts an AsyncTask whose background step posts to the URL from
 * HttpAppender.getLoggingUrl(). The request body is produced lazily by LogContentProducer, which
 * runs "logcat -d" and streams its lines in a tagged binary format. Any I/O failure, including a
 * non-200 reply, is logged rather than thrown to the caller.
 */
package com.renratro.android.util;

import android.os.AsyncTask;

import com.renratro.android.logging.microlog.appender.HttpAppender;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;

import net.sf.microlog.core.Level;
import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

import org.apache.http.ConnectionReuseStrategy;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentProducer;
import org.apache.http.entity.EntityTemplate;
import org.apache.http.impl.NoConnectionReuseStrategy;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;

public class LoggerUtil
{
    private static final Logger s_logger = LoggerFactory.getLogger(LoggerUtil.class);

    /**
     * Writes the body as a version byte, a header record holding the attributes and client id,
     * then one record per logcat line. Each record is a tag byte, a 4-byte big-endian length and a
     * payload, and each record's length counts its nested tag, length and data bytes.
     */
    private static class LogContentProducer implements ContentProducer
    {
        private static final int VERSION = 0;

        @Override
        public void writeTo(OutputStream os) throws IOException
        {
            System.out.println("Writing to stream");
            ArrayList<String> commandLine = new ArrayList<String>();
            commandLine.add("logcat");
            commandLine.add("-d");

            Process process = Runtime.getRuntime().exec(commandLine.toArray(new String[0]));
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

            String clientId = LoggerFactory.getLogger().getClientID();

            DataOutputStream dos = new DataOutputStream(os);

            dos.writeByte(0); // VERSION

            // 14 counts the attributes field (1 tag + 4 length + 4 value) plus the client id's tag
            // and length (1 + 4); the id bytes are added on top.
            int length = 14 + clientId.length();
            dos.writeInt(length);

            dos.writeByte(1); // tag for attributes
            dos.writeInt(4); // length of attributes
            dos.writeInt(0); // attributes (not used)

            dos.writeByte(2); // tag for clientId
            dos.writeInt(clientId.length()); // length of ClientId String
            dos.write(clientId.getBytes(), 0, clientId.getBytes().length);

            String line;

            // The loop ends when logcat closes its output, which with -d happens after the
            // existing buffer has been dumped.
            while ((line = bufferedReader.readLine()) != null)
            {
                System.out.println("Line: " + line);
                dos.writeByte(3); // tag for MicrologEntry
                byte[] msgData = line.toString().getBytes();
                byte[] locData = "LogCat".getBytes();
                // Same scheme per line: the level field is 9, the location tag and length are 5,
                // then the location bytes, the message tag (1) and length (4), and the message
                // bytes. A 3-byte line gives 14 + 6 + 1 + 4 + 3 = 28.
                length = 14 + locData.length + 1 + 4 + msgData.length;
                dos.writeInt(length);

                dos.writeByte(4); // tag for level
                dos.writeInt(4); // length of level
                dos.writeInt(0); // level
                dos.writeByte(5); // tag for loc object
                dos.writeInt(locData.length); // length of loc string
                dos.write(locData, 0, locData.length);

                dos.writeByte(6); // tag for message
                dos.writeInt(msgData.length); // length of message string
                dos.write(msgData, 0, msgData.length);
            }
            System.out.println("Done to stream");
        }

    }

    public static void sendLogsToServer()
    {
        // Returns at once; the upload runs on the AsyncTask's background thread.
        new CollectLogTask().execute(new Void[] {});
    }

    /**
     * A null level throws IllegalArgumentException.
     */
    public static void changeLogLevel(String tag, Level level)
    {
        LoggerFactory.getLogger(tag).setLevel(level);
    }

    /**
     * The level named FATAL, ERROR, WARN, INFO, DEBUG or TRACE, in any case; null for any other
     * name.
     */
    public static Level stringToLevel(String name)
    {
        Level[] levels = {Level.FATAL, Level.ERROR, Level.WARN, Level.INFO, Level.DEBUG, Level.TRACE};
        for (Level level : levels)
        {
            if (level.toString().equalsIgnoreCase(name))
            {
                return level;
            }
        }
        return null;
    }

    private static class CollectLogTask extends AsyncTask<Void, Void, Void>
    {

        @Override
        protected void onPreExecute()
        {
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            System.out.println("Starting sending logs");
            try
            {
                HttpParams httpParams = new BasicHttpParams();
                // Socket read timeout is 60000 ms. With zero retries and no connection reuse, each
                // call makes one attempt on a fresh connection.
                httpParams.setIntParameter(CoreConnectionPNames.SO_TIMEOUT, 60000);

                HttpRequestRetryHandler retryHandler = new DefaultHttpRequestRetryHandler(0, false);
                ConnectionReuseStrategy reuseStrategy = new NoConnectionReuseStrategy();

                DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);
                httpClient.setHttpRequestRetryHandler(retryHandler);
                httpClient.setReuseStrategy(reuseStrategy);

                HttpPost post = new HttpPost(HttpAppender.getLoggingUrl());

                LogContentProducer contentProducer = new LogContentProducer();

                // EntityTemplate calls writeTo when the client sends the request, so logcat is run
                // only at that point.
                post.setEntity(new EntityTemplate(contentProducer));

                HttpResponse httpResponse = httpClient.execute(post);
                if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
                {
                    // Thrown as an IOException so that the catch below logs non-200 replies the
                    // same way as network failures.
                    throw new ClientProtocolException("Invalid status code receieved from server: " + httpResponse.getStatusLine().getStatusCode());
                }
            }
            catch (IOException e)
            {
                s_logger.error("CollectLogTask.doInBackground failed", e);
            }
            System.out.println("Done sending logs");
            return null;
        }
    }

}
