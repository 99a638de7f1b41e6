package app.moneytransfer;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import com.elvalio.itelmobiledialer.mobilemoney.MoneyTransferActivity;
import com.elvalio.itelmobiledialer.util.BankList;
import com.sndana.k23432.R;

import java.util.ArrayList;
import java.util.List;

/** The money-transfer form: country, transaction type, account type, account number, amount, notification number. */
public class MoneyTransferFormFragment extends Fragment {
    public static boolean loginRequested;

    public boolean isActive;
    public boolean ignoreSelection;
    public boolean serviceTypeRequested;
    public int selectedIndex;
    public int amountStatus;
    public int countryCode;
    public List spinnerValues = new ArrayList();
    public ArrayList transactionTypes = new ArrayList();
    public String accountNumber;
    public String amount;
    public String notificationNumber;
    public EditText accountNumberInput;
    public EditText amountInput;
    public EditText notificationNumberInput;
    public View accountNumberContainer;
    public Handler uiHandler;
    public Spinner countrySpinner;
    public Spinner transactionTypeSpinner;
    public Spinner accountTypeSpinner;
    ArrayList countries = new ArrayList();
    BankList bankList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.money_transfer_form_layout, container, false);
        isActive = true;
        uiHandler = new Handler();
        countrySpinner = (Spinner) view.findViewById(R.id.country_spinner);
        transactionTypeSpinner = (Spinner) view.findViewById(R.id.transaction_type_spinner);
        accountTypeSpinner = (Spinner) view.findViewById(R.id.account_type_spinner);
        accountNumberContainer = view.findViewById(R.id.account_number_container);
        accountNumberInput = (EditText) view.findViewById(R.id.account_number);
        amountInput = (EditText) view.findViewById(R.id.amount_input);
        notificationNumberInput = (EditText) view.findViewById(R.id.notification_number_input);
        countrySpinner.setOnItemSelectedListener(new SpinnerSelectionListener(this, 0));
        transactionTypeSpinner.setOnItemSelectedListener(new SpinnerSelectionListener(this, 1));
        view.findViewById(R.id.pick_account_number).setOnClickListener(new PickAccountNumberListener(this));
        view.findViewById(R.id.pick_notification_number).setOnClickListener(new PickNotificationNumberListener(this));
        view.findViewById(R.id.submit_button).setOnClickListener(new SubmitTransferClick(this));
        showCountries(countries);
        return view;
    }

    public void showCountries(ArrayList list) {
        if (list != countries) {
            countries = new ArrayList(list);
        }
        if (countrySpinner != null) {
            countrySpinner.setAdapter(new ArrayAdapter(requireActivity(), R.layout.simple_spinner_item, countries));
            restore(countrySpinner, ((MoneyTransferActivity) requireActivity()).countryPosition);
        }
    }

    // The position the last charges request saved (TransferTask), while the list has it.
    static void restore(Spinner spinner, int position) {
        if (position < spinner.getCount()) {
            spinner.setSelection(position);
        }
    }

    // The country's transaction types and account types came back.
    public void showBankList(BankList list) {
        bankList = list;
        transactionTypes = (ArrayList) list.transactionTypes;
        spinnerValues = transactionTypes;
        transactionTypeSpinner.setAdapter(new ArrayAdapter(requireActivity(), R.layout.simple_spinner_item, transactionTypes));
        restore(transactionTypeSpinner, ((MoneyTransferActivity) requireActivity()).transactionTypePosition);
    }

    public void onValueSelected(String transactionType) {
        int index = transactionTypes.indexOf(transactionType);
        accountTypeSpinner.setAdapter(new ArrayAdapter(requireActivity(), R.layout.simple_spinner_item, (ArrayList) ((ArrayList) bankList.accountTypes).get(index)));
        restore(accountTypeSpinner, ((MoneyTransferActivity) requireActivity()).accountTypePosition);
    }

    public static void onIndexSelected(MoneyTransferFormFragment form, int position) {
        form.countryCode = ((CountryOption) form.countries.get(position)).code;
        new TransferTask(form, 1).execute(new Void[0]);
    }

    public static void showAlert(MoneyTransferFormFragment form, String message) {
        new AlertDialog.Builder(form.requireActivity()).setMessage(message).setPositiveButton(android.R.string.yes, new DismissClickListener(form)).show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        isActive = true;
        if (data == null || data.getData() == null) {
            return;
        }
        Cursor cursor = requireActivity().getContentResolver().query(data.getData(), new String[]{"data1"}, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            (requestCode == 12321 ? accountNumberInput : notificationNumberInput).setText(cursor.getString(0));
        }
        if (cursor != null) {
            cursor.close();
        }
    }
}
