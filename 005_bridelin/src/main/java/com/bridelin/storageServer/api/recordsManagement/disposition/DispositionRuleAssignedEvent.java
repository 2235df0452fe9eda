package com.bridelin.storageServer.api.recordsManagement.disposition;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;

/**
 * <p>This class represents a disposition rule which has been assigned
 * to a directory.
 *
 * @see DispositionRuleAssignedListener to register for this type of event.
 * @see #getVirtualServer
 * @see #getDirectoryFullPath
 */
public class DispositionRuleAssignedEvent extends com.bridelin.storageServer.api.events.CustomEvent {

//------------------------static------------------------

    static {
        // Registers this file's revision header with the version cache when the class is first
        // loaded.
        ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/storageServer/api/recordsManagement/disposition/DispositionRuleAssignedEvent.java,v 1.4 2006/12/08 21:57:50 devuser1 Exp $");
    }

//------------------------real methods------------------------

    /**
     * <p>Instantiates an event specifying a disposition rule was assigned
     * to a directory.
     *
     * @param p_directoryFullPath the name of the directory where the disposition
     *        rule was assigned.
     * @param p_vServer the virtual server the disposition rule was assigned.
     */
    public DispositionRuleAssignedEvent(String p_directoryFullPath, VirtualServer p_vServer) {
        // Both values are stored exactly as given; null is not checked.
        m_directoryFullPath = p_directoryFullPath;
        m_vServer = p_vServer;
    }

    /**
     * <p>Returns the full path of the directory to which the disposition rule was assigned.
     *
     * @return full path name of the directory to which the disposition rule was assigned
     */
    public String getDirectoryFullPath() {
        return m_directoryFullPath;
    }

    /**
     * <p>Returns the virtual server on which the disposition rule was assigned.
     *
     * @return the virtual server on which the disposition rule was assigned.
     */
    public VirtualServer getVirtualServer() {
        return m_vServer;
    }

    /**
     * <p>Returns DispositionRuleAssignedListener.class.
     */
    public Class getListenerBaseType() {
        // The listener class is loaded by name the first time and cached after that. Two threads
        // may both load it, but they get the same Class.
        return cachedListenerClass != null
                ? cachedListenerClass
                : (cachedListenerClass = classForName("com.bridelin.storageServer.api.recordsManagement.disposition.DispositionRuleAssignedListener"));
    }

    private String m_directoryFullPath = null;
    private VirtualServer m_vServer = null;

    /**
     * A missing listener class is turned into an Error, so it is never reported as a checked
     * exception.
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
