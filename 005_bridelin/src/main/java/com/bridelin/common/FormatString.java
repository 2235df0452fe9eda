/*
 * Turns a millisecond duration into a localized "days, hours, minutes" phrase and expands a small
 * printf-like format string. format walks the pattern one character at a time, copying literal
 * text and, at each '%', parsing flags, width, precision and an optional length modifier before
 * acting on the conversion letter; only %s and %% produce output, and the other standard numeric
 * and character conversions throw. Padding for %s comes from getSpaces, which serves short runs
 * from the prebuilt m_spaces table and builds longer ones from its largest entry.
 */
package com.bridelin.common;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.MessageBundle;
import com.bridelin.util.MessageBundleImpl;

/**
 * Formats durations, and printf-style strings where only %s and %% are supported.
 */
public class FormatString 
{
    /**
     * Durations are in milliseconds, so ONE_MINUTE is 60000, ONE_HOUR 3600000 and ONE_DAY
     * 86400000; MINUTES and HOURS are unit counts used only to build the larger constants.
     */
    public static final long ONE_MINUTE = 1 * 60 * 1000L;
    public static final long MINUTES    = 60L;
    public static final long ONE_HOUR   = MINUTES * ONE_MINUTE;
    public static final long HOURS      = 24L;
    public static final long ONE_DAY    = HOURS * ONE_HOUR;

    /***************************************************************************
     * $Header: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/FormatString.java#19 $
     * registers the class version
     **************************************************************************/
    static { ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/FormatString.java#19 $"); }

    /**
     *
     *  Format elapsed time in milliseconds into DAYS, HOURS, MINUTES
     *  "256 days, 1 hour, 5 minutes" for example
     *
     */
    public static String millisToLongDHMS(long p_duration, String l_languageCode) 
    {
        // The bundle chosen by l_languageCode supplies every piece of text, so the separator ", "
        // is the only literal this method writes.
        MessageBundle l_msgBundle = MessageBundleImpl.getStorageServerMessageBundle(l_languageCode);
        StringBuffer l_result = new StringBuffer();

        long l_temp = 0L;
        
        // durations under a minute get a single message
        if (p_duration >= ONE_MINUTE) 
        {
            // Units are peeled largest first and each is subtracted from p_duration, so later
            // divisions see only the remainder; for 90061000 ms, 1 day leaves 3661000, 1 hour
            // leaves 61000 and 1 minute leaves 1000, giving day, ", ", hour, ", ", minute.
            l_temp = p_duration / ONE_DAY;
            if (l_temp > 0)
            {
                p_duration -= l_temp * ONE_DAY;
                // The comma is added only when at least a minute remains, so a smaller unit will
                // still print and the result never ends in a separator; a zero unit is skipped
                // entirely, so 1 day and 5 minutes yields just two parts.
                l_result.append(l_msgBundle.getFormattedString("DAYS_DURATION", Long.valueOf(l_temp)))
                    .append(p_duration >= ONE_MINUTE ? ", " : "");
            }

            l_temp = p_duration / ONE_HOUR;
            if (l_temp > 0)
            {
                p_duration -= l_temp * ONE_HOUR;
                l_result.append(l_msgBundle.getFormattedString("XM_HOURS_DURATION", Long.valueOf(l_temp)))
                    .append(p_duration >= ONE_MINUTE ? ", " : "");   
            }

            l_temp = p_duration / ONE_MINUTE;
            if (l_temp > 0)
            {
                p_duration -= l_temp * ONE_MINUTE;
                l_result.append(l_msgBundle.getFormattedString("XM_MINUTES_DURATION", Long.valueOf(l_temp)))
                    .append(p_duration >= ONE_MINUTE ? ", " : "");   
            }
            // Any remainder under a minute is dropped without mention.
            return l_result.toString();
        }
        else
        {
            return l_msgBundle.getString("XM_LESS_MINUTES_DURATION");
        }
    }

    /**
     * Convenience form for a pattern with a single %s argument.
     */
    public static String format(String p_fmt, String p_arg) {
        return format(p_fmt, new Object[] { p_arg });
    }

    /**
     * Arguments are consumed in order, one per %s, while %% and unrecognized directives take none;
     * for example format("[%-5s|%.2s]", {"ab", "xyz"}) gives "[ab   |xy]".
     */
    public static String format (String p_fmt, Object[] p_args) {
        char[] l_fmt = p_fmt.toCharArray ();
        StringBuffer l_out = new StringBuffer ();

        int argIndex = 0;
        for (int i = 0; i < l_fmt.length; i++) {
            if (l_fmt[i] != '%') {
                l_out.append (l_fmt[i]);
            }
            else {
                String l_arg = ""; 
                String l_leftpadding = "";
                String l_rightpadding = "";
                
                /* Parse the format directive */

                /* flags */
                boolean left_adjustment = false;
                boolean done_parsing_flags = false;
                // The loop pre-increments i, so it leaves i on the first non-flag character; '0'
                // is treated as a flag here, so a leading zero never reaches the width.
                while (!done_parsing_flags) {
                    i++;
                    switch (l_fmt[i]) {
                    case '-':   left_adjustment = true; break;
                    case ' ':   break; // leading empty space
                    case '+':   break; // leading plus
                    case '#':   break; // alternate form
                    case '0':   break; // zero padding
                    default:    done_parsing_flags = true;
                    }
                }

                /* width */
                int width = 0;
                // Width accumulates decimal digits, so "12" gives 1*10+2 = 12.
                while (l_fmt[i] >= '0' && l_fmt[i] <= '9') {
                    width *= 10;
                    width += (l_fmt[i] - '0');
                    i++;
                }

                /* precision */
                int precision;
                if (l_fmt[i] != '.') {
                    // Integer.MAX_VALUE marks that no precision was given, so the truncation below
                    // never fires.
                    precision = Integer.MAX_VALUE;
                }
                else {
                    i++; // skip '.'
                    // A '.' with no digits after it leaves precision at 0, which truncates the
                    // string argument to empty.
                    precision = 0;
                    // For the time being, we're only using this to limit strings
                    while (l_fmt[i] >= '0' && l_fmt[i] <= '9') {
                        precision *= 10;
                        precision += (l_fmt[i] - '0');
                        i++;
                    }
                }

                /* argument length modifiers */
                // For the time being, we're ignoring argument length modifiers
                if (l_fmt[i] == 'h'
                    || l_fmt[i] == 'l'
                    || l_fmt[i] == 'L')
                    i++; // ignore argument length modifier

                // i now sits on the conversion letter; the enclosing for loop's increment moves
                // past it once this directive is written.
                switch (l_fmt[i]) {
                case '%':
                    l_out.append ("%");
                    break;
                case 'd':
                case 'i':
                    // Numeric, character, pointer and count conversions are rejected with
                    // IllegalStateException rather than formatted.
                    throw new IllegalStateException ("FormatString");
                case 'o':
                    throw new IllegalStateException ("FormatString");
                case 'X':
                case 'x':
                    throw new IllegalStateException ("FormatString");
                case 'u':
                    throw new IllegalStateException ("FormatString");
                case 'c':
                    throw new IllegalStateException ("FormatString");
                case 's':
                    // The argument must be a String; precision trims it first, and width is then
                    // measured against the trimmed length.
                    l_arg = (String)p_args[argIndex++];
                    if (l_arg.length() > precision)
                        l_arg = l_arg.substring (0, precision);
                    // Padding goes on the right when '-' was given and on the left otherwise; an
                    // argument at least width characters long gets none.
                    if (l_arg.length() < width) {
                        if (left_adjustment) 
                            l_rightpadding = getSpaces (width - l_arg.length());
                        else
                            l_leftpadding = getSpaces (width - l_arg.length());
                    }
                    break;
                case 'f':
                    throw new IllegalStateException ("FormatString");
                case 'e':
                case 'E':
                    throw new IllegalStateException ("FormatString");
                case 'g':
                case 'G':
                    throw new IllegalStateException ("FormatString");
                case 'p':
                    throw new IllegalStateException ("FormatString");
                case 'n':
                    throw new IllegalStateException ("FormatString");
                // For an unknown letter nothing is written and the letter itself is consumed.
                default:
                    // Garbage follows the '%': do nothing
                    break;
                }
                // For %% only the "%" appended above is output, since l_arg and both paddings stay
                // empty.
                l_out.append (l_leftpadding);
                l_out.append (l_arg);
                l_out.append (l_rightpadding);
            }
        }
        return l_out.toString();
    }

    /**
     * Entry i holds exactly i spaces, which lets getSpaces index the table by count.
     */
    private static String[] m_spaces =
        { "",
          " ",
          "  ",
          "   ",
          "    ",
          "     ",
          "      ",
          "       ",
          "        ",
          "         ",
          "          ",
          "           ",
          "            ",
          "             ",
          "              ",
          "               ",
          "                ",
          "                 ",
          "                  ",
          "                   ",
          "                    ",
          "                     ",
          "                      ",
          "                       ",
          "                        ",
          "                         ",
          "                          ",
          "                           ",
          "                            ",
          "                             ",
          "                              ",
          "                               ",
          "                                ",
          "                                 ",
          "                                  ",
          "                                   ",
          "                                    ",
          "                                     ",
          "                                      ",
          "                                       ",
          "                                        ",
          "                                         ",
          "                                          ",
          "                                           ",
          "                                            ",
          "                                             ",
          "                                              ",
          "                                               ",
          "                                                ",
          "                                                 ",
          "                                                  ",
          "                                                   ",
          "                                                    ",
          "                                                     ",
          "                                                      ",
          "                                                       ",
          "                                                        ",
          "                                                         ",
          "                                                          ",
          "                                                           ",
          "                                                            ",
          "                                                             ",
          "                                                              ",
          "                                                               ",
          "                                                                ",
          "                                                                 ",
          "                                                                  "
        };

    /**
     * Counts below the table length are a direct lookup with no allocation.
     */
    private static String getSpaces(int p_howMany)
    {
        if(p_howMany < m_spaces.length)
        {
            return m_spaces[p_howMany];
        }

        StringBuffer l_spaces = new StringBuffer(p_howMany);
        // Longer runs append the largest entry, L-1 spaces where L is the table length, until
        // fewer than L remain, then the matching entry; for 2L+5 that is two largest entries plus
        // m_spaces[7], totalling 2(L-1)+7 = 2L+5.
        while(p_howMany >= m_spaces.length)
        {
            l_spaces.append(m_spaces[m_spaces.length - 1]);
            p_howMany -= (m_spaces.length - 1);
        }
        l_spaces.append(m_spaces[p_howMany]);

        return l_spaces.toString();
    }
}
