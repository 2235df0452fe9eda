package com.bridelin.storageServer.api.actionLog;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.storageServer.api.FileSystemEntry;

import java.sql.Timestamp;
import java.util.Hashtable;

/**
 * This class represents an instance of an event that has been logged.
 *
 * <p>Instances are not created directly; the constructor is protected.</p>
 */
public class LoggedAction
{
    static
    {
        ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/storageServer/api/actionLog/LoggedAction.java,v 1.2 2006/11/22 18:43:24 devuser Exp $");
    }

    /**
     * The type of action that was logged.
     */
    private String m_strType;

    /**
     * Principal responsible for generating the logged action.
     */
    private String m_strPrincipalID;

    /**
     * Instance of <b>FileSystemEntry</b> corresponding to the event, if any.
     */
    private String m_strUserID;

    private String m_strUserLocation;

    private String m_strDisplayName;

    private FileSystemEntry m_entry;

    /**
     * Full path of the file related to the event, may be <b>null</b>.
     */
    private String m_strFullPath;

    /**
     * Virtual server where the action was logged.
     */
    private VirtualServer m_vsServer;

    /**
     * Date and time that the event occurred.
     */
    private Timestamp m_timeDate;

    /**
     * Event properties.
     */
    private Hashtable m_hashProperties;

    /**
     * Gets the type of event.
     *
     * @return <b>String</b> value such as <b>XY_LOG_DATA_ARCHIVED</b> that
     *       designates precisely what type of event this instance represents
     */
    public String getType()
    {
        // Compare this with ActionType.getType() values, for example "XY_LOG_DATA_ARCHIVED"; no
        // ActionType object is kept here.
        return m_strType;
    }

    /**
     * Get principal who caused the action during which this event was logged.
     *
     * @return <b>String</b> representing the user, Group or principal as which
     *      this event was performed
     */
    public String getPrincipalID()
    {
        return m_strPrincipalID;
    }

    /**
     * @return the user ID of the acting user as recorded with the action
     */
    public String getUserID()
    {
        return m_strUserID;
    }

    /**
     * @return the user location of the acting user as recorded with the action
     */
    public String getUserLocation()
    {
        return m_strUserLocation;
    }

    /**
     * @return the display name of the acting user as recorded with the action
     */
    public String getDisplayName()
    {
        return m_strDisplayName;
    }

    /**
     * Get the <b>FileSystemEntry</b> which is related to this event, if any.
     *
     * @return <b>FileSystemEntry</b> representing the file that was the
     *      subject of this event, or <b>null</b> if none was stored
     */
    public FileSystemEntry getFileSystemEntry()
    {
        // Global events such as log archiving can leave this null, so callers must check before
        // using it.
        return m_entry;
    }

    /**
     * Get the full path to the file that was the subject of this event, if
     * there was one.
     *
     * @return <b>String</b> representing the full path of the file that was
     *      the subject of this event, or <b>null</b> if none was stored
     */
    public String getFullPath()
    {
        // Stored separately from the entry; either one may be null while the other is set.
        return m_strFullPath;
    }

    /**
     * Get the virtual server where this event occurred.
     *
     * @return <b>VirtualServer</b> where this event was performed
     */
    public VirtualServer getVirtualServer()
    {
        return m_vsServer;
    }

    /**
     * Get the date and time that this event occurred.
     *
     * @return <b>Timestamp</b> object representing the date and time of this
     *      event
     */
    public Timestamp getEventDate()
    {
        // Returns the stored Timestamp itself, so a caller that changes it also changes this
        // record.
        return m_timeDate;
    }

    /**
     * Gets the properties associated with this event.
     *
     * @return <b>Hashtable</b> of event properties as passed to the
     *      constructor
     */
    public Hashtable getEventProperties()
    {
        // Returns the same Hashtable the constructor received, not a copy; changes made through it
        // are seen by every holder.
        return m_hashProperties;
    }

    /**
     * Class constructor.
     *
     * @param p_strType             The type of action logged
     * @param p_strPrincipalID      The principal who caused the action to be
     *      logged
     * @param p_strUserID           The user ID of that principal
     * @param p_strUserLocation     The user location of that principal
     * @param p_strDisplayName      The display name of that principal
     * @param p_entry               A <b>FileSystemEntry</b> that is related to
     *      the event, may be <b>null</b>
     * @param p_strFullPath         The full path of the file related to the
     *      event, may be <b>null</b>
     * @param p_vsServer            <b>VirtualServer</b> on which this event
     *      occurred
     * @param p_timeDate            <b>Timestamp</b> representing the date and
     *      time of this event
     * @param p_hashProperties      Properties associated with this event
     */
    protected LoggedAction(String p_strType, 
                           String p_strPrincipalID,
                           String p_strUserID,
                           String p_strUserLocation,
                           String p_strDisplayName,
                           FileSystemEntry p_entry,
                           String p_strFullPath,
                           VirtualServer p_vsServer,
                           Timestamp p_timeDate,
                           Hashtable p_hashProperties)
    {
        // No argument is checked, so null or inconsistent values are stored exactly as given.
        m_strType = p_strType;
        m_strPrincipalID = p_strPrincipalID;
        m_strUserID = p_strUserID;
        m_strUserLocation = p_strUserLocation;
        m_strDisplayName = p_strDisplayName;
        m_entry = p_entry;
        m_strFullPath = p_strFullPath;
        m_vsServer = p_vsServer;
        m_timeDate = p_timeDate;
        // Keeps the caller's table by reference; the caller must not change it after construction
        // unless shared changes are wanted.
        m_hashProperties = p_hashProperties;
    }
}
