/*
 * Records one read or write of a file on a virtual server, together with the acting user's
 * principal id, which goes to BridelinEvent. The isRequest flag picks which of the two byte counts
 * matters. toString, equals and hashCode all use only that chosen count, so the other count has no
 * effect on printing or identity. The event date from the superclass is also part of identity.
 */
package com.bridelin.fileSystem.events;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.storageServer.api.FileSystemBandwidthEvent;

public class FileSystemBandwidthEventImpl extends BridelinEvent implements FileSystemBandwidthEvent
{
	public FileSystemBandwidthEventImpl(VirtualServer p_virtualServer, String p_fullFilePath, boolean p_isRequest, boolean p_isRead, long p_requestBytes, long p_actualBytes, String p_userPrincipalID)
	{
		super(p_userPrincipalID);

		m_fullFilePath = p_fullFilePath;
		m_virtualServer = p_virtualServer;

		m_requestBytes = p_requestBytes;
		m_actualBytes = p_actualBytes;

		m_isRead = p_isRead;
		m_isRequest = p_isRequest;
	}

	public String getFullPath()
	{
		return m_fullFilePath;
	}

	public VirtualServer getVirtualServer()
	{
		return m_virtualServer;
	}

	public long getRequestBytes()
	{
		return m_requestBytes;
	}

	public long getActualBytes()
	{
		return m_actualBytes;
	}

	public boolean isRead()
	{
		return m_isRead;
	}

	public boolean isRequest()
	{
		return m_isRequest;
	}

	public String toString()
	{
		// "read  " and "write " are padded to the same width. For example, a read request of 4096
		// bytes on server vs1 for /a/b ends with "read  request 4096 \tvs1:/a/b".
		return super.toString() + " " + getEventDate().toString() + (isRead() ? " read  " : " write ") + (isRequest() ? "request " + getRequestBytes() + " \t" : "used    " + getActualBytes() + " \t") + getVirtualServer().getName() + ":" + getFullPath();
	}

	/**
	 * @see java.lang.Object#equals( java.lang.Object )
	 */
	public boolean equals( Object p_obj )
	{
		if ( this == p_obj )
			return true;
		if ( p_obj == null )
			return false;
		if ( p_obj.getClass() != this.getClass() )
			return false;
		FileSystemBandwidthEventImpl p_be = ( FileSystemBandwidthEventImpl ) p_obj;
		// Only the byte count chosen by the other event's isRequest is compared. Events whose
		// isRequest values differ are rejected by the check that follows, so comparing one count
		// is enough.
		boolean l_sizeMatches = p_be.isRequest() ? p_be.getRequestBytes() == this.getRequestBytes() : p_be.getActualBytes() == this.getActualBytes();
		return ( l_sizeMatches && p_be.isRead() == this.isRead() && p_be.isRequest() == this.isRequest() && p_be.getEventDate().equals( this.getEventDate() )
				&& p_be.getFullPath().equals( this.getFullPath() ) && p_be.getVirtualServer().equals( this.getVirtualServer() ) );
	}

	/**
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode()
	{
		// This method must stay in step with equals. It hashes the same fields, including just the
		// one byte count that isRequest selects.
		int l_hash = 42;
		if ( isRequest() )
		{
			// Folds the 64-bit count into an int by XORing its high and low halves. For example,
			// 0x1_0000_0002 gives 1 ^ 2 = 3.
			l_hash = 37 * l_hash + ( int ) ( getRequestBytes() ^ ( getRequestBytes() >>> 32 ) );
		}
		else
		{
			l_hash = 37 * l_hash + ( int ) ( getActualBytes() ^ ( getActualBytes() >>> 32 ) );
		}
		l_hash = 37 * l_hash + ( isRead() ? 1 : 0 );
		l_hash = 37 * l_hash + ( isRequest() ? 1 : 0 );
		l_hash = 37 * l_hash + getEventDate().hashCode();
		l_hash = 37 * l_hash + getFullPath().hashCode();
		l_hash = 37 * l_hash + getVirtualServer().hashCode();
		return l_hash;
	}

	private String m_fullFilePath;
	private VirtualServer m_virtualServer;
	private long m_requestBytes;
	private long m_actualBytes;
	private boolean m_isRead;
	private boolean m_isRequest;
	static
	{
		ClassVersionCache.addClass( "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/fileSystem/events/FileSystemBandwidthEventImpl.java#29 $" );
	}
}
