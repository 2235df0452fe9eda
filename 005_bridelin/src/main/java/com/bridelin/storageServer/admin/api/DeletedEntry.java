/*
 * An immutable record of one deleted entry: its path, virtual server, revision, storage location
 * and URL, and the deletion date. Identity rests on the virtual server name, the full path and the
 * revision only. The storage details and the date do not affect equality.
 */
package com.bridelin.storageServer.admin.api;

import com.bridelin.common.api.ClassVersionCache;

import java.sql.Timestamp;

public class DeletedEntry
{

	private String m_full_path;

	private String m_virtual_server;

	private int m_revision;

	private String m_storage_location;

	private String m_storage_url;

	private Timestamp m_deletion_date;

	public String getFullPath()
	{
		return m_full_path;
	}

	public String getVirtualServerName()
	{
		return m_virtual_server;
	}

	public int getRevision()
	{
		return m_revision;
	}

	public String getStorageLocation()
	{
		return m_storage_location;
	}

	public String getStorageURL()
	{
		return m_storage_url;
	}

	public Timestamp getDeletionDate()
	{
		return m_deletion_date;
	}

	@Override
	public boolean equals( Object p_obj )
	{
		if ( this == p_obj )
		{
			return true;
		}
		if ( p_obj == null )
		{
			return false;
		}
		// The class must match exactly, so a subclass instance never equals a DeletedEntry. equals
		// and hashCode need a non-null server name and path.
		if( p_obj.getClass() != getClass() )
		{
			return false;
		}
		DeletedEntry p_de = (DeletedEntry) p_obj;
		return p_de.getVirtualServerName().equals( getVirtualServerName() ) && p_de.getFullPath().equals( getFullPath() )
				&& ( p_de.getRevision() == getRevision() );
	}

	@Override
	public int hashCode()
	{
		// Because + binds tighter than ^, this computes server hash XOR (path hash + revision). It
		// uses the same three fields as equals.
		return getVirtualServerName().hashCode() ^ getFullPath().hashCode() + getRevision();
	}

	/**
	 * The constructor is protected, so instances come from this package or from subclasses.
	 */
	protected DeletedEntry( String p_full_path, String p_virtual_server, int p_revision, String p_storage_location, String p_storage_url,
			Timestamp p_deletion_date )
	{
		super();
		m_full_path = p_full_path;
		m_virtual_server = p_virtual_server;
		m_revision = p_revision;
		m_storage_location = p_storage_location;
		m_storage_url = p_storage_url;
		m_deletion_date = p_deletion_date;
	}

	static
	{
		ClassVersionCache.addClass( "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/admin/api/DeletedEntry.java#22 $" );
	}
}
