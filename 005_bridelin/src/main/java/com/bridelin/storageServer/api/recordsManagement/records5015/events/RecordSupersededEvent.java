package com.bridelin.storageServer.api.recordsManagement.records5015.events;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.properties.ShortStringArrayDeadProperty;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemEntryPropertyAddedEvent;
import com.bridelin.storageServer.api.FileSystemEntryPropertyAddedListener;
import com.bridelin.storageServer.api.FileSystemEntryPropertyChangedEvent;
import com.bridelin.storageServer.api.FileSystemEntryPropertyChangedListener;
import com.bridelin.storageServer.api.FileSystemEntryPropertyEvent;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.api.VetoEventException;
import com.bridelin.storageServer.api.classification.ClassificationManager;
import com.bridelin.storageServer.api.events.CustomEvent;
import com.bridelin.storageServer.api.recordsManagement.records5015.RecordsManager5015;
import com.bridelin.storageServer.migration.MigrationUtil;
import com.bridelin.storageServer.properties.api.Property;
import com.bridelin.storageServer.properties.api.PropertyDefinition;
import com.bridelin.storageServer.properties.api.PropertyDefinitionManager;

/**
 * This is raised whenever the XY_SUPERSEDING_RECORD property of a Record
 * is added or changed.
 */
public class RecordSupersededEvent extends CustomEvent
	implements FileSystemEntryPropertyAddedListener, FileSystemEntryPropertyChangedListener
{
	
	static {
		ClassVersionCache.addClass( "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/api/recordsManagement/records5015/events/RecordSupersededEvent.java#17 $" );
	}
	
	/** Name of the superseded Record. */
	private String m_supersededRecordName;
	/** Names of the superseding Records. */
	private String[] m_supersedingRecordNames;
	/** VirtualServer on which the superseded Record lives. */
	private VirtualServer m_virtualServer;

	public RecordSupersededEvent() {
		super();
	}
	
	/**
	 * Name of the superseded Record associated with this event.
	 */
	public String getSupersededRecordName() {
		return m_supersededRecordName;
	}
	
	/**
	 * Names of the superseding Records associated with this event.
	 * The returned array of names includes all the Records that supersede
	 * the associated Record.
	 */
	public String[] getSupersedingRecordNames() {
		return m_supersedingRecordNames;
	}
	
	/**
	 * VirtualServer on which the superseded Record associated with this event lives.
	 */
	public VirtualServer getVirtualServer() {
		return m_virtualServer;
	}
	
	public Class getListenerBaseType()
	{
		return RecordSupersededEventListener.class;
	}
	
	/**
	 * If the added property is an XY_SUPERSEDING_RECORD and it is
	 * applied to an entry in the Record area, raise this event.
	 */
	public void fileSystemEntryPropertyAdded(Context p_context, FileSystemEntryPropertyAddedEvent p_event)
		throws Exception, VetoEventException
	{
		raiseIfRelevant(p_context,p_event);
	}
	
	/**
	 * If the changed property is an XY_SUPERSEDING_RECORD and it is
	 * applied to an entry in the Record area, raise this event.
	 */
	public void fileSystemEntryPropertyChanged(Context p_context, FileSystemEntryPropertyChangedEvent p_event)
		throws Exception, VetoEventException
	{
		raiseIfRelevant(p_context,p_event);
	}
	
	private void raiseIfRelevant(Context p_context, FileSystemEntryPropertyEvent p_event)
		throws Exception, VetoEventException
	{
		// Property writes made by an import transaction never raise this event.
		if ( MigrationUtil.isImportTransaction(p_context) ) {
			return;
		}
		
		VirtualServer l_virtualServer = p_event.getVirtualServer();
		// Both the name and the namespace must match, so an XY_SUPERSEDING_RECORD property in
		// another namespace is ignored.
		if ( p_event.getPropertyName().equals("XY_SUPERSEDING_RECORD") &&
				p_event.getPropertyNamespace().equals(ClassificationManager.
					getDocumentClassPropertyNamespace(l_virtualServer)) ) {
			String l_entryName = p_event.getFileSystemEntryName();
			// Cheap path test first: only entries under the records management root directory go
			// on to the lookup and record check.
			if ( FileSystemUtil.getTopLevelDirectory(l_entryName).equals(
					RecordsManager5015.getRMRootDirectory(l_virtualServer)) ) {
				FileSystemEntry l_entry = FileSystem.findEntry(l_virtualServer, l_entryName, false, p_context);
				// Directories and non-record files are skipped even inside the records area.
				if ( (l_entry instanceof FileSystemFile) &&
						RecordsManager5015.isRecord((FileSystemFile)l_entry,p_context) ) {
					// Fields are set before raiseEvent so listeners read this event's values
					// through the getters.
					m_supersededRecordName = l_entryName;
					m_virtualServer = l_virtualServer;
					 
					PropertyDefinition l_propDef = PropertyDefinitionManager.findPropertyDefinition(
							p_event.getPropertyNamespace(),p_event.getPropertyName(),p_context);
					// If the definition is missing, or the property is not a string array,
					// m_supersedingRecordNames is left as it was, so it may be null or hold names
					// from an earlier event on this instance; the event is raised in either case.
					Property l_sprop = null;
					if ( l_propDef != null ) {
						// The property is read back from the entry so listeners get the complete
						// list of superseding names, not just the change.
						l_sprop = l_entry.getProperty(l_propDef,false,p_context);
						if ( (l_sprop != null) && (l_sprop instanceof ShortStringArrayDeadProperty) ) {
							m_supersedingRecordNames =
								((ShortStringArrayDeadProperty)l_sprop).getStringValues();
						}
					}
					raiseEvent(p_context);
				}
			}
		}
	}
	
}
