package com.bridelin.fileSystem.feature;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.Xml;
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
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.api.VetoEventException;
import com.bridelin.storageServer.properties.api.Property;
import com.bridelin.storageServer.properties.api.PropertyDefinition;
import com.bridelin.storageServer.properties.api.PropertyDefinitionManager;
import com.bridelin.storageServer.properties.api.PropertyInfos;
import com.bridelin.webdav.properties.VersioningProperty;

/**
* This listener vetoes changes to the versioning property unless the
* caller is an admin, or versioning is writeable on the parent and the
* user may write the entry.
*/
public class VersioningPolicyListener implements StorageServerEventListener
	{
	static { ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/fileSystem/feature/VersioningPolicyListener.java#28 $"); }

	/**
	* The type of events that interest us
	*/
	@SuppressWarnings("unchecked")
	public Class[] listensFor() { return m_listensFor; }

	/**
	 * Veto the event with a 403 if the versioning property may not be changed.
	 */
	@SuppressWarnings("unused")
	public void processEvent(
			Context p_context,
			FileSystemEvent p_event
			) throws Exception, VetoEventException
			{
			// Start prohibited so only the explicit allow paths below let the change through.
			boolean l_isActionProhibited = true;

			// The cast inside relies on listensFor delivering only property events.
			Details l_d = configureEventDetails(p_context, p_event);

			if( isVersioningProperty(l_d) )
				{
				// Admins bypass the checks; others need versioning writeable on the parent and
				// write access to the entry itself.
				if(p_context.isAdminSecurityManager() ||
						(isVersioningWriteable(l_d) && isEntryWriteableByUser(l_d))
				)
					{
						l_isActionProhibited = false;
					}
				}
			else
				{
				l_isActionProhibited = false;
				}

			if( l_isActionProhibited )
				{
					// The veto carries status 403 and a DAV cannot-version-control element for the
					// client.
					throw new PolicyVetoEventException("EVENT_VETO_VERSIONING", p_event, 403,
							Xml.DavElement("cannot-version-control"), 5, p_context);
				}
			}

	/**
	* implement the StorageServerEventListener interface
	*/
	public EventSubQueue getEventSubQueue()
		{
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
		l_detail.m_event = (com.bridelin.storageServer.api.FileSystemEntryPropertyEvent)p_event;
		l_detail.m_propertyName = l_detail.m_event.getPropertyName();
		l_detail.m_propertyNamespace = l_detail.m_event.getPropertyNamespace();
		return(l_detail);
		}

	/**
	* determine if this Property Event is for the versioning property
	*/
	private boolean isVersioningProperty(
			Details p_d
			)
			{
			return(
					p_d.m_propertyName.equals(VersioningProperty.VERSIONING.getPropertyName()) &&
					p_d.m_propertyNamespace.equals(VersioningProperty.VERSIONING.getPropertyNamespaceName())
			);
			}

	/**
	* Check the 'default-versioning-writeable' property on the parent of this
	* event's 'entry'. If the property definition or the property does not
	* exist, TRUE is returned.
	*/
	private boolean isVersioningWriteable(
			Details p_d
			) throws BridelinException
			{
			boolean l_isWriteable = true;

			// get parent directory
			VirtualServer l_virtualServer = p_d.m_event.getVirtualServer();
			// The writeable flag is read from the parent, so a folder's setting governs versioning
			// of its children.
			String l_parentName = FileSystemUtil.getParentFullName( p_d.m_event.getFileSystemEntryName() );
			
			// The parent is used below without a null check; if it cannot be found and a
			// definition exists, getProperty throws NullPointerException.
			DirectoryEntry l_parent = DirectoryEntry.find(l_virtualServer, l_parentName, false, (ContextImpl)p_d.m_context);

			PropertyDefinition l_propDef = PropertyDefinitionManager.findPropertyDefinition(
				PropertyInfos.DEFAULT_VERSIONING_WRITEABLE.getPropertyNamespaceName(), 
				PropertyInfos.DEFAULT_VERSIONING_WRITEABLE.getPropertyName(),
				p_d.m_context
				);

			// A missing definition means no restriction is configured, so versioning stays
			// writeable.
			if( l_propDef == null )
				{
				l_isWriteable = true;
				}
			else
				{
				Property l_property = l_parent.getProperty(l_propDef, true, l_parent.getContext());
				if( l_property == null )
					{
					l_isWriteable = true;
					}
				else
					{
					// Only the exact string "true" enables writing; any other value, including
					// "TRUE", blocks it.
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
				// A fresh lookup of the entry is passed to isEntryWriteable; its behaviour for a
				// missing entry is decided there.
				DirectoryEntry l_entry = DirectoryEntry.find(p_d.m_event.getVirtualServer(),	p_d.m_event.getFileSystemEntryName(), 
						false,	(ContextImpl)p_d.m_context );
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
