/*
 * Detects and repairs CREATED_BY and LAST_UPDATED_BY values in XYF_FILES that have no matching
 * INTERNAL_PRINCIPAL_ID in XYF_PRINCIPAL_LOOKUPS, either across every document store or only below
 * one directory. main parses the -a, -p and -v options, works out which document stores to
 * process, and for each store builds an instance that either lists the affected paths (test) or
 * rewrites the bad values (fix), handling "created by" before "last updated by". The first
 * constructor call fills two static maps from the lookup tables of every store and of the global
 * schema. getCorrectInternalPrincipalID then reads and extends those maps: it maps a broken
 * internal id to a principal id, then to that principal's internal id in the current store, and
 * creates a placeholder "deleted" principal and its lookup row when none exists. Each instance
 * lazily caches its store connection, display name and default principal manager id.
 */
package com.bridelin.fileSystem;

import com.bridelin.common.InternalException;
import com.bridelin.common.ParameterMaster;
import com.bridelin.common.PrincipalIDCache;
import com.bridelin.common.SequenceGenerator;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCPreparedStatement;
import com.bridelin.common.sql.PrincipalIDCacheSql;
import com.bridelin.fileSystem.sql.FixInternalPrincipalIDsSql;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.admin.api.DocumentStore;
import com.bridelin.storageServer.admin.api.Parameter;
import com.bridelin.storageServer.admin.api.ServerGroup;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.StorageServerException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.MissingArgumentException;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.apache.commons.collections.CollectionUtils;

/**
 * <PRE>
 * Fixes old corrupted principal IDs of value for "Created by" and "Last updated by" in XYF_FILES table.
 * 
 * Don't use this class unless you know what you are doing.
 * </PRE>
 */
public class FixInternalPrincipalIDs {
    
    /**
     * Restart-tracking table that isInternalPrincipalIDsFixNeeded queries; its rows record which
     * upgrade steps have run.
     */
    public static final String RESTART_TABLE_NAME = "V710_UPGRADE_RESTART"; 
    /**
     * Step name whose absence from the restart table means this repair has not yet run.
     */
    public static final String STEP_ID = "7_2_internal_id_fix";
    
    /**
     * Prefix of a new 'not found' principal ID in Bridelin PRINCIPAL_LOOKUPS table, followed by
     * a sequence number, '_' and the corrupted internal principal ID.
     */
    public static final String NOT_FOUND_PRINCIPAL_ID_PREFIX = "_DELETED_autoReplace";

    /**
     * Stores the target store, verbosity and context, then loads the shared static lookup maps.
     * The maps are loaded only if neither exists yet, so every later instance reuses the data from
     * the first one, even for a different document store.
     */
    public FixInternalPrincipalIDs(String p_docstore, boolean p_verbose, Context p_context) throws SQLException, BridelinException {
        
        m_docstore = p_docstore;
        m_verbose = p_verbose;
        m_context = p_context;

        // Both maps are assigned together in getAllInternalPrincipalIDs, so both are null only
        // before the first successful load.
        if (m_internalId2PrincipalIdMap == null && m_docstoreId2principalId2InternalIdMapOfMap == null) {
            // this chunk goes only once for the first instantiation
            getAllInternalPrincipalIDs();
        }
    }
    
    public static void main(String[] parms) throws BridelinException {

        String l_actionName = null;
        String l_errorMessage = "";
        boolean l_argsOK = true;
        String l_path = null;
        String l_virtualServerName = null;
        String l_action = "";
        boolean l_processAllDocstores = true;

        // The run-mode property is set before any platform call below reads system properties.
        Properties l_props = System.getProperties();
        l_props.put("Bridelin.RunMode", "application");
        Context l_adminContext = null;
        
        try {

            Parameters.getCustomLogClasses();
            ServerGroup.getCurrentServerGroup().getLogFileName();

            // Parses command line, validates long and short parameters.
            // Short parameters have to begin with '-' sign, for example '-p "/pub"'
            // Parameter value which has more than one word has to be enclosed in quotation marks!
            CommandLineParser l_cmdParser = new PosixParser();

            // Option "a" is marked required in getOptions, so the parser itself rejects a command
            // line without it before the explicit check further down.
            Options l_cmdOptions = FixInternalPrincipalIDs.getOptions();
            try {

                // Parse the program arguments
                CommandLine l_line = l_cmdParser.parse(l_cmdOptions, parms);
                
                //Check if there was something that could not be parsed
                if (CollectionUtils.isNotEmpty(l_line.getArgList())) {
                    // Any leftover non-option tokens make the run invalid, but parsing still
                    // continues so that all problems are reported together.
                    l_errorMessage += "Unrecognized argument(s): " + l_line.getArgList() + "\n";
                    l_argsOK = false;
                }

                // The action name is matched case-insensitively, so "TEST" and "Fix" are accepted;
                // any other value is recorded as an error.
                if (l_line.hasOption("a")) {
                    l_actionName = l_line.getOptionValue("a");
                    if (l_actionName.equalsIgnoreCase("test")) {
                        l_action = TEST;
                    }
                    else if (l_actionName.equalsIgnoreCase("fix")) {
                        l_action = FIX;
                    }
                    else {
                        l_errorMessage += l_actionName + " is not a valid action name value.\n ";
                        l_argsOK = false;
                    }
                }
                else {
                    // MissingArgumentException is a ParseException in commons-cli, so this lands
                    // in the catch below and its message is added to the error text.
                    throw new MissingArgumentException("Missing required option: a.");
                }
                
                if (l_line.hasOption("p")) {
                    l_path = l_line.getOptionValue("p");
                }
                
                if (l_line.hasOption("v")) {
                    l_virtualServerName = l_line.getOptionValue("v");
                }
                
                // -p and -v must come together: both set limits processing to one directory,
                // neither set processes all stores, and exactly one set is an error.
                if (l_path != null || l_virtualServerName != null) {
                    if (l_path != null && l_virtualServerName != null) {
                        l_processAllDocstores = false;
                    }
                    else {
                        throw new MissingArgumentException("When \"p\" option is set then \"v\" option must be set too and vice versa.");
                    }
                }

            }
            catch (ParseException l_exp) {
                // oops, something went wrong
                l_errorMessage += l_exp.getMessage() + "\n";
                l_argsOK = false;
            }

            // shutDown ends the JVM through System.exit, so none of the code below runs after a
            // bad command line.
            if (!l_argsOK) {
                System.out.println("An error has occured while reading commandline arguments: " + l_errorMessage + "\nPlease follow the syntax of script usage and try again.\n");
                HelpFormatter l_formatter = new HelpFormatter();
                l_formatter.printHelp("fixInternalPrincipalIDs", l_cmdOptions);
                FixInternalPrincipalIDs.shutDown();
            }
            
            // Each admin-context acquisition in this class is paired with a rollback, here or in
            // the finally block.
            l_adminContext = AdminUtil.getContextForAdmin("FixInternalPrincipalIDs");
            String[] l_docstores = null; 
            if (l_processAllDocstores) {
                // With no path given, l_path stays null, so test and fix below scan whole stores
                // instead of one subtree.
                l_docstores = DocumentStore.getAllDocumentStoreNames(l_adminContext);
            }
            else {
                // The directory is resolved on the named virtual server only to find which single
                // document store holds it; the path itself is passed on to test and fix as a
                // filter.
                VirtualServer l_vserver = VirtualServer.find(l_virtualServerName);
                if (l_vserver != null) {
                    DirectoryEntry l_dirEntry = DirectoryEntry.find(l_vserver, l_path, false, (ContextImpl) l_adminContext);
                    if(l_dirEntry != null) {
                        String l_docStoreName = l_dirEntry.getDocstoreName();
                        DocumentStore l_docStore = DocumentStore.findDocumentStore(l_docStoreName, l_adminContext);
                        if (l_docStore != null) {
                            l_docstores = new String[1];
                            l_docstores[0] = l_docStoreName;
                        }
                        else {
                            System.out.println("Document store \"" + l_docStoreName + "\" doesn't exist");
                            FixInternalPrincipalIDs.shutDown();
                        }
                    }
                    else {
                        System.out.println("Directory \"" + l_path + "\" doesn't exist on virtual server " + l_virtualServerName);
                        FixInternalPrincipalIDs.shutDown();
                    }
                }
                else {
                    System.out.println("Can not find virtual server " + l_virtualServerName);
                    FixInternalPrincipalIDs.shutDown();
                }
            }
            // l_docstores stays null only on the error branches above, and each of those calls
            // shutDown first.
            if (l_docstores != null) {
                for (String l_docstore : l_docstores) {
                    FixInternalPrincipalIDs l_fix = null;
                    // Verbose is always true here, so logStatus prints every message. Only the
                    // first constructor call in the loop loads the shared maps.
                    l_fix = new FixInternalPrincipalIDs(l_docstore, true, l_adminContext);
                    if (TEST.equals(l_action)) {
                        l_fix.testInternalPrincipalIDs(l_path);
                    }
                    else if (FIX.equals(l_action)) {
                        l_fix.fixInternalPrincipalIDs(l_path);
                    }
                    // Committing after each store keeps its work when a later store fails.
                    l_adminContext.commitContext();
                }
            }
            // The context is rolled back and set to null on the normal path, so the finally block
            // rolls back only when an exception skipped this line.
            l_adminContext.rollbackContext();
            l_adminContext = null;
        }
        catch (Exception e) {
            // Exceptions are printed rather than rethrown, so the process does not end with an
            // exception after a failed run.
            e.printStackTrace();
            return;
        }
        finally {
            if (l_adminContext != null) {
                l_adminContext.rollbackContext();
            }
        }
    } // main()
    
    /**
     * A null path means the whole document store is repaired.
     */
    public void fixInternalPrincipalIDs() throws SQLException, BridelinException {
        
        fixInternalPrincipalIDs(null);
    }
     
    /**
     * Repairs "created by" first and then "last updated by". Each pass commits on its own, so a
     * failure in the second pass keeps the first pass's changes.
     */
    public void fixInternalPrincipalIDs(String p_path) throws SQLException, BridelinException {
        
        fix(p_path, true);
        fix(p_path, false);
        logStatus("Fixed " + getDocstoreDisplayName() + ".");
    }
     
    /**
     * Only reports problems; nothing is written, so it can be run before fixInternalPrincipalIDs
     * to preview the affected paths.
     */
    public void testInternalPrincipalIDs(String p_path) throws BridelinException, SQLException {
        
        test(p_path, true);
        test(p_path, false);
    }
    
    /**
     * Returns true only when all of these hold: the restart table exists, it has no entry for
     * STEP_ID, and it has entries for both named upgrade steps. A SQLException or
     * BridelinException is rethrown wrapped in InternalException.
     */
    public static boolean isInternalPrincipalIDsFixNeeded() throws BridelinException {
        
        Context l_context = null;
        
        try {
            try {
                l_context = AdminUtil.getContextForAdmin("FixInternalPrincipalIDs:isInternalPrincipalIDsFixNeeded()");
                JDBCConnection l_con = ((com.bridelin.security.ContextImpl) l_context).getBaseDBConnection();
                FixInternalPrincipalIDsSql l_sql = getFixInternalPrincipalIDsSql(l_con);
                
                // The first term is a double negation that is true exactly when the table exists.
                // The && chain stops there when it does not, so the step queries never run against
                // a missing table.
                return !l_sql.tableExists(RESTART_TABLE_NAME, l_con) == false &&
                       !l_sql.doesRestartTableContainStep(RESTART_TABLE_NAME, STEP_ID, l_con) &&
                       l_sql.doesRestartTableContainStep(RESTART_TABLE_NAME, "G7.2.0_0", l_con) &&
                       l_sql.doesRestartTableContainStep(RESTART_TABLE_NAME, "G7.2.74_0", l_con);
            }
            finally {
                // The admin context is used only for reading, so it is always rolled back; this
                // also runs when the return statement above succeeds.
                if (l_context != null) {
                    l_context.rollbackContext();
                    l_context = null;
                }
            }
        }
        catch (SQLException l_ex) {
            throw new InternalException(l_ex);
        }
        catch (BridelinException l_ex) {
            throw new InternalException(l_ex);
        }
    }

    /**
     * Looks up the store's display name once per instance and caches it for the status messages.
     */
    private String getDocstoreDisplayName() throws BridelinException {
        
        if (m_docstoreDisplayName == null) {
            m_docstoreDisplayName = DocumentStore.findDocumentStore(m_docstore, m_context).getDisplayName();
        }
        
        return m_docstoreDisplayName;
    }

    // select all rows with invalid internal principal id for "Created by" or "Last updated by" attributes 
    // and join with XYF_URLS table to get a name of the corrupted files and directories
    private void test(String p_path, boolean p_processCreatedBy) throws SQLException, BridelinException {
        
        // The LEFT OUTER JOIN leaves the lookup columns NULL for file rows whose principal value
        // has no lookup row; the WHERE clause keeps exactly those rows. The INNER JOIN to XYF_URLS
        // supplies FULL_PATH, so a file with several URL rows is listed once per path.
        String l_selectInvalidCreatedBySQL = "SELECT XF." + getRightColumnName(p_processCreatedBy) + ", XU.FULL_PATH " +
                                              "FROM XYF_FILES XF LEFT OUTER JOIN XYF_PRINCIPAL_LOOKUPS XPL " +
                                              "ON XF." + getRightColumnName(p_processCreatedBy) + " = XPL.INTERNAL_PRINCIPAL_ID " +
                                              "INNER JOIN XYF_URLS XU ON XF.FILE_ID = XU.FILE_ID ";

        String l_where = "WHERE XPL.INTERNAL_PRINCIPAL_ID IS NULL ";

        String l_orderBy = "ORDER BY XU.FULL_PATH";

        boolean l_testOnlySelectedDirectory = false;

        // The directory filter adds two placeholders: a LIKE pattern for descendants and an
        // equality test for the directory itself.
        if (p_path != null) {
            l_testOnlySelectedDirectory = true;
            l_where += SQL_WHERE_FOR_SELECTED_DIRECTORY;
        }
        l_selectInvalidCreatedBySQL += l_where + "ORDER BY XU.FULL_PATH";

        PreparedStatement l_selectInvalidStmt = null;
        ResultSet l_selectInvalidRset = null;
        Connection l_docstoreConnection = getDocstoreConnection();

        try {
            l_selectInvalidStmt = l_docstoreConnection.prepareStatement(l_selectInvalidCreatedBySQL);
            if (l_testOnlySelectedDirectory) {
                // Wildcards in the path are escaped with '!' to match ESCAPE '!' in the filter,
                // and "/%" is appended. For "/pub" the pattern is "/pub/%", which matches "/pub/a"
                // but not "/public".
                setUTF8String(1, l_selectInvalidStmt, escapeStandardLikeString(p_path, '!') + "/%");
                setUTF8String(2, l_selectInvalidStmt, p_path);
            }
            l_selectInvalidRset = l_selectInvalidStmt.executeQuery();
    
            // The first next() call both checks for rows and positions on the first row, so the
            // do-while prints that row before advancing.
            if (l_selectInvalidRset.next()) {
                logStatus("Invalid principal IDs for " + (p_processCreatedBy ? "\"created by\"" : "\"last updated by\"") + " detected on " + getDocstoreDisplayName() +  " on the following paths:");
                do {
                    logStatus(l_selectInvalidRset.getString(2)); // get FULL_PATH            
                }
                while (l_selectInvalidRset.next());
            }
            else {
                logStatus("No invalid principal IDs for " + (p_processCreatedBy ? "\"created by\"" : "\"last updated by\"") + " detected on " + getDocstoreDisplayName() + ".");
            }
        }
        finally {
            // The statement is closed but the connection is not, because it is cached in
            // m_docstoreConnection and reused by later calls.
            if (l_selectInvalidRset != null) { l_selectInvalidRset.close(); }
                if (l_selectInvalidStmt != null) { l_selectInvalidStmt.close(); }
        }
    }

    // set CreatedBy or LastUpdatedBy on the right internal principal id if it is found 
    // on the number corresponding to file id or set on the number to the appropriate
    // principal id of the default principal manager found on the global schema
    private void fix(String p_path, boolean p_processCreatedBy) throws SQLException, BridelinException {

        // Uses the same NULL-lookup detection as test, but reads FILE_ID instead of the path. In
        // directory mode the join to XYF_URLS has to be added here, because the path filter refers
        // to XU.
        String l_selectInvalidSQL = "SELECT XF." + getRightColumnName(p_processCreatedBy) + ", XF.FILE_ID " +
                                            "FROM XYF_FILES XF LEFT OUTER JOIN XYF_PRINCIPAL_LOOKUPS XPL " +
                                            "ON XF." + getRightColumnName(p_processCreatedBy) + " = XPL.INTERNAL_PRINCIPAL_ID ";
        String l_where = "WHERE XPL.INTERNAL_PRINCIPAL_ID IS NULL";

        boolean l_fixOnlySelectedDirectory = false;

        if (p_path != null) {
            l_fixOnlySelectedDirectory = true;
            l_selectInvalidSQL += SQL_JOIN_FOR_SELECTED_DIRECTORY;
            l_where += SQL_WHERE_FOR_SELECTED_DIRECTORY;
        }
        
        l_selectInvalidSQL += l_where;
        
        // The update matches rows by the broken value. Without a path, one update therefore
        // repairs every file that carries that value, and later result rows with the same broken
        // id change nothing more. In directory mode, FILE_ID is added so that only files inside
        // the subtree are changed.
        String l_updateSQL = "UPDATE XYF_FILES SET " + getRightColumnName(p_processCreatedBy) + " = ? WHERE " + getRightColumnName(p_processCreatedBy) + " = ?";

        if (l_fixOnlySelectedDirectory) {
            l_updateSQL += SQL_UPDATE_FOR_FOR_SELECTED_DIRECTORY;
        }
        
        PreparedStatement l_selectInvalidStmt = null;
        ResultSet l_selectInvalidRset = null;
        PreparedStatement l_updateStmt = null;        
        Connection l_docstoreConnection = getDocstoreConnection();
        int l_wrongInternalID = 0;

        try {

            // Both statements are prepared before the loop and reused for each row; only their
            // parameters change.
            l_updateStmt = l_docstoreConnection.prepareStatement(l_updateSQL);
            l_selectInvalidStmt = l_docstoreConnection.prepareStatement(l_selectInvalidSQL);
            if (l_fixOnlySelectedDirectory) {
                setUTF8String(1, l_selectInvalidStmt, escapeStandardLikeString(p_path, '!') + "/%");
                setUTF8String(2, l_selectInvalidStmt, p_path);
            }

            l_selectInvalidRset = l_selectInvalidStmt.executeQuery();
            while (l_selectInvalidRset.next()) {
                // The broken id is read with getInt, so a NULL column value comes back as 0 and is
                // treated like any other unknown id.
                l_wrongInternalID = l_selectInvalidRset.getInt(1);
                int l_fileId = l_selectInvalidRset.getInt(2);
                // May allocate sequence values and insert lookup rows on the same store
                // connection, which the commit below then makes permanent.
                int l_internalID = getCorrectInternalPrincipalID(l_wrongInternalID, l_fileId, p_processCreatedBy);
                l_updateStmt.setInt(1, l_internalID);
                l_updateStmt.setInt(2, l_wrongInternalID);
                if (l_fixOnlySelectedDirectory) {
                    l_updateStmt.setInt(3, l_fileId);
                }
                // Updates run while the select's result set is still open on the same connection;
                // the commit comes only after the last row.
                l_updateStmt.executeUpdate();
            }
            // One commit per column pass; the finally block closes the statements but does not
            // roll back on failure.
            l_docstoreConnection.commit();
        }
        finally {
            if (l_updateStmt != null) { l_updateStmt.close(); }
            if (l_selectInvalidRset != null) { l_selectInvalidRset.close(); }
            if (l_selectInvalidStmt != null) { l_selectInvalidStmt.close(); }
        }
    }
    
    // finds the principal id belonging to the corrupted internal principal id (or makes up a "deleted user"
    // principal id) and returns its internal principal id in this document store, creating one if needed
    private int getCorrectInternalPrincipalID(int p_incorrectInternalPrincipalId, int p_fileId, boolean p_processCreatedBy) throws SQLException, BridelinException {

        // Resolves in two steps: broken internal id to principal id through the global map, then
        // principal id to internal id through this store's map. For example, broken id 42 mapped
        // to principal "u1" in another store returns u1's internal id in this store, creating that
        // id if it is missing.
        Integer l_correctInternalPrincipalId = null;
        Integer l_principalManagerId = null;
        String l_principalId = "";
        
        // check if there is a principal ID for this internal principal ID
        PrincipalIdAndManagerAndDocstoreIdInfo l_principalIdAndManagerInfo = m_internalId2PrincipalIdMap.get(p_incorrectInternalPrincipalId);
        // An unknown broken id gets a placeholder principal owned by the default principal
        // manager.
        if (l_principalIdAndManagerInfo == null) {
            // no, there is no principal ID for this corrupted internal principal ID 
            String l_nameOfCorruptedFileAttribute = null;
            if (p_processCreatedBy) {
                l_nameOfCorruptedFileAttribute = "created by";
            }
            else {
                l_nameOfCorruptedFileAttribute = "last updated by";
            }
            System.out.println("No corresponding principal id was found for user with internal principal id " + 
                               p_incorrectInternalPrincipalId + " and File Id " + p_fileId + ". The name of corrupted file attribute is " +
                               "\"" + l_nameOfCorruptedFileAttribute + "\". Treated as \"deleted user\".");
            
            l_principalManagerId = getDefaultPrincipalManagerId();
            if (l_principalManagerId == null) {
                // this is really fatal error which I am not sure can happen
                throw new InternalException("No default principal manager was found.");
            }
            // The placeholder is the prefix, a fresh sequence value, "_" and the broken id; with
            // sequence value 900 and broken id 42 it is "_DELETED_autoReplace900_42".
            l_principalId = NOT_FOUND_PRINCIPAL_ID_PREFIX + SequenceGenerator.getNextval("xy_principal_lookups") + "_" + p_incorrectInternalPrincipalId;
            // Caching the placeholder under the broken id makes later rows with the same broken
            // id, in this or a later store, resolve to the same placeholder principal.
            m_internalId2PrincipalIdMap.put(p_incorrectInternalPrincipalId, new PrincipalIdAndManagerAndDocstoreIdInfo(l_principalId, getDefaultPrincipalManagerId(), m_docstore));
        }
        else {
            l_principalId = l_principalIdAndManagerInfo.getPrincipalId();
            l_principalManagerId = l_principalIdAndManagerInfo.getPrincipaManagerlId();
        }
        // Assumes this store has an entry in the per-store map; getAllInternalPrincipalIDs adds
        // one for each store that DocumentStore listed at load time.
        l_correctInternalPrincipalId = m_docstoreId2principalId2InternalIdMapOfMap.get(m_docstore).get(l_principalId);
        if (l_correctInternalPrincipalId == null) {
            // now, since couldn't find internal principal id, create just row in XYF_PRINCIPAL_LOOKUPS table.
            l_correctInternalPrincipalId = SequenceGenerator.getNextval("xy_principal_lookups");
            JDBCConnection l_connection = (JDBCConnection) getDocstoreConnection();
            PrincipalIDCacheSql l_sql = (PrincipalIDCacheSql) l_connection.sqlClassLookup(PrincipalIDCache.class.getName());
            // Writes the lookup row on the store connection without committing; the commit at the
            // end of fix makes it permanent.
            l_sql.createInternalPrincipalID(l_connection, l_principalId, l_correctInternalPrincipalId, l_principalManagerId, true);
            // add this new internal principal id to the map, so, if found the same corrupted internal prinicpal id again, fix it
            // with the same internal principal id
            m_docstoreId2principalId2InternalIdMapOfMap.get(m_docstore).put(l_principalId, l_correctInternalPrincipalId);
        }
        
        return l_correctInternalPrincipalId;
    }

    /**
     * Resolves the default principal manager once per instance. It takes the class name from the
     * global USER_LIFECYCLE_CLASS parameter and looks up that class's PRINCIPAL_IMPL_ID in the
     * global schema. If no row matches, null is cached, so the query runs again on the next call.
     */
    private Integer getDefaultPrincipalManagerId() throws SQLException, BridelinException {
        
        if (m_defaultPrincipalManagerId == null) {
            Parameter l_principalManagerParam = Parameters.getGlobalParameter(Parameters.USER_LIFECYCLE_CLASS);
            String l_defaultPrincipalManagerName = l_principalManagerParam.getValue();
    
            // now find principal manager id for this principal manager name
            PreparedStatement l_stmt = null;
            ResultSet l_rset = null;
            Integer l_defaultPrincipalManagerId = null;
            // XY_PRINCIPAL_MANAGER_IMPLS lives in the global schema, so the base connection is
            // used here rather than a document store connection.
            JDBCConnection l_globalConnection = ((com.bridelin.security.ContextImpl) m_context).getBaseDBConnection();
            String l_sql = 
                    "SELECT PRINCIPAL_IMPL_ID FROM XY_PRINCIPAL_MANAGER_IMPLS WHERE PRINCIPAL_IMPL_CLASS_NAME = ?";
            try {
                l_stmt = l_globalConnection.prepareStatement(l_sql);
                l_stmt.setString(1, l_defaultPrincipalManagerName);
                l_rset = l_stmt.executeQuery();
                if (l_rset.next()) {
                    l_defaultPrincipalManagerId = l_rset.getInt(1);
                }
            }
            finally {
                if (l_rset != null) { l_rset.close(); }
                if (l_stmt != null) { l_stmt.close(); }
            }
            m_defaultPrincipalManagerId = l_defaultPrincipalManagerId; 
        }
        
        return m_defaultPrincipalManagerId;
    }
    
    /**
     * Builds the same lookup-and-alias join for either schema; the only difference is the table
     * prefix, "XY" for the global schema and "XYF" for a document store.
     */
    private String getAllInternalPrincipalIDsSql(boolean p_isGlobalDbSchema) {
        
        String l_tableNamePrefix = null;
        if (p_isGlobalDbSchema) {
            l_tableNamePrefix = "XY";
        }
        else {
            l_tableNamePrefix = "XYF";
        }
        
        String l_selectFromPrincipalLookupsSQL =
                "SELECT XPL.PRINCIPAL_ID, XPL.INTERNAL_PRINCIPAL_ID, XPLA.PRINCIPAL_IMPL_ID FROM " + l_tableNamePrefix + "_PRINCIPAL_LOOKUPS XPL INNER JOIN " + l_tableNamePrefix + "_PRINCIPAL_LOOKUP_ALIASES XPLA ON XPL.PRINCIPAL_ID = XPLA.PRINCIPAL_ID";
       
        return l_selectFromPrincipalLookupsSQL;
    }
    
    /**
     * Rebuilds both static maps. The first maps each internal id to its principal, manager and
     * owning store; the second maps, per store, each principal id to that store's internal id.
     * Store rows are loaded first and global rows after them.
     */
    private void getAllInternalPrincipalIDs() throws SQLException, BridelinException {
        
        m_internalId2PrincipalIdMap = new HashMap<Integer, PrincipalIdAndManagerAndDocstoreIdInfo>();
        m_docstoreId2principalId2InternalIdMapOfMap = new HashMap<String, Map<String, Integer>>();
        Map<String, Integer> l_principalId2internalIdMap = null;
        String l_principalID = null;
        int l_internalPrincipalId = 0;
        int l_principalManagerId = 0;
        String l_selectFromPrincipalLookupsSQL = getAllInternalPrincipalIDsSql(false);
        Connection l_docstoreConnection = null;
        PreparedStatement l_selectFromPrincipalLookupsStmt = null;
        ResultSet l_selectFromPrincipalLookupsRset = null;
        boolean l_notFoundDuplicateInternalPrincipalId = true;
        Map<Integer, PrincipalIdAndManagerAndDocstoreIdInfo> l_internalId2PrincipalIdMapForGlobalSchema = new HashMap<Integer, PrincipalIdAndManagerAndDocstoreIdInfo>();
        // All stores are read, not only m_docstore, so that a broken id in one store can be traced
        // to a principal recorded in another.
        String[] l_docstores = DocumentStore.getAllDocumentStoreNames(m_context);

        for (String l_docstore : l_docstores) {
            l_principalId2internalIdMap = new HashMap<String, Integer>();
            try {
                // Stores without a connection are skipped, but still get an empty per-store map in
                // the put at the end of this loop body.
                l_docstoreConnection = ((ContextImpl) m_context).getDBConnection(l_docstore);
                if (l_docstoreConnection != null) {
                    l_selectFromPrincipalLookupsStmt = l_docstoreConnection.prepareStatement(l_selectFromPrincipalLookupsSQL);
                    l_selectFromPrincipalLookupsRset = l_selectFromPrincipalLookupsStmt.executeQuery();
                    while (l_selectFromPrincipalLookupsRset.next()) {
                        l_principalID = l_selectFromPrincipalLookupsRset.getString(1);                        
                        l_internalPrincipalId = l_selectFromPrincipalLookupsRset.getInt(2);
                        l_principalManagerId = l_selectFromPrincipalLookupsRset.getInt(3);
                        // Internal ids of 5 or less may occur in several stores and simply
                        // overwrite earlier entries. For any larger id, a second occurrence aborts
                        // loading with an InternalException that names both stores.
                        if (!m_internalId2PrincipalIdMap.containsKey(l_internalPrincipalId) || l_internalPrincipalId <= 5) {
                            m_internalId2PrincipalIdMap.put(l_internalPrincipalId, new PrincipalIdAndManagerAndDocstoreIdInfo(l_principalID, l_principalManagerId, l_docstore));
                            l_principalId2internalIdMap.put(l_principalID, l_internalPrincipalId);
                        }
                        else {
                            throw new InternalException("Found duplicate internal principal id in two different document stores! " +
                                              "Internal principal Id: " + l_internalPrincipalId +
                                              " First document store: " + m_internalId2PrincipalIdMap.get(l_internalPrincipalId).getDocumentStoreId() +
                                              ". Second document store id: " + l_docstore); 
                        }
                    }
                }
            }
            finally {
                if (l_selectFromPrincipalLookupsRset != null) { l_selectFromPrincipalLookupsRset.close(); }
                if (l_selectFromPrincipalLookupsStmt != null) { l_selectFromPrincipalLookupsStmt.close(); }
            }
            // The per-store map is registered even when empty, so the lookup in
            // getCorrectInternalPrincipalID finds an entry for every listed store.
            m_docstoreId2principalId2InternalIdMapOfMap.put(l_docstore, l_principalId2internalIdMap);
        }
        
        // Statement and result-set variables are reset so the finally block below does not close
        // the store-query objects a second time.
        l_selectFromPrincipalLookupsSQL = getAllInternalPrincipalIDsSql(true);
        l_selectFromPrincipalLookupsStmt = null;
        l_selectFromPrincipalLookupsRset = null;
        Connection l_globalConnection = null;

        try {
            l_globalConnection = ((ContextImpl) m_context).getBaseDBConnection();
            if (l_globalConnection != null) {
                l_selectFromPrincipalLookupsStmt = l_globalConnection.prepareStatement(l_selectFromPrincipalLookupsSQL);
                l_selectFromPrincipalLookupsRset = l_selectFromPrincipalLookupsStmt.executeQuery();
                // Reading stops at the first global id above 5 that is already known from a store.
                while (l_selectFromPrincipalLookupsRset.next() && l_notFoundDuplicateInternalPrincipalId) {
                    l_principalID = l_selectFromPrincipalLookupsRset.getString(1);                        
                    l_internalPrincipalId = l_selectFromPrincipalLookupsRset.getInt(2);
                    l_principalManagerId = l_selectFromPrincipalLookupsRset.getInt(3);
                    if (!m_internalId2PrincipalIdMap.containsKey(l_internalPrincipalId) || l_internalPrincipalId <= 5) {
                        // Global entries are collected in a separate map and carry a null store
                        // id, which getDocumentStoreId reports as "global schema".
                        l_internalId2PrincipalIdMapForGlobalSchema.put(l_internalPrincipalId, new PrincipalIdAndManagerAndDocstoreIdInfo(l_principalID, l_principalManagerId, null));
                    }
                    else {
                        l_notFoundDuplicateInternalPrincipalId = false;
                    }
                }
            }
        }
        finally {
            if (l_selectFromPrincipalLookupsRset != null) { l_selectFromPrincipalLookupsRset.close(); }
            if (l_selectFromPrincipalLookupsStmt != null) { l_selectFromPrincipalLookupsStmt.close(); }
        }

        // Global entries are merged only when no conflict was found. In that case they add new ids
        // and replace store entries for ids of 5 or less. After a conflict, none of the global
        // rows are added.
        if (l_notFoundDuplicateInternalPrincipalId) {
            m_internalId2PrincipalIdMap.putAll(l_internalId2PrincipalIdMapForGlobalSchema);
        }
    }

    /**
     * Opens the store connection once per instance and reuses it; the fix passes and the
     * lookup-row inserts share it, so they commit together.
     */
    private Connection getDocstoreConnection() throws StorageServerException {
        
        if (m_docstoreConnection == null) {
            m_docstoreConnection = ((ContextImpl) m_context).getDBConnection(m_docstore);
        }
        return m_docstoreConnection;
    }

    /**
     * Null messages are ignored, and nothing is printed unless verbose is set.
     */
    private void logStatus(String p_message) {
        
        if (m_verbose && p_message != null) {
            System.out.println(p_message);
        }
    }
    
    // Creates new Options and option groups used for this executable utility
    private static Options getOptions() {
                
        // OptionBuilder keeps its settings in static state until create() is called, so each
        // option's builder calls must come directly before its own create().
        Options l_cmdOptions = new Options();
        Option l_actionOption;
        Option l_path;
        Option l_virtualServer;

        OptionBuilder.withArgName("test|fix");
        OptionBuilder.hasArgs(1);
        // Because "a" is required, parsing fails with a ParseException when it is absent, before
        // main's own check for it.
        OptionBuilder.isRequired();
        OptionBuilder.withDescription("Action (required). Set argument value to \"test\" to search invalid internal principal IDs in docstore(s) or \"fix\" to correct internal principal IDs in docstore(s), if they exist.");
        l_actionOption = OptionBuilder.create("a");

        OptionBuilder.withArgName("directory path");
        OptionBuilder.hasArgs(1);
        OptionBuilder.withDescription("Directory path (optional, if set then \"virtual server name\" must be set too). Be careful! Path must be enclosed in quotation marks!");
        l_path = OptionBuilder.create("p");

        OptionBuilder.withArgName("virtual server name");
        OptionBuilder.hasArgs(1);
        OptionBuilder.withDescription("Virtual server name (optional, if set then \"directory path\" must be set too).");
        l_virtualServer = OptionBuilder.create("v");

        l_cmdOptions.addOption(l_actionOption);
        l_cmdOptions.addOption(l_path);
        l_cmdOptions.addOption(l_virtualServer);
       
        return l_cmdOptions;
    }
    
    /**
     * Prefixes '%', '_' and the escape character itself with the escape character, so each is
     * matched literally in a LIKE pattern. With '!', "a_b%" becomes "a!_b!%" and "x!y" becomes
     * "x!!y".
     */
    private String escapeStandardLikeString(String p_string, char p_escapeChar) {

        char[] l_chars = p_string.toCharArray();
        StringBuffer l_return = new StringBuffer();

        for (int i = 0; i < l_chars.length; i++) {
            if (l_chars[i] == '%') {
                l_return.append(p_escapeChar).append("%");
            }
            else if (l_chars[i] == '_') {
                l_return.append(p_escapeChar).append("_");
            }
            else if (l_chars[i] == p_escapeChar) {
                l_return.append(p_escapeChar).append(p_escapeChar);
            }
            else {
                l_return.append(l_chars[i]);
            }
        }
        return l_return.toString();
    }

    /**
     * Delegates to the platform's JDBCPreparedStatement, so the statement must come from a
     * connection that produces that type.
     */
    private void setUTF8String(int p_index, PreparedStatement p_stmt, String p_string) throws SQLException {
        
        ((JDBCPreparedStatement) p_stmt).setUTF8String(p_index, p_string);
    }

    /**
     * If ParameterMaster is not ready, waits in one-second steps until it is, then always ends the
     * JVM with exit status 1. The method does not return.
     */
    private static void shutDown() throws InterruptedException {
        
        if (!ParameterMaster.isReady()) {
        System.out.println("Utility is shutting down...");
          while (!ParameterMaster.isReady()) {
              Thread.sleep(1000);
          }
        }
        System.out.println("Utility finished it's run, exiting.");
        System.exit(1);
    }
     
    /**
     * Maps the flag to a column name: true gives CREATED_BY and false gives LAST_UPDATED_BY. Both
     * test and fix build their SQL from it.
     */
    private String getRightColumnName(boolean p_processCreatedBy) {
        
        if (p_processCreatedBy) {
            return SQL_COLUMN_CREATED_BY;
        }
        else {
           return SQL_COLUMN_LAST_UPDATED_BY; 
        }
    }
     
    /**
     * Holds the principal id, principal manager id and source store for one internal id; the
     * source store is used only in the duplicate-id error message.
     */
    static class PrincipalIdAndManagerAndDocstoreIdInfo {

        public PrincipalIdAndManagerAndDocstoreIdInfo(String p_principalId, int p_principalManagerId, String p_documentStoreId) {
            
            m_principalId = p_principalId;
            m_principalManagerId = p_principalManagerId;
            m_documentStoreId = p_documentStoreId;
        }
        
        public String getPrincipalId() {
            
            return m_principalId;
        }
        
        public int getPrincipaManagerlId() {
            
            return m_principalManagerId;
        }
        
        /**
         * A null store id marks an entry read from the global schema and is reported as "global
         * schema".
         */
        public String getDocumentStoreId() {
            
            if (m_documentStoreId == null) {
                return "global schema";
            }
           return m_documentStoreId; 
        }
        
        private String m_principalId = "";
        private int m_principalManagerId = -1;
        private String m_documentStoreId = "";
    } // PrincipalIdAndManagerAndDocstoreIdInfo class

    /**
     * Looks up the SQL helper registered for this class's name on the given connection; the result
     * is cast to FixInternalPrincipalIDsSql.
     */
    private static FixInternalPrincipalIDsSql getFixInternalPrincipalIDsSql(JDBCConnection p_dbcon) throws BridelinException {
        
        FixInternalPrincipalIDsSql l_sql = null;
        l_sql = (FixInternalPrincipalIDsSql) p_dbcon.sqlClassLookup(m_className);
        return l_sql;
    }

    private static final String m_className = FixInternalPrincipalIDs.class.getName();
            
    private static final String TEST = "test";

    private static final String FIX = "fix";

    /**
     * The document store this instance repairs; it is also the key into the per-store map.
     */
    private String m_docstore;
    private String m_docstoreDisplayName;
    private Context m_context;
    /**
     * Opened lazily by getDocstoreConnection and reused for every query and update of this
     * instance.
     */
    private Connection m_docstoreConnection;
    // used to compare found principal id of principal manager to the one if found internal ID in a schema.
    // though internal principal IDs are supposed to be globally unique, just in case verify that they
    // are unique on document store level before coming to the global principal ID
    // also, internal principal IDs of values lower or equal to 5 are unique out of the box.
    private static Map<Integer, PrincipalIdAndManagerAndDocstoreIdInfo> m_internalId2PrincipalIdMap = null;
    /**
     * Store name to (principal id to internal id in that store). It is extended when
     * getCorrectInternalPrincipalID creates lookup rows, so repeated broken ids reuse the same new
     * internal id.
     */
    private static Map<String, Map<String, Integer>> m_docstoreId2principalId2InternalIdMapOfMap = null;

    private static final String SQL_JOIN_FOR_SELECTED_DIRECTORY = " INNER JOIN XYF_URLS XU ON XF.FILE_ID = XU.FILE_ID ";
    /**
     * The first placeholder is the escaped LIKE pattern for descendants and the second is the
     * exact directory path; both are bound with setUTF8String.
     */
    private static final String SQL_WHERE_FOR_SELECTED_DIRECTORY = " AND (XU.FULL_PATH LIKE ? ESCAPE '!' OR XU.FULL_PATH = ?) ";
    /**
     * Placeholder 3 of the update, bound to the current row's FILE_ID only in directory mode.
     */
    private static final String SQL_UPDATE_FOR_FOR_SELECTED_DIRECTORY = " AND FILE_ID = ?"; 
    private static final String SQL_COLUMN_CREATED_BY = "CREATED_BY";
    private static final String SQL_COLUMN_LAST_UPDATED_BY = "LAST_UPDATED_BY";

    private boolean m_verbose;
    /**
     * Cached per instance by getDefaultPrincipalManagerId; it stays null while no matching manager
     * row is found.
     */
    private Integer m_defaultPrincipalManagerId = null;

    static {
        // Registers the class's $Id string with ClassVersionCache when the class is loaded.
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/fileSystem/FixInternalPrincipalIDs.java#18 $");
    }

} // FixInternalPrincipalIDs class
