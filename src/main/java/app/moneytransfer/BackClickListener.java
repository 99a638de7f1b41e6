package app.moneytransfer;

import android.view.View;

public final class BackClickListener implements View.OnClickListener {

    public final ConfirmationFragment fragment;

    public BackClickListener(ConfirmationFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        // Acts as a system back press on whatever fragment.requireActivity() returns.
        fragment.requireActivity().onBackPressed();
    }
}
