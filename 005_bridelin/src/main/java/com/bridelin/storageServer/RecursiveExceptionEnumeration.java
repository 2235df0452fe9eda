/*
 * Walks a table of per-entry error lists and returns one FileSystemEntryException at a time. Each
 * key names an entry as a virtual server name, a slash and a path, and each value is a Vector
 * holding exceptions or strings. hasMoreElements fetches ahead into m_current and sets
 * m_advancedPointer, so calling it repeatedly does not skip items. nextElement takes that fetched
 * item, or fetches one itself if none is waiting. A key whose list yields no exception gets one
 * EntryConditionsException built from the key.
 */
package com.bridelin.storageServer;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.EntryConditionsException;
import com.bridelin.storageServer.api.FileSystemEntryException;
import com.bridelin.storageServer.api.StorageServerException;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Vector;

public class RecursiveExceptionEnumeration implements Enumeration
	{

	/**
	*
	* Version String
	*/
	static { ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/RecursiveExceptionEnumeration.java#17 $"); }

	/**
	 *
	 * Constructor
	 */ 
	public RecursiveExceptionEnumeration(Hashtable p_errors, Context p_context)
		{
		m_errors = p_errors;
		m_hash = m_errors.keys();
		m_advancedPointer = false;
		m_context = p_context;
		}
	
	/**
	 *
	 * return True if it can still navigate through the hashtable,
	 * False otherwise
	 */
	public boolean hasMoreElements()
		{
		if(!m_advancedPointer)
			{
			try
				{
				m_current = findNextElement();
				}
			catch(StorageServerException l_ide)
				{
				// A lookup failure ends the enumeration instead of propagating, because
				// Enumeration methods cannot throw checked exceptions.
				m_current = null;
				}
			m_advancedPointer = true;
			}
		return (m_current != null);
		}
	
	/**
	 *
	 * return the next entry in the Hashtable if availabe. throws NoSuchElementException otherwise.
	 */
	public Object nextElement() 
		{
		if(!m_advancedPointer)
			{
			try
				{
				m_current = findNextElement();
				}
			catch(StorageServerException l_ide)
				{
				m_current = null;
				}
			}
		m_advancedPointer = false;
		if(m_current == null)
			{
			throw new NoSuchElementException();
			}
		return m_current;
		}
	
	/**
	 *
	 * returns next FileSystemEntryException..or null..FileSystemEntryException or StorageServerException otherwise..
	 */
	private FileSystemEntryException findNextElement() throws StorageServerException
		{
		// Moves to the next key only when the current list is used up. m_returnedAValue is reset
		// so the new key can still get a built exception.
		if(m_vec == null || !m_vec.hasMoreElements())
			{
			if(m_hash.hasMoreElements())
				{
				m_currentHashValue = (String)m_hash.nextElement();
				m_vec = ((Vector)m_errors.get(m_currentHashValue)).elements();
				m_returnedAValue = false;
				}
			else
				{
				m_vec = null;
				}
			}
		if(m_vec == null)
			{
			return null;
			}
		boolean l_done = false;
		Object l_o = "";
		while(m_vec.hasMoreElements() && !l_done)
			{
			l_o = m_vec.nextElement();
			if(l_o instanceof FileSystemEntryException)
				{
				l_done = true;
				m_returnedAValue = true;
				}
			}
		// l_o is a String when the list ran out without an exception, and also when the list was
		// empty and l_o kept its starting value.
		if(l_o instanceof String)
			{
			if(m_returnedAValue)
				{
				// This key already produced an exception and its list is now exhausted, so
				// recursing moves on to the next key, or returns null when no keys remain.
				return findNextElement();
				}
			else
				{
				// For the key "vs1/docs/a", the server name is "vs1" and the path keeps its slash,
				// "/docs/a".
				int l_slash = m_currentHashValue.indexOf("/");
				VirtualServer l_vs = VirtualServer.find(m_currentHashValue.substring(0,l_slash));
				return new EntryConditionsException(l_vs,m_currentHashValue.substring(l_slash),m_context);
				}
			}
		else
			{
			return (FileSystemEntryException)l_o;
			}
		}

	Enumeration m_hash = null;
	Enumeration m_vec = null;
	String m_currentHashValue;
	boolean m_returnedAValue;
	boolean m_advancedPointer;
	private Context m_context;
	FileSystemEntryException m_current;
	Hashtable m_errors;
	}
