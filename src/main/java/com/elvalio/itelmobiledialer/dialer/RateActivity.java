package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.sndana.k23432.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Call rate lookup for a number; the number can be picked from a list.
 */
public class RateActivity extends Activity {

    public TextView numberInput;
    public List numberList = new ArrayList();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rate);
        numberInput = findViewById(R.id.number_input);
    }
}
