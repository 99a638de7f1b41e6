/*
 * Runs the client side of a top-up protocol over one TCP socket and keeps the latest parsed
 * responses for the screens. A single shared instance connects to the static host and port and
 * starts a reader thread. readPacket assembles one framed packet from the socket, and
 * handleMessage dispatches on its type, parsing tag-length-value elements into response objects.
 * Each parsed response is stored in a field and then announced with a broadcast on the current
 * activity's application context, so receivers read the field afterwards. Replies such as the
 * login challenge answer hash the stored password with userName and secretKey, so those must be
 * set first.
 */
package app.topup;

import android.app.ProgressDialog;
import android.content.Intent;

import androidx.appcompat.widget.TlvPacket;

import amounts.TopUpAmountResponse;

import app.moneytransfer.PollingThread;

import com.elvalio.itelmobiledialer.util.BaseActivity;

import countries.CountryListResponse;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;

import kotlin.reflect.ProtocolUtil;

import logging.AppLog;

import operators.OperatorListResponse;

public final class TopUpClient {

    /**
     * Set once by getInstance and never reset here, so every caller shares one socket and one set
     * of responses.
     */
    public static TopUpClient instance;

    /**
     * Static settings shared by all callers. They start empty, host and port must be set before
     * connect, and userName and secretKey go into every hash that is sent.
     */
    public static String userName          = "";
    public static String secretKey         = "";
    public static String host              = "";
    public static int port;

    /**
     * Created with the first activity passed to getInstance; OperatorListTask replaces it with a
     * newly shown dialog, and several paths here dismiss it.
     */
    public static ProgressDialog progressDialog;
    public Socket socket;
    public BaseActivity activity;
    /**
     * Latest parsed responses; each handler builds a new object and assigns it just before its
     * broadcast.
     */
    public CountryListResponse countryList;
    public OperatorListResponse operatorList;
    public TopUpAmountResponse amountResponse;

    public TopUpResult topUpResult;
    /**
     * Holds the password from the login challenge until the country list response replaces it with
     * that list's password; the logout hashes use it.
     */
    public String loginPassword;
    public ArrayList statusList;

    /**
     * Set true by getInstance and connect, and cleared by disconnect and by an unknown response.
     */
    public boolean running;
    public PollingThread readerThread;

    /**
     * The client and its dialog are created only on the first call, but activity is rebound on
     * every call, so broadcasts use the context of the most recent caller.
     */
    public static TopUpClient getInstance(BaseActivity activity) {
        if(instance == null) {
            TopUpClient client = new TopUpClient();
            client.running = true;
            instance = client;
            progressDialog = new ProgressDialog(activity);
        }

        instance.activity = activity;
        return instance;
    }

     /**
      * When the socket is missing or closed, only a warning is logged and running keeps its value.
      * Otherwise running is cleared and the reader thread interrupted before the socket closes.
      * Any exception leaves socket set and is only logged.
      */
     public final void disconnect() {
        if(socket == null || socket.isClosed()) {
            Object[] args0 = new Object[0];
            AppLog.logger.warn("Connection already closed.. Nothing to do..", args0);
        } else {
            Object[] args1 = new Object[0];
            AppLog.logger.debug("Clossing Connection " + host + " on " + port + "...", args1);
            try {
                running = false;
                readerThread.interrupt();
                socket.close();
                socket = null;
                Object[] args2 = new Object[0];
                AppLog.logger.info("Connection Closed", args2);
            } catch (Exception e) {
                Object[] args3 = new Object[0];
                AppLog.logger.error("Connection not Closed", args3);
                e.printStackTrace();
            }

        }
    }


     /**
      * Does nothing when isConnected is already true. The Socket constructor blocks until it
      * connects. On IOException only a log is written, so socket keeps its previous value and no
      * reader is started. Each successful connect starts a new reader thread.
      */
     public final void connect() {
        try {
            if(this.isConnected()) {
                Object[] args0 = new Object[0];
                AppLog.logger.warn("Already connected.. Doing nothing..", args0);
            } else {
                Object[] args = new Object[0];
                AppLog.logger.debug("Connecting to " + host + " on " + port + "...", args);
                socket = new Socket(host, port);
                this.running = true;
                this.readerThread = new PollingThread(1, this);
                this.readerThread.start();
                Object[] args1 = new Object[0];
                AppLog.logger.info("Connected", args1);
            }
        } catch (IOException e) {
            Object[] args2 = new Object[0];
            AppLog.logger.error("Not Connected", args2);
            e.printStackTrace();
        }

    }


    /**
     * Requires the shared instance to exist as well as an open, connected socket with neither
     * direction shut down; a client that never connected returns false.
     */
    public final boolean isConnected() {
        return instance != null && socket != null && (!socket.isClosed() && socket.isConnected() && !socket.isInputShutdown() && !socket.isOutputShutdown());
    }

    /**
     * Checks that count bytes from offset lie inside data without computing offset + count, so
     * large values cannot overflow; with length 10, offset 8 and count 4, the test 8 <= 6 fails.
     */
    private static boolean fits(byte[] data, int offset, int count) {
        return offset >= 0 && count >= 0 && offset <= data.length - count;
    }

    /**
     * Reads one packet made of a 2-byte type, a 2-byte length and a body, and returns all three
     * joined; a length field of 12 gives an 8-byte body and a 12-byte result.
     */
    public final byte[] readPacket() throws IOException {
        byte[] b = new byte[2];
        // The header's type and length are read whole: a read may return one byte, and the end of the
        // stream throws an EOFException to the reader's catch.
        new DataInputStream(this.socket.getInputStream()).readFully(b, 0, 2);
        Object[] args0 = new Object[]{Integer.valueOf(TlvPacket.readShort(b, 0))};
        AppLog.logger.trace("ReadData: Type :  %s", args0);
        byte[] lenByte = new byte[2];
        new DataInputStream(this.socket.getInputStream()).readFully(lenByte, 0, 2);
        // The length field counts the whole packet, header included (as TlvPacket.withLength writes it).
        int len = TlvPacket.readShort(lenByte, 0) - 4;
        // A length field below 4 cannot hold its own header, so it is rejected before any
        // allocation.
        if (len < 0) {
            throw new IOException("Invalid packet length: " + len);
        }
        byte[] data = new byte[len];

        int read = 0;
        // read may return fewer bytes than asked, so the loop runs until the body is complete; -1
        // means the peer closed the stream mid-packet.
        while (read < len) {
            int count = this.socket.getInputStream().read(data, read, len - read);
            if (count < 0) {
                throw new IOException("End of stream");
            }
            read += count;
        }

        // The header is put back in front so handleMessage can read the type at offset 0 and the
        // length at offset 2.
        byte[] returnData1 = new byte[4 + len];
        System.arraycopy(b, 0, returnData1, 0, 2);
        System.arraycopy(lenByte, 0, returnData1, 2, 2);
        System.arraycopy(data, 0, returnData1, 4, len);
        Object[] args2 = new Object[]{new String(returnData1)};
        AppLog.logger.trace("ReadData: Returnig :  %s", args2);
        return returnData1;
    }


     /**
      * Dispatches on the type at offset 0. Each known case reads the packet length at offset 2 as
      * its loop limit and walks elements from offset 4; each element is a 2-byte tag, a 2-byte
      * length and that many value bytes. fits stops the walk when a header or value would run past
      * the array, and unknown tags are skipped by their length.
      */
     public final void handleMessage(byte[] message) {
        Object[] args0 = new Object[1];
        int i = 0;
        int type = TlvPacket.readShort(message, 0);
        Intent intent = new Intent();
        args0[0] = Integer.toHexString(type);
        AppLog.logger.debug("Message Type:  %s", args0);
        String password = "";

        switch(type) {
            case 271:
                AppLog.logger.info("processLoginChallengeRequest");
                // For example, tag 770 with length 5 at offset 4 takes bytes 8 to 12 as the
                // password and moves i to 13.
                int en = TlvPacket.readShort(message, i + 2);
                i += 4;

                while(i < en) {
                    if (!fits(message, i, 4)) {
                        break;
                    }
                    int type1 = TlvPacket.readShort(message, i);
                    int length = TlvPacket.readShort(message, i + 2);
                    i += 4;
                    if (!fits(message, i, length)) {
                        break;
                    }
                    if(type1 == 770) {
                        password = new String(ProtocolUtil.slice(message, i, length));
                        Object[] args1 = new Object[]{password};
                        AppLog.logger.info("Password :  %s", args1);
                    }
                    i += length;
                }

                // The reply hashes the received password with userName and secretKey and is sent
                // as packet 527 holding field 770; a failed write is only logged.
                this.loginPassword = password;
                Object[] challengeArgs = new Object[]{password};
                AppLog.logger.debug("Login challenge password:  %s", challengeArgs);
                Socket challengeSocket = this.socket;
                String challengeResponse = ProtocolUtil.md5(this.loginPassword + userName + secretKey);
                AppLog.logger.info("sendLoginChallengeResponse ");
                TlvPacket packet = new TlvPacket(527);
                packet.reset();
                packet.putString(770, challengeResponse);
                try {
                    challengeSocket.getOutputStream().write(TlvPacket.withLength(packet.bytes));
                } catch (Exception e) {
                    e.printStackTrace();
                    Object[] writeArgs = new Object[0];
                    AppLog.logger.error("while writing socket closed!!", writeArgs);
                }
                break;
            case 514:
                // Type 514 stores nothing: it dismisses the dialog and broadcasts the login-failed
                // action.
                progressDialog.dismiss();
                AppLog.logger.debug("Login Failed");
                intent.setAction("com.elvalio.itelmobiledialer.topup.LOGIN_FAILED");
                this.activity.getApplicationContext().sendBroadcast(intent);
                AppLog.logger.debug("Login Failed broadcast Message Sent");
                break;
            case 522:
                AppLog.logger.info("processTopupCountryListResponse");
                CountryListResponse cl = new CountryListResponse();
                // Both fields start filled, so a packet that lacks them still yields an empty
                // password and an empty list.
                cl.password = "";
                cl.countries = new ArrayList();
                int lenLimit = TlvPacket.readShort(message, i + 2);
                i += 4;

                while(i < lenLimit) {
                    if (!fits(message, i, 4)) {
                        break;
                    }
                    int type3 = TlvPacket.readShort(message, i);
                    int length2 = TlvPacket.readShort(message, i + 2);
                    i += 4;
                    if (!fits(message, i, length2)) {
                        break;
                    }
                    if(type3 == 770) {
                        cl.password = new String(ProtocolUtil.slice(message, i, length2));
                        Object[] args2a = new Object[]{cl.password};
                        AppLog.logger.debug("Password :  %s", args2a);
                    } else if(type3 == 775 && length2 >= 2) {
                        // A 775 value holds a 2-byte id followed by the name, so its length must
                        // be at least 2; a length of 7 gives an id and a 5-byte name, and i then
                        // moves 7 past the value.
                        int value = TlvPacket.readShort(message, i);
                        String name = new String(ProtocolUtil.slice(message, i + 2, length2 - 2));
                        String s = "Country id : " + value + " <-> Country Name : " + name;
                        Object[] args3 = new Object[0];
                        AppLog.logger.debug(s, args3);
                        ((ArrayList)cl.countries).add(new TopUpItem(value, name));
                    }
                    i += length2;
                }

                this.countryList = cl;
                // OperatorListTask hashes countryList.password, and later logout hashes use this
                // replacement of the challenge password.
                this.loginPassword = (String) cl.password;
                intent.setAction("com.elvalio.itelmobiledialer.topup.TOP_UP_COUNTRY_LIST");
                this.activity.getApplicationContext().sendBroadcast(intent);
                break;
            case 523:
                AppLog.logger.info("processTopupOperatorListResponse");
                OperatorListResponse ol = new OperatorListResponse();
                ol.currency = "";
                ol.operators = new ArrayList();
                ol.topUpsByOperator = new ArrayList();
                // Each 772 operator starts a new top-up list, added to topUpsByOperator at the
                // same index as the operator, and each later 787 item joins the list of the
                // operator seen last, so both lists stay index-aligned for the amount spinner.
                ArrayList topUp = new ArrayList();
                int lenLimit1 = TlvPacket.readShort(message, i + 2);
                i += 4;

                while(i < lenLimit1) {
                    if (!fits(message, i, 4)) {
                        break;
                    }
                    int type4 = TlvPacket.readShort(message, i);
                    int length3 = TlvPacket.readShort(message, i + 2);
                    i += 4;
                    if (!fits(message, i, length3)) {
                        break;
                    }
                    if(type4 == 776) {
                        ol.currency = new String(ProtocolUtil.slice(message, i, length3));
                        Object[] args4 = new Object[]{ol.currency};
                        AppLog.logger.info("Currency :  %s", args4);
                    } else if(type4 == 772 && length3 >= 2) {
                        topUp = new ArrayList();
                        int value2 = TlvPacket.readShort(message, i);
                        String name1 = new String(ProtocolUtil.slice(message, i + 2, length3 - 2));
                        Object[] args5 = new Object[]{name1};
                        AppLog.logger.info("Operator Name :  %s", args5);
                        ((ArrayList)ol.operators).add(new TopUpItem(value2, name1));
                        ((ArrayList)ol.topUpsByOperator).add(topUp);
                    } else if(type4 == 787 && length3 >= 2) {
                        int value3 = TlvPacket.readShort(message, i);
                        String name2 = new String(ProtocolUtil.slice(message, i + 2, length3 - 2));
                        Object[] args6 = new Object[]{name2};
                        AppLog.logger.info("TopUp Name :  %s", args6);
                        topUp.add(new TopUpItem(value3, name2));
                    }
                    i += length3;
                }

                this.operatorList = ol;
                intent.setAction("com.elvalio.itelmobiledialer.topup.TOP_UP_OPERATOR_LIST");
                this.activity.getApplicationContext().sendBroadcast(intent);
                break;
            case 524:
                AppLog.logger.info("processTopupAmountResponse");
                // All five text fields start empty, so missing tags read as empty strings and not
                // null.
                TopUpAmountResponse data = new TopUpAmountResponse(2);
                data.balanceStatus = "";
                data.statusMessage = "";
                data.orgCost = "";
                data.topUpAmount = "";
                data.systemCurrency = "";
                int lenLimit2 = TlvPacket.readShort(message, i + 2);
                i += 4;

                while(i < lenLimit2) {
                    if (!fits(message, i, 4)) {
                        break;
                    }
                    int type5 = TlvPacket.readShort(message, i);
                    int length4 = TlvPacket.readShort(message, i + 2);
                    i += 4;
                    if (!fits(message, i, length4)) {
                        break;
                    }
                    Object[] args7;
                    if(type5 == 800) {
                        data.balanceStatus = new String(ProtocolUtil.slice(message, i, length4));
                        args7 = new Object[]{data.balanceStatus};
                        AppLog.logger.info("Balance Status :  %s", args7);
                    } else if(type5 == 795) {
                        data.statusMessage = new String(ProtocolUtil.slice(message, i, length4));
                        args7 = new Object[]{data.statusMessage};
                        AppLog.logger.info("Status Message :  %s", args7);
                    } else if(type5 == 778) {
                        data.orgCost = new String(ProtocolUtil.slice(message, i, length4));
                        args7 = new Object[]{data.orgCost};
                        AppLog.logger.info("Org cost :  %s", args7);
                    } else if(type5 == 774) {
                        data.topUpAmount = new String(ProtocolUtil.slice(message, i, length4));
                        args7 = new Object[]{data.topUpAmount};
                        AppLog.logger.info("Top up Amount :  %s", args7);
                    } else if(type5 == 804) {
                        data.systemCurrency = new String(ProtocolUtil.slice(message, i, length4));
                        args7 = new Object[]{data.systemCurrency};
                        AppLog.logger.info("System Currency :  %s", args7);
                    }

                    i += length4;
                }

                this.amountResponse = data;
                intent.setAction("com.elvalio.itelmobiledialer.topup.TOP_UP_AMOUNT");
                this.activity.getApplicationContext().sendBroadcast(intent);
                break;
            case 525:
                AppLog.logger.info("processDialerTopupResponse");
                // Tags 784, 791 and 795 fill the result; tag 798 is only logged.
                TopUpResult data1 = new TopUpResult();
                int lenLimit3 = TlvPacket.readShort(message, i + 2);
                i += 4;

                while(i < lenLimit3) {
                    if (!fits(message, i, 4)) {
                        break;
                    }
                    int type6 = TlvPacket.readShort(message, i);
                    int length5 = TlvPacket.readShort(message, i + 2);
                    i += 4;
                    if (!fits(message, i, length5)) {
                        break;
                    }
                    if(type6 == 784) {
                        data1.topUpId = new String(ProtocolUtil.slice(message, i, length5));
                        Object[] args8 = new Object[]{data1.topUpId};
                        AppLog.logger.info("Top up ID :  %s", args8);
                    } else if(type6 == 791) {
                        data1.statusId = new String(ProtocolUtil.slice(message, i, length5));
                        Object[] args9 = new Object[]{data1.statusId};
                        AppLog.logger.info("Status id :  %s", args9);
                    } else if(type6 == 798) {
                        String response1 = new String(ProtocolUtil.slice(message, i, length5));
                        Object[] args10 = new Object[]{response1};
                        AppLog.logger.info("Status Type :  %s", args10);
                    } else if(type6 == 795) {
                        data1.statusMessage = new String(ProtocolUtil.slice(message, i, length5));
                        Object[] args11 = new Object[]{data1.statusMessage};
                        AppLog.logger.info("Status Message :  %s", args11);
                    }

                    i += length5;
                }

                this.topUpResult = data1;
                intent.setAction("com.elvalio.itelmobiledialer.topup.TOP_UP");
                this.activity.getApplicationContext().sendBroadcast(intent);
                // After the result is stored and broadcast, a logout is sent if the socket is
                // still up and the connection is closed, so the next request must connect again.
                if(this.isConnected()) {
                    ProtocolUtil.sendTopUpLogout(socket, userName, ProtocolUtil.md5(this.loginPassword + userName + secretKey));
                }
                this.disconnect();
                break;
            case 526:
                AppLog.logger.info("processCheckTopupStatusResponse");
                // A 784 tag starts a new result, and a result joins status only when its 795
                // message arrives; the sequence 784, 791, 795, 784, 795 yields two entries.
                ArrayList status = new ArrayList();
                TopUpResult topUpResult = new TopUpResult();
                int lenLimit4 = TlvPacket.readShort(message, i + 2);
                i += 4;

                while(i < lenLimit4) {
                    if (!fits(message, i, 4)) {
                        break;
                    }
                    int type7 = TlvPacket.readShort(message, i);
                    int length6 = TlvPacket.readShort(message, i + 2);
                    i += 4;
                    if (!fits(message, i, length6)) {
                        break;
                    }

                    if (type7 == 784) {
                        topUpResult = new TopUpResult();
                        topUpResult.topUpId = new String(ProtocolUtil.slice(message, i, length6));
                        Object[] args12 = new Object[]{topUpResult.topUpId};
                        AppLog.logger.info("Top up ID :  %s", args12);
                    } else if (type7 == 791) {
                        topUpResult.statusId = new String(ProtocolUtil.slice(message, i, length6));
                        Object[] args13 = new Object[]{topUpResult.statusId};
                        AppLog.logger.info("Status id :  %s", args13);
                    } else if (type7 == 798) {
                        String response2 = new String(ProtocolUtil.slice(message, i, length6));
                        Object[] args14 = new Object[]{response2};
                        AppLog.logger.info("Status Type :  %s", args14);
                    } else if (type7 == 795) {
                        topUpResult.statusMessage = new String(ProtocolUtil.slice(message, i, length6));
                        Object[] args15 = new Object[]{topUpResult.statusMessage};
                        AppLog.logger.info("Status Message :  %s", args15);
                        status.add(topUpResult);
                    }

                    i += length6;
                }
                this.statusList = status;
                intent.setAction("com.elvalio.itelmobiledialer.topup.TOP_UP_CHECK_STATUS");
                this.activity.getApplicationContext().sendBroadcast(intent);
                break;
            default:
                // An unknown type ends the session: running is cleared, a logout is tried, the
                // connection is closed and the dialog dismissed.
                Object[] args = new Object[]{Integer.toHexString(type)};
                AppLog.logger.warn("Unknown Response :  %s", args);
                this.running = false;
                if(this.isConnected()) {
                    ProtocolUtil.sendTopUpLogout(socket, userName, ProtocolUtil.md5(this.loginPassword + userName + secretKey));
                }
                this.disconnect();
                progressDialog.dismiss();
        }

    }
}
