package com.bridelin.fileSystem;

import com.bridelin.common.InternalException;
import com.bridelin.common.StorageLocationUtil;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.ExternalStorageLocation;
import com.bridelin.common.api.StorageLocation;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCConnectionPool;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.admin.api.DocumentStore;
import com.bridelin.util.api.ApirunUtility;

import java.sql.Blob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Utility working on the BLOBs stored in the database storage (storage location 0).
 * In "recover" action, for each BLOB with no data inside its LOB field it locks the record, finds the appropriate
 * record in the backup database and copies the BLOB field from the backup DB to the existing one.
 * In "move" action, for each BLOB with data inside its LOB field it locks the record, sets the external storage
 * as its storage location (with a dummy storage filename) and the database storage as its temporary storage
 * location, then invokes recoverStorageFromTemporary method of BinaryObject class, so the data is copied from
 * the database to the external storage.
 * 
 * <h3>Preconditions before executing the utility</h3>
 *     <li>A backup database is needed for the recover action</li> 
 *     <li>You should first create external storage ID where You can move all the BLOBs stored in DB</li>
 *     <li>All WFS servers should be restarted after the utility finishes</li>
 *     
 *  Usage:
 *  <li><strong>Recover blobs mode:</strong></li>
 *  java -classpath XxxxxYourWFSPathxxxxxxxxxxxx/server/classes:XxxxxYourBackupDatabaseDriverPathxxxxxxxxxxxx
 *   com.bridelin.fileSystem.RecoverBlobs recover
 *   -c connection_string
 *   -d jdbc_driver
 *   -u db_user_name
 *   -w db_user_passwd
 *   [-n num_of_blobs]
 *   [-s]
 *   [-b blob_id]
 *   <p>
 *   <li><strong>Move BLOBs to external storage mode:</strong></li>
 *   java -classpath XxxxxYourWFSPathxxxxxxxxxxxx/server/classes:XxxxxYourBackupDatabaseDriverPathxxxxxxxxxxxx
 *   com.bridelin.fileSystem.RecoverBlobs move
 *   -c connection_string
 *   -d jdbc_driver
 *   -u db_user_name
 *   -w db_user_passwd
 *   -e external_storage_id 
 *   [-n num_of_blobs]
 *   [-s]
 *   [-b blob_id]
 *   
 */

public class RecoverBlobs
{

    public static void main (String[] p_args)
    {
        ApirunUtility l_script = new ApirunUtility ("recoverBlobs", 0, getUtilityUsage());

        ApirunUtility.ScriptResult l_result = ApirunUtility.ScriptResult.SUCCESS;

        try
        {
            // Add script options.
            addOptions(l_script);

            // Parse the command line.
            l_script.parseCommandLine(p_args);

            // Check the command-line arguments.
            Operation l_operation = null;
            int l_numOfBlobs = 0;
            Class l_jdbcDriver = null;
            String l_connURL = null;
            String l_dbUserName = null;
            String l_dbUserPasswd = null;
            boolean l_stopOnError = false;
            int l_blobId = 0;
            Integer l_externalStorageId = null;

            // Each validation stage runs only if the earlier ones passed. This is so
            // invalidArgumentFound results from every stage lead to a single help-and-error report
            // below.
            if (l_script.areArgsOk ()) 
            {
                // An unknown action name yields null from getOperationFromName.
                l_operation = Operation.getOperationFromName(l_script.getActionOptionStringValue());
                l_jdbcDriver = l_script.getOptionClassValue(OPTION_JDBC_DRIVER);
                l_connURL = l_script.getOptionStringValue(OPTION_CONN_URL);
                l_dbUserName = l_script.getOptionStringValue(OPTION_DB_USER_NAME);
                l_dbUserPasswd = l_script.getOptionStringValue(OPTION_DB_USER_PASSWD);
                Integer l_tempNumOfBlobs = l_script.getOptionIntValue(OPTION_NUM_OF_BLOBS);
                if (l_tempNumOfBlobs != null)
                {
                    // A negative count is flagged as an argument error rather than being clamped
                    // to zero.
                    if (l_tempNumOfBlobs < 0)
                    {
                        l_script.invalidArgumentFound("Number of blobs can not be lesser than zero.");
                    }
                    else
                    {
                        l_numOfBlobs = l_tempNumOfBlobs;
                     }
                }
                l_stopOnError = l_script.hasOption(OPTION_STOP_ON_ERROR);
                Integer l_tempBlobId = l_script.getOptionIntValue(OPTION_BLOB_ID);
                if (l_tempBlobId != null)
                {
                    if (l_tempBlobId < 0)
                    {
                        l_script.invalidArgumentFound("Blob id can not be lesser than zero.");
                    }
                    else
                    {
                        l_blobId = l_tempBlobId;
                     }
                }

                l_externalStorageId = l_script.getOptionIntValue(OPTION_EXT_STORAGE_ID);
            }

            if (l_script.areArgsOk ())
            {
                // Mode-specific rules are checked here: the storage ID is forbidden for recover
                // and required for move.
                switch (l_operation)
                {
                    case RECOVER_BLOBS:
                        if (l_externalStorageId != null)
                        {
                            l_script.invalidArgumentFound("The external storage ID option is not allowed in recovery mode.");
                        }
                        break;

                    case MOVE_TO_FS:
                        if (l_externalStorageId == null)
                        {
                            l_script.invalidArgumentFound("The external storage ID option is required in move mode.");
                        }
                        break;

                    default:
                        throw new InternalException("Unrecognized Operation: \"" + l_operation + "\"");
                }
            }

            if (l_script.areArgsOk ())
            {
                RecoverBlobs l_instance = null;

                // The ID is unboxed for the move constructor, so a null becomes 0 here. The
                // recover constructor ignores it and passes -1 itself.
                l_externalStorageId = l_externalStorageId == null ? 0: l_externalStorageId;

                if (Operation.MOVE_TO_FS == l_operation)
                {
                    l_instance = new RecoverBlobs(l_script, l_jdbcDriver, l_connURL, l_dbUserName, l_dbUserPasswd, l_numOfBlobs, l_stopOnError, l_blobId, l_externalStorageId);
                }
                else
                {
                    l_instance = new RecoverBlobs(l_script, l_jdbcDriver, l_connURL, l_dbUserName, l_dbUserPasswd, l_numOfBlobs, l_stopOnError, l_blobId);
                }

                // Do Processing.
                l_instance.proceed();
            }

            if (! l_script.areArgsOk ())
            {
                l_script.printHelpAndError ();

                l_result = ApirunUtility.ScriptResult.ARGUMENT_ERROR;
            }
        }
        catch (Exception l_e)
        {
            l_script.log (l_e);

            l_result = ApirunUtility.ScriptResult.EXCEPTION;
        }
        finally
        {
            // The process always exits with the code from finishScript. This covers success,
            // argument errors and exceptions alike.
            System.exit (l_script.finishScript (l_result));
        }
    }

    private static void addOptions(ApirunUtility p_script)  throws BridelinException
    {
        // A LinkedHashMap keeps the actions in enum declaration order for the help text.
        LinkedHashMap<String, String> l_actions = new LinkedHashMap<String, String>(Operation.values().length) ;
        for (Operation l_operation : Operation.values())
        {
            l_actions.put(l_operation.getActionName(), l_operation.getDescription());
        }
        p_script.addActionOption(l_actions);

        // Backup database JDBC driver class
        p_script.addClassOption (OPTION_JDBC_DRIVER, "driver", ApirunUtility.Optionality.REQUIRED, "JDBC driver class for the backup database", "jdbc_driver");

        // Back up database connection string
        p_script.addStringOption(OPTION_CONN_URL, "connectionstring", ApirunUtility.Optionality.REQUIRED, "Connection URL to the backup database", "connection_string");

        // Back up database user name
        p_script.addStringOption(OPTION_DB_USER_NAME, "username", ApirunUtility.Optionality.REQUIRED, "Backup database user name", "db_user_name");
        
        // Back up database user password
        p_script.addStringOption(OPTION_DB_USER_PASSWD, "password", ApirunUtility.Optionality.REQUIRED, "Backup database user password", "db_user_passwd");
        
        // Storage to move BLOBs
        p_script.addIntegerOption (OPTION_EXT_STORAGE_ID, "extstorageid", ApirunUtility.Optionality.OPTIONAL,
                "The ID of the external storage where you want to store the files to. See the technical description of the utility.", "external_storage_id");

        // The number of BLOBs operation will be performed
        p_script.addIntegerOption (OPTION_NUM_OF_BLOBS, "numberofblobs", ApirunUtility.Optionality.OPTIONAL,
                "Number of BLOBs to fix. If omitted or zero entered no BLOBs will be fixed.", "num_of_blobs");

        // Stop on error indicator
        p_script.addNoValueOption (OPTION_STOP_ON_ERROR, "stoponerror", ApirunUtility.Optionality.OPTIONAL,
                "Stop on error indicator.If an error occurs during processing the BLOBs the utility stops its work.");

        // Process only one BLOB id
        p_script.addIntegerOption (OPTION_BLOB_ID, "blobid", ApirunUtility.Optionality.OPTIONAL,
                "Unique identifier (BLOB_ID) for a specific BLOB the operation will be performed on. In this case only this one BLOB will be processed.", "blob_id");

        // allow the log file to be specified
        p_script.addBridelinLogFileOption (ApirunUtility.Optionality.OPTIONAL);
    }

    private static String getUtilityUsage () 
    {
        return "This utility finds corrupted blobs in DB and moves them to external storage.";
    }

    private RecoverBlobs(ApirunUtility p_script, Operation p_action, Class p_jdbcDriver, String p_connURL, String p_dbUserName, String p_dbUserPasswd, int p_numOfBlobs,
            boolean p_stopOnError, int p_blobId, int p_extStorageId)  throws InternalException 
    {
        if (p_script == null)
        {
            throw new InternalException("Script utility can not be null.");
        }
        if (Operation.MOVE_TO_FS != p_action && Operation.RECOVER_BLOBS != p_action)
        {
            throw new InternalException("Unrecognized operation type.");
        }
        // The driver class is only checked for null. The backup connection is opened from the URL
        // alone through DriverManager.
        if (StringUtils.isBlank(p_connURL) || p_jdbcDriver == null || StringUtils.isEmpty(p_dbUserName) || StringUtils.isEmpty(p_dbUserPasswd))
        {
            throw new InternalException("Missing some required parameter (Connection string,JDBC driver class, DB user name, DB password)");
        }
        // A blob ID of 0 means "no single blob given", so it selects the query-driven batch mode.
        if (p_numOfBlobs < 0 || p_blobId < 0)
        {
            throw new InternalException("Number of blobs or Blob id can not be lesser than zero.");
        }
        // Move mode accepts any ID of zero or more here. Whether it names an external storage is
        // checked only in moveBlobsToFS.
        if (Operation.MOVE_TO_FS == p_action && p_extStorageId < 0)
        {
            throw new InternalException("External Storage id is required for move action.");
        }
        // Recover mode requires a negative storage ID, so the public recover constructor passes -1
        // as the "no storage" value. Passing 0 here would be rejected.
        if (Operation.RECOVER_BLOBS == p_action && p_extStorageId >= 0)
        {
            throw new InternalException("External Storage id is required ONLY for move action. It does not make sense to use it for recovering.");
        }

        m_script = p_script;
        m_operation = p_action;
        m_connURL = p_connURL;
        m_dbUserName = p_dbUserName;
        m_dbUserPasswd = p_dbUserPasswd;
        m_extStorageId = p_extStorageId;
        m_numOfBlobs = p_numOfBlobs;
        m_stopOnError = p_stopOnError;
        m_blobId = p_blobId;
    }

    public RecoverBlobs(ApirunUtility p_script, Class p_jdbcDriver, String p_connURL, String p_dbUserName, String p_dbUserPasswd, int p_numOfBlobs,
            boolean p_stopOnError, int p_blobId)  throws InternalException 
    {
        // -1 marks "no external storage" and satisfies the recover-mode check in the private
        // constructor.
        this(p_script, Operation.RECOVER_BLOBS, p_jdbcDriver, p_connURL, p_dbUserName, p_dbUserPasswd, p_numOfBlobs, p_stopOnError, p_blobId, -1);
    }

    public RecoverBlobs(ApirunUtility p_script, Class p_jdbcDriver, String p_connURL, String p_dbUserName, String p_dbUserPasswd, int p_numOfBlobs,
            boolean p_stopOnError, int p_blobId, int p_extStorageId)  throws InternalException 
    {
        this(p_script, Operation.MOVE_TO_FS, p_jdbcDriver, p_connURL, p_dbUserName, p_dbUserPasswd, p_numOfBlobs, p_stopOnError, p_blobId, p_extStorageId);
    }

    public void proceed() throws BridelinException, SQLException, ClassNotFoundException
    {
        m_script.log ("Processing...");
        m_script.runServer ();

        // Use Admin context to make sure that all blobs will be selected
        Context l_context = null;
        try
        {
            // This admin context is only held for the duration of the run. It is rolled back in
            // the finally block, so it never commits anything.
            l_context = AdminUtil.getContextForAdmin("127.0.0.1");

            logBlobStatistics();

            // With zero blobs requested (the default when -n is omitted), only the statistics are
            // logged and nothing is changed.
            if (m_numOfBlobs > 0)
            {
                // Call proper method
                switch (m_operation)
                {
                    case RECOVER_BLOBS:
                        recoverBlobs();
                        break;

                    case MOVE_TO_FS:
                        this.moveBlobsToFS();
                        break;

                    default:
                        throw new InternalException("Incorrect action specified");
                }
            }
        }
        finally
        {
            if (l_context != null)
            {
                l_context.rollbackContext();
            }
        }

        m_script.log ("Finished processing.");
    }

    /**
     * This method logs BLOB statistics.
     * Finds and logs blob statistics.
     * @throws SQLException 
     * @throws ClassNotFoundException 
     * @throws BridelinException 
     */
    private void logBlobStatistics() throws SQLException, ClassNotFoundException, BridelinException
    {
        PreparedStatement l_stmt = null;
        ResultSet l_rset = null;
        Context l_context = null;

        m_script.log ("WARNING - make sure to restart all your WFS servers after the utility finishes !");
        m_script.log ("--------------------------------------------------------------------------------");

        m_script.log ("Searching the database for BLOB statistics..."); 
        try
        {

            l_context = AdminUtil.getContextForAdmin("findCorruptedBlobs");
            String[] l_docStoreNames = DocumentStore.getAllDocumentStoreNames(l_context);
            // Only the first document store returned is examined. Blobs in other stores are
            // neither counted nor processed.
            Connection l_conn = ((ContextImpl)l_context).getDBConnection(l_docStoreNames[0]);

            String l_sql = 
                "SELECT COUNT(*) as CNT FROM XYF_BLOBS " +
                " WHERE STORAGE_LOCATION = 0 ";

            l_stmt = l_conn.prepareStatement(l_sql);
            l_rset = l_stmt.executeQuery();
            // COUNT(*) always returns exactly one row, so next() is not tested.
            l_rset.next();
            int l_countAll = l_rset.getInt(1);
            // The first statement is closed before being reassigned. Otherwise only the second one
            // would be closed in the finally block.
            l_rset.close();
            l_stmt.close();

            l_sql = 
                "SELECT COUNT(*) as CNT FROM XYF_BLOBS " +
                " WHERE STORAGE_LOCATION = 0 AND (LENGTH(DATA) = 0 OR DATA IS NULL)";

            l_stmt = l_conn.prepareStatement(l_sql);
            l_rset = l_stmt.executeQuery();
            l_rset.next();
            int l_countNoData = l_rset.getInt(1);

            m_script.log("Found " + l_countAll + " BLOBs stored in the DB storage. " + l_countNoData + " have no data in them.");
        }
        finally
        {
            if(l_rset != null)
            {
                try
                {
                    l_rset.close();
                }
                catch (SQLException l_exNOP)
                {
                    //do nothing - close in finally block
                }
            }
            if(l_stmt != null)
            {
                try
                {
                    l_stmt.close();
                }
                catch (SQLException l_exNOP)
                {
                    //do nothing - close in finally block
                }
            }

            if (l_context != null)
            {
                // Rolling back ends the read-only transaction that the counts ran in.
                l_context.rollbackContext();
            }
        }
    }

    private void recoverBlobs() throws SQLException, ClassNotFoundException, BridelinException
    {
        Connection l_connBackup = null;
        JDBCConnection l_conn  = null;
        Context l_context  = null;

        List<Integer> l_blobIdList = new ArrayList<Integer>();
        int l_cntSucc = 0;
        int l_cntFail = 0;
        Date l_date = new Date();

        m_script.log ("Recovering BLOB files from the backup database..."); 
        try
        {
            l_context = AdminUtil.getContextForAdmin("recoverBlobs");
            String[] l_docStoreNames = DocumentStore.getAllDocumentStoreNames(l_context);

            l_conn = ((ContextImpl)l_context).getDBConnection(l_docStoreNames[0]);

            l_connBackup = getConnection();

            if (m_blobId == 0)
            {
                // Ascending order makes runs repeatable. Fixed rows no longer match the filter, so
                // a later run continues with the next empty ones.
                String l_sql = 
                    "SELECT BLOB_ID FROM XYF_BLOBS " +
                    " WHERE STORAGE_LOCATION = 0   " +
                    " AND (length(DATA) = 0 OR DATA IS NULL) " +
                    " ORDER BY BLOB_ID ASC";

                PreparedStatement l_stmt = null;
                ResultSet l_rset = null;

                try
                {
                    l_stmt = l_conn.prepareStatement(l_sql);
                    l_rset = l_stmt.executeQuery();

                    while(l_rset.next())
                    {
                        l_blobIdList.add(l_rset.getInt(1));
                        // This stops reading once the requested count is reached. m_numOfBlobs is
                        // always greater than zero here because proceed checks it first.
                        if (l_blobIdList.size() == m_numOfBlobs)
                        {
                            break;
                        }
                    }
                }
                finally
                {
                    if(l_rset != null)
                    {
                        try
                        {
                            l_rset.close();
                        }
                        catch (SQLException l_exNOP)
                        {
                            //do nothing - close in finally block
                        }
                    }
                    if(l_stmt != null)
                    {
                        try
                        {
                            l_stmt.close();
                        }
                        catch (SQLException l_exNOP)
                        {
                            //do nothing - close in finally block
                        }
                    }
                }
            }
            else
            {
                // Process only one blob id
                l_blobIdList.add(m_blobId);
            }

            m_script.log ("Total number of blobs to fix: " + l_blobIdList.size()); 

            for(int l_blobID : l_blobIdList)
            {
                try
                {
                    // Each blob is its own transaction. Commit or rollback right after it releases
                    // the row lock, so one bad blob does not undo earlier fixes.
                    boolean l_succ = fixBlob(l_blobID, l_conn, l_connBackup);

                    if (l_succ)
                    {
                        l_context.commitContext();
                        l_cntSucc++;
                        m_script.log("Successfully fixed BLOB id: " + l_blobID + ", (" + (l_cntSucc + l_cntFail)+"/"+(l_blobIdList.size()) +")");
                    }
                    else
                    {
                        l_context.rollbackContext();
                        l_cntFail++;
                    }

                    // Get new connection to allow get rid of locked transactions
                    l_conn = ((ContextImpl)l_context).getDBConnection(l_docStoreNames[0]);
                }
                catch (Exception l_ex)
                {
                    l_cntFail++;
                    m_script.log(l_ex);
                    m_script.log("Failed to fix BLOB id: " + l_blobID + ", (" + (l_cntSucc + l_cntFail)+"/"+(l_blobIdList.size()) +")");
                    // This rollback releases the lock and any partial update for the failing blob
                    // before deciding whether to continue.
                    l_context.rollbackContext();

                    if (m_stopOnError)
                    {
                        // Returning early skips the summary log. The finally block still closes
                        // the backup connection and rolls back the context.
                        return;
                    }

                    // Get new connection to allow get rid of locked transactions
                    l_conn = ((ContextImpl)l_context).getDBConnection(l_docStoreNames[0]);
                }

                // This counts successes, not attempts. A blob that fails does not use up the
                // requested number.
                if (l_cntSucc == m_numOfBlobs)
                {
                    break;
                }
            }

            // Elapsed milliseconds divided by 1000 gives seconds. For example, 2500 ms is logged
            // as 2.5 secs.
            m_script.log ("Total number of fixed blobs: " + l_cntSucc + " Total time: " + (new Date().getTime() - l_date.getTime())/1000.0f + " secs");
            m_script.log ("Total number of failed fix blob operations: " + l_cntFail);
        }
        finally
        {
            if(l_connBackup != null)
            {
                try
                {
                    // The backup connection is opened outside the pool, so it must be closed here.
                    // Close errors are ignored so they do not hide the original exception.
                    l_connBackup.close();
                }
                catch (SQLException l_exNOP)
                {
                    //do nothing - close in finally block
                }
            }

            if (l_context != null)
            {
                // This final rollback releases anything left open, such as a lock held when the
                // method returned early.
                l_context.rollbackContext();
            }
        }
    }

    private void moveBlobsToFS() throws SQLException, ClassNotFoundException, BridelinException
    {
        PreparedStatement l_stmt = null;
        ResultSet l_rset = null;

        JDBCConnection l_conn = null;
        Context l_context = null;

        List<Integer> l_blobIdList = new ArrayList<Integer>();
        int l_cntSucc = 0;
        int l_cntFail = 0;
        Date l_date = new Date();

        m_script.log ("Moving BLOB files from database to the external storage..."); 

        try
        {
            l_context = AdminUtil.getContextForAdmin("moveBlobsToFS");

            // Check if storage id is valid external storage location.
            StorageLocation l_extStorage = StorageLocationUtil.find(m_extStorageId);
            // A null result from find also fails this test. Database storage or an unknown ID
            // therefore stops the move before any row is touched.
            if (!(l_extStorage instanceof ExternalStorageLocation))
            {
                throw new InternalException("This is not valid external storage id: " + m_extStorageId);
            }

            String[] l_docStoreNames = DocumentStore.getAllDocumentStoreNames(l_context);
            l_conn  = ((ContextImpl)l_context).getDBConnection(l_docStoreNames[0]);

            if (m_blobId == 0)
            {
                // This selects the rows that still hold data in database storage. Moved rows
                // change location and drop out, so repeated runs move the next batch.
                String l_sql = 
                    "SELECT BLOB_ID FROM XYF_BLOBS " +
                    " WHERE STORAGE_LOCATION = 0   " +
                    " AND NOT (length(DATA) = 0 OR DATA IS NULL) " +
                    " ORDER BY BLOB_ID ASC";

                try
                {
                    l_stmt = l_conn.prepareStatement(l_sql);
                    l_rset = l_stmt.executeQuery();

                    while(l_rset.next())
                    {
                        l_blobIdList.add(l_rset.getInt(1));
                        if (l_blobIdList.size() == m_numOfBlobs)
                        {
                            break;
                        }
                    }
                }
                finally
                {
                    if(l_rset != null)
                    {
                        try
                        {
                            l_rset.close();
                        }
                        catch (SQLException l_exNOP)
                        {
                            //do nothing - close in finally block
                        }
                    }
                    if(l_stmt != null)
                    {
                        try
                        {
                            l_stmt.close();
                        }
                        catch (SQLException l_exNOP)
                        {
                            //do nothing - close in finally block
                        }
                    }
                }
            }
            else
            {
                // Process only one BLOB id
                l_blobIdList.add(m_blobId);
            }

            m_script.log ("Total number of blobs to move: " + l_blobIdList.size()); 

            for(int l_blobID : l_blobIdList)
            {
                try
                {
                    boolean l_succ = moveBlob(l_blobID, l_conn, l_extStorage);
                    if (l_succ)
                    {
                        // The commit makes the new storage location and the copied data durable
                        // together for this one blob.
                        l_context.commitContext();
                        l_cntSucc++;
                        m_script.log("Successfully moved BLOB id: " + l_blobID + ", (" + (l_cntSucc + l_cntFail)+"/"+(l_blobIdList.size()) +")");
                    }
                    else
                    {
                        l_context.rollbackContext();
                        l_cntFail++;
                    }

                    // Get new connection to allow get rid of locked transactions
                    l_conn = ((ContextImpl)l_context).getDBConnection(l_docStoreNames[0]);
                }
                catch (Exception l_ex)
                {
                    l_cntFail++;
                    m_script.log(l_ex);
                    m_script.log("Failed to move BLOB id: " + l_blobID + ", (" + (l_cntSucc + l_cntFail)+"/"+(l_blobIdList.size()) +")");
                    l_context.rollbackContext();

                    if (m_stopOnError)
                    {
                        // An early return skips the totals. The finally block rolls back the
                        // context.
                        return;
                    }

                    // Get new connection to allow get rid of locked transactions
                    l_conn = ((ContextImpl)l_context).getDBConnection(l_docStoreNames[0]);
                }

                // As in recovery, only successful moves count toward the requested number.
                if (l_cntSucc == m_numOfBlobs)
                {
                    break;
                }
            }

            m_script.log ("Total number of moved blobs from database to external storage: " + l_cntSucc+ " Total time: " + (new Date().getTime() - l_date.getTime())/1000.0f + " secs");
            m_script.log ("Total number of failed move operations: " + l_cntFail);

        }
        finally
        {
            if (l_context != null)
            {
                l_context.rollbackContext();
            }
        }
    }

    /**
     * Moves provided blob id from the database to the external storage.
     * @param p_blobID - ID of the Blob we want to move.
     * @param p_conn - connection of live database.
     * @param p_extStorage - external storage to move the blob to.
     * @return true if the blob object was modified else false.
     * @throws InternalException 
     * @throws SQLException 
     */
    private boolean moveBlob(int p_blobID, JDBCConnection p_conn, StorageLocation p_extStorage) throws InternalException, SQLException
    {
        // The row lock must be taken and the state re-checked before the UPDATE below. Otherwise a
        // row that changed since selection could be redirected to external storage.
        if(!lockBlob(p_blobID, true, p_conn))
        {
            return false;
        }

        // After this step the row points at the external storage with a placeholder filename, and
        // its temporary location is the database (0). That is the state
        // recoverStorageFromTemporary copies from.
        prepareBlobForRecovery(p_blobID, p_conn);

        // This is read on the same connection after the UPDATE, so the object reflects the new
        // storage and temporary locations from this transaction.
        BinaryObject l_bo = constructBinaryObject(p_blobID, p_conn);
        // The copy runs inside the caller's transaction. The caller commits when this method
        // returns true and rolls back on any exception.
        l_bo.recoverStorageFromTemporary(p_conn);

        return true;
    }

    private BinaryObject constructBinaryObject(int p_blobID, JDBCConnection p_conn) throws SQLException, InternalException
    {
        PreparedStatement l_stmt = null;
        ResultSet l_rset = null;
        BinaryObject l_retValue = null;

        String l_sql = "SELECT BLOB_ID, REF_COUNT, BLOB_SIZE, BLOB_STATE, STORAGE_STATE, STORAGE_DATE, DIGEST, STORAGE_LOCATION, STORAGE_FILENAME, TEMPORARY_STORAGE_LOCATION, TEMPORARY_STORAGE_FILENAME, " +
        "DATA, RECOVER_DATE " + 
        " FROM XYF_BLOBS " + 
        " WHERE BLOB_ID = ?";

        try
        {
            l_stmt = p_conn.prepareStatement(l_sql);
            l_stmt.setInt(1, p_blobID);
            l_rset = l_stmt.executeQuery();

            JDBCResultSetWrapper l_rsWrap = p_conn.getJDBCResultSetWrapper(l_stmt,l_rset);
            // If the row is missing, nothing is built and null is returned.
            if (l_rset.next())
            {
                int l_rsCounter = 0;
                // Each argument reads the next column in the order of the SELECT list. Changing
                // the SELECT order or the constructor order without the other would misassign
                // fields.
                l_retValue = new BinaryObject(
                        l_rsWrap.getInt(++l_rsCounter),
                        l_rsWrap.getInt(++l_rsCounter),
                        l_rsWrap.getLong(++l_rsCounter),
                        l_rsWrap.getString(++l_rsCounter),
                        l_rsWrap.getInt(++l_rsCounter),
                        l_rsWrap.getTimestamp(++l_rsCounter),
                        l_rsWrap.getString(++l_rsCounter),
                        l_rsWrap.getInt(++l_rsCounter),
                        l_rsWrap.getString(++l_rsCounter),
                        l_rsWrap.getInt(++l_rsCounter),
                        l_rsWrap.getString(++l_rsCounter),
                        l_rsWrap.getDBBinaryObjectStorage(++l_rsCounter),
                        l_rsWrap.getTimestamp(++l_rsCounter),
                        JDBCConnectionPool.getJDBCConnectionPool(p_conn.getPoolID()).getPoolParameters().getStorageFilter()
                );
            }
        } 
        finally
        {
            if(l_rset != null)
            {
                try
                {
                    l_rset.close();
                }
                catch (SQLException l_exNOP)
                {
                    //do nothing - close in finally block
                }
            }
            if(l_stmt != null)
            {
                try
                {
                    l_stmt.close();
                }
                catch (SQLException l_exNOP)
                {
                    //do nothing - close in finally block
                }
            }
        }

        return l_retValue;
    }

    private void prepareBlobForRecovery(int p_blobID, JDBCConnection p_conn) throws SQLException
    {
        PreparedStatement l_stmt = null;
        String l_sql = "UPDATE XYF_BLOBS " +
        " SET STORAGE_LOCATION = ? " +
        ", STORAGE_FILENAME = ? " +
        ", TEMPORARY_STORAGE_LOCATION = ? " +
        " WHERE BLOB_ID = ?";

        try
        {
            l_stmt = p_conn.prepareStatement(l_sql);
            // The row's storage location becomes the target external storage ID that was validated
            // in moveBlobsToFS.
            l_stmt.setInt(1, m_extStorageId);
            // We can use this for MOVE action only
            String l_fname = "some_dummy_filename_which_will_never_exist.wqf";
            l_stmt.setString(2, l_fname);
            // Location 0 is the database storage, which still holds the data. This makes the
            // database the temporary source for the copy.
            l_stmt.setInt(3, 0);
            l_stmt.setInt(4, p_blobID);
            l_stmt.executeUpdate();
        } 
        finally
        {
            if(l_stmt != null)
            {
                try
                {
                    l_stmt.close();
                }
                catch (SQLException l_exNOP)
                {
                    //do nothing - close in finally block
                }
            }
        }
    }

    /**
     * Fixes provided blob id.
     * @param p_blobID - ID of the Blob we want to fix.
     * @param p_conn - connection of live database.
     * @param p_connBackup - connection of backup DB.
     * @return true if the blob boject was modified else false.
     * @throws SQLException 
     */
    private boolean fixBlob(int p_blobID, JDBCConnection p_conn, Connection p_connBackup) throws SQLException
    {
        // Recover mode requires an empty row, so p_mustHaveData is false.
        if(!lockBlob(p_blobID, false, p_conn))
        {
            return false;
        }

        // A null result means the backup has no usable data. The method then returns false and the
        // caller rolls back, releasing the lock.
        Blob l_blob = findBlobInBackupDb(p_connBackup, p_blobID);
        if(l_blob != null)
        {
            updateBlobRecord(l_blob, p_conn, p_blobID);
        }
        else
        {
            return false;
        }

        return true;
    }


    /**
     * Finds BLOB in backup database by provided BLOB id.
     * @param p_connBackup - connection to the backup database.
     * @param p_blobID - ID of the Blob we want to find.
     * @return found BLOB.
     * @throws SQLException 
     */
    private Blob findBlobInBackupDb(Connection p_connBackup, int p_blobID) throws SQLException
    {
        Blob l_retValue = null;
        PreparedStatement l_stmt = null;
        ResultSet l_rset = null;

        String l_sql = "SELECT DATA, LENGTH(DATA), STORAGE_FILENAME FROM XYF_BLOBS " + 
        " WHERE BLOB_ID = ? ";

        try
        {
            l_stmt = p_connBackup.prepareStatement(l_sql);
            l_stmt.setInt(1, p_blobID);
            l_rset = l_stmt.executeQuery();
            if(l_rset.next())
            {
                int l_blobSize = l_rset.getInt(2);
                // A zero length means the backup row has no LOB data either. In that case it is
                // only logged, with its filename when one exists, and null is returned.
                if(l_blobSize == 0)
                {
                    String l_filename = l_rset.getString(3);
                    if(StringUtils.isBlank(l_filename))
                    {
                        m_script.log("Found blob id: " + p_blobID + " in backup database with no BLOB or file data.");
                    }
                    else
                    {
                        m_script.log("Found blob id: " + p_blobID + " in backup database with no BLOB data and filename = " + l_filename);
                    }
                }
                else
                {
                    // This is reached only for a positive length, so a returned Blob always holds
                    // data in the backup.
                    l_retValue = l_rset.getBlob(1);
                }
            }
            else
            {
                m_script.log("Didn't find blob id: " + p_blobID + " in backup database.");
            }
        }
        finally
        {
            if(l_rset != null)
            {
                try
                {
                    l_rset.close();
                }
                catch (SQLException l_exNOP)
                {
                    //do nothing - close in finally block
                }
            }
            if(l_stmt != null)
            {
                try
                {
                    l_stmt.close();
                }
                catch (SQLException l_exNOP)
                {
                    //do nothing - close in finally block
                }
            }
        }

        return l_retValue;
    }

    /**
     * Updates record in the BLOB table with new BLOB data.
     * @param p_blob - BLOB to insert into the existing BLOB row.
     * @param p_conn - database connection.
     * @param p_blobID - ID of the blob to update.
     * @throws SQLException 
     */
    private void updateBlobRecord(Blob p_blob, JDBCConnection p_conn, int p_blobID) throws SQLException
    {
        PreparedStatement l_stmt = null;
        String l_sql = "UPDATE XYF_BLOBS " +
        " SET DATA = ? " +
        " WHERE BLOB_ID = ?";


        try
        {
            l_stmt = p_conn.prepareStatement(l_sql);
            // The Blob comes from the backup connection and is bound into a statement on the live
            // connection. This copies the LOB across databases.
            l_stmt.setBlob(1, p_blob);
            l_stmt.setInt(2, p_blobID);
            l_stmt.executeUpdate();
        } 
        finally
        {
            if(l_stmt != null)
            {
                try
                {
                    l_stmt.close();
                }
                catch (SQLException l_exNOP)
                {
                    //do nothing - close in finally block
                }
            }
        }
    }

    /**
     * Locks the BLOB record by provided BLOB id in the current user database.
     * @param p_blobID - ID of the BLOB to lock.
     * @param p_mustHaveData - user will decide if locking blob has to have data in it or not 
     *        (depending on current mode).
     * @param p_conn - database connection.
     * @return true if the BLOB object is valid for further processing else false.
     * @throws SQLException 
     */
    private boolean lockBlob(int p_blobID, boolean p_mustHaveData, JDBCConnection p_conn) throws SQLException
    {
        PreparedStatement l_stmt = null;
        ResultSet l_rset = null;

        // NVL2 yields -1 when DATA is NULL, so a size of zero or less covers both a NULL and an
        // empty LOB. FOR UPDATE keeps the row locked until the context commits or rolls back.
        String l_sql = "SELECT STORAGE_LOCATION, NVL2(DATA,LENGTH(DATA),-1) FROM XYF_BLOBS " + 
        " WHERE BLOB_ID = ? " + 
        " FOR UPDATE";

        try
        {
            l_stmt = p_conn.prepareStatement(l_sql);
            l_stmt.setInt(1, p_blobID);
            l_rset = l_stmt.executeQuery();

            // The ID list was read without locks, so the row is checked again here under the lock.
            // Another process may have changed or deleted it in between.
            if(l_rset.next())
            {
                int l_storage = l_rset.getInt(1);
                int l_size = l_rset.getInt(2);
                // Only rows still in database storage (location 0) qualify. A row already moved
                // elsewhere must not be touched.
                if(l_storage == 0)
                {
                    // Move mode needs real data to copy out, so only a size greater than zero
                    // passes.
                    if(p_mustHaveData)
                    {
                        if(l_size > 0)
                        {
                            // We want files in DB and in DB -> OK for us
                            return true;
                        }
                        else
                        {
                            m_script.log("Blob id: " + p_blobID + " has no data after locking. Ignoring.");
                            return false;
                        }
                    }
                    else
                    {
                        // Recover mode fills only empty rows, so existing data is never
                        // overwritten by the backup copy.
                        if(l_size <= 0)
                        {
                            // We don't want files in FS so they have to have no data in DB -> OK for us
                            return true;
                        }
                        else
                        {
                            m_script.log("Blob id: " + p_blobID + " has data after locking, we don't want to overwrite them. Ignoring.");
                            return false;
                        }
                    }
                }
                else
                {
                    // Returning false makes the caller roll back, which releases the row lock
                    // taken above.
                    m_script.log("Blob id: " + p_blobID + " has storage location " + l_storage + " after locking. Ignoring.");
                    return false;
                }
            }
            else
            {
                // The row was deleted after the ID list was built.
                m_script.log("Blob id: " + p_blobID + " no more found after locking. Ignoring.");
                return false;
            }
        } 
        finally
        {
            if(l_rset != null)
            {
                try
                {
                    l_rset.close();
                }
                catch (SQLException l_exNOP)
                {
                    //do nothing - close in finally block
                }
            }
            if(l_stmt != null)
            {
                try
                {
                    l_stmt.close();
                }
                catch (SQLException l_exNOP)
                {
                    //do nothing - close in finally block
                }
            }
        }
    }

    /**
     * Creates connection to backup database by provided credentials. 
     * JDBC driver should be already registered in classpath.
     * @return connection to backup database.
     * @throws ClassNotFoundException 
     * @throws SQLException 
     */
    private Connection getConnection() throws ClassNotFoundException, SQLException
    {
        // A new unpooled connection is returned. The caller owns it and must close it.
        Connection l_connection = DriverManager.getConnection(m_connURL, m_dbUserName, m_dbUserPasswd);

        return l_connection;
    }

    // Script utility used for logging and command line handling.
    private ApirunUtility m_script;
    private Operation m_operation = null;
    // External storage ID to move blobs to.
    private int m_extStorageId;
    // Connection URL to the backup database.
    private String m_connURL;
    // Backup DB user name.
    private String m_dbUserName;
    // Backup DB password.
    private String m_dbUserPasswd;
    // Number of blobs operation should be performed on.
    private int m_numOfBlobs;
    // Should we stop processing in case of error.
    private boolean m_stopOnError;
    // Provided blob id.
    private int m_blobId;


    private static final String OPTION_JDBC_DRIVER = "d";
    private static final String OPTION_CONN_URL = "c";
    private static final String OPTION_DB_USER_NAME = "u";
    private static final String OPTION_DB_USER_PASSWD = "w";
    private static final String OPTION_EXT_STORAGE_ID = "e";
    private static final String OPTION_NUM_OF_BLOBS = "n";
    private static final String OPTION_STOP_ON_ERROR = "s";
    private static final String OPTION_BLOB_ID = "b";

    /**
     * This controls what action to perform.
     */
    public enum Operation {
        // Recover corrupted BLOBS.
        RECOVER_BLOBS("recover", "fixes the corrupted BLOBs"),
        // Moves BLOBs to the External storage.
        MOVE_TO_FS("move", "moves BLOBs to the external storage");

        Operation(String p_actionName, String p_description)
        {
            m_actionName = p_actionName;
            m_description = p_description;
        }

        String getActionName()
        {
            return m_actionName;
        }

        String getDescription()
        {
            return m_description;
        }

        /**
         * This method returns Operation which corresponds provided action name.
         * @param p_actionName - action name you want to get correspondent Operation for.
         * @return - corresponding Operation or null if there is no such Operation.
         */
        public static Operation getOperationFromName(String p_actionName)
        {
            // Matching is exact and case-sensitive against the action names "recover" and "move".
            for (Operation l_operation : Operation.values())
            {
                if (l_operation.getActionName().equals(p_actionName))
                {
                    return l_operation;
                }
            }

            return null;
        }

        private String m_actionName = null;
        private String m_description = null;
    }

    static
    {
        // Registers this class's source revision string with the shared version cache when the
        // class loads.
        ClassVersionCache.addClass ("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/fileSystem/RecoverBlobs.java#9 $");
    }
}
