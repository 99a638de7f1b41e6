/*
 * Receives media carried in HTTPS responses. The thread waits until it is unpaused and given an
 * HttpsURLConnection, then reads that connection's whole response as text. It pulls the quoted
 * data segments out with extractPayload, decodes them with ByteUtils.decode and hands the result,
 * wrapped in a DatagramPacket, to the PacketHandler sink. Each connection serves one response: the
 * finally block disconnects it and clears httpConnection, so the thread waits again until another
 * connection is stored and its monitor notified.
 */
package app.receiver;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.ByteUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;

import javax.net.ssl.HttpsURLConnection;

import media.PacketHandler;
import media.PacketOwner;
import logging.AppLog;

public final class SdnsReceiverThread
extends Thread
{

    public final SIPProvider provider;

    /**
     * Set from outside for each response, and set back to null by run once the response has been
     * read.
     */
    public HttpsURLConnection httpConnection = null;
    public final PacketOwner owner;
    public final PacketHandler sink;

    public static int sdnsThreadCount;

    public volatile boolean paused;

    public volatile boolean running;

    /**
     * Joins the text of each quoted data field. The input is split on two consecutive quote
     * characters; from each piece except the last, it keeps the text after the 11-character marker
     * "data": "\ up to, but not including, the piece's final character. Example: {"data":
     * "\"abc\""} splits into {"data": "\"abc\ and }, giving abc.
     */
    public
    static
    String extractPayload(String input) {

        String[] dataSegments = input.split("\\\"\"");
        String resultData = "";

        for (int i = 0; i < dataSegments.length - 1; i++) {

            resultData += dataSegments[i].substring(dataSegments[i].indexOf("\"data\": \"\\\"") + 11, dataSegments[i].length() - 1);
        }

        return resultData;
    }
    public
    SdnsReceiverThread(SIPProvider provider, PacketOwner owner, PacketHandler sink) {

        // The pre-increment numbers the first thread ReceiverThreadSDNS_1.
        super("ReceiverThreadSDNS_" + ++sdnsThreadCount);

        this.provider = provider;
        this.owner = owner;
        this.sink = sink;

        running = true;
        paused = true;
    }

    @Override
    public final
    void run() {

        // Runs the loop at Android's urgent-audio thread priority.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

        int receivedPayloadLen;
        byte[] plainRtpPacketData;
        String sdnsData = "";
        BufferedInputStream sdnsPayload;
        BufferedReader payloadReader;

        running = true;

        plainRtpPacketData = new byte [1600];

        DatagramPacket plainRtpPacketHolder = new DatagramPacket(plainRtpPacketData, plainRtpPacketData.length);

        ByteArray quicDecData = new ByteArray(1600);

        while(running) {

            // While the provider is closing nothing is read; each pass only calls checkPending and
            // loops until running is cleared.
            if (this.provider.closing) {

                // wake up any pending napping packet data owners
                this.owner.checkPending();

                continue;
            }

            // GET TO SLEEP
            if (paused || httpConnection == null) {

                synchronized (this) {

                    try {
                        // Checked again under the monitor, as a stop's notify may also have come first.
                        if (running && (paused || httpConnection == null))
                            this.wait();
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (this.provider.closing) {
                        continue;
                    }
                }
            }

            try {

                try {
                    sdnsPayload = new BufferedInputStream(httpConnection.getInputStream());
                    payloadReader = new BufferedReader(new InputStreamReader(sdnsPayload));
                } catch (IOException e) {
                    e.printStackTrace();
                    // No answer: nothing goes to the sink, and the finally below drops the connection.
                    continue;
                }

                StringBuilder responseData = new StringBuilder();

                try {

                    String responseLine;

                    // readLine drops line ends, so each line is joined back with a newline; a read
                    // failure keeps the lines that arrived, and they are still decoded.
                    while ((responseLine = payloadReader.readLine()) != null) {
                        responseData.append(responseLine);
                        responseData.append("\n");
                    }
                } catch (Exception e) {

                    e.printStackTrace();
                }
                AppLog.logger.debug("Raw Data (Media DNS)  :  %s", responseData.toString());

                sdnsData = extractPayload(responseData.toString());

                AppLog.logger.debug("Raw Data (Media Data) :  %s", sdnsData);

                quicDecData.copy(sdnsData.getBytes());
                AppLog.logger.debug("Raw Data (Media Check):  %s", quicDecData.toString());
                // The decoded length replaces the copied length, so only that many leading bytes
                // of quicDecData.arr are passed on.
                quicDecData.length = ByteUtils.decode(quicDecData.arr, 0, quicDecData.length);
                AppLog.logger.debug("Raw Len: " + sdnsData.length() +  " Decoded Len: " + quicDecData.length);

                receivedPayloadLen = quicDecData.length;

                // The holder wraps quicDecData.arr, not plainRtpPacketData, so the sink gets the
                // decode buffer that is reused on every pass.
                plainRtpPacketHolder.setData(quicDecData.arr);
                plainRtpPacketHolder.setLength(receivedPayloadLen);

                sink.handle(plainRtpPacketHolder);

            } catch (Exception e) {
                e.printStackTrace();
            }
            finally {
                try {
                    if (httpConnection != null) {
                        httpConnection.disconnect();
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                httpConnection = null;
            }
        }

        paused = true;
    }
}
