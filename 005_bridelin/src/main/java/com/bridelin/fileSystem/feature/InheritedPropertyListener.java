package com.bridelin.fileSystem.feature;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.fileSystem.events.FileSystemEntryCreatedEventImpl;
import com.bridelin.fileSystem.events.FileSystemEntryEventImpl;
import com.bridelin.fileSystem.events.FileSystemEntryMovedEventImpl;
import com.bridelin.fileSystem.events.PolicyVetoEventException;
import com.bridelin.fileSystem.events.StorageServerEventListener;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemEvent;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.properties.api.Property;
import com.bridelin.storageServer.properties.api.PropertyDefinition;
import com.bridelin.storageServer.security.api.FileSystemAdminSecurityManager;
import com.bridelin.storageServer.security.api.FileSystemSecurityManager6;
import com.bridelin.util.XSSLog;

/**
*
* This listener defines the behaviour class to add or remove an inherited property from
* files or folders.
* 
* Subclasses provide the implementation details.
*
* <p>
*/
public abstract class InheritedPropertyListener implements StorageServerEventListener
	{
	static { ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/fileSystem/feature/InheritedPropertyListener.java#16 $"); }

	/**
	* default value for inherit prop
	*/
	public abstract String getDefaultValue();
	
	/**
	* property to inherit
	*/
	public abstract PropertyDefinition getPropertyDefintion(
		Context p_context
		) throws BridelinException;

	/**
	* default value for inherit write prop
	*/
	public abstract String getWriteDefaultValue();

	/**
	* property to inherit write
	*/
	public abstract PropertyDefinition getWritePropertyDefinition(
		Context p_context
		) throws BridelinException;

	/**
	* The type of events that interest us
	*/
	@SuppressWarnings("unchecked")
	public Class[] listensFor() { return m_listensFor; }

	/**
	* Copy the inherited properties from the parent onto the created or
	* moved entry, running with the admin security manager.
	*/
	@SuppressWarnings("unused")
	public void processEvent(
		Context p_context,
		FileSystemEvent p_event
		) throws Exception
		{
		// Switch to the admin security manager so inheritance is applied even when the caller
		// cannot normally write these properties.
		FileSystemEntry l_entry = null;
		
		// Saved first so the finally block can restore the caller's security manager whatever
		// happens.
		FileSystemSecurityManager6 l_secmgr = p_context.getContextFileSystemSecurityManager6();
		p_context.setFileSystemSecurityManager6(FileSystemAdminSecurityManager.getInstance());
		
		try
			{
			FileSystemEntryEventImpl l_event = (FileSystemEntryEventImpl)p_event;

			VirtualServer l_virtualServer = l_event.getVirtualServer();
			String l_parentName;

			// For a move the parent is taken from the destination name, since the entry now lives
			// there.
			if( l_event instanceof FileSystemEntryMovedEventImpl )
				{
				// prefer the temporary overwrite name, then fall back to the destination name
				if(((FileSystemEntryMovedEventImpl)l_event).getTemporaryOverwriteName() != null)
					l_entry = DirectoryEntry.find(l_virtualServer, ((FileSystemEntryMovedEventImpl)l_event).getTemporaryOverwriteName(), false, (ContextImpl)p_context );
				// Falls back to the destination name when there is no temporary overwrite name or
				// nothing was found under it.
				if(l_entry == null)
					l_entry = DirectoryEntry.find(l_virtualServer, ((FileSystemEntryMovedEventImpl)l_event).getToName(), false, (ContextImpl)p_context );
				
				l_parentName = FileSystemUtil.getParentFullName( ((FileSystemEntryMovedEventImpl)l_event).getToName() );
				}
			else
				{
				l_entry = DirectoryEntry.find(l_virtualServer, l_event.getFileSystemEntryName(), false, (ContextImpl)p_context );
				// The parent name stays null when the entry is missing; the throw below prevents
				// it being used.
				l_parentName = ( l_entry == null ) ? null : FileSystemUtil.getParentFullName( l_entry.getName() );
				}

			if ( l_entry == null )
				{
				throw new StorageServerException("InheritedPropertyListener:100 - Unable to find entry: " + l_event.getFileSystemEntryName(), p_context);
				}
	
			FileSystemEntry l_parent = DirectoryEntry.find(l_virtualServer, l_parentName, false, (ContextImpl)p_context );
			// An entry with no findable parent, such as a root, is vetoed rather than left without
			// inherited values.
			if( l_parent == null )
				{
				throw new PolicyVetoEventException("EVENT_VETO_INHERIT", p_event, p_context);
				}

			PropertyDefinition l_defProp = getPropertyDefintion(p_context);
			PropertyDefinition l_defWriteProp = getWritePropertyDefinition(p_context);

			Property l_propParent = null;
			Property l_propWriteParent = null;
			
			// Properties whose definition is absent are skipped, leaving the parent value null.
			if(l_defProp != null )
				l_propParent = l_parent.getProperty(l_defProp, true, p_context);
			if(l_defWriteProp != null )
				l_propWriteParent = l_parent.getProperty(l_defWriteProp, true, p_context);
		
			// Anything that is not a directory is cast to a file; another entry type would throw
			// ClassCastException.
			if( l_entry instanceof FileSystemDirectory )
				updateDirectory( (FileSystemDirectory)l_entry, l_propParent, l_defProp, l_propWriteParent, l_defWriteProp, l_event );
			else
				updateFile( (FileSystemFile)l_entry, l_event, l_propParent, l_defProp, l_propWriteParent, l_defWriteProp );
			}
		finally
			{
			// Restored in finally so an exception or veto never leaves the context running as
			// admin.
			p_context.setFileSystemSecurityManager6(l_secmgr);
			}
		}

	////////////////////////////////////////////////////////////////////////
		
	/**
	* Apply normal policy required to add or remove this property on a
	* directory
	*/
	protected void updateDirectory(
		FileSystemDirectory p_dirUpdate,
		Property p_propParent,
		PropertyDefinition p_defProp,
		Property p_propWriteParent,
		PropertyDefinition p_defWrite,
		FileSystemEntryEventImpl p_event
		) throws BridelinException
		{
		if( p_defProp != null )
			{
			// A parent without the property removes it from the child, so the child always mirrors
			// the parent.
			if( p_propParent != null )
				inheritPropertyFromParent(p_dirUpdate, p_propParent, getDefaultValue());
			else
				removeProperty(p_dirUpdate, p_defProp);
			}
		if( p_defWrite != null )
			{
			if( p_propWriteParent != null )
				inheritPropertyFromParent(p_dirUpdate, p_propWriteParent, getWriteDefaultValue());
			else
				removeProperty(p_dirUpdate, p_defWrite);
			}
		}
		
	/**
	* Apply normal policy required to add or remove this property on a
	* file
	*/
	protected void updateFile(
		FileSystemFile p_fileUpdate, 
		FileSystemEntryEventImpl p_event,
		Property p_propParent,
		PropertyDefinition p_defProp,
		Property p_propWriteParent,
		PropertyDefinition p_defWrite
		) throws BridelinException
		{
		if( p_defProp != null )
			{
			if( p_propParent != null )
				inheritPropertyFromParent(p_fileUpdate, p_propParent, getDefaultValue());
			else
				removeProperty(p_fileUpdate, p_defProp);
			}
		if( p_defWrite != null )
			{
			if( p_propWriteParent != null )
				inheritPropertyFromParent(p_fileUpdate, p_propWriteParent, getWriteDefaultValue());
			else
				removeProperty(p_fileUpdate, p_defWrite);
			}
		}

	/**
	* Make the property on the entry match the value set on the parent.
	* <p>
	* <li> if p_entry does not have the property defined, it is added
	*      using the value from the parent, but only if it is different
	*      than the 'default'.
	* <li> if p_entry has the property and the parent's value is the
	*      default, the property is removed from p_entry.
	* <li> otherwise the existing property is set to the parent's value.
	*/
	
	protected void inheritPropertyFromParent(
		FileSystemEntry p_entry, 
		Property p_parentProperty,
		String p_defaultValue
		) throws BridelinException
		{
		PropertyDefinition l_propDef = p_parentProperty.getPropertyDefinition();
		// Assumes the entry is a DirectoryEntry; other FileSystemEntry implementations would fail
		// the cast.
		Property l_prop = p_entry.getProperty(l_propDef, false, ((DirectoryEntry)p_entry).getContext() );

		String l_value = p_parentProperty.getValue();
		if(l_prop == null)
			{
			// The parent value is read without a null check, so a null value throws here. Example:
			// default "false", parent "true", child unset: child gets "true"; parent "false":
			// nothing added.
			if(!l_value.equals(p_defaultValue))
				{
				//Auto-extended inheritance will inherit the parent's property if it is set to a non-default value
				p_entry.addProperty(l_propDef, l_value, false, ((DirectoryEntry)p_entry).getContext() );
				}
			}
		else
			{
			// A child holding the default is stored as no property at all, keeping only
			// non-default values set.
			if( l_value.equals(p_defaultValue) )
				{
				removeProperty(p_entry, l_propDef);
				}
			else
				{
				l_prop.setPropertyValue(l_value, false, ((DirectoryEntry)p_entry).getContextImpl());
				}
			}

		if( XSSLog.m_bPropertyTrace )
			{
			XSSLog.log(8, "InheritedPropertyListener:202", "Set " + l_propDef + " to '" + l_value + "' on " + p_entry.getName());
			}
		}
		
	/**
	* Remove the property if it exists on the entry.
	*/
	protected void removeProperty(
		FileSystemEntry p_entry, 
		PropertyDefinition p_propDef
		) throws BridelinException
		{
		Property l_prop = null;
		
		// A null definition leaves l_prop null, so nothing is deleted.
		if( p_propDef != null )
			{
			l_prop = p_entry.getProperty(p_propDef, true, ((DirectoryEntry)p_entry).getContextImpl());
			}
		if( l_prop != null )
			{
			p_entry.deleteProperty(l_prop, false, ((DirectoryEntry)p_entry).getContextImpl());
			}
		}
		
	/**
	* Test the event to see of it was a move event with either a trash or restore
	* operation, as this is something entirely different then a move
	*/
	protected boolean isMoveEventDeleteToTrashOrRestoreFromTrash(
		FileSystemEvent p_event
		)
		{
		// Trash and restore moves are reported so subclasses can treat them differently from
		// ordinary moves.
		if( p_event instanceof com.bridelin.fileSystem.events.FileSystemEntryMovedEventImpl )
			{
			DirectoryEntry.TRASH_OP l_trashOp = ((FileSystemEntryMovedEventImpl)p_event).getTrashOp();
			
			return(
				l_trashOp == DirectoryEntry.TRASH_OP.TRASH ||
				l_trashOp == DirectoryEntry.TRASH_OP.RESTORE
				);
			}
		else
			{
			return( false );
			}
		}
	
	////////////////////////////////////////////////////////////////////////

	/**
	* List of exact classes we want this listener to be notified for.
	*/
	@SuppressWarnings("unchecked")
	private static final Class[] m_listensFor = new Class[]
		{
		FileSystemEntryCreatedEventImpl.class,
		FileSystemEntryMovedEventImpl.class
		};
	}
