package com.elvalio.itelmobiledialer.topup;

import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import app.topup.TopUpClient;

import com.elvalio.itelmobiledialer.util.BaseActivity;

/** Mobile top-up screen: country, operator, amount and number. */
public class MobileTopUpActivity extends BaseActivity {
    public TopUpClient client;
    public Spinner operatorSpinner;
    public Spinner amountSpinner;
    public EditText numberInput;
    public TextView amountInput;
    public Handler handler;
    public int step;
    public View inputView;
    public int operatorIndex;
}
