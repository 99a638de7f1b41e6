/*
 * Runs the form's network steps off the main thread and picks one of three jobs by type: 0
 * connects and logs in, 1 asks for the service types of the selected country, and any other value
 * (2 from SubmitTransferClick) sends a charges request for the filled-in transfer. onPreExecute
 * runs on the main thread and shows the shared progress dialog held in MoneyTransferConnection.
 * doInBackground does the socket work on MoneyTransferActivity.connection. onPostExecute reacts
 * only to the "NOT_CONNECTED" result, and a null result leaves the progress dialog showing because
 * this class does not close it then.
 */
package app.moneytransfer;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import androidx.profileinstaller.MoneyTransferConnection;

import com.bumptech.glide.MoneyTransferFields;
import com.elvalio.itelmobiledialer.mobilemoney.MoneyTransferActivity;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.sndana.k23432.R;

import java.net.Socket;

import kotlin.reflect.ProtocolUtil;

import logging.AppLog;

public final class TransferTask extends AsyncTask {
    /**
     * Chooses the job in all three callbacks; 0 and 1 have their own cases and any other value
     * runs the charges request.
     */
    public final int type;
    public final MoneyTransferFormFragment form;

    public TransferTask(MoneyTransferFormFragment form, int type) {
        this.type = type;
        this.form = form;
    }

    @Override
    public final void onPreExecute() {
        // Each job first dismisses any progress dialog still showing, so only one is up at a time,
        // then opens a cancelable one.
        switch (type) {
            case 0:
                super.onPreExecute();
                if (MoneyTransferConnection.progressDialog != null && MoneyTransferConnection.progressDialog.isShowing()) {
                    MoneyTransferConnection.progressDialog.dismiss();
                }
                MoneyTransferConnection.progressDialog = ProgressDialog.show(this.form.requireActivity(), this.form.getString(R.string.getting_data), this.form.getString(R.string.please_wait));
                MoneyTransferConnection.progressDialog.setCancelable(true);
                break;
            case 1:
                super.onPreExecute();
                if (MoneyTransferConnection.progressDialog != null && MoneyTransferConnection.progressDialog.isShowing()) {
                    MoneyTransferConnection.progressDialog.dismiss();
                }
                MoneyTransferConnection.progressDialog = ProgressDialog.show(this.form.requireActivity(), this.form.getString(R.string.getting_data), this.form.getString(R.string.please_wait));
                MoneyTransferConnection.progressDialog.setCancelable(true);
                // A flag on the form, set on the main thread before the service-type request goes
                // out.
                this.form.serviceTypeRequested = true;
                break;
            default:
                super.onPreExecute();
                // While loginRequested is true, the existing dialog is kept and no new one is
                // opened, so the dialog from the login job stays up across the charges request.
                if (MoneyTransferConnection.progressDialog != null && MoneyTransferConnection.progressDialog.isShowing() && !MoneyTransferFormFragment.loginRequested) {
                    MoneyTransferConnection.progressDialog.dismiss();
                }
                if (!MoneyTransferFormFragment.loginRequested) {
                    MoneyTransferConnection.progressDialog = ProgressDialog.show(this.form.requireActivity(), this.form.getString(R.string.getting_data), this.form.getString(R.string.please_wait));
                    MoneyTransferConnection.progressDialog.setCancelable(true);
                }
                ((MoneyTransferActivity) this.form.requireActivity()).countryPosition = this.form.countrySpinner.getSelectedItemPosition();
                ((MoneyTransferActivity) this.form.requireActivity()).transactionTypePosition = this.form.transactionTypeSpinner.getSelectedItemPosition();
                ((MoneyTransferActivity) this.form.requireActivity()).accountTypePosition = this.form.accountTypeSpinner.getSelectedItemPosition();
                break;
        }
    }

    @Override
    public final Object doInBackground(Object[] args) {
        String result;
        Void[] params;
        // Runs on a worker thread; the returned string is what onPostExecute receives.
        switch (type) {
            case 0:
                params = (Void[]) args;
                // Connects first; if the socket is still not connected the job ends with
                // "NOT_CONNECTED".
                MoneyTransferActivity.connection.connect();
                if (!MoneyTransferActivity.connection.isConnected()) {
                    result = "NOT_CONNECTED";
                    break;
                }
                // Set before the login is sent, so a charges job started later skips its own
                // progress dialog while this flag stays true.
                MoneyTransferFormFragment.loginRequested = true;
                ProtocolUtil.sendLogin(MoneyTransferActivity.connection.socket, MoneyTransferConnection.userName, MoneyTransferConnection.password);
                result = null;
                break;
            case 1:
                params = (Void[]) args;
                // Reconnects only when needed and logs the attempt; if it still fails, the code
                // below dismisses the dialog and returns "NOT_CONNECTED".
                if (!MoneyTransferActivity.connection.isConnected()) {
                    AppLog.logger.log("not connected", new Object[0]);
                    MoneyTransferActivity.connection.connect();
                }
                if (MoneyTransferActivity.connection.isConnected()) {
                    // A country code of zero or less sends nothing, but the job still returns
                    // null, so no alert appears and the progress dialog stays.
                    if (this.form.countryCode > 0) {
                        AppLog.logger.log("requesting.. %s", new Object[]{Integer.valueOf(this.form.countryCode)});
                        Socket socket = MoneyTransferActivity.connection.socket;
                        String[] credentials = new String[3];
                        String dialerId = MoneyTransferConnection.userName;
                        String dialerPin = MoneyTransferConnection.password;
                        String countryCode = this.form.countryCode + "";
                        AppLog.logger.log("sendServiceTypeRequest:");
                        // The nonce from ProtocolUtil is used twice: passed with the dialer id and
                        // pin to credentialHash, and sent on its own as a field.
                        String token = credentials[0] = ProtocolUtil.nonce;
                        credentials[1] = dialerId;
                        credentials[2] = dialerPin;
                        // Two header bytes, then a two-byte length filled in once the body is appended
                        ByteArray array = new ByteArray();
                        array.appendByte(4);
                        array.appendByte(132);
                        array.append(0).append(0);
                        // Each appendField call adds one value under the numeric code in its third
                        // argument; the pin is never appended itself, only credentialHash's
                        // output.
                        MoneyTransferFields.appendField(dialerId, array, 769);
                        MoneyTransferFields.appendField(MoneyTransferFields.credentialHash(credentials), array, 770);
                        MoneyTransferFields.appendField(token, array, 1153);
                        MoneyTransferFields.appendField(countryCode, array, 799);
                        byte[] bytes = array.arr;
                        int length = array.length;
                        // The length covers the whole message, including the four leading bytes,
                        // and goes big-endian into the placeholders: a 300-byte array gives
                        // bytes[2] = 1 and bytes[3] = 44. Only 16 bits fit, so a length above
                        // 65535 loses its upper bits.
                        bytes[2] = (byte) (length >> 8 & 0xff);
                        bytes[3] = (byte) (length & 0xff);
                        // The placeholders are patched in arr before getBytes is called, so the
                        // bytes written carry the length.
                        ProtocolUtil.write(socket, array.getBytes());
                    }
                    result = null;
                    break;
                }
                MoneyTransferConnection.progressDialog.dismiss();
                result = "NOT_CONNECTED";
                break;
            default:
                params = (Void[]) args;
                // Unlike the other two jobs, this one never tries to reconnect; a closed
                // connection ends it with "NOT_CONNECTED".
                if (!MoneyTransferActivity.connection.isConnected()) {
                    result = "NOT_CONNECTED";
                    break;
                }
                if (MoneyTransferActivity.connection.isConnected()) {
                    // Clears three amountResponse fields and all six transferDetails fields before
                    // refilling, so ConfirmationFragment does not show those values from an
                    // earlier transfer.
                    if (MoneyTransferActivity.amountResponse != null) {
                        MoneyTransferActivity.amountResponse.b = "";
                        MoneyTransferActivity.amountResponse.c = "";
                        MoneyTransferActivity.amountResponse.d_2 = "";
                    }
                    if (MoneyTransferActivity.transferDetails != null) {
                        MoneyTransferActivity.transferDetails.a = "";
                        MoneyTransferActivity.transferDetails.b = "";
                        MoneyTransferActivity.transferDetails.c = "";
                        MoneyTransferActivity.transferDetails.d = "";
                        MoneyTransferActivity.transferDetails.e = "";
                        MoneyTransferActivity.transferDetails.f = "";
                        // transferDetails is refilled from the form only when both the transaction
                        // type and account type spinners have a selection; otherwise its fields
                        // stay empty.
                        if (!(this.form.transactionTypeSpinner.getSelectedItem() == null || this.form.accountTypeSpinner.getSelectedItem() == null)) {
                            MoneyTransferActivity.transferDetails.a = this.form.countryCode + "";
                            MoneyTransferActivity.transferDetails.c = this.form.accountTypeSpinner.getSelectedItem().toString();
                            MoneyTransferActivity.transferDetails.b = this.form.transactionTypeSpinner.getSelectedItem().toString();
                            MoneyTransferActivity.transferDetails.e = this.form.amountInput.getText().toString();
                            MoneyTransferActivity.transferDetails.d = this.form.accountNumber;
                            MoneyTransferActivity.transferDetails.f = this.form.notificationNumber;
                        }
                    }
                    // If either spinner has no selection, no request is sent and the job still
                    // returns null.
                    if (!(this.form.transactionTypeSpinner.getSelectedItem() == null || this.form.accountTypeSpinner.getSelectedItem() == null)) {
                        // A null notification number is sent as an empty string;
                        // SubmitTransferClick sets this field from the input's text before
                        // starting the job.
                        if (this.form.notificationNumber != null) {
                            ProtocolUtil.sendChargesRequest(MoneyTransferActivity.connection.socket, MoneyTransferConnection.userName, MoneyTransferConnection.password, this.form.countryCode + "", this.form.transactionTypeSpinner.getSelectedItem().toString(), this.form.accountTypeSpinner.getSelectedItem().toString(), this.form.amountInput.getText().toString(), this.form.notificationNumber);
                        } else {
                            ProtocolUtil.sendChargesRequest(MoneyTransferActivity.connection.socket, MoneyTransferConnection.userName, MoneyTransferConnection.password, this.form.countryCode + "", this.form.transactionTypeSpinner.getSelectedItem().toString(), this.form.accountTypeSpinner.getSelectedItem().toString(), this.form.amountInput.getText().toString(), "");
                        }
                    }
                    result = null;
                    break;
                }
                // Reached only if the connection dropped between the two isConnected checks; the
                // error is reported by posting to the form's uiHandler, and the result stays null.
                MoneyTransferConnection.progressDialog.dismiss();
                this.form.uiHandler.post(new androidx.activity.TransferErrorRunnable(24, this));
                result = null;
                break;
        }
        return result;
    }

    @Override
    public final void onPostExecute(Object obj) {
        // Every job treats only "NOT_CONNECTED" as a failure here: it closes the progress dialog
        // if it is showing and shows the connection-closed alert.
        super.onPostExecute((String) obj);
        switch (type) {
            case 0:
                if ("NOT_CONNECTED".equals((String) obj)) {
                    if (MoneyTransferConnection.progressDialog != null && MoneyTransferConnection.progressDialog.isShowing()) {
                        MoneyTransferConnection.progressDialog.dismiss();
                    }
                    MoneyTransferFormFragment.showAlert(this.form, this.form.getString(R.string.connection_closed_alert));
                }
                break;
            case 1:
                // The same test as the other cases, written as a null check followed by equals.
                if (obj != null && obj.equals("NOT_CONNECTED")) {
                    if (MoneyTransferConnection.progressDialog != null && MoneyTransferConnection.progressDialog.isShowing()) {
                        MoneyTransferConnection.progressDialog.dismiss();
                    }
                    MoneyTransferFormFragment.showAlert(this.form, this.form.getString(R.string.connection_closed_alert));
                }
                break;
            default:
                if ("NOT_CONNECTED".equals((String) obj)) {
                    if (MoneyTransferConnection.progressDialog != null && MoneyTransferConnection.progressDialog.isShowing()) {
                        MoneyTransferConnection.progressDialog.dismiss();
                    }
                    MoneyTransferFormFragment.showAlert(this.form, this.form.getString(R.string.connection_closed_alert));
                }
                break;
        }
    }
}
