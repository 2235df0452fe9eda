package com.bridelin.storageServer.api.recordsManagement.disposition;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;

/**
 * <p>This class represents an event for a directory whose
 * disposition schedule is cascaded to its contents.
 *
 */
public class DispositionScheduleCascadeEvent extends com.bridelin.storageServer.api.events.CustomEvent {

//------------------------static------------------------

    static {
        // Registers this file's revision header with the version cache when the class is first
        // loaded.
        ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/storageServer/api/recordsManagement/disposition/DispositionScheduleCascadeEvent.java,v 1.5 2007/01/15 19:19:53 devuser1 Exp $");
    }

//------------------------real methods------------------------

    /**
     * <p>Creates a new disposition schedule cascade event for a directory.
     *
     * @param p_directoryFullPath the full path of the directory.
     * @param p_vserver the virtual server of the directory.
     */
    public DispositionScheduleCascadeEvent(String p_directoryFullPath, VirtualServer p_vserver) {
        // Only the directory is named here; the listeners decide which contents the cascade
        // reaches.
        m_directoryFullPath = p_directoryFullPath;
        m_vserver = p_vserver;
    }

    /**
     * <p>Gets the full path of the directory.
     *
     * @return the full path of the directory.
     */
    public String getDirectoryFullPath() {
        return m_directoryFullPath;
    }

    /**
     * <p>Gets the virtual server of the directory.
     *
     * @return the virtual server of the directory.
     */
    public VirtualServer getVirtualServer() {
        return m_vserver;
    }

    /**
     * <p>Returns <code>DispositionScheduleCascadeListener.class</code>
     */
    public Class getListenerBaseType() {
        // The listener class is loaded by name the first time and cached after that; a race can
        // only load the same Class twice.
        return cachedListenerClass != null
                ? cachedListenerClass
                : (cachedListenerClass = classForName("com.bridelin.storageServer.api.recordsManagement.disposition.DispositionScheduleCascadeListener"));
    }

    private String m_directoryFullPath;
    private VirtualServer m_vserver;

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
