/*
 * Shows the money transfer confirmation page and fills its text views in onCreateView from static
 * state on MoneyTransferActivity, some of which TransferTask writes just before it sends a charges
 * request. The confirm button opens a password dialog that is built once per view. That dialog's
 * OK button passes control to PasswordConfirmClick, which reads passwordInput, errorMessage,
 * passwordDialog and handler from this fragment, so onCreateView must run before any of those
 * clicks. showAlert is the shared way to report a problem with a modal dialog that only its button
 * can close.
 */
package app.moneytransfer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.elvalio.itelmobiledialer.mobilemoney.MoneyTransferActivity;
import com.sndana.k23432.R;

public class ConfirmationFragment extends Fragment {
    /**
     * Held on the fragment by showAlert; each call replaces it with a fresh builder.
     */
    public AlertDialog.Builder alertBuilder;
    public TextView amount;
    public TextView amountLabel;
    public TextView accountType;
    public TextView confirmationMessage;
    public TextView countryName;
    public TextView errorMessage;
    /**
     * Built in onCreateView with its own layout; back or a touch outside closes it, and
     * PasswordConfirmClick leaves it open when the password is wrong.
     */
    public Dialog passwordDialog;
    public EditText passwordInput;
    /**
     * Created with no looper argument, so it posts to the thread running onCreateView (the main
     * thread); the delayed runnable from PasswordConfirmClick therefore runs there.
     */
    public Handler handler;
    /**
     * Static, so every instance shares one progress dialog; PasswordConfirmClick assigns it when a
     * transfer starts.
     */
    public static ProgressDialog progressDialog;
    public TextView totalCost;
    public TextView smsCost;
    public TextView transactionType;
    public TextView transactionNumber;
    public LinearLayout smsCostHolder;
    public TextView notificationNumber;
    public LinearLayout notificationNumberHolder;

    /**
     * A static helper that takes the fragment explicitly. setCancelable(false) means back and
     * outside touches do nothing, so the positive button's listener, which receives status, is the
     * only way to close the dialog.
     */
    public static void showAlert(final ConfirmationFragment e, String alertMsg, final boolean status) {
        e.alertBuilder = new AlertDialog.Builder(e.requireActivity()).setMessage(alertMsg).setPositiveButton(android.R.string.yes, new MoneyTransferDialogListener(e, status, 1));
        e.alertBuilder.setCancelable(false);
        e.alertBuilder.show();
    }

    /**
     * Inflates the page, wires the buttons and the password dialog, then copies the pending
     * transfer values into the views; the static fields it reads must be filled before the
     * fragment is shown, because nothing here refreshes them later.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.money_transfer_confirmation_page_layout, container, false);
        handler = new Handler();
        countryName = (TextView) view.findViewById(R.id.country_name);
        confirmationMessage = (TextView) view.findViewById(R.id.money_transfer_confirmation_message_holder);
        transactionType = (TextView) view.findViewById(R.id.transaction_type);
        accountType = (TextView) view.findViewById(R.id.account_type);
        transactionNumber = (TextView) view.findViewById(R.id.transaction_number);
        amount = (TextView) view.findViewById(R.id.amount);
        totalCost = (TextView) view.findViewById(R.id.total_cost);
        smsCost = (TextView) view.findViewById(R.id.sms_cost);
        smsCostHolder = (LinearLayout) view.findViewById(R.id.sms_cost_holder);
        notificationNumber = (TextView) view.findViewById(R.id.notification_number);
        notificationNumberHolder = (LinearLayout) view.findViewById(R.id.notification_number_holder);
        ((Button) view.findViewById(com.karumi.dexter.R.id.confirm_button)).setOnClickListener(new OpenPasswordDialogListener(this));
        ((Button) view.findViewById(R.id.back_button)).setOnClickListener(new BackClickListener(this));
        passwordDialog = new Dialog(requireActivity(), R.style.ThemeTransparent);
        passwordDialog.setContentView(requireActivity().getLayoutInflater().inflate(R.layout.money_transfer_password_verfication_layout, null));
        passwordDialog.setCancelable(true);
        passwordDialog.setCanceledOnTouchOutside(true);
        // These views are looked up through the dialog, not the page view, because they live in
        // the dialog's own inflated layout.
        errorMessage = (TextView) passwordDialog.findViewById(R.id.error_message_holder);
        passwordInput = (EditText) passwordDialog.findViewById(R.id.confirmation_password);
        ((Button) passwordDialog.findViewById(R.id.ok_button)).setOnClickListener(new PasswordConfirmClick(this));
        amountLabel = (TextView) view.findViewById(R.id.amount_label);
        this.transactionType.setText((String) MoneyTransferActivity.transferDetails.b);
        this.accountType.setText((String) MoneyTransferActivity.transferDetails.c);
        this.transactionNumber.setText((String) MoneyTransferActivity.transferDetails.d);
        this.amount.setText((String) MoneyTransferActivity.transferDetails.e);
        this.totalCost.setText((String) MoneyTransferActivity.amountResponse.d_2);
        // A non-empty value shows the notification number and its SMS cost; an empty one hides
        // both rows instead of showing blank lines.
        if (((String) MoneyTransferActivity.transferDetails.f).length() > 0) {
            this.notificationNumber.setText((String) MoneyTransferActivity.transferDetails.f);
            this.smsCost.setText((String) MoneyTransferActivity.amountResponse.e);
        } else {
            this.notificationNumberHolder.setVisibility(View.GONE);
            this.smsCostHolder.setVisibility(View.GONE);
        }
        this.confirmationMessage.setText((String) MoneyTransferActivity.amountResponse.c);
        TextView textView = this.countryName;
        // Compared as text: TransferTask stores the form's integer country code as a string, so
        // each option's code is turned into a string by concatenating it onto countryCode, which
        // is still empty until a match.
        String selectedCode = (String) MoneyTransferActivity.transferDetails.a;
        // Look up the display name of the country whose code was chosen
        String countryCode = "";
        // Linear scan over the activity's country list; the first option whose code matches wins
        // and its name replaces countryCode. If none matches, the view gets the empty starting
        // value, e.g. a selected code "7" with no option coded 7 leaves the country name blank.
        int i = 0;
        while (i < ((MoneyTransferActivity) requireActivity()).countries.size()) {
            if ((countryCode + ((CountryOption) ((MoneyTransferActivity) requireActivity()).countries.get(i)).code).equals(selectedCode)) {
                countryCode = ((CountryOption) ((MoneyTransferActivity) requireActivity()).countries.get(i)).name;
                break;
            }
            i++;
        }
        textView.setText(countryCode);
        // Puts the bank list's currency in parentheses after the amount label, e.g. a currency of
        // "USD" gives "<amount label> (USD)".
        this.amountLabel.setText(getString(R.string.amount) + " (" + (String) MoneyTransferActivity.connection.bankList.currency + ")");
        return view;
    }
}
