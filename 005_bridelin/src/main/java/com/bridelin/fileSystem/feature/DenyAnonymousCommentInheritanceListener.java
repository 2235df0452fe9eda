/*
 * Keeps the anonymous-comment flag of a created or moved entry in step with its parent, using the
 * inherited-property steps of its base class. startRunning and stopRunning add and remove one
 * shared instance among the broker's immediate listeners under the class lock, so repeated calls
 * change nothing. Only the flag is inherited, because no write property is supplied.
 */
package com.bridelin.fileSystem.feature;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.events.EventSubQueue;
import com.bridelin.fileSystem.events.StorageServerEventBrokerImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.properties.api.PropertyDefinition;
import com.bridelin.storageServer.properties.api.PropertyDefinitionManager;

public class DenyAnonymousCommentInheritanceListener extends InheritedPropertyListener
	{
	static { ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/fileSystem/feature/DenyAnonymousCommentInheritanceListener.java#11 $"); }

	/**
	* Only one instance is allowed per process
	*/
	public static synchronized void startRunning() throws InternalException
		{
		// The null check makes a second start a no-op, so the listener is never registered twice.
		if( m_listenerInst == null )
			{
			m_listenerInst = new DenyAnonymousCommentInheritanceListener();
			StorageServerEventBrokerImpl.addImmedListener(m_listenerInst);
			}
		}

	/**
	* Only one instance is allowed per process
	*/
	public static synchronized void stopRunning()
		{
		if( m_listenerInst != null )
			{
			StorageServerEventBrokerImpl.removeImmedListener(m_listenerInst);
			// Clearing the field lets a later startRunning register a fresh instance.
			m_listenerInst = null;
			}
		}

	/**
	* default value for inherit prop
	*/
	public String getDefaultValue()
		{
		// With a null default no parent value equals it, so a parent's value is always added or
		// set on the entry rather than removed.
		return( null );
		}
	
	/**
	* property to inherit
	*/
	public PropertyDefinition getPropertyDefintion(
		Context p_context
		) throws BridelinException
		{
		return( PropertyDefinitionManager.findPropertyDefinition("http://www.bridelin.com/namespaces/StorageServer", "anonymous-comment-flag", p_context) );	
		}
			
	/**
	* default value for inherit write prop
	*/
	public String getWriteDefaultValue()
		{
		return( null );
		}

	/**
	* property to inherit write
	*/
	public PropertyDefinition getWritePropertyDefinition(
		Context p_context
		) throws BridelinException
		{
		// Returning null makes the base class skip the write property entirely.
		return( null );	
		}

	/**
	* implement the StorageServerEventListener interface
	*/
	public EventSubQueue getEventSubQueue()
		{
		return( null );
		}

	////////////////////////////////////////////////////////////////////////

	private static DenyAnonymousCommentInheritanceListener m_listenerInst = null;

	/**
	* avoid direct creation of instaneces
	*/
	private DenyAnonymousCommentInheritanceListener() { }
	}
