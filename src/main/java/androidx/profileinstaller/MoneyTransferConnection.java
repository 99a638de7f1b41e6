/*
 * Keeps one shared socket connection to the money-transfer server and turns each received packet
 * into state on the shared instance plus a broadcast. getInstance creates the instance once and
 * rebinds it to the calling activity on every call, so later broadcasts and results go through the
 * most recent activity. connect opens the socket from the static host and port and starts a
 * PollingThread with this instance. handlePacket reads the message type from the first two bytes
 * and walks the packet's tag-length-value entries. It stores the result in countries,
 * statusResponses, bankList, charges or transferResult, then broadcasts an action naming what
 * changed. Login and charges nonces live in ProtocolUtil's static fields.
 */
package androidx.profileinstaller;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.AssetManager;

import androidx.appcompat.widget.n2_2;
import androidx.appcompat.widget.TlvPacket;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.i_2;

import com.elvalio.itelmobiledialer.util.BankList;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.net.Socket;
import java.util.ArrayList;

import kotlin.reflect.ProtocolUtil;

import logging.AppLog;

import app.moneytransfer.AppState;
import app.moneytransfer.PollingThread;
import app.moneytransfer.MoneyTransferFormFragment;
import app.moneytransfer.TransactionResponse;

public final class MoneyTransferConnection {
    /**
     * Single shared instance; it is null until the first getInstance call.
     */
    public static MoneyTransferConnection instance;
    public Socket socket;
    /**
     * Replaced on each getInstance call. handlePacket, openAsset and deliverResult use whichever
     * activity was set last, and openAsset and ResultDelivery cast it to ConnectionListener.
     */
    public FragmentActivity activity;
    /**
     * Appended to by reply 522 and replaced by the successful login branches of reply 1155.
     */
    public ArrayList countries;
    public BankList bankList;
    public i_2 charges;
    public TransactionResponse transferResult;
    /**
     * Replaced as a whole by each status reply, never appended to.
     */
    public ArrayList statusResponses;
    /**
     * Set true on creation and on each successful connect, and false when a packet of unknown type
     * arrives.
     */
    public boolean polling;
    /**
     * Connection settings read by connect and by the login resends. host and the credentials start
     * empty and port starts at zero, so they must be set before connect.
     */
    public static String host = "";
    public static int port;
    public static String userName = "";
    public static String password = "";
    /**
     * Created once, with the activity of the first getInstance call, and reused afterwards. It is
     * dismissed on login failure and on an unknown message type.
     */
    public static ProgressDialog progressDialog;

    public static MoneyTransferConnection getInstance(FragmentActivity activity) {
        if (instance == null) {
            // All fields start null and polling starts true; socket stays null until connect
            // succeeds.
            instance = new MoneyTransferConnection();
            instance.socket = null;
            instance.activity = null;
            instance.countries = null;
            instance.bankList = null;
            instance.charges = null;
            instance.transferResult = null;
            instance.statusResponses = null;
            instance.polling = true;
            progressDialog = new ProgressDialog(activity);
        }

        // Runs on every call, not just the first, so the latest caller receives broadcasts and
        // results.
        instance.activity = activity;
        return instance;
    }

    /**
     * Blocks until the socket connects or fails, so it must run off the main thread, where Android
     * forbids network access. On IOException the socket field keeps its previous value and no
     * PollingThread starts.
     */
    public void connect() {
        AppLog.logger.info(n2_2.l(new StringBuilder("Connecting to ").append(host).append(" on "), port, "..."));
        try {
            // Nonces from an earlier session are cleared before the new socket opens, so the next
            // login starts without one.
            ProtocolUtil.nonce = "";
            ProtocolUtil.chargesNonce = "";
            // This is a JVM-wide property that affects Java's HTTP connections, not this raw
            // socket.
            System.setProperty("http.keepAlive", "false");
            socket = new Socket(host, port);
            polling = true;

            // Started only after socket is assigned, since the thread is handed this instance.
            PollingThread polling = new PollingThread(0, this);
            polling.start();
            AppLog.logger.info("Connected");
        } catch (IOException e) {
            AppLog.logger.info("Not Connected");
            e.printStackTrace();
        }
    }

    public void close() {
        AppLog.logger.info(n2_2.l(new StringBuilder("Clossing Connection ").append(host).append(" on "), port, "..."));
        try {
            // If socket is already null this throws NullPointerException. The catch turns that
            // into the "not Closed" log, so a second close only logs.
            socket.close();
            socket = null;
            AppLog.logger.info("Connection Closed");
        } catch (Exception e) {
            AppLog.logger.info("Connection not Closed");
            e.printStackTrace();
        }
    }

    public boolean isConnected() {
        // Needs the shared instance to exist and this socket to be open, connected and not shut
        // down in either direction; false before connect and after close.
        return (instance != null && socket != null
                && !socket.isClosed() && socket.isConnected()
                && !socket.isInputShutdown()
                && !socket.isOutputShutdown());
    }

    /**
     * Returns null instead of throwing when the asset cannot be opened as a file descriptor. The
     * activity is told only when the message mentions "compressed", since openFd cannot open
     * assets stored compressed in the APK. Other IOExceptions propagate.
     */
    public FileInputStream openAsset(AssetManager assets, String fileName) throws IOException {
        FileInputStream fis = null;
        try {
            fis = assets.openFd(fileName).createInputStream();
        } catch (FileNotFoundException e) {
            String msg = e.getMessage();
            if (msg != null && msg.contains("compressed")) {
                ((ConnectionListener) activity).onAssetCompressed();
            }
        }
        return fis;
    }

    public void handlePacket(byte[] packetData) {
        // The type is taken from bytes 0-1; the log prints it in hex, so 1155 shows as 483.
        int messageType = ProtocolUtil.readShort(packetData, 0);
        Intent intent1 = new Intent();
        AppLog.logger.debug("Message Type:  %s", Integer.toHexString(messageType));
        switch (messageType) {
            case 522:
                if (countries == null) {
                    countries = new ArrayList();
                }
                // Adds to what earlier 522 replies left, so the list grows across packets until a
                // login reply replaces it.
                countries.addAll(ProtocolUtil.parseCountries(packetData));
                // The intent carries only the action; receivers read the data from the shared
                // instance's fields.
                intent1.setAction("counrty_list_action");
                activity.getApplicationContext().sendBroadcast(intent1);
                AppLog.logger.info("COUNTRY_LIST_RESPONSE");
                break;
            case 526:
                AppLog.logger.info("processCheckTransactionStatusResponse");
                ArrayList<TransactionResponse> checkStatusResponses = new ArrayList<>();
                TransactionResponse response = new TransactionResponse();
                // Total length at offset 2; entries of tag, length and value start at offset 4.
                int packetTotalLength = ProtocolUtil.readShort(packetData, 2);
                int offset = 2 + 2;
                // The walk stops at the declared total length, when fewer than four bytes remain
                // for a tag header, or when a value would run past the array, so a short packet
                // ends the walk instead of throwing. Example: total length 12 with one entry 791
                // of length 4 reads the header at 4-7 and the value at 8-11, then offset reaches
                // 12 and the loop ends.
                while (offset < packetTotalLength && offset + 4 <= packetData.length) {
                    int tagType = ProtocolUtil.readShort(packetData, offset);
                    offset += 2;
                    int tagLength = ProtocolUtil.readShort(packetData, offset);
                    offset += 2;
                    // A value longer than the bytes left stops the walk; records completed before
                    // it are kept.
                    if (tagLength < 0 || tagLength > packetData.length - offset) {
                        break;
                    }
                    // Each 1165 starts a new record; 791 and 795 fill the current one, and a 791
                    // before any 1165 fills the initial record.
                    if (tagType == 1165) {
                        response = new TransactionResponse();
                        response.transactionId = new String(ProtocolUtil.slice(packetData, offset, tagLength));
                        AppLog.logger.info("Top up ID :  %s", response.transactionId);
                    } else if (tagType == 791) {
                        response.statusId = new String(ProtocolUtil.slice(packetData, offset, tagLength));
                        AppLog.logger.info("Status id :  %s", response.statusId);
                    } else if (tagType == 795) {
                        response.statusMessage = new String(ProtocolUtil.slice(packetData, offset, tagLength));
                        AppLog.logger.info("Status Message :  %s", response.statusMessage);
                        // A record is listed only when its 795 entry arrives, so a record without
                        // one is dropped.
                        checkStatusResponses.add(response);
                    }
                    offset += tagLength;
                }
                statusResponses = checkStatusResponses;
                intent1.setAction("check_status_action");
                activity.getApplicationContext().sendBroadcast(intent1);
                AppLog.logger.info("CHECK_STATUS_RESPONSE");
                break;
            // Only the type of a login-failure reply matters; its entries are not read.
            case 514:
                progressDialog.dismiss();
                intent1.setAction("login_failed_action");
                activity.getApplicationContext().sendBroadcast(intent1);
                break;
            case 1155:
                AppLog.logger.info("processDialerLoginResponse");
                // Only the nonce (1153) and status (1103) entries are read; the status then
                // decides whether the session proceeds or the login is resent.
                int packetTotalLength11 = ProtocolUtil.readShort(packetData, 2);
                String responseStatus = null;
                int offset11 = 2 + 2;
                while (offset11 < packetTotalLength11 && offset11 + 4 <= packetData.length) {
                    int tagType = ProtocolUtil.readShort(packetData, offset11);
                    offset11 += 2;
                    int tagLength = ProtocolUtil.readShort(packetData, offset11);
                    offset11 += 2;
                    if (tagLength < 0 || tagLength > packetData.length - offset11) {
                        break;
                    }
                    if (tagType == 1153) {
                        // Kept in ProtocolUtil's static field rather than on this instance, and
                        // cleared by connect and by status 0.
                        ProtocolUtil.nonce = new String(ProtocolUtil.slice(packetData, offset11, tagLength));
                        AppLog.logger.debug("login response nonce :  %s", ProtocolUtil.nonce);
                    } else if (tagType == 1103) {
                        responseStatus = new String(ProtocolUtil.slice(packetData, offset11, tagLength));
                        AppLog.logger.debug("response status :  %s", responseStatus);
                    }
                    offset11 += tagLength;
                }
                // Status 1 has three outcomes. If not logged in with no amount request pending,
                // the country list is stored. If not logged in with a request pending, receivers
                // are told to retry it. If logged in, login success is broadcast. Example:
                // loggedIn false and loginRequested true give retry_amount_request_action.
                if ("1".equals(responseStatus)) {
                    if (!AppState.loggedIn && !MoneyTransferFormFragment.loginRequested) {
                        countries = ProtocolUtil.parseCountries(packetData);
                        intent1.setAction("counrty_list_action");
                        activity.getApplicationContext().sendBroadcast(intent1);
                        AppLog.logger.info("1-if");
                    } else if (!AppState.loggedIn && MoneyTransferFormFragment.loginRequested) {
                        intent1.setAction("retry_amount_request_action");
                        activity.getApplicationContext().sendBroadcast(intent1);
                        AppLog.logger.info("1-else if");
                    } else {
                        countries = ProtocolUtil.parseCountries(packetData);
                        intent1.setAction("login_success_action");
                        activity.getApplicationContext().sendBroadcast(intent1);
                        AppLog.logger.info("1-else");
                    }
                } else if ("0".equals(responseStatus)) {
                    ProtocolUtil.nonce = "";
                    ProtocolUtil.chargesNonce = "";
                    ProtocolUtil.sendLogin(socket, userName, password);
                    AppLog.logger.info("0");
                } else if ("6".equals(responseStatus)) {
                    if (!AppState.loggedIn) {
                        AppLog.logger.info("6-if");
                        ProtocolUtil.sendLogin(socket, userName, password);
                    } else {
                        AppLog.logger.info("6-else");
                        countries = ProtocolUtil.parseCountries(packetData);
                        intent1.setAction("login_success_action");
                        activity.getApplicationContext().sendBroadcast(intent1);
                    }
                }
                // Any other status, including a reply with no 1103 entry, so that responseStatus
                // stays null, ends here with no broadcast.
                break;
            case 1157:
                AppLog.logger.info("processBankTypeListResponse");
                // Built empty first, so a reply with no entries still yields an empty currency and
                // two empty lists.
                BankList bankListResponse = new BankList(12);
                bankListResponse.currency = "";
                bankListResponse.transactionTypes = new ArrayList<>();
                bankListResponse.accountTypes = new ArrayList<>();
                BankList result = bankListResponse;
                // Holds the current operator's top-up names; replaced by each 1100 entry.
                ArrayList<String> operators = new ArrayList<>();
                int packetTotalLength12 = TlvPacket.readShort(packetData, 2);
                int offset12 = 2 + 2;
                while (offset12 < packetTotalLength12 && offset12 + 4 <= packetData.length) {
                    int tagType = TlvPacket.readShort(packetData, offset12);
                    offset12 += 2;
                    int tagLength = TlvPacket.readShort(packetData, offset12);
                    offset12 += 2;
                    if (tagLength < 0 || tagLength > packetData.length - offset12) {
                        break;
                    }
                    // Later entries with the same tag overwrite earlier ones, so only the last
                    // currency is kept.
                    if (tagType == 776) {
                        result.currency = new String(ProtocolUtil.slice(packetData, offset12, tagLength));
                        AppLog.logger.info("Currency :  %s", result.currency);
                    } else if (tagType == 1100) {
                        // 1100 adds the operator name to transactionTypes and a fresh list to
                        // accountTypes at the same index, keeping the two parallel. Example: 1100
                        // A, 611 x, 611 y, 1100 B gives [A, B] and [[x, y], []].
                        operators = new ArrayList<>();
                        String operator = new String(ProtocolUtil.slice(packetData, offset12, tagLength));
                        AppLog.logger.info("Operator Name :  %s", operator);
                        ((ArrayList) result.transactionTypes).add(operator);
                        ((ArrayList) result.accountTypes).add(operators);
                    } else if (tagType == 611) {
                        // A 611 is appended to the list of the operator read last; one that comes
                        // before any 1100 goes to the initial list, which is never stored in the
                        // result.
                        String topUp = new String(ProtocolUtil.slice(packetData, offset12, tagLength));
                        AppLog.logger.info("TopUp Name :  %s", topUp);
                        operators.add(topUp);
                    }
                    offset12 += tagLength;
                }
                bankList = result;
                intent1.setAction("bank_list_action");
                activity.getApplicationContext().sendBroadcast(intent1);
                AppLog.logger.info("BANK_LIST_ACTION");
                break;
            case 1159:
                AppLog.logger.info("processTopupAmountResponse");
                // Kind 6; its fields start as empty strings, so tags missing from the reply read
                // as "".
                i_2 balanceResult = new i_2(6);
                int packetTotalLength13 = TlvPacket.readShort(packetData, 2);
                int offset13 = 2 + 2;
                while (offset13 < packetTotalLength13 && offset13 + 4 <= packetData.length) {
                    int tagType = TlvPacket.readShort(packetData, offset13);
                    offset13 += 2;
                    int tagLength = TlvPacket.readShort(packetData, offset13);
                    offset13 += 2;
                    if (tagLength < 0 || tagLength > packetData.length - offset13) {
                        break;
                    }
                    if (tagType == 1153) {
                        // The charges nonce is kept apart from the login nonce that reply 1155
                        // sets.
                        ProtocolUtil.chargesNonce = new String(ProtocolUtil.slice(packetData, offset13, tagLength));
                        AppLog.logger.info(" Nonce :  %s", ProtocolUtil.chargesNonce);
                    } else if (tagType == 791) {
                        balanceResult.b = new String(ProtocolUtil.slice(packetData, offset13, tagLength));
                        AppLog.logger.info("Balance Status :  %s", balanceResult.b);
                    } else if (tagType == 795) {
                        balanceResult.c = new String(ProtocolUtil.slice(packetData, offset13, tagLength));
                        AppLog.logger.info("Status Message :  %s", balanceResult.c);
                    } else if (tagType == 778) {
                        balanceResult.d_2 = new String(ProtocolUtil.slice(packetData, offset13, tagLength));
                        AppLog.logger.info("Org cost :  %s", balanceResult.d_2);
                    } else if (tagType == 780) {
                        balanceResult.e = new String(ProtocolUtil.slice(packetData, offset13, tagLength));
                        AppLog.logger.info("Sms cost :  %s", balanceResult.e);
                    }
                    offset13 += tagLength;
                }
                // The new result replaces the previous charges even when the reply held no known
                // tags.
                charges = balanceResult;
                intent1.setAction("amount_action");
                activity.getApplicationContext().sendBroadcast(intent1);
                break;
            case 1161:
                AppLog.logger.info("processTransactionResponse");
                TransactionResponse transferResponse = new TransactionResponse();
                int packetTotalLength14 = TlvPacket.readShort(packetData, 2);
                int offset14 = 2 + 2;
                while (offset14 < packetTotalLength14 && offset14 + 4 <= packetData.length) {
                    int tagType = TlvPacket.readShort(packetData, offset14);
                    offset14 += 2;
                    int tagLength = TlvPacket.readShort(packetData, offset14);
                    offset14 += 2;
                    if (tagLength < 0 || tagLength > packetData.length - offset14) {
                        break;
                    }
                    // As in the other replies, a repeated tag overwrites the earlier value.
                    if (tagType == 1165) {
                        transferResponse.transactionId = new String(ProtocolUtil.slice(packetData, offset14, tagLength));
                        AppLog.logger.info("Transaction ID :  %s", transferResponse.transactionId);
                    } else if (tagType == 791) {
                        transferResponse.statusId = new String(ProtocolUtil.slice(packetData, offset14, tagLength));
                        AppLog.logger.info("Status id :  %s", transferResponse.statusId);
                    } else if (tagType == 795) {
                        transferResponse.statusMessage = new String(ProtocolUtil.slice(packetData, offset14, tagLength));
                        AppLog.logger.info("Status Message :  %s", transferResponse.statusMessage);
                    }
                    offset14 += tagLength;
                }
                transferResult = transferResponse;
                intent1.setAction("money_transfer_action");
                activity.getApplicationContext().sendBroadcast(intent1);
                AppLog.logger.info("MONEY_TRANSFER_RESPONSE");
                break;
            default:
                // Any unrecognised type ends the session: polling is cleared, the socket closed
                // and the dialog dismissed, with no broadcast.
                AppLog.logger.warn(Integer.toHexString(messageType));
                polling = false;
                close();
                progressDialog.dismiss();
                break;
        }
    }

    // Hands the result to the activity's listener on the activity's main executor.
    public void deliverResult(int messageType, Serializable data) {
        // activity must not be null, and Context.getMainExecutor needs API level 28 or higher.
        ResultDelivery task = new ResultDelivery(this, messageType, data);
        activity.getMainExecutor().execute(task);
    }
}
