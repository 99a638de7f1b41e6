// Stand-in for androidx.transition.Transition (AndroidX Transition library): only the duration field the app reads.
package androidx.transition;

public class Transition {

    /** Duration in ms; -1 means not set. */
    public long mDuration = -1;
}
