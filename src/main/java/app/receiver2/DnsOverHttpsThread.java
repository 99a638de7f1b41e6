/*
 * Turns DNS-over-HTTPS JSON replies into packets for the SIP provider. Each pass of the loop
 * blocks until it has an unpaused state and an HTTPS connection. It then reads the whole response
 * body, parses it as JSON, and joins the Answer data strings. It decodes those bytes in place in a
 * reused buffer and hands results longer than 10 bytes to processHeader and then
 * handleIncomingPacket. Whatever happens, the finally block disconnects and clears the connection,
 * so the next pass waits for another thread to install a new one and notify.
 */
package app.receiver2;

import logging.AppLog;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.ByteUtils;
import logging.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DnsOverHttpsThread extends Thread {

    public volatile boolean paused;
    public volatile boolean running;
    public HttpsURLConnection connection;

    public SIPProvider provider;

    /**
     * Starts running but paused, so the first pass of run blocks in wait until another thread
     * notifies this object.
     */
    public DnsOverHttpsThread(SIPProvider provider, String name, HttpsURLConnection connection) {
        super(name);
        this.provider = provider;
        this.connection = connection;

        this.running = true;
        this.paused = true;
    }

    /**
     * Leaves running false and provider null, so run returns at once unless both are set before
     * the thread starts.
     */
    public DnsOverHttpsThread(String name) {
        super(name);
    }

    @Override
    public void run() {
        // A single 2000-byte buffer is reused for every response; reset clears it at the top of
        // each pass.
        ByteArray buffer = new ByteArray(2000);

        while (SIPProvider.isActive && this.running) {
            buffer.reset();

            try {
                // The condition is checked again under the lock, so a notify given in between is not
                // lost. The wait is entered once: after a notify the body runs even if connection is
                // still null, and the outer catch swallows the resulting exception.
                if (this.paused || this.connection == null) {
                    synchronized (this) {
                        if (this.paused || this.connection == null)
                            this.wait();
                    }
                }

                BufferedReader reader;

                try {
                    BufferedInputStream stream = new BufferedInputStream(this.connection.getInputStream());
                    reader = new BufferedReader(new InputStreamReader(stream));
                } catch (IOException e) {
                    e.printStackTrace();
                    // A null reader makes readLine below throw a NullPointerException, which the
                    // inner catch swallows. The response then stays empty, and the JSONObject
                    // constructor throws, ending the pass through the outer catch.
                    reader = null;
                }

                StringBuilder response = new StringBuilder();

                String line;
                try {
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                        response.append("\n");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Empty or non-JSON text throws a JSONException here; the outer catch drops the
                // pass, and finally still disconnects.
                JSONObject json = new JSONObject(String.valueOf(response));
                Logger logger = AppLog.logger;
                logger.info("Raw Data (DNS)  :  %s", json.toString(4));

                String data = parseAnswers(json);
                logger.info("Raw Data (Data) :  %s", data);

                // The joined text is turned into bytes with the platform default charset before
                // being copied into the buffer.
                buffer.copy(data.getBytes());
                logger.info("Raw Data (Check):  %s", buffer.toString());

                // Decoding works in place on buffer.arr and returns the new length, which replaces
                // the length of the copied text.
                buffer.length = ByteUtils.decode(buffer.arr, 0, buffer.length);
                logger.info("Raw Len: " + data.length() + " Decoded Len: " + buffer.length);
                // Decoded results of 10 bytes or fewer are logged below but never reach the
                // provider.
                if (buffer.length > 10) {
                    this.provider.processHeader(buffer);
                    this.provider.handleIncomingPacket(buffer);
                }

                logger.verbose("SDNS Received len:  %s", buffer.length);
            } catch (InterruptedException e) {
            } catch (Exception e) {
            } finally {
                // Clearing the field makes the next pass see connection == null and wait for a new
                // connection.
                if (this.connection != null) {
                    this.connection.disconnect();
                    this.connection = null;
                }
            }
        }

    }

    /**
     * Concatenates each Answer entry's "data" string with all double quotes removed. For example,
     * [{"data":"\"ab\""},{"data":"cd"}] gives "abcd". A missing Answer key gives an empty string,
     * and an entry without "data" throws a JSONException.
     */
    public static String parseAnswers(JSONObject json) throws JSONException {
        StringBuilder answers = new StringBuilder();
        if (json.has("Answer")) {
            JSONArray answerArray = json.getJSONArray("Answer");

            for (int i = 0; i < answerArray.length(); ++i) {
                JSONObject answer = answerArray.getJSONObject(i);
                answers.append(answer.getString("data").replaceAll("\"", ""));
            }
        }

        return String.valueOf(answers);
    }
}
