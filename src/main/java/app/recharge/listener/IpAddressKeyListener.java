package app.recharge.listener;

import android.text.InputType;
import android.text.Spanned;
import android.text.method.NumberKeyListener;

/**
 * Key filter for dotted numbers. Each dot-separated part of the resulting text must be at most
 * 255.
 */
public final class IpAddressKeyListener extends NumberKeyListener {
    public static IpAddressKeyListener instance;

    public static final char[] digits =
            new char[] {'0', '1', '2', '3',
            '4', '5', '6', '7', 
            '8', '9', '.',};

    @Override
    public final char[] getAcceptedChars() {
        return digits;
    }
    @Override
    public final int getInputType() {
        return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
    }

    public char[] acceptedChars;

	@Override
	public final CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // out is null when the superclass keeps the source unchanged; otherwise its result
        // replaces the source for the checks below.
        CharSequence out = super.filter(source, start, end, dest, dstart, dend);

        // If the superclass changed the input, continue with its result
        if (out != null) {
            source = out;
            start = 0;
            end = out.length();
        }

        // Position of a '.' right next to the replaced range, or -1 if there is none.
        int dlen = dest.length();
        int dotPos = -1;
        if (dstart > 0) {
            dotPos = dstart - 1;
            if (dest.charAt(dotPos) != '.') {
                dotPos = -1;
            }
        }
        if (dend < dlen && dest.charAt(dend) == '.') {
            dotPos = dend;
        }

        if (dotPos == -1) {
            for (int i = 0; i < dstart; i++) {
                dest.charAt(i);
            }
            for (int i = dend; i < dlen; i++) {
                dest.charAt(i);
            }
        }

        for (int pos = end - 1; pos >= start; pos--) {
            source.charAt(pos);
        }

        String[] dotDigits;
        String destText = dest.toString();
        // The text as it would be after the edit
        String allDigits = destText.substring(0, dstart)+
                source.subSequence(start, end)+
                destText.substring(dend);
        // split drops trailing empty parts, so "10." yields one part.
        dotDigits = allDigits.split("\\.");
        for (int i=0; i<dotDigits.length; i++) {
            try{
                //An empty part between dots is allowed
                if (dotDigits[i].length()==0)
                    continue;

                //If it value is greater then 255 or less then 0 then clear text
                if(Integer.valueOf(dotDigits[i]) > 255 || Integer.valueOf(dotDigits[i]) < 0) {
                    return "";
                }

            } catch (Exception x) {
                //If any exception then return "0"
                return "0";
            }
        }


        // When every part is in range, the superclass result stands.
        return out;
    }
}
