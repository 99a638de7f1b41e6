package app.recharge.listener;

import android.widget.TextView;

/**
 * A holder for three TextViews.
 */
public final class TextViewHolder
{
    /**
     * All three start null until the owner assigns views.
     */
    public TextView firstLabel;
    public TextView secondLabel;
    public TextView thirdLabel;
}
