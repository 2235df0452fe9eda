package com.bridelin.storageServer.admin.logPrincipalUpgrade;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCConnectionPool;
import com.bridelin.installer.databases.DocstoreSchemaInfoInternal;
import com.bridelin.installer.OracleDatabaseInfoImpl;
import com.bridelin.installer.util.InstallerUtil;
import com.bridelin.installer.util.MessageBundle;
import com.bridelin.installer.util.ObservableStringQuestion;
import com.bridelin.storageServer.api.installer.CanNotConnectException;
import com.bridelin.storageServer.api.installer.DatabaseInfo;
import com.bridelin.storageServer.api.installer.DocstoreInfo;
import com.bridelin.storageServer.api.installer.GlobalSchemaInfo;
import com.bridelin.storageServer.api.installer.InstallModel;
import com.bridelin.storageServer.api.installer.requirements.NeedsDatabaseOwnerInfo;
import com.bridelin.storageServer.api.installer.requirements.NeedsStandardFilegroups;
import com.bridelin.storageServer.api.installer.requirements.NeedsStandardTablespaces;
import com.bridelin.util.api.ApirunUtility;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The main class for upgrading the log entry principals (users and groups)
 * of the global schema and of every docstore.
 *
 */
public class UpgradeLogPrincipals
{ 
    // =======================================
    // ======== static member variables ======
    // =======================================


    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/admin/logPrincipalUpgrade/UpgradeLogPrincipals.java#12 $");        
    }

    /** Base name of the admin message bundle */
    private static final String ADMIN_MESSAGE_BUNDLE = "com.bridelin.storageServer.messages.Admin";
    
       
    // =======================================
    // ======== Nested classes ===============
    // =======================================

    
    /**
     *   Types of operations that this utility script supports.
     */
    public enum Operation {

                   /**
                    * The action name is what the user types for the Action Option; the description
                    * is shown in the option help.
                    */
                   OP_UPGRADE( "upgrade",
                               "upgrading log principals.");
               
    
        Operation( String p_actionName,
                   String p_description)
        {
            m_actionName = p_actionName;
            m_description = p_description;            
        }
                
        
        /**
         *   Retrieves the action name mapped to this enum.<br>
         *   This method is used to populate the Action Option in the script,
         *   and it's also used to find enum value, when user sets value for this
         *   option in the command line. 
         *   
         *   @return -- name of the option
         */        
        String getActionName()
        {
            return( m_actionName);
        }
        
        
        /**
         *   Retrieves a brief, human readable, description of
         *   the operation, this will be used in command line
         *   Action Option description.
         *   
         *   @return -- description of the option
         */
        String getDescription()
        {
            return( m_description);
        }
        
        
        /**
         *   Given a String representation of the operation, will
         *   return an appropriate enum operation. This method should
         *   be used to find out what operation user wants to perform,
         *   based on the value of the Action Option supplied by the user.<br>
         *   
         *   @param p_actionName -- name of the action given by the user 
         *          as a value to the Action Option.
         *           
         *   @return -- an appropriate enum operation, or null if one
         *           can not be found, or p_actionName is invalid.
         */
        public static Operation getOperationFromName( String p_actionName)
        {
            // Matching is exact and case-sensitive; a null name never matches and yields null.
            for( Operation l_operation : Operation.values()) {
                if( l_operation.getActionName().equals( p_actionName)) {
                    return( l_operation);
                }
            }
            return( null);
        }
        
        
        
        /**
         * Set once by the constructor; the enum exposes no setters.
         */
        private String  m_actionName = null;
        private String  m_description = null;
        
    } //public enum Operation
    
    
    // =======================================
    // ======== member variables =============
    // =======================================
    
    private ApirunUtility m_script;
    
    
    // =======================================
    // ======== Constructors =================
    // =======================================
       
    
    /**
     *   Constructor.
     */
    public UpgradeLogPrincipals( ApirunUtility p_script)
                throws InternalException
    {
        // Rejects null up front so later calls on m_script cannot fail with a NullPointerException
        // mid-run.
        if( p_script == null) {
            throw( new InternalException( "Script utility can not be null."));
        }
        
        m_script = p_script;
    }
    
    
    // =======================================
    // ======== public static methods =======
    // =======================================
    
    
    /**
     *   Main method.
     *
     * @param p_args the command line arguments
     */
    public static void main( String[] p_args)
    {       
        // The utility is named upgradeLogPrincipals; the usage text comes from getUtilityUsage.
        ApirunUtility l_script = new ApirunUtility( "upgradeLogPrincipals",
                                                    0,
                                                    getUtilityUsage());
        
        ApirunUtility.ScriptResult l_result = ApirunUtility.ScriptResult.SUCCESS;
        
        try {
            addOptions( l_script);
            l_script.parseCommandLine( p_args);
            
            
            Operation l_operation = null;
            // Each stage checks areArgsOk() again so that a failed parse skips the operation
            // lookup and the upgrade, and falls through to the help-and-error branch below.
            if( l_script.areArgsOk()) {
                // first we find out specific operation that user requested.
                l_operation =
                    Operation.getOperationFromName( l_script.getActionOptionStringValue());
            }

            if( l_script.areArgsOk()) {
                // Only OP_UPGRADE is handled; a null from getOperationFromName (an unknown action
                // name) also fails this check and ends as an EXCEPTION result rather than an
                // argument error.
                if( l_operation != Operation.OP_UPGRADE) {
                    throw( new InternalException(
                                "Unrecognized Operation: \"" + l_operation + "\""));
                }
                UpgradeLogPrincipals l_instance =
                            new UpgradeLogPrincipals( l_script);

                // performs the upgrade
                l_instance.proceed();
            } //if( (l_script.areArgsOk()
            
            if( ! l_script.areArgsOk()) {
                // user gave invalid arguments in the command line
                l_script.printHelpAndError();
                l_result = ApirunUtility.ScriptResult.ARGUMENT_ERROR;
            }
        }
        catch( Exception l_e) {
            // Any failure, including an unrecognized operation, is logged and reported as
            // EXCEPTION; main never rethrows.
            l_script.log( l_e);
            l_result = ApirunUtility.ScriptResult.EXCEPTION;
        }
        finally {
            // Runs on every path, including after an exception, so the process always exits with
            // the code finishScript derives from the final result.
            System.exit( l_script.finishScript( l_result));
        }
    } //public static void main()
    
    
    
    // *******************************************
    // ********* private methods *****************
    // *******************************************
    
    /**
     * Responsible for performing the upgrade of the 
     * principal information.
     * 
     * @throws BridelinException
     * @throws IOException
     */
    private void proceed()
                throws BridelinException, IOException
    {
        // runServer server so that we can talk to the database.
        m_script.runServer();
        
        // Must come before the upgrade: initModel installs the message bundle that
        // InstallerUtil.println and the owner/filegroup prompts use to resolve their keys.
        initModel();
        
        doUpgradeLogEntries();
    }
    
    
    /**
     * Upgrades the log entries with user and group information. First, 
     * the log entries of the global schema are upgraded, and then 
     * each of the docstores is upgraded. 
     * 
     * @throws BridelinException
     * @throws IOException
     */
    private void doUpgradeLogEntries()
                throws BridelinException, IOException
    {
        // Reads the saved install model; the global schema and docstore list both come from it.
        InstallModel l_installModel = InstallModel.getSavedInstallModel();
               
        InstallerUtil.println( "LOG_PRINCIPALS_UPGRADE_STARTING");
        
        //now the log entries in the global schema are upgraded
        upgradeGlobalLogEntries( l_installModel.getGlobalSchema());
        
        //and now for the docstores
        DocstoreInfo[] l_docstores = l_installModel.getDocumentStores();
        
        // An empty docstore array upgrades only the global schema. The first docstore that throws
        // stops the loop, leaving later docstores not upgraded.
        for( int i = 0; i < l_docstores.length; i++ ) {
            upgradeDocstoreLogEntries( l_docstores[ i ] );
        }
    }
    
    
    /**
     * Upgrades the global schema's log entries.
     * 
     * @param p_globalSchema - The global schema
     * @throws BridelinException
     */
    private void upgradeGlobalLogEntries( GlobalSchemaInfo p_globalSchema )
                    throws BridelinException
    {
        ensureInfoSet( p_globalSchema );
        
        InstallerUtil.println( "LOG_PRINCIPALS_UPGRADE_GLOBAL_SCHEMA" );
        JDBCConnection l_dbcon = null;
        try 
        {
            l_dbcon = JDBCConnectionPool.borrowBaseConnection();
            GlobalSchemaLogPrincipalsUpgrader l_exec = new GlobalSchemaLogPrincipalsUpgrader();
            l_exec.upgradeLogEntries( l_dbcon, p_globalSchema );
        }
        finally 
        {
            // Returned in finally so the pooled connection goes back even when the upgrader
            // throws; null means borrowing itself failed.
            if( l_dbcon != null ) 
                JDBCConnectionPool.returnConnection( l_dbcon );
        }
        InstallerUtil.println( "LOG_PRINCIPALS_UPGRADE_GLOBAL_SCHEMA_SUCCESS" );
    }
    
    
    /**
     * Upgrades the docstore's log entries. It is run after 
     * upgradeGlobalLogEntries(). 
     * 
     * @param p_docStore - The docstore
     * @throws BridelinException
     */ 
    private void upgradeDocstoreLogEntries( DocstoreInfo p_docStore )
                    throws BridelinException
    {
        // The cast assumes every DocstoreInfo from the install model is a
        // DocstoreSchemaInfoInternal; any other type fails here with a ClassCastException before
        // prompting.
        String l_docStoreName =  ((DocstoreSchemaInfoInternal)p_docStore).getDocstoreId().getValue();
        ensureInfoSet( p_docStore );
        
        InstallerUtil.println( "LOG_PRINCIPALS_UPGRADE_DOC_STORE", l_docStoreName );
        JDBCConnection l_dbcon = null;
        try 
        {
            // Connections are borrowed per docstore by its id, while the global schema uses the
            // base connection.
            l_dbcon = JDBCConnectionPool.borrowConnection( l_docStoreName );
            DocstoreLogPrincipalsUpgrader l_exec = new DocstoreLogPrincipalsUpgrader();
            l_exec.upgradeLogEntries( l_dbcon, p_docStore );
        }
        finally
        {
            if( l_dbcon != null ) 
                JDBCConnectionPool.returnConnection( l_dbcon );
        }

        InstallerUtil.println( "LOG_PRINCIPALS_UPGRADE_DOC_STORE_UPGRADE_SUCCESS", l_docStoreName );
    }
    
    
    /**
     * Loads the admin message bundle and sets it for the installer messages.
     * @throws BridelinException
     */
    private void initModel()
                throws BridelinException
    {
        ResourceBundle l_resBundle = null;
        
        try {
            l_resBundle =
                        ResourceBundle.getBundle( ADMIN_MESSAGE_BUNDLE);
        } catch( MissingResourceException l_mre) {
            // Fallback when no bundle matches the default locale; if the English bundle is also
            // missing, the run fails with an InternalException.
            try {
                l_resBundle =
                            ResourceBundle.getBundle( ADMIN_MESSAGE_BUNDLE, Locale.ENGLISH);
            } catch( MissingResourceException l_mre2) {
                throw( new InternalException( "Language Packs Were Not Found"));
            }
        }
                
        // The JVM default locale is switched to the bundle actually loaded, so the English
        // fallback also makes later locale-sensitive output English.
        Locale.setDefault( l_resBundle.getLocale());
        MessageBundle l_bundle = new MessageBundle( l_resBundle);
      
        InstallerUtil.setMessageBundle( l_bundle);        
    }
    
    
    
    /**
     *   Checks to see if the db owner username, password, filegroups and 
     *   tablespaces have been set for the given database.
     *   <P>
     *   If values are not confirmed, the user will be prompted to enter them.
     *      
     *   @param p_db -- object to check.
     *   
     *   @see InstallModel
     */
    private  void ensureInfoSet( DatabaseInfo  p_db)
                 throws BridelinException
    {
        // A database may implement several of these marker interfaces; each matching group of
        // values is asked for in turn. Prompts are shown only for values not yet confirmed.
        try {
            if( p_db instanceof NeedsDatabaseOwnerInfo) {
                askOwnerUsername( p_db, true);                
                askOwnerPassword( p_db, true);
            }
                    
            if( p_db instanceof NeedsStandardFilegroups) {
                askTableFilegroup( p_db, true);
                askIndexFilegroup( p_db, true);                
            }
            
            if( p_db instanceof NeedsStandardTablespaces) {                
                askTableTablespace( p_db, true);
                askIndexTablespace( p_db, true);             
            }            
        } catch( IOException l_ioe) {
            // Console I/O failure while prompting is rethrown as a CanNotConnectException, so
            // callers see only BridelinException.
            throw( new CanNotConnectException( "UpgradeLogPrincipals:144", l_ioe));
        }
    }
    
    
    /**
     *   Conditionally sets db owner username value for the specified DatabaseInfo object<br>
     */
    private void askOwnerUsername( DatabaseInfo p_dbInfo, boolean p_ifNotConfirmed)
                 throws IOException, BridelinException
    {        
        String l_strTranslation;
        // Any type other than OracleDatabaseInfoImpl is treated as MS SQL for the prompt text.
        if( p_dbInfo instanceof OracleDatabaseInfoImpl) {            
            l_strTranslation =
                "ENTER_PRIVILEGED_ORACLE_DB_USERNAME_FORMAT";                      
        } else {            
            // mssql case
            l_strTranslation =
                "ENTER_OWNER_MSSQL_DB_USERNAME_FORMAT";
        }
                
        ObservableStringQuestion l_question =
                    new ObservableStringQuestion( 
                                ((NeedsDatabaseOwnerInfo)p_dbInfo).getDatabaseOwnerUsername(),
                                l_strTranslation,
                                new String[] { p_dbInfo.getJDBCURL() },
                                p_ifNotConfirmed);
        
        l_question.askQuestion();
    }
    
    
    /**
     *   Conditionally sets db owner password value for the specified DatabaseInfo object<br>
     */
    private void askOwnerPassword( DatabaseInfo p_dbInfo, boolean p_ifNotConfirmed)
                 throws IOException, BridelinException
    {         
        String l_strTranslation;
        if( p_dbInfo instanceof OracleDatabaseInfoImpl) {            
            l_strTranslation =
                "ENTER_PRIVILEGED_ORACLE_DB_PASSWORD_FORMAT";            
        } else {
            
            // mssql case
            l_strTranslation =
                "ENTER_OWNER_MSSQL_DB_PASSWORD_FORMAT";
        }
                
        ObservableStringQuestion l_question =
                    new ObservableStringQuestion(
                                ((NeedsDatabaseOwnerInfo)p_dbInfo).getDatabaseOwnerPassword(),
                                l_strTranslation,
                                new String[] { p_dbInfo.getJDBCURL() },
                                p_ifNotConfirmed);
        
        // Marked as a password so the answer is handled as a secret input rather than echoed like
        // the other questions.
        l_question.setIsPassword( true);
        
        l_question.askQuestion();
    }
    
    
    /**
     *   Conditionally sets standard/default filegroup for tables.
     */
    private void askTableFilegroup( DatabaseInfo p_dbInfo, boolean p_ifNotConfirmed)
                 throws IOException, BridelinException
    { 
        // Unlike the owner and tablespace prompts, the JDBC URL is passed as a single String
        // rather than a format-argument array.
        ObservableStringQuestion l_question =
                    new ObservableStringQuestion(
                                ((NeedsStandardFilegroups)p_dbInfo).getTableFilegroup(),
                                // MS SQL specific
                                "ENTER_TABLE_FILEGROUP_MSSQL",
                                p_dbInfo.getJDBCURL(),
                                p_ifNotConfirmed);
        
        l_question.askQuestion();        
    }
    
    
    /**
     *   Conditionally sets standard/default filegroup for indexes.
     */
    private void askIndexFilegroup( DatabaseInfo p_dbInfo, boolean p_ifNotConfirmed)
                 throws IOException, BridelinException
    { 
        ObservableStringQuestion l_question =
                    new ObservableStringQuestion(
                                ((NeedsStandardFilegroups)p_dbInfo).getIndexFilegroup(),
                                // MS SQL specific
                                "ENTER_INDEX_FILEGROUP_MSSQL",
                                p_dbInfo.getJDBCURL(),
                                p_ifNotConfirmed);
        
        l_question.askQuestion();        
    }

    
    /**
     *   Conditionally sets standard/default tablespace for tables.<br>
     */
    private void askTableTablespace( DatabaseInfo p_dbInfo, boolean p_ifNotConfirmed)
                 throws IOException, BridelinException
    {        
        // getUsername() must be non-null here, or building the format arguments throws before the
        // question is asked.
        ObservableStringQuestion l_question =
                    new ObservableStringQuestion( 
                                ((NeedsStandardTablespaces)p_dbInfo).getTableTablespace(),
                                "ENTER_TABLESPACE_FOR_TABLES",
                                // the JDBC URL and the db username are passed
                                // as formatting arguments for the question
                                new String[] {
                                    p_dbInfo.getJDBCURL(), p_dbInfo.getUsername().getValue()
                                },
                                p_ifNotConfirmed);
        
        l_question.askQuestion();        
    }
    
    
    /**
     *   Conditionally sets standard/default tablespace for indexes.<br>
     */
    private void askIndexTablespace( DatabaseInfo p_dbInfo, boolean p_ifNotConfirmed)
                 throws IOException, BridelinException
    {       
        ObservableStringQuestion l_question =
                    new ObservableStringQuestion(
                                ((NeedsStandardTablespaces)p_dbInfo).getIndexTablespace(),
                                "ENTER_TABLESPACE_FOR_INDEXES",
                                // the JDBC URL and the db username are passed
                                // as formatting arguments for the question
                                new String[] {
                                    p_dbInfo.getJDBCURL(), p_dbInfo.getUsername().getValue()
                                },
                                p_ifNotConfirmed);
        
        l_question.askQuestion();        
    }
    
    
    /**
     *   Adds the Action Option and the Bridelin log file option to the utility.
     *   The Action Option represents what operation the user wants to perform
     *   with this script; one action is added for each Operation.
     *
     *   @param p_script -- the script to add the options to.
     */
    private static void addOptions( ApirunUtility p_script)
                throws BridelinException
    {
        // add ActionOption to the script        
        LinkedHashMap<String, String> l_actions =
                    new LinkedHashMap<String, String>( Operation.values().length);
        
        for( Operation l_operation : Operation.values()) {
            l_actions.put( l_operation.getActionName(),
                           l_operation.getDescription());
            }
        
        p_script.addActionOption( l_actions);
        
        // add Bridelin server logging option to the script
        p_script.addBridelinLogFileOption( ApirunUtility.Optionality.OPTIONAL);
    }
    
    
    /**
     *   Returns a brief description of the script.
     *   
     *   @return -- a String, brief description and use of the script 
     */
    private static String getUtilityUsage()
    {
        return( "This utility upgrades log principals for the whole server.");
    }    
    
}
