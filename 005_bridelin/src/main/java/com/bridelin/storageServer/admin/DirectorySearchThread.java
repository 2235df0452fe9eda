/*
 * Applies one bulk change to a root directory and the entries beneath it: queued property changes,
 * an owner change, or a rewrite of the trashcan path. A caller first calls
 * directorySearchThreadSet, then one of the add methods to pick the operation, then runOperation.
 * runOperation checks that setup happened, holds a class-wide flag so that only one run can be in
 * progress across all instances, and dispatches on m_operation. Property and owner changes find
 * their targets with DASL queries built as XML by createXMLSearchStatement, and they commit after
 * each changed entry. The trashcan rewrite walks the directory tree recursively instead, and a
 * failed run rolls the context back.
 */
package com.bridelin.storageServer.admin;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.properties.DeadPropertyDefinition;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.storageServer.api.recordsManagement.records5015.RecordsManager5015;
import com.bridelin.storageServer.properties.api.Property;
import com.bridelin.storageServer.properties.api.PropertyDefinition;
import com.bridelin.storageServer.properties.api.PropertyDefinitionManager;
import com.bridelin.storageServer.properties.api.PropertyInfos;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ServletUtil;
import com.bridelin.webdav.dasl.api.DaslResultSet;
import com.bridelin.webdav.dasl.api.DaslStatement;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;

/**
 * A class to traverse all the directories under a root directory
 * and change a property
 */
 public class DirectorySearchThread
{
	// Depth of folders that need to be worked up-on
	public static final int DEPTH_0 = 0;
	/**
	 * The traversals test only for DEPTH_0; DEPTH_1 and DEPTH_INFINITY both lead to the whole
	 * subtree being processed, because the generated query always asks for infinite depth.
	 */
	public static final int DEPTH_1 = 1;
	public static final int DEPTH_INFINITY = 2;
	/**
	 * These select which where-clause createXMLSearchStatement builds; they share numeric values
	 * with the depth constants but are a separate set.
	 */
	public static final int ACTS_ON_FILE = 0;
	public static final int ACTS_ON_DIR = 1;
	public static final int CHANGE_OWNER = 2;

	/**
	 * Does nothing; all state comes from directorySearchThreadSet and the add methods.
	 */
	public DirectorySearchThread() throws BridelinException
	{
	}

	/**
	 * This method should be called before <code>runOperation</code> can be used.
	 * @param p_rootDirectory the root directory
	 * @param p_depth depth of folders that need to be worked upon. Could be DEPTH_0, DEPTH_INFINITY or DEPTH_1
	 * @param p_context Bridelin Context
	 * @throws BridelinException
	 */
	public void directorySearchThreadSet(FileSystemEntry p_rootDirectory, int p_depth, Context p_context) throws BridelinException
	{
		// m_context must be stored first because getRootDirectory looks the root up by id through
		// this context, and it also needs m_rootEntryId from the next line.
		m_context = p_context;
		m_rootEntryId = p_rootDirectory.getEntryID();
		// The root entry is fetched again by id, and its name becomes the F:localpath scope of
		// every search.
		m_root = (this.getRootDirectory()).getName();
		m_rootVSName = (this.getRootDirectory()).getVirtualServer().getName();
		m_depth = p_depth;

	}        

	/**
	 * Adds action to the <code>ActionVector</code> that has to be performed on
	 * all files and/or directories under the root directory.
	 * This approach can be used to set a property on all the entries under a 
	 * directory.
	 *  
	 * @param p_nameSpace PropertyNamespace
	 * @param p_name PropertyName
	 * @param p_value PropertyValue
	 * @param p_delete Indicates the property should be deleted
	 */
	public synchronized void addAction(String p_nameSpace, String p_name, String p_value, boolean p_delete)
	{
		// Each call appends a further action, so several property changes can be applied to every
		// entry in a single traversal, in the order they were added.
		ActionEntry l_aEntry = new ActionEntry();
		l_aEntry.m_name= p_name;
		l_aEntry.m_value= p_value;
		l_aEntry.m_propNameSpace = p_nameSpace;
		l_aEntry.m_delete= p_delete;
		m_ActionsVector.add(l_aEntry);
		// Whichever add method is called last decides the operation; queued actions stay in the
		// vector even if an owner change is requested afterwards.
		m_operation = OPERATION.OPERATION_TO_CHANGE_PROPERTY_VIA_ACTION;
	}
	/**
	 * Indicates the change of owner for all entries from p_oldOwner to p_newOwner 
	 * @param p_oldOwner The old owner of the entries
	 * @param p_newOwner The new owner of the entries
	 */
	public synchronized void addChangeOwner(String p_oldOwner, String p_newOwner) 

	{
		// A null old owner makes the search match every entry not already owned by the new owner.
		m_oldOwner = p_oldOwner;
		m_newOwner= p_newOwner;
		m_operation = OPERATION.OPERATION_TO_CHANGE_OWNER;
	}


	/**
	 * Indicates that the trash can path needs to be rewritten for every folder below the root directory
	 * @param p_newTrashcanPath new trash can path for the subdirectories (starting from p_rootDirectory)
	 */
	public void addChangeTrashcanPath(String p_newTrashcanPath) {
		m_newTrashCanPath = p_newTrashcanPath;
		// The trashcan operation ignores m_depth and always walks every subdirectory.
		m_operation = OPERATION.OPERATION_TO_CHANGE_TRASHCANPATH;
	}

	/**
	 * Performs the operation indicated
	 * @throws BridelinException 
	 */
	public void runOperation() throws BridelinException
	{
		// Blank ids or names, or a missing context, mean directorySearchThreadSet was never
		// called, or that this instance already completed a run (see the m_context reset below).
		if(StringUtils.isBlank(m_rootEntryId) || m_root == null || StringUtils.isBlank(m_rootVSName) || m_context == null) //somewhat basic argument validation
			throw new InternalException("DirectorySearchThread was not corrrectly initialized.");
		
		// The flag is static and guarded by the class lock, so a second runOperation on any
		// instance fails while one is active.
		synchronized (DirectorySearchThread.class) {
			if(m_isOperationRunning) throw new InternalException("There is already a DirectorySearchThread in progress.");
			else m_isOperationRunning = true;
		}
			
		((ContextImpl)m_context).makeAgentMultitransaction();
		try {
			// If no add method was called, m_operation is null and switching on it throws
			// NullPointerException; the finally blocks still roll back and clear the flag.
			switch(m_operation) {
			case OPERATION_TO_CHANGE_PROPERTY_VIA_ACTION:
				traverse();
				break;
			case OPERATION_TO_CHANGE_OWNER:
				traverseChangeOwner();
				break;
			case OPERATION_TO_CHANGE_TRASHCANPATH:
				changeTrashcanPathRecursively(m_rootEntryId, true);
				break;
			}
			// Clearing the context also makes later runOperation calls on this instance fail
			// validation, so each instance runs successfully at most once.
			m_context = null; //marks success so the finally block skips the rollback
		}
		finally {
			try {
				if (m_context != null) m_context.rollbackContext();
			}
			finally {
				// Nested inside the rollback's finally so that the flag is released even when
				// rollbackContext itself throws.
				synchronized(DirectorySearchThread.class) { //unlock the class
					m_isOperationRunning = false;
				}
			}
		}
	}

	private void changeOwner(FileSystemEntry p_entry) throws BridelinException
	{	
		// Entries already owned by the new owner are left untouched, so setOwner is not called for
		// them.
		if(!p_entry.getEntryOwnerPrincipalID().equals(m_newOwner)) {
			p_entry.setOwner(m_newOwner);
		}
	}
	
	/**
	 * Applies every queued action to one entry: directories get real properties added, updated or
	 * deleted, while files only have their logging and revisioning flags switched; on a file, any
	 * other property name has no effect.
	 */
	private void changeProperty(FileSystemEntry p_entry) throws BridelinException
	{
		for(int i =0; i<m_ActionsVector.size(); i++) {
			ActionEntry l_entry = (ActionEntry)m_ActionsVector.get(i);
			// Versioning and access-logging actions are skipped for entries whose name starts with
			// the records-management root when records management is enabled for the entry's
			// virtual server.
			if((l_entry.m_name.equals(PropertyInfos.DEFAULT_VERSIONING.getPropertyName()) || l_entry.m_name.equals(PropertyInfos.DEFAULT_ACCESS_LOGGING.getPropertyName()))
				&& RecordsManager5015.isRecordsManagementEnabled(p_entry.getVirtualServer()) && p_entry.getName().startsWith(RecordsManager5015.getRMRootDirectory(p_entry.getVirtualServer()))) {
				continue;
			}
			if(p_entry instanceof FileSystemDirectory) {
				// The definition is looked up by namespace and name each time, once per action and
				// entry.
				PropertyDefinition l_propDef = PropertyDefinitionManager.findPropertyDefinition(l_entry.m_propNameSpace , l_entry.m_name, m_context);
				if (l_entry.m_delete) {
						Property l_prop = p_entry.getProperty(l_propDef, true, m_context);
						if(l_prop != null)
							p_entry.deleteProperty(l_prop, true, m_context);
				}
				else {
					// When no definition exists yet, a dead property definition is created for the
					// namespace and name so the value can still be stored.
					if(l_propDef == null)
						l_propDef = DeadPropertyDefinition.createPropertyDefinition(l_entry.m_propNameSpace , l_entry.m_name,
							1, true, true, true, true, false, false, false, null, m_context);
					Property l_prop = p_entry.getProperty(l_propDef, true, m_context);
					if(l_prop != null) {
						// The value is written only when it differs, which avoids a needless
						// update on entries that already hold it.
						if(!l_prop.getValue().equals(l_entry.m_value))
							l_prop.setPropertyValue(l_entry.m_value, true, m_context);
					}
					else
						p_entry.addProperty(l_propDef, l_entry.m_value, true, m_context);
				}
			}

			//handle files
			else {
				if(l_entry.m_name.equals(PropertyInfos.DEFAULT_ACCESS_LOGGING.getPropertyName())) {
					// Only the exact string "true" enables; any other value, for example "TRUE" or
					// "yes", turns logging off.
					if(l_entry.m_value.equals("true")) {
						if(!((FileSystemFile)p_entry).isLogging()) {
							((FileSystemFile)p_entry).setFileLogging(true);
						}
					}
					else  {
						if(((FileSystemFile)p_entry).isLogging()){
							((FileSystemFile)p_entry).setFileLogging(false);
						}
					}
				}

				else if(l_entry.m_name.equals(PropertyInfos.DEFAULT_VERSIONING.getPropertyName())) {
					// As above: exactly "true" enables revisioning, and every other value disables
					// it.
					if(l_entry.m_value.equals("true")) {
						if(!((FileSystemFile)p_entry).isRevisionable()) {
							((FileSystemFile)p_entry).setFileRevisionable(true);
						}
					}
					else {
						if(((FileSystemFile)p_entry).isRevisionable()) {
							((FileSystemFile)p_entry).setFileRevisionable(false);
						}
					}
				}
			}
		}
	}
	
	/**
	 * One queued property change; on directories m_value is ignored when m_delete is true.
	 */
	private static class ActionEntry
	{
		String m_name;
		String m_value;
		String m_propNameSpace;
		boolean m_delete;
	}


	// Creates the search statement
	private String createXMLSearchStatement(int p_property)
	{
		// Builds a DAV basicsearch whose href is empty; the scope is instead given by the
		// F:vserver and F:localpath elements, and the root name is made HTTP-safe by ServletUtil.
		// An unknown p_property leaves the where element empty.
		StringBuffer l_return = new StringBuffer();
		l_return.append("<?xml version=\"1.0\"?>\n");
		l_return.append("<D:searchrequest xmlns:D=\"DAV:\" ");
		l_return.append("xmlns:F=\"http://www.bridelin.com/namespaces/StorageServer\">\n");
		l_return.append(" <D:basicsearch>\n");
		l_return.append("  <D:select>\n");
		l_return.append("    <D:prop><D:getcontentlength/></D:prop>\n");
		l_return.append("  </D:select>\n");
		l_return.append("  <D:from>\n");
		l_return.append("    <D:scope>\n");
		l_return.append("      <D:href>");
		l_return.append("");
		l_return.append("</D:href>\n");
		l_return.append("      <D:depth>infinity</D:depth>\n");
		l_return.append("    </D:scope>\n");
		l_return.append("  </D:from>\n");
		l_return.append("  <D:where>\n");

		if(p_property == ACTS_ON_FILE) 
			l_return.append(customQueryonFiles());
			
		else if (p_property == ACTS_ON_DIR)
			l_return.append(customQueryonDir());

		else if(p_property == CHANGE_OWNER) 
			l_return.append(customQuerytoChangeOwner());

		l_return.append("  </D:where>\n");
		l_return.append("</D:basicsearch>\n");
		l_return.append("<F:vserver>");
		l_return.append(m_rootVSName);
		l_return.append("</F:vserver>\n");
		l_return.append("<F:localpath>");
		l_return.append(ServletUtil.string2HttpSafe(m_root));
		l_return.append("</F:localpath>\n");
		l_return.append("</D:searchrequest>\n");

		return l_return.toString();
	}

	/**
	 * Matches files whose flag still differs from the target: a value of "true" asks for literal
	 * 0, and any other value asks for 1. Names other than logging and versioning add no clause.
	 */
	private String customQueryonFiles()
	{
		StringBuffer l_fileQuery = new StringBuffer();
		for(int i=0; i<m_ActionsVector.size(); i++) {
			ActionEntry l_entry = (ActionEntry)m_ActionsVector.get(i);
			if(l_entry.m_name.equals(PropertyInfos.DEFAULT_ACCESS_LOGGING.getPropertyName()) || l_entry.m_name.equals(PropertyInfos.DEFAULT_VERSIONING.getPropertyName())) {
				String l_fileprop = "";
				if(l_entry.m_name.equals(PropertyInfos.DEFAULT_ACCESS_LOGGING.getPropertyName())) 
					l_fileprop = "accesslogging";
				else if(l_entry.m_name.equals(PropertyInfos.DEFAULT_VERSIONING.getPropertyName())) 
					l_fileprop = "versioning";

				l_fileQuery.append("      <D:and>\n");
				l_fileQuery.append("        <D:eq>\n");
				l_fileQuery.append("          <D:prop><F:" + l_fileprop +"/> </D:prop>\n");
				l_fileQuery.append("          <D:literal>");
				if(l_entry.m_value.equals("true"))
					l_fileQuery.append("0");
				else
					l_fileQuery.append("1");
				l_fileQuery.append("</D:literal>\n");
				l_fileQuery.append("        </D:eq>\n");
				l_fileQuery.append("      </D:and>\n");

			}
			// From the second action on, everything accumulated so far is wrapped in an or; with
			// actions A, B and C the result is or(or(A, B), C). Actions that add no clause still
			// cause a wrap.
			if(i==0)
				continue;
			else {
				StringBuffer l_dummy= new StringBuffer();
				l_dummy.append("    <D:or>\n");
				l_dummy.append(l_fileQuery);
				l_fileQuery = new StringBuffer();
				l_fileQuery.append(l_dummy);
				l_fileQuery.append("    </D:or>\n");
			}
		}
		return l_fileQuery.toString();


	}


	/**
	 * Without an old owner the clause is "owner is not new"; with one it is "owner is not new and
	 * owner is old". For example, old "u1" and new "u2" matches only entries owned by u1.
	 */
	private String customQuerytoChangeOwner()
	{
		StringBuffer l_query = new StringBuffer();
		if(m_oldOwner==null) {
			l_query.append("    <D:not><D:eq>\n");
			l_query.append("      <D:prop><D:owner/></D:prop>\n");
			l_query.append("      <D:literal>");
			l_query.append(m_newOwner);
			l_query.append("</D:literal>\n    </D:eq></D:not> \n");
		}
		else {
			l_query.append("    <D:and>\n");
			l_query.append("      <D:not><D:eq>\n");
			l_query.append("        <D:prop><D:owner/> </D:prop>\n");
			l_query.append("        <D:literal>");
			l_query.append(m_newOwner);
			l_query.append("</D:literal>\n");
			l_query.append("      </D:eq></D:not>\n ");
			l_query.append(    "      <D:eq>\n");
			l_query.append("        <D:prop><D:owner/> </D:prop>\n");
			l_query.append("        <D:literal>");
			l_query.append(m_oldOwner);
			l_query.append("</D:literal>\n");
			l_query.append("      </D:eq>\n");
			l_query.append("    </D:and>\n");
		}

		return l_query.toString();
	}




	/**
	 * For a delete action this matches collections where the property is defined; otherwise it
	 * matches collections where it is not defined. A directory that already holds the property
	 * with a different value is therefore not returned by this search.
	 */
	private String customQueryonDir()
	{
		StringBuffer l_dirQuery = new StringBuffer();
		for(int i=0; i<m_ActionsVector.size(); i++) {
			ActionEntry l_entry= (ActionEntry) m_ActionsVector.get(i);
			String l_dirprop = "";
			if(l_entry.m_name.equals(PropertyInfos.DEFAULT_ACCESS_LOGGING.getPropertyName()))
				l_dirprop = "default-access-logging";
			else if(l_entry.m_name.equals(PropertyInfos.DEFAULT_VERSIONING.getPropertyName()))
				l_dirprop = "default-versioning";
			else if(l_entry.m_name.equals(PropertyInfos.DEFAULT_ACCESS_LOGGING_WRITEABLE.getPropertyName()))
				l_dirprop = "default-access-logging-writeable";
			else if(l_entry.m_name.equals(PropertyInfos.DEFAULT_VERSIONING_WRITEABLE.getPropertyName()))
				l_dirprop = "default-versioning-writeable";

			if(l_entry.m_delete) {
				l_dirQuery.append("      <D:and>\n");
				l_dirQuery.append("        <D:is-defined>\n");
				l_dirQuery.append("          <D:prop><F:" + l_dirprop +"/> </D:prop>\n");
				l_dirQuery.append("        </D:is-defined>\n");
				l_dirQuery.append("      <D:is-collection/>\n");
				l_dirQuery.append("      </D:and>\n");
			}
			else  {
				l_dirQuery.append("      <D:and>\n");
				l_dirQuery.append("        <D:not><D:is-defined>\n");
				l_dirQuery.append("          <D:prop><F:" + l_dirprop +"/> </D:prop>\n");
				l_dirQuery.append("        </D:is-defined></D:not>\n");
				l_dirQuery.append("      <D:is-collection/>\n");
				l_dirQuery.append("      </D:and>\n");
			}
			// Wrapped into nested or elements the same way as in customQueryonFiles.
			if(i==0)
				continue;
			else {
				StringBuffer l_dummy= new StringBuffer();
				l_dummy.append("    <D:or>\n");
				l_dummy.append(l_dirQuery);
				l_dirQuery = new StringBuffer();
				l_dirQuery.append(l_dummy);
				l_dirQuery.append("    </D:or>\n");
			}
		}
		return l_dirQuery.toString();


	}

	/**
	 * The root is changed and committed on its own, then the directories, then the files, each
	 * through a repeated DASL query. Every change removes the entry from its query's matches, so
	 * running the same query again while the result reports a stop picks up only the entries still
	 * left.
	 */
	private synchronized void traverse() throws BridelinException
	{
		// Change the property for the root folder
		
		changeProperty(this.getRootDirectory());
		m_context.commitContext();
		if (XSSLog.m_bInfo) XSSLog.log(36, "DirectorySearchThread:491","Property change performed on root directory. ");

		if(m_depth == DEPTH_0) {
			// nothing to do
			return;
		}
		// Counts every returned id, including a skipped root or an id that no longer resolves.
		double l_nodirworkedon = 0;

		// Do a dasl search to find all the directories under the root folder
		String p_searchStatement = createXMLSearchStatement(DirectorySearchThread.ACTS_ON_DIR);
		boolean l_queryStopped = true;
		while(l_queryStopped) {
			DaslStatement l_daslStatement = new DaslStatement(p_searchStatement, m_context);
			DaslResultSet l_daslResult = l_daslStatement.executeDaslQuery(true);

			// Get the entry ids from the dasl search
			String[] l_entryIds = this.getEntryIdsFromDaslSearch(l_daslResult);
			for(String l_entryID : l_entryIds) {
				// Work on the directory - do not change the root directory as it has already changed
				l_nodirworkedon++;
				// The root was already changed above and is not processed twice.
				if(m_rootEntryId.equals(l_entryID))
					continue;
				FileSystemEntry l_entry = FileSystem.findEntryFromEntryID(l_entryID, false, m_context);
				// Ids that no longer resolve to an entry are skipped, and each change is committed
				// separately.
				if(l_entry != null) {
					this.changeProperty(l_entry);
					m_context.commitContext();
				}
			}
			l_queryStopped = l_daslResult.wasQueryStopped();
			// Checked once per query batch, so the message appears only when the running count
			// after a batch is 999, 1999 and so on.
			if(((l_nodirworkedon + 1) % 1000) ==0) {
					if(XSSLog.m_bInfo) XSSLog.log(36, "DirectorySearchThread:525", "Property change complete on 1000 directories ");
				}
		}
		if(XSSLog.m_bInfo) XSSLog.log(36, "DirectorySearchThread:527", "Property change complete on all directories. ");
		



		//Finally work on all the files under the root and subdirectories
		p_searchStatement = createXMLSearchStatement(DirectorySearchThread.ACTS_ON_FILE);
		l_queryStopped = true;

		double l_nofilesworkedon =0;
		while(l_queryStopped) {
			DaslStatement l_daslStatementfile = new DaslStatement(p_searchStatement, m_context);
			DaslResultSet l_daslResultfiles = l_daslStatementfile.executeDaslQuery(true);
	
			// Get the entry ids from the dasl search
			String[] l_entryIds = this.getEntryIdsFromDaslSearch(l_daslResultfiles);

	
			for(String l_entryId : l_entryIds) {
				l_nofilesworkedon++;
				if(m_rootEntryId.equals(l_entryId))
					continue;
				FileSystemEntry l_entry = FileSystem.findEntryFromEntryID(l_entryId, false, m_context);
				if(l_entry != null) {
					this.changeProperty(l_entry);
					m_context.commitContext();
				}
			}
			l_queryStopped = l_daslResultfiles.wasQueryStopped();
			if(((l_nofilesworkedon + 1) % 1000) ==0) {
				if(XSSLog.m_bInfo) XSSLog.log(36, "DirectorySearchThread:555","Property change complete on 1000 more files. ");
			}
		}
		if(XSSLog.m_bInfo) XSSLog.log(36, "DirectorySearchThread:547", "Property change complete on all files and directories. ");
	}
	
	/**
	 * Loop over every subdirectory and update the trashcan path
	 */
	private void changeTrashcanPathRecursively(String p_entryId, boolean p_isFirstDirectory) throws BridelinException {
		// A null entry or a file fails the instanceof test and does nothing. Below the start,
		// folders with content type "trash" are skipped together with their whole subtree, while
		// the starting directory is handled even if it is one.
		FileSystemEntry l_entry = FileSystem.findEntryFromEntryID(p_entryId, false, m_context);

		// Change the trashcan path
		if(l_entry instanceof FileSystemDirectory) {
			if(!p_isFirstDirectory && "trash".equals(l_entry.getFileContentType())) 
				return; //skip trash folders below the starting directory
			FileSystemDirectory l_dir = (FileSystemDirectory)l_entry;
			l_dir.changeTrashcan(m_newTrashCanPath);
			m_context.commitContext();

			// Iterate over each subdirectory
			// Collect the subdirectory ids before recursing
			FileSystemEntry[] l_entries = l_dir.getDirectoryContents(false, true);
			if(l_entries != null) {
				List<String> l_entryIds = new ArrayList<String>();
				for(FileSystemEntry l_subEntry : l_entries) {
					if(l_subEntry instanceof FileSystemDirectory) {
						l_entryIds.add(l_subEntry.getEntryID());
					}
				}
				for(String l_entryId : l_entryIds) {
					changeTrashcanPathRecursively(l_entryId, false);
				}
			}
		}
	}

	/**
	 * Same scheme as traverse, but with a single query that covers both files and directories
	 * whose owner still needs changing.
	 */
	private synchronized void traverseChangeOwner() throws BridelinException
	{
		changeOwner(this.getRootDirectory());
		m_context.commitContext();
		
		if(m_depth == DEPTH_0) {
			return;
		}
		double l_no_entries_workon = 0;
		
		String p_searchStatement = createXMLSearchStatement(DirectorySearchThread.CHANGE_OWNER);
		boolean l_queryStopped = true;
		while(l_queryStopped) {
			DaslStatement l_daslStatement = new DaslStatement(p_searchStatement, m_context);
			DaslResultSet l_daslResult = l_daslStatement.executeDaslQuery(true);

			// Get the entry ids from the dasl search
			String[] l_entryIds = this.getEntryIdsFromDaslSearch(l_daslResult);

			for(String l_entryId : l_entryIds) {
				if(!m_rootEntryId.equals(l_entryId)) {
					// The root is excluded from the count, unlike the counting in traverse.
					l_no_entries_workon++;
					FileSystemEntry l_entry = FileSystem.findEntryFromEntryID(l_entryId, false, m_context);

					if(l_entry != null) {
						this.changeOwner(l_entry);
						m_context.commitContext();
					}
				}
				// Checked for every id here, so the message fires each time the count reaches 999,
				// 1999 and so on, and it repeats for the root id while the count stays there.
				if(((l_no_entries_workon + 1) % 1000) ==0) {
	  			if(XSSLog.m_bInfo) XSSLog.log(36, "DirectorySearchThread:548","Owner change completed on 1000 more entries. ");
				}
			}
			l_queryStopped = l_daslResult.wasQueryStopped();				
			// Logged after each query batch, not only once after the final batch.
			if(XSSLog.m_bInfo) XSSLog.log(36, "DirectorySearchThread:552", "Owner has been changed on all files and directories. ");
		}
	}


	// Returns the root directory
	private FileSystemEntry getRootDirectory()
		throws BridelinException
	{
		// Returns null when no root id has been set.
		FileSystemEntry l_root = null;
		if(StringUtils.isNotBlank(m_rootEntryId))
			l_root = FileSystem.findEntryFromEntryID(m_rootEntryId, false, m_context);
		return l_root;
	}

	/**
	 * Parses a Dasl resultset and returns an array of entry ids
	 */
	private String[] getEntryIdsFromDaslSearch(DaslResultSet p_daslResult)
		throws BridelinException
	{
		// The whole result set is drained into ids before any entry is changed, so reading the
		// results never interleaves with the updates and commits.
		List<String> l_entryIds = new ArrayList<String>();
		while(p_daslResult.nextEntry()) {
			FileSystemEntry l_entry = p_daslResult.getCurrentEntry();
			l_entryIds.add(l_entry.getEntryID());
		}
		return l_entryIds.toArray(new String[l_entryIds.size()]);
	}


	private String m_rootEntryId;
	private String m_root;
	private String m_rootVSName;
	private Context m_context;
	/**
	 * Holds ActionEntry objects without a type parameter, so readers cast each element.
	 */
	private Vector m_ActionsVector = new Vector();
	private String m_oldOwner = null;
	private String m_newOwner;
	private String m_newTrashCanPath;
	private int m_depth;
	/**
	 * Null until an add method chooses the operation.
	 */
	private OPERATION m_operation;
	static {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/admin/DirectorySearchThread.java#31 $");
	}
	
	private enum OPERATION {
		OPERATION_TO_CHANGE_PROPERTY_VIA_ACTION,
		OPERATION_TO_CHANGE_OWNER,
		OPERATION_TO_CHANGE_TRASHCANPATH,
	}
	/**
	 * Shared by every instance and read or written only under the class lock.
	 */
	private static boolean m_isOperationRunning=false;
}
