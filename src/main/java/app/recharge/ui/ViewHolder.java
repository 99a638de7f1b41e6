/*
 * Holds a label TextView and a value TextView, with no behaviour.
 */
package app.recharge.ui;

import android.widget.TextView;

public final class ViewHolder {
    public TextView labelView;
    public TextView valueView;
}
