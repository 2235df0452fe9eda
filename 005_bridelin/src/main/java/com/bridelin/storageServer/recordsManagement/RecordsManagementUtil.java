package com.bridelin.storageServer.recordsManagement;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.NetworkAddress;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.fileSystem.events.StorageServerEventBrokerImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.api.StorageServerEventBroker;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.classification.ClassificationManager;
import com.bridelin.storageServer.api.classification.DocumentClass;
import com.bridelin.storageServer.api.recordsManagement.RecordsManagementPolicyListener;
import com.bridelin.storageServer.api.recordsManagement.disposition.DispositionManager;
import com.bridelin.storageServer.api.recordsManagement.disposition.DispositionRuleAssignedEvent;
import com.bridelin.storageServer.api.recordsManagement.disposition.DispositionRuleCreatedEvent;
import com.bridelin.storageServer.api.recordsManagement.disposition.DispositionRuleModifiedEvent;
import com.bridelin.storageServer.api.recordsManagement.disposition.DispositionScheduleAssignedEvent;
import com.bridelin.storageServer.api.recordsManagement.disposition.DispositionScheduleCascadeEvent;
import com.bridelin.storageServer.api.recordsManagement.disposition.RetentionPhaseCreatedEvent;
import com.bridelin.storageServer.api.recordsManagement.disposition.RetentionPhaseModifiedEvent;
import com.bridelin.storageServer.api.recordsManagement.disposition.states.CutoffState;
import com.bridelin.storageServer.api.recordsManagement.disposition.states.State;
import com.bridelin.storageServer.api.recordsManagement.records5015.RecordsManager5015;
import com.bridelin.storageServer.api.recordsManagement.records5015.events.RecordCreatedEvent;
import com.bridelin.storageServer.api.recordsManagement.records5015.events.RecordFolderCreatedEvent;
import com.bridelin.storageServer.api.recordsManagement.records5015.events.RecordSupersededEvent;
import com.bridelin.storageServer.api.webApplication.ContextConfigData;
import com.bridelin.storageServer.api.webApplication.WebApplicationManager;
import com.bridelin.storageServer.api.webApplication.WebApplicationModule;
import com.bridelin.storageServer.migration.MigrationUtil;
import com.bridelin.storageServer.properties.api.BooleanProperty;
import com.bridelin.storageServer.properties.api.Property;
import com.bridelin.storageServer.properties.api.PropertyDefinition;
import com.bridelin.storageServer.properties.api.PropertyDefinitionManager;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ServletUtil;

import java.util.HashMap;
import java.util.Map;

public class RecordsManagementUtil
{
	/**
	 * A String property that contains the fully qualified class name of the RecordsManagementPolicyListener to register.
	 * Placed at the VirtualServer level.
	 * 
	 */
	public static final String RECORDS_MANAGEMENT_POLICY_LISTENER_PARAM = "XY_RECORDS_MANAGEMENT_POLICY_LISTENER_PARAM";
	private static boolean m_commonPolicyRegistered = false;
	private static String IS_IMPORT_TRANSACTION = "isImportTransaction";
	
    /**
     * Records Management Policy Listeners to Register for virtual server. Includes common listeners.
     */
    public static void registerPolicyListeners() throws InternalException
    {
    	//module can have many virtual server, each may have listener parameter pointing to same or different policy listener implementation.
    	Map<String, RecordsManagementPolicyListener> l_listeners=new HashMap<String, RecordsManagementPolicyListener>();
    	
    	VirtualServer[] l_virtualServers=VirtualServer.findVirtualServers();
    	String l_paramValue=null;
    	RecordsManagementPolicyListener l_rmpl=null;
    	
    	for(int i=0; i<l_virtualServers.length; i++)
    	{
    		l_paramValue=l_virtualServers[i].getVirtualServerParameter(RECORDS_MANAGEMENT_POLICY_LISTENER_PARAM);
    		
    		if(l_paramValue!=null && !l_paramValue.equals(""))
    		{
    			l_rmpl=l_listeners.get(l_paramValue);
    			
    			if(l_rmpl==null)
    			{
    				//create new listener registered it, and put into Listeners list
    				try 
    				{
    					// The class must have a public no-argument constructor; any failure here
    					// (missing class, wrong type, constructor error) is logged and the loop
    					// moves on to the next virtual server, so one bad parameter does not stop
    					// the others.
    					l_rmpl=(RecordsManagementPolicyListener)Class.forName(l_paramValue).newInstance();
    					// The instance is cached before registration, so a failure inside
    					// registerPolicyListener still leaves it in the map and later servers
    					// naming the same class will not retry it.
    					l_listeners.put(l_paramValue, l_rmpl);
    					registerPolicyListener(l_rmpl);
    				} 
    				catch(Exception l_e) 
    				{
    					XSSLog.logException(37,"RecordsManagementPolicyListener:61 Error Registering Listener " + l_paramValue,l_e);
    				}
    			}
    		}
    	}
    	
    	// Runs even when no virtual server names a listener, so the common listeners are always
    	// registered.
    	registerCommonPolicyListeners();
    }
    
    /**
     * All common records management policy listeners that aren't dependant on virtual server parameter should be registered here.
     */
    public static void registerCommonPolicyListeners() throws InternalException
    {
    	// The static flag makes repeated calls register the superseded-record listener only once
    	// per class loader; it is not synchronized, so concurrent first calls could each register
    	// it.
    	if(!m_commonPolicyRegistered)
    	{
    		StorageServerEventBrokerImpl.addSyncListener(new RecordSupersededEvent());
        	m_commonPolicyRegistered=true;
    	}
    }
    
    /**
     * Records Management Policy Listeners to Register.
     */
    public static void registerPolicyListener(RecordsManagementPolicyListener p_rmpl) throws InternalException
    {
    	// Register RecordsManagementPolicyListener
		StorageServerEventBrokerImpl.addSyncListener(p_rmpl);
				
		// register Custom Event Listeners
		StorageServerEventBroker.addCustomEventListener(p_rmpl,DispositionScheduleAssignedEvent.class,2);
		// The third argument differs per event class (2 for assigned and created events, 1 for
		// cascade, modified and record events); keep each pairing when adding or moving a
		// registration.
		StorageServerEventBroker.addCustomEventListener(p_rmpl,DispositionScheduleCascadeEvent.class,1);
		
		StorageServerEventBroker.addCustomEventListener(p_rmpl,DispositionRuleAssignedEvent.class,2);
		StorageServerEventBroker.addCustomEventListener(p_rmpl,DispositionRuleCreatedEvent.class,2);
		StorageServerEventBroker.addCustomEventListener(p_rmpl,DispositionRuleModifiedEvent.class,1);
	
		StorageServerEventBroker.addCustomEventListener(p_rmpl,RetentionPhaseCreatedEvent.class,2);
		StorageServerEventBroker.addCustomEventListener(p_rmpl,RetentionPhaseModifiedEvent.class,1);

		StorageServerEventBroker.addCustomEventListener(p_rmpl,RecordCreatedEvent.class,1);
		StorageServerEventBroker.addCustomEventListener(p_rmpl,RecordFolderCreatedEvent.class,1);
		StorageServerEventBroker.addCustomEventListener(p_rmpl,RecordSupersededEvent.class,1);
    }
    
    /**
     * Get the first record category directory in the entry's ancestor tree.
     */
    public static FileSystemDirectory getRecordCategory(FileSystemEntry p_fsEntry, Context p_context) throws BridelinException
    {
    	DocumentClass l_docCategory = RecordsManager5015.getRecordCategoryDocumentClass(p_fsEntry.getVirtualServer(), p_context);
    	// Without a record category class on this virtual server no ancestor can match, so this is
    	// treated as an error rather than returning null.
    	if (l_docCategory == null)
    	{
    		throw new StorageServerException("RecordsManagementUril:107 - Attempted to find record category when none exists.", p_context);
    	}
    	
    	FileSystemEntry l_fsEntryCur = p_fsEntry;
    	// Walks upward by path, checking the entry itself first; a direct child of "/" is the last
    	// entry checked, and the root directory itself is never tested.
    	while (l_fsEntryCur != null)
    	{
    		if (l_docCategory.equals(l_fsEntryCur.getDocumentClass()))
    		{
    			// Assumes any entry with the record category class is a directory; a file carrying
    			// that class would fail this cast.
    			return (FileSystemDirectory)l_fsEntryCur;
    		}
    		
    		String l_strEntryName = l_fsEntryCur.getName();
    		String l_strParentName = FileSystemUtil.getParentFullName(l_strEntryName);
    		if ("/".equals(l_strParentName))
    		{
    			l_fsEntryCur = null;
    		}
    		else
    		{
    			// If an ancestor cannot be found the lookup may return null, which ends the walk
    			// and yields null.
    			l_fsEntryCur = FileSystem.findEntry(l_fsEntryCur.getVirtualServer(), l_strParentName, false, p_context);
    		}
    	}
    	// Reached when no entry up to the top level carries the record category class.
    	return null;
    }

    /**
     * Get RecordsManagementObjectType constant for entry
     */
    public static String getRMObjectType(FileSystemEntry p_entry) throws BridelinException
    {
    	// Checks run in a fixed order, so a directory that is the file plan root reports
    	// "FILE_PLAN" even if it also matches a category, folder or series test.
    	if (p_entry instanceof FileSystemFile)
    	{
	    	// The cast to DirectoryEntry assumes every entry passed in is that implementation; the
	    	// entry's own context is used, not a caller's.
	    	if (RecordsManager5015.isRecord((FileSystemFile)p_entry, ((DirectoryEntry)p_entry).getContext()))
	    	{
	    		return "RECORD";
	    	}
    	}
    	else if (p_entry instanceof FileSystemDirectory)
    	{
    		String l_rmRoot = RecordsManager5015.getRMRootDirectory(p_entry.getVirtualServer());
    		if ((l_rmRoot != null) && l_rmRoot.equals(p_entry.getName()))
    		{
    			return "FILE_PLAN";
    		}
    		if (RecordsManager5015.isRecordCategory((FileSystemDirectory)p_entry, ((DirectoryEntry)p_entry).getContext()))
    		{
    			return "RECORD_CATEGORY";
    		}
    		if (RecordsManager5015.isRecordFolder((FileSystemDirectory)p_entry, ((DirectoryEntry)p_entry).getContext()))
    		{
    			return "RECORD_FOLDER";
    		}
    		if (RecordsManager5015.isSeries((FileSystemDirectory)p_entry))
    		{
    			return "SERIES";
    		}
    	}
    	// An empty string, not null, means the entry has no records management role, including
    	// files that are not records.
    	return "";
    }

    /**
     * Marks the context as being associated with a migration job.
     * 
     * @param p_context
     */
    public static void setImportTransaction(Context p_context)
    {
    	// Stored under the "isImportTransaction" key of the transaction data; the cutoff and
    	// closed checks below consult MigrationUtil, which is expected to read this marker.
    	p_context.getTransactionalData().put(IS_IMPORT_TRANSACTION, "true");
    }

    /**
     * Check if create record is enabled for record folder
     */
    public static boolean isCreateRecordEnabledInFolder(FileSystemDirectory p_recordFolder, Context p_context) throws BridelinException
    {
    	// A folder accepts new records only when it is neither cut off nor closed; during an
    	// import transaction both checks report false, so creation is always allowed.
    	return !isFolderCutoff(p_recordFolder, p_context) && !isFolderClosed(p_recordFolder, p_context);
    }

    /**
     * Check if record folder is cutoff.
     */
    public static boolean isFolderCutoff(FileSystemDirectory p_recordFolder, Context p_context) throws BridelinException
	{
		if (!MigrationUtil.isImportTransaction(p_context))
	    {
	    	boolean l_cutoff=false;
	    	State[] l_states=DispositionManager.getStates(p_recordFolder, p_context);

	    	// A null state list is treated as no states, so the folder counts as not cut off.
	    	if (l_states == null)
	    	{
	    		l_states = new State[0];
	    	}
	    	
	    	// Stops at the first CutoffState; any one such state marks the folder as cut off.
	    	for(int i=0; i<l_states.length && !l_cutoff; i++)
	    	{
	    		if(l_states[i] instanceof CutoffState)
	    			l_cutoff=true;
	    	}
	        	    	
			return l_cutoff;
	    }
	    else
	    {
	    	return false;
	    }
	}

    /**
     * Check if record folders has been closed
     */
    public static boolean isFolderClosed(FileSystemDirectory p_recordFolder, Context p_context) throws BridelinException
	{
		if (!MigrationUtil.isImportTransaction(p_context))
	    {
			boolean l_folderClosed=false;
			
			PropertyDefinition l_closedPropDef=PropertyDefinitionManager.findPropertyDefinition(ClassificationManager.getDocumentClassPropertyNamespace(p_recordFolder.getVirtualServer()), "XY_CLOSED_TO_FUTURE_ADDITIONS", p_context);
				
			// If the closed property is not defined, or the folder has no value or a non-boolean
			// value, the folder counts as open.
			if(l_closedPropDef!=null)
			{
				Property l_prop=p_recordFolder.getProperty(l_closedPropDef, false, p_context);
				
				if(l_prop!=null && l_prop instanceof BooleanProperty)
					l_folderClosed=((BooleanProperty)l_prop).getBooleanValue();
			}
			
			return l_folderClosed;
	    }
		else
		{
			return false;
		}
	}

    /**
     * Check if entry is a record
     */
    public static boolean isRecord(FileSystemEntry p_entry) throws BridelinException
    {
    	if (p_entry instanceof FileSystemFile)
    	{
	    	// Only files can be records; directories and other entries always return false.
	    	return RecordsManager5015.isRecord((FileSystemFile)p_entry, ((DirectoryEntry)p_entry).getContext());
    	}
    	return false;
    }
	/**
	 * Checks if this entry represents a physical record.
	 * @return Returns 'true' if this entry represents a physical record, otherwise this method returns 'false'.
	 */
    public static boolean isPhysicalRecord(FileSystemEntry p_entry) throws BridelinException
    {
    	if (p_entry instanceof FileSystemFile)
    	{
    		return RecordsManager5015.isPhysicalRecord((FileSystemFile)p_entry, ((DirectoryEntry)p_entry).getContext());
    	}
    	return false;
    }

	/**
	 * Checks if this entry represents an e-mail record (not physical record).
	 * @return Returns 'true' if this entry represents an e-mail record (not physical record), otherwise this method returns 'false'.
	 */
    public static boolean isEmailRecord(FileSystemEntry p_entry) throws BridelinException
    {
    	if (p_entry instanceof FileSystemFile)
    	{
	    	return RecordsManager5015.isEmailRecord((FileSystemFile)p_entry, ((DirectoryEntry)p_entry).getContext());
	    }
	    return false;
    }

    /**
     * Check if entry is a record folder
     */
    public static boolean isRecordFolder(FileSystemEntry p_entry) throws BridelinException
    {
    	if (p_entry instanceof FileSystemDirectory)
    	{
	    	return RecordsManager5015.isRecordFolder((FileSystemDirectory)p_entry, ((DirectoryEntry)p_entry).getContext());
	    }
	    return false;
    }

    /**
     * Check if entry is a record category
     */
    public static boolean isRecordCategory(FileSystemEntry p_entry) throws BridelinException
    {
    	if (p_entry instanceof FileSystemDirectory)
    	{
	    	return RecordsManager5015.isRecordCategory((FileSystemDirectory)p_entry, ((DirectoryEntry)p_entry).getContext());
	    }
	    return false;
    }

    /**
     * Check if entry is a series
     */
    public static boolean isSeries(FileSystemEntry p_entry) throws BridelinException
    {
    	if (p_entry instanceof FileSystemDirectory)
    	{
	    	return RecordsManager5015.isSeries((FileSystemDirectory)p_entry);
	    }
	    return false;
    }

    /**
     * Determines if the entry is stored beneath the file plan root directory tree.</br>
     * 
     * @param p_entry the entry to operate on
     * @return true if the entry is under the file plan root, false otherwise
     * @throws BridelinException 
     */
    public static boolean isInRMSpace(FileSystemEntry p_entry) throws BridelinException
    {
    	if(p_entry==null)
    		return false;
    	
    	return isInRMSpace(p_entry.getName(), p_entry.getVirtualServer());
    }
    
    /**
     * Determines if the entry is stored beneath the file plan root directory tree.</br>
     * This variant takes the entry path as a string.
     * 
     * @param p_path the FileSystemEntry path
     * @param p_vServer VirtualServer object to operate on 
     * @return true if the entry.path is under the file plan root, false otherwise
     * @throws BridelinException 
     */
    public static boolean isInRMSpace(String p_path, VirtualServer p_vServer) throws BridelinException
    {
    	if(p_path==null || "".equals(p_path))
    		return false;
    	// Compares only the first path segment with the file plan root; e.g. "/FilePlan/a/b" has
    	// top-level directory "FilePlan". If the root is null, equals returns false.
    	return FileSystemUtil.getTopLevelDirectory(p_path)
    		.equals(RecordsManager5015.getRMRootDirectory(p_vServer));
    }

    /**
     * Determines the nearest parent directory that is a RecordFolder or RecordCategory.
     * Assumptions: The entry has a record management context.
     */
    public static FileSystemDirectory getNearestRecordContainer(String p_entryPath, VirtualServer p_vServer, Context p_context) throws BridelinException
    {
    	// Recurses one level up per call, testing only ancestors, never the entry itself; returns
    	// null once the parent is "/" or for an empty path.
    	if(p_entryPath==null || "".equals(p_entryPath))
    		return null;
    	
    	String l_parentName = FileSystemUtil.getParentFullName(p_entryPath);
    	if (l_parentName.equals("/"))
		{
			return null;
		}
    	
    	FileSystemEntry l_parentEntry=FileSystem.findEntry(p_vServer, l_parentName, false, p_context);
		
		// A missing parent (null) fails both instanceof checks, so the search simply continues
		// with the next level up.
		if(isRecordCategory(l_parentEntry) || isRecordFolder(l_parentEntry))
			return (FileSystemDirectory)l_parentEntry;
		else
			return getNearestRecordContainer(l_parentName, p_vServer, p_context);
    }
   
    /**
     * Find the title property definition.  If not found, automatically create this property definition.
     * 
     */
	public static PropertyDefinition getTitlePropDef(Context p_context) throws BridelinException
    {
    	final String TITLE_PROPERTY="XY_TITLE";
    	
        PropertyDefinition l_titlePropDef=PropertyDefinitionManager.findPropertyDefinition("http://www.bridelin.com/namespaces/custom/", TITLE_PROPERTY, p_context);
        // Created on first use if missing, so callers always receive a definition unless creation
        // itself throws.
        if (l_titlePropDef == null)
        {
       		l_titlePropDef=PropertyDefinitionManager.createPropertyDefinition("http://www.bridelin.com/namespaces/custom/", TITLE_PROPERTY, 1, false,false,false,true,true,false,null,p_context);
        }
        return l_titlePropDef;
    }
    
    /**
     * Find the title rename property definition.  If not found, automatically create this property definition.  This is the property that should
     * be used to rename records
     */
	public static PropertyDefinition getTitleRenamePropDef(Context p_context) throws BridelinException
    {
    	final String TITLE_PROPERTY_RENAME="XY_TITLE_RENAME";
    	
        PropertyDefinition l_titleRenamePropDef=PropertyDefinitionManager.findPropertyDefinition("http://www.bridelin.com/namespaces/custom/", TITLE_PROPERTY_RENAME, p_context);
        if (l_titleRenamePropDef == null)
        {
        	// Uses the same creation arguments as the XY_TITLE definition; keep the two in step.
        	l_titleRenamePropDef=PropertyDefinitionManager.createPropertyDefinition("http://www.bridelin.com/namespaces/custom/", TITLE_PROPERTY_RENAME, 1, false,false,false,true,true,false,null,p_context);
        }
        return l_titleRenamePropDef;
    }
    
    /**
     * Build a file url for record management entries from the FileSystemEntry object and Context
     * 
     */

    public static String getEntryUrl(FileSystemEntry p_entry, Context p_context) throws BridelinException
    {
    	//get the primary network address for the virtual server or the first returned network address
    	NetworkAddress[] l_nas=p_entry.getVirtualServer().findAllNetworkAddresses();
    	NetworkAddress l_na=null;
    	if(l_nas != null)
    	{
    		for(int i=0; i<l_nas.length; i++)
    		{
    			// Prefers the primary network address; otherwise falls back to the first one
    			// listed, and to none when the list is null or empty.
    			if(l_nas[i].isPrimary(p_context))
    			{
    				l_na=l_nas[i];
    				break;
    			}
    		}
    		
    		if(l_na==null && l_nas.length>0)
    		{
    			l_na=l_nas[0];
    		}
    	}
    	
    	ContextConfigData l_config=p_context.getContextConfigData();
    	WebApplicationModule l_app=WebApplicationManager.getWebApplicationModuleFromContextConfig(l_config);
    	StringBuffer l_server=new StringBuffer();
    	//we may not have a NetworkAddress record if the system admin hasn't created it.
    	if(l_na != null)
    	{
	    	// protocol 1 is https
	    	if(l_na.getProtocol()==1)
	    		l_server.append("https://");
	    	else
	    		l_server.append("http://");
	    			
	    	l_server.append(l_na.getHost());
	    	
	    	int l_port=l_na.getPort();
	    	// Ports 80 and 443 are omitted from the URL whichever protocol is used, so https on
	    	// port 80 or http on 443 also drop the port.
	    	if(l_port != 80 && l_port!=443)
	    	{
	    		l_server.append(":");
	    		l_server.append(l_port);
	    	}
    	}
    	else
    	{
    		l_server.append("http://");
    	}
    	
    	l_server.append(l_app.getWebdavServletOutPrefix());
    	// The entry path is made HTTP-safe before being appended, e.g. so spaces in names do not
    	// break the URL.
    	l_server.append(ServletUtil.string2HttpSafe(p_entry.getName()));
    	
    	return l_server.toString();
    }

    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/recordsManagement/RecordsManagementUtil.java#38 $");
    }

}
