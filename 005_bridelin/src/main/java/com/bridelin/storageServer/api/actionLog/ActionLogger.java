package com.bridelin.storageServer.api.actionLog;

import com.bridelin.HotfixVersion;
import com.bridelin.common.InternalException;
import com.bridelin.common.OutputStreamUTF8Writer;
import com.bridelin.common.PrincipalIDCache;
import com.bridelin.common.SequenceGenerator;
import com.bridelin.common.VirtualServerImpl;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;
import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.ManagerCache;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.security.api.UserBase;
import com.bridelin.storageServer.actionLog.FileSystemEntryLogInfoImpl;
import com.bridelin.storageServer.actionLog.LogArchiveExporter;
import com.bridelin.storageServer.actionLog.LogArchiveImporter;
import com.bridelin.storageServer.actionLog.sql.ActionLoggerSql;
import com.bridelin.storageServer.admin.api.DocumentStore;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemTopLevelDirectory;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.StorageServerIOException;
import com.bridelin.storageServer.api.webApplication.ContextConfigData;
import com.bridelin.util.InternalUsersUtil;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/** ActionLogger.java is the class used to log actions.  Not only does it
  * log global and file actions, but it figures out which table based on which
  * <code>ActionType</code> is passed in.
  */

public class ActionLogger
{

private static final String m_className="com.bridelin.storageServer.api.actionLog.ActionLogger";

/** ClassVersionCache stuff
  */
static {
ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/api/actionLog/ActionLogger.java#26 $");
}


/** Returns a FileSystemEntryLogInfo class representing the parameter
  * FileSystemEntry.  This is used in connection with the logActionWithInfo
  * method.
  *
  * @param p_entry    the FileSystemEntry to transform
  * @return a FileSystemEntryLogInfo representing the parameter
  */
public static FileSystemEntryLogInfo getInfoFromFileSystemEntry(FileSystemEntry p_entry) throws BridelinException
  {
  // A null entry gives null info, which is allowed only for global actions. logActionWithInfo
  // rejects null for file actions.
  if(p_entry==null)
    return null;
  return new FileSystemEntryLogInfoImpl(p_entry);
  }


/** Logs an action in the repository.  If the action is a GlobalActionType, the log entry
  * is stored in the Common.Log file.  Otherwise, it is stored in the DocStore.Log file
  * of the entry specified.
  *
  * @param p_type     an instance of an ActionType that corresponds to the action that
  *                   is being logged
  * @param p_entry    the file system entry that the log entry should be associated with
  *                   (may be null when merely logging a global action)
  * @param p_server   the virtual server which the action occurs in (optional)
  * @param p_principal the principalID which performed the action
  * @param p_date     the timestamp of the action (optional - if null, the current time
  *                   is used)
  * @param p_properties the log properties for this entry (optional)
  * @param p_context  the context which contains the userID, path, etc
  */
public static void logAction(ActionType p_type, FileSystemEntry p_entry,
                             VirtualServer p_server, String p_principal,
                             Timestamp p_date, Hashtable p_properties, Context p_context)
 throws BridelinException
  {
  logActionWithInfo(p_type, getInfoFromFileSystemEntry(p_entry), p_server,
                    p_principal, p_date, p_properties, p_context);
  }   // End of logAction()


/** Logs an action in the repository.  If the action is a GlobalActionType, the log entry
  * is stored in the Common.Log file.  Otherwise, it is stored in the DocStore.Log file
  * of the entry specified.  This function operates identically to the logAction method
  * which takes a FileSystemEntry except it uses a FileSystemEntryLogInfo as the entry
  * reference instead.
  *
  * @param p_type       an instance of an ActionType that corresponds to the action that
  *                     is being logged
  * @param p_entry      the encapsulating information used to log the entry
  *                     (may be null when merely logging a global action)
  * @param p_server     the virtual server which the action occurs in (optional)
  * @param p_principal  the principalID which performed the action
  * @param p_date       the timestamp of the action (optional - if null, the current time
  *                     is used)
  * @param p_properties the log properties for this entry (optional)
  * @param p_context    the context which contains the userID, path, etc
  */
public static void logActionWithInfo(ActionType p_type, FileSystemEntryLogInfo p_entry,
                             VirtualServer p_server, String p_principal,
                             Timestamp p_date, Hashtable p_properties, Context p_context)
 throws BridelinException
  {
  JDBCConnection l_conDB=null;
  ContextImpl l_context=(ContextImpl)p_context;
  // The principal falls back in order: the user itself, then the "NO_USER@PUBLIC" user, then the
  // unauthenticated principal. This way an action is still logged under some principal when the ID
  // is unknown or null.
  UserBase l_user=InternalUsersUtil.findUserCached(p_principal);
  if (l_user==null) l_user=InternalUsersUtil.findUserCached("NO_USER@PUBLIC");

  if (l_user==null) l_user=PrincipalManager.getUnauthenticatedPrincipal(p_context);

  try
    {

    if (p_type instanceof GlobalActionType)
      {
      l_conDB=l_context.getBaseDBConnection();
      ActionLoggerSql l_logSQL=(ActionLoggerSql)l_conDB.sqlClassLookup(m_className);

      // Use the Bridelin external pool foir principals who perform tracked actions
      int l_iInternalPrincipalID=PrincipalIDCache.getInternalPrincipalID(
        "BRIDELIN_POOL",
        l_user,l_conDB);

      l_logSQL.logGlobalAction(l_conDB,
        SequenceGenerator.getNextval("xy_action_id"),
        p_type.getType(),
        (p_server!=null?Integer.valueOf(p_server.getID()):null),
        l_iInternalPrincipalID,  // int
        ((l_user!=null)?l_user.getID():null), // userID in prime
        ((l_user!=null)?l_user.getLocation():null), // loc in prime
        ((l_user!=null)?l_user.getDisplayName():null), // display name in prime
        p_date, // Date
        p_properties
         );
      }
    // Add the FileActionType case
    else if(p_type instanceof FileActionType)
      {
      if(p_entry==null)
        throw new StorageServerException("ActionLogger:86 - Invalid file system entry specified. FileActionType " +
                                         "actions must have an associated FileSystemEntry",
                                         p_context);
      // Casting to an implementation is actually OK because the match up will always
      // be the internal implementation of a FileSystemEntryLogInfo
      FileSystemEntryLogInfoImpl l_file=(FileSystemEntryLogInfoImpl)p_entry;
      ActionLogger.logFileAction((FileActionType)p_type,
                                 l_file.getDocstoreName(),
                                 l_file.getVirtualServer(),
                                 l_file.getId(),
                                 l_file.getName(),   // Name may be null
                                 l_user,
                                 p_date, // Date
                                 p_properties,
                                 (ContextImpl)p_context);
      }
    else
      {
      throw new StorageServerException("ActionLogger:87 - Invalid action type specified. ActionType filters must " +
                                       "derive from GlobalActionType or FileActionType", p_context);
      }
    }
  catch (InternalException l_exInternal)
    {
    throw new StorageServerException("ActionLogger:86",l_exInternal,l_context);
    }

  }



/** Searches for logged action.  The parameters are used to determine if certain
  * entries should be returned from the data base.  Parameters
  * that are null (empty Vectors, etc.) will be ignored.  All non-null parameters
  * are implicitly logical ORed together.
  *
  * @param p_types      the types of actions to return
  * @param p_principals the principals who performed the actions
  * @param p_entries    a Vector of FileSystemEntries to return actions for
  * @param p_server     the virtual server to return entries from
  * @param p_start      the earliest time a logged action could have occured
  * @param p_end        the latest time a logged action could have occured
  * @param p_properties the properties that must be set for the entry to be returned
  * @param p_context    the context
  */
public static LoggedAction[] findLoggedActions(ActionType[] p_types, String[] p_principals,
    FileSystemEntry[] p_entries, VirtualServer p_server, Timestamp p_start,
    Timestamp p_end, Hashtable p_properties, Context p_context)
  throws BridelinException
  {

  Vector l_vecGlobalType=new Vector();
  Vector l_vecDocstoreType=new Vector();
  generateActionMapping(p_types, l_vecGlobalType, l_vecDocstoreType);

  // Map each docstore name to a Vector of the FileSystemEntries in that docstore
  Hashtable l_hashDocStores=generateDocstoreMapping(p_entries);

  try
    {
    Vector l_vecRet=new Vector();
    // First, let's do the global db if we should
    if ((p_types==null || p_types.length==0 || l_vecGlobalType.size()>0)
         && (p_entries==null || p_entries.length==0))
      {
      searchGlobalSchema(l_vecGlobalType,
                         p_principals,
                         null, null, null, // No user IDs
                         p_server, p_start, p_end, p_properties,
                         p_context, l_vecRet);
      }

    // Finish with the search on the docstores
    if (p_types==null || p_types.length==0 || l_vecDocstoreType.size()>0)
      {
      searchDocstores(l_vecDocstoreType,
                      p_principals,
                      null, null, null, // No user IDs
                      l_hashDocStores, p_start, p_end, p_properties,
                      p_context, l_vecRet);
      }

    return (LoggedAction[])l_vecRet.toArray(new LoggedAction[0]);
    }
  catch (InternalException l_exInternal)
    {
    throw new StorageServerException("ActionLogger:266",l_exInternal,p_context);
    }

  }  // End of findLoggedActions(ActionType[], String[], FileSystemEntry[],
     //                        VirtualServer, Timestamp, Timestamp, Hashtable, Context)


/** This is identical to the previous findLoggedAction version except it
  * searches by user IDs (which are really key field IDs which can be mapped
  * to the user ID) rather than by principal type.  This method takes in the
  * full user ID as the first parameter and the user's location, and the user's
  * display name as the second and third parameter.
  *
  * @param p_types         the types of actions to return
  * @param p_userID        the user ID of the user principal which performed the logged actions
  * @param p_userLocation  the location of the user principal which performed the logged actions
  * @param p_displayName   the display name of the user principal which performed the logged actions
  * @param p_entries       a Vector of FileSystemEntries to return actions for
  * @param p_server        the virtual server to return entries from
  * @param p_start         the earliest time a logged action could have occured
  * @param p_end           the latest time a logged action could have occured
  * @param p_properties    the properties that must be set for the entry to be returned
  * @param p_context       the context
  */
public static LoggedAction[] findLoggedActions(ActionType[] p_types, String p_userID ,
    String p_userLocation, String p_displayName, FileSystemEntry[] p_entries, VirtualServer p_server,
    Timestamp p_start, Timestamp p_end, Hashtable p_properties, Context p_context)
  throws BridelinException
  {

  Vector l_vecGlobalType=new Vector();
  Vector l_vecDocstoreType=new Vector();
  generateActionMapping(p_types, l_vecGlobalType, l_vecDocstoreType);
  // Map each docstore name to a Vector of the FileSystemEntries in that docstore
  Hashtable l_hashDocStores=generateDocstoreMapping(p_entries);

  try
    {
    Vector l_vecRet=new Vector();
    // First, do the global db if needed
    if ((p_types==null || p_types.length==0 || l_vecGlobalType.size()>0)
         && (p_entries==null || p_entries.length==0))
      {
      // Notice how p_principals was passed in as null since we pass user
      // IDs instead
      searchGlobalSchema(l_vecGlobalType,
                         null,  // No principal IDs
                         p_userID, p_userLocation, p_displayName,
                         p_server, p_start, p_end, p_properties,
                         p_context, l_vecRet);
      }

    // Finish with the search on the docstores
    if (p_types==null || p_types.length==0 || l_vecDocstoreType.size()>0)
      {
      searchDocstores(l_vecDocstoreType,
                      null,    // No principal IDs
                      p_userID, p_userLocation, p_displayName,
                      l_hashDocStores, p_start, p_end, p_properties,
                      p_context, l_vecRet);
      }


    return (LoggedAction[])l_vecRet.toArray(new LoggedAction[0]);
    }
  catch (InternalException l_exInternal)
    {
    throw new StorageServerException("ActionLogger:361",l_exInternal,p_context);
    }

  }  // End of findLoggedActions(ActionType[], String, String, String, FileSystemEntry[],
     //                        VirtualServer, Timestamp, Timestamp, Hashtable, Context)


/** Searches for logged action.  The parameters are used to determine if certain
  * entries should be returned from the data base.  Parameters that are null
  * (empty Vectors, etc.) will be ignored.  All non-null parameters are implicitly
  * logical ORed together.
  *
  * @param p_types           the types of actions to return
  * @param p_principals      the principals who performed the actions
  * @param p_paths           an array of full paths starting with '/'; actions logged on these entries are
  *                          returned (does not cascade)
  * @param p_server          the virtual server to return entries from
  * @param p_start           the earliest time a logged action could have occured
  * @param p_end             the latest time a logged action could have occured
  * @param p_properties      the properties that must be set for the entry to be returned
  * @param p_context         the context
  * @param p_followPathChanges  Cascade the search of the paths on move/rename actions. If set
  *                          to true, if one of the paths in p_paths is changed through a
  *                          rename/move action, we will still return actions on <code>FileSystemEntry</code>
  *                          because it matches the path it was renamed to
  */
public static LoggedAction[] findLoggedActions(ActionType[] p_types, String[] p_principals,
    String[] p_paths, VirtualServer p_server, Timestamp p_start, Timestamp p_end,
    Hashtable p_properties, Context p_context, boolean p_followPathChanges)
  throws BridelinException
  {

  Vector l_vecGlobalType=new Vector();
  Vector l_vecDocstoreType=new Vector();
  generateActionMapping(p_types, l_vecGlobalType, l_vecDocstoreType);

  try
    {
    Vector l_vecRet=new Vector();
    // First, do the global db if needed
    if ((p_types==null || p_types.length==0 || l_vecGlobalType.size()>0)
         && (p_paths==null || p_paths.length==0))
      {
      searchGlobalSchema(l_vecGlobalType,
                         p_principals,
                         null, null, null, // No user IDs
                         p_server, p_start, p_end, p_properties,
                         p_context, l_vecRet);
      }

    // Finish with the search on the docstores
    if (p_types==null || p_types.length==0 || l_vecDocstoreType.size()>0)
      {
      searchDocstores(l_vecDocstoreType,
                      p_principals,
                      null, null, null, // No user IDs
                      p_paths,
                      p_server, p_start, p_end, p_properties,
                      p_context, l_vecRet, p_followPathChanges);
      }

    return (LoggedAction[])l_vecRet.toArray(new LoggedAction[0]);
    }
  catch (InternalException l_exInternal)
    {
    throw new StorageServerException("ActionLogger:450",l_exInternal,p_context);
    }

  }  // End of findLoggedAction(ActionType[], String[], String[], VirtualServer, Timestamp,
     //                         Timestamp, Hashtable, Context, boolean)


/** Searches for logged action.  The parameters are used to determine if certain
  * entries should be returned from the data base.  Parameters that are null
  * (empty Vectors, etc.) will be ignored.  All non-null parameters are implicitly
  * logical ORed together.  This searches by user IDs (which are really internal
  * ID IDs used to determine a user by ID, location, and display name) instead of
  * principal types (which generically search only by ID).
  *
  * @param p_types           the types of actions to return
  * @param p_userID          the user ID of the user principal which performed the logged actions
  * @param p_userLocation    the location of the user principal which performed the logged actions
  * @param p_displayName     the display name of the user principal which performed the logged actions
  * @param p_paths           an array of full paths starting with '/'; actions logged on these entries are
  *                          returned (does not cascade)
  * @param p_server          the virtual server to return entries from
  * @param p_start           the earliest time a logged action could have occured
  * @param p_end             the latest time a logged action could have occured
  * @param p_properties      the properties that must be set for the entry to be returned
  * @param p_context         the context
  * @param p_followPathChanges  Cascade the search of the paths on move/rename actions. If set
  *                          to true, if one of the paths in p_paths is changed through a
  *                          rename/move action, we will still return actions on <code>FileSystemEntry</code>
  *                          because it matches the path it was renamed to
  */
public static LoggedAction[] findLoggedActions(ActionType[] p_types,
    String p_userID, String p_userLocation, String p_displayName,
    String[] p_paths, VirtualServer p_server, Timestamp p_start, Timestamp p_end,
    Hashtable p_properties, Context p_context, boolean p_followPathChanges)
  throws BridelinException
  {

  Vector l_vecGlobalType=new Vector();
  Vector l_vecDocstoreType=new Vector();
  generateActionMapping(p_types, l_vecGlobalType, l_vecDocstoreType);

  try
    {
    Vector l_vecRet=new Vector();

    // First, do the global db if needed
    if ((p_types==null || p_types.length==0 || l_vecGlobalType.size()>0)
         && (p_paths==null || p_paths.length==0))
      {
      searchGlobalSchema(l_vecGlobalType,
                         null,  // No principal IDs
                         p_userID, p_userLocation, p_displayName,
                         p_server, p_start, p_end, p_properties,
                         p_context, l_vecRet);
      }

    // Finish with the search on the docstores
    if (p_types==null || p_types.length==0 || l_vecDocstoreType.size()>0)
      {
      searchDocstores(l_vecDocstoreType,
                      null, // No principal IDs
                      p_userID, p_userLocation, p_displayName,
                      p_paths,
                      p_server, p_start, p_end, p_properties,
                      p_context, l_vecRet, p_followPathChanges);
      }

    return (LoggedAction[])l_vecRet.toArray(new LoggedAction[0]);
    }
  catch (InternalException l_exInternal)
    {
    throw new StorageServerException("ActionLogger:543",l_exInternal,p_context);
    }

  }  // End of findLoggedAction(ActionType[], String, String, String, String[], VirtualServer,
     //                         Timestamp, Timestamp, Hashtable, Context, boolean)


/** Searches for logged actions.  The parameters are used to determine if certain
  * entries should be returned from the data base.  Parameters that are null
  * (empty Vectors, etc.) will be ignored.  All non-null parameters are implicitly
  * logical ORed together.  This version allows a lookup of logged actions under a
  * Document Store.
  *
  * @param p_types  the types of actions to return
  * @param p_principals  the principals who performed the actions
  * @param p_start  the earliest time a logged action could have occured
  * @param p_end    the latest time a logged action could have occured
  * @param p_properties  the properties that must be set for the entry to be returned
  * @param p_fromPath       the path to cascaded search from
  * @param p_server         the virtual server to return return entries from
  * @param p_context        the context
  * @param p_followPathChanges  Cascade the search of the path on move/rename actions. If set
  *                          to true, if path to start from in was changed through a
  *                          rename/move action, we will still return actions done on it
  *                          because it matches the path it was renamed to
  */
public static LoggedAction[] findLoggedActions(ActionType[] p_types, String[] p_principals,
    Timestamp p_start, Timestamp p_end, Hashtable p_properties, String p_fromPath,
    VirtualServer p_server, Context p_context, boolean p_followPathChanges)
  throws BridelinException
  {

  Vector l_vecGlobalType=new Vector();
  Vector l_vecDocstoreType=new Vector();
  generateActionMapping(p_types, l_vecGlobalType, l_vecDocstoreType);
  try
    {

    Vector l_vecRet=new Vector();
    // The global log holds no file entries, so a search rooted at a path never reads it. With
    // p_fromPath set, only docstore actions come back, even when no types are given.
    if ((p_types==null || p_types.length==0 || l_vecGlobalType.size()>0)
         && p_fromPath==null)
      {
      searchGlobalSchema(l_vecGlobalType,
                         p_principals,
                         null, null, null, // No user IDs
                         p_server, p_start, p_end, p_properties,
                         p_context, l_vecRet);
      }

    // Finish with the search on the docstores
    if (p_types==null || p_types.length==0 || l_vecDocstoreType.size()>0)
      {
      searchDocstores(l_vecDocstoreType,
                      p_principals,
                      null, null, null, // No user IDs
                      p_start, p_end,
                      p_properties, p_fromPath,
                      p_server, p_context, p_followPathChanges, l_vecRet);
      }

    return (LoggedAction[])l_vecRet.toArray(new LoggedAction[0]);
    }
  catch (InternalException l_exInternal)
    {
    throw new StorageServerException("ActionLogger:631",l_exInternal,p_context);
    }

  }  // End of findLoggedActions(ActionType[] p_types, String[] p_principals,
     //                         Timestamp p_start, Timestamp p_end, Hashtable p_properties,
     //                         String p_fromPath, VirtualServer p_server, Context p_context,
     //                         boolean p_followPathChanges)


/** Searches for logged actions.  The parameters are used to determine if certain
  * entries should be returned from the data base.  Parameters that are null
  * (empty Vectors, etc.) will be ignored.  All non-null parameters are implicitly
  * logical ORed together.  This version allows a lookup of logged actions under a
  * Document Store.
  *
  * @param p_types  the types of actions to return
  * @param p_userID         the user ID of the user principal which performed the logged actions
  * @param p_userLocation   the location of the user principal which performed the logged actions
  * @param p_displayName    the display name of the user principal which performed the logged actions
  * @param p_start  the earliest time a logged action could have occured
  * @param p_end    the latest time a logged action could have occured
  * @param p_properties  the properties that must be set for the entry to be returned
  * @param p_fromPath       the path to cascaded search from
  * @param p_server         the virtual server to return return entries from
  * @param p_context        the context
  * @param p_followPathChanges  Cascade the search of the path on move/rename actions. If set
  *                          to true, if path to start from in was changed through a
  *                          rename/move action, we will still return actions done on it
  *                          because it matches the path it was renamed to
  */
public static LoggedAction[] findLoggedActions(ActionType[] p_types,
    String p_userID, String p_userLocation, String p_displayName,
    Timestamp p_start, Timestamp p_end, Hashtable p_properties, String p_fromPath,
    VirtualServer p_server, Context p_context, boolean p_followPathChanges)
  throws BridelinException
  {

  Vector l_vecGlobalType=new Vector();
  Vector l_vecDocstoreType=new Vector();
  generateActionMapping(p_types, l_vecGlobalType, l_vecDocstoreType);
  try
    {
    Vector l_vecRet=new Vector();

    if ((p_types==null || p_types.length==0 || l_vecGlobalType.size()>0)
         && p_fromPath==null)
      {
      searchGlobalSchema(l_vecGlobalType,
                         null,  // No principal IDs
                         p_userID, p_userLocation, p_displayName,
                         p_server, p_start, p_end, p_properties,
                         p_context, l_vecRet);
      }

    // Finish with the search on the docstores
    if (p_types==null || p_types.length==0 || l_vecDocstoreType.size()>0)
      {
      searchDocstores(l_vecDocstoreType,
                      null,     // No principal IDs
                      p_userID, p_userLocation, p_displayName,
                      p_start, p_end,
                      p_properties, p_fromPath,
                      p_server, p_context, p_followPathChanges, l_vecRet);
      }

    return (LoggedAction[])l_vecRet.toArray(new LoggedAction[0]);
    }
  catch (InternalException l_exInternal)
    {
    throw new StorageServerException("ActionLogger:724",l_exInternal,p_context);
    }

  }  // End of findLoggedActions(ActionType[] p_types, String p_userID, String p_userLocation,
     //                         String p_displayName, Timestamp p_start, Timestamp p_end,
     //                         Hashtable p_properties, String p_fromPath, VirtualServer p_server,
     //                         Context p_context, boolean p_followPathChanges)


/** Used to archive logged entries from the repository and remove these
  * entries from all action log files after they have been archived to the
  * file system.
  *
  * @param p_server         the virtual server to take actions to archive
  * @param p_dateTo         the date to archive to
  * @param p_systemFilePath the file system path to store the archived logs
  * @param p_principalID    the principal ID responsible for the archive action
  * @param p_context        the context
  */
public static void archiveLogData(VirtualServer p_server, Timestamp p_dateTo,
                                  String p_principalID,
                                  String p_systemFilePath, Context p_context)
 throws BridelinException
  {
  // A null start date is passed, so the archive covers everything up to p_dateTo. The true flag
  // means the archived rows are then removed.
  archiveLogData(p_server, null, p_dateTo, p_principalID,
                 p_systemFilePath, true, p_context);
  }


/** Used to archive or extract logged entries.  Archived
  * logs are exported out in XML format, extracted logs are only copied
  * for later perusal.
  *
  * @param p_server         the virtual server to take actions to archive
  * @param p_dateFrom       the date to start archive at (optional)
  * @param p_dateTo         the date to archive entries to
  * @param p_principalID    the principal ID responsible for the archive
  * @param p_systemFilePath the file system path to store the archived/extracted logs
  * @param p_removeArchivedActions true = archive/remove action, false = extract only
  * @param p_context        the context
  */
public static void archiveLogData(VirtualServer p_server, Timestamp p_dateFrom,
                                  Timestamp p_dateTo, String p_principalID,
                                  String p_systemFilePath,
                                  boolean p_removeArchivedActions,
                                  Context p_context)
 throws BridelinException
  {
  // Do the export to the archive file
  ActionLogger.outputArchive(p_server, p_dateFrom, p_dateTo, p_systemFilePath, p_context);

  // Don't bother continuing if we're just extracting the log data
  if(!p_removeArchivedActions)
    return;

  // Remove the actions from the backend database
  ActionLogger.removeArchivedActions(p_server, p_dateFrom, p_dateTo,
                                     p_context);

  // Remember to add a log entry specifying that the log
  // was archived
  ActionLogger.logAction(new LogDataArchived(),
                   (FileSystemEntry)null, p_server, p_principalID,
                   new Timestamp((new java.util.Date()).getTime()), null, p_context);
  }


/** Restores the logged actions from an archived repository down into this
  * repository.
  *
  * @param p_server       the virtual server that the logged actions should be imported to
  * @param p_principalID  the principal ID used for the complete operation
  * @param p_systemFilePath  the full file path to a log archive file
  * @param p_context      the context
  */
public static void importArchivedLogData(VirtualServer p_server, String p_principalID,
                                         String p_systemFilePath, Context p_context)
 throws BridelinException
  {
  LogArchiveImporter l_importArchive=new LogArchiveImporter(
                                     new File(p_systemFilePath),
                                     p_server, p_context);
  // Records are imported one by one. If one fails, the import stops there, the rows already
  // imported stay in place, and no unarchive entry is logged.
  while(l_importArchive.hasNext())
    {
    l_importArchive.doNext();
    }

  // Remember to add a log entry specifying that the log
  // was unarchived successfully
  ActionLogger.logAction(new LogDataUnarchived(),
                         (FileSystemEntry)null, p_server, p_principalID,
                         new Timestamp((new java.util.Date()).getTime()), null, p_context);
  }


/** Used to log file actions.  Although this method lists a docstore name,
  * vserver id, and docstore id, it is not used cross docstore.  The reason
  * that it is provided as separate parameters is so that a FileSystemEntry
  * could delete itself and still provide delete actions without having to
  * query the database again.
  *
  * @param p_type           an instance of FileActionType that corresponds to the action that
  *                         is being logged
  * @param p_docstoreName   the name of the docstore connected with the entry
  * @param p_vServer        the virtual server of the entry being logged
  * @param p_docID          the ID of the logged entry
  * @param p_docName        the name of the logged entry
  * @param p_user           the UserBase object of the user that performed the action
  * @param p_date           the timestamp of the action (passed in case rename/move is used)
  * @param p_properties     the log properties for this entry (optional)
  * @param p_context        the context
  */
protected static void logFileAction(FileActionType p_type, String p_docstoreName,
                                    VirtualServer p_vServer, int p_docID, String p_docName,
                                    UserBase p_user, Timestamp p_date, Hashtable p_properties,
                                    ContextImpl p_context)
 throws BridelinException
  {
  JDBCConnection l_conDB=null;
  l_conDB=p_context.getDBConnection(p_docstoreName);
  ActionLoggerSql l_logSQL=(ActionLoggerSql)l_conDB.sqlClassLookup(m_className);

  // Use the external docstore pool for principals who perform tracked actions
  int l_iInternalPrincipalID=PrincipalIDCache.getInternalPrincipalID(
    p_docstoreName,
    p_user,l_conDB);

  l_logSQL.logFileAction(l_conDB,
      SequenceGenerator.getNextval("xy_action_id"),
      p_type.getType(),
      p_docID,
      p_vServer.getID(),
      p_docName,
      l_iInternalPrincipalID, //int
      ((p_user!=null)?p_user.getID():null), // userID in prime
      ((p_user!=null)?p_user.getLocation():null), // loc in prime
      ((p_user!=null)?p_user.getDisplayName():null),
      p_date, // Date
      p_properties);

  }

/** This method takes a ActionType Vector and converts it into an internal
  * representation of what logs need to be hit.
  *
  * @param p_types      the types specified in the api call
  * @param p_vecGlobal  the vector for the global types
  * @param p_vecDocstore the vector for the docstore actions
  */
private static void generateActionMapping(ActionType[] p_types,
                                          Vector p_vecGlobal, Vector p_vecDocstore)
 throws InternalException
  {
  // A null array leaves both vectors empty, and callers treat that as "all types". An empty array
  // gives the same result.
  if(p_types==null)
    return;

  for(int l_iCurAction=0;l_iCurAction<p_types.length;l_iCurAction++)
    {
    if(p_types[l_iCurAction] instanceof FileActionType)
      {
      p_vecDocstore.add(p_types[l_iCurAction]);
      }
    else if(p_types[l_iCurAction] instanceof GlobalActionType)
      {
      p_vecGlobal.add(p_types[l_iCurAction]);
      }
    else
      {
      // An ActionType that is neither file nor global stops the whole search before any database
      // is queried.
      throw new InternalException("ActionLogger:232 - Invalid action type specified. ActionType filters " +
                                  "must derive from GlobalActionType or FileActionType");
      }
    } // End of for(...)

  }  // End of generateActionMapping()


/** This method takes a FileSystemEntry vector and converts it into an internal
  * representation of what logs need to be hit.  This method can be passed a
  * null array and will return an empty hash table.
  *
  * @param p_entries  the entries specified in the api call
  */
private static Hashtable generateDocstoreMapping(FileSystemEntry[] p_entries)
  {
  Hashtable l_hashRet=new Hashtable();

  // Nothing to map when no entries are passed in
  if(p_entries!=null)
    {
    for(int l_iCurEntry=0;l_iCurEntry<p_entries.length;l_iCurEntry++)
      {
      // Get the internal entry class of this entry.  This is
      // OK because these entries are derived from the current
      // docstore and the cast would work properly
      String l_strDocStore=((DirectoryEntry)p_entries[l_iCurEntry]).getDocstoreName();

      Object l_objHashEntry=l_hashRet.get(l_strDocStore);
      if(l_objHashEntry!=null)
        {
        (((Vector)l_objHashEntry)).add(p_entries[l_iCurEntry]);
        }
      else
        {
        // Create the vector and add the entry
        Vector l_vecDocstore=new Vector();
        l_vecDocstore.add(p_entries[l_iCurEntry]);
        l_hashRet.put(l_strDocStore,l_vecDocstore);
        }

      }   // End of for(...)

    }   // End of if(...)

  return l_hashRet;

  }   // End of generateDocstoreMapping(FileSystemEntry[])


/** This method searches on the global common docstore.
  */
private static void searchGlobalSchema(Vector p_vecTypes, String[] p_strPrincipals,
                                       String p_strUserID, String p_strUserLocation,
                                       String p_strDisplayName,
                                       VirtualServer p_vsServer, Timestamp p_timeStart,
                                       Timestamp p_timeEnd, Hashtable p_hashProperties,
                                       Context p_context, Vector p_vecRet)
 throws InternalException, StorageServerException
  {
  JDBCConnection l_conDB=null;
  JDBCResultSetWrapper l_setActions=null;

  // If no principals are given, the array has length zero, and the SQL layer gets an empty ID
  // array rather than null.
  int[] l_iInternalPrincipalID=new int[p_strPrincipals!=null?p_strPrincipals.length:0];

  try
    {
    l_conDB=((ContextImpl)p_context).getBaseDBConnection();
    ActionLoggerSql l_logSQL=(ActionLoggerSql)l_conDB.sqlClassLookup(m_className);

    // We need to map each p_strPrincipal to an internal ID.  Null entires in
    // the principal vector are treated as null principals and are fine.
    for(int l_iCurPrincipal=0;l_iCurPrincipal<l_iInternalPrincipalID.length;l_iCurPrincipal++)
      l_iInternalPrincipalID[l_iCurPrincipal]=PrincipalIDCache.getInternalPrincipalIDNoPrincipal(
          // Unless a null is passed in, use the external pool
          "BRIDELIN_POOL",
          p_strPrincipals[l_iCurPrincipal],
          l_conDB
          );

    // Query the target system catalog
    l_setActions=l_logSQL.queryLoggedGlobalActions(l_conDB, p_vecTypes,
                                                 l_iInternalPrincipalID,
                                                 p_strUserID, p_strUserLocation, p_strDisplayName,
                                                 p_timeStart, p_timeEnd,
                                                 p_hashProperties,
                                                 p_vsServer
                                                 );
    ContextConfigData l_appModule=p_context.getContextConfigData();

    loadGlobalLoggedActions(l_conDB,
                               l_setActions,
                               p_vecRet, l_appModule);
    }
  finally
    {
    // The result set is closed even when loading fails. The connection is not released here.
    if(l_setActions!=null)
      {
      l_setActions.close();
      l_setActions=null;
      }
    }
  }


/** This method searches on the set of docstore logs that are being used.
  */
private static void searchDocstores(Vector p_vecTypes, String[] p_strPrincipals,
                                    String p_strUserIDs, String p_strUserLocations,
                                    String p_strDisplayName,
                                    Hashtable p_hashDocstores, Timestamp p_timeStart,
                                    Timestamp p_timeEnd, Hashtable p_hashProperties,
                                    Context p_context, Vector p_vecRet)
 throws InternalException, StorageServerException
  {
  JDBCConnection l_conDB=null;
  JDBCResultSetWrapper l_setActions=null;

  // The array is created once and then overwritten for each docstore, because internal principal
  // IDs are looked up per docstore pool and differ between docstores.
  int[] l_iInternalPrincipalID=new int[p_strPrincipals!=null?p_strPrincipals.length:0];

  Hashtable l_hashDocstores=p_hashDocstores;
  // With no entries to filter on, every docstore is searched. The map value here is the name
  // String, not a Vector, so l_vecEntries becomes null below and the docstore query runs without
  // an entry filter.
  if(l_hashDocstores==null || l_hashDocstores.size()==0)
    {
    String[] l_strDocStore=DocumentStore.getAllDocumentStoreNames(p_context);

    l_hashDocstores=new Hashtable(l_strDocStore.length);
    for(int l_iCurDocStore=0;l_iCurDocStore<l_strDocStore.length;l_iCurDocStore++)
      l_hashDocstores.put(l_strDocStore[l_iCurDocStore],l_strDocStore[l_iCurDocStore]);
    }


  // Step through each docstore connection and query the log
  Enumeration l_enumDocStores=l_hashDocstores.keys();
  while(l_enumDocStores.hasMoreElements())
    {
    // Each docstore has its own try/finally, so the result set from one docstore is closed before
    // the next query replaces l_setActions.
    try
      {
      String l_strDocStore=(String)l_enumDocStores.nextElement();

      Object l_objEntries=l_hashDocstores.get(l_strDocStore);
      // A Vector value comes from generateDocstoreMapping and limits the query to those entries.
      // Any other value means the whole docstore log is read.
      Vector l_vecEntries=((l_objEntries instanceof Vector)
                           ?(Vector)l_objEntries
                           :null);

      l_conDB=((ContextImpl)p_context).getDBConnection(l_strDocStore);
      ActionLoggerSql l_logSQL=(ActionLoggerSql)l_conDB.sqlClassLookup(m_className);

      // We need to map each p_strPrincipal to an internal ID.  Null entires in
      // the principal vector are treated as null principals and are fine.
      for(int l_iCurPrincipal=0;l_iCurPrincipal<l_iInternalPrincipalID.length;l_iCurPrincipal++)
        l_iInternalPrincipalID[l_iCurPrincipal]=PrincipalIDCache.getInternalPrincipalIDNoPrincipal(
            l_strDocStore,                  // From current doc store
            p_strPrincipals[l_iCurPrincipal],
            l_conDB
           );

      // Query the target system catalog
      l_setActions=l_logSQL.queryLoggedFileActions(l_conDB, p_vecTypes,
                                                 l_iInternalPrincipalID,
                                                 p_strUserIDs, p_strUserLocations,
                                                 p_strDisplayName,
                                                 l_vecEntries,
                                                 p_timeStart, p_timeEnd,
                                                 p_hashProperties);

      loadDocstoreLoggedActions(l_strDocStore,
                                l_conDB,
                                l_setActions,
                                p_context, p_vecRet);
      }
    finally
      {
      if(l_setActions!=null)
        {
        l_setActions.close();
        l_setActions=null;
        }
      }   // End of try..finally block

    }   // End of while(...)

  }  // End of searchDocstores(...)


/** This method searches on the set of docstore logs that are being used.
  */
private static void searchDocstores(Vector p_vecTypes, String[] p_strPrincipals,
                                    String p_strUserID, String p_strUserLocation,
                                    String p_strDisplayName, String[] p_paths,
                                    VirtualServer p_server,
                                    Timestamp p_timeStart,
                                    Timestamp p_timeEnd, Hashtable p_hashProperties,
                                    Context p_context, Vector p_vecRet, boolean p_bFollowEntries)
 throws InternalException, StorageServerException
  {
  JDBCConnection l_conDB=null;
  JDBCResultSetWrapper l_setActions=null;

  int[] l_iInternalPrincipalID=new int[p_strPrincipals!=null?p_strPrincipals.length:0];

  // This overload always searches every docstore, and the path filtering is done inside the SQL
  // query.
  String[] l_strDocStores=DocumentStore.getAllDocumentStoreNames(p_context);

  // Step through each docstore connection and query the log
  for(int l_iCurDocStore=0;l_iCurDocStore<l_strDocStores.length;l_iCurDocStore++)
    {
    try
      {
      l_conDB=((ContextImpl)p_context).getDBConnection(l_strDocStores[l_iCurDocStore]);
      ActionLoggerSql l_logSQL=(ActionLoggerSql)l_conDB.sqlClassLookup(m_className);

      // We need to map each p_strPrincipal to an internal ID.  Null entires in
      // the principal vector are treated as null principals and are fine.
      for(int l_iCurPrincipal=0;l_iCurPrincipal<l_iInternalPrincipalID.length;l_iCurPrincipal++)
        l_iInternalPrincipalID[l_iCurPrincipal]=PrincipalIDCache.getInternalPrincipalIDNoPrincipal(
            l_strDocStores[l_iCurDocStore],                  // From current doc store
            p_strPrincipals[l_iCurPrincipal],
            l_conDB
           );

      // Query the target system catalog
      l_setActions=l_logSQL.queryLoggedFileActions(l_conDB, p_vecTypes,
                                                 l_iInternalPrincipalID,
                                                 p_strUserID, p_strUserLocation, p_strDisplayName,
                                                 p_paths,
                                                 p_server,
                                                 p_timeStart, p_timeEnd,
                                                 p_hashProperties, p_bFollowEntries);

      loadDocstoreLoggedActions(l_strDocStores[l_iCurDocStore],
                                l_conDB,
                                l_setActions,
                                p_context, p_vecRet);
      }
    finally
      {
      if(l_setActions!=null)
        {
        l_setActions.close();
        l_setActions=null;
        }
      }   // End of try..finally block

    }   // End of for(...)

  }  // End of searchDocstores(...)


/** This method searches on the set of docstore logs that are being used.
  */
private static void searchDocstores(Vector p_vecTypes, String[] p_strPrincipals,
                                    String p_strUserID, String p_strUserLocation,
                                    String p_strDisplayName,
                                    Timestamp p_timeStart,
                                    Timestamp p_timeEnd, Hashtable p_hashProperties,
                                    String p_strFromPath, VirtualServer p_vsServer,
                                    Context p_context, boolean p_bFollowEntries, Vector p_vecRet)
 throws BridelinException
  {
  JDBCConnection l_conDB=null;
  JDBCResultSetWrapper l_setActions=null;

  int[] l_iInternalPrincipalID=new int[p_strPrincipals!=null?p_strPrincipals.length:0];

  String[] l_strDocStores=null;

  // Figure out the correct doc stores to query
  if(p_strFromPath==null || "".equals(p_strFromPath) || "/".equals(p_strFromPath))
    {
    l_strDocStores=DocumentStore.getAllDocumentStoreNames(p_context);
    }
  else
    {
    FileSystemTopLevelDirectory l_tldSearch=FileSystem.findTopLevelDirectoryEntry(
                                                p_vsServer,
                                                FileSystemUtil.getTopLevelDirectory(p_strFromPath),
                                                p_context);
    // If the top-level directory does not exist on this virtual server, nothing can match, so the
    // method returns with no results added instead of throwing.
    if(l_tldSearch==null)
      return;

    l_strDocStores=new String[] { l_tldSearch.getDocumentStoreName() };
    }

  // Step through each docstore connection and query the log
  for(int l_iCurDocStore=0;l_iCurDocStore<l_strDocStores.length;l_iCurDocStore++)
    {
    try
      {
      l_conDB=((ContextImpl)p_context).getDBConnection(l_strDocStores[l_iCurDocStore]);
      ActionLoggerSql l_logSQL=(ActionLoggerSql)l_conDB.sqlClassLookup(m_className);

      // We need to map each p_strPrincipal to an internal ID.  Null entires in
      // the principal vector are treated as null principals and are fine.
      for(int l_iCurPrincipal=0;l_iCurPrincipal<l_iInternalPrincipalID.length;l_iCurPrincipal++)
        l_iInternalPrincipalID[l_iCurPrincipal]=PrincipalIDCache.getInternalPrincipalIDNoPrincipal(
            l_strDocStores[l_iCurDocStore],                  // From current doc store
            p_strPrincipals[l_iCurPrincipal],
            l_conDB
           );

      // Query the target system catalog
      l_setActions=l_logSQL.queryLoggedFileActions(l_conDB, p_vecTypes,
                                                 l_iInternalPrincipalID,
                                                 p_strUserID, p_strUserLocation, p_strDisplayName,
                                                 p_timeStart, p_timeEnd,
                                                 p_hashProperties,
                                                 p_strFromPath,
                                                 p_vsServer,
                                                 p_bFollowEntries);

      loadDocstoreLoggedActions(l_strDocStores[l_iCurDocStore],
                                l_conDB,
                                l_setActions,
                                p_context, p_vecRet);
      }
    finally
      {
      if(l_setActions!=null)
        {
        l_setActions.close();
        l_setActions=null;
        }
      }   // End of try..finally block

    }   // End of for(...)

  }  // End of searchDocstores(...)


/** This method loads a Vector with global log entries.
  */
private static void loadGlobalLoggedActions(JDBCConnection p_conDB,
                                            JDBCResultSetWrapper p_setActions,
                                            Vector p_vecRet, ContextConfigData p_webAppModule)
 throws InternalException, StorageServerException
  {
  ActionLoggerSql l_logSQL=(ActionLoggerSql)p_conDB.sqlClassLookup(m_className);

  while(p_setActions.next())
    {
    // Result columns are read by position: 1 action ID, 2 type, 3 internal principal, 4 server, 5
    // time, and 6 to 8 user ID, location and display name. This must stay in step with
    // queryLoggedGlobalActions.
    int l_iActionID=p_setActions.getInt(1);
    Hashtable l_hashProperties=l_logSQL.loadLoggedGlobalActionProperties(p_conDB, l_iActionID);

    // If the virtual server is not null, draw it in inside this virtual server parameter.
    // Otherwise, return a null virtual server
    VirtualServer l_vsServer=null;
    // wasNull() must be checked right after getInt, because a NULL server column reads back as 0.
    int l_iVirtualServerID=p_setActions.getInt(4);
    if(!p_setActions.wasNull())
      {

      l_vsServer=VirtualServerImpl.find(l_iVirtualServerID);

      }

    // The internal principal ID is mapped back through the same "BRIDELIN_POOL" pool used when the
    // action was logged.
    int l_principalImplID=ManagerCache.getPrincipalImplID(p_webAppModule);
    String l_strPrincipalID=PrincipalIDCache.getPrincipalID(
      "BRIDELIN_POOL", // global actions use the Bridelin pool
      p_setActions.getInt(3),
      l_principalImplID,
      p_conDB
      ).getPrincipalID();   // principalID cannot be null

    // Create the logged action object for the returned file
    LoggedAction l_action=new LoggedAction(
      p_setActions.getString(2),  // ActionType
      l_strPrincipalID,
      p_setActions.getString(6),  // userID
      p_setActions.getString(7),  // userLocation
      p_setActions.getString(8),  // displayname
      null,                      // Null entry
      null,                      // Null path
      l_vsServer,
      p_setActions.getTimestamp(5),
      l_hashProperties);

    p_vecRet.add(l_action);

    }   // End of while(...)

  }


/** This method loads a Vector with docstore log entries.
  */
private static void loadDocstoreLoggedActions(String p_strDocStore,
                                              JDBCConnection p_conDB,
                                              JDBCResultSetWrapper p_setActions,
                                              Context p_context, Vector p_vecRet)
 throws InternalException, StorageServerException
  {
  ActionLoggerSql l_logSQL=(ActionLoggerSql)p_conDB.sqlClassLookup(m_className);

  while(p_setActions.next())
    {
    // Docstore columns are read by position: 1 ID, 2 type, 3 principal, 4 server, 5 time, 6 entry
    // ID, 7 path, and 8 to 10 user ID, location and display name.
    int l_iActionID=p_setActions.getInt(1);
    Hashtable l_hashProperties=l_logSQL.loadLoggedFileActionProperties(p_conDB, l_iActionID);

    // The entry is looked up by the ID in column 6 within this docstore. The false flag and the
    // result for a deleted entry are set by DirectoryEntry, so the path in column 7 is the record
    // that stays reliable.
    FileSystemEntry l_fsEntry = DirectoryEntry.findFromEntryID(
                              DirectoryEntry.getEntryID(
                                p_setActions.getInt(6),
                                p_strDocStore),
                              false,
                              (ContextImpl)p_context);

    // If the virtual server is not null, draw it in inside this virtual server parameter.
    // Otherwise, return a null virtual server
    VirtualServer l_vsServer=null;
    int l_iVirtualServerID=p_setActions.getInt(4);
    if(!p_setActions.wasNull())
      {

      l_vsServer=VirtualServerImpl.find(l_iVirtualServerID);

      }

    // Create the logged action object for the returned file
    ContextConfigData l_appModule=p_context.getContextConfigData();
    int l_principalImplID=ManagerCache.getPrincipalImplID(l_appModule);
    // The principal is resolved through this docstore's pool, to match how logFileAction stored
    // it.
    String l_strPrincipalID=PrincipalIDCache.getPrincipalID(
      p_strDocStore, // from current docstore
      p_setActions.getInt(3),
      l_principalImplID,
      p_conDB
      ).getPrincipalID();  // principalID cannot be null

    LoggedAction l_action=new LoggedAction(
      p_setActions.getString(2),    // ActionType
      l_strPrincipalID,
      p_setActions.getString(8),    // userID
      p_setActions.getString(9),    // userLocation
      p_setActions.getString(10),   // display name
      l_fsEntry,
      p_setActions.getString(7),    // fullPath
      l_vsServer,
      p_setActions.getTimestamp(5),
      l_hashProperties);

    p_vecRet.add(l_action);

    }   // End of while(...)

  }


/** This method writes the logged actions in the given date range to an XML
  * archive file.
  *
  * @param p_server           the virtual server of the entries to archive
  * @param p_dateFrom         the date to archive from
  * @param p_dateTo           the date to archive to
  * @param p_systemFilePath   the file system path to store the archive in; must
  *                           be writable on the server
  * @param p_context          the context
  */
private static void outputArchive(VirtualServer p_server,
                                  Timestamp p_dateFrom, Timestamp p_dateTo,
                                  String p_systemFilePath, Context p_context)
  throws BridelinException
  {
    try
    {
      // The false flag is passed to OutputStreamUTF8Writer. The writer is closed only when the
      // export succeeds, and an IOException skips the close.
      OutputStreamUTF8Writer l_writeOutput=new OutputStreamUTF8Writer(p_systemFilePath, false);
      // The root element records the release version, around the entries written by
      // LogArchiveExporter.
      l_writeOutput.write("<documentrepository version=\"" +
                          com.bridelin.HotfixVersion.getReleaseVersion() + "\">");
      l_writeOutput.write(System.getProperty("line.separator"));
      LogArchiveExporter.exportArchive(p_server, p_dateFrom, p_dateTo, 1,
                                       l_writeOutput,
                                       p_context, true);
      l_writeOutput.write("</documentrepository>");
      l_writeOutput.write(System.getProperty("line.separator"));

      l_writeOutput.flush();
      l_writeOutput.close();
    }
    catch(IOException l_exIO)
    {
      throw new StorageServerIOException("ActionLogger:401", l_exIO, p_context);
    }
  }


/** Removes the archived actions from the global log and from the log of
  * every document store.
  *
  * @param p_server           the virtual server of the entries to remove
  * @param p_dateFrom         the date to remove from
  * @param p_dateTo           the date to remove to
  * @param p_context          the context
  */
private static void removeArchivedActions(VirtualServer p_server,
                                          Timestamp p_dateFrom,
                                          Timestamp p_dateTo, Context p_context)
  throws StorageServerException
  {
  JDBCConnection l_conDB=null;
  try
  {
    l_conDB=((ContextImpl)p_context).getBaseDBConnection();
    ActionLoggerSql l_logSQL=(ActionLoggerSql)l_conDB.sqlClassLookup(m_className);
    // Global rows are removed first, then each docstore in turn. If a step fails, the deletions
    // already done stay in place.
    l_logSQL.removeGlobalActions(l_conDB, p_server, p_dateFrom, p_dateTo);

    String[] l_strDocStores=DocumentStore.getAllDocumentStoreNames(p_context);

    // Step through each docstore connection and remove from the log
    for(int l_iCurDocStore=0;l_iCurDocStore<l_strDocStores.length;l_iCurDocStore++)
    {
      // l_conDB and l_logSQL are reassigned for each docstore, because each docstore has its own
      // connection and SQL class.
      l_conDB=((ContextImpl)p_context).getDBConnection(l_strDocStores[l_iCurDocStore]);
      l_logSQL=(ActionLoggerSql)l_conDB.sqlClassLookup(m_className);

      l_logSQL.removeFileActions(l_conDB, p_server, p_dateFrom, p_dateTo);
    }
  }
  catch (InternalException l_exInternal)
  {
    throw new StorageServerException("ActionLogger:387",l_exInternal,p_context);
  }
  catch (SQLException l_exSQL)
  {
    throw new StorageServerException("ActionLogger:387",l_exSQL,p_context);
  }
  }

}  // End of ActionLogger
