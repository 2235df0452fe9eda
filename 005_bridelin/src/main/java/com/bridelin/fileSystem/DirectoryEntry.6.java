package com.bridelin.fileSystem;

import com.bridelin.common.InternalException;
import com.bridelin.common.PrincipalIDCache;
import com.bridelin.common.VirtualServerImpl;
import com.bridelin.common.api.StorageFilter;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCConnectionPool;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;
import com.bridelin.common.properties.InternalPropertyOwner;
import com.bridelin.common.properties.PropertyStore;
import com.bridelin.common.properties.UnsupportedPropertyException;
import com.bridelin.fileSystem.sql.DirectoryEntrySql;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.UserBase;
import com.bridelin.storageServer.api.EntryConditionsException;
import com.bridelin.storageServer.api.EntryPermissionDeniedException;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.api.InvalidRequestException;
import com.bridelin.storageServer.api.RevisionNotFoundException;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.classification.DocumentClass;
import com.bridelin.storageServer.api.classification.properties.DocumentClassProperty;
import com.bridelin.storageServer.classification.DocumentClassImpl;
import com.bridelin.storageServer.classification.properties.DocumentClassPropertyManager;
import com.bridelin.storageServer.properties.api.BigDecimalArrayProperty;
import com.bridelin.storageServer.properties.api.BigDecimalProperty;
import com.bridelin.storageServer.properties.api.BooleanArrayProperty;
import com.bridelin.storageServer.properties.api.BooleanProperty;
import com.bridelin.storageServer.properties.api.DuplicatePropertyException;
import com.bridelin.storageServer.properties.api.InvalidPropertyValueException;
import com.bridelin.storageServer.properties.api.LongArrayProperty;
import com.bridelin.storageServer.properties.api.LongProperty;
import com.bridelin.storageServer.properties.api.Property;
import com.bridelin.storageServer.properties.api.PropertyDefinition;
import com.bridelin.storageServer.properties.api.PropertyException;
import com.bridelin.storageServer.properties.api.PropertyValueFormatException;
import com.bridelin.storageServer.properties.api.PropertyWriteException;
import com.bridelin.storageServer.properties.api.ShortStringArrayProperty;
import com.bridelin.storageServer.properties.api.ShortStringProperty;
import com.bridelin.storageServer.properties.api.StringArrayProperty;
import com.bridelin.storageServer.properties.api.StringProperty;
import com.bridelin.storageServer.properties.api.TimestampProperty;
import com.bridelin.util.IntHashtable;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ServletUtil;
import com.bridelin.workflow.security.GlobalUserCacheManager;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.List;

public abstract class DirectoryEntry implements FileSystemEntry, InternalPropertyOwner
{

    protected ContextImpl m_context;
    protected long m_fileSize;
    protected Timestamp m_lastUpdateDate;
    protected int m_lastUpdatedBy;
    protected boolean m_hasSubscriptions = false;

    /**
     * Property set
     */
    protected PropertyStore m_propertyStore;
   
    /**
     * Stores the name of the DirectoryEntry before it was overwritten and renamed.
     */
    protected String m_preOverwriteName;

    /** document class associated with this DirectoryEntry */
    protected DocumentClass m_documentClass;

    /** Key used to look up the SQL class for this entry type */
    private static String m_className = "com.bridelin.fileSystem.DirectoryEntry";
    
    /**
     * Looks up the entry at the given full path together with the given revision, as seen by the
     * user of the given context. Returns null when no such entry is found.
     */
    public static DirectoryEntry getDirectoryEntryWithRevisionFromFullPath(VirtualServer p_virtualServer, 
            String p_fullPath, int p_version, ContextImpl p_context) throws StorageServerException, RevisionNotFoundException, InvalidRequestException
    {
        JDBCResultSetWrapper l_rset = null;
        try {

            UserBase l_accessingUser = p_context.getContextUser();
            
            JDBCConnection l_dbcon = getDocumentStoreConnection(p_virtualServer, p_fullPath, p_context);
            // When no document store serves this path, the method reports no entry rather than
            // failing.
            if (l_dbcon == null)
                return null;

            // Group membership is validated against this connection's pool before any query, so
            // the permission columns returned reflect current membership.
            GlobalUserCacheManager.validateGroupMembershipDigest(l_accessingUser.getPrincipalID(), l_dbcon.getPoolID(), p_context);
            
            DirectoryEntrySql l_direntSql = (DirectoryEntrySql)l_dbcon.sqlClassLookup(m_className);

            String l_tlDir = FileSystemUtil.getTopLevelDirectory(p_fullPath);
            String l_slDir = FileSystemUtil.getSecondLevelDirectory(p_fullPath);

            int l_user;
            try {
                // Principal ids are internal to each connection pool, so the user is translated
                // for the pool that owns this path before querying.
                l_user = PrincipalIDCache.getInternalPrincipalID(l_dbcon.getPoolID(), l_accessingUser, p_context);
            } catch (BridelinException l_xe) {
                throw new StorageServerException("DirectoryEntry:1965", l_xe, p_context);
            }
            try {
                //This kicks off the first query...
                l_rset = l_direntSql.getDirectoryEntryWithRevisionFromFullPath(
                    l_dbcon, ((VirtualServerImpl)p_virtualServer).getID(), p_fullPath, l_tlDir, l_slDir, p_version, l_user);
                boolean l_hasEntry = false;
                String l_accessControlEntry;
                if (l_rset.next()) {
                    // Column 24 holds the access string. Its first eight characters are read below
                    // as the eight permission flags, so it must be at least eight characters long.
                    l_accessControlEntry = l_rset.getString(24);
                    l_hasEntry = true;
                } else {
                    //no row found: grant no access, followed by the user's docstore digest
                    l_accessControlEntry = "NNNNNNNN"+getDocstoreUserDigest(l_accessingUser, l_dbcon.getPoolID());
                }

                String l_groupDigest = getGroupDigest(l_accessingUser, p_context);

                //use ACE check to see if the Group Digest is correct
                String l_aceGroupDigest = getAceGroupDigest(l_accessControlEntry, l_accessingUser, l_dbcon.getPoolID());
                
                //If the digest is stale, update the cached principals and requery the database
                if( checkDigestFor(l_accessingUser) && ! l_groupDigest.equals(l_aceGroupDigest) ) {
                    updateCachedPrincipals(l_dbcon.getPoolID(), l_accessingUser, l_aceGroupDigest);
                    //now that permission information has been updated we need to re-query the db to get the correct data
                    l_rset.close();
                    // Clearing the reference before re-querying means that if the second query
                    // throws, the finally block does not close the already-closed result set
                    // again.
                    l_rset = null;
                    //This kicks off the second query...
                    l_rset = l_direntSql.getDirectoryEntryWithRevisionFromFullPath(
                                                                                                  l_dbcon, ((VirtualServerImpl)p_virtualServer).getID(), p_fullPath, l_tlDir, l_slDir, p_version, l_user);
                    // If the re-query finds nothing, the result is null, even though the first
                    // query may have returned a row.
                    if (!l_rset.next()) {
                        if (XSSLog.m_bFileSysEntryTrace) {
                            XSSLog.log(17, "DirectoryEntry:1704 (getDirectoryEntryWithRevisionFromFullPath", "Second result set contained nothing for " + p_fullPath + " on virtual server " + p_virtualServer.getName());
                        }
                        return null;
                    }
                    l_accessControlEntry = l_rset.getString(24);
                    l_hasEntry = true;
                }
                        
                if (l_hasEntry) {
                    //the result set is already positioned on the row, so do not call l_rset.next() again!

                    p_context.populateBandwidthInfo(p_virtualServer, p_fullPath, 
                            l_rset.getTimestamp(40).getTime(), l_rset.getLong(41),
                            l_rset.getLong(42), l_rset.getLong(43));

                    // The entry is built for the virtual server recorded on the row, which is
                    // looked up by id. If that id is unknown, the lookup fails instead of falling
                    // back to p_virtualServer.
                    VirtualServer l_virtualServer = VirtualServerImpl.find(l_rset.getInt(23));
                    if (l_virtualServer == null)
                        throw new StorageServerException("DirectoryEntry:400", p_context);

                    DirectoryEntry l_dirent = populateDirectoryEntry(
                                                              l_virtualServer, 
                                                              l_rset.getString(2), //objType
                                                              l_rset.getInt(6), //isdir
                                                              p_context,
                                                              l_rset.getString(1), //idStr 
                                                              l_rset.getInt(3), //entryId
                                                              l_rset.getInt(4), //parentId
                                                              l_rset.getString(5), //name
                                                              l_rset.getString(47), //modifiedName
                                                              l_rset.getString(7).equals("Y"), //hasSecondLevel
                                                              l_rset.getString(8).equals("Y"), //isHidden
                                                              l_rset.getString(9).equals("Y"), //isSystem
                                                              l_rset.getString(49).equals("Y"), //isMarkedForDelete
                                                              l_rset.getString(50).equals("Y"), //isDeleted
                                                              l_rset.getTimestamp(10), //createTime
                                                              l_rset.getInt(11), //createdBy
                                                              l_rset.getTimestamp(12), //lastAccessDate
                                                              l_rset.getInt(13), //lastAccessedBy
                                                              l_accessControlEntry.charAt(0) == 'Y', //can_Access
                                                              l_accessControlEntry.charAt(1) == 'Y', //can_DeleteSelf
                                                              l_accessControlEntry.charAt(2) == 'Y', //can_Lastaccess
                                                              l_accessControlEntry.charAt(3) == 'Y', //can_Lastupdate
                                                              l_accessControlEntry.charAt(4) == 'Y', //can_ModifyContents
                                                              l_accessControlEntry.charAt(5) == 'Y', //can_ReadContents
                                                              l_accessControlEntry.charAt(6) == 'Y', //can_ReadMeta
                                                              l_accessControlEntry.charAt(7) == 'Y', //can_WriteMeta
                                                              l_rset.getLong(14), //fileSize
                                                              l_rset.getLong(15), //lastUpdateDate
                                                              l_rset.getString(20).equals("Y"), //hasQuotaGoverned
                                                              l_rset.getString(16).equals("Y"), //isEncrypted
                                                              l_rset.getString(17).equals("Y"), //isAutoVersioned
                                                              l_rset.getString(18).equals("Y"), //isExternalProp
                                                              l_rset.getInt(19), //documentClassID
                                                              coalesceToEmpty(l_rset.getString(21)), //externalProps
                                                              l_rset.getString(22), //description
                                                              l_rset.getInt(45), //shareReferenceDbid
                                                              l_rset.getString(52).equals("Y"), //unorderedFolder
                                                              0,  //isNoStore
                                                              l_dbcon.getPoolID(),
                                                              l_rset.getInt(46), //docClassRef
                                                              l_rset.getInt(53), //documents in folder
                                                              l_rset.getString(54), //original collection name
                                                              l_rset.getInt(55) //trash collection level
                                                              );

                    // populateDirectoryEntry may decline to build an entry for this row. That case
                    // is reported as not found.
                    if (l_dirent == null) {
                        if (XSSLog.m_bFileSysEntryTrace) { 
                            XSSLog.log(17, "DirectoryEntry:1769 (getDirectoryEntryWithRevisionFromFullPath", "populateDirectoryEntry returned null for " + p_fullPath + " on virtual server " + p_virtualServer.getName());
                        }
                        return null;
                    }

                    if (l_dirent instanceof File) {
                        File l_file = (File)l_dirent;

                        int l_requestedVersion = l_rset.getInt(28);
                        // A p_version of -1 requests no specific version. For any other value, a
                        // mismatch with the row's version is only logged, and the row's version is
                        // the one populated.
                        if (p_version != -1 && l_requestedVersion != p_version) {
                            //a mismatch is only logged; the version from the database is used
                            XSSLog.log(19, "DirectoryEntry:1913", "Version pulled from database (" + l_requestedVersion + ") should be identical to version requested (" + p_version + ") for resource " + l_dirent.getName());
                        }
                        StorageFilter l_storageFilter = JDBCConnectionPool.getJDBCConnectionPool(l_dbcon.getPoolID()).getPoolParameters().getStorageFilter();
                        Revision l_rev = new Revision(l_file, l_requestedVersion);
                        l_rev.populate(
                                       l_rset.getInt(25),
                                       l_rset.getTimestamp(26),
                                       l_rset.getInt(27),
                                       l_requestedVersion,
                                       l_rset.getInt(29),
                                       l_rset.getLong(30),
                                       l_rset.getDBBinaryObjectStorage(31),
                                       l_rset.getInt(32),
                                       l_rset.getTimestamp(33),
                                       l_rset.getInt(34),
                                       l_rset.getString(35),
                                       l_rset.getInt(36),
                                       l_rset.getString(37),
                                       l_rset.getString(44),
                                       l_rset.getString(51),
                                       l_rset.getInt(38),
                                       l_rset.getString(39),
                                       l_rset.getTimestamp(48), l_rset.getString(54), l_rset.getTimestamp(56),
                                       l_dbcon.getPoolID(), l_storageFilter);

                        // The revisions table is replaced, so the returned File holds exactly one
                        // revision: the one read from this row.
                        l_file.m_revisions = new IntHashtable<>();
                        // A target of -1 means the latest version. A specific version number is
                        // kept as the target only when an older revision was read. For example, if
                        // version 3 is read and the latest is 5, the target is 3; if version 5 is
                        // read and the latest is 5, the target is -1.
                        l_file.setFileVersionTarget(l_requestedVersion == l_file.getLatestFileVersion() ? -1 : l_requestedVersion);
                        l_file.m_revisions.put(l_requestedVersion, l_rev);
                    }
                    if (XSSLog.m_bFileSysEntryTrace) {
                        XSSLog.log(17, "DirectoryEntry:1804 (getDirectoryEntryWithRevisionFromFullPath", "Found valid instance for directory entry " + p_fullPath + " on virtual server " + p_virtualServer.getName());
                    }
                    return l_dirent;
                }
                    
                if (XSSLog.m_bFileSysEntryTrace) {
                    XSSLog.log(17, "DirectoryEntry:1812 (getDirectoryEntryWithRevisionFromFullPath", "First result set empty for  " + p_fullPath + " on virtual server " + p_virtualServer.getName());
                }
                return null;
            } finally {
                // l_rset may have been swapped for the second query's result set, so only the last
                // one opened is closed here. The first is closed explicitly before the swap.
                if (l_rset != null)
                    l_rset.close();
            }
        } catch (InternalException l_ie) {
            XSSLog.logException(19, "DirectoryEntry:1785", l_ie);
            throw new StorageServerException("DirectoryEntry:1786", l_ie, p_context);
        } catch (VersionException l_ve) {
            throw new StorageServerException("DirectoryEntry:1788", l_ve, p_context);
        } catch (EntryConditionsException l_ve) {
            throw new StorageServerException("DirectoryEntry:1790", l_ve, p_context);
        } catch (StorageServerException l_se) {
            throw l_se;
        } catch (BridelinException l_xe) {
            throw new StorageServerException("DirectoryEntry:2676", l_xe, p_context);
        }
    }
    
    /**
     * Changes only the recorded file size of this entry. If the size differs, the entry is locked
     * and marked as updated now by the context user.
     * 
     * @param p_size
     *            Physical file size of the file on storage
     * @throws StorageServerException
     * @throws InvalidRequestException
     */
    public void changeFileSize(long p_size) throws StorageServerException, InvalidRequestException
    {
        // When the size is unchanged, nothing is locked and the update time and updater stay as
        // they were.
        if(m_fileSize!=p_size) {
            // The entry is locked and marked before any field changes, so the new values are part
            // of the pending change.
            lockAndMarkForChange();
            m_fileSize=p_size;
            m_lastUpdateDate=ServletUtil.getGMT();
            try {    
                // If the principal lookup fails, the new size and update time have already been
                // set on this object when the exception is thrown.
                m_lastUpdatedBy=PrincipalIDCache.getInternalPrincipalID(getDocstoreName(),m_context.getContextUser(),m_context);
            } catch(BridelinException l_xe) {
                throw new StorageServerException("DirectoryEntry:1787",l_xe,m_context);
            }
        }
    }

    /**
     * Updates only the hasSubscriptions flag of this entry, locking it if the value changes.
     * 
     * @param p_hasSubscriptionsShouldBe
     *            should the hasSubscriptions flag be set?
     * @throws BridelinException
     */
   public void changeHasSubscriptionsFlag(boolean p_hasSubscriptionsShouldBe) throws BridelinException {
      // Only a real change locks the entry. Setting the flag to its current value does nothing.
      if(m_hasSubscriptions != p_hasSubscriptionsShouldBe) {
         lockAndMarkForChange();
         m_hasSubscriptions = p_hasSubscriptionsShouldBe;
      }
   }
    
   /**
    * This is the name the entry had before it was overwritten and renamed. It may be null.
    */
   public String getPreOverwriteName() { return m_preOverwriteName; }
   
    /**
    * Associates the given {@link DocumentClass} with this <code>DirectoryEntry</code>.  During the set,
    * all properties of the old <code>DocumentClass</code> that do not exist in the given
    * <code>DocumentClass</code> WILL BE DELETED from this entry.
    * @param p_docClass The class to set. Passing null will remove the class.
    */
   public void internalSetDocumentClass(DocumentClass p_docClass)
         throws EntryPermissionDeniedException, StorageServerException, UnsupportedPropertyException, InvalidRequestException,
            DuplicatePropertyException, PropertyValueFormatException, PropertyWriteException, InvalidPropertyValueException, InternalException
   {
      // The entry is locked even when the class turns out to be unchanged and nothing else is
      // done.
      lockAndMarkForChange();

      // The current class must be loaded before comparing, otherwise m_documentClass could look
      // unset and trigger a spurious change.
      populateDocumentClass();        
      // True when exactly one side is null, or when both are set and not equal. Two nulls or equal
      // classes skip all work.
      if( (p_docClass != null && m_documentClass == null) || 
          (p_docClass == null && m_documentClass != null) || 
          (p_docClass != null && m_documentClass != null && !p_docClass.equals( m_documentClass ))) {
         
         LongArrayProperty l_docClassProp = getDocumentClassProperty();                     
         
         //If the new class is null we want to get rid of the property
         Long[] l_propValue = null;
         if( p_docClass != null ) {
            // The class is stored as a single-element long array holding the class id. For
            // example, class id 12 becomes {12L}.
            l_propValue = new Long[] {Long.valueOf( ( (DocumentClassImpl)p_docClass ).getID() )};
         }
         
         //If we don't have a doc class prop, and the new class isn't null we need to create the prop
         if( l_docClassProp == null ) {
            //only create the property if we have a value
            if( l_propValue != null ) {
               //reflect the new doc class in the property table
               l_docClassProp = createDocumentClassProperty( l_propValue);
            }
         } else { //the property exists, so delete it if we have a null doc class or update the value otherwise
                        
            try {               
               if( l_propValue != null ) {                  
                  // The class property itself is written with permission checks off. The old-only
                  // properties below are deleted with checks on.
                  l_docClassProp.setLongValues(l_propValue,false,m_context);
               } else {
                  deleteProperty(l_docClassProp,false,m_context);
               }
               
               //now that we know the doc class was changed, look for Properties that are in the old doc class and not in the new
               if(m_documentClass != null) {
                  DocumentClassProperty[] l_oldDocClassProperties = m_documentClass.getDocumentClassProperties(); 
                  List l_newDocClassProperties = null;
                  if( p_docClass != null ) {
                     l_newDocClassProperties = Arrays.asList(DocumentClassPropertyManager.getPropertyDefinitions(p_docClass.getDocumentClassProperties(),m_context));
                  }                 

                  Property l_toDelete = null;
                  PropertyDefinition l_oldPropertyDefinition = null;
                  
                  for(int i=0; i<l_oldDocClassProperties.length; i++) {
                     
                     l_oldPropertyDefinition = l_oldDocClassProperties[i].getDefinition( m_context );
                              
                     // A null list (the class is being removed) means every property of the old
                     // class is deleted.
                     if(l_newDocClassProperties == null || !l_newDocClassProperties.contains(l_oldPropertyDefinition)) {
                        // Properties are read without permission checks so that ones the user
                        // cannot see are still found. The delete below then applies the permission
                        // check.
                        l_toDelete = getProperty(l_oldPropertyDefinition,false,m_context);
                        if(l_toDelete != null) {
                           try {
                              deleteProperty(l_toDelete,true,m_context);
                           } catch(PropertyException l_pwe) {
                              //pass permission errors on unchanged, wrap anything else
                              BridelinException l_causing = l_pwe.getCausingException();
                              // A permission denial is thrown as EntryPermissionDeniedException so
                              // callers can tell it apart from other failures. Everything else is
                              // wrapped.
                              if(l_causing instanceof EntryPermissionDeniedException) {
                                 throw (EntryPermissionDeniedException)l_causing;
                              } else {
                                 throw new StorageServerException("DirectoryEntry:2254, PropertyOwnerException Problem",l_causing,m_context);
                              }
                           }
                        }
                     }
                  }
               }
            } catch( BridelinException l_xe ) {
               // StorageServerExceptions raised inside, including the wrapped ones above, pass
               // through unchanged. Other Bridelin errors get the class-setting error code.
               if( l_xe instanceof StorageServerException ) {
                  throw (StorageServerException)l_xe;
               } else {
                  throw new StorageServerException("DirectoryEntry:2314 - Error Setting DocumentClassImpl.", l_xe, m_context);
               }
            }
         }
         // The in-memory class is updated only after every property change above has succeeded. A
         // thrown exception leaves the old class recorded.
         m_documentClass = p_docClass;
      }
   }
   
    //**********************************************************************//
    //********** Property Set implementation **********//******************//
    //**********************************************************************//

   @Override
   public Property[] getProperties(boolean p_checkPermissions, Context p_context) throws StorageServerException {
       // Every property operation is delegated to m_propertyStore, which must be set before any of
       // these methods is called.
       return m_propertyStore.getProperties(p_checkPermissions, p_context);
    }
   
    @Override
    public Property getProperty(PropertyDefinition p_propDef, boolean p_checkPermissions, Context p_context) throws StorageServerException {
       return m_propertyStore.getProperty(p_propDef, p_checkPermissions, p_context);
    }

    @Override
    public Property addProperty(PropertyDefinition p_propDef, String p_value, boolean p_checkPermissions, Context p_context) throws PropertyException, StorageServerException, UnsupportedPropertyException, DuplicatePropertyException, PropertyWriteException, PropertyValueFormatException, InvalidPropertyValueException {
       // Permission checking, duplicate detection and value validation for added properties all
       // happen in the property store. This method only forwards the call.
       return m_propertyStore.addProperty(p_propDef, p_value, p_checkPermissions, p_context);
    }

    @Override
    public StringProperty addStringProperty(PropertyDefinition p_propDef, String p_value, boolean p_checkPermissions, Context p_context) throws PropertyException, StorageServerException, UnsupportedPropertyException, DuplicatePropertyException, PropertyWriteException, PropertyValueFormatException, InvalidPropertyValueException {
       return m_propertyStore.addStringProperty(p_propDef, p_value, p_checkPermissions, p_context);
    }

    @Override
    public StringArrayProperty addStringArrayProperty(PropertyDefinition p_propDef, String[] p_value, boolean p_checkPermissions, Context p_context) throws PropertyException, StorageServerException, UnsupportedPropertyException, DuplicatePropertyException, PropertyWriteException, PropertyValueFormatException, InvalidPropertyValueException {
       return m_propertyStore.addStringArrayProperty(p_propDef, p_value, p_checkPermissions, p_context);
    }

    @Override
    public ShortStringProperty addShortStringProperty(PropertyDefinition p_propDef, String p_value, boolean p_checkPermissions, Context p_context) throws PropertyException, StorageServerException, UnsupportedPropertyException, DuplicatePropertyException, PropertyWriteException, PropertyValueFormatException, InvalidPropertyValueException {
       return m_propertyStore.addShortStringProperty(p_propDef, p_value, p_checkPermissions, p_context);
    }

    @Override
    public ShortStringArrayProperty addShortStringArrayProperty(PropertyDefinition p_propDef, String[] p_value, boolean p_checkPermissions, Context p_context) throws PropertyException, StorageServerException, UnsupportedPropertyException, DuplicatePropertyException, PropertyWriteException, PropertyValueFormatException, InvalidPropertyValueException {
       return m_propertyStore.addShortStringArrayProperty(p_propDef, p_value, p_checkPermissions, p_context);
    }

    @Override
    public LongProperty addLongProperty(PropertyDefinition p_propDef, Long p_value, boolean p_checkPermissions, Context p_context) throws PropertyException, StorageServerException, UnsupportedPropertyException, DuplicatePropertyException, PropertyWriteException, PropertyValueFormatException, InvalidPropertyValueException {
       return m_propertyStore.addLongProperty(p_propDef, p_value, p_checkPermissions, p_context);
    }

    @Override
    public LongArrayProperty addLongArrayProperty(PropertyDefinition p_propDef, Long[] p_value, boolean p_checkPermissions, Context p_context) throws PropertyException, StorageServerException, UnsupportedPropertyException, DuplicatePropertyException, PropertyWriteException, PropertyValueFormatException, InvalidPropertyValueException {
       return m_propertyStore.addLongArrayProperty(p_propDef, p_value, p_checkPermissions, p_context);
    }

    @Override
    public BigDecimalProperty addBigDecimalProperty(PropertyDefinition p_propDef, BigDecimal p_value, boolean p_checkPermissions, Context p_context) throws PropertyException, StorageServerException, UnsupportedPropertyException, DuplicatePropertyException, PropertyWriteException, PropertyValueFormatException, InvalidPropertyValueException {
       return m_propertyStore.addBigDecimalProperty(p_propDef, p_value, p_checkPermissions, p_context);
    }

    @Override
    public BigDecimalArrayProperty addBigDecimalArrayProperty(PropertyDefinition p_propDef, BigDecimal[] p_value, boolean p_checkPermissions, Context p_context) throws PropertyException, StorageServerException, UnsupportedPropertyException, DuplicatePropertyException, PropertyWriteException, PropertyValueFormatException, InvalidPropertyValueException {
       return m_propertyStore.addBigDecimalArrayProperty(p_propDef, p_value, p_checkPermissions, p_context);
    }

    @Override
    public BooleanProperty addBooleanProperty(PropertyDefinition p_propDef, Boolean p_value, boolean p_checkPermissions, Context p_context) throws PropertyException, StorageServerException, UnsupportedPropertyException, DuplicatePropertyException, PropertyWriteException, PropertyValueFormatException, InvalidPropertyValueException {
       return m_propertyStore.addBooleanProperty(p_propDef, p_value, p_checkPermissions, p_context);
    }

    @Override
    public BooleanArrayProperty addBooleanArrayProperty(PropertyDefinition p_propDef, Boolean[] p_value, boolean p_checkPermissions, Context p_context) throws PropertyException, StorageServerException, UnsupportedPropertyException, DuplicatePropertyException, PropertyWriteException, PropertyValueFormatException, InvalidPropertyValueException {
       return m_propertyStore.addBooleanArrayProperty(p_propDef, p_value, p_checkPermissions, p_context);
    }

    @Override
    public TimestampProperty addTimestampProperty(PropertyDefinition p_propDef, Timestamp p_value, boolean p_checkPermissions, Context p_context) throws PropertyException, StorageServerException, UnsupportedPropertyException, DuplicatePropertyException, PropertyWriteException, PropertyValueFormatException, InvalidPropertyValueException {
       return m_propertyStore.addTimestampProperty(p_propDef, p_value, p_checkPermissions, p_context);
    }
}
