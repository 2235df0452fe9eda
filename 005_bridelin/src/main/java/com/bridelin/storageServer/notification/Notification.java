package com.bridelin.storageServer.notification;

import com.bridelin.common.api.ClassVersionCache;

import java.net.URL;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Base for a pending notification about one event, one subscriber and one resource. Identity comes
 * from its readable text form.
 */
public abstract class Notification
{
    protected NotificationID m_notificationID;
    protected Timestamp      m_eventDate;

    protected String         m_subscriberPrincipalID;
    protected String         m_subscriberDisplayName;
    protected String         m_subscriberLanguage;

    protected int            m_resourceVirtualServer;
    protected String         m_resourceFullPath;

    protected int            m_eventType;
    protected int            m_deliveryType;
    protected URL            m_deliveryURL;

    protected int            m_aggregationType;
    protected int            m_state;
    protected int            m_failures;

    // display name of the requesting user
    protected String         m_userDisplayName;

    // the details of the event
    protected EventDetails   m_details;

    // the web app module that originated the notification
    protected int            m_moduleID;


    /**
     * Return a string of name/value pairs in a human readable format that 
     * describes this notification.
     */
    public String toString()
    {
        StringBuffer l_sb = new StringBuffer();
        // Formatting the date in GMT makes the text, and so equals and hashCode, independent of
        // the server time zone.
        Calendar l_cal = Calendar.getInstance( TimeZone.getTimeZone("GMT") );
        // m_eventDate must be set before toString, equals or hashCode is used.
        l_cal.setTime(m_eventDate);

        l_sb.append("eventDate = " + l_cal.toString() + ";");
        l_sb.append("subscriberPrincipalID = " + m_subscriberPrincipalID + "; ");
        l_sb.append("subscriberDisplayName = " + m_subscriberDisplayName + "; ");
        l_sb.append("subscriberLanguage = " + m_subscriberLanguage + "; ");
        l_sb.append("resourceVirtualServer = " + m_resourceVirtualServer + "; ");
        l_sb.append("resourceFullPath = " + m_resourceFullPath + "; ");
        l_sb.append("eventType = "); l_sb.append(EventType.toString(m_eventType)); l_sb.append("; ");
        l_sb.append("deliveryType = "); l_sb.append(DeliveryType.toString(m_deliveryType)); l_sb.append("; ");
        l_sb.append("deliveryURL = " + m_deliveryURL + "; ");
        l_sb.append("aggregationType = "); l_sb.append(AggregationType.toString(m_aggregationType)); l_sb.append("; ");
        l_sb.append("state = " + NotificationState.toString(m_state) + "; ");
        l_sb.append("failures = " + m_failures + "; ");
        l_sb.append("userDisplayName = " + m_userDisplayName + "; ");
        l_sb.append("details = "); l_sb.append(m_details);

        return l_sb.toString();
    }

    /**
     * Return whether another object is equal to this notification. Returns false
     * if the other object is not a Notification or if the two Notifications'
     * toString() return differing values.
     */
    public boolean equals(Object p_o)
    {
        // Sends a Notification argument to the typed overload below, so both forms of equality
        // agree.
        return (p_o != null &&
                (p_o instanceof Notification) &&
                equals((Notification) p_o));
    }

    /**
     * Return whether another Notification is equal to this notification.
     * Returns false if the other Notification is null or if the two Notifications'
     * toString() return differing values.
     */
    public boolean equals(Notification p_n)
    {
        return (p_n != null &&
                toString().equals(p_n.toString()));
    }

    /**
     * Return this Notification's hashCode (based on its toString()).
     */
    public int hashCode()
    {
        // Built from the same text as equals, so equal notifications always give the same hash.
        // The text changes if a field changes.
        return toString().hashCode();
    }

    public int getEventType()
    {
        return m_eventType;
    }

    public String getSubscriberID()
    {
        return m_subscriberPrincipalID;
    }

    public int getWebAppModuleID()
    {
        return m_moduleID;
    }

    // not for public access, declared protected to support subclassing if needed
    protected Notification()
    {
    }

    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/notification/Notification.java#27 $");
    }
}
