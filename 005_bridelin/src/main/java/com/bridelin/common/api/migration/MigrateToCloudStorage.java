package com.bridelin.common.api.migration;

import com.bridelin.common.BaseCloudStorageConfigImpl;
import com.bridelin.common.ExternalStorageLocationImpl;
import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.CloudStorageLocation;
import com.bridelin.common.api.ExternalStorageLocation;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.admin.api.DocumentStore;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.cloudStorage.AwsStorageProvider;
import com.bridelin.storageServer.cloudStorage.CloudStorageProvider;
import com.bridelin.storageServer.cloudStorage.CloudUploadFailedException;
import com.bridelin.util.api.ApirunUtility;
import com.bridelin.util.api.ScriptArgumentPattern;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class MigrateToCloudStorage
    {

        /**
         * Constants for valid operations for this tool. Additional logic is required if you add additional operations.
         */
        public enum Operation
            {
                OP_MIGRATE ( "migrate" , "Migrate from External to Cloud Storage." ) ;

                /**
                 * Constructor.
                 * @param p_actionName Display name.
                 * @param p_description Description shown in the usage.
                 */
                Operation ( String p_actionName , String p_description )
                    {
                        this.m_actionName = p_actionName ;
                        this.m_description = p_description ;
                    }


                /**
                 * Get the name used for showing the Operation as the value for the action parameter from the command line
                 * @return The operation
                 */
                String getActionName ( )
                    {
                        return this.m_actionName ;
                    }


                /**
                 * Get the name used for displaying descriptions of the Operation in usage output.
                 * @return The description.
                 */
                String getDescription ( )
                    {
                        return m_description ;
                    }


                /**
                 * Gets the Operation defined for a given action name.
                 *
                 * @param p_actionName The value of the action parameter on the command line.
                 * @return The Operation corresponding to the method name or null if not found.
                 */
                public static Operation getOperationFromName ( final String p_actionName )
                    {
                        for ( Operation l_operation : Operation.values ( ) )
                            {
                                if ( l_operation.getActionName ( ).equals ( p_actionName ) )
                                    {
                                        return l_operation ;
                                    }
                            }

                        // Returns null for an unknown or null name instead of throwing; callers
                        // must handle that case.
                        return null ;
                    }


                /**
                 * The display name of this method used as the value of the action parameter
                 */
                private String m_actionName = null ;

                /**
                 * The description of the Operation used in the usage.
                 */
                private String m_description = null ;
            }


        // ////////////////////////////////////////////////////////////////////
        //
        // Script Options
        //
        // ////////////////////////////////////////////////////////////////////

        /** Option to specify the Cloud Storage Location ID. */
        private static final String OPTION_CLOUD_STORAGE_ID = "cli" ;

        /**
         * Option to specify that this utility shall ignore orphaned files and migrate database records anyway.
         */
        private static final String OPTION_IGNORE_ORPHANS = "io" ;


        public static void main ( final String[] p_args )
            {
                // Initialize Bridelin Software ScriptUtility.
                final ApirunUtility l_script = new ApirunUtility ( "migrateToCloudStorage" , 0 , getUtilityUsage ( ) ) ;
                ApirunUtility.ScriptResult l_exitCode = ApirunUtility.ScriptResult.SUCCESS ;

                try
                    {
                        addRules ( l_script ) ;
                        addOptions ( l_script ) ;
                        l_script.parseCommandLine ( p_args ) ;
                        Operation l_operation = null ;
                        int l_cloudStorageLocId = 0 ;
                        boolean l_ignoreOrphans = false ;
                        String l_documentStore = null ;

                        // Each step re-checks areArgsOk because parsing or earlier lookups can
                        // mark the arguments invalid. The help text is then printed once at the
                        // end.
                        if ( l_script.areArgsOk ( ) )
                            {
                                // An unknown action name gives null here. The switch below would
                                // throw on null, and the catch then reports it as an exception
                                // exit.
                                l_operation = Operation.getOperationFromName ( l_script.getActionOptionStringValue ( ) ) ;
                                l_documentStore = l_script.getOptionDocumentStore ( ) ;
                                l_cloudStorageLocId = l_script.getOptionIntValue ( OPTION_CLOUD_STORAGE_ID ) ;
                                l_ignoreOrphans = l_script.hasOption ( OPTION_IGNORE_ORPHANS ) ;
                            }

                        if ( l_script.areArgsOk ( ) )
                            {
                                switch ( l_operation )
                                    {
                                        case OP_MIGRATE:
                                            // Success
                                            break ;
                                        default:
                                            throw new InternalException ( "Unrecognized Operation: \"" + l_operation + "\"" ) ;
                                    }
                            }

                        if ( l_script.areArgsOk ( ) )
                            {
                                MigrateToCloudStorage l_regenerator = new MigrateToCloudStorage ( l_operation , l_script , l_documentStore , l_cloudStorageLocId , l_ignoreOrphans ) ;
                                l_regenerator.proceed ( ) ;
                            }

                        if ( ! l_script.areArgsOk ( ) )
                            {
                                l_script.printHelpAndError ( ) ;
                                l_exitCode = ApirunUtility.ScriptResult.ARGUMENT_ERROR ;
                            }
                    }
                catch ( Exception l_e )
                    {
                        l_script.log ( l_e ) ;
                        l_exitCode = ApirunUtility.ScriptResult.EXCEPTION ;
                    }
                finally
                    {
                        // Finish the script, cleaning up resources used. Exit with the
                        // return code provided by the script result.
                        System.exit ( l_script.finishScript ( l_exitCode ) ) ;
                    }
            }


        /**
         * Constructor.
         * @param p_operation The operation to perform.
         * @param p_script an Bridelin Software ScriptUtility.
         */
        public MigrateToCloudStorage ( final Operation p_operation , final ApirunUtility p_script , final String p_documentStore , final int p_cloudStorageLocationId ,
                        final boolean p_ignoreOrphans )
            throws InternalException
            {
                if ( p_script == null )
                    {
                        throw new InternalException ( "ScriptUtility can not be null." ) ;
                    }

                // A null operation throws a NullPointerException from this switch before any field
                // is set.
                switch ( p_operation )
                    {
                        case OP_MIGRATE:
                            this.m_operation = p_operation ;
                            this.m_script = p_script ;
                            this.m_cloudStorageLocationId = p_cloudStorageLocationId ;
                            this.m_documentStore = p_documentStore ;
                            this.m_ignoreOrphans = p_ignoreOrphans ;
                            break ;
                        default:
                            throw new InternalException ( "MigrateToCloudStorage:121 \"" + p_operation + "\" is not a valid value for action." ) ;
                    }
            }


        /**
         * Migrates the blobs of the selected document stores from external storage to the cloud storage location.
         *
         * @throws BridelinException
         */
        public void proceed ( )
            throws BridelinException
            {
                // ensure that ScriptUtility is running server
                getScript ( ).runServer ( ) ;
                Context l_context = null ;

                try
                    {
                        // get admin context.
                        l_context = AdminUtil.getContextForAdmin ( "MigrateToCloudStorage:158" ) ;

                        switch ( getOperation ( ) )
                            {
                                case OP_MIGRATE:
                                    // Get document store names from command line
                                    String[] l_docStoreNames = null ;

                                    // The literal "all" selects every document store; any other
                                    // value is used as one document store name.
                                    if ( StringUtils.equals ( getDocumentStore ( ) , ALL_DOCUMENT_STORES_FLAG ) )
                                        {
                                            // If this flag has been found in command line then we will do migration of all
                                            // available docstores.
                                            l_docStoreNames = DocumentStore.getAllDocumentStoreNames ( l_context ) ;
                                        }
                                    else
                                        {
                                            // Otherwise we will do migration of only one specified document store.
                                            l_docStoreNames = new String[1] ;
                                            l_docStoreNames[0] = getDocumentStore ( ) ;
                                        }

                                    // Prepare mapping between storage location id and the storage location impl instance for
                                    // quick search.
                                    if ( l_docStoreNames != null && l_docStoreNames.length != 0 )
                                        {
                                            // Every external storage location is listed, not just
                                            // those a given document store uses, so that blobs on
                                            // any of them are copied and later repointed.
                                            ExternalStorageLocation[] l_allExtStorgateLocations = ExternalStorageLocation.getAllExternalStorageLocations ( l_context ) ;
                                            // Keyed by location id so each result row can find the
                                            // base path of its blob with one lookup instead of a
                                            // scan over all locations.
                                            Map<Integer, ExternalStorageLocationImpl> l_extStorageMap = new HashMap<Integer, ExternalStorageLocationImpl> ( ) ;

                                            for ( ExternalStorageLocation l_extStorageLocation : l_allExtStorgateLocations )
                                                {
                                                    ExternalStorageLocationImpl l_extStorageImpl = ( ExternalStorageLocationImpl ) l_extStorageLocation ;
                                                    l_extStorageMap.put ( l_extStorageImpl.getId ( ) , l_extStorageImpl ) ;
                                                }

                                            // First step of this migration is to get cloud storage location and initialize Cloud
                                            // Storage Provider (AWS S3).
                                            CloudStorageLocation l_location = CloudStorageLocation.find ( getCloudStorageLocationId ( ) ) ;

                                            if ( l_location == null )
                                                {
                                                    throw new InternalException ( "Cloud storage location " + getCloudStorageLocationId ( ) + " not found." ) ;
                                                }

                                            // The provider is always AWS, whatever the location's
                                            // configuration holds. It is kept in a field because
                                            // the status check, the resume search and every upload
                                            // go through getStorageProvider(), which throws until
                                            // this is set.
                                            m_storageProvider = new AwsStorageProvider ( ) ;
                                            m_storageProvider.initializeProvider ( ( BaseCloudStorageConfigImpl ) l_location.getCopyOfConfig ( ) ) ;

                                            // Phase one copies blobs only and changes no database
                                            // rows. If any document store fails here, no storage
                                            // location is switched. Rerunning resumes from the
                                            // state found on cloud storage.
                                            for ( String l_docStoreName : l_docStoreNames )
                                                {
                                                    // Each document store migration should have a status represented by one of the
                                                    // following possible values:
                                                    // FINISHED - means that migration was finished earlier for this docstore
                                                    // NOT_STARTED - we did not start migration of this document store yet.
                                                    // IN_PROGRESS - migration was started earlier but for some reason it was
                                                    // interrupted and needs to be continued from the last migrated blob id.
                                                    DocumentStoreMigrationStatus l_migrationStatus = getDocumentStoreMigrationStatus ( l_docStoreName , l_context ) ;
                                                    int l_blobIdToStartWith = 0 ;

                                                    // The status is taken from which blob ids already
                                                    // exist in the cloud. It is only meaningful because
                                                    // blobs are uploaded in ascending BLOB_ID order.
                                                    switch ( l_migrationStatus )
                                                        {
                                                            case FINISHED:

                                                                getScript ( ).logToConsole ( "The Document Store " + l_docStoreName + " has already been migrated, skipping." ) ;
                                                                // skipping this docstore because migration was finished.
                                                                continue ;
                                                            case NOT_STARTED:
                                                                // Integer.MIN_VALUE makes "BLOB_ID >= ?" match every
                                                                // row, including negative or zero ids.
                                                                l_blobIdToStartWith = Integer.MIN_VALUE ;
                                                                getScript ( ).logToConsole ( "Starting processing document store: " + l_docStoreName ) ;
                                                                break ;
                                                            case IN_PROGRESS:
                                                                // we will start with last migrated blob id on this docstore.
                                                                l_blobIdToStartWith = getLastMigratedBlobId ( l_docStoreName , l_context ) ;
                                                                getScript ( ).logToConsole ( "Starting with document store " + l_docStoreName + " from blobId: " + l_blobIdToStartWith ) ;
                                                                break ;
                                                            default:
                                                                break ;
                                                        }

                                                    // We went by here so it's time to write files from external to cloud storage.
                                                    int l_processedBlobs = 0 ;
                                                    String l_blobId = null ;
                                                    // ORDER BY BLOB_ID is required. The FINISHED,
                                                    // NOT_STARTED and IN_PROGRESS detection and the
                                                    // binary search both assume cloud objects form a
                                                    // prefix of the ascending id order.
                                                    String l_sqlClause = "SELECT BLOB_ID, STORAGE_LOCATION, STORAGE_FILENAME " + "FROM XYF_BLOBS WHERE BLOB_ID >= ? AND STORAGE_STATE > ? ORDER BY BLOB_ID" ;
                                                    // Each document store has its own database
                                                    // connection. Its rows are read there and, in phase
                                                    // two, updated there under the same context.
                                                    JDBCConnection l_dbConn = ( ( ContextImpl ) l_context ).getDBConnection ( l_docStoreName ) ;

                                                    try ( PreparedStatement l_stmt = l_dbConn.prepareStatement ( l_sqlClause ) )
                                                        {
                                                            l_stmt.setInt ( 1 , l_blobIdToStartWith ) ;
                                                            // Only blobs with a storage state above 10 are migrated.
                                                            l_stmt.setInt ( 2 , 10 ) ;

                                                            try ( ResultSet l_rset = l_stmt.executeQuery ( ) )
                                                                {
                                                                    while ( l_rset.next ( ) )
                                                                        {
                                                                            // Get blob data from result set columns and compute the blob full path.
                                                                            l_blobId = l_rset.getString ( 1 ) ;
                                                                            // Rows whose location id is not an external location
                                                                            // are read but not uploaded, and they are not
                                                                            // counted in the progress numbers.
                                                                            int l_extStorageLocationId = l_rset.getInt ( 2 ) ;

                                                                            // Blobs that are not located on an external storage are skipped.
                                                                            if ( l_extStorageMap.containsKey ( l_extStorageLocationId ) )
                                                                                {
                                                                                    String l_blobPathInExtStorage = l_rset.getString ( 3 ) ;
                                                                                    // The two parts are joined as plain strings, so the
                                                                                    // location's current path must already end with a
                                                                                    // separator if one is needed.
                                                                                    String l_blobFullPath = l_extStorageMap.get ( l_extStorageLocationId ).getCurrentStorageLocation ( ) + l_blobPathInExtStorage ;
                                                                                    putBlobIntoCloudStorage ( l_blobId , l_blobFullPath ) ;
                                                                                    l_processedBlobs ++ ;

                                                                                    // Progress is logged every 100 uploaded files, for
                                                                                    // example at 100, 200 and 300. Skipped rows do not
                                                                                    // advance the count.
                                                                                    if ( l_processedBlobs % MAX_PROCESSED_BLOBS_TO_LOG_PROGRESS == 0 )
                                                                                        {
                                                                                            getScript ( ).logToConsole ( l_processedBlobs + " files were migrated" ) ;
                                                                                        }
                                                                                }
                                                                        }

                                                                    getScript ( )
                                                                                    .logToConsole ( "The migration of document store \"" + l_docStoreName + "\" successfully finished. " + "The total number of migrated files from this document store is " + l_processedBlobs + "." ) ;
                                                                }
                                                        }
                                                    catch ( SQLException l_ex )
                                                        {
                                                            // Any SQL error aborts the whole run before phase
                                                            // two, so no document store is switched to the cloud
                                                            // location.
                                                            throw new InternalException ( l_ex ) ;
                                                        }
                                                }

                                            // If we went by here then we are successfully migrated all files to the cloud storage
                                            // and thus we can safely change storage locations on migrated docstores.
                                            int l_processedBlobsPerAllDocstores = 0 ;

                                            for ( int i = 0 ; i < l_docStoreNames.length ; i ++ )
                                                {
                                                    // A store name given on the command line that does
                                                    // not exist is first found missing here, after its
                                                    // phase-one work has already run.
                                                    DocumentStore l_docStore = DocumentStore.findDocumentStore ( l_docStoreNames[i] , l_context ) ;

                                                    if ( l_docStore == null )
                                                        {
                                                            throw new InternalException ( "Document store with ID \"" + l_docStoreNames[i] + "\" was not found." ) ;
                                                        }

                                                    // Ok, we found document store and now we are ready to update its storage
                                                    // location.
                                                    l_docStore.setStorageLocations ( l_context , l_location , null ) ;
                                                    // Update blobs STORAGE_LOCATION and also temporary storage location and clean up
                                                    // this TEMPORARY_STORAGE_LOCATION because now all files located on this docstore
                                                    // are migrated to the cloud storage.
                                                    l_processedBlobsPerAllDocstores += updateBlobsStorageLocation ( l_location.getId ( ) , l_docStore , l_allExtStorgateLocations , l_context ) ;
                                                }

                                            // This is the single commit for all document stores at
                                            // once. An exception before it leaves the finally
                                            // block to roll back every storage-location change
                                            // made in phase two.
                                            l_context.commitContext ( ) ;
                                            getScript ( ).logToConsole ( "The migration to cloud storage location \"" + getCloudStorageLocationId ( ) + "\" successfully finished.\n" + "Migrated document stores: " + StringUtils.join ( l_docStoreNames , "," ) + ". " + "The total number of migrated files from all document stores is " + l_processedBlobsPerAllDocstores + "." ) ;
                                        }
                                    else
                                        {
                                            throw new InternalException ( "No document store to migrate!" ) ;
                                        }

                                    break ;
                                default:
                                    break ;
                            }
                    }
                finally
                    {
                        // Rollback runs on both success and failure. After the commit above, it
                        // has no uncommitted work left to undo.
                        if ( l_context != null )
                            {
                                // This undoes database work only. Objects already uploaded to the
                                // cloud stay there, and the next run uses them to resume.
                                l_context.rollbackContext ( ) ;
                            }
                    }
            }


        /**
         * Enum for docstore migration statuses.
         * @see #getDocumentStoreMigrationStatus
         */
        private enum DocumentStoreMigrationStatus
            {
                FINISHED , NOT_STARTED , IN_PROGRESS
            }


        /**
         * Gets the last successfully migrated blob id on specified docstore. This method uses a very simple binary search
         * algorithm for this.
         * @param p_documentStoresToUpdate The document store to be migrated.
         * @param p_context The admin context.
         * @return The last successfully migrated blob id on specified docstore.
         * @throws StorageServerException
         * @throws InternalException
         */
        private int getLastMigratedBlobId ( final String p_documentStoresToUpdate , final Context p_context )
            throws StorageServerException , InternalException
            {
                // This reuses the MIN/MAX query. A null minimum or maximum means the table is
                // empty, so no resume point exists.
                String[] l_minMaxBlobId = getMinMaxBlobIdString ( p_documentStoresToUpdate , p_context ) ;

                if ( l_minMaxBlobId == null || l_minMaxBlobId[0] == null || l_minMaxBlobId[1] == null )
                    {
                        throw new InternalException ( "Can not find last migrated blob on empty docstore." ) ;
                    }

                getScript ( ).logToConsole ( "Searching for last migrated blob on document store " + p_documentStoresToUpdate + " between blob ID values " + l_minMaxBlobId[0] + " and " + l_minMaxBlobId[1] ) ;
                JDBCConnection l_dbcon = null ;
                l_dbcon = ( ( ContextImpl ) p_context ).getDBConnection ( p_documentStoresToUpdate ) ;
                // All blob ids are loaded into memory, ignoring STORAGE_STATE. The search
                // therefore walks every row, including rows the upload query never selects.
                String l_sql = "SELECT BLOB_ID FROM XYF_BLOBS ORDER BY BLOB_ID" ;
                ArrayList<Integer> l_blobIds = new ArrayList<Integer> ( ) ;

                try ( PreparedStatement l_stmt = l_dbcon.prepareStatement ( l_sql ) )
                    {
                        try ( ResultSet l_rset = l_stmt.executeQuery ( ) )
                            {
                                while ( l_rset.next ( ) )
                                    {
                                        l_blobIds.add ( l_rset.getInt ( 1 ) ) ;
                                    }
                            }
                    }
                catch ( SQLException l_ex )
                    {
                        throw new InternalException ( l_ex ) ;
                    }

                int l_pivot ;
                int l_leftIndex = 0 ;
                // The search assumes the first id exists in the cloud and the last does not, which
                // the IN_PROGRESS status implies. The left index always points to an uploaded
                // blob, and the right index to one not yet found.
                int l_rightIndex = l_blobIds.size ( ) - 1 ;

                // Binary search - we will be looking for a first blob id starting from which the files on cloud provider are not
                // present.
                while ( l_rightIndex - l_leftIndex > 1 )
                    {
                        l_pivot = ( ( l_leftIndex + l_rightIndex ) / 2 ) ;

                        // Cloud objects are named by the decimal blob id, the same key that
                        // putBlobIntoCloudStorage uses on upload.
                        if ( getStorageProvider ( ).fileExists ( String.valueOf ( l_blobIds.get ( l_pivot ) ) ) )
                            {
                                l_leftIndex = l_pivot ;
                            }
                        else
                            {
                                l_rightIndex = l_pivot ;
                            }
                    }

                // The result is a blob id, not an index, and it is used directly as the inclusive
                // start of the upload query.
                return l_blobIds.get ( l_leftIndex ) ;
            }


        /**
         * Add command line options / arguments for script.
         * @param p_script The utility.
         * @throws BridelinException
         */
        private static void addOptions ( final ApirunUtility p_script )
            throws BridelinException
            {
                // A LinkedHashMap keeps the actions in enum declaration order for the usage
                // output.
                LinkedHashMap<String, String> l_actions = new LinkedHashMap<String, String> ( Operation.values ( ).length ) ;

                for ( Operation l_operation : Operation.values ( ) )
                    {
                        l_actions.put ( l_operation.getActionName ( ) , l_operation.getDescription ( ) ) ;
                    }

                p_script.addActionOption ( l_actions ) ;
                // Adding command line option for specifying Document Store.
                p_script.addCommonOption ( ApirunUtility.CommonOptions.DOCUMENT_STORE , ApirunUtility.Optionality.REQUIRED ,
                                "Specifies the Document Store to migrate to the Cloud Storage. " + "If you want to migrate ALL existing document stores set this value to \"" + ALL_DOCUMENT_STORES_FLAG + "\". If you want to process specific document store " + "set this value to the ID of this document store." ) ;
                p_script.addIntegerOption ( OPTION_CLOUD_STORAGE_ID , "cloudlocid" , ApirunUtility.Optionality.REQUIRED ,
                                "Specifies the cloud storage location to which the blobs from specified document store " + "will be migrated. Expected value for this parameter is ID of an existing Cloud storage location." ,
                                "cloud_location_id" ) ;
                p_script.addNoValueOption ( OPTION_IGNORE_ORPHANS , "ignoreorphans" , ApirunUtility.Optionality.OPTIONAL ,
                                "When you specify this option then all the orphaned files " + "(records for these files are in the database but no files exist on the external storage) " + "will be migrated but only on database level. If you don't specify this flag the migration " + "process will be terminated immediately after the first orphaned file is found. You can run orphaned report " + "before the migration to find/remove the orphaned files if you don't want to use this option." ) ;
            }


        /**
         * Add rules between options and actions specific to this utility. Every action is always allowed. The migrate
         * action {@link ApirunUtility.Rules#REQUIRES} the cloud storage location and document store options and
         * {@link ApirunUtility.Rules#ALLOWS} the ignore orphans option.
         * @param p_script The Bridelin script.
         * @throws BridelinException
         */
        private static void addRules ( final ApirunUtility p_script )
            throws BridelinException
            {
                String l_action = ApirunUtility.getCommmonOptionShortName ( ApirunUtility.CommonOptions.ACTION ) ;
                String l_documentStore = ApirunUtility.getCommmonOptionShortName ( ApirunUtility.CommonOptions.DOCUMENT_STORE ) ;

                for ( Operation l_operation : Operation.values ( ) )
                    {
                        ScriptArgumentPattern l_actionWithValue = ScriptArgumentPattern.forOption ( l_action , l_operation.getActionName ( ) ) ;
                        // Each action value is registered as always allowed; the rules below add
                        // the migrate-specific requirements.
                        p_script.addAlwaysAllowRule ( l_actionWithValue ) ;
                    }

                p_script.addRule ( ScriptArgumentPattern.forOption ( l_action , Operation.OP_MIGRATE.getActionName ( ) ) , ApirunUtility.Rules.REQUIRES , ScriptArgumentPattern.forOption ( OPTION_CLOUD_STORAGE_ID ) ,
                                ScriptArgumentPattern.forOption ( l_documentStore ) ) ;
                p_script.addRule ( ScriptArgumentPattern.forOption ( l_action , Operation.OP_MIGRATE.getActionName ( ) ) , ApirunUtility.Rules.ALLOWS ,
                                ScriptArgumentPattern.forOption ( OPTION_IGNORE_ORPHANS ) ) ;
            }


        private static String getUtilityUsage ( )
            {
                return "This utility migrates data from all external storages of a specified " + "document store to an existing Cloud Storage. You must create the Cloud " + "Storage location to which you wish to migrate before using this utility. " + "This utility ensures that if the migration process terminates for whatever " + "reason then the Bridelin installation will not end up in an inconsistent state. " + "Only if the complete migration process succeeds then the storage location for all files located " + "on the migrated document store is switched to the cloud one. " + "When migration is interrupted and then started again then this tool can continue " + "from where it finished work in the last run. The files on migrated external storages are never deleted. " + "Only copy of these files is created on the cloud storage location during migration." ;
            }


        private int getCloudStorageLocationId ( )
            {
                return this.m_cloudStorageLocationId ;
            }


        private Operation getOperation ( )
            {
                return this.m_operation ;
            }


        /**
         * Get the name of the document store.
         * @return The document store name.
         */
        private String getDocumentStore ( )
            {
                return this.m_documentStore ;
            }


        private boolean getIgnoreOrphans ( )
            {
                return this.m_ignoreOrphans ;
            }


        private ApirunUtility getScript ( )
            {
                return this.m_script ;
            }


        /**
         * Puts the file into cloud storage location.
         * @param p_blobId The blob id.
         * @param p_extStorageBlobFullPath The full path of file located on external storage.
         * @throws InternalException If something goes wrong during upload.
         * @see AwsStorageProvider#uploadFile
         */
        private void putBlobIntoCloudStorage ( final String p_blobId , final String p_extStorageBlobFullPath )
            throws InternalException
            {
                Path l_path = Paths.get ( p_extStorageBlobFullPath ) ;

                // A missing or unreadable file is skipped only when orphans are ignored. Otherwise
                // execution continues, and the Files calls below fail with an IOException. That
                // exception is wrapped and stops the whole migration.
                if ( !Files.exists ( l_path ) || !Files.isReadable ( l_path ) )
                    {
                        if ( getIgnoreOrphans ( ) )
                            {
                                getScript ( ).log ( "The file identified with blob id \"" + p_blobId + "\" is orphaned i.e. the record exist in the database but the file content " + "can't be read using the path: \"" + p_extStorageBlobFullPath + "\"" ) ;
                                return ;
                            }
                    }

                try
                    {
                        // Files up to PART_SIZE_DEFAULT_VALUE (10 MB) are read fully into memory
                        // and sent in one request. Anything larger is streamed in parts.
                        if ( Files.size ( l_path ) <= PART_SIZE_DEFAULT_VALUE )
                            {
                                // Uploading file if its size is not greater than 10MB.
                                getStorageProvider ( ).uploadFile ( p_blobId , Files.readAllBytes ( l_path ) ) ;
                            }
                        else
                            {
                                // Larger files are uploaded in parts.
                                getStorageProvider ( ).initMultipartUpload ( p_blobId ) ;
                                // Buffer for one part
                                byte[] l_partToUpload = new byte[(int) PART_SIZE_DEFAULT_VALUE] ;

                                try ( InputStream l_inputStream = Files.newInputStream ( l_path ) )
                                    {
                                        // Number of bytes that were read
                                        int l_bytesRead = 0 ;
                                        // Part numbers start at 1. Assuming full reads, a 25 MB
                                        // file is sent as parts 1, 2 and 3 of 10, 10 and 5 MB.
                                        int l_partCounter = 1 ;

                                        while ( ( l_bytesRead = l_inputStream.read ( l_partToUpload ) ) != -1 )
                                            {
                                                if ( l_bytesRead != PART_SIZE_DEFAULT_VALUE )
                                                    {
                                                        // Last part of this file is here.
                                                        l_partToUpload = Arrays.copyOfRange ( l_partToUpload , 0 , l_bytesRead ) ;
                                                    }

                                                // Upload current part
                                                getStorageProvider ( ).uploadPart ( l_partToUpload , l_partCounter ) ;
                                                l_partCounter ++ ;
                                            }

                                        // All parts are uploaded, completing multipart upload.
                                        getStorageProvider ( ).completeMultipartUpload ( ) ;
                                    }
                            }
                    }
                catch ( CloudUploadFailedException | IOException l_ex )
                    {
                        // Both upload and file errors carry the blob id and path. The exception
                        // propagates out of proceed, which then rolls back.
                        throw new InternalException ( "Error while uploading blob id(" + p_blobId + ") to the cloud storage. " + "Path to the blob is \"" + p_extStorageBlobFullPath + "\"" , l_ex ) ;
                    }
            }


        /**
         * Updates the document store blobs by putting the storage location of cloud storage and clearing out all temporary
         *  storage locations.
         * @param p_cloudStorageLocationId The cloud storage location id.
         * @param p_documentStoresToUpdate The DocumentStore to be updated.
         * @param p_extStorageLocations The external storage locations whose blobs are moved.
         * @param p_context Admin context.
         * @return Returns the number of documents that were updated.
         * @throws StorageServerException
         * @throws InternalException
         */
        private int updateBlobsStorageLocation ( final int p_cloudStorageLocationId , final DocumentStore p_documentStoresToUpdate , final ExternalStorageLocation[] p_extStorageLocations ,
                        final Context p_context )
            throws StorageServerException , InternalException
            {
                JDBCConnection l_dbcon = null ;
                l_dbcon = ( ( ContextImpl ) p_context ).getDBConnection ( p_documentStoresToUpdate.getName ( ) ) ;
                // Only rows still pointing at an external location are switched to the cloud
                // location. The temporary storage location is set to -1 at the same time.
                String l_sql = "UPDATE XYF_BLOBS SET STORAGE_LOCATION = ?, TEMPORARY_STORAGE_LOCATION = ? WHERE STORAGE_LOCATION = ?" ;
                int l_numberOfUpdatedBlobStorageLocations = 0 ;

                // One UPDATE runs per external location, and the counts are summed. A blob's
                // STORAGE_LOCATION matches only one id, so no row is counted twice.
                for ( ExternalStorageLocation l_extStorageLoc : p_extStorageLocations )
                    {
                        try ( PreparedStatement l_stmt = l_dbcon.prepareStatement ( l_sql ) )
                            {
                                l_stmt.setInt ( 1 , p_cloudStorageLocationId ) ;
                                l_stmt.setInt ( 2 , -1 ) ;
                                l_stmt.setInt ( 3 , l_extStorageLoc.getId ( ) ) ;
                                // The rows are changed here but not committed; proceed commits all
                                // document stores together.
                                l_numberOfUpdatedBlobStorageLocations += l_stmt.executeUpdate ( ) ;
                            }
                        catch ( SQLException l_ex )
                            {
                                throw new InternalException ( l_ex ) ;
                            }
                    }

                return l_numberOfUpdatedBlobStorageLocations ;
            }


        /**
         * Retrieves a document store migration status.
         * @param p_documentStoresToUpdate The DocstoreName to check.
         * @param p_context The admin context.
         * @return The migration status for this Docstore.
         * @throws StorageServerException
         * @throws InternalException
         */
        private DocumentStoreMigrationStatus getDocumentStoreMigrationStatus ( final String p_documentStoresToUpdate , final Context p_context )
            throws StorageServerException , InternalException
            {
                DocumentStoreMigrationStatus l_migrationStatus = null ;
                String[] l_minMaxBlobId = getMinMaxBlobIdString ( p_documentStoresToUpdate , p_context ) ;
                String l_minId = l_minMaxBlobId[0] ;
                String l_maxId = l_minMaxBlobId[1] ;

                // The migration is complete if the docstore has no blobs or its last blob already exists on
                // cloud storage.
                if ( l_minId == null || getStorageProvider ( ).fileExists ( l_maxId ) )
                    {
                        l_migrationStatus = DocumentStoreMigrationStatus.FINISHED ;
                    }
                else if ( !getStorageProvider ( ).fileExists ( l_minId ) )
                    {
                        // The migration was not started for this docstore because minimal blob id from this docstore does not exist on
                        // cloud storage.
                        l_migrationStatus = DocumentStoreMigrationStatus.NOT_STARTED ;
                    }
                else
                    {
                        /*
                         * The migration of this docstore was interrupted and we need to continue it from the last migrated file.
                         */
                        l_migrationStatus = DocumentStoreMigrationStatus.IN_PROGRESS ;
                    }

                return l_migrationStatus ;
            }


        /**
         * Gets the minimum and maximum blob id from specified document store.
         * @param p_documentStoresToUpdate The document store.
         * @param p_context The admin context.
         * @return The minimum and maximum blob id in String array from specified document store.
         * @throws StorageServerException
         * @throws InternalException
         */
        private String[] getMinMaxBlobIdString ( final String p_documentStoresToUpdate , final Context p_context )
            throws StorageServerException , InternalException
            {
                String[] l_return = new String[2] ;
                JDBCConnection l_dbcon = null ;
                l_dbcon = ( ( ContextImpl ) p_context ).getDBConnection ( p_documentStoresToUpdate ) ;
                String l_sql = "SELECT MIN(BLOB_ID), MAX(BLOB_ID) FROM XYF_BLOBS" ;

                try ( PreparedStatement l_stmt = l_dbcon.prepareStatement ( l_sql ) )
                    {
                        try ( ResultSet l_rset = l_stmt.executeQuery ( ) )
                            {
                                // An aggregate without GROUP BY returns exactly one row. On an
                                // empty table both values are null rather than the row being
                                // missing.
                                if ( l_rset.next ( ) )
                                    {
                                        // The ids are read as strings because they are passed
                                        // straight to fileExists as cloud object names.
                                        l_return = new String[] { l_rset.getString ( 1 ), l_rset.getString ( 2 ) } ;
                                    }
                            }
                    }
                catch ( SQLException l_ex )
                    {
                        throw new InternalException ( l_ex ) ;
                    }

                return l_return ;
            }


        /**
         * Gets the Cloud Storage Provider, initialized by this utility.
         * @return Cloud Storage Provider, initialized by this utility.
         * @throws InternalException If it was not initialized before calling this method.
         */
        private CloudStorageProvider getStorageProvider ( )
            throws InternalException
            {
                if ( this.m_storageProvider == null )
                    {
                        throw new InternalException ( "Cloud Storage provider not initialized." ) ;
                    }

                return this.m_storageProvider ;
            }


        /**
         * The operation to be performed by this tool.
         */
        private Operation m_operation = null ;

        /**
         * The script utility.
         */
        private ApirunUtility m_script ;
        /**
         * Given document store name.
         */
        private String m_documentStore = null ;

        /** The cloud storage location id. */
        private int m_cloudStorageLocationId = 0 ;

        /** The boolean flag for ignoring orphans. */
        private boolean m_ignoreOrphans = false ;
        /** Every time if processed blobs will be a multiple of this constant then this value will be logged. */
        private static final int MAX_PROCESSED_BLOBS_TO_LOG_PROGRESS = 100 ;
        /** This flag should indicate that a migration of all available document stores should be done. */
        private static final String ALL_DOCUMENT_STORES_FLAG = "all" ;
        /**
         * Size of each part of a multipart upload. Files not larger than this are uploaded in a single request.
         */
        private static final long PART_SIZE_DEFAULT_VALUE = 10 * ( 1024 * 1024 ) ;

        /**
         * The Cloud Storage Provider. Initialized once based on cloud storage location configuration and is being used during
         * the complete operation of this tool.
         */
        private CloudStorageProvider m_storageProvider = null ;


        static
            {
                // Registers this class's version identifier string with ClassVersionCache when the
                // class loads.
                ClassVersionCache.addClass ( "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/api/migration/MigrateToCloudStorage.java#7 $" ) ;
            }
    }
