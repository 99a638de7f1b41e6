/*
 * Runs one of several AsyncTask jobs chosen by kind, with target cast to a different owner for
 * each kind. The jobs drain a JobIntentService's work queue, send a money-transfer request, load
 * the phone's contacts and saved last contacts into DialerService statics, send three top-up
 * requests over a TopUpClient socket, or pick a video codec from stored preferences. For the
 * top-up kinds, onPreExecute shows a shared static progress dialog on the UI thread before
 * doInBackground does the work on a worker thread. Failures reach the UI through a runnable posted
 * to the owning screen's handler. Kind 0 ends with processorFinished() whether it completes or is
 * cancelled.
 */
package app.notification;

import android.app.ProgressDialog;
import android.app.job.JobParameters;
import android.app.job.JobWorkItem;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.ContactsContract;

import androidx.activity.CallbackRunnable;
import androidx.activity.TransferErrorRunnable;
import androidx.appcompat.widget.TlvPacket;
import androidx.core.app.JobIntentService;
import androidx.profileinstaller.MoneyTransferConnection;

import app.moneytransfer.ConfirmationFragment;
import app.recharge.listener.CancelListener;
import app.topup.ConfirmTopUpClickListener;
import app.topup.TopUpClient;
import app.topup.TopUpItem;
import app.topup.TopUpSubmitListener;

import runnables.DelayedAction;

import com.bumptech.glide.ContactIndex;
import com.bumptech.glide.MoneyTransferFields;
import com.elvalio.itelmobiledialer.mobilemoney.MoneyTransferActivity;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.topup.ConfirmTopUpActivity;
import com.elvalio.itelmobiledialer.topup.MobileTopUpActivity;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.sndana.k23432.R;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.reflect.ProtocolUtil;

import logging.AppLog;
import video.codec.CodecProbe;

// Runs one of several background jobs, selected by kind.
public final class WorkerTask extends AsyncTask {
    /**
     * Selects the branch in doInBackground and in each lifecycle callback; 0 to 5 have their own
     * work cases, and any other value, such as the 6 set by the no-argument constructor, runs the
     * codec branch.
     */
    public final int kind;
    /**
     * Cast per kind: 0 JobIntentService, 1 ConfirmationFragment, 2 DialerService, 3
     * ConfirmTopUpClickListener, 4 TopUpSubmitListener, 5 MobileTopUpActivity, anything else
     * SharedPreferences; a wrong type fails with ClassCastException at its first use.
     */
    public Object target;

    /**
     * Runs on the AsyncTask worker thread, so each branch posts its UI changes to a handler
     * instead of making them directly; the value returned here is passed to onPostExecute.
     */
    @Override
    public final Object doInBackground(Object[] objects) {
        switch (kind) {

            case 0:
                // Takes queued work from the job engine if there is one, else from the compat queue.
                while (true) {
                    JobIntentService service = (JobIntentService) target;
                    ServiceEngine engine = service.mJobImpl;
                    CompatWorkItem work = null;
                    if (engine != null) {
                        JobWorkItem item = null;
                        // The engine's lock guards params, so the null check and the dequeue
                        // happen as one step; null params are treated like an empty queue.
                        synchronized (engine.lock) {
                            JobParameters jobParameters = engine.params;
                            if (jobParameters != null) {
                                item = jobParameters.dequeueWork();
                            }
                        }
                        if (item != null) {
                            // Extras are unparceled with the service's class loader, so extras
                            // holding the app's own Parcelable classes can be read.
                            item.getIntent().setExtrasClassLoader(engine.service.getClassLoader());
                            work = new WorkItem(engine, item);
                        }
                    } else {
                        // The size check and remove(0) are done under the queue's monitor as one
                        // step, so items leave oldest first.
                        synchronized (service.mCompatQueue) {
                            if (service.mCompatQueue.size() > 0) {
                                work = (CompatWorkItem) service.mCompatQueue.remove(0);
                            }
                        }
                    }
                    // An empty queue ends the task, and onPostExecute then calls
                    // processorFinished() on the service.
                    if (work == null) {
                        return null;
                    }

                    work.getIntent();
                    ((JobIntentService) target).onHandleWork();

                    // Each item is completed after onHandleWork() returns, so items are handled
                    // one at a time before the next dequeue.
                    work.complete();
                }
            case 1:
                // Only when the static connection reports connected is a packet built and written;
                // otherwise the user is told of the failure.
                if (MoneyTransferActivity.connection.isConnected()) {
                    // The header goes in first and every field follows it; header bytes 2 and 3
                    // are overwritten after the last field, so all fields must be appended before
                    // that step.
                    ByteArray s = new ByteArray();
                    s.appendByte(4);
                    s.appendByte(136);
                    s.append(0);
                    s.append(0);
                    MoneyTransferFields.appendField(
                            MoneyTransferConnection.userName, s, 769
                    );


                    // The hash is taken over nonce, user name and password in that order; the
                    // nonce itself is sent as a separate field next.
                    MoneyTransferFields.appendField(
                            MoneyTransferFields.credentialHash(
                                    new String[]{
                                            ProtocolUtil.nonce,
                                            MoneyTransferConnection.userName,
                                            MoneyTransferConnection.password
                                    }
                            ), s, 770
                    );

                    MoneyTransferFields.appendField(
                            ProtocolUtil.nonce,
                            s,
                            1153
                    );


                    // The six transfer detail values are each cast to String and sent under their
                    // own tag; a value of another type throws ClassCastException here.
                    MoneyTransferFields.appendField(
                            (String) MoneyTransferActivity.transferDetails.a,
                            s,
                            799
                    );

                    MoneyTransferFields.appendField(
                            (String) MoneyTransferActivity.transferDetails.b,
                            s,
                            1100
                    );

                    MoneyTransferFields.appendField(
                            (String) MoneyTransferActivity.transferDetails.c,
                            s,
                            611
                    );


                    MoneyTransferFields.appendField(
                            (String) MoneyTransferActivity.transferDetails.d,
                            s,
                            773
                    );

                    MoneyTransferFields.appendField(
                            (String) MoneyTransferActivity.transferDetails.e,
                            s,
                            774
                    );

                    MoneyTransferFields.appendField(
                            (String) MoneyTransferActivity.transferDetails.f,
                            s,
                            810
                    );

                    // Write the packet length into header bytes 2 and 3.
                    byte[] data = s.arr;
                    // The length goes high byte first: for 300 bytes, byte 2 is 300 >> 8 = 1 and
                    // byte 3 is 300 & 0xFF = 44; only the low 16 bits of the length fit.
                    int i = s.length;
                    data[2] = (byte) ((i >> 8) & 0xFF);
                    data[3] = (byte) ((i) & 0xFF);


                    ProtocolUtil.write(
                            MoneyTransferActivity.connection.socket,
                            s.getBytes()
                    );


                } else {
                    // The dialog is dismissed here and the error runnable with code 23 runs on the
                    // fragment's handler, because views can't be touched from this worker thread.
                    MoneyTransferConnection.progressDialog.dismiss();

                    ((ConfirmationFragment) target).handler.post(
                            new TransferErrorRunnable(
                                    23,
                                    this
                            )
                    );
                }
                return null;
            case 2:

                // Filled locally and assigned to the static only after the query, so readers of
                // DialerService.contactIndex never see a half-filled index.
                ContactIndex contacts = new ContactIndex(2);

                try {
                    if (((DialerService) target).getContentResolver() != null) {
                        // The null projection returns every column of every phone row; the number
                        // and name columns are then looked up by name.
                        Cursor cur = ((DialerService) target).getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);

                        if (cur != null) {
                            int numberIndex = cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                            int nameIndex = cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);

                            while (cur.moveToNext()) {

                                // Numbers are reduced to digits, so "+1 (555) 010-2" becomes
                                // "15550102"; null numbers and numbers with no digits are skipped,
                                // while the display name may be null.
                                String s = "";
                                if (cur.getString(numberIndex) != null)
                                    s = cur.getString(numberIndex).replaceAll("\\D", "");
                                if (s.length() > 0) {
                                    contacts.add(s, cur.getString(nameIndex));
                                }
                            }
                            cur.close();
                        }
                    }
                } catch (Exception e) {
                    // Any failure is logged, and the contacts gathered before it are still
                    // published below.
                    AppLog.error(e);
                }

                DialerService.contactIndex = contacts;
                // The last contacts come from a serialized list in the app's private file. A
                // missing or unreadable file leaves an empty list; the file is closed either way.
                try (FileInputStream file = ((DialerService) target).openFileInput("LAST_CONTACT.txt");
                     ObjectInputStream stream = new ObjectInputStream(file)) {
                    DialerService.lastContacts = (List) stream.readObject();
                } catch (IOException e) {
                    DialerService.lastContacts = new ArrayList<>();
                } catch (Exception e) {
                    DialerService.lastContacts = new ArrayList<>();
                }

                try {
                    // notify() must hold the monitor, so it runs inside synchronized; it wakes one
                    // thread waiting on contactsLock once both statics are set.
                    synchronized (DialerService.contactsLock) {
                        DialerService.contactsLock.notify();
                    }
                } catch (Exception e) {

                }
                return null;
            case 3:
                // Connect only when needed; the second isConnected check decides, so a failed
                // connect falls to the error branch.
                if (!((ConfirmTopUpClickListener) target).activity.client.isConnected()) {
                    ((ConfirmTopUpClickListener) target).activity.client.connect();
                }

                if (((ConfirmTopUpClickListener) target).activity.client.isConnected()) {
                    ConfirmTopUpActivity activity = ((ConfirmTopUpClickListener) target).activity;
                    TopUpClient client = activity.client;

                    Socket socket = client.socket;
                    // operatorIndex was set by the submit step of kind 4, so the same operator
                    // from the list is used here.
                    TopUpItem operator = (TopUpItem) ((ArrayList) client.operatorList.operators).get(((ConfirmTopUpClickListener) target).activity.operatorIndex);
                    int operatorId = operator.id;
                    String recipientNumber = ((ConfirmTopUpClickListener) target).activity.recipientNumber;

                    String reference = ((ConfirmTopUpClickListener) target).activity.client.amountResponse.topUpAmount;
                    String userName = TopUpClient.userName;
                    // The session value comes from the country list response stored on the client,
                    // and the reference from the stored amount response.
                    String sessionId = (String) ((ConfirmTopUpClickListener) target).activity.client.countryList.password;
                    String tokenUser = TopUpClient.userName;
                    String secretKey = TopUpClient.secretKey;
                    // The token joins session id, user name and secret key; with "s1", "u" and "k"
                    // it is "s1uk", whose MD5 is sent as field 770.
                    StringBuilder stringBuilder = new StringBuilder();
                    stringBuilder.append(sessionId);
                    stringBuilder.append(tokenUser);
                    stringBuilder.append(secretKey);
                    String token = stringBuilder.toString();
                    AppLog.logger.info("sendDialerTopupRequest ");
                    // reset() clears the packet before the fields are put, and withLength frames
                    // the bytes when they are written.
                    TlvPacket packet = new TlvPacket(269);
                    packet.reset();
                    packet.putInt(802, operatorId);
                    packet.putString(773, recipientNumber);
                    packet.putString(774, reference);
                    packet.putString(769, userName);
                    packet.putString(770, ProtocolUtil.md5(token));

                    try {
                        byte[] buffer = packet.bytes;

                        // A write failure closes the dialog and is told as the unreachable server
                        // is below.
                        socket.getOutputStream().write(TlvPacket.withLength(buffer));
                    } catch (Exception e) {
                        e.printStackTrace();
                        AppLog.logger.error("while writing socket closed!!");
                        TopUpClient.progressDialog.dismiss();
                        activity.handler.post(new DelayedAction(6, this));
                    }
                } else {
                    // Handled the same way as a write failure: the dialog is dismissed and
                    // DelayedAction 6 is posted to the activity's handler.
                    ConfirmTopUpClickListener listener = (ConfirmTopUpClickListener) target;
                    TopUpClient.progressDialog.dismiss();

                    listener.activity.handler.post(
                            new DelayedAction(
                                    6,
                                    this
                            )
                    );
                }

                return null;

            case 4:

                // The same connect-then-recheck as the confirmation step.
                if (!((TopUpSubmitListener) target).activity.client.isConnected()) {
                    ((TopUpSubmitListener) target).activity.client.connect();
                }

                if (((TopUpSubmitListener) target).activity.client.isConnected()) {
                    TopUpSubmitListener listener = (TopUpSubmitListener) target;
                    // The index starts at 0 and grows by one for each name that differs from the
                    // spinner's; if the spinner shows the third operator, the loop breaks at 2,
                    // and with duplicate names the first match wins.
                    listener.activity.operatorIndex = 0;
                    Iterator operators = ((ArrayList) listener.activity.client.operatorList.operators).iterator();

                    // Find the index of the operator selected in the spinner.
                    while (operators.hasNext()) {
                        TopUpItem operator = (TopUpItem) operators.next();

                        if (operator.name.equals(((TopUpSubmitListener) target).activity.operatorSpinner.getSelectedItem().toString())) {
                            break;
                        }

                        ((TopUpSubmitListener) target).activity.operatorIndex = (listener.activity.operatorIndex + 1);
                    }

                    Socket socket = ((TopUpSubmitListener) target).activity.client.socket;
                    String number = ((TopUpSubmitListener) target).activity.numberInput.getText().toString();
                    int operatorId = ((TopUpItem) ((ArrayList) ((TopUpSubmitListener) target).activity.client.operatorList.operators).get(((TopUpSubmitListener) target).activity.operatorIndex)).id;
                    // topUpsByOperator is indexed by operator, then by amount spinner position;
                    // operatorIndex 2 and position 1 give the second amount in the third
                    // operator's list.
                    int amountId = ((TopUpItem) ((ArrayList) ((ArrayList) ((TopUpSubmitListener) target).activity.client.operatorList.topUpsByOperator).get(((TopUpSubmitListener) target).activity.operatorIndex)).get(((TopUpSubmitListener) target).activity.amountSpinner.getSelectedItemPosition())).id;
                    String userName = TopUpClient.userName;
                    StringBuilder tokenBuilder = new StringBuilder();
                    // The token is built the same way as in the confirmation step: session value,
                    // user name, secret key.
                    tokenBuilder.append((String) ((TopUpSubmitListener) target).activity.client.countryList.password);
                    tokenBuilder.append(TopUpClient.userName);
                    tokenBuilder.append(TopUpClient.secretKey);

                    String token = tokenBuilder.toString();
                    AppLog.logger.info("sendTopupAmountRequest ");
                    TlvPacket packet = new TlvPacket(268);
                    packet.reset();
                    packet.putString(774, number);
                    packet.putInt(802, operatorId);
                    packet.putInt(803, amountId);
                    packet.putString(769, userName);
                    packet.putString(770, ProtocolUtil.md5(token));

                    try {
                        byte[] buffer = packet.bytes;

                        socket.getOutputStream().write(TlvPacket.withLength(buffer));
                    } catch (Exception e) {
                        e.printStackTrace();
                        AppLog.logger.error("while writing socket closed!!");
                        TopUpClient.progressDialog.dismiss();
                        // Failure in this step is reported with code 8 on the activity's handler.
                        listener.activity.handler.post(new DelayedAction(8, this));
                    }
                } else {
                    TopUpSubmitListener listener = (TopUpSubmitListener) target;
                    TopUpClient.progressDialog.dismiss();
                    listener.activity.handler.post(
                            new DelayedAction(
                                    8,
                                    this
                            )
                    );
                }

                return null;
            case 5:
                MobileTopUpActivity topUpActivity = (MobileTopUpActivity) target;
                // Unlike kinds 3 and 4, this connects without first checking isConnected.
                topUpActivity.client.connect();
                TopUpClient client = topUpActivity.client;
                // Drop data left over from an earlier session.
                client.countryList = null;
                client.operatorList = null;
                client.amountResponse = null;
                client.topUpResult = null;

                if (client.isConnected()) {
                    Socket socket = topUpActivity.client.socket;
                    String userName = TopUpClient.userName;
                    AppLog.logger.info("sendTopupCountryListRequest ");
                    // The country list request carries only the user name.
                    TlvPacket packet = new TlvPacket(266);
                    packet.reset();
                    packet.putString(769, userName);
                    try {
                        byte[] buffer = packet.bytes;
                        // The packet is framed twice: once to log it as text, once to write it.
                        AppLog.logger.info(new String(TlvPacket.withLength(buffer)));
                        byte[] buffer2 = packet.bytes;
                        socket.getOutputStream().write(TlvPacket.withLength(buffer2));
                    } catch (Exception e) {
                        e.printStackTrace();
                        AppLog.logger.error("while writing socket closed!!");
                        TopUpClient.progressDialog.dismiss();
                        // On failure the callback with code 19 is posted and the activity is
                        // finished.
                        topUpActivity.handler.post(new CallbackRunnable(19, this));
                        topUpActivity.finish();
                    }
                } else {
                    TopUpClient.progressDialog.dismiss();
                    topUpActivity.handler.post(
                            new CallbackRunnable(
                                    19,
                                    this
                            )
                    );
                    topUpActivity.finish();
                }
                return null;
            default:
                // "not_found" is the default, so it marks a preference that was never stored.
                String encoder1 = ((SharedPreferences) target).getString("video_available_mediacodec_h264_encoder_name", "not_found");
                String encoder2 = (((SharedPreferences) target).getString("video_available_mediacodec_h263_encoder_name", "not_found"));

                // probing is true when an h264 encoder name is stored, encoderSelected when an
                // h263 one is.
                CodecProbe.probing = !encoder1.equals("not_found");
                CodecProbe.encoderSelected = !encoder2.equals("not_found");

                // These model strings are appended to the static codecList each time this branch
                // runs.
                CodecProbe.codecList.add("SM-G900F");
                CodecProbe.codecList.add("SM-N915G");
                CodecProbe.codecList.add("SM-G7102");
                CodecProbe.codecList.add("SGH-T599N");
                CodecProbe.codecList.add("LG-P716");
                CodecProbe.codecList.add("SM-G355H");
                CodecProbe.codecList.add("GT-18262");
                CodecProbe.codecList.add("Symphony C6086");
                CodecProbe.codecList.add("C6086");
                CodecProbe.codecList.add("MediaPad 10 Link+");
                CodecProbe.codecList.add("GT-I9082");
                CodecProbe.codecList.add("SM-G531H");

                CodecProbe.codecList.add("SM-J200H");


                // When neither name is stored, both MIME types are probed with these preferences;
                // returning "Executed" makes onPostExecute reload the two flags.
                if (!CodecProbe.probing && !CodecProbe.encoderSelected) {
                    CodecProbe.probeEncoder("video/avc", ((SharedPreferences) target));
                    CodecProbe.probeEncoder("video/3gpp", ((SharedPreferences) target));

                    AppLog.logger.debug("Device Model:  %s", new Object[]{Build.MODEL.toUpperCase()});
                    for (String deviceModel : (ArrayList<String>) CodecProbe.codecList) {
                        // Models are compared case-insensitively, and a match stores ffmpeg as
                        // next run's h264 codec; commit() writes synchronously on this worker
                        // thread.
                        if (deviceModel.toUpperCase().equals(Build.MODEL.toUpperCase())) {
                            ((SharedPreferences) target).edit().putString("video_selected_codec_for_next_run_for_h264", "video_codec_library_ffmpeg").commit();
                        }

                    }
                    return ("Executed");
                } else if (CodecProbe.probing || CodecProbe.encoderSelected) {


                    // At least one encoder name is stored, so there is no probing: only the model
                    // check runs, and the result is "Old".
                    AppLog.logger.debug("Device Model:  %s", new Object[]{Build.MODEL.toUpperCase()});
                    for (String deviceModel : (ArrayList<String>) CodecProbe.codecList) {
                        if (deviceModel.toUpperCase().equals(Build.MODEL.toUpperCase())) {
                            ((SharedPreferences) target).edit().putString("video_selected_codec_for_next_run_for_h264", "video_codec_library_ffmpeg").commit();
                        }

                    }
                    return ("Old");

                } else {

                    if (!CodecProbe.probing && !CodecProbe.encoderSelected) {
                        ((SharedPreferences) target).edit().putString("video_selected_codec_for_next_run_for_h264", "video_codec_library_ffmpeg").commit();
                    }

                    AppLog.logger.debug("Device Model:  %s", new Object[]{Build.MODEL.toUpperCase()});
                    for (String deviceModel : (ArrayList<String>) CodecProbe.codecList) {
                        if (deviceModel.toUpperCase().equals(Build.MODEL.toUpperCase())) {
                            ((SharedPreferences) target).edit().putString("video_selected_codec_for_next_run_for_h264", "video_codec_library_ffmpeg").commit();
                        }

                    }
                    return ("Old");
                }
        }
    }

    @Override
    public void onCancelled(Object aVoid) {
        // On cancel, kind 0 releases the service through processorFinished() and skips the
        // superclass call.
        switch (kind) {
            case 0:
                ((JobIntentService) target).processorFinished();
                return;
        }
        super.onCancelled(aVoid);
    }



    /**
     * Runs on the UI thread with doInBackground's return value; only kinds 0 and 6 act on it.
     */
    @Override
    public void onPostExecute(Object aVoid) {
        switch (kind) {
            case 0:
                ((JobIntentService) target).processorFinished();
                return;

            case 2:
                super.onPostExecute(aVoid);

                return;
            case 6:
                // Kind 6 gets "Executed" or "Old"; only after probing are the two preferences read
                // again, so the static flags match what is now stored.
                if (((String) aVoid).equals("Executed")) {
                    String encoder1 = ((SharedPreferences) target).getString("video_available_mediacodec_h264_encoder_name", "not_found");
                    String encoder2 = (((SharedPreferences) target).getString("video_available_mediacodec_h263_encoder_name", "not_found"));

                    CodecProbe.probing = !encoder1.equals("not_found");
                    CodecProbe.encoderSelected = !encoder2.equals("not_found");
                }
                return;
            default:
                super.onPostExecute(aVoid);
                return;
        }
    }

    /**
     * Runs on the UI thread before doInBackground, so each top-up kind shows its dialog before its
     * request is sent.
     */
    @Override
    public void onPreExecute() {
        switch (kind) {
            case 2:
                super.onPreExecute();
                return;

            case 3: {
                // The previous static dialog is dismissed first so only one is shown; this needs
                // progressDialog to be already assigned.
                TopUpClient.progressDialog.dismiss();
                Context context = ((ConfirmTopUpClickListener) target).activity;
                TopUpClient.progressDialog = ProgressDialog.show(((ConfirmTopUpClickListener) target).activity, "", context.getString(R.string.please_wait));
                TopUpClient.progressDialog.setCancelable(true);
                return;
            }
            case 4: {
                TopUpClient.progressDialog.dismiss();

                Context context = ((TopUpSubmitListener) target).activity;
                TopUpClient.progressDialog = ProgressDialog.show(((TopUpSubmitListener) target).activity, "", context.getString(R.string.please_wait));
                TopUpClient.progressDialog.setCancelable(true);

                return;
            }
            case 5:
                TopUpClient.progressDialog.dismiss();

                MobileTopUpActivity topUpActivity = (MobileTopUpActivity) target;
                // Not indeterminate and cancelable; CancelListener(1, this) runs when the user
                // cancels the dialog.
                TopUpClient.progressDialog = ProgressDialog.show(((MobileTopUpActivity) target), "", topUpActivity.getString(R.string.please_wait), false, true, new CancelListener(1, this));
                TopUpClient.progressDialog.setCancelable(true);

                return;

            case 6:
                break;
            default:
                super.onPreExecute();
                break;
        }
    }

    /**
     * Kind 6 ignores progress; no branch of doInBackground calls publishProgress.
     */
    @Override
    public void onProgressUpdate(Object[] objects) {
        switch (kind) {
            case 6:

                break;
            default:
                super.onProgressUpdate(objects);
                break;
        }
    }

    private final void release() {
    }

    /**
     * Kind 6 with a null target; target must be set to SharedPreferences before execute, since
     * doInBackground and onPostExecute read it for this kind.
     */
    public WorkerTask() {
        super();
        this.kind = 6;
    }

    /**
     * kind and target must match as listed on the target field, because every callback casts
     * target by kind.
     */
    public WorkerTask(int kind, Object target) {
        super();
        this.kind = kind;
        this.target = target;
    }
}
