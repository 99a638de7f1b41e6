/*
 * Reacts to selections in the top-up screen's spinners. A listener built with kind 0 rebuilds the
 * amount spinner from the operator list already loaded, and any other kind starts an
 * OperatorListTask for the selected country. The amount path depends on TopUpClient having filled
 * operatorList, whose operators and topUpsByOperator lists share indexes.
 */
package app.topup;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.elvalio.itelmobiledialer.topup.MobileTopUpActivity;
import com.sndana.k23432.R;

import java.util.ArrayList;

public final class SpinnerSelectionListener implements AdapterView.OnItemSelectedListener {
    public final int kind;
    public final MobileTopUpActivity activity;

    public SpinnerSelectionListener(MobileTopUpActivity activity,int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        switch (kind){
            case 0:
                fillAmountSpinner();
                break;
            default:
                requestOperatorList(position);
                break;
        }
    }

    // Loads the operators of the country at the selected position
    private void requestOperatorList(int position){

        new OperatorListTask(this, position).execute(new String[]{""});
    }

    // Fills the amount spinner with the top-ups of the selected operator
    private void fillAmountSpinner(){
        // The selected operator is matched by name, so the first operator with that name wins;
        // with operators A, B and C and B selected, index is 1 and the amounts come from list 1.
        String operatorName = this.activity.operatorSpinner.getSelectedItem().toString();
        int index = 0;
        for (Object item: (ArrayList) activity.client.operatorList.operators) {
            if (((TopUpItem) item).name.equals(operatorName))
                break;
            index++;
        }

        int sizeAmounts = ((ArrayList) ((ArrayList) activity.client.operatorList.topUpsByOperator).get(index)).size();
        String[] items = new String[sizeAmounts];
        for (int i = 0; i < sizeAmounts; i++) {
            items[i] = ((TopUpItem) ((ArrayList) ((ArrayList) activity.client.operatorList.topUpsByOperator).get(index)).get(i)).name;
        }
        // The closed spinner uses the app's layout and the dropdown uses the platform layout.
        ArrayAdapter arrayAdapter1 = new ArrayAdapter(this.activity, R.layout.simple_spinner_item, items);
        arrayAdapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.activity.amountSpinner.setAdapter(arrayAdapter1);
    }

    @Override
    public final void onNothingSelected(AdapterView<?> parent) {

    }
}
