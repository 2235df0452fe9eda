/*
 * Models one stored access-log record as a read-only LogEntry. The constructor takes every column
 * value at once, and the getters hand them back unchanged. The two principal-ID getters are the
 * exception: they keep a numeric key and resolve it through PrincipalIDCache on each call, using
 * the stored schema name and Context. A failed lookup is rethrown as StorageServerException. The
 * class has no setters, so fields keep their constructor values.
 */
package com.bridelin.fileSystem.logger;

import com.bridelin.common.InternalException;
import com.bridelin.common.PrincipalIDCache;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.LogEntry;
import com.bridelin.storageServer.api.StorageServerException;

import java.sql.Timestamp;
import java.util.Date;

public class LogEntryImpl implements LogEntry
{

    private String m_fullName;
    private VirtualServer m_virtualServer;
    private int m_version;
    /**
     * Numeric key for the accessing principal; callers see only its resolved string form from
     * getAccessingUserPrincipalID.
     */
    private int m_accessPrincipalID;
    private String m_accessUserID;
    private String m_accessUserLocation;
    private String m_accessDisplayName;
    private String m_action;
    private Timestamp m_accessDate;
    private String m_ipAddress;
    private String m_extraInfo;
    private long m_fileSize;
    private int m_ownerPrincipalID;
    private String m_ownerUserID;
    private String m_ownerUserLocation;
    private String m_ownerDisplayName;
    private int m_fileID;
    /**
     * Passed with the numeric key in both principal lookups, so the same ID can resolve
     * differently under another schema name.
     */
    private String m_schemaName;
    
    /**
     * Used only by the two principal lookups and by the StorageServerException they raise.
     */
    private Context m_context;


    public String getEntryName()
    {
        return m_fullName;
    }

    public String getEntryDomain()
    {
    	return m_virtualServer.getName();
    }

	public VirtualServer getEntryVirtualServer()
	{
		return m_virtualServer;
	}
    
    public int getEntryVersion()
    {
        return m_version;
    }

    public String getAccessingUserPrincipalID()
    	throws BridelinException
    {
    	try
		{
			// The lookup runs again on every call rather than being cached in this object, so it
			// can fail long after construction.
			return PrincipalIDCache.getPrincipalID(m_schemaName, m_accessPrincipalID, m_context).getPrincipalID();
		}
		catch(InternalException l_ie)
		{
			// The code string here differs from the owner lookup's, so a failure shows which of
			// the two principals could not be resolved.
			throw new StorageServerException("LogEntryImpl:10", l_ie, m_context);
		}
    }


    public String getAccessingUserID()
    {
        return m_accessUserID;
    }

    public String getAccessingUserLocation()
    {
        return m_accessUserLocation;
    }

    public String getAccessingDisplayName()
    {
        return m_accessDisplayName;
    }


    public String getAction()
    {
        return m_action;
    }

    public Timestamp getAccessTimestamp()
    {
        return m_accessDate;
    }

    public String getAccessIPAddress()
    {
        return m_ipAddress;
    }

    public String getExtraInfo()
    {
        return m_extraInfo;
    }

    public int getFileSize()
    {
    	// The cast keeps only the low 32 bits of the stored long, so sizes above Integer.MAX_VALUE
    	// do not come back intact; getEntrySize returns the full value.
    	return (int) m_fileSize;
    }

    public long getEntrySize()
    {
        return m_fileSize;
    }

    public int getFileID()
    {
    	return m_fileID;
    }

    public String getEntryOwnerPrincipalID()
		throws BridelinException
	{
    	try
		{
			return PrincipalIDCache.getPrincipalID(m_schemaName, m_ownerPrincipalID, m_context).getPrincipalID();
		}
		catch(InternalException l_ie)
		{
			throw new StorageServerException("LogEntryImpl:20", l_ie, m_context);
		}
	}


	public String getEntryOwnerUserID()
	{
		return m_ownerUserID;
	}

	public String getEntryOwnerUserLocation()
	{
		return m_ownerUserLocation;
	}


	public String getEntryOwnerDisplayName()
	{
		return m_ownerDisplayName;
	}

	protected LogEntryImpl(
							VirtualServer p_virtualServer,
							String p_fullName,
							int p_version,
							int p_accessPrincipalID,
							String p_accessUserID,
							String p_accessUserLocation, String p_accessDisplayName,
							String p_action,
							Date p_accessDate,
							String p_ipAddress,
							String p_extraInfo,
							long p_fileSize,
							int p_ownerPrincipalID,
							String p_ownerUserID,
							String p_ownerUserLocation,
							String p_ownerDisplayName,
							int p_fileID,
							String p_schemaName,
                            Context p_context)
	{
		m_fullName = p_fullName;
        m_virtualServer = p_virtualServer;
		m_version = p_version;
		m_accessPrincipalID = p_accessPrincipalID;
		m_accessUserID = p_accessUserID;
		m_accessUserLocation = p_accessUserLocation;
		m_accessDisplayName = p_accessDisplayName;
		m_action = p_action;
		// A new Timestamp is built from the millisecond value, so later changes to the caller's
		// Date do not reach this entry; a null date throws NullPointerException here.
		m_accessDate = new Timestamp(p_accessDate.getTime());
		m_ipAddress = p_ipAddress;
		m_extraInfo = p_extraInfo;
		m_fileSize = p_fileSize;
		m_ownerPrincipalID = p_ownerPrincipalID;
		m_ownerUserID = p_ownerUserID;
		m_ownerUserLocation = p_ownerUserLocation;
		m_ownerDisplayName = p_ownerDisplayName;
		m_fileID = p_fileID;
		m_schemaName = p_schemaName;
        m_context = p_context;
    }//constructor


	static
	{
	    // Runs once when the class is loaded, registering this class's identifier string with
	    // ClassVersionCache.
	    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/fileSystem/logger/LogEntryImpl.java#21 $");
	}

} // LogEntryImpl
