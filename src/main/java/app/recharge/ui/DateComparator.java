/*
 * Orders strings by the instant they parse to in the day-month-year hour:minute:second pattern. If
 * either string fails to parse, its stack trace is printed and compare returns 0, so an
 * unparseable entry counts as equal to anything. A new formatter is created for each string, so no
 * formatter state is shared between calls.
 */
package app.recharge.ui;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;

public final class DateComparator implements Comparator<String>
{
    public DateComparator() {
    }

    @Override
    public final int compare(String firstText, String secondText)
    {
        DateFormat simpledateformat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        Date date = null;
        try
        {
            date = simpledateformat.parse(firstText);
        }
        catch(ParseException parseexception)
        {
            parseexception.printStackTrace();
        }
        if(date != null) {
            DateFormat simpledateformat1 = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
            Date date1 = null;
            try
            {
                date1 = simpledateformat1.parse(secondText);
            }
            catch(ParseException parseexception1)
            {
                parseexception1.printStackTrace();
            }
            if(date1 != null) {
                return date.compareTo(date1);
            }
        }
        return 0;
    }
}
