/*
 * Records file-system and comment events as rows in an access log, and reads, merges, copies,
 * moves and deletes those rows. The listener methods turn each event into an action string, plus
 * optional extra text, revision and size. They pass it through addEntryNoException or addEntry,
 * which writes one row through the AccessLogSql object that the docstore's JDBC connection returns
 * for this class name. On the read side, getLogEntries finds every file ID logged under a path and
 * loads each file's rows. It then interleaves them by access time, dropping rows the caller may
 * not see. Listener failures are logged and roll back the caller's context instead of propagating.
 */
package com.bridelin.fileSystem.logger;

import com.bridelin.common.InternalException;
import com.bridelin.common.PrincipalIDCache;
import com.bridelin.common.VirtualServerImpl;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;
import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.fileSystem.events.FileSystemEntryDeletedEventImpl;
import com.bridelin.fileSystem.events.FileSystemEntryEventImpl;
import com.bridelin.fileSystem.events.FileSystemEntryMovedEventImpl;
import com.bridelin.fileSystem.logger.sql.AccessLogSql;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.Ticket;
import com.bridelin.security.api.UserBase;
import com.bridelin.storageServer.api.CommentEvent;
import com.bridelin.storageServer.api.CommentListener;
import com.bridelin.storageServer.api.EntryPermissionException;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemEntryACLChangedEvent;
import com.bridelin.storageServer.api.FileSystemEntryACLChangedListener;
import com.bridelin.storageServer.api.FileSystemEntryChangedEvent;
import com.bridelin.storageServer.api.FileSystemEntryChangedListener;
import com.bridelin.storageServer.api.FileSystemEntryCopiedEvent;
import com.bridelin.storageServer.api.FileSystemEntryCopiedListener;
import com.bridelin.storageServer.api.FileSystemEntryCreatedEvent;
import com.bridelin.storageServer.api.FileSystemEntryCreatedListener;
import com.bridelin.storageServer.api.FileSystemEntryDeletedEvent;
import com.bridelin.storageServer.api.FileSystemEntryDeletedListener;
import com.bridelin.storageServer.api.FileSystemEntryLoggingDisabledEvent;
import com.bridelin.storageServer.api.FileSystemEntryLoggingDisabledListener;
import com.bridelin.storageServer.api.FileSystemEntryLoggingEnabledEvent;
import com.bridelin.storageServer.api.FileSystemEntryLoggingEnabledListener;
import com.bridelin.storageServer.api.FileSystemEntryMovedEvent;
import com.bridelin.storageServer.api.FileSystemEntryMovedListener;
import com.bridelin.storageServer.api.FileSystemEntryReadEvent;
import com.bridelin.storageServer.api.FileSystemEntryReadListener;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.api.InvalidRequestException;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.util.InternalUsersUtil;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ServletUtil;

import java.sql.Timestamp;
import java.util.Properties;
import java.util.Vector;

/**
 * One shared instance is registered for all ten listener interfaces, so a single object receives
 * every event kind handled below; it holds no per-instance state, and all real work is in static
 * methods.
 */
public class AccessLogger implements 
	FileSystemEntryChangedListener, 
	FileSystemEntryCopiedListener, 
	FileSystemEntryCreatedListener,
	FileSystemEntryDeletedListener, 
	FileSystemEntryLoggingDisabledListener, 
	FileSystemEntryLoggingEnabledListener, 
	FileSystemEntryMovedListener, 
	FileSystemEntryReadListener,
	CommentListener,
	FileSystemEntryACLChangedListener {
  
  /**
   * Key passed to sqlClassLookup on each connection to obtain the AccessLogSql implementation;
   * every database access in this class goes through that lookup with this key.
   */
  private static final String m_className = "com.bridelin.fileSystem.logger.AccessLogger";

  /**
   * Created once in the static initializer below and never reassigned.
   */
  private static AccessLogger m_singleton;
  static {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/fileSystem/logger/AccessLogger.java#69 $");
    m_singleton = new AccessLogger();
  }
  public static AccessLogger getInstance() {
    // The field is null only if getInstance runs while this class's static initializer is still
    // executing, for example when something loaded during that initializer calls back here; the
    // message names that case.
    if (m_singleton == null) {
      throw new NullPointerException("probable circular dependency");
    }
    return m_singleton;
  } 
  
  //FileSystemEntryChangedListener
  public void fileSystemEntryChanged(Context p_context, FileSystemEntryChangedEvent p_event){
    // A content change is logged as WRITE with the event's version and size; row identity (name,
    // source ID, docstore, date, logging flag) comes from the event inside addEntryNoException.
    addEntryNoException((FileSystemEntryEventImpl)p_event, 
    		p_context, 
    		p_event.getVersion(), 
    		"WRITE", 
    		null, 
    		p_event.getSize(),
    		p_event.getOwnerPrincipalID());
  }
  //FileSystemEntryChangedListener


  //FileSystemEntryDeletedListener
  public void fileSystemEntryDeleted(Context p_context, FileSystemEntryDeletedEvent p_event){
    // Uses addEntry directly rather than addEntryNoException because the trash path must come from
    // the deleted-event type; the revision is -1 and the size 0, so those row fields carry no
    // version or size.
    try {
      FileSystemEntryDeletedEventImpl l_deleteEvent = (FileSystemEntryDeletedEventImpl) p_event;
      addEntry(p_event.getVirtualServer(), 
      		p_event.getFileSystemEntryName(), 
      		l_deleteEvent.getEventSourceID(), 
      		l_deleteEvent.getEventSourceDocumentStoreName(),
      		p_event.isAccessLogEnabled(),
      		p_context, 
      		-1, 
      		"DELETE", 
      		p_event.getToTrashFullPath(), 
      		0, 
      		p_event.getOwnerPrincipalID(),
      		p_event.getEventDate());
    } catch (BridelinException l_xe){
      // Logging failure must not break the delete itself, so the error is only logged and the
      // context is rolled back; a failed rollback is logged too and nothing is thrown to the
      // caller.
      XSSLog.logException(7, "AccessLogger:" + 122, l_xe);
      try {
        p_context.rollbackContext();
      } catch (BridelinException l_xe2){
        XSSLog.logException(0, "somewhere", "Rollback failed", l_xe2);
      }
    }
  }
  //FileSystemEntryDeletedListener


  //FileSystemEntryMovedListener
  public void fileSystemEntryMoved(Context p_context, FileSystemEntryMovedEvent p_event){
    try {
      // Looks up the entry now at the destination path so both move rows can be filed under that
      // entry's ID and docstore, which is where the file lives after the move.
      DirectoryEntry l_to = DirectoryEntry.find(p_event.getVirtualServer(), p_event.getToName(), false, (ContextImpl) p_context);
      // When the destination is found, two rows share its ID: MOVE_TO under the old path with the
      // new path as extra info, and MOVE_FROM under the new path with the old path as extra info.
      // When it is not found, the same two rows are written against the event's own source ID and
      // docstore instead.
      if (l_to != null){
        // Saved before the writes because it is used both as the first row's path and as the
        // second row's extra info.
        String l_fromName = p_event.getFileSystemEntryName();
        
        // Log the old path with a moveto entry
        addEntry(p_event.getVirtualServer(), 
        		l_fromName, 
        		l_to.getID(),
        		l_to.getDocstoreName(), 
        		p_event.isAccessLogEnabled(),
        		p_context, 
        		-1, 
        		"MOVE_TO", 
        		p_event.getToName(), 
        		0, 
        		p_event.getOwnerPrincipalID(),
        		p_event.getEventDate());   

        // Log the new path with a movefrom entry
        addEntry(p_event.getVirtualServer(), 
				p_event.getToName(), 
				l_to.getID(),
				l_to.getDocstoreName(), 
				p_event.isAccessLogEnabled(),
				p_context, 
				-1, 
				"MOVE_FROM", 
				l_fromName, 
				0, 
				p_event.getOwnerPrincipalID(),
				p_event.getEventDate());
        
      } else {
    	// Target entry not found; log both paths against the event's source entry
        FileSystemEntryMovedEventImpl l_event = (FileSystemEntryMovedEventImpl)p_event;

		// One entry for the event path, add a moveto entry
        addEntry(l_event.getVirtualServer(), 
                l_event.getFileSystemEntryName(), 
                l_event.getEventSourceID(), 
                l_event.getEventSourceDocumentStoreName(),
                l_event.isAccessLogEnabled(),
                p_context, 
                -1, 
                "MOVE_TO", 
                l_event.getToName(), 
                0, 
                l_event.getOwnerPrincipalID(),
        		p_event.getEventDate());   

        // and the other entry, add a  movefrom entry
        addEntry(l_event.getVirtualServer(), 
                l_event.getToName(), 
                l_event.getEventSourceID(), 
                l_event.getEventSourceDocumentStoreName(),
                l_event.isAccessLogEnabled(),
                p_context, 
                -1, 
                "MOVE_FROM", 
                l_event.getFileSystemEntryName(), 
                0, 
                l_event.getOwnerPrincipalID(),
        		p_event.getEventDate());
      }
    } catch (BridelinException l_xe){
      // Same failure policy as the delete handler: log, roll back, and swallow so the move itself
      // is unaffected.
      XSSLog.logException(7, "AccessLogger:" + 143, l_xe);
      try {
        p_context.rollbackContext();
      } catch (BridelinException l_xe2){
        XSSLog.logException(0, "somewhere", "Rollback failed", l_xe2);
      }
    }
  }
  //FileSystemEntryMovedListener


  //FileSystemEntryCreatedListener
  public void fileSystemEntryCreated(Context p_context, FileSystemEntryCreatedEvent p_event){
    // A newly created entry is always logged with revision 1 regardless of the event's contents,
    // and with action WRITE like an ordinary change.
    addEntryNoException((FileSystemEntryEventImpl)p_event, 
    		p_context, 
    		1, 
    		"WRITE", 
    		null, 
    		p_event.getSize(),
    		p_event.getOwnerPrincipalID());
  }
  //FileSystemEntryCreatedListener


  //FileSystemEntryReadListener
  public void fileSystemEntryRead(Context p_context, FileSystemEntryReadEvent p_event){
    // Reads are logged with the version and size that were read, and no extra info.
    addEntryNoException((FileSystemEntryEventImpl)p_event, 
    		p_context, 
    		p_event.getVersion(), 
    		"READ", 
    		null,
    		p_event.getSize(),
    		p_event.getOwnerPrincipalID());
  }
  //FileSystemEntryReadListener


  //FileSystemEntryCopiedListener
  public void fileSystemEntryCopied(Context p_context, FileSystemEntryCopiedEvent p_event){
  	// Extra info is only the target path when the copy stays on the same virtual server; otherwise
  	// the target server name is prefixed, e.g. target server "vs2" and path "/a/b" give " (vs2):
  	// /a/b", including the leading space.
  	String l_extraInfo = p_event.getVirtualServer().getName().equals(p_event.getTargetServer()) ? 
  			p_event.getTargetPath() :  // the same server, just use path
  			  " (" + p_event.getTargetServer() + "): " + p_event.getTargetPath(); // Otherwise, log path (vsName) 
    addEntryNoException((FileSystemEntryEventImpl)p_event, 
    		p_context, 
    		p_event.getVersion(), 
    		"COPY_TO",
    		l_extraInfo, 
    		p_event.getSize(),
    		p_event.getOwnerPrincipalID());
   }
  //FileSystemEntryCopiedListener

  
  //FileSystemEntryACLChangedListener
  public void fileSystemEntryACLChanged(Context p_context, FileSystemEntryACLChangedEvent p_event){
    // Starts empty so that, if any getter below throws, the ACL change is still logged with blank
    // extra info; the concatenation is assigned only after it completes.
    String l_extraInfo = "";
    try {
      // Encodes the principal and the old and new read, write, delete and permission flags as Y or
      // N; e.g. principal "p1" going from read-only to read-write gives "p1:YNNN|YYNN".
      l_extraInfo = p_event.getACLPrincipalID() + ":" + 
            (p_event.getOldReadable() ? "Y" : "N") +
            (p_event.getOldWriteable() ? "Y" : "N") +
            (p_event.getOldDeleteable() ? "Y" : "N") +
            (p_event.getOldPermissionable() ? "Y" : "N") + "|" +
            (p_event.getNewReadable() ? "Y" : "N") +
            (p_event.getNewWriteable() ? "Y" : "N") +
            (p_event.getNewDeleteable() ? "Y" : "N") +
            (p_event.getNewPermissionable() ? "Y" : "N");
    } catch (BridelinException l_xe){
      XSSLog.logException(7, "AccessLogger:" + 157, l_xe);
    }
    // Logged with revision -1 and size 0, since an ACL change has no content version or size.
    addEntryNoException((FileSystemEntryEventImpl)p_event, 
    		p_context, 
    		-1, 
    		"ACL_CHANGE", 
    		l_extraInfo, 
    		0,
    		p_event.getOwnerPrincipalID());
  }
  //FileSystemEntryACLChangedListener

    
  //FileSystemEntryLoggingEnabledListener
  public void fileSystemEntryLoggingEnabled(Context p_context, FileSystemEntryLoggingEnabledEvent p_event){
    // Enabling logging writes a LOGON row; it is stored only if the event reports logging as
    // enabled, checked in addEntry.
    addEntryNoException((FileSystemEntryEventImpl)p_event, 
    		p_context, 
    		-1, 
    		"LOGON", 
    		null, 
    		0,
    		p_event.getOwnerPrincipalID());  
  }
  //FileSystemEntryLoggingEnabledListener


  //FileSystemEntryLoggingDisabledListener
  public void fileSystemEntryLoggingDisabled(Context p_context, FileSystemEntryLoggingDisabledEvent p_event){
    // LOGOFF is the one action addEntry writes even when the event's access-log flag is false, so
    // disabling logging still leaves a closing row.
    addEntryNoException((FileSystemEntryEventImpl)p_event, 
    		p_context, 
    		-1, 
    		"LOGOFF", 
    		null, 
    		0,
    		p_event.getOwnerPrincipalID());
  }
  //FileSystemEntryLoggingDisabledListener


  //CommentListener
  public void commentsChanged(Context p_context, CommentEvent p_event){
    // An action code of 1 is logged as NEWCOMMENT and every other value as DELCOMMENT; the row's
    // owner field is the comment's actor rather than the entry owner.
    if (p_event.getAction() == 1){
      addEntryNoException(p_event, 
      		p_context, 
      		-1, 
      		"NEWCOMMENT", 
      		null, 
      		0,
      		p_event.getActor());
    } else {
      addEntryNoException(p_event, 
      		p_context, 
      		-1, 
      		"DELCOMMENT", 
      		null, 
      		0,
      		p_event.getActor());
    }
  }
  //CommentListener


  // Get the log entries for this file
  public static Vector getLifecycleLogEntries(DirectoryEntry p_dirEnt) throws StorageServerException {
    // Uses the entry's own connection and returns that file's rows in result-set order, with no
    // merge and no permission filtering, unlike getLogEntries.
    JDBCConnection l_dbcon = p_dirEnt.getConnection();
    return getLogEntriesForFileID(p_dirEnt.getVirtualServer(), p_dirEnt.getID(), p_dirEnt.getContext(), l_dbcon);
  }

  // Get the permitted log entries for all files logged under this path, merged by access time
  public static Vector getLogEntries(VirtualServer p_virtualServer, String p_entry, Context p_context) throws StorageServerException {

    // The connection is chosen by the path's top-level directory, so all rows for files under this
    // path are read from that one connection.
    String l_topLevelDirectory = FileSystemUtil.getTopLevelDirectory(p_entry);
    JDBCConnection l_dbcon = ((ContextImpl)p_context).getFileSystemConnection(p_virtualServer, l_topLevelDirectory);
    // A path may map to several file IDs, e.g. when different files have occupied the same path
    // over time; each ID's rows are loaded separately and then merged.
    int [] l_fileIDs = getLogEntryFileIDs(p_virtualServer, p_entry, p_context, l_dbcon);
    Vector l_LogEntryImpls = getLogEntriesForFileIDs(p_virtualServer, l_fileIDs, p_context, l_dbcon);
    // The merge consumes the per-file vectors and applies a permission check to every row it
    // keeps.
    return mergeLogEntries(p_virtualServer, p_entry, p_context, l_LogEntryImpls);
  }
  
  

  /**
   * Removes every log row for this entry's ID from the entry's own connection; database
   * InternalExceptions are wrapped as StorageServerException.
   */
  public static void deleteLifecycleLogEntries(DirectoryEntry p_dirEnt) throws StorageServerException, InvalidRequestException {
    try {
      JDBCConnection l_dbcon = p_dirEnt.getConnection();
      AccessLogSql l_logSql = (AccessLogSql) l_dbcon.sqlClassLookup(m_className);
      l_logSql.deleteLogEntriesByFileID(l_dbcon, p_dirEnt.getID());
    } catch (InternalException l_ie){
      throw new StorageServerException("AccessLogger:" + 323, l_ie, p_dirEnt.getContext());
    }
  }

  public static void deleteAccessLogs(int p_daysOld, String p_docStore, VirtualServer p_virtualServer, Context p_context) throws StorageServerException {
    // The cutoff is now minus p_daysOld whole days in milliseconds; the cast to long comes before
    // multiplying so large counts do not overflow int, e.g. 30 days is 2,592,000,000 ms, above the
    // int maximum of 2,147,483,647. A value of 0 makes the cutoff the current time.
    try {
      // get the current time
      Timestamp l_rightNow = ServletUtil.getGMT();
  
      // set time to p_daysOld days ago
      Timestamp l_notBefore = new Timestamp(l_rightNow.getTime() - ((long)p_daysOld * 24 * 60 * 60 * 1000) );
  
      // delete the entries older than that time
      JDBCConnection l_dbcon = ((ContextImpl)p_context).getDBConnection(p_docStore);
      AccessLogSql l_logSql = (AccessLogSql) l_dbcon.sqlClassLookup(m_className);
      // Only rows for the given virtual server in the given docstore are affected; the matching
      // against the cutoff is done by AccessLogSql.deleteEntries.
      l_logSql.deleteEntries(l_dbcon, l_notBefore, p_virtualServer);
      
    } catch (InternalException l_ie){
      throw new StorageServerException("AccessLogger:" + 20, l_ie, p_context);
    }
  }
  

  /**
   * Writes one row and returns a LogEntryImpl holding the same values, or returns null without
   * touching the database when logging is off and the action is not LOGOFF. Exceptions from
   * lookups or the write propagate to the caller.
   */
  public static LogEntryImpl addEntry(VirtualServer p_virtualServer, String p_direntName, int p_fileID, String p_docStore, boolean p_accessLogEnabled, Context p_context, int p_rev, String p_action, String p_extraInfo, long p_fileSize, String p_owner, Timestamp p_logTime) throws BridelinException {
    LogEntryImpl l_logEntry = null;
    if (p_accessLogEnabled || p_action.equals("LOGOFF")){
      JDBCConnection l_dbcon = ((ContextImpl)p_context).getDBConnection(p_docStore);
      AccessLogSql l_logSql = (AccessLogSql) l_dbcon.sqlClassLookup(m_className);
      String l_value;
      // The client IP address comes from the context property Bridelin.Logger.IPAddress; when
      // there are no properties or the key is missing, a single space is stored instead.
      Properties l_prop = p_context.getProperties();
      if(l_prop != null) {
    	  l_value = l_prop.getProperty("Bridelin.Logger.IPAddress");
          if (l_value == null) l_value = " ";
      }
      else {
    	  l_value = " ";
      }
      
      UserBase l_userAccessing = p_context.getContextUser(); 
      // The owner may not resolve to a user; then the owner's user ID, location and display name
      // below are stored as null, while the owner's internal principal ID is still resolved from
      // the raw p_owner string.
      UserBase l_userOwner = InternalUsersUtil.findUserCached(p_owner); 
      // Internal principal IDs are resolved per docstore, so the same user can get different
      // numbers in different docstores; this is why moves across docstores re-resolve them.
      int l_accessPrincipalID /*user's internal id*/= PrincipalIDCache.getInternalPrincipalID(p_docStore, l_userAccessing, p_context);
      int l_ownerPrincipalID /*owner's internal id*/ = PrincipalIDCache.getInternalPrincipalIDNoPrincipal(p_docStore, p_owner, p_context);
      
      String l_accessingUserID = l_userAccessing.getID(); 
      // Ticket users get a null location in the row; the owner location below follows the same
      // rule.
      String l_accessingUserLocation = !Ticket.isUsingTicket(l_userAccessing) ? l_userAccessing.getLocation() : null; //Do not save ticket location here
      String l_accessingDisplayName = l_userAccessing.getDisplayName();
      String l_ownerUserID = l_userOwner != null ? l_userOwner.getID() : null;
      String l_ownerUserLocation = (l_userOwner != null && !Ticket.isUsingTicket(l_userOwner)) ? l_userOwner.getLocation() : null; //Do not save ticket location here
      String l_ownerDisplayName = l_userOwner != null ? l_userOwner.getDisplayName() : null;

      
      // The database row and the returned object are built from exactly the same values, so
      // callers get what was stored without re-reading it.
      l_logSql.addEntry(l_dbcon, 
    		 p_direntName, 
		     p_fileID, 
		     ((VirtualServerImpl)p_virtualServer).getID(), 
		     p_rev, 
		     l_accessPrincipalID, 
		     l_accessingUserID, 
		     l_accessingUserLocation, 
		     l_accessingDisplayName,
		     p_action, 
		     p_logTime, 
		     l_value, 
		     p_extraInfo, 
		     p_fileSize, 
		     l_ownerPrincipalID,
		     l_ownerUserID,
		     l_ownerUserLocation, 
		     l_ownerDisplayName);
  
      l_logEntry = new LogEntryImpl(	p_virtualServer, 
    		 						p_direntName, 
    		 						p_rev,
    		 						l_accessPrincipalID, 
    		 						l_accessingUserID, 
    		 						l_accessingUserLocation, 
    		 						l_accessingDisplayName,
    		 						p_action, 
    		 						p_logTime, 
    		 						l_value, 
    		 						p_extraInfo, 
    		 						p_fileSize, 
    		 						l_ownerPrincipalID,
    		 						l_ownerUserID,
    		 						l_ownerUserLocation,
    		 						l_ownerDisplayName,
    		 						p_fileID,
    		 						p_docStore, 
    		 						p_context);
    }
    // Null here means no row was written.
    return l_logEntry;
  }
  
  public static void copyLogEntries(DirectoryEntry p_fromEntry, DirectoryEntry p_toEntry, Context p_context) throws StorageServerException {
    try {
      // get connection for target docstore
      
      JDBCConnection l_toDBcon = ((ContextImpl)p_context).getDBConnection(p_toEntry.getDocstoreName());
      // Runs against the target entry's docstore only, so the row copy is done inside that
      // database by AccessLogSql.copyEntries from one file ID to the other.
      AccessLogSql l_toLogSql = (AccessLogSql) l_toDBcon.sqlClassLookup(m_className);
      l_toLogSql.copyEntries(l_toDBcon, p_fromEntry.getID(), p_toEntry.getID());
    } catch (BridelinException l_xe){
      // StorageServerException is rethrown unchanged, and any other BridelinException is wrapped
      // so callers see a single exception type.
      if (l_xe instanceof StorageServerException){ 
        throw (StorageServerException) l_xe;
      } else {
        throw new StorageServerException("AccessLogger:" + 422, l_xe, p_context);
      }
    }
  }
  
  /**
   * Rows are read from the source docstore, rewritten into the target docstore under the target
   * entry's ID, and only then deleted from the source.
   */
  public static void moveLogEntriesAcrossDocstores(DirectoryEntry p_fromEntry, DirectoryEntry p_toEntry, Context p_context) throws StorageServerException {
    try {
      // get connection for target docstore
      JDBCConnection l_toDBcon = ((ContextImpl)p_context).getDBConnection(p_toEntry.getDocstoreName());
      AccessLogSql l_toLogSql = (AccessLogSql) l_toDBcon.sqlClassLookup(m_className);

      // get list of log entries to copy
      Vector l_fromEntries = AccessLogger.getLifecycleLogEntries(p_fromEntry);

      // copy each entry
      LogEntryImpl l_logEntry = null;
      // Reset for each row inside the loop; the -1 starting values are never used in a write.
      int l_internalUserPrincipalID = -1;
      int l_internalOwnerPrincipalID = -1;
      // If any insert throws, the loop stops and the source delete below is skipped, so the source
      // rows stay in place.
      for (int i = 0; i < l_fromEntries.size(); i++) {
        l_logEntry = (LogEntryImpl) l_fromEntries.elementAt(i);
        // Principal IDs are resolved again for the target docstore, since the internal IDs stored
        // with the rows belong to the source docstore; access time, IP, action and names are
        // carried over unchanged.
        l_internalUserPrincipalID = PrincipalIDCache.getInternalPrincipalIDNoPrincipal(p_toEntry.getDocstoreName(), l_logEntry.getAccessingUserPrincipalID(), p_context);
        l_internalOwnerPrincipalID = PrincipalIDCache.getInternalPrincipalIDNoPrincipal(p_toEntry.getDocstoreName(), l_logEntry.getEntryOwnerPrincipalID(), p_context);
        l_toLogSql.addEntry(l_toDBcon, 
        					l_logEntry.getEntryName(), 
        					p_toEntry.getID(), 
				    		((VirtualServerImpl)l_logEntry.getEntryVirtualServer()).getID(), 
				    		l_logEntry.getEntryVersion(), 
				    		l_internalUserPrincipalID, 
				    		l_logEntry.getAccessingUserID(), 
				    		l_logEntry.getAccessingUserLocation(), 
				    		l_logEntry.getAccessingDisplayName(),
				    		l_logEntry.getAction(), 
				    		l_logEntry.getAccessTimestamp(), 
				    		l_logEntry.getAccessIPAddress(), 
				    		l_logEntry.getExtraInfo(), 
				    		l_logEntry.getEntrySize(),
				    		l_internalOwnerPrincipalID, 
				    		l_logEntry.getEntryOwnerUserID(), 
				    		l_logEntry.getEntryOwnerUserLocation(), 
				    		l_logEntry.getEntryOwnerDisplayName());
      }

      // get connection for source docstore
      
      JDBCConnection l_fromDBcon = ((ContextImpl)p_context).getDBConnection(p_fromEntry.getDocstoreName());
      AccessLogSql l_fromLogSql = (AccessLogSql) l_fromDBcon.sqlClassLookup(m_className);
      // The source rows are removed only after every row has been written to the target.
      l_fromLogSql.deleteLogEntriesByFileID(l_fromDBcon, p_fromEntry.getID());
    } catch (BridelinException l_xe){
      if (l_xe instanceof StorageServerException){ 
        throw (StorageServerException) l_xe;
      } else {
        throw new StorageServerException("AccessLogger:" + 449, l_xe, p_context);
      }
    }
  }


  private AccessLogger(){
  }

  /**
   * Shared by the event handlers: it takes name, source ID, docstore, logging flag and date from
   * the event, and turns any BridelinException into a log entry plus a context rollback, so the
   * event caller never sees it.
   */
  private static void addEntryNoException(FileSystemEntryEventImpl p_event, Context p_context, int p_rev, String p_action, String p_extraInfo, long p_fileSize, String p_owner){
    try {
      addEntry(p_event.getVirtualServer(), 
		       p_event.getFileSystemEntryName(), 
		       p_event.getEventSourceID(), 
		       p_event.getEventSourceDocumentStoreName(),
		       p_event.isAccessLogEnabled(),
		       p_context, 
		       p_rev, 
		       p_action, 
		       p_extraInfo, 
		       p_fileSize, 
		       p_owner,
		       p_event.getEventDate()); 
    } catch (BridelinException l_xe){
        XSSLog.logException(7, "AccessLogger:" + 50, l_xe);
        try {
          p_context.rollbackContext();
        } catch (BridelinException l_xe2){
          XSSLog.logException(0, "somewhere", "Rollback failed", l_xe2);
        }
    }
  }
  
  // File IDs that have log entries for the given path
  private static int[] getLogEntryFileIDs(VirtualServer p_virtualServer, String p_fileFullPath, Context p_context, JDBCConnection p_dbcon) throws StorageServerException {
	try {
      Vector l_vec = new Vector();
      AccessLogSql l_logSql = (AccessLogSql) p_dbcon.sqlClassLookup(m_className);
      JDBCResultSetWrapper l_rset = null;
      try {
        // Each result row's first column is a file ID that has log rows for this path on this
        // virtual server; duplicates in the result are kept as they come.
        l_rset = l_logSql.getLogEntryFileIDs(p_dbcon, p_fileFullPath, ((VirtualServerImpl)p_virtualServer).getID());
        while(l_rset.next()){
          l_vec.addElement(l_rset.getInt(1));
        }
      } finally {
        // The result set is closed in finally so it is released even when reading a row throws.
        if (l_rset != null){
          l_rset.close();
        }  
      }
  
      // Copies the collected Integer values into a plain array; no matching rows gives a
      // zero-length array, and the whole lookup then returns an empty Vector.
      int[] l_fileIDs = new int[l_vec.size()];
      for (int i = 0; i < l_fileIDs.length; ++i){
        l_fileIDs[i] = ((Integer)l_vec.get(i)).intValue();
      }
      return l_fileIDs;
  	} catch (InternalException l_xe){
      throw new StorageServerException("AccessLogger:" + 70, l_xe, p_context);
  	}
  }
  
  // One non-empty vector of log entries per file ID
  private static Vector getLogEntriesForFileIDs(VirtualServer p_virtualServer, int[] p_fileIDs, Context p_context, JDBCConnection p_dbcon) throws StorageServerException {
    // Drops file IDs with no rows, so every inner Vector returned is non-empty, which
    // mergeLogEntries depends on because it reads element 0 of each one.
    Vector l_vec = new Vector();
    for (int i = 0; i < p_fileIDs.length; i++) {
      Vector l_logEntries = getLogEntriesForFileID(p_virtualServer, p_fileIDs[i], p_context, p_dbcon);
      if (l_logEntries != null && l_logEntries.size() > 0) {
        l_vec.add(l_logEntries);
      }
    }
    return l_vec;
  }  
  	
  // Log entries stored for a single file ID
  private static Vector getLogEntriesForFileID(VirtualServer p_virtualServer, int p_fileID, Context p_context, JDBCConnection p_dbcon) throws StorageServerException {
    try {
      Vector l_vec = new Vector();
      AccessLogSql l_logSql = (AccessLogSql) p_dbcon.sqlClassLookup(m_className);
      JDBCResultSetWrapper l_rset = null;
      try {
        // Columns 1 to 14 map to the constructor arguments in the order noted, and column 15 holds
        // the entry name; the docstore slot is filled with this connection's pool ID.
        l_rset = l_logSql.getLogEntries(p_dbcon, p_fileID);
        while(l_rset.next()){
          l_vec.addElement(new LogEntryImpl(p_virtualServer, 
        		  l_rset.getString(15),  //filename
                  l_rset.getInt(1),      //file version
                  l_rset.getInt(2),      //accessing user principal id
                  l_rset.getString(3), 	 //accessing user id
                  l_rset.getString(4), 	 //accessing user location
                  l_rset.getString(5), 	 //accessing user display name
                  l_rset.getString(6), 	 //action
                  l_rset.getTimestamp(7),//access timestamp
                  l_rset.getString(8), 	 //access ip address
                  l_rset.getString(9), 	 //extra info
                  l_rset.getLong(10), 	 //entry size
                  l_rset.getInt(11), 	 //entry owner principal id
                  l_rset.getString(12),  //entry owner user id
                  l_rset.getString(13),  //entry owner user location
                  l_rset.getString(14),  //entry owner user display name
                  p_fileID, 
                  p_dbcon.getPoolID(), 
                  p_context));
        }
      } finally {
        // Closed in finally, as in getLogEntryFileIDs, so an exception while building entries
        // still releases the result set.
        if (l_rset != null){
          l_rset.close();
        }  
      }
  
      return l_vec;
    } catch (InternalException l_xe){
      throw new StorageServerException("AccessLogger:" + 413, l_xe, p_context);
    }
}

  /**
   * Interleaves the per-file lists by access time into one Vector, keeping only rows the context
   * may see; it empties and mutates p_logEntryImpls as it goes. The result is in time order only
   * when each inner list is already in ascending time order.
   */
  private static Vector mergeLogEntries(VirtualServer p_virtualServer, String p_fileFullPath, Context p_context, Vector p_logEntryImpls) throws StorageServerException {
    Vector l_vec = new Vector();
    Vector l_logEntries;
    Timestamp t =null, t2;

    // Each pass removes at least the row with the earliest head time, so the loop ends once every
    // list has been drained and removed.
    while (p_logEntryImpls.size() > 0) {
      // Find oldest capture time
      l_logEntries = (Vector) p_logEntryImpls.get(0);
      // t becomes the earliest first timestamp among all remaining lists; e.g. lists A=[10,30] and
      // B=[20] give t=10 on the first pass, then 20, then 30.
      t = ((LogEntryImpl) l_logEntries.get(0)).getAccessTimestamp();
      for (int i = 1; i < p_logEntryImpls.size(); i++) {
        l_logEntries = (Vector) p_logEntryImpls.get(i);
        t2 = ((LogEntryImpl) l_logEntries.get(0)).getAccessTimestamp();
        if (t2.before(t)) {
          t = t2;
        }
      }
      // consolidate all the log entries from all the tables up until that time
      for (int i = p_logEntryImpls.size()-1; i >= 0; i--) {
        // Lists are walked from the last index down so that removing an emptied list does not
        // shift the indices still to be visited.
        l_logEntries = (Vector) p_logEntryImpls.get(i);
        while(l_logEntries.size() > 0) {
          LogEntryImpl l_logEntryImpl = (LogEntryImpl) l_logEntries.get(0);
          // Stops at the first row later than t; rows with timestamps equal to t from several
          // lists are all taken in the same pass, with higher-indexed lists first.
          if (l_logEntryImpl.getAccessTimestamp().after(t)) {
            break;
          } else {
            // Denied rows are still removed from their list below, so filtering never stalls the
            // merge.
            boolean l_isEntryPermissionable = AccessLogger.isLogEntryPermissionable(p_virtualServer, p_context, l_logEntryImpl);
            if (l_isEntryPermissionable) {
              l_vec.add(l_logEntryImpl);
            }
            l_logEntries.removeElementAt(0);
          }
        }
        // A drained list is removed at once, which keeps every remaining list non-empty for the
        // next pass's get(0).
        if(l_logEntries.size() == 0){
          p_logEntryImpls.removeElementAt(i);
        }
      }
    }
    return l_vec;
  }

  /**
   * Decides whether the context may see one row. If an entry exists at the row's path, the
   * context's permission check on that entry decides. Otherwise an admin security manager, the
   * row's accessing user or the row's entry owner may see it, matched by principal ID.
   */
  private static boolean isLogEntryPermissionable(VirtualServer p_virtualServer, Context p_context, LogEntryImpl p_logEntryImpl) throws StorageServerException {
    boolean l_isLogEntryPermissionable = false;
    FileSystemEntry l_entry = null;
    try {
      // Looks up by the logged path as it exists now, so after a delete or move this may find a
      // different entry or none at all.
      l_entry = FileSystem.findEntry(p_virtualServer, p_logEntryImpl.getEntryName(), false, p_context);
      if (l_entry != null) {
        l_isLogEntryPermissionable = p_context.isEntryPermissionable(l_entry);
      } else {
        String l_user = p_context.getContextUser().getPrincipalID();
        // Without a current entry there is nothing to check permissions on, so the row is shown
        // only to these principals.
        if (p_context.isAdminSecurityManager() || 
        		l_user.equals(p_logEntryImpl.getAccessingUserPrincipalID()) || 
        		l_user.equals(p_logEntryImpl.getEntryOwnerPrincipalID())) {
          l_isLogEntryPermissionable = true;
        }
      }
    } catch (BridelinException l_xe){
      // Lacking permission on the entry found hides the row instead of failing the whole listing;
      // any other StorageServerException propagates and other exceptions are wrapped.
      if (l_xe instanceof EntryPermissionException) {
        // Do nothing. Let isLogEntryPermissionable stay false, and skip this entry
      } else if (l_xe instanceof StorageServerException){
        throw (StorageServerException) l_xe;
      } else {
        throw new StorageServerException("AccessLogger:" + 1131, l_xe, p_context);
      }
    }
    return l_isLogEntryPermissionable;
  }

}
