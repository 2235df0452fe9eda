package com.bridelin.fileSystem;

import com.bridelin.common.InternalException;
import com.bridelin.common.PrincipalIDCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;
import com.bridelin.common.properties.DeadProperty;
import com.bridelin.common.properties.DeadPropertyDefinition;
import com.bridelin.common.properties.InternalPropertyOwner;
import com.bridelin.common.properties.PropertyStore;
import com.bridelin.common.properties.UnsupportedPropertyException;
import com.bridelin.fileSystem.events.RemoveNullResourceEventImpl;
import com.bridelin.fileSystem.events.StorageServerEventBrokerImpl;
import com.bridelin.fileSystem.sql.DirectoryEntrySql;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.UserBase;
import com.bridelin.storageServer.api.DuplicateEntryException;
import com.bridelin.storageServer.api.EntryConditionsException;
import com.bridelin.storageServer.api.EntryLockedException;
import com.bridelin.storageServer.api.EntryPermissionDeniedException;
import com.bridelin.storageServer.api.EntryWriteException;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.InvalidRequestException;
import com.bridelin.storageServer.api.RevisionNotFoundException;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.recordsManagement.records5015.UniqueIDPropertyDefinitionValidator;
import com.bridelin.storageServer.classification.DocumentClassImpl;
import com.bridelin.storageServer.properties.api.DuplicatePropertyException;
import com.bridelin.storageServer.properties.api.InvalidPropertyValueException;
import com.bridelin.storageServer.properties.api.LongArrayProperty;
import com.bridelin.storageServer.properties.api.Property;
import com.bridelin.storageServer.properties.api.PropertyDefinition;
import com.bridelin.storageServer.properties.api.PropertyException;
import com.bridelin.storageServer.properties.api.PropertyValueFormatException;
import com.bridelin.storageServer.properties.api.PropertyWriteException;
import com.bridelin.storageServer.security.api.FileSystemStandardSecurityManager;
import com.bridelin.util.XSSLog;
import com.bridelin.workflow.security.GlobalUserCacheManager;
import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public abstract class DirectoryEntry implements FileSystemEntry, InternalPropertyOwner
{
  protected String m_preMoveName;
  protected ContextImpl m_context;
  protected VirtualServer m_virtualServer;
  protected int m_ownerPrincipalID;
  protected String m_contentType;
  protected String m_contentLanguage;
  protected int m_ID;

  protected int m_entryID;

  protected boolean m_userReadable;
  protected boolean m_userWriteable;
  protected boolean m_userDeleteable;
  protected boolean m_userPermissionable;
  protected boolean m_userChildInheritReadable;
  protected boolean m_userChildInheritWriteable;
  protected boolean m_userChildInheritDeleteable;
  protected boolean m_userChildInheritPermissionable;
  protected boolean m_ownerDeleteable;
  protected boolean m_ownerWriteable;
  protected boolean m_ownerChildInheritDeleteable;
  protected boolean m_ownerChildInheritWriteable;

  //Was the DB row locked? 0: not locked, 1: locked, 2: locked because of an ancestor infinity lock
  protected int m_dbRowLocked;
  protected boolean m_hasLocks;
  protected boolean m_hasDeadProperties;
  protected boolean m_locksLoadedFromDB=false;
  protected int m_lockType;
  protected boolean m_logging;
  protected long m_fileSize;
  protected int m_latestVersion;
  protected long m_quota;
  protected boolean m_quotaProtected;
  protected String m_trashcanPath;
  protected java.sql.Timestamp m_creationDate;
  protected int m_createdBy;
  protected java.sql.Timestamp m_lastUpdateDate;
  protected int m_lastUpdatedBy;
  protected int m_highestVersion;
  protected boolean m_hasSubscriptions = false;
  protected String m_docStore;
  protected String m_lifecycleState;

  protected PropertyStore m_propertyStore;
  private int m_parentID;
  private int m_pathID=-1;

  private static String m_className = "com.bridelin.fileSystem.DirectoryEntry";
  private DirectoryEntrySql m_direntSql;


  private Hashtable<String,Lock> m_locks = null;

  protected void copyProperties(DirectoryEntry p_fromDirent, int p_fromVersion, boolean p_copyNonVersionedProperties,
    Set<PropertyDefinition> p_propsNotToCopy)
      throws StorageServerException, EntryLockedException, EntryWriteException,
	     EntryConditionsException, InvalidRequestException, EntryPermissionDeniedException,
             PropertyValueFormatException
    {
      try
      {
        Property[] l_props;
        // The file version target must be set before the properties are read, so the properties
        // come from p_fromVersion and not from the current version.
        if (p_fromDirent instanceof File)
        {
          ((File)p_fromDirent).setFileVersionTarget(p_fromVersion);
        }

        if (p_copyNonVersionedProperties)
        {
          l_props = p_fromDirent.getProperties(false,m_context);
        }
        else
        {
          // This path copies only the versioned properties of the source.
          l_props = p_fromDirent.m_propertyStore.getVersionedProperties(p_fromDirent.m_context).getProperties(false,m_context);
        }

        for (int i=0;i<l_props.length;i++)
        {
          //only dead properties are expected here
          DeadProperty l_prop = (DeadProperty)l_props[i];
          // A null or empty exclusion set means every property is copied.
          if(p_propsNotToCopy != null && !(p_propsNotToCopy.size() ==0) && p_propsNotToCopy.contains(l_prop.getPropertyDefinition())){
            continue;
          }
          PropertyDefinition l_propDef=l_prop.getPropertyDefinition();
          // Classification properties are never copied here.
          if (isClassificationProperty(l_propDef)){
            continue;
          }

          //Don't create property if it already exists
          DeadProperty l_findProp = (DeadProperty)m_propertyStore.getProperty(l_propDef,false,m_context);
          //A unique ID property is added with an empty value, since copying the real value
          //would violate uniqueness as soon as the new property is added
          boolean l_isUniqueIdProp = false;
          if (l_propDef.getPropertyDefinitionValidator2() instanceof UniqueIDPropertyDefinitionValidator)
          {
            l_isUniqueIdProp = true;
          }

          if (l_findProp == null){
            // If the property is missing, it is created. A unique ID property gets "" in place of
            // the source value.
            m_propertyStore.internalAddProperty((DeadPropertyDefinition)l_propDef, (l_isUniqueIdProp) ? "" : l_prop.getNativeValue(), l_prop.getValueLang(), l_prop.getPropertyValueNamespaces(), false, false, m_context);
          }
          else
          {
            // An existing unique ID property keeps its own value. Every other existing property is
            // overwritten with the source value.
            if (!l_isUniqueIdProp)
            l_findProp.setNativeValue(l_prop.getNativeValue(), false, m_context);
          }
        }

      }
      catch (PropertyWriteException l_pwe)
      {
        // Any property write failure is reported as a write failure on this entry, under this
        // entry's name.
        throw new EntryWriteException(getVirtualServer(), getName(), m_context);
      }
      catch (DuplicatePropertyException l_dpe)
      {
        throw new StorageServerException("DirectoryEntry: 2661", l_dpe, m_context);
      }
      catch (RevisionNotFoundException l_rnfe)
      {
        throw new StorageServerException("DirectoryEntry: 2475", l_rnfe, m_context);
      }
      catch (BridelinException l_xe)
      {
        throw new StorageServerException("DirectoryEntry:2908", l_xe, m_context);
      }
    }

    protected static DirectoryEntry populateDirectoryEntry(VirtualServer p_virtualServer, String p_direntName, int p_ownerPrincipalID, Context p_context,
			String p_fileType, int p_direntID, int p_parentID, String p_contentType, String p_contentLanguage,
			boolean p_revisionable, boolean p_ownerDeleteable, boolean p_ownerWriteable, boolean p_ownerChildInheritDeleteable,
			boolean p_ownerChildInheritWriteable, java.sql.Timestamp p_creationDate, int p_createdBy,
			java.sql.Timestamp p_lastUpdateDate, int p_lastUpdatedBy, boolean p_readable, boolean p_writeable,
			boolean p_deleteable, boolean p_permissionable, boolean p_inheritReadable, boolean p_inheritWriteable,
			boolean p_inheritDeleteable, boolean p_inheritPermissionable, long p_fileSize, long p_quota,
			boolean p_quotaProtected, boolean p_logging, boolean p_hasLocks, boolean p_hasDeadProps, int p_latestVersion,
			String p_trashcanPath, String p_preMoveName, int p_highestVersion, boolean p_hasSubscriptions,
                        int p_lockDBRow, String p_docStore, int p_flags, int p_pathID, String p_lifecycleState,
                        int p_entryID)
					throws StorageServerException, EntryConditionsException, VersionException

    {

      DirectoryEntry l_dirent = internalPopulateDirectoryEntry(p_virtualServer, p_direntName, p_ownerPrincipalID, p_context,
			p_fileType, p_direntID, p_parentID, p_contentType, p_contentLanguage,
			p_revisionable, p_ownerDeleteable, p_ownerWriteable, p_ownerChildInheritDeleteable,
			p_ownerChildInheritWriteable, p_creationDate, p_createdBy,
			p_lastUpdateDate, p_lastUpdatedBy, p_readable, p_writeable,
			p_deleteable, p_permissionable, p_inheritReadable, p_inheritWriteable,
			p_inheritDeleteable, p_inheritPermissionable, p_fileSize, p_quota,
			p_quotaProtected, p_logging, p_hasLocks, p_hasDeadProps, p_latestVersion,
			p_trashcanPath, p_preMoveName, p_highestVersion, p_hasSubscriptions,
                        p_lockDBRow, p_docStore, p_flags, p_pathID, p_lifecycleState, p_entryID);

      //A null resource without locks is scheduled for removal and not returned
      if(l_dirent instanceof NullResource && !l_dirent.hasExistingLocks() && !StorageServerEventBrokerImpl.isProcessingAsyncEvent(p_context)){
        ((ContextImpl)p_context).addEvent(new RemoveNullResourceEventImpl( p_context.getContextUser().getPrincipalID(), l_dirent.getEntryID()), false);
        return null;
      }
      return l_dirent;

    }


    protected static DirectoryEntry internalPopulateDirectoryEntry(VirtualServer p_virtualServer, String p_direntName, int p_ownerPrincipalID, Context p_context,
			String p_fileType, int p_directoryEntryID, int p_parentID, String p_contentType, String p_contentLanguage,
			boolean p_revisionable, boolean p_ownerDeleteable, boolean p_ownerWriteable, boolean p_ownerChildInheritDeleteable,
			boolean p_ownerChildInheritWriteable, java.sql.Timestamp p_creationDate, int p_createdBy,
			java.sql.Timestamp p_lastUpdateDate, int p_lastUpdatedBy, boolean p_userReadable, boolean p_userWriteable,
			boolean p_userDeleteable, boolean p_userPermissionable, boolean p_userInheritReadable, boolean p_userInheritWriteable,
			boolean p_userInheritDeleteable, boolean p_userInheritPermissionable, long p_fileSize, long p_quota,
			boolean p_quotaProtected, boolean p_logging, boolean p_hasLocks, boolean p_hasDeadProps, int p_latestVersion,
			String p_trashcanPath, String p_preMoveName, int p_highestVersion, boolean p_hasSubscriptions,
                        int p_lockDBRow, String p_docStore, int p_flags, int p_pathID, String p_lifecycleState,
                        int p_entryID)
					throws StorageServerException

    {
      boolean l_foundInCache[] = new boolean[1];
      DirectoryEntry l_dirent;
      boolean l_putInCache=true;

      //An entry found in the cache is discarded if it is from a different docstore,
      //and returned as is if its DB row was locked in this session
      l_dirent = findInCache(p_virtualServer,p_direntName,p_context,l_foundInCache);

      // An entry cached for a different docstore is not reused. It is also not replaced in the
      // cache, because l_putInCache stays false below.
      if (l_dirent != null && !StringUtils.equals(l_dirent.getDocstoreName(),p_docStore))
      {
        l_putInCache = false;
        l_dirent = null;
      }
      // When the cached entry has a different ID, the checks below are skipped. The object is
      // still reused and repopulated, but it is not put into the cache again.
      if (l_dirent != null && l_dirent.getID()==p_directoryEntryID)
      {
        // A cached entry whose DB row was already locked in this session is returned untouched.
        // Its fields are not overwritten with the freshly read values, so changes made under that
        // lock stay in place.
        if (l_dirent.m_dbRowLocked==1 || l_dirent.m_dbRowLocked==2) {
          return l_dirent;
        }
        // The type codes are "D" for directory, "F" for file and "N" for null resource. A cached
        // object of another class means the cache and the DB disagree, and this fails rather than
        // handing out the wrong subclass.
        if ((p_fileType.equals("D") && !(l_dirent instanceof Directory)) ||
          (p_fileType.equals("F") && !(l_dirent instanceof File)) ||
          (p_fileType.equals("N") && !(l_dirent instanceof NullResource)))
        {
          throw new StorageServerException("DirectoryEntry:3742 - Conflicting file type found in cache: "+p_virtualServer.getName()+":"+p_direntName+" "+p_fileType+"   "+l_dirent,p_context);
        }

      }

      boolean l_entryIsInCache=true;
      if (l_dirent == null)
      {
        l_entryIsInCache = false;
        //not in cache, create the correct subclass of DirectoryEntry
        if (p_fileType.equals("D")) {
	           l_dirent = new Directory(p_virtualServer, p_direntName, p_ownerPrincipalID, p_context);
             // This flag enables the ancestor check below for every entry populated afterwards in
             // the same context.
             if (p_lockDBRow==2) {
                //Remember that there was a durable directory lock in this session
                ((ContextImpl)p_context).setInfinityLockedDirectoryInTransaction();
             }
        } else if (p_fileType.equals("F")) {
	           l_dirent = new File(p_virtualServer, p_direntName, p_ownerPrincipalID, p_context, p_revisionable, p_flags);
        } else {  //any other type is a null resource
	           l_dirent = new NullResource(p_virtualServer, p_direntName, p_ownerPrincipalID, p_context);
        }
      } else {
           // Externals are reset and flags reapplied because a reused cached object may hold state
           // from its earlier load.
           l_dirent.resetExternals();
           l_dirent.applyFlags(p_flags, p_revisionable);
      }
      //populate with data
      l_dirent.m_ID = p_directoryEntryID;
      l_dirent.m_parentID = p_parentID;
      l_dirent.m_contentType = p_contentType;
      l_dirent.m_contentLanguage = p_contentLanguage;
      l_dirent.m_ownerDeleteable = p_ownerDeleteable;
      l_dirent.m_ownerWriteable = p_ownerWriteable;
      l_dirent.m_ownerChildInheritDeleteable = p_ownerChildInheritDeleteable;
      l_dirent.m_ownerChildInheritWriteable = p_ownerChildInheritWriteable;
      l_dirent.m_creationDate = p_creationDate;
      l_dirent.m_createdBy = p_createdBy;
      l_dirent.m_lastUpdateDate = p_lastUpdateDate;
      l_dirent.m_lastUpdatedBy = p_lastUpdatedBy;
      l_dirent.m_userReadable = p_userReadable;
      l_dirent.m_userWriteable = p_userWriteable;
      l_dirent.m_userDeleteable = p_userDeleteable;
      l_dirent.m_userPermissionable = p_userPermissionable;
      l_dirent.m_userChildInheritReadable = p_userInheritReadable;
      l_dirent.m_userChildInheritWriteable = p_userInheritWriteable;
      l_dirent.m_userChildInheritDeleteable = p_userInheritDeleteable;
      l_dirent.m_userChildInheritPermissionable = p_userInheritPermissionable;
      l_dirent.m_fileSize = p_fileSize;
      l_dirent.m_quota = p_quota;
      l_dirent.m_quotaProtected = p_quotaProtected;
      l_dirent.m_logging = p_logging;
      l_dirent.m_hasLocks = p_hasLocks;
      l_dirent.m_hasDeadProperties = p_hasDeadProps;
      l_dirent.m_latestVersion = p_latestVersion;
      l_dirent.m_ownerPrincipalID = p_ownerPrincipalID;

      l_dirent.m_virtualServer = p_virtualServer;
      l_dirent.m_docStore = p_docStore;
      l_dirent.m_pathID = p_pathID;
      l_dirent.m_lifecycleState = p_lifecycleState;
      l_dirent.m_entryID = p_entryID;

      // A null trashcan path is stored as "".
      l_dirent.m_trashcanPath = coalesceToEmpty(p_trashcanPath);
      l_dirent.m_preMoveName=p_preMoveName;
      l_dirent.m_highestVersion=p_highestVersion;
      l_dirent.m_hasSubscriptions = p_hasSubscriptions;
      //Has a parent of the entry been locked in this session, creating a 'sticky' lock on the entry?
      if (((ContextImpl)p_context).isInfinityLockedDirectoryInTransaction() && p_lockDBRow != 2) {
        if (DirectoryEntryUtil.isSomeParentInfinityLocked(p_virtualServer,p_direntName, p_context)) {
          // The value 2 is kept on the cached object, so later lookups in the same transaction
          // return it early from the row-locked branch above.
          l_dirent.m_dbRowLocked = 2;  //This will stick in the cache
        } else {
          l_dirent.m_dbRowLocked = p_lockDBRow;
        }
      } else {
        l_dirent.m_dbRowLocked = p_lockDBRow;
      }

      //put the object into the transaction cache
      if (!l_entryIsInCache && l_putInCache ) {
        ((ContextImpl)p_context).putDirectoryEntryIntoCache(l_dirent);
      }

      return l_dirent;
    }


    /**
     * This counts the immediate children of p_parentFileId that the context user may read. It
     * returns 0 when the docstore has no connection or the query yields no row.
     */
    protected static int getNumberReadableImmediateChildren(int p_parentFileId, int p_virtualServerID, String p_docStore,
                                                            ContextImpl p_context) throws StorageServerException
    {
       int l_return=0;
       JDBCResultSetWrapper l_rset=null;
       String l_secClassName=p_context.getContextFileSystemSecurityManager6().getClass().getName();
       // Read-only mode holds only when the security manager's class is exactly
       // FileSystemStandardSecurityManager. A subclass does not match.
       boolean l_readOnly=l_secClassName.equals(FileSystemStandardSecurityManager.class.getName());

       try
       {
           try
           {
                JDBCConnection l_dbcon = p_context.getDBConnection(p_docStore);
                if (l_dbcon==null)
                {
                    return 0;
                }
                DirectoryEntrySql l_direntSql = (DirectoryEntrySql)l_dbcon.sqlClassLookup("com.bridelin.fileSystem.DirectoryEntry");
                if(XSSLog.m_bSqlReqTrace){
                  XSSLog.log(32,"DirectoryEntry:2253","getNumberReadableImmediateChildren ");
                }
                UserBase l_accessingUser = p_context.getContextUser();
                if(l_accessingUser == null){
                  throw new StorageServerException("DirectoryEntry:1521  Context has null user", p_context);
                }
                // The group membership digest is validated before the count is run.
                GlobalUserCacheManager.validateGroupMembershipDigest(l_accessingUser.getPrincipalID(),p_docStore,p_context);

                int l_internalPrincipalID = PrincipalIDCache.getInternalPrincipalID( l_dbcon.getPoolID(), l_accessingUser, p_context);
                String l_digest = "";
                //the group digest is only looked up when read only is true
                l_rset = l_direntSql.getNumberReadableImmediateChildren(l_dbcon,p_parentFileId,p_virtualServerID,l_internalPrincipalID,l_readOnly);
                // With no row, the count stays 0 and the digest stays "". In read-only mode an
                // empty digest then differs from any non-empty group digest and triggers a
                // refresh.
                if(l_rset.next())
                {
                    l_return = l_rset.getInt(1);
                    l_digest = l_rset.getString(2);
                }

                //since we only care when we are read only, we should check digest only in read only mode
                if (l_readOnly)
                {
                  if (checkDigestFor(l_accessingUser))
                  {
                    String l_groupDigest = getGroupDigest(l_accessingUser, p_context);
                    // if the digests are not the same, then our cached principals need to be updated
                    if (!l_groupDigest.equals(l_digest))
                    {
                        // no need to catch the exception if this fails;  let it drop down to outer catch
                        updateCachedPrincipals(p_docStore, l_accessingUser, l_digest);
                        // we might be able to just throw this away, but we are careful and close it also
                        l_rset.close();
                        // The field is cleared before the new query, so the finally block never
                        // closes the same result set twice.
                        l_rset = null;
                        //get the new results now
                        l_rset = l_direntSql.getNumberReadableImmediateChildren(l_dbcon,p_parentFileId,p_virtualServerID,l_internalPrincipalID,l_readOnly);
                        if (l_rset.next())
                        {
                          l_return = l_rset.getInt(1);
                        }
                    }
                  }
                }
            } //end of try around getting connection and sql
            finally
            {
                // This closes whichever result set is still open, including the one from the
                // repeated query.
                if(l_rset!=null){
		    l_rset.close();
		}
            }
        }
        catch (InternalException l_ie)
        {
            throw new StorageServerException("DirectoryEntry:1854", p_context);
        }
        catch (StorageServerException l_se)
        {
           // This is rethrown as is, so the BridelinException handler below does not wrap it again.
           throw l_se;
        }
        catch (BridelinException l_xe)
        {
          throw new StorageServerException("DirectoryEntry:4845", l_xe, p_context);
        }
        return l_return;

    }



  protected DirectoryEntrySql getDirectoryEntrySql(JDBCConnection p_dbcon) throws StorageServerException{
    // The SQL helper is looked up once per instance and then reused for any connection passed in
    // later.
    if(m_direntSql==null){
      try{
        m_direntSql = (DirectoryEntrySql)p_dbcon.sqlClassLookup(m_className);
      }catch (InternalException l_ie){
        throw new StorageServerException("DirectoryEntry:470",
					 l_ie, m_context);
      }
    }
    return m_direntSql;
  }

  /**
   * The lock type is 0 with no locks and the lock's own type with exactly one lock. With two or
   * more locks it is 2, whatever their types.
   */
  protected void calculateLockType(){
    Enumeration l_enum;
    Lock l_lock;

    switch(getLocksSafely().size()){
      case 0:{
        m_lockType = 0;
        break;
      }
      case 1:{
        l_enum = getLocksSafely().elements();
        l_lock = (Lock)l_enum.nextElement();

        m_lockType = l_lock.getType();
        break;
      }
      default:{
        m_lockType = 2;
        break;
      }
    }
  }

  /**
   * Only a file and a directory conflict. A null resource can be overwritten by either, and either
   * can overwrite it.
   */
  protected void checkOverwriteType(DirectoryEntry p_to) throws DuplicateEntryException{

    if((this instanceof File && p_to instanceof Directory)
	|| (p_to instanceof File && this instanceof Directory)){

      throw new DuplicateEntryException("You can not overwrite a file with a directory"
				      + " or a directory with a file.", m_context);
    }
    return;
  }


  //loads locks from DB if we think we might have any
  protected void loadLocks() throws StorageServerException{
    // The loaded flag is set before the DB read. If loading throws, the DB is not retried for this
    // object.
    if (m_hasLocks && !m_locksLoadedFromDB){
      m_locksLoadedFromDB=true;
      m_locks=Lock.getLocksOnFile(this);
      // No locks in the DB clears m_hasLocks and the cached lock flags, so later calls skip the
      // lookup.
      if(m_locks.size() == 0){
        m_hasLocks = false;
        clearCachedLockFlags();
      }
      else
      {
        calculateLockType();
      }
    }
  }

  /**
   * This never returns null. It creates an empty table on first use, so callers can size or
   * enumerate it before any locks are loaded.
   */
  protected Hashtable<String,Lock> getLocksSafely(){
    if(m_locks == null ){
      m_locks = new Hashtable();
    }
    return m_locks;
  }

  /**
   * The base class has no special locks.
   */
  protected int getSpecialLockCount(){
    return 0;
  }

  /**
   * The entry is locked and marked changed only when the value actually differs. Setting the same
   * user again causes no write.
   */
  protected void changeLastUpdatedBy(int p_lastUpdatedBy) throws StorageServerException{
    if (m_lastUpdatedBy!=p_lastUpdatedBy){
      lockAndMarkForChange();
      m_lastUpdatedBy=p_lastUpdatedBy;
    }
  }

  protected LongArrayProperty getDocumentClassProperty()  throws StorageServerException{
    LongArrayProperty l_prop = (LongArrayProperty) getProperty(DocumentClassImpl.getDocumentClassPropertyDefinition(m_virtualServer,m_context),false,m_context);
    return l_prop;
  }//end of getDocumentClassProperty()

  protected LongArrayProperty createDocumentClassProperty(Long[] p_initialValue) throws EntryPermissionDeniedException, StorageServerException, UnsupportedPropertyException, InvalidRequestException, DuplicatePropertyException, PropertyValueFormatException, PropertyWriteException, InvalidPropertyValueException  {
    try{
      return addLongArrayProperty(DocumentClassImpl.getDocumentClassPropertyDefinition(m_virtualServer,m_context), p_initialValue, false, m_context);
    }catch (PropertyException l_poe){
      // A permission failure inside the property layer is rethrown as itself, so callers can catch
      // it directly. Every other cause is wrapped as a StorageServerException.
      BridelinException l_causing = l_poe.getCausingException();
      if(l_causing instanceof EntryPermissionDeniedException){
        throw (EntryPermissionDeniedException) l_causing;
      }else{
        throw new StorageServerException("DirectoryEntry:3362, PropertyOwnerException", l_causing, m_context);
      }
    }

  }//end of createDocumentClassProperty()

}
