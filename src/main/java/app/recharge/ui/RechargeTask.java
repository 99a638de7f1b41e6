/*
 * Performs a recharge call off the UI thread. The constructor stores the credentials and session
 * key, sets rechargeType to 1 and builds an indeterminate progress dialog on the owner activity.
 * onPreExecute shows that dialog. doInBackground returns the code from
 * RechargeController.requestRecharge. onPostExecute dismisses the dialog and maps the code to an
 * alert or a toast. The controller's owner must be a RechargeByVoucherActivity, since the
 * constructor and the UI callbacks cast it.
 */
package app.recharge.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.Toast;

import com.elvalio.http.message.BasicNameValuePair;
import com.elvalio.itelmobiledialer.newMessaging.RechargeController;
import com.elvalio.itelmobiledialer.recharge.RechargeByVoucherActivity;

import logging.AppLog;
import app.net.client.RechargeRequest;
import app.net.form.UrlEncodedForm;
import app.net.request.PostRequest;
import app.net.request.Request;
import app.recharge.listener.DialogClickListener;

import java.util.ArrayList;

/**
 * Runs a recharge request in the background and shows the outcome in a dialog.
 */
public final class RechargeTask extends AsyncTask<String, Void, Integer> {

	/**
	 * Stays null until the first showAlert call, and is replaced by each later call.
	 */
	public AlertDialog alertDialog;
	public final RechargeController activity;
	public final String username;
	public final String password;
	public final String sessionKey;
	public final ProgressDialog progressDialog;
	/**
	 * Set to 1 in the constructor; onPostExecute uses it to choose message wording.
	 */
	public final int rechargeType;

	public RechargeTask(
			RechargeController activity,
			String customerid,
			String msisdn,
			String sessionKey) {
		this.activity = activity;
		AppLog.logger.info("RechargeAyncTask constructor", new Object[0]);
		this.username = customerid;
		this.password = msisdn;
		this.sessionKey = sessionKey;
		rechargeType = 1;
		// The cast throws ClassCastException if owner is another type; the progress dialog needs
		// this activity as its context.
		RechargeByVoucherActivity act = (RechargeByVoucherActivity) activity.owner;
		progressDialog = new ProgressDialog(act);
		progressDialog.setIndeterminate(true);
		progressDialog.setTitle("Processing");
	}

	/**
	 * Builds a URL-encoded POST of five name/value pairs from the arguments and sends it. Every
	 * exception is caught and logged, so callers receive no result.
	 */
	public final void requestOnlinePayment(String password, String username, String type, String payid, String amount) {

		AppLog.logger.debug("*******Inside rechargeRequestForPaypal*******");
		try {
			RechargeRequest rechargeRequest = new RechargeRequest(null);
			Request request = new PostRequest(this.username);
			ArrayList param = new ArrayList(1);
			param.add(new BasicNameValuePair("CustomerID", password));
			param.add(new BasicNameValuePair("paymentType", payid));
			param.add(new BasicNameValuePair("Transaction_Ref", amount));
			param.add(new BasicNameValuePair("Amount", username));
			param.add(new BasicNameValuePair("Currency", type));
			request.entity = new UrlEncodedForm(param, null);
			rechargeRequest.execute(request);
			// no response is read here; this always ends in the error log below
			throw new NullPointerException();

		} catch (Exception e) {
			Object[] args = new Object[]{e};
			AppLog.logger.error("Exeption during rechargeRequestForOnlinePayments - %s", args);
		}
	}

@Override
public final Integer doInBackground(String... params) {
	try {
		// When any of the three values is null, nothing is sent and the task returns -1.
		if (username != null && password != null && sessionKey != null){
			String customerid;
			customerid = username;
			String msisdn = password;
			int rechargeType = this.rechargeType;

			RechargeController activity = this.activity;
			{
				if (rechargeType == 2) {
					AppLog.logger.info("calling rechargeRequestForOnlinePayments....", new Object[0]);
					// Argument mapping, traced: with params a, b, c, d the form sends
					// CustomerID=msisdn, Amount=a, Transaction_Ref=b, Currency=c and
					// paymentType=d. Fewer than four params raises an exception that the outer
					// catch turns into -1.
					this.requestOnlinePayment(msisdn, params[0], params[2], params[3], params[1]);
					AppLog.logger.debug("Response code : -1 Description : null");
				} else {
					// The controller's code is returned unchanged and interpreted by
					// onPostExecute.
					return RechargeController.requestRecharge(activity, customerid, msisdn);
				}

			}

		}
	} catch (Exception e) {
		// Exceptions are printed and never rethrown, so the task always completes with a value.
		e.printStackTrace();
	}

	// Paths without a result code return -1, which onPostExecute reports as a failed recharge.
	return -1;
}


	@Override
	public final void onPostExecute(Integer result) {
		// Dismisses the dialog only while it is showing.
		if (progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		switch (result) {

		case 0:
			showAlert("Success", "Recharge Successful");
			break;
		case -1:
			if (rechargeType == 1) {
				showAlert("Error", "Recharge Failed");
			} else if (rechargeType == 4) {
				showAlert("Error", "Balance transfer Failed");
			} else {
				showAlert("Error", "Recharge Failed");
			}
			break;
		case 109:
			showAlert("Error", "Recharge Failed, Invalid User");
			break;
		case 108:
			showAlert("Error", "Recharge Failed, Invalid password");
			break;
		case 101:
			showAlert("Error", "Recharge Failed, Internal server error");
			break;
		// Codes 121 and 122 show a short toast instead of an alert, so alertDialog keeps its
		// previous value.
		case 121:
			Toast.makeText(
					(RechargeByVoucherActivity) activity.owner,
					"Number of Recharge count not within valid range", 0)
					.show();
			break;
		case 122:
			Toast.makeText((RechargeByVoucherActivity) activity.owner,
					"Recharge History found", 0).show();
			break;
		case 105:
			showAlert("Error", "Recharge Failed, Insufficient Parameter");
			break;
		// Code 118 is reported as success. When rechargeType is not 1, 3 or 4, nothing is shown.
		case 118:
			if (rechargeType == 1) {
				showAlert("Success", "Recharge Successful");
			} else if (rechargeType == 4) {
				showAlert("Success", "Balance transfer Successful");
			} else if (rechargeType == 3) {
				showAlert("Success", "Recharge by pin Successful");
			}
			break;
		case 119:
			showAlert("Error", "Recharge Failed, Invalid Information");
			break;
		case 120:
			if (rechargeType == 1) {
				showAlert("Error", "Recharge Failed, Payment Failure");
			} else if (rechargeType == 4) {
				showAlert("Error", "Balance transfer Failed, Payment Failure");
			} else if (rechargeType == 3) {
				showAlert("Error", "Recharge by pin failed");
			} else {
				showAlert("Error", "Recharge Failed, Payment Failure");
			}
			break;
		case 114:
			showAlert("Error", "Recharge Failed, Invalid parameter");
			break;
		case 125:
			showAlert("Error", "Recharge Failed, Duplicate Request");
			break;
		case 124:
			showAlert("Error", "Recharge Failed, Currency Mismatch");
			break;
		case 123:
			showAlert("Error", "Recharge Failed, Amount Mismatch");
			break;
		case 103:
			showAlert("Error", "Recharge Failed, Invalid User");
			break;
		// Code 110 shows nothing at all.
		case 110:
			break;
		// Codes not matched above reach a nested switch: 130 to 133 get specific messages, and any
		// other code gets a generic failure chosen by rechargeType.
		default:

			switch (result) {

					case 130:
					showAlert("Error", "Recharge Failed, Incomplete Payment");
					break;
			case 133:
				showAlert("Error", "Recharge Failed, Uncertain Payment");
				break;
				case 131:
					showAlert("Error", "Recharge Failed, Transaction was cancelled");
					break;
				case 132:
					showAlert("Error", "Recharge Failed, Payment refused by aquirer");
					break;

				default:
					if (rechargeType == 1) {
						showAlert("Error", "Recharge Failed");
					} else if (rechargeType == 4) {
						showAlert("Error", "Balance transfer Failed");
					} else {
						showAlert("Error", "Recharge Failed");
					}
					break;
			}


		}

	}

	@Override
	public final void onPreExecute() {
		Object[] args = new Object[0];
		AppLog.logger.info(">>>>>>>>>>>>>>>>onPreExecute..............", args);
		ProgressDialog dialog = this.progressDialog;
		dialog.setMessage("One Moment...");
		dialog.show();
	}

	public final void showAlert(String header, String message) {
		// The alert cannot be cancelled, so Ok is the only way out, and its listener receives this
		// task.
		DialogInterface.OnClickListener listener = new DialogClickListener(1, this);
		AlertDialog alert = new AlertDialog.Builder(
				(RechargeByVoucherActivity) activity.owner).setTitle(header)
				.setMessage(message).setCancelable(false)
				.setPositiveButton("Ok", listener).create();
		this.alertDialog = alert;
		alert.show();
	}

}
