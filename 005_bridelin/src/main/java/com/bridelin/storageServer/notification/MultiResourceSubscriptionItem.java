/*
 * Subscription item whose notifications are collected into hourly, daily or weekly reports. Both
 * constructors go through initMultiResourceSubscriptionItem. It rejects an offset that does not
 * fit the frequency, then hands the common fields to initSubscription. getNotificationDate turns
 * an event time into a report time. It moves back to the start of the period in the default
 * timezone, adds the stored offset, and steps forward one period at a time until the result is no
 * longer before the current time.
 */
package com.bridelin.storageServer.notification;

import com.bridelin.common.InternalException;
import com.bridelin.common.TimezoneImpl;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.util.api.ServletUtil;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class MultiResourceSubscriptionItem extends SubscriptionItem
{
    /**
     * Get the aggregation type of this subscription.
     */
    public int getAggregationType()
    {
        // Aggregation type 2 is shared with MultiResourceKey.aggregationType, so these items and
        // that key report the same type.
        return 2;
    }

    public String toString()
    {
        // A frequency outside HOURLY, DAILY and WEEKLY prints as UNKNOWN-REPORT-FREQUENCY instead
        // of failing.
        String l_reportFrequency = reportFrequencyToString(m_reportFrequency);
        return super.toString() + "; "
            + "reportFrequency = " + l_reportFrequency + "; "
            + "reportTimeOffsetMillis = " + m_reportTimeOffsetMillis;
    }

    // values for m_reportFrequency
    public int m_reportFrequency;
    /**
     * These constants are the only values that offsetIsOk accepts. getNotificationDate switches on
     * them.
     */
    public static final int HOURLY = 0;
    public static final int DAILY = 1;
    public static final int WEEKLY = 2;

    public static int[] getReportFrequencies()
    {
        // Every call returns the same static array instance, holding HOURLY, DAILY and WEEKLY in
        // that order.
        return m_reportFrequencies;
    }

    private static final int[] m_reportFrequencies =
    {
        HOURLY,
        DAILY,
        WEEKLY
    };

    public static String reportFrequencyToString(int p_reportFrequency)
    {
        // This default is kept when the switch reaches its default branch.
        String l_reportFrequency = "UNKNOWN-REPORT-FREQUENCY";

        switch(p_reportFrequency)
        {
        case HOURLY:
            l_reportFrequency = "HOURLY";
            break;
        case DAILY:
            l_reportFrequency = "DAILY";
            break;
        case WEEKLY:
            l_reportFrequency = "WEEKLY";
            break;
        default:
            break;
        }

        return l_reportFrequency;
    }

    // values for m_reportTimeOffsetMillis
    private int m_reportTimeOffsetMillis; // offset from the nth hour/day/week
    /**
     * The length of each period in milliseconds: 60*60*1000 = 3600000, 24*3600000 = 86400000 and
     * 7*86400000 = 604800000. Each one bounds the offset allowed for its frequency.
     */
    private static final int SIXTY_MINUTES = 3600000;
    private static final int TWENTYFOUR_HOURS = 86400000;
    private static final int SEVEN_DAYS = 604800000;

    /**
     * Rebuilds an item around an existing SubscriptionID. It throws IllegalArgumentException if
     * the offset is out of range for the frequency.
     */
    protected MultiResourceSubscriptionItem(SubscriptionID p_subscriptionID,
                                            int p_subscriptionGroup,
                                            String p_subscriberPrincipalID,
                                            FileSystemEntry p_resource,
                                            int p_eventType,
                                            int p_deliveryType,
                                            Timestamp p_expirationDate,
                                            int p_reportFrequency,
                                            int p_reportTimeOffsetMillis,
                                            int p_moduleID)
    {
        initMultiResourceSubscriptionItem(p_subscriptionID,
                                          p_subscriptionGroup,
                                          p_subscriberPrincipalID,
                                          p_resource,
                                          p_eventType,
                                          p_deliveryType,
                                          p_expirationDate,
                                          p_reportFrequency,
                                          p_reportTimeOffsetMillis,
                                          p_moduleID);
    }

    /**
     * Creates a new subscription with a freshly generated SubscriptionID. Creating that ID can
     * throw InternalException.
     */
    protected MultiResourceSubscriptionItem(int p_subscriptionGroup,
                                            String p_subscriberPrincipalID,
                                            FileSystemEntry p_resource,
                                            int p_eventType,
                                            int p_deliveryType,
                                            Timestamp p_expirationDate,
                                            int p_reportFrequency,
                                            int p_reportTimeOffsetMillis,
                                            int p_moduleID)
        throws InternalException
    {
        initMultiResourceSubscriptionItem(new SubscriptionID(),
                                          p_subscriptionGroup,
                                          p_subscriberPrincipalID,
                                          p_resource,
                                          p_eventType,
                                          p_deliveryType,
                                          p_expirationDate,
                                          p_reportFrequency,
                                          p_reportTimeOffsetMillis,
                                          p_moduleID);
    }

    /**
     * Example for HOURLY with an offset of 1800000 ms: an event at 14:37:12 becomes 14:00:00, then
     * 14:30:00. If the current time is 15:10, one extra hour gives 15:30:00.
     */
    protected Timestamp getNotificationDate(Timestamp p_eventTime)
    {
        TimeZone l_timezone = null;
        try
        {
            // The server's default timezone sets the day and week boundaries. If the lookup fails,
            // the error is logged and GMT is used.
            l_timezone = TimezoneImpl.findTimezoneImpl(Parameters.getDefaultTimezone()).getJavaTimeZone();
        }
        catch (InternalException l_ie)
        {
            // we are fine with a GMT fall back
            Log.error("MultiResourceSubscriptionItem:155", "Unable to find Timezone " + Parameters.getDefaultTimezone() );
            l_timezone = TimeZone.getTimeZone("GMT");
        }
        // The calendar starts at the event time in the chosen timezone. Every boundary adjustment
        // below works on these fields.
        Calendar l_notificationTimeCalendar = GregorianCalendar.getInstance( l_timezone );
        l_notificationTimeCalendar.setTime(p_eventTime);

        // move back to the most recent hour/day/week boundry
        switch (m_reportFrequency)
        {
        case WEEKLY:
            // WEEKLY moves back to the calendar's first day of the week within the same week. It
            // then falls into DAILY so the hour is also cleared. With Sunday as the first day,
            // Thursday 14:37 becomes Sunday 14:37, then Sunday 00:37.
            l_notificationTimeCalendar.set(Calendar.DAY_OF_WEEK, l_notificationTimeCalendar.getFirstDayOfWeek());
            ;  // break omitted, fall through! 
        case DAILY:
            l_notificationTimeCalendar.set(Calendar.HOUR_OF_DAY, 0);
            break;
        case HOURLY:
            break;
        default:
            Log.error("MultiResourceSubscriptionItem:150", "Unknown frequency");
            // An unknown frequency is logged and the event time is returned unchanged, with no
            // rounding.
            return p_eventTime;
        }

        // Clearing minutes, seconds and milliseconds completes the boundary for all three
        // frequencies. For HOURLY, 14:37:12.345 becomes 14:00:00.000.
        l_notificationTimeCalendar.set(Calendar.MINUTE, 0);
        l_notificationTimeCalendar.set(Calendar.SECOND, 0);
        l_notificationTimeCalendar.set(Calendar.MILLISECOND, 0);

        // move forward by the report offset. convert the millis into longer unit for computation
        int l_reportTimeOffsetSeconds = m_reportTimeOffsetMillis/1000;
        // The offset is applied in whole seconds, so any remainder under 1000 ms is dropped:
        // 1800500 ms adds 1800 s. A negative offset moves the report time before the boundary.
        l_notificationTimeCalendar.add(Calendar.SECOND, l_reportTimeOffsetSeconds);

        // we should have a good starting report time.
        // now move the notification time ahead until it is now or in the future.
        // if the notice is kept in pending state until the next day (for daily)
        // or next hour (for hourly) then create a new report for that day/hour
        int l_fieldToIncrement = Calendar.SECOND;;
        // Picks the field that advances the time by one period. Calendar.add carries into larger
        // fields, so adding 1 to DAY_OF_WEEK on a Saturday moves to the following Sunday.
        switch (m_reportFrequency)
        {
        case HOURLY:
            l_fieldToIncrement = Calendar.HOUR;
            break;
        case DAILY:
            l_fieldToIncrement = Calendar.DAY_OF_WEEK;
            break;
        case WEEKLY:
            l_fieldToIncrement = Calendar.WEEK_OF_YEAR;
            break;
        }
        
        // move to next interval if needed
        Timestamp l_now = ServletUtil.getGMT();
        // Stops at the first time that is equal to or after now. A past event therefore gets the
        // next future report slot, still aligned to the boundary plus offset.
        while (l_notificationTimeCalendar.getTime().before(l_now))
        {
            l_notificationTimeCalendar.add(l_fieldToIncrement, 1);
        }

        long l_notificationTime = l_notificationTimeCalendar.getTime().getTime();
        return new Timestamp(l_notificationTime);
    }

    /**
     * Validation happens before any field is set. An invalid offset throws
     * IllegalArgumentException, and initSubscription is never called.
     */
    private void initMultiResourceSubscriptionItem(SubscriptionID p_subscriptionID,
                                                   int p_subscriptionGroup,
                                                   String p_subscriberPrincipalID,
                                                   FileSystemEntry p_resource,
                                                   int p_eventType,
                                                   int p_deliveryType,
                                                   Timestamp p_expirationDate,
                                                   int p_reportFrequency,
                                                   int p_reportTimeOffsetMillis,
                                                   int p_moduleID)
    {
        // make sure the report offset is valid for the given frequency
        if (!offsetIsOk(p_reportFrequency, p_reportTimeOffsetMillis))
        {
            throw new IllegalArgumentException("MultiResourceSubscriptionItem:101");
        }

        // The common subscription fields are set first. The report frequency and offset are stored
        // only afterwards.
        initSubscription(p_subscriptionID,
                         p_subscriptionGroup,
                         p_subscriberPrincipalID,
                         p_resource,
                         p_eventType,
                         p_deliveryType,
                         p_expirationDate,
                         p_moduleID);

        m_reportFrequency = p_reportFrequency;
        m_reportTimeOffsetMillis = p_reportTimeOffsetMillis;
    }

    /**
     * The bounds are strict on both sides. For DAILY, 86399999 is accepted while 86400000 and
     * -86400000 are rejected. Any unknown frequency returns false.
     */
    private boolean offsetIsOk(int p_reportFrequency, int p_reportTimeOffsetMillis)
    {
        boolean l_offsetIsOk = false;

        switch (p_reportFrequency)
        {
        case HOURLY:
            l_offsetIsOk = (p_reportTimeOffsetMillis > -SIXTY_MINUTES &&
                            p_reportTimeOffsetMillis < SIXTY_MINUTES);
            break;
        case DAILY:
            l_offsetIsOk = (p_reportTimeOffsetMillis > -TWENTYFOUR_HOURS &&
                            p_reportTimeOffsetMillis < TWENTYFOUR_HOURS);
            break;
        case WEEKLY:
            l_offsetIsOk = (p_reportTimeOffsetMillis > -SEVEN_DAYS &&
                            p_reportTimeOffsetMillis < SEVEN_DAYS);
            break;
        default:
            break;
        }

        return l_offsetIsOk;
    }

    static
    {
        // Registers this class's version string with ClassVersionCache when the class loads.
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/notification/MultiResourceSubscriptionItem.java#26 $");
    }

}
