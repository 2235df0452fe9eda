package com.bridelin.storageServer.admin;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.MessageBundle;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.util.api.ServletUtil;
import com.bridelin.webui.WebuiUtil;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.StringTokenizer;
import java.util.TimeZone;

/**
 * Create and parse a popup calendar widget.  This
 * class is used to generate pop-up calendar widgets
 * for use in an HTML form.
 *
 */

public class PopupCalendar
{
    static { ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/admin/PopupCalendar.java#15 $"); }

    /**
     * Creates and returns an HTML widget consisting of a text input box 
     * with a clickable icon that opens the pop-up calendar associated with the 
     * text field.  Default width of the input text box applies.  
     *
     * @param   p_name     Name of the text input box
     * @param   p_formName Name of the form on which to put the widget
     * @param   p_msgBun   Message bundle used to localize the calendar
     * @param   p_showYear True if the calendar should show year navigation
     *
     * @return  HTML representation of the calendar widget
     */

    public static String getCalendarWidget(String p_name, String p_formName, MessageBundle p_msgBun,
                                           boolean p_showYear) 
    {
        // The short form has no initial date, default width, no callbacks and no ONCHANGE hook. It
        // uses GMT, which matches the GMT overloads of timestampToString and
        // parseStringAsTimestamp.
        return getCalendarWidget(p_name, p_formName, p_msgBun, p_showYear, 
                                 false, 0, null, GMT,
                                 null, null,
                                 false);
    }

    /**
     * Creates and returns an HTML widget consisting of a text input box 
     * with a clickable icon that opens the pop-up calendar associated with the 
     * text field.  If a current date is supplied and the widget is not
     * disabled, the text input box is initialized with that date.
     *
     * @param   p_name                                Name of the text input box
     * @param   p_formName                            Name of the form on which to put the widget
     * @param   p_msgBun                              Message bundle used to localize the calendar
     * @param   p_showYear                            True if the calendar should show year navigation
     * @param   p_disabled                            True if the calender should appear disabled
     * @param   p_textWidth                           Width (in pixels) of calendar input text box.  Should 
     *                                                be less than 1 if the default width should be used
     * @param   p_currentDate                         The date which the calendar should be initialized to
     * @param   p_zone                                TimeZone whose rules should be applied to the supplied date
     * @param   p_secondaryReturnFunction             Function to call upon selecting a date from the calendar
     * @param   p_secondaryReturnFunctionParameter    Argument to pass to the supplied return function
     * @param   p_onChange                            True if calendar should be updated when the widget text input
     *                                                item is changed.
     *
     * @return  HTML representation of the calendar widget
     */

    public static String getCalendarWidget(String p_name, String p_formName, MessageBundle p_msgBun, boolean p_showYear, 
											boolean p_disabled, int p_textWidth, Timestamp p_currentDate, TimeZone p_zone,
                                            String p_secondaryReturnFunction, String p_secondaryReturnFunctionParameter,
                                            boolean p_onChange) 
    {
        DateFormat l_dateFormat = getDateFormat(p_msgBun);
        // The script variable name is derived from the field name. Two widgets with the same
        // p_name on one page would share one variable.
        String l_calendar = "cal_" + p_name;
        String l_currentDateString = null;

        // With no date the box is left empty. The VALUE attribute is also skipped when the widget
        // is disabled.
        if (p_currentDate != null)
            l_currentDateString = timestampToString(p_currentDate, p_msgBun, p_zone);

        StringBuffer l_input = new StringBuffer("<SCRIPT LANGUAGE='JavaScript'>\n");
        l_input.append("var ");
        l_input.append(l_calendar);
        l_input.append(" = new CalendarPopup();\n");
        l_input.append(l_calendar);
        l_input.append(".setServletPrefix(\"");
        l_input.append(Parameters.getServletOutPrefix());
        l_input.append("\");\n");
        if(p_showYear) {
            l_input.append(l_calendar);
            l_input.append(".showYearNavigation();\n");
        }
        l_input.append(l_calendar);
        l_input.append(".setTitle(\"");
        l_input.append(p_msgBun.getString("CALENDAR_TITLE"));
        l_input.append("\");\n");
        l_input.append(l_calendar);
        l_input.append(".setTodayText(\"");
        l_input.append(p_msgBun.getString("TODAY_LINK_TEXT"));
        l_input.append("\");\n");

        // This value is written into the script as raw JavaScript, not as a quoted string. It must
        // be a function name or expression that is valid on the page.
        if (p_secondaryReturnFunction != null)
        {
            l_input.append(l_calendar);
            l_input.append(".setSecondaryReturnFunction(");
            l_input.append(p_secondaryReturnFunction);
            l_input.append(");\n");
        }

        // This value is also inserted unquoted, so a string argument must bring its own quotes.
        if (p_secondaryReturnFunctionParameter != null)
        {
            l_input.append(l_calendar);
            l_input.append(".setSecondaryReturnFunctionParameter(");
            l_input.append(p_secondaryReturnFunctionParameter);
            l_input.append(");\n");
        }

        l_input.append(l_calendar);
        l_input.append(".setMonthNames(\"");
        l_input.append(p_msgBun.getString("ITEM_MONTH_JAN"));
        l_input.append("\",\"");
        l_input.append(p_msgBun.getString("ITEM_MONTH_FEB"));
        l_input.append("\",\"");
        l_input.append(p_msgBun.getString("ITEM_MONTH_MAR"));
        l_input.append("\",\"");
        l_input.append(p_msgBun.getString("ITEM_MONTH_APR"));
        l_input.append("\",\"");
        l_input.append(p_msgBun.getString("ITEM_MONTH_MAY"));
        l_input.append("\",\"");
        l_input.append(p_msgBun.getString("ITEM_MONTH_JUN"));
        l_input.append("\",\"");
        l_input.append(p_msgBun.getString("ITEM_MONTH_JUL"));
        l_input.append("\",\"");
        l_input.append(p_msgBun.getString("ITEM_MONTH_AUG"));
        l_input.append("\",\"");
        l_input.append(p_msgBun.getString("ITEM_MONTH_SEP"));
        l_input.append("\",\"");
        l_input.append(p_msgBun.getString("ITEM_MONTH_OCT"));
        l_input.append("\",\"");
        l_input.append(p_msgBun.getString("ITEM_MONTH_NOV"));
        l_input.append("\",\"");
        l_input.append(p_msgBun.getString("ITEM_MONTH_DEC"));
        l_input.append("\");\n");
        l_input.append(l_calendar);
        l_input.append(".setDayHeaders(\"");
        l_input.append(p_msgBun.getString("XM_SUNDAY_ABBR"));
        l_input.append("\",\"");
        l_input.append(p_msgBun.getString("XM_MONDAY_ABBR"));
        l_input.append("\",\"");
        l_input.append(p_msgBun.getString("XM_TUESDAY_ABBR"));
        l_input.append("\",\"");
        l_input.append(p_msgBun.getString("XM_WEDNESDAY_ABBR"));
        l_input.append("\",\"");
        l_input.append(p_msgBun.getString("XM_THURSDAY_ABBR"));
        l_input.append("\",\"");
        l_input.append(p_msgBun.getString("XM_FRIDAY_ABBR"));
        l_input.append("\",\"");
        l_input.append(p_msgBun.getString("XM_SATURDAY_ABBR"));
        l_input.append("\");\n");
        l_input.append("</SCRIPT>\n");

        l_input.append("<INPUT TYPE='text' NAME='");
        l_input.append(p_name);
        l_input.append("'");

        if (p_disabled)
        {
            l_input.append(" DISABLED ");
        }
        else
        {
            if (l_currentDateString != null)
            {
                l_input.append(" VALUE='");
                l_input.append(l_currentDateString);
                l_input.append("'");
            }
        }

        // Zero or a negative width keeps the browser's default width.
        if (p_textWidth > 0) {
            l_input.append(" style='WIDTH: ");
            l_input.append(p_textWidth);
            l_input.append("px'");
        }
        String l_dateOrder = ServletUtil.getDateOrder(l_dateFormat);
        // The calendar script is given the same locale date order that timestampToString writes
        // and parseCalendarInputStringToCalendar reads. This keeps the chosen text parseable on
        // submit.
        String l_format = WebuiUtil.getDateFormatFromDateOrder(l_dateOrder);
        
        if (p_onChange)
        {
            // The parameter is placed inside single quotes here, unlike
            // setSecondaryReturnFunctionParameter above. When it is null, the literal text "null"
            // is written.
            l_input.append(" ONCHANGE=\"updateFromCalendar('");
            l_input.append(p_secondaryReturnFunctionParameter);
            l_input.append("', '");
            l_input.append(l_format);
            l_input.append("')\" ");
        }

        l_input.append(">&nbsp;<A HREF='#' onClick=\"");
        l_input.append(l_calendar);
        // The select call refers to the field through document.<form>.<name>, so p_formName must
        // be the NAME of the enclosing form.
        l_input.append(".select(document.");
        l_input.append(p_formName);
        l_input.append(".");
        l_input.append(p_name);
        l_input.append(",'anchor_");
        l_input.append(p_name);
        l_input.append("','");
        l_input.append(l_format);
        l_input.append("'); return false;\" NAME='anchor_");
        l_input.append(p_name);
        l_input.append("' ID='anchor_");
        l_input.append(p_name);

        // When the widget is disabled, both the input box and the anchor are marked DISABLED.
        if(p_disabled)
        {
            l_input.append("' DISABLED><IMG SRC='");
        }
        else
        {
            l_input.append("'><IMG SRC='");
        }

        l_input.append(Parameters.getServletOutPrefix());
        l_input.append("/static/images/calendar.gif' border=\"0\" ></A>\n");

        return l_input.toString();
    }

    /**
     * Translates a Timestamp object into a string suitable for
     * use in a date input field.  The date is interpreted in GMT.
     *
     * @param   p_timestamp     Timestamp to translate
     * @param   p_msgBun        Message bundle to provide locale for format
     *
     * @return  String representation of the Timestamp argument
     */

    public static String timestampToString(Timestamp p_timestamp, MessageBundle p_msgBun) 
    {
        return timestampToString(p_timestamp, p_msgBun, GMT);
    }

    /**
     * Translates a Timestamp object into a string suitable for
     * use in a date input field.  Will interpret date in the given TimeZone
     *
     * @param   p_timestamp     Timestamp to translate
     * @param   p_msgBun        Message bundle to provide locale for format
     * @param   p_zone          TimeZone to apply to date when creating the string
     *
     * @return  String representation of the Timestamp argument
     */

    public static String timestampToString(Timestamp p_timestamp, MessageBundle p_msgBun, TimeZone p_zone) 
    {
        DateFormat l_dateFormat = getDateFormat(p_msgBun);
        // The fields are read in p_zone, so one instant can fall on a different day depending on
        // the zone.
        Calendar l_calendar = Calendar.getInstance(p_zone);
        String l_dateOrder = ServletUtil.getDateOrder(l_dateFormat);
        l_calendar.setTime(p_timestamp);
        StringBuffer l_return = new StringBuffer();
        // The three letters of the date order decide the field sequence. Fields are not
        // zero-padded: with order "MDY", 5 December 2007 gives "12/5/2007". The format matches the
        // separator that the parser accepts.
        for (int l_index = 0; l_index < 3; l_index++) 
        {
            if (l_dateOrder.charAt(l_index) == 'Y')	
                l_return.append(l_calendar.get(Calendar.YEAR));
            else if (l_dateOrder.charAt(l_index) == 'M') 
                l_return.append(l_calendar.get(Calendar.MONTH) + 1);
            else if (l_dateOrder.charAt(l_index) == 'D') 
                l_return.append(l_calendar.get(Calendar.DATE));
            if (l_index < 2) 
                l_return.append("/");
        }
        return l_return.toString();
    }

    /**
     * Parses a date (in String form) and converts it to a Timestamp
     * object.  The input string is interpreted in GMT.  The time fields
     * (hour, minute, second) of the Timestamp generated are set to zero.
     *
     * @param   p_input         A date in String form
     * @param   p_msgBun        Message bundle to provide locale for format
     *
     * @return  Equivalent Timestamp object which, if null, denotes a bad input string
     */

    public static Timestamp parseStringAsTimestamp(String p_input, MessageBundle p_msgBun)
    {
        return parseStringAsTimestamp(p_input, p_msgBun, GMT);
    }

    /**
     * Parses a date (in String form) and converts it to a Timestamp
     * object.  
     *
     * @param   p_input         A date in String form
     * @param   p_msgBun        Message bundle to provide locale for format
     * @param   p_zone          TimeZone to which the input date should be interpreted as
     *
     * @return  Equivalent Timestamp object which, if null, denotes a bad input string
     */

    public static Timestamp parseStringAsTimestamp(String p_input, MessageBundle p_msgBun, TimeZone p_zone)
    {
        Calendar l_calendar = parseCalendarInputStringToCalendar(p_input, p_msgBun, p_zone);
        if (l_calendar == null)
            return null;
        
        // This copies the calendar's instant in milliseconds. The millisecond field was set to
        // zero by the parser.
        Timestamp l_return = new Timestamp(l_calendar.getTime().getTime());
        return l_return;
    }
    
    // Given an input like: YYYY/MM/DD and a calendar string: 2007/12/05,
    // return the parsed calendar date as year=2007, month=12(int 11), and
    // date=05(int 5).  Uses the message bundle's locale to parse the date and
    // interprets the date in the given TimeZone.  Sets the hour, minute and
    // second fields of the Calendar to zero.
    
    private static Calendar parseCalendarInputStringToCalendar(String p_input, MessageBundle p_msgBun, TimeZone p_zone)
    {
        DateFormat l_dateFormat = getDateFormat(p_msgBun);

        String l_dateOrder = ServletUtil.getDateOrder(l_dateFormat);

        StringTokenizer l_tokenizer = new StringTokenizer(p_input, "/-");

        String l_token = null;
        
        int l_yearField  = -1;
        int l_monthField = -1;
        int l_dayField   = -1;
        
        while (l_tokenizer.hasMoreTokens())
        {
            l_token = l_tokenizer.nextToken();
            
            // A date-order letter other than Y, M or D matches no branch, so that token is
            // skipped.
            if (l_dateOrder.startsWith("Y"))
            {
                // The year must be exactly four characters, so "07" is rejected rather than read
                // as year 7. A non-numeric token still reaches Integer.parseInt and throws
                // NumberFormatException.
                if (l_token.length() != 4)
                    throw new NumberFormatException("Invalid Year Field");
                
                l_yearField = Integer.parseInt(l_token);
            }
            else if (l_dateOrder.startsWith("M"))
            {
                // Calendar months are zero-based, so input 12 becomes 11. The range check below is
                // done after this shift.
                l_monthField = Integer.parseInt(l_token) - 1;
                
                if (l_monthField < 0 || l_monthField > 11)
                    throw new NumberFormatException("Invalid Month Field");
            }
            else if (l_dateOrder.startsWith("D"))
            {
                l_dayField = Integer.parseInt(l_token);
                
                // Only 1 to 31 is checked here. A day that the month does not have, such as 31 in
                // a 30-day month, passes this check, and the Calendar set below gets that value.
                if (l_dayField < 1 || l_dayField > 31)
                    throw new NumberFormatException("Invalid Day Field");
            }

            // Each token consumes one letter of the date order, so the first token is read as the
            // first field, the second as the second, and so on. For example, with order "MDY", the
            // input "12-5-2007" gives month 11, day 5 and year 2007. A separator may be either '/'
            // or '-', and the two can be mixed.
            l_dateOrder = l_dateOrder.substring(1);
        }

        // Fewer than three tokens leaves a field at -1, and the method returns null instead of
        // throwing. Callers treat a null result as a bad input string.
        if (l_yearField == -1 || l_monthField == -1 || l_dayField == -1)
            return null;

        // The date is built in p_zone, so the same text gives a different instant for each zone.
        // Hour, minute, second and millisecond are set to zero here.
        Calendar l_calendar = Calendar.getInstance(p_zone);
        l_calendar.set(Calendar.YEAR,  l_yearField);
        l_calendar.set(Calendar.MONTH, l_monthField);
        l_calendar.set(Calendar.DATE,  l_dayField);
        l_calendar.set(Calendar.HOUR_OF_DAY, 0);
        l_calendar.set(Calendar.MINUTE, 0);
        l_calendar.set(Calendar.SECOND, 0);
        l_calendar.set(Calendar.MILLISECOND, 0);
        
        return l_calendar;
    }
    
    private static DateFormat getDateFormat(MessageBundle p_msgBun) 
    {
        // This format is never used to format or parse text. It is passed to
        // ServletUtil.getDateOrder only to learn the locale's field order, so both the widget and
        // the parser follow the bundle's locale.
        return DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL, p_msgBun.getLocale());
    }
    
    /**
     * This is the default zone for the overloads that take no zone. Formatting and parsing must
     * use the same zone for a date to round-trip.
     */
    private final static TimeZone GMT = TimeZone.getTimeZone("GMT");
}
