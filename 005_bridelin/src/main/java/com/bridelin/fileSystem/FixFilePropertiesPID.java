/*
 * Rewrites principal IDs stored in file property values of every document store into the format
 * that the installed principal managers recognise. main gets one admin context and, for each
 * document store in turn, builds an instance that reads the matching property definitions from the
 * base database. That instance counts the file property rows that use those definitions and walks
 * them in row-number windows on the docstore connection, committing after each window. Each value
 * that neither principal manager already knows is resolved through a shared upgrade cache, then a
 * direct lookup, then prefixed lookups. It is written back only when the resolved ID differs, and
 * the process ends by waiting for system readiness and exiting.
 */
package com.bridelin.fileSystem;

import com.bridelin.common.ParameterMaster;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.NoValueException;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCPreparedStatement;
import com.bridelin.installer.upgrade.Upgrader;
import com.bridelin.installer.util.PrincipalUpgradeCache;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.DefaultPrincipalManager;
import com.bridelin.security.InstanceManager;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.Principal;
import com.bridelin.security.api.PrincipalBase;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.security.api.PrincipalManagerBase;
import com.bridelin.security.api.WFSSecurityException;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.admin.api.DocumentStore;
import com.bridelin.storageServer.admin.api.ServerGroup;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.directoryService.DirectoryServicePrincipalManager;
import com.bridelin.storageServer.api.installer.InstallModelException;
import com.bridelin.util.IntEnumeration;
import com.bridelin.util.IntHashMap;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Upgrader for converting old style principal IDs in file properties to new format.
  */
public class FixFilePropertiesPID
{

    /**
     * Registers this class's version identifier with ClassVersionCache once, when the class is
     * loaded.
     */
    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/fileSystem/FixFilePropertiesPID.java#7 $");
    }


    /**
     * Admin context shared by every lookup; it is cast to ContextImpl to open database
     * connections, so it must be that implementation.
     */
    private Context m_context;

    /**
     * Opened lazily by getDocstoreConnection and reused for the count, every batch query, the
     * updates and the per-batch commits; it is not closed here.
     */
    private Connection m_docstoreConnection;

    /**
     * Filled on first use by getDocstoreDisplayName and only used in log messages.
     */
    private String     m_docstoreDisplayName;
    /**
     * Identifies the document store both when opening its connection and when looking up its
     * display name.
     */
    private String     m_docstoreId;    

    /**
     * These four names are bound to placeholders 1 to 4 of getPropDefSql and matched against the
     * namespace bound at placeholder 5.
     */
    private static final String DROPBOX_SUBMITTERS_PROPNAME = "XY_DROPBOX_SUBMITTERS";
    private static final String DROPBOX_ADMINS_PROPNAME = "XY_DROPBOX_ADMINS";
    private static final String DROPBOX_STATUS_CHANGED_BY_PRINCIPAL_ID_PROPNAME = "XY_DROPBOX_CHANGED_BY_PRINCIPAL_ID";
    private static final String DROPBOX_SUBMITTED_BY_PROPNAME = "XY_DROPBOX_ENTRY_SUBMITTED_BY";
    private static final String DROPBOX_NAMESPACE = "http://www.bridelin.com/dropbox";
    
    /**
     * These three names and the wiki name below are bound to placeholders 6 to 9 of getPropDefSql
     * and matched against the storage server namespace bound at placeholder 10.
     */
    private static final String XY_TRASH_ORGINAL_PERMISSION_USERS = "XY_TRASH_ORGINAL_PERMISSION_USERS";
    private static final String XY_TRASH_ORIGINAL_OWNER = "XY_TRASH_ORIGINAL_OWNER";
    private static final String XY_TRASH_DELETED_BY = "XY_TRASH_DELETED_BY";
    
    private static final String XY_WIKI_PANEL_LAST_MODIFIED_BY = "XY_WIKI_PANEL_LAST_MODIFIED_BY";
    
    /**
     * Width of each row-number window; because both bounds are exclusive, a window of 10000 covers
     * 9999 rows, for example row numbers 1 to 9999 on the first pass.
     */
    private static final int UPDATE_PRINCIPALID_PREFIX_BATCH_COUNT = 10000;
    

    /**
     * Command-line entry point that fixes every document store in sequence with one admin context,
     * then always ends through exitGracefully.
     */
    public static void main(String[] p_args) throws BridelinException
    {
        Properties l_props = System.getProperties();
        // The run-mode system property is set before any of the server APIs below are called.
        l_props.put("Bridelin.RunMode", "application");

        Context l_adminContext = null;

        try
        {
            // The results of this call and the next are discarded; both are made only for their
            // effects before the admin context is obtained.
            Parameters.getCustomLogClasses();
	        ServerGroup.getCurrentServerGroup().getLogFileName();
	        l_adminContext = AdminUtil.getContextForAdmin("FixDropboxInternalPIDs");

            // Store names returned here are passed to the constructor as docstore IDs.
            String[] l_docstores = DocumentStore.getAllDocumentStoreNames(l_adminContext);
            logStatus("All document stores fixing started.");

            // Stores are processed one after another, and since the catch is outside the loop, an
            // exception in one store skips every store after it.
            for (String l_docstore : l_docstores)
            {
                FixFilePropertiesPID l_fix = new FixFilePropertiesPID(l_adminContext, l_docstore);
                logStatus("Fixing " + l_fix.getDocstoreDisplayName() + ".");

                l_fix.fixDropboxInternalPIDs();
                logStatus("Fixed " + l_fix.getDocstoreDisplayName() + ".");
            }

            logStatus("All document stores fixed.");

            // Property changes are committed on each docstore connection, not through this
            // context, so the context is only rolled back; nulling it stops the finally block from
            // rolling back a second time.
            l_adminContext.rollbackContext();
            l_adminContext = null;
        }
        catch (Exception e)
        {
            // Any failure is only printed; control still reaches the finally block, which rolls
            // back the context if it is still set.
            e.printStackTrace();
        }
        finally
        {
            if (l_adminContext!=null) l_adminContext.rollbackContext();
            // Never returns, because exitGracefully ends the JVM.
            exitGracefully();
        }
    }
    


    /*******************************************************************
     * The sole ctor.
     *******************************************************************/
    public FixFilePropertiesPID(Context p_context, String p_docstoreId) throws SQLException
    {
        // Only stores the arguments; no database work happens until getDocstoreConnection is first
        // called.
        m_context = p_context;
        m_docstoreId = p_docstoreId;
    }

    /*******************************************************************
     * Returns a cached copy of the connection to the docstore.
     *
     * @return The docstore connection
     *******************************************************************/
    public Connection getDocstoreConnection() throws StorageServerException
    {
        // The first call opens the connection through ContextImpl for this docstore ID; later
        // calls return the same object, so commits in fixDropboxInternalPIDs apply to the updates
        // made here.
        if (m_docstoreConnection==null) m_docstoreConnection = ((ContextImpl)m_context).getDBConnection(m_docstoreId);

        return m_docstoreConnection;
    }


    /**
     * Batch upgrade method which will update the principal ID values of the given property definitions
     * for one batch of rows.
     * <br/>
     * If an ID is not known in the new format, it will be converted to the new format.
     *  
     * @param p_con the connection to execute the update on
     * @param p_propDefDatas the properties definitions for which we are interested
     * @param p_less row number of the rows to be updated will be less than this.
     * @param p_greater row number of the rows to be updated will be greater than this.
     */
    public void batchUpdateSinglePrincipalIDFileProps(Connection p_con, IntHashMap p_propDefDatas, int p_less, int p_greater, PrincipalManagerBase p_defPrincMgrInstance, PrincipalManagerBase p_dirSvcPrincMgrInstance) throws BridelinException, SQLException
    {
        PreparedStatement l_filePropsToProcessStmt = null;
        PreparedStatement l_updateShortCaseInsensPropStmt = null;
        PreparedStatement l_updateStringPropStmt = null;
        ResultSet l_filePropsToProcessRset = null;

        try
        {
            // Process-wide cache of old to resolved principal IDs, shared across batches and
            // across document stores, so each distinct old ID is resolved at most once.
            PrincipalUpgradeCache l_caches = PrincipalUpgradeCache.getInstance();
            
            // The query has one placeholder per property definition in the IN list, followed by
            // the exclusive upper and lower row-number bounds.
            String l_sql = getFilePropsToProcessSql(p_propDefDatas.size());
            l_filePropsToProcessStmt = p_con.prepareStatement(l_sql);
            
            String l_updateShortCaseInsensPropSql = getUpdateShortCaseInsensPropSql();            
            l_updateShortCaseInsensPropStmt = p_con.prepareStatement(l_updateShortCaseInsensPropSql);
            
            String l_updateStringPropSql = getUpdateStringPropSql();            
            l_updateStringPropStmt = p_con.prepareStatement(l_updateStringPropSql);
            
            // JDBC parameters are 1-based; with three definitions, IDs go to 1 to 3, p_less to 4
            // and p_greater to 5.
            int l_counter = 1;
            IntEnumeration l_pddKeys = p_propDefDatas.keys();
            
            // Get user props with the property definition associated with a principal
            while(l_pddKeys.hasMoreElements())
            {
                int l_key = l_pddKeys.nextElement();
                // Binding order follows the map's key enumeration, which is fine because the IDs
                // only feed an IN list.
                l_filePropsToProcessStmt.setInt(l_counter, l_key);
                l_counter++;
            }
            
            // Set the upper and lower bound for the query on the row numbers.
            l_filePropsToProcessStmt.setInt(l_counter, p_less);
            l_counter++;
            l_filePropsToProcessStmt.setInt(l_counter, p_greater);
            
            l_filePropsToProcessRset = l_filePropsToProcessStmt.executeQuery();
            
            // Column indexes follow the select list of getFilePropsToProcessSql, so changing that
            // list means changing these reads.
            while (l_filePropsToProcessRset.next())
            {
                int l_propOwnerType = l_filePropsToProcessRset.getInt(1);
                int l_propOwnerID = l_filePropsToProcessRset.getInt(2);
                int l_propDefID = l_filePropsToProcessRset.getInt(3);
                int l_version = l_filePropsToProcessRset.getInt(4);
                int l_valuePos = l_filePropsToProcessRset.getInt(5);
                String l_shortStringDisp = l_filePropsToProcessRset.getString(7);
                String l_stringVal = l_filePropsToProcessRset.getString(8);
                
                PropDefData l_propDefData = (PropDefData)p_propDefDatas.get(l_propDefID);
                
                // The query only returns rows whose definition ID was bound from this map, so a
                // miss means the map and the result set disagree.
                if (l_propDefData == null)
                {
                    throw new InstallModelException("CoreDocstoreSchema72Upgrader:1019", "Unexpected exception - returned propDef doesn't match intialized values.");
                }
                
                boolean l_isCaseInsensShortStringType = false;
                boolean l_isStringType = false;
                
                // Data type 9 or 10 on a case-insensitive definition is read from
                // SHORT_STRING_DISPLAY, and type 1 or 2 on a case-sensitive definition from
                // STRING_VALUE; any other combination stops the whole batch with an exception.
                if( (l_propDefData.getDataType() == 9 || 
                     l_propDefData.getDataType() == 10) &&
                     !l_propDefData.isCaseSensitive())
                {
                    l_isCaseInsensShortStringType = true;
                }
                else if( (l_propDefData.getDataType() == 1 || 
                          l_propDefData.getDataType() == 2) && 
                          l_propDefData.isCaseSensitive() )
                {
                    l_isStringType = true; 
                }
                
                if (!l_isCaseInsensShortStringType && !l_isStringType)
                {
                    throw new InstallModelException("CoreDocstoreSchema72Upgrader:1040", "Unexpected datatupe for propDef " +l_propDefData.getName());
                }
                
                String l_oldPrincipalID = null;
                if (l_isCaseInsensShortStringType)
                {
                    l_oldPrincipalID = l_shortStringDisp; 
                }
                else if (l_isStringType)
                {
                    l_oldPrincipalID = l_stringVal; 
                }
                
                // neither the default or DSP can find the given pid
                // (indicating the given pid is in the old format). 
                if (l_oldPrincipalID!=null && 
                    !l_oldPrincipalID.equals("") && 
                    ((p_defPrincMgrInstance == null) || !p_defPrincMgrInstance.isKnownPrincipalID(l_oldPrincipalID)) &&
                    ((p_dirSvcPrincMgrInstance == null) || !p_dirSvcPrincMgrInstance.isKnownPrincipalID(l_oldPrincipalID)))
                {
                    // A cache hit skips all lookups below, including for IDs that earlier resolved
                    // to themselves.
                    String l_newPrincipalID = l_caches.getPrincipalId(l_oldPrincipalID);
                    if(l_newPrincipalID == null)
                    {
                        // Found directly by the old value means the value is already a usable ID,
                        // so it maps to itself.
                        Principal l_foundOld = PrincipalManager.findPrincipal(l_oldPrincipalID);
                        if (l_foundOld!=null)
                        {
                            // If we are able to find based on the old ID, then the old ID, is in fact the "new" principal ID.
                            l_newPrincipalID = l_oldPrincipalID;      
                        }
                        else
                        {
                            l_newPrincipalID = findPrincipalInNewFormat(l_oldPrincipalID, p_defPrincMgrInstance, p_dirSvcPrincMgrInstance);    
                        }
                        // Unresolved IDs map to themselves, so they are cached as identities,
                        // never looked up again and never rewritten.
                        if (l_newPrincipalID==null)
                        {
                            l_newPrincipalID = l_oldPrincipalID;
                        }
                        l_caches.addPrincipalId(l_oldPrincipalID, l_newPrincipalID);
                    }
                    
                    
                    // Only changed IDs are written, which keeps unresolved values untouched.
                    if (!l_oldPrincipalID.equals(l_newPrincipalID))
                    {
                        if (l_isCaseInsensShortStringType)
                        {
                            // The lower-cased ID goes to SHORT_STRING_VALUE and the original case
                            // to SHORT_STRING_DISPLAY, keeping both columns consistent with a
                            // case-insensitive definition.
                            String l_newPrincipalIDToLower = l_newPrincipalID.toLowerCase();
                            ((JDBCPreparedStatement)l_updateShortCaseInsensPropStmt).setUTF8String(1, l_newPrincipalIDToLower);
                            ((JDBCPreparedStatement)l_updateShortCaseInsensPropStmt).setUTF8String(2, l_newPrincipalID);

                            // Parameters 3 to 7 bind the full key of the row just read, so each
                            // update touches exactly that one value.
                            l_updateShortCaseInsensPropStmt.setInt(3, l_propOwnerType);
                            l_updateShortCaseInsensPropStmt.setInt(4, l_propOwnerID);
                            l_updateShortCaseInsensPropStmt.setInt(5, l_propDefID);
                            l_updateShortCaseInsensPropStmt.setInt(6, l_version);
                            l_updateShortCaseInsensPropStmt.setInt(7, l_valuePos);

                            // No commit happens here; the caller commits once the whole batch is
                            // done.
                            l_updateShortCaseInsensPropStmt.executeUpdate();
                            
                            continue;
                        } 
                        else if (l_isStringType)
                        {
                            ((JDBCPreparedStatement)l_updateStringPropStmt).setUTF8String(1, l_newPrincipalID);

                            l_updateStringPropStmt.setInt(2, l_propOwnerType);
                            l_updateStringPropStmt.setInt(3, l_propOwnerID);
                            l_updateStringPropStmt.setInt(4, l_propDefID);
                            l_updateStringPropStmt.setInt(5, l_version);
                            l_updateStringPropStmt.setInt(6, l_valuePos);

                            l_updateStringPropStmt.executeUpdate();
                            continue;
                        }
                    }                 
                }
                
                
            }
            // Closing and nulling here stops the finally block from closing the result set again.
            l_filePropsToProcessRset.close();
            l_filePropsToProcessRset = null;
        }
        finally
        {
            // Runs on both success and failure, so all three statements and any open result set
            // are released even when an exception ends the batch.
            if(l_filePropsToProcessRset != null)
            {
                l_filePropsToProcessRset.close();
            }
            
            if(l_updateShortCaseInsensPropStmt != null)
            {
                l_updateShortCaseInsensPropStmt.close();
            }
            
            if(l_updateStringPropStmt != null)
            {
                l_updateStringPropStmt.close();
            }
            
            if(l_filePropsToProcessStmt != null)
            {
                l_filePropsToProcessStmt.close();
            }
        }
    }


   /**
    * Reads the principal-valued property definitions from the base database and returns them keyed
    * by definition ID, as PropDefData carrying name, data type and case sensitivity.
    */
   public IntHashMap getPrincipalPropDefsToUpdate() throws SQLException, NoValueException, InstallModelException
   {
       IntHashMap l_return = new IntHashMap(0);
       
       JDBCPreparedStatement l_stmt = null;
       ResultSet l_rset = null;
       
       Connection l_conn = null;
       
       
       try
       {
           // The inner try closes the result set and statement, and the outer finally then rolls
           // back the connection, so cleanup happens in that order on every path.
           try
           {
               
               String l_propDefSQL = getPropDefSql();
               // Definitions come from the base connection, not the docstore connection that the
               // batches later update.
               l_conn = ((ContextImpl)m_context).getBaseDBConnection();
               
               l_stmt = (JDBCPreparedStatement)l_conn.prepareStatement(l_propDefSQL);
               
               // We need the property ID's for the props with a given namespace only
               l_stmt.setUTF8String(1, DROPBOX_SUBMITTERS_PROPNAME);
               l_stmt.setUTF8String(2, DROPBOX_ADMINS_PROPNAME);
               l_stmt.setUTF8String(3, DROPBOX_STATUS_CHANGED_BY_PRINCIPAL_ID_PROPNAME);
               l_stmt.setUTF8String(4, DROPBOX_SUBMITTED_BY_PROPNAME);
               l_stmt.setUTF8String(5, DROPBOX_NAMESPACE);
               l_stmt.setUTF8String(6, XY_TRASH_ORGINAL_PERMISSION_USERS);
               l_stmt.setUTF8String(7, XY_TRASH_ORIGINAL_OWNER);
               l_stmt.setUTF8String(8, XY_TRASH_DELETED_BY);
               l_stmt.setUTF8String(9, XY_WIKI_PANEL_LAST_MODIFIED_BY);               
               l_stmt.setUTF8String(10, "http://www.bridelin.com/namespaces/StorageServer");
               
               l_rset = l_stmt.executeQuery();
               
               while (l_rset.next())
               {
                   String l_propDefName = l_rset.getString(1);
                   int l_propDefID = l_rset.getInt(2);
                   int l_dataType = l_rset.getInt(3);
                   // Any value other than "Y" is treated as not case-sensitive.
                   boolean l_isCaseSensitive = l_rset.getString(4).equals("Y");
                   
                   PropDefData l_data = new PropDefData(l_propDefName, l_propDefID, l_dataType, l_isCaseSensitive);
                   // Rows with the same definition ID overwrite each other, leaving one entry per
                   // ID.
                   l_return.put(l_propDefID, l_data);
               }
               l_rset.close();
               l_rset = null;
               l_stmt.close();
               l_stmt = null;
               // Only reads were done, so the connection is rolled back; nulling it stops the
               // outer finally from rolling back again.
               l_conn.rollback();
               l_conn = null;
           }
           catch (StorageServerException l_sse)
           {
               // Wraps the StorageServerException that getting the base connection can throw.
               throw new InstallModelException("FixFilePropertiesPID:642", l_sse);
           }
           finally
           {
           		if (l_rset != null)
           		{
                    l_rset.close();
                    l_rset = null;
           		}
           		if (l_stmt != null)
           		{
                    l_stmt.close();
                    l_stmt = null;
           		}
           }
       }
       finally
       {
       		// Reached with a live connection only when an exception skipped the rollback above.
       		if (l_conn != null)
       		{
                l_conn.rollback();
                l_conn = null;
       		}
       }
       
       
       return l_return;
   }

   
   /**
    * Drives the fix for one document store: loads the definitions, sizes the work, finds the
    * principal managers, then runs and commits one batch per row-number window until the counted
    * total is covered.
    */
   private void fixDropboxInternalPIDs() throws SQLException, BridelinException
   {
       // Get the principal property definitions....
       IntHashMap l_propDefDatas = getPrincipalPropDefsToUpdate();
       
       // First try and find out the min and max user props to process.
       Connection l_con = getDocstoreConnection();
       // The range spans row numbers 1 to the count of matching property rows.
       Upgrader.BatchRange l_range = getBatchRange(l_propDefDatas, l_con);
       
       if(l_range != null)
       {
           // Starting from a lower bound of 0 and an upper bound of 10000, the first batch takes
           // row numbers 1 to 9999.
           int l_greater = l_range.m_min-1;
           int l_less = l_greater+UPDATE_PRINCIPALID_PREFIX_BATCH_COUNT;
           
           PrincipalManagerBase l_defPrincMgrInstance = null;
           PrincipalManagerBase l_dirSvcPrincMgrInstance = null;
           // Each registered manager is sorted by type; if several share a type, the last one seen
           // is kept.
           int[] l_princMgrImplKeys = InstanceManager.getPrincipalManagerKeys();          
           if( l_princMgrImplKeys != null && l_princMgrImplKeys.length > 0)
           {
               for( int l_key : l_princMgrImplKeys )
               {
                   PrincipalManagerBase l_instance = InstanceManager.getPrincipalManagerInstance(l_key);
                   if( l_instance instanceof DefaultPrincipalManager )
                   {
                       l_defPrincMgrInstance = l_instance;
                   }
                   else if( l_instance instanceof DirectoryServicePrincipalManager )
                   {
                       l_dirSvcPrincMgrInstance = l_instance;
                   }
               }
           }
           // With neither manager present, no batch runs and nothing is changed.
           if( l_defPrincMgrInstance != null || l_dirSvcPrincMgrInstance != null)
           {
               // With 25000 rows, windows are (0,10000), (9999,19999) and (19998,29998), covering
               // rows 1 to 29997 without gaps; the next lower bound 29997 exceeds 25000 and ends
               // the loop.
               while(l_greater <= l_range.m_max)
               {
                   batchUpdateSinglePrincipalIDFileProps(l_con, l_propDefDatas, l_less, l_greater, l_defPrincMgrInstance, l_dirSvcPrincMgrInstance);
                   // Committing per batch keeps finished batches if a later batch fails.
                   l_con.commit();
                   l_greater = l_less-1;
                   l_less = l_greater+UPDATE_PRINCIPALID_PREFIX_BATCH_COUNT;
    
               }
           }
       }
   }
   
    /**
     * Counts file property rows that use the given definitions and have owner type 0, and returns
     * a range from 1 to that count, with the count also stored as the total.
     */
    private static Upgrader.BatchRange getBatchRange(IntHashMap p_propertyDefinitionData, 
            Connection p_con) throws InstallModelException, SQLException, NoValueException
    {
        PreparedStatement l_numFilesToProcessStmt = null;
        ResultSet l_numFilesToProcessRset = null;
        
        String l_totalPropsSql = getNumberOfFilePropsToProcessSql(p_propertyDefinitionData.size());
        
        try 
        {
            l_numFilesToProcessStmt = p_con.prepareStatement(l_totalPropsSql);                                   
            
            IntEnumeration l_keys = p_propertyDefinitionData.keys();
            
            int l_keyCounter = 1;
            while(l_keys.hasMoreElements())
            {
                int l_key = l_keys.nextElement();
                l_numFilesToProcessStmt.setInt(l_keyCounter, l_key);
                l_keyCounter++;
            }
            // Owner type 0 here matches the literal in getFilePropsToProcessSql, so the count and
            // the row numbering cover the same rows.
            l_numFilesToProcessStmt.setInt(l_keyCounter, 0);
            
            l_numFilesToProcessRset = l_numFilesToProcessStmt.executeQuery();
            
            int l_totalProps = 0;
            
            // An aggregate COUNT without GROUP BY returns one row, so zero matches yields a range
            // with a maximum of 0 rather than this exception.
            if(l_numFilesToProcessRset.next())
            {
                l_totalProps = l_numFilesToProcessRset.getInt(1);
            }
            else
            {
                throw new InstallModelException("FixFilePropertiesPID:421", "Batch range must contain at least one value.");
            }
    
            Upgrader.BatchRange l_range = new Upgrader.BatchRange();
            
            l_range.m_min = 1;
            l_range.m_max = l_totalProps;
            l_range.m_total = l_totalProps;
            return l_range;
        }
        finally
        {
            if (l_numFilesToProcessRset != null)
            {
                l_numFilesToProcessRset.close();    
            }
            if (l_numFilesToProcessStmt != null)
            {
                l_numFilesToProcessStmt.close();
            }            
        }
    }

    /**
     * Builds the count query with one placeholder per definition; for three definitions the list
     * reads " ?,  ?,  ? ", followed by one placeholder for the owner type.
     */
    private static String getNumberOfFilePropsToProcessSql(int p_size)
    {
        StringBuilder l_sql = new StringBuilder();
        
        l_sql.append("SELECT COUNT (-1)  ");
        
        l_sql.append("FROM XYF_PROPERTIES ");
        
        l_sql.append("WHERE PROPERTY_DEFINITION_ID IN ( ");
        
        for(int i = 0; i < p_size; i++)
        {
            if(i < p_size -1)
            {
                l_sql.append(" ?, ");
            }
            else
            {
                l_sql.append(" ? ");
            }
        }
        
        l_sql.append(" ) ");
        
        l_sql.append("AND PROPERTY_OWNER_TYPE = ? ");
        
        return l_sql.toString();
    }
   
    /**
     * Builds the batch query with one placeholder per definition, then the exclusive upper and
     * lower row-number bounds, in that order.
     */
    private String getFilePropsToProcessSql(int p_size)
    {
        // A row number gives an increasing sequence over the property owner ID's, so the rows
        // can be processed in continuous batches.
        StringBuffer l_sql = new StringBuffer();
        
        l_sql.append(" SELECT * FROM ( ");
        
        l_sql.append("SELECT PROPERTY_OWNER_TYPE, PROPERTY_OWNER_ID, PROPERTY_DEFINITION_ID, ");
        l_sql.append("       VERSION_NUMBER, VALUE_POSITION, ");
        l_sql.append("       SHORT_STRING_VALUE, SHORT_STRING_DISPLAY, STRING_VALUE, ");
        // Row numbers are assigned over the whole filtered set in full key order; the updates only
        // change value columns, so numbering stays stable from one batch to the next.
        l_sql.append("       ROW_NUMBER() OVER ( ORDER BY PROPERTY_OWNER_ID ASC, PROPERTY_DEFINITION_ID ASC, VERSION_NUMBER ASC, VALUE_POSITION ASC ) RN ");
        
        l_sql.append("FROM XYF_PROPERTIES ");
        
        l_sql.append("WHERE PROPERTY_DEFINITION_ID IN ( ");
        
        for(int i = 0; i < p_size; i++)
        {
            if(i < p_size -1)
            {
                l_sql.append(" ?, ");
            }
            else
            {
                l_sql.append(" ? ");
            }
        }
        
        l_sql.append(" ) ");
        
        l_sql.append("AND PROPERTY_OWNER_TYPE = 0 ");
        
        // Both bounds are exclusive, and the upper bound is bound before the lower bound.
        l_sql.append(") XPV WHERE RN < ? AND RN > ?  ORDER BY PROPERTY_OWNER_ID ASC ");
        
        return l_sql.toString();
    }
   
    /**
     * Builds the seven-parameter update: lowered value, display value, then the five key columns.
     */
    private String getUpdateShortCaseInsensPropSql()
    {
       StringBuffer l_buff = new StringBuffer();

       l_buff.append("UPDATE XYF_PROPERTIES SET SHORT_STRING_VALUE = ?, ");
       l_buff.append("    SHORT_STRING_DISPLAY = ? WHERE PROPERTY_OWNER_TYPE = ? AND ");
       l_buff.append("PROPERTY_OWNER_ID = ? AND PROPERTY_DEFINITION_ID = ? AND VERSION_NUMBER = ? ");
       l_buff.append("AND VALUE_POSITION = ? ");

       return l_buff.toString();
    }
    
    /**
     * Builds the six-parameter update: new string value, then the five key columns.
     */
    private String getUpdateStringPropSql()
    {
       StringBuffer l_buff = new StringBuffer();

       l_buff.append("UPDATE XYF_PROPERTIES SET STRING_VALUE = ? WHERE PROPERTY_OWNER_TYPE = ? AND ");
       l_buff.append("PROPERTY_OWNER_ID = ? AND PROPERTY_DEFINITION_ID = ? AND VERSION_NUMBER = ? ");
       l_buff.append("AND VALUE_POSITION = ? ");

       return l_buff.toString();
    }
    
    /**
     * Exists only to host the user prefix that is prepended to an old ID before looking it up in
     * the default manager.
     */
    private static class DefaultPrincipalManagerHelper extends DefaultPrincipalManager
    {
        public static String getUserPIDSegment()
        {
            return "XY_DEF_USR:";
        }
    }
    
    /**
     * Supplies the user and group prefixes that are prepended to an old ID before looking it up in
     * the directory service manager.
     */
    private static class DirectoryServicePrincipalManagerHelper extends DirectoryServicePrincipalManager
    {
        public static String getUserPIDSegment()
        {
            return "XY_LDAP_USR:";
        }
        public static String getGroupPIDSegment()
        {
            return "XY_LDAP_GRP:";
        }
    }

    /**
     * Returns the new format principal ID for an old format ID.  Will first search the default principal manager,
     * then if not found, in the directory service principal manager store.  If not found at all,
     * the old ID is returned.
     *  
     * @return the new principal ID, or the old one if no principal was found
     * @throws InstallModelException
     */
    private static String findPrincipalInNewFormat(String p_oldPrincipalID, 
            PrincipalManagerBase p_defPrincMgrInstance, PrincipalManagerBase p_dirSvcPrincMgrInstance) throws InstallModelException
    {
        // Starts as the old ID, so it is returned unchanged when no principal is found.
        String l_newPrincipalId = p_oldPrincipalID;
        
        try 
        {
            PrincipalBase l_principal = null;
            
            // Lookup order is default manager user, then directory user, then directory group; the
            // first match wins.
            if( p_defPrincMgrInstance != null )
            {
                // find in the LFS/DefPM
                l_principal = p_defPrincMgrInstance.findUser(DefaultPrincipalManagerHelper.getUserPIDSegment() + p_oldPrincipalID);
            }
            if (l_principal == null && p_dirSvcPrincMgrInstance != null )
            {
                //find in the LDAP/DirSvcPM
                l_principal = p_dirSvcPrincMgrInstance.findUser(DirectoryServicePrincipalManagerHelper.getUserPIDSegment() + p_oldPrincipalID);
                if (l_principal == null)
                {
                    //might actually be a group
                    l_principal = p_dirSvcPrincMgrInstance.findGroupBase(DirectoryServicePrincipalManagerHelper.getGroupPIDSegment() + p_oldPrincipalID);
                }
            }
            
            if (l_principal != null)
            {
                try
                {
                    // The found principal's own ID is the resolved new-format value.
                    l_newPrincipalId = l_principal.getPrincipalID();
                }
                catch (BridelinException l_e)
                {
                    // should never happen
                    throw new InstallModelException("CoreDocstoreSchema72Upgrader:1866", l_e);
                }
            }
        }
        catch (WFSSecurityException l_wse)
        {
            // Security lookup failures become InstallModelException, which ends the current batch.
            throw new InstallModelException("CoreDocstoreSchema72Upgrader:1408", l_wse);
        }
        
        return l_newPrincipalId;
    }
    
    
    /**
     * Ten placeholders: names 1 to 4 with namespace 5, and names 6 to 9 with namespace 10; the
     * method is protected, so a subclass can supply different SQL.
     */
    protected String getPropDefSql()
    {
        String l_return = null;
        
        l_return =   "SELECT XPD.PROPERTY_NAME, XPD.ID, " +
                     "XPD.DATATYPE, XPD.CASE_SENSITIVE FROM XY_NAMESPACES XN, " +
                     "     XY_PROPERTY_DEFINITIONS XPD WHERE (XPD.PROPERTY_NAME IN (?, ?, ?, ?) " +
                     "       AND XN.NAMESPACE_NAME = ? ) OR (XPD.PROPERTY_NAME IN (?, ?, ?, ?) " +
                     "    AND XN.NAMESPACE_NAME = ? ) AND XN.NAMESPACE_ID = XPD.NAMESPACE_ID ";  
                
        return l_return;
    }
    
    /**
     * @return The docstore display name for the current docstoreID.
     * @throws BridelinException
     */
    private String getDocstoreDisplayName() throws BridelinException
    {
        // Looked up once through DocumentStore and then reused.
        if( m_docstoreDisplayName == null )
        {
            m_docstoreDisplayName = DocumentStore.findDocumentStore(m_docstoreId, m_context).getDisplayName();
        }
        return m_docstoreDisplayName;
    }

    /**
     * Progress goes to standard output only.
     */
    private static void logStatus(String p_message)
    {
        System.out.println(p_message);
    }

    
    /**
     * This is a helper class to store the property definition data that we will use in the update 
     * statement.
     */
    private static class PropDefData
    {
        /**
         * Fields are set once by the constructor and only read afterwards.
         */
        private String m_propDefName;
        private int m_propDefID;
        private int m_propDefDataType;
        private boolean m_isCaseSensitive;
    
        /****************************************************************************************************
         * Create a new object from the given properties.
         * 
         * @param p_propDefName
         * @param p_propDefID
         * @param p_propDefDataType
         * @param p_isCaseSensitive
         ****************************************************************************************************/
        public PropDefData(String p_propDefName, int p_propDefID, int p_propDefDataType, boolean p_isCaseSensitive)
        {
            m_propDefName = p_propDefName;
            m_propDefID = p_propDefID;
            m_propDefDataType = p_propDefDataType;
            m_isCaseSensitive = p_isCaseSensitive;
        }
        
        public String getName()
        {
            return m_propDefName;
        }
        
        /****************************************************************************************************
         * Return the propDef ID
         * 
         * @return int corresponding to the ID of the propDef
         ****************************************************************************************************/
        public int getID()
        {
            return m_propDefID;
        }
    
        /****************************************************************************************************
         * Return the datatype for the given propDef
         * 
         * @return int corresponding to the datatype of the propDef
         ****************************************************************************************************/
        public int getDataType()
        {
            return m_propDefDataType;
        }
        
        public boolean isCaseSensitive()
        {
            return m_isCaseSensitive;
        }
        
        /**
         * Hashes on the definition ID, consistent with equals comparing IDs.
         */
        public int hashCode()
        {
            return m_propDefID;
        }
        
        public boolean equals(Object p_obj)
        {
            boolean test = false;
            
            if (p_obj == null)
            {
                return false;
            }
            // Only exact same-class instances compare; subclasses never count as equal.
            if (p_obj.getClass().equals(this.getClass()))
            {
                // An argument whose ID is -1 is never equal, not even to itself.
                if (((PropDefData)p_obj).getID() == -1)
                    return false;
                test = ((PropDefData)p_obj).getID() == getID();
            }
            return test;
        }
    }
    
    /** 
     * Wait until the system is ready to shut down, then exit.
     */
    private static void exitGracefully()
    {
        // wait until ready to shutdown...
        while(!ParameterMaster.isReady())
        {
            System.out.println("Waiting for system shutdown...");
            try
            {
                Thread.sleep(1000);
            }
            catch (InterruptedException l_ie)
            {
            }
        }
        // Exits with status 1 on every path, whether the fix succeeded or failed.
        System.exit(1);
    }



    


}
//--------------End Class--------------
