package com.bridelin.storageServer.api.recordsManagement.disposition;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;

/**
 * <p>This class represents a disposition schedule which has been assigned
 * to a file system entry.
 *
 *
 * @see DispositionScheduleAssignedListener to register for this type of event.
 * @see #getDispositionSchedule
 * @see #getVirtualServer
 * @see #getEntryName
 */
public class DispositionScheduleAssignedEvent extends com.bridelin.storageServer.api.events.CustomEvent {

//------------------------static------------------------

    static {
        // Registers this file's revision header with the version cache when the class is first
        // loaded.
        ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/storageServer/api/recordsManagement/disposition/DispositionScheduleAssignedEvent.java,v 1.4 2006/12/08 21:57:50 devuser1 Exp $");
    }

//------------------------real methods------------------------

    /**
     * <p>Instantiates an event specifying a disposition schedule was assigned
     * to a file system entry.
     *
     */
    public DispositionScheduleAssignedEvent(String p_entryFullPath, VirtualServer p_vServer, DispositionSchedule p_schedule) {
        // The schedule reference is kept as given, and none of the arguments is checked for null.
        m_entryFullPath = p_entryFullPath;
        m_vServer = p_vServer;
        m_schedule = p_schedule;
    }

    /**
     * <p>Returns the full path of the fileSystemEntry to which the disposition schedule was assigned.
     *
     * @return full path name of the entry to which the disposition schedule was assigned
     */
    public String getEntryName() {
        // Although the getter is called getEntryName, it returns the entry's full path.
        return m_entryFullPath;
    }

    /**
     * <p>Returns the virtual server on which the disposition schedule was assigned.
     *
     * @return the virtual server on which the disposition schedule was assigned.
     */
    public VirtualServer getVirtualServer() {
        return m_vServer;
    }

    /**
     * <p>Gets the disposition schedule which was assigned.
     *
     * @return the disposition schedule assigned to the entry.
     */
    public DispositionSchedule getDispositionSchedule() {
        return m_schedule;
    }

    /**
     * <p>Returns DispositionScheduleAssignedListener.class.
     */
    public Class getListenerBaseType() {
        // The listener class is loaded by name the first time and cached after that; a race can
        // only load the same Class twice.
        return cachedListenerClass != null
                ? cachedListenerClass
                : (cachedListenerClass = classForName("com.bridelin.storageServer.api.recordsManagement.disposition.DispositionScheduleAssignedListener"));
    }

    private String m_entryFullPath = null;
    private VirtualServer m_vServer = null;
    private DispositionSchedule m_schedule = null;

    /**
     * A missing listener class becomes a NoClassDefFoundError.
     */
    static Class classForName(String p_className) {
        try {
            return Class.forName(p_className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * The cache is static and shared by every event of this type.
     */
    static Class cachedListenerClass;

}
