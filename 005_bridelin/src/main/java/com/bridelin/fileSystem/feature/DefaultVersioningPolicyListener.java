package com.bridelin.fileSystem.feature;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.fileSystem.events.EventSubQueue;
import com.bridelin.fileSystem.events.FileSystemEntryPropertyAddedEventImpl;
import com.bridelin.fileSystem.events.FileSystemEntryPropertyChangedEventImpl;
import com.bridelin.fileSystem.events.FileSystemEntryPropertyRemovedEventImpl;
import com.bridelin.fileSystem.events.PolicyVetoEventException;
import com.bridelin.fileSystem.events.StorageServerEventListener;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemEntryPropertyEvent;
import com.bridelin.storageServer.api.FileSystemEvent;
import com.bridelin.storageServer.api.VetoEventException;
import com.bridelin.storageServer.properties.api.Property;
import com.bridelin.storageServer.properties.api.PropertyDefinition;
import com.bridelin.storageServer.properties.api.PropertyDefinitionManager;
import com.bridelin.storageServer.properties.api.PropertyInfos;

/**
* This listener prevents from setting the default versioning property
* on locations where versioning operations are not allowed. The default
* versioning property is only allowed at locations that accept versioning
* operations.
* <p>
*/
public class DefaultVersioningPolicyListener implements StorageServerEventListener
	{
	static { ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/fileSystem/feature/DefaultVersioningPolicyListener.java#28 $"); }

	/**
	* The type of events that interest us
	*/
	@SuppressWarnings("unchecked")
	public Class[] listensFor() { return m_listensFor; }

	/**
	* Veto changes to the default versioning properties unless the caller is
	* an admin, or the entry allows them and the user may write the entry.
	*/
	@SuppressWarnings("unused")
	public void processEvent(
		Context p_context,
		FileSystemEvent p_event
		) throws Exception, VetoEventException
		{
		// Start prohibited so that any path not explicitly cleared below ends in a veto.
		boolean l_isActionProhibited = true;
	
		// The cast inside assumes only property added, changed or removed events arrive, as listed
		// in m_listensFor; any other event type would fail with a ClassCastException.
		Details l_d = configureEventDetails(p_context, p_event);
		
		// Both the default versioning property and its writeable flag are guarded, so a non-admin
		// cannot unlock versioning by first flipping the writeable flag.
		if( 
		    isDefaultVersioningProperty(l_d) || 
		    isDefaultVersioningWriteableProperty(l_d)
		    )
		    {
            // An admin security manager bypasses both checks; otherwise the entry must allow
            // default versioning and the user must have write access. The writeable check runs
            // first and short-circuits the entry lookup when it is false.
            if( 
                p_context.isAdminSecurityManager() || 
                (isDefaultVersioningWriteable(l_d) && isEntryWriteableByUser(l_d))
                )
                {
                l_isActionProhibited = false;
                }
		    }
		else
		    {
		    // Events for any other property pass through untouched.
		    l_isActionProhibited = false;
		    }
		
		if( l_isActionProhibited )
			{
			  // Throwing is the only way this listener refuses a change; returning normally lets
			  // the event proceed.
			  throw new PolicyVetoEventException("EVENT_VETO_VERSIONING", p_event, p_context);
			}
		}

	/**
	* implement the StorageServerEventListener interface
	*/
	public EventSubQueue getEventSubQueue()
		{
		// A null sub queue is returned for every event; no sub queue is supplied by this listener.
		return( null );
		}

	////////////////////////////////////////////////////////////////////////

	/**
	* we need to lump together a bunch of useful data items for
	* use throughout the rest of code.
	*/
	private Details configureEventDetails(Context p_context, FileSystemEvent p_event)
		{
		Details l_detail = new Details();
		l_detail.m_context = p_context;
		// Unchecked cast: valid only because listensFor restricts delivery to property events.
		l_detail.m_event = (com.bridelin.storageServer.api.FileSystemEntryPropertyEvent)p_event;
		l_detail.m_propertyName = l_detail.m_event.getPropertyName();
		l_detail.m_propertyNamespace = l_detail.m_event.getPropertyNamespace();
		return(l_detail);
		}

	/**
	* determine if this Property Event is for the 'default-versioning'
	* property
	*/
	private boolean isDefaultVersioningProperty(
		Details p_d
		)
		{
		// Both name and namespace must match; a property with the same name in another namespace
		// is ignored. A null name or namespace on the event would throw here.
		return(
			p_d.m_propertyName.equals(PropertyInfos.DEFAULT_VERSIONING.getPropertyName()) && 
			p_d.m_propertyNamespace.equals(PropertyInfos.DEFAULT_VERSIONING.getPropertyNamespaceName())
			);
		}
	
	/**
	* determine if this Property Event is for the 'default-versioning-writeable'
	* property
	*/
	private boolean isDefaultVersioningWriteableProperty(
		Details p_d
		)
		{
		return(
			p_d.m_propertyName.equals(PropertyInfos.DEFAULT_VERSIONING_WRITEABLE.getPropertyName()) && 
			p_d.m_propertyNamespace.equals(PropertyInfos.DEFAULT_VERSIONING_WRITEABLE.getPropertyNamespaceName())
			);
		}
	
	/**
	* Check to see if the 'default-versioning-writeable' property on this
	* event's 'entry' is the value 'true'. If the property definition or the
	* property does not exist, TRUE is returned.
	*/
	private boolean isDefaultVersioningWriteable(
		Details p_d
		) throws BridelinException
		{
		boolean l_isWriteable;
		
		// if we can't find the property definition, it is assumed to
		// be writeable.
		PropertyDefinition l_propDef = PropertyDefinitionManager.findPropertyDefinition(
			PropertyInfos.DEFAULT_VERSIONING_WRITEABLE.getPropertyNamespaceName(), 
			PropertyInfos.DEFAULT_VERSIONING_WRITEABLE.getPropertyName(),
			p_d.m_context);
		// A missing definition means the feature is not configured, so writes are allowed rather
		// than blocked.
		if( l_propDef == null )
			{
			l_isWriteable = true;
			}
		else
			{
			// Looks up the entry itself, not its parent, unlike VersioningPolicyListener which
			// reads the flag from the parent.
			DirectoryEntry l_entry = DirectoryEntry.find(p_d.m_event.getVirtualServer(),	p_d.m_event.getFileSystemEntryName(), 
					false,	(ContextImpl)p_d.m_context );

			// The lookup result is used without a null check, so an entry that cannot be found
			// raises a NullPointerException here.
			Property l_property = l_entry.getProperty(l_propDef, true, l_entry.getContext());
			if( l_property == null )
				{
				l_isWriteable = true;
				}
			else
				{
				// Only the exact, case-sensitive string "true" counts as writeable; "TRUE" or
				// "yes" yield false.
				l_isWriteable = l_property.getValue().equals("true");
				}
			}
			
		return( l_isWriteable );
		}

	/**
	* Check to see if the current Context is allowed write access to this
	* event's 'entry'
	*/
	private boolean isEntryWriteableByUser(
		Details p_d
		) throws BridelinException
		{
	    DirectoryEntry l_entry = DirectoryEntry.find(p_d.m_event.getVirtualServer(),	p_d.m_event.getFileSystemEntryName(), 
	    		false,	(ContextImpl)p_d.m_context );
		// The same entry is looked up again here rather than shared with
		// isDefaultVersioningWriteable.
		return( p_d.m_context.isEntryWriteable(l_entry) );
		}

	////////////////////////////////////////////////////////////////////////
	
	/**
	* quick struct to hold details on the instance of 
	* the event we are processing.
	*/
	private static class Details
		{
		public Context m_context;
		public FileSystemEntryPropertyEvent m_event;
		public String m_propertyName;
		public String m_propertyNamespace;
		}

	/**
	* List of exact classes we want this listener to be notified for.
	*/
	@SuppressWarnings("unchecked")
	private static final Class[] m_listensFor = new Class[]
		{
		FileSystemEntryPropertyAddedEventImpl.class,
		FileSystemEntryPropertyChangedEventImpl.class,
		FileSystemEntryPropertyRemovedEventImpl.class
		};
	
	}
