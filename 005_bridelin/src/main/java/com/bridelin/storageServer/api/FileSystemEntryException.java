package com.bridelin.storageServer.api;

import com.bridelin.common.ContextException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.security.api.Context;

/**
 * Handles the {@link FileSystemEntryException} exceptions. Exceptions generated
 * include the virtual server name and entry name at the time of the exception.
 */
public abstract class FileSystemEntryException extends ContextException{
	static{ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/releases/7.2.96/wfs/src/com/bridelin/storageServer/api/FileSystemEntryException.java#1 $");}

	/**
	 * Kept so the exception can report the entry after the original objects are gone.
	 */
	private String                  m_entryName;
	private VirtualServer           m_virtualServer;

	/**
	 * A null virtual server throws NullPointerException while the message is built, even though
	 * the getter below allows null.
	 */
	public FileSystemEntryException(VirtualServer p_virtualServer, String p_entryName, Context p_context){
		super("FileSystemEntryException on entry " + p_virtualServer.getName() + "/" + p_entryName, p_context);
		m_entryName = p_entryName;
	 m_virtualServer = p_virtualServer;
	}

	/** @return the name of the virtual server of the entry */
	public String getVirtualServerName(){
		// Null guard kept for safety, even though the constructor already dereferences the server.
		if (m_virtualServer == null){return null;}
		return m_virtualServer.getName();
	}
	/** @return the name of the entry */
	public String getEntryName(){return m_entryName;}
}
