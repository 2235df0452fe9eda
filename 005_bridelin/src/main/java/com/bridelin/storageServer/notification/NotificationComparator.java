package com.bridelin.storageServer.notification;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.comparators.AbstractComparator;
import com.bridelin.storageServer.api.FileSystemUtil;

/**
 * Orders notifications by parent folder, then full path, then event type, then event date.
 */
public class NotificationComparator extends AbstractComparator
{
    public NotificationComparator()
    {
        super(Notification.class);
    }

    /**
     * Compare notifications first based on the name of the parent folder.
     * If that fails then compare based on the name of the resource itself,
     * then on the event type and finally on the event date.
     */
    public int compare(Notification p_left, Notification p_right)
    {
        // Both resource paths must be non-null.
        int l_ret = FileSystemUtil.getParentFullName(p_left.m_resourceFullPath).
            compareTo(FileSystemUtil.getParentFullName(p_right.m_resourceFullPath));

        if (l_ret == 0)
        {
            l_ret = p_left.m_resourceFullPath.compareTo(p_right.m_resourceFullPath);
        }

        if (l_ret == 0)
        {
            // Subtraction is fine only while event type values stay small enough not to overflow
            // an int.
            l_ret = p_left.getEventType() - p_right.getEventType();
        }

        if (l_ret == 0)
        {
            // The event date is the last tiebreak, so two notifications only compare equal when
            // all four keys match.
            l_ret = p_left.m_eventDate.compareTo(p_right.m_eventDate);
        }	

        return l_ret;
    }

    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/notification/NotificationComparator.java#8 $");
    }
}
