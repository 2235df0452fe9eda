/*
 * Stand-in for the com.oakgrovesystems process-mediation library, which no registry serves.
 * Written from the calling project's use of it; it is not the library's own code.
 */
package com.oakgrovesystems.reactor.processMediation;

import com.oakgrovesystems.reactor.ReactorEvent;

import java.io.Serializable;
import java.util.BitSet;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * When a timer of a running process fires, and the event it raises. Either a schedule date
 * (fires once then), or an expression: "+" amounts such as "+90s" or "+2D+5H" count from the
 * process start (units D, H, M, S); anything else is a repeating cron expression
 * "second minute hour day-of-month month day-of-week", where a field may be "*", "?", numbers,
 * ranges "a-b", steps "/n" and comma lists, and "L" is the last day of the month.
 */
public class TimerSpec implements Serializable, Cloneable
{
    private static final Pattern RELATIVE = Pattern.compile("\\+(\\d+)([DHMS])", Pattern.CASE_INSENSITIVE);
    private static final int SEARCH_DAYS = 5 * 366;

    private Date m_scheduleDate;
    private String m_scheduleExpression;
    private String m_description;
    private ReactorEvent m_event;

    public Date getScheduleDate()
    {
        return m_scheduleDate;
    }

    public void setScheduleDate(Date p_date)
    {
        m_scheduleDate = p_date;
    }

    public String getScheduleExpression()
    {
        return m_scheduleExpression;
    }

    public void setScheduleExpression(String p_expression)
    {
        m_scheduleExpression = p_expression;
    }

    public String getDescription()
    {
        return m_description;
    }

    public void setDescription(String p_description)
    {
        m_description = p_description;
    }

    public ReactorEvent getEvent()
    {
        return m_event;
    }

    public void setEvent(ReactorEvent p_event)
    {
        m_event = p_event;
    }

    /**
     * @return whether both specs schedule the same event name at the same time
     */
    public boolean sameAs(TimerSpec p_other)
    {
        return p_other != null && Objects.equals(m_scheduleDate, p_other.m_scheduleDate)
            && Objects.equals(m_scheduleExpression, p_other.m_scheduleExpression)
            && Objects.equals(m_description, p_other.m_description)
            && Objects.equals(eventName(), p_other.eventName());
    }

    String eventName()
    {
        return m_event == null ? "TimerExpired" : m_event.getEventName();
    }

    boolean isRepeating()
    {
        return m_scheduleDate == null && m_scheduleExpression != null && !m_scheduleExpression.trim().startsWith("+");
    }

    /**
     * @return the first firing time for a process started at p_started, or -1 if there is none
     */
    long firstDue(Date p_started, long p_now)
    {
        if (m_scheduleDate != null)
            return m_scheduleDate.getTime();
        if (m_scheduleExpression == null)
            return -1;
        if (!isRepeating())
        {
            long l_millis = 0;
            Matcher l_m = RELATIVE.matcher(m_scheduleExpression);
            while (l_m.find())
                l_millis += unit(l_m.group(2).charAt(0)) * Long.parseLong(l_m.group(1)) * 1000L;
            return (p_started == null ? p_now : p_started.getTime()) + l_millis;
        }
        return nextDue(p_now);
    }

    private static long unit(char p_unit)
    {
        switch (Character.toUpperCase(p_unit))
        {
            case 'D': return 86400;
            case 'H': return 3600;
            case 'M': return 60;
            default: return 1;
        }
    }

    /**
     * @return the first time after p_after that the cron expression names, or -1
     */
    long nextDue(long p_after)
    {
        String[] l_fields = m_scheduleExpression.trim().toUpperCase().split("\\s+");
        if (l_fields.length < 6)
            return -1;
        BitSet l_sec = field(l_fields[0], 0, 59), l_min = field(l_fields[1], 0, 59), l_hour = field(l_fields[2], 0, 23);
        boolean l_lastDay = l_fields[3].equals("L");
        BitSet l_dom = l_lastDay ? null : field(l_fields[3], 1, 31), l_month = field(l_fields[4], 1, 12),
            l_dow = field(l_fields[5], 1, 7);
        if (l_sec == null || l_min == null || l_hour == null || (!l_lastDay && l_dom == null) || l_month == null || l_dow == null)
            return -1;
        Calendar l_cal = Calendar.getInstance();
        l_cal.setTimeInMillis(p_after / 1000 * 1000 + 1000);
        for (int l_day = 0; l_day < SEARCH_DAYS; l_day++)
        {
            int l_dayOfMonth = l_cal.get(Calendar.DAY_OF_MONTH);
            if (l_month.get(l_cal.get(Calendar.MONTH) + 1) && l_dow.get(l_cal.get(Calendar.DAY_OF_WEEK))
                && (l_lastDay ? l_dayOfMonth == l_cal.getActualMaximum(Calendar.DAY_OF_MONTH) : l_dom.get(l_dayOfMonth)))
            {
                int l_h0 = l_cal.get(Calendar.HOUR_OF_DAY), l_m0 = l_cal.get(Calendar.MINUTE), l_s0 = l_cal.get(Calendar.SECOND);
                for (int l_h = l_hour.nextSetBit(l_h0); l_h >= 0; l_h = l_hour.nextSetBit(l_h + 1))
                    for (int l_m = l_min.nextSetBit(l_h == l_h0 ? l_m0 : 0); l_m >= 0; l_m = l_min.nextSetBit(l_m + 1))
                    {
                        int l_s = l_sec.nextSetBit(l_h == l_h0 && l_m == l_m0 ? l_s0 : 0);
                        if (l_s >= 0)
                        {
                            l_cal.set(Calendar.HOUR_OF_DAY, l_h);
                            l_cal.set(Calendar.MINUTE, l_m);
                            l_cal.set(Calendar.SECOND, l_s);
                            return l_cal.getTimeInMillis();
                        }
                    }
            }
            l_cal.add(Calendar.DAY_OF_MONTH, 1);
            l_cal.set(Calendar.HOUR_OF_DAY, 0);
            l_cal.set(Calendar.MINUTE, 0);
            l_cal.set(Calendar.SECOND, 0);
        }
        return -1;
    }

    /**
     * @return the values one cron field allows, or null if the field cannot be read
     */
    private static BitSet field(String p_field, int p_min, int p_max)
    {
        BitSet l_bits = new BitSet(p_max + 1);
        try
        {
            for (String l_part : p_field.split(","))
            {
                int l_step = 1;
                int l_slash = l_part.indexOf('/');
                if (l_slash >= 0)
                {
                    l_step = Integer.parseInt(l_part.substring(l_slash + 1));
                    l_part = l_part.substring(0, l_slash);
                }
                int l_from = p_min, l_to = p_max;
                if (!l_part.equals("*") && !l_part.equals("?"))
                {
                    int l_dash = l_part.indexOf('-');
                    l_from = Integer.parseInt(l_dash > 0 ? l_part.substring(0, l_dash) : l_part);
                    l_to = l_dash > 0 ? Integer.parseInt(l_part.substring(l_dash + 1)) : (l_slash >= 0 ? p_max : l_from);
                }
                if (l_from < p_min || l_to > p_max || l_step < 1)
                    return null;
                for (int i = l_from; i <= l_to; i += l_step)
                    l_bits.set(i);
            }
        }
        catch (NumberFormatException l_nfe)
        {
            return null;
        }
        return l_bits;
    }

    public TimerSpec clone()
    {
        try
        {
            TimerSpec l_copy = (TimerSpec)super.clone();
            if (m_scheduleDate != null)
                l_copy.m_scheduleDate = new Date(m_scheduleDate.getTime());
            return l_copy;
        }
        catch (CloneNotSupportedException l_e)
        {
            throw new IllegalStateException(l_e);
        }
    }

    public String toString()
    {
        return "TimerSpec[" + (m_scheduleDate != null ? m_scheduleDate : m_scheduleExpression) + " " + m_description + "]";
    }
}
