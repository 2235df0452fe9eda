package com.bridelin.installer.application;

import com.bridelin.HotfixVersion;
import com.bridelin.common.HotfixCheckException;
import com.bridelin.common.ParameterMaster;
import com.bridelin.common.api.NoValueException;
import com.bridelin.common.api.ObservableString;
import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.fileSystem.FixInternalPrincipalIDs;
import com.bridelin.installer.databases.DatabaseInfoImpl;
import com.bridelin.installer.databases.DocstoreSchemaInfoInternal;
import com.bridelin.installer.databases.mssql.MssqlCleanup;
import com.bridelin.installer.OracleDatabaseInfoImpl;
import com.bridelin.installer.engine.DocstoreInstaller;
import com.bridelin.installer.engine.InstallModelImpl;
import com.bridelin.installer.engine.InstallableModuleRegistry;
import com.bridelin.installer.util.ClassLoaderUtil;
import com.bridelin.installer.util.InstallerUtil;
import com.bridelin.installer.util.J2EEConfigurationSubmenu;
import com.bridelin.installer.util.MessageBundle;
import com.bridelin.installer.util.ObservableIntegerQuestion;
import com.bridelin.installer.util.ObservableStringQuestion;
import com.bridelin.installer.util.OptionalFeaturesConfiguration;
import com.bridelin.installer.util.PortletConfigurationSubmenu;
import com.bridelin.installer.util.Question;
import com.bridelin.installer.util.SafeBufferedReader;
import com.bridelin.installer.util.TomcatConfiguration;
import com.bridelin.installer.util.BridelinPropertiesFile;
import com.bridelin.license.LicenseKey;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.ContextFactory;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.security.api.UserBase;
import com.bridelin.security.api.BridelinCorePrincipalManager;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.admin.api.DocumentStore;
import com.bridelin.storageServer.api.installer.AlreadyInstalledException;
import com.bridelin.storageServer.api.installer.CanNotConnectException;
import com.bridelin.storageServer.api.installer.DatabaseInfo;
import com.bridelin.storageServer.api.installer.DocstoreInfo;
import com.bridelin.storageServer.api.installer.GlobalSchemaInfo;
import com.bridelin.storageServer.api.installer.InstallModel;
import com.bridelin.storageServer.api.installer.InstallModelException;
import com.bridelin.storageServer.api.installer.InstalledVersionException;
import com.bridelin.storageServer.api.installer.InstallerClassNotFoundException;
import com.bridelin.storageServer.api.installer.NotReadyException;
import com.bridelin.storageServer.api.installer.events.ProgressEvent;
import com.bridelin.storageServer.api.installer.events.ProgressListener;
import com.bridelin.storageServer.api.installer.requirements.CanGenerateJDBCURL;
import com.bridelin.storageServer.api.installer.requirements.NeedsBLOBFilegroups;
import com.bridelin.storageServer.api.installer.requirements.NeedsBLOBTablespace;
import com.bridelin.storageServer.api.installer.requirements.NeedsDatabaseOwnerInfo;
import com.bridelin.storageServer.api.installer.requirements.NeedsJDBCURL;
import com.bridelin.storageServer.api.installer.requirements.NeedsStandardFilegroups;
import com.bridelin.storageServer.api.installer.requirements.NeedsStandardTablespaces;
import com.bridelin.storageServer.tables.XY_SERVER_GROUP_PARAMETERS;
import com.bridelin.util.HotfixChecker;
import com.bridelin.util.TextFile;
import com.bridelin.util.XSSLog;
import com.bridelin.workflow.upgrade.WorkflowInstructionUpgrade;
import com.bridelin.workflow.upgrade.migrate71to72.PrincipalIdUpgrader72;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.sql.SQLException;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.Vector;

import org.apache.log4j.PropertyConfigurator;

/**
 * This class is responsible for performing install
 * operations, upgrades, and similar database operations.
 * It prints out information to the command line and
 * accepts user input from the command line.
 */

public class BridelinInstaller extends Thread
{
    /**
     * Entry point for the interactive installer: configures log4j, builds the model and globals,
     * then loops over the main menu until the user picks EXIT. IO, connection and other Bridelin
     * failures end the JVM with exit codes 1, 4 and 3 respectively; System.out is restored in
     * every case.
     */
    public static void run(BufferedReader p_reader, ResourceBundle p_resourceBundle, String p_bridelinHome)
    {
    	URL l_url = BridelinInstaller.class.getResource("log4j.properties");
    	PropertyConfigurator.configure(l_url);
    	
        // initModel must run before initGlobals, because initGlobals sets the Bridelin home on
        // m_model.getBundledServer().
        initModel(p_resourceBundle);
        initGlobals(p_reader, p_bridelinHome);
        try
        {
            InstallerUtil.println();
            InstallerUtil.println();
            InstallerUtil.print("BRIDELIN_HELLO");
            InstallerUtil.print(" ");
            InstallerUtil.println(HotfixVersion.getPatchVersion()); // Print out the Bridelin version

            try
            {
                // The properties file has to be read before the webview defaults are copied,
                // because whichBridelinProperties may prompt and depends on the model's Bridelin home.
                readInPropertiesFile();

                // Set a few webview things.
                doSetDefaultWebviewFiles();
                doSetDefaultPortletProps();
                registerXyAppModule();

                int l_whatAreWeDoing;
                do
                {
                    l_whatAreWeDoing = whatAreWeDoing();

                    // Only UPGRADE passes this test; the first two checks are implied by the
                    // third. Upgrade re-confirms the global schema with filegroup/tablespace
                    // questions before doUpgrade runs.
                    if ((l_whatAreWeDoing != FULL_INSTALL) &&
                        (l_whatAreWeDoing != EXIT) &&
                        (l_whatAreWeDoing == UPGRADE))
                    {
                        try
                        {
                            // The first attempt reuses the stored answers. The catch below lets
                            // the user re-enter everything once; a second failure propagates to
                            // the outer handlers.
                            askBridelinSchemaQuestions(true, true, true); // don't ask questions we already have answers to.  This way we can ask
                                                                        // for the upgrade password of the global schema once.
                        }
                        catch (BridelinException l_xe)
                        {
                            InstallerUtil.logln(l_xe.getStackTraceAsString());
                            InstallerUtil.println("SOMETHING_NOT_CORRECT_ASKING_AGAIN",InstallerUtil.getLogFile());
                            askBridelinSchemaQuestions(false, true, true); // we got an invalid jdbc connection, let the user enter a new one
                        }
                        writePropertiesFile(); // correct the properties file.
                    }

                    // Menu numbers 0-10 follow the constant chain at the bottom of the class; 20,
                    // 21, 24 and 25 are hidden options. ADD_CONSTRAINTS and DROP_CONSTRAINTS pass
                    // validation in whatAreWeDoing but fall to the default case here.
                    switch (l_whatAreWeDoing)
                    {
                        case FULL_INSTALL:
                            doFullInstall();
                            break;
                        case FILES_SCHEMA:
                            doDocumentStoreInstall();
                            break;
                        case UPGRADE:
                            doUpgrade();
                            break;
                        case DROP_OLD:
                            doDropOld();
                            break;
                        case ENTER_LICENSE:
                            doEnterLicense();
                            break;
                        case SETUP_TOMCAT:
                            doSetupTomcat();
                            break;
                        case CREATE_EAR:
                            doCreateEARFile();
                            break;
                        case SET_GLOBAL_SCHEMA_PASSWORD:
                            doSetGlobalSchemaPassword();
                            break;
                        case BUILD_SEPERATE_PORTLET_WAR:
                            doPortletBuild();
                            break;
                        case ENABLE_OPTIONAL_FEATURES:
                            doEnableOptionalFeatures();
                            break;
                        case FIX_CASELESS_PATHS:
                            doFixCaselessPaths(true);
                            break;
                        case FIX_NULL_BLOBS:
                            doFixBlobsWithNullDigest();
                            break;
                        case RESET_DIRECTORY_SIZES:
                            doResetDirectorySizes();
                            break;
                        case FIX_WORKFLOW_NAMING:
                            doFixWorkflowNaming();
                            break;
                        default:
                            break;
                    }
                }
                while (l_whatAreWeDoing != EXIT);
            }
            catch (IOException l_ioe)
            {
                InstallerUtil.println("IOEXCEPTION_OCCURRED");
                l_ioe.printStackTrace();
                System.exit(1);
            }
            catch (CanNotConnectException l_cnce)
            {
                InstallerUtil.println("CANNOT_CREATE_DB_CONNECTION");
                InstallerUtil.println("ENSURE_DB_RUNNING");
                InstallerUtil.println();
                InstallerUtil.println("SEE_LOG_FOR_DETAILS",InstallerUtil.getLogFile());
                InstallerUtil.logln(l_cnce.getStackTraceAsString());
                InstallerUtil.println("CORRECT_PROBLEM");
                System.exit(4);
            }
            catch (BridelinException l_xe)
            {
                InstallerUtil.println("DATABASE_INSTALL_FAILED");
                InstallerUtil.print(l_xe.getMessage());
                InstallerUtil.print(" ");
                InstallerUtil.print("\n");
                InstallerUtil.println("SEE_LOG_FOR_DETAILS",InstallerUtil.getLogFile());
                InstallerUtil.logln(l_xe.getStackTraceAsString());
                InstallerUtil.println("CORRECT_PROBLEM");
                System.exit(3);
            }

            // This is reached only on a normal EXIT; every catch above calls System.exit first.
            doSetupApiRun();

            InstallerUtil.println();
            InstallerUtil.println("GOODBYE");

        }
        finally
        {
            // set system.out back if not already
            InstallerUtil.setSystemOutBack();
        }
    }

    /**
     * Maps the chosen install name to its properties file name: null or "default" gives
     * "bridelin.properties", and "test" gives "bridelin_test.properties". This is the same rule
     * getPropertiesFile uses.
     */
    public static String whichBridelinProperties()
    throws IOException
    {
        String l_bridelinHome = whichBridelinInstall();
        if (l_bridelinHome == null)
        {
            l_bridelinHome = "default";
        }

        if (l_bridelinHome.equals("default"))
        {
            return "bridelin.properties";
        }
        else
        {
            return "bridelin_" + l_bridelinHome + ".properties";
        }
    }

    /**
     * Routes model progress events. Upgrade step IDs are always logged; severity 0 goes only to
     * the log, and any other severity is shown to the user, with parameters when present.
     */
    public static void progress(ProgressEvent p_event)
    {
        if (p_event.getUpgradeStepID() != null)
        {
            // It's an upgrade step, log it. For all severities.
            InstallerUtil.logln("UPGRADE_STEP", new String[]{p_event.getUpgradeStepID()});
        }

        if (p_event.getSeverity() == 0)
        {
            // It's a normal message
            InstallerUtil.logln(p_event.getEventType(),p_event.getParameters());
        }
        else
        {
            // It's an unexpected message, display it.
            if (p_event.getParameters() != null)
            {
                InstallerUtil.println(p_event.getEventType(), p_event.getParameters());
            }
            else
            {
                InstallerUtil.println(p_event.getEventType());
            }
        }
    }

    private static void doPortletBuild()
    throws FileNotFoundException, IOException, BridelinException
    {
        PortletConfigurationSubmenu l_menu = new PortletConfigurationSubmenu(m_model);

        l_menu.doMenu(m_reader);
    }

    /**
     * XyAppModule is registered only when webview is installed, so later registry version checks
     * see it only in that case.
     */
    public static void registerXyAppModule()
    {
        if (InstallerUtil.isWebviewInstalled())
        {
            InstallableModuleRegistry.registerInstallableModule(new XyAppModule());
        }
    }

    /**
    * Sets up m_model
    */
    private static void initModel(ResourceBundle p_resourceBundle)
    {
        // Set the locale for the messagebundle
        Locale.setDefault(p_resourceBundle.getLocale());
        MessageBundle l_bundle = new MessageBundle(p_resourceBundle);
        InstallerUtil.setMessageBundle(l_bundle);

        // m_model must be assigned before ClassLoaderUtil is built, since the loader util is
        // constructed around the model.
        m_model     = InstallModel.getCleanInstallModel();

        m_loaderUtil = new ClassLoaderUtil(m_model);
        // Register a listener who prints progress events out to the screen.
        m_model.registerProgressListener(
                new ProgressListener()
                {
                    public void progress(ProgressEvent l_event)
                    {
                        // Forwards to the static handler so that every progress event from the
                        // model goes through a single routing point.
                        BridelinInstaller.progress(l_event);
                    }
                }
            );
    }


    /**
     * The JDK version check comes first so that an unsupported JRE exits with code 3 before any
     * input or files are touched.
     */
    private static void initGlobals(BufferedReader p_reader, String p_bridelinHome)
    {
        if (!InstallerUtil.isJDKVersionOK())
        {
            InstallerUtil.println("INVALID_JDK_VERSION_FORMAT", new String[]{InstallerUtil.getJREVendor(),InstallerUtil.getJREVersion(), InstallerUtil.getJREHome()});
            System.exit(3);
        }

        // With no reader supplied, input comes from stdin; either way it is wrapped in
        // SafeBufferedReader so isClosed() can end the menu loop.
        if (p_reader == null)
        {
            m_reader  = new SafeBufferedReader(System.in);
        }
        else
        {
            m_reader  = new SafeBufferedReader(p_reader);
        }
        // Question instances read from this shared static reader, so it must be set before any
        // question is asked.
        Question.setReader(m_reader); // Sets the reader that question.ask() uses

        // Sets the JVM-wide default zone to GMT for the rest of the installer run.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT"));

        System.setProperty("Bridelin.InstallVersion", HotfixVersion.getReleaseVersion());

        try
        {
            File l_bridelinHome = new File(p_bridelinHome);
            m_model.getBundledServer().setBridelinHome(l_bridelinHome);
            // The Tomcat option is offered only if the Bridelin home was accepted. A
            // FileNotFoundException hides the option in the menu and in doFullInstall.
            m_bShowConfigureTomcatOption = true;
        }
        catch (FileNotFoundException l_fnfe)
        {
            m_bShowConfigureTomcatOption = false;
        }

        // The path is relative, so install.log is created in the current working directory.
        File l_logFile = new File("install.log");

        // The canonical path is preferred; the absolute path is used only if canonicalisation
        // throws.
        try {InstallerUtil.setLogFile(l_logFile.getCanonicalPath());}
        catch (IOException l_ioe)
        { //hmm, we couldn't get it canical, so we'll use the abslute path
            InstallerUtil.setLogFile(l_logFile.getAbsolutePath());
        }

        if (InstallerUtil.getLogFile() == null)
        {
            InstallerUtil.println("INVALID_LOGGER_FILE");
            System.exit(3);
        }
    }

    /**
    * Read the bridelin properties file in to the model
    */

    private static void readInPropertiesFile()
    throws IOException, BridelinException
    {
        try
        {
            BridelinPropertiesFile.readFromFile(m_model, whichBridelinProperties());
        }
        catch (InstallerClassNotFoundException l_cnfe)
        {
            // -1 means the database type is unknown, so the user is asked for a class file
            // repeatedly until they give up.
            if (l_cnfe.getDatabaseTypeInt() == -1) // We can't determine the type of database
            {
                m_loaderUtil.attemptToLoadClassByAskingRepeatedly(l_cnfe); // Ask the user for a file to load. Try until they say stop.
            }
            else // We can determine the type of database
            {
                m_loaderUtil.attemptToFindAndLoadClass(l_cnfe);
            }
            BridelinPropertiesFile.readFromFile(m_model, whichBridelinProperties());
        }
    }

    /**
    * Write the bridelin.properties information to file from our model
    */
    private static void writePropertiesFile()
    throws IOException, BridelinException
    {
        BridelinPropertiesFile.writeToFileForInstaller(m_model, getPropertiesFile().getAbsolutePath());
    }

    /**
     * Drops the reference and primary constraints of all installed document stores.
     */
    public static void dropConstraints() throws IOException, BridelinException
    {
        changeConstraints(false);
        InstallerUtil.println("DROPPED_CONSTRAINTS");
    }

    /**
     * Creates the constraints of all installed document stores again.
     */
    public static void addConstraints() throws IOException, BridelinException
    {
        changeConstraints(true);
        InstallerUtil.println("CREATED_REFERENCE_CONSTRAINTS");
    }

    /**
     * Adds or drops the constraints of each installed document store through its installer.
     */
    private static void changeConstraints(boolean p_add) throws BridelinException
    {
        for (DocstoreInfo l_docstore : getDocumentStores())
        {
            com.bridelin.installer.DatabaseInfoImpl l_info = (com.bridelin.installer.DatabaseInfoImpl) l_docstore;
            DocstoreInstaller l_installer = (DocstoreInstaller) l_info.getInstaller();
            if (p_add)
                l_installer.addConstraints(l_info.getConnection());
            else
                l_installer.dropConstraints(l_info.getConnection());
        }
    }

    /**
    * Only call after set in <tt>readInPropertiesFile</tt>
    */
    public static void saveLicense()
    throws BridelinException
    {
        m_model.saveLicense();
    }

    /**
    * Get an reference to the bridelin.properties file we're currently using.
    * @see #whichBridelinProperties
    */
    private static File getPropertiesFile()
    throws IOException
    {
        String l_bridelinHome         = System.getProperty("Bridelin.Home","");
        if (l_bridelinHome.equals(""))
        {
            InstallerUtil.println("BRIDELIN_HOME_NOT_SET");
            System.exit(1);
        }
        String l_install            = whichBridelinInstall();
        String l_installFileName;
        if ((l_install == null) || (l_install.equals("default")))
        {
            l_installFileName   = "bridelin.properties";
        }
        else
        {
            l_installFileName = "bridelin_"+l_install+".properties";
        }
        return new File(l_bridelinHome,l_installFileName);
    }

    /**
    * Asks the user for important database setup information.
    * This throws an IOException if there are problems getting user input.
    * The first time through the first parameter <tt>p_ifNotConfirmed</tt>
    * should probably be false.  The second time it should probably be true.
    * @param p_ifNotConfirmed true if these are new connection strings and the user should enter the new ones
    * @param p_askmorequestions true if we should ask the additional filegroup/tablespace questions.  Set this if you are going to ask the document store questions next.
    * @param p_allDatabases true to offer every database type, otherwise only a subset
    * @see #askFilesystemSchemaQuestions
    */
    private static void askBridelinSchemaQuestions(boolean p_ifNotConfirmed, boolean p_askmorequestions, boolean p_allDatabases)
    throws IOException, InstallModelException, BridelinException
    {
        GlobalSchemaInfo l_globalSchema = null;
        int l_globalSchemaType = -1;
        try
        {
            if (!p_ifNotConfirmed)
            {
                l_globalSchemaType = whichDatabaseType("BRIDELIN_GLOBAL_SCHEMA_TYPE", p_allDatabases);
                l_globalSchema = m_model.setGlobalSchemaType(l_globalSchemaType);
            }
            else
            {
                l_globalSchema = m_model.getGlobalSchema();
            }
        }
        catch (InstallerClassNotFoundException l_cnfe)
        {
            // If the missing database class cannot be loaded, nothing is asked and the schema is
            // left unconfigured for the caller.
            if (!m_loaderUtil.attemptToFindAndLoadClass(l_cnfe))
            {
                return;
            }
            else
            {// try to get the schema again
                if (!p_ifNotConfirmed)
                {
                    l_globalSchema = m_model.setGlobalSchemaType(l_globalSchemaType);
                }
                else
                {
                    l_globalSchema = m_model.getGlobalSchema();
                }
            }
        }

        askConnectionQuestions(l_globalSchema,p_ifNotConfirmed);
        if (p_askmorequestions)
        {
            // The filegroup and tablespace checks are independent instanceof tests, so a schema
            // implementing both interfaces gets both sets of questions.
            if (l_globalSchema instanceof NeedsStandardFilegroups)
            {
                askTableFilegroup(l_globalSchema,p_ifNotConfirmed);
                askIndexFilegroup(l_globalSchema,p_ifNotConfirmed);
            }

            if (l_globalSchema instanceof NeedsStandardTablespaces)
            {
                askTableTablespace(l_globalSchema,p_ifNotConfirmed);
                askIndexTablespace(l_globalSchema,p_ifNotConfirmed);
            }
        }
    }

    /**<p>
    * Asks the user for the username to access the database this DatabaseInfo points to.
    * @param p_dbInfo the docstore you are asking for this information about
    * @param p_ifNotConfirmed true if these are new connection strings and the user should enter the new ones
    */
    private static void askUsername(DatabaseInfo p_dbInfo, boolean p_ifNotConfirmed)
    throws IOException
    {
        // The prompt key depends on whether this is the global schema or a document store, so one
        // helper serves both.
        ObservableStringQuestion l_question = new ObservableStringQuestion(p_dbInfo.getUsername(),(p_dbInfo instanceof GlobalSchemaInfo)?"ENTER_USERNAME_FOR_GLOBAL_SCHEMA":"ENTER_USERNAME_FOR_DOCUMENT_STORE",p_ifNotConfirmed);
        l_question.askQuestion();
    }

    /**<p>
    * Asks the user for the password to access the database this DatabaseInfo points to.
    * @param p_dbInfo the docstore you are asking for this information about
    * @param p_ifNotConfirmed true if these are new connection strings and the user should enter the new ones
    */
    private static void askPassword(DatabaseInfo p_dbInfo, boolean p_ifNotConfirmed)
    throws IOException
    {
        ObservableStringQuestion l_question = new ObservableStringQuestion(p_dbInfo.getPassword(),(p_dbInfo instanceof GlobalSchemaInfo)?"ENTER_PASSWORD_FOR_GLOBAL_SCHEMA":"ENTER_PASSWORD_FOR_DOCUMENT_STORE",p_ifNotConfirmed);
        // Marks the question as a password, which presumably changes how the answer is echoed or
        // logged.
        l_question.setIsPassword(true);
        l_question.askQuestion();
    }

    /**<p>
    * Asks the user for the server name to access the database this DatabaseInfo points to.
    * @param p_dbInfo the docstore you are asking for this information about
    * @param p_ifNotConfirmed true if these are new connection strings and the user should enter the new ones
    */
    private static void askServerName(DatabaseInfo p_dbInfo, boolean p_ifNotConfirmed)
    throws IOException
    {
        // Caller must pass a CanGenerateJDBCURL; the cast throws ClassCastException otherwise.
        ObservableStringQuestion l_question = new ObservableStringQuestion(((CanGenerateJDBCURL)p_dbInfo).getServerName(),(p_dbInfo instanceof GlobalSchemaInfo)?"ENTER_GLOBAL_SCHEMA_MACHINE_NAME":"ENTER_DOCUMENT_STORE_MACHINE_NAME",p_ifNotConfirmed);
        l_question.askQuestion();
    }

    /**<p>
    * Asks the user for the database name to access the database this DatabaseInfo points to.
    * @param p_dbInfo the docstore you are asking for this information about
    * @param p_ifNotConfirmed true if these are new connection strings and the user should enter the new ones
    */
    private static void askDatabaseName(DatabaseInfo p_dbInfo, boolean p_ifNotConfirmed)
    throws IOException, NoValueException
    {
        ObservableStringQuestion l_question;

        // Type 1 uses the Oracle "service name" prompt; every other type uses the generic database
        // name prompt.
        if (p_dbInfo.getDatabaseType() == 1)
        {
            l_question = new ObservableStringQuestion(((CanGenerateJDBCURL)p_dbInfo).getDatabaseName(),
            (p_dbInfo instanceof GlobalSchemaInfo)?
            "ENTER_GLOBAL_SCHEMA_ORACLE_SERVICE_NAME":"ENTER_DOCUMENT_STORE_ORACLE_SERVICE_NAME",
            ((CanGenerateJDBCURL)p_dbInfo).getServerName().getValue(),
            p_ifNotConfirmed);
        }
        else
        {
            l_question = new ObservableStringQuestion(((CanGenerateJDBCURL)p_dbInfo).getDatabaseName(),
            (p_dbInfo instanceof GlobalSchemaInfo)?
            "ENTER_GLOBAL_SCHEMA_DATABASE_NAME":"ENTER_DOCUMENT_STORE_DATABASE_NAME",
            ((CanGenerateJDBCURL)p_dbInfo).getServerName().getValue(),
            p_ifNotConfirmed);
        }

        l_question.askQuestion();
    }

    /**<p>
    * Asks the user for the JDBC url for the database this DatabaseInfo points to
    * if its an ms sql server.
    * @param p_dbInfo the docstore you are asking for this information about
    * @param p_ifNotConfirmed true if these are new connection strings and the user should enter the new ones
    */
    private static void askJDBCURL(DatabaseInfo p_dbInfo, boolean p_ifNotConfirmed)
    throws IOException
    {
        ObservableStringQuestion l_question = new ObservableStringQuestion(((NeedsJDBCURL)p_dbInfo).getEnteredJDBCURL(),
            (p_dbInfo instanceof GlobalSchemaInfo)?
            "ENTER_JDBC_CONNECTION_URL_MSSQL_GLOBAL_SCHEMA":"ENTER_JDBC_CONNECTION_URL_MSSQL_DOC_STORE"
        ,p_ifNotConfirmed);

        l_question.askQuestion();
    }

    /**<p>
    * Gets the account we use to do upgrades as the given database.
    * @param p_dbInfo the docstore you are asking this for.
    * @param p_ifNotConfirmed true if these are new connection strings and the user should enter the new ones
    */
    private static void askOwnerUsername(DatabaseInfo p_dbInfo, boolean p_ifNotConfirmed)
    throws IOException, BridelinException
    {
        String l_strTranslation;
        // Only the Oracle implementation gets the "privileged" wording; every other type gets the
        // "owner" wording.
        if (p_dbInfo instanceof OracleDatabaseInfoImpl)
        {
            l_strTranslation = "ENTER_PRIVILEGED_ORACLE_DB_USERNAME_FORMAT"; // for Oracle, use "privileged"
        }
        else
        {
            l_strTranslation = "ENTER_OWNER_MSSQL_DB_USERNAME_FORMAT"; // for SQL server and everything else use "owner".
        }
        ObservableStringQuestion l_question = new ObservableStringQuestion(((NeedsDatabaseOwnerInfo) p_dbInfo).getDatabaseOwnerUsername(), l_strTranslation,new String[]{p_dbInfo.getJDBCURL()},p_ifNotConfirmed);
        l_question.askQuestion();
    }

    /**<p>
    * Gets the password of the account we use to do upgrades as the given database.
    * @param p_dbInfo the docstore you are asking this for.
    * @param p_ifNotConfirmed true if these are new connection strings and the user should enter the new ones
    */
    private static void askOwnerPassword(DatabaseInfo p_dbInfo, boolean p_ifNotConfirmed)
    throws IOException, BridelinException
    {
        String l_strTranslation;
        if (p_dbInfo instanceof OracleDatabaseInfoImpl)
        {
            l_strTranslation = "ENTER_PRIVILEGED_ORACLE_DB_PASSWORD_FORMAT"; // for Oracle, use "privileged"
        }
        else
        {
            l_strTranslation = "ENTER_OWNER_MSSQL_DB_PASSWORD_FORMAT"; // for SQL server and everything else use "owner".
        }
        ObservableStringQuestion l_question = new ObservableStringQuestion(((NeedsDatabaseOwnerInfo) p_dbInfo).getDatabaseOwnerPassword(), l_strTranslation,new String[]{p_dbInfo.getJDBCURL()},p_ifNotConfirmed);
        l_question.setIsPassword(true);
        l_question.askQuestion();
    }

    /**<p>
    * Asks the user for the table filegroup to access the database this DatabaseInfo points to.
    * @param p_dbInfo the docstore you are asking for this information about
    * @param p_ifNotConfirmed true if these are new connection strings and the user should enter the new ones
    */
    private static void askTableFilegroup(DatabaseInfo p_dbInfo, boolean p_ifNotConfirmed)
    throws IOException, BridelinException
    {
        // The table and index filegroup prompts take the JDBC URL as a single string parameter,
        // not as an array like the tablespace prompts.
        ObservableStringQuestion l_question = new ObservableStringQuestion(((NeedsStandardFilegroups)p_dbInfo).getTableFilegroup()
            , "ENTER_TABLE_FILEGROUP_MSSQL", p_dbInfo.getJDBCURL(),p_ifNotConfirmed);

        l_question.askQuestion();
    }

    /**<p>
    * Asks the user for the index filegroup to access the database this DatabaseInfo points to.
    * @param p_dbInfo the docstore you are asking for this information about
    * @param p_ifNotConfirmed true if these are new connection strings and the user should enter the new ones
    */
    private static void askIndexFilegroup(DatabaseInfo p_dbInfo, boolean p_ifNotConfirmed)
    throws IOException, BridelinException
    {
        ObservableStringQuestion l_question = new ObservableStringQuestion(((NeedsStandardFilegroups)p_dbInfo).getIndexFilegroup()
            , "ENTER_INDEX_FILEGROUP_MSSQL", p_dbInfo.getJDBCURL(),p_ifNotConfirmed);

        l_question.askQuestion();
    }

    /**<p>
    * Asks the user for the blob filegroup to access the database this DatabaseInfo points to.
    * @param p_dbInfo the docstore you are asking for this information about
    * @param p_ifNotConfirmed true if these are new connection strings and the user should enter the new ones
    */
    private static void askBLOBFilegroup(DatabaseInfo p_dbInfo, boolean p_ifNotConfirmed)
    throws IOException, BridelinException
    {
        ObservableStringQuestion l_question = new ObservableStringQuestion(((NeedsBLOBFilegroups)p_dbInfo).getBLOBFilegroup()
            , "ENTER_BLOB_MSSQL",  p_dbInfo.getJDBCURL(),p_ifNotConfirmed);

        l_question.askQuestion();
    }

    /**<p>
    * Asks the user for the blob index filegroup to access the database this DatabaseInfo points to.
    * @param p_dbInfo the docstore you are asking for this information about
    * @param p_ifNotConfirmed true if these are new connection strings and the user should enter the new ones
    */
    private static void askBLOBIndexFilegroup(DatabaseInfo p_dbInfo, boolean p_ifNotConfirmed)
    throws IOException, BridelinException
    {
        ObservableStringQuestion l_question = new ObservableStringQuestion(((NeedsBLOBFilegroups)p_dbInfo).getBLOBIndexFilegroup()
            , "ENTER_BLOB_FILEGROUP_MSSQL", p_dbInfo.getJDBCURL(),p_ifNotConfirmed);

        l_question.askQuestion();
    }

    /**<p>
    * Asks the user for the table tablespace to access the database this DatabaseInfo points to.
    * @param p_dbInfo the docstore you are asking for this information about
    * @param p_ifNotConfirmed true if these are new connection strings and the user should enter the new ones
    */
    private static void askTableTablespace(DatabaseInfo p_dbInfo, boolean p_ifNotConfirmed)
    throws IOException, BridelinException
    {
        // The tablespace prompts need the username already answered; otherwise getValue() throws
        // NoValueException.
        ObservableStringQuestion l_question = new ObservableStringQuestion(((NeedsStandardTablespaces)p_dbInfo).getTableTablespace()
            , "ENTER_TABLESPACE_FOR_TABLES", new String[]{p_dbInfo.getJDBCURL(),p_dbInfo.getUsername().getValue()},p_ifNotConfirmed);

        l_question.askQuestion();
    }

    /**<p>
    * Asks the user for the index tablespace to access the database this DatabaseInfo points to.
    * @param p_dbInfo the docstore you are asking for this information about
    * @param p_ifNotConfirmed true if these are new connection strings and the user should enter the new ones
    */
    private static void askIndexTablespace(DatabaseInfo p_dbInfo, boolean p_ifNotConfirmed)
    throws IOException, BridelinException
    {
        ObservableStringQuestion l_question = new ObservableStringQuestion(((NeedsStandardTablespaces)p_dbInfo).getIndexTablespace()
            , "ENTER_TABLESPACE_FOR_INDEXES", new String[]{p_dbInfo.getJDBCURL(),p_dbInfo.getUsername().getValue()},p_ifNotConfirmed);

        l_question.askQuestion();
    }

    /**<p>
    * Asks the user for the blob tablespace to access the database this DatabaseInfo points to.
    * @param p_dbInfo the docstore you are asking for this information about
    * @param p_ifNotConfirmed true if these are new connection strings and the user should enter the new ones
    */
    private static void askBLOBTablespace(DatabaseInfo p_dbInfo, boolean p_ifNotConfirmed)
    throws IOException, BridelinException
    {
        ObservableStringQuestion l_question = new ObservableStringQuestion(((NeedsBLOBTablespace)p_dbInfo).getBLOBTablespace()
            , "ENTER_TABLESPACE_FOR_BLOBS", new String[]{p_dbInfo.getJDBCURL(),p_dbInfo.getUsername().getValue()},p_ifNotConfirmed);

        l_question.askQuestion();
    }

    /**<p>
    * Asks the user for the default virtual server name.
    * @param p_dbInfo the global schema you are asking for this information about
    * @param p_ifNotConfirmed true if these are new connection strings and the user should enter the new ones
    */
    private static void askDefaultVirtualServer(GlobalSchemaInfo p_dbInfo, boolean p_ifNotConfirmed)
        throws IOException, BridelinException
    {
        ObservableString l_vServer = p_dbInfo.getDefaultVirtualServerName();
        if (!l_vServer.hasDefaultValue()) // We don't already have a default value
        {
            try
            {
                l_vServer.setDefault(java.net.InetAddress.getLocalHost().getHostName()); // We can find the hostname
            }
            catch(java.net.UnknownHostException l_uhe)
            {
                /* we couldn't get the hostname, oh well*/
            }
        }
        ObservableStringQuestion l_question = new ObservableStringQuestion(l_vServer, "ENTER_VIRTUAL_SERVER_NAME",p_ifNotConfirmed);
        l_question.askQuestion();
    }

    /**
    * Asks the user for the port number of the server.
    */

    private static void askServerPort(DatabaseInfo p_dbInfo, boolean p_ifNotConfirmed)
        throws IOException, NoValueException
    {
        // Database name and server name must already be answered; they are shown as parameters in
        // the port prompt.
        ObservableIntegerQuestion l_question = new ObservableIntegerQuestion(((CanGenerateJDBCURL)p_dbInfo).getServerPort()
            , "ENTER_JDBC_PORT", new String[]{((CanGenerateJDBCURL) p_dbInfo).getDatabaseName().getValue(), ((CanGenerateJDBCURL) p_dbInfo).getServerName().getValue()},"JDBC_PORT_NOT_VALID",p_ifNotConfirmed);

        l_question.askQuestion();
    }

    /** Asks the user for the licensing injormation for the global schema.
    * If the global schema does not have a valid license key on it already then
    * this asks the user if they have one. If these questions are asked and an
    * invalid license is found then the questions are asked a second time.
    * @param p_force if we should ask again even if the license key was already set
    * @param p_mustBeValidToInstall true if the license must be valid to install, otherwise it must be valid to run
    */
    private static void askLicensingQuestions(boolean p_force, boolean p_mustBeValidToInstall)
    throws IOException, InstallModelException
    {
        boolean l_licenseEntered = false;
        String l_licenseKey = null;
        if(!p_force)
        {
            try
            {
                l_licenseKey = m_model.getLicense().getValue();
            }
            catch (NoValueException l_nve)
            {
               // We don't have the licence already, this is the normal case - Do nothing.
            }
        }

        // Forcing always reads a new key, even if one is stored. A null reader result goes through
        // trimString, whose null handling determines what reaches LicenseKey.
        if ((l_licenseKey == null) || (p_force))
        {
            InstallerUtil.println();
            InstallerUtil.println("ENTER_LICENSE_KEY");
            l_licenseKey = InstallerUtil.trimString(m_reader.readLine());

            l_licenseEntered = true;
        }

        // Verify that the license is valid
        boolean l_licenseValid = false;
        LicenseKey l_key = new LicenseKey(l_licenseKey);

        try
        {
            if (p_mustBeValidToInstall)
            {
               l_licenseValid = l_key.isValidToInstall();
            }
            else
            {
               l_licenseValid = l_key.isValidToRun();
            }

            if (l_licenseValid)
            {

                // The key is stored in the model only when valid; an invalid one is never saved.
                m_model.getLicense().setValue(l_licenseKey);

            }
        }
        catch (Exception l_e)
        {
            // Any failure while validating, including setValue, is wrapped so callers see a single
            // InstallModelException type.
            throw new InstallModelException("BridelinInstaller:563", "ERROR_VERIFYING_LICENSE_KEY", l_e);
        }

        if(!l_licenseValid)
        {
            if(l_licenseEntered) // User entered a bad licence key, exit
            {
                throw new InstallModelException("BridelinInstaller:570", "EXPIRED_LICENSE_KEY");
            }
            else // Ask the user for the key
            {
                askLicensingQuestions(true, p_mustBeValidToInstall);
            }
        }
    }

    /**
    * <p>
    * Asks the user for all the connection questions for this database
    * and checks that the connection information is good.  This function does NOT
    * retry if there is a problem getting the connection information.  In that
    * case it throws a CanNotConnectException
    * @see #askConnectionQuestions
    */
    private static void askConnectionQuestionsOneTime(DatabaseInfo p_database, boolean p_ifNotConfirmed)
    throws IOException, InstallModelException, BridelinException
    {
        if (p_database instanceof CanGenerateJDBCURL)
        {
            String l_jdbcURL = null;
            try
            {
               l_jdbcURL = p_database.getJDBCURL();
            }
            catch(NoValueException l_nve)
            {
               // not an error
            }

            // Server, database and port are asked only for a NeedsJDBCURL database that has no URL
            // yet. The URL question after this still comes up for every NeedsJDBCURL database.
            if ( (p_database instanceof NeedsJDBCURL) && // If we don't have the jdbc url set
                 ((l_jdbcURL == null) || (l_jdbcURL.equals("")))
                )
            {
                askServerName(p_database,p_ifNotConfirmed);
                askDatabaseName(p_database,p_ifNotConfirmed);
                askServerPort(p_database,p_ifNotConfirmed);
            }
        }

        if (p_database instanceof NeedsJDBCURL)
        {
            askJDBCURL(p_database,p_ifNotConfirmed);
        }
        askUsername(p_database,p_ifNotConfirmed);
        askPassword(p_database,p_ifNotConfirmed);
        if (p_database instanceof NeedsDatabaseOwnerInfo)
        {
            askOwnerUsername(p_database,p_ifNotConfirmed);
            askOwnerPassword(p_database,p_ifNotConfirmed);
        }

        // The driver must be on the class path before tryConnect, or the connect would fail for a
        // reason the user cannot fix by re-entering details.
        m_loaderUtil.ensureJDBCDriverInPath(p_database); // Make sure we can load the driver
        p_database.tryConnect(); // Make sure the connection is good
    }

    /**
    * <p>
    * Asks the user for all the connection questions for this database
    * and checks that the connection information is good.  If the connection
    * information enterered was incorrect ask again.
    */
    private static void askConnectionQuestions(DatabaseInfo p_database, boolean p_ifNotConfirmed)
    throws IOException, InstallModelException, BridelinException
    {
        try
        {
            askConnectionQuestionsOneTime(p_database,p_ifNotConfirmed);
        }
        catch (CanNotConnectException l_cnce) // We got an invalid JDBC Connection, ask again
        {
            CanNotConnectException l_lastException = l_cnce;
            while (l_lastException != null) // until we get a valid connection
            {
                InstallerUtil.println("CANNOT_CREATE_DB_CONNECTION");
                InstallerUtil.println("SEE_LOG_FOR_DETAILS",InstallerUtil.getLogFile());
                InstallerUtil.logln(l_lastException.getStackTraceAsString());
                Question l_question = new Question("ENTER_CONNECTION_PARAMS_AGAIN_YN");
                if (l_question.askOneTwo("YES_NO").equals("1")) // Ask the user yes or no
                {
                    try
                    {
                        // Passing false forces every question to be asked again, rather than
                        // keeping the bad stored answers.
                        askConnectionQuestionsOneTime(p_database,false); // it's false because we want to ask the questions again
                        l_lastException = null;
                    }
                    catch (CanNotConnectException l_cnce2)
                    {  // We didn't get a legal connection, so ask again.
                        l_lastException = l_cnce2;
                    }
                }
                else // user doesn't want to try again
                {
                    throw l_lastException;
                }
            }
        }
    }

    /**
    * <p>Asks the user for all the database setup information.
    * This throws an IOException if there are problems getting user input.
    * The first time through the first parameter <tt>p_ifNotConfirmed</tt>
    * should probably be false.  The second time it should probably be true.
    * @param p_ifNotConfirmed true if these are new connection strings and the user should enter the new ones
    * @param p_askmorequestions true if we should ask the additional filegroup/tablespace questions.
    * @see #askBridelinSchemaQuestions
    */
    private static void askFilesystemSchemaQuestions(DocstoreInfo p_docstore, boolean p_ifNotConfirmed, boolean p_askmorequestions)
    throws IOException, InstallModelException, BridelinException
    {
        askConnectionQuestions(p_docstore,p_ifNotConfirmed);
        if (p_askmorequestions)
        {
            if (p_docstore instanceof NeedsStandardFilegroups)
            {
                askTableFilegroup(p_docstore,p_ifNotConfirmed);
                askIndexFilegroup(p_docstore,p_ifNotConfirmed);
            }
            // MSSQL-style BLOB filegroups and Oracle-style BLOB tablespaces are checked separately
            // from the standard ones, because a docstore may implement any mix of the interfaces.
            if (p_docstore instanceof NeedsBLOBFilegroups)
            {
                askBLOBFilegroup(p_docstore,p_ifNotConfirmed);
                askBLOBIndexFilegroup(p_docstore,p_ifNotConfirmed);
            }


            if (p_docstore instanceof NeedsStandardTablespaces)
            {
                askTableTablespace(p_docstore,p_ifNotConfirmed);
                askIndexTablespace(p_docstore,p_ifNotConfirmed);
            }
            if (p_docstore instanceof NeedsBLOBTablespace)
            {
                askBLOBTablespace(p_docstore,p_ifNotConfirmed);
            }
        }


        writePropertiesFile();
    }

    /**
    * Ask the user what they're doing today, anyway?
    */
    private static int whatAreWeDoing()
    throws IOException, BridelinException
    {
        boolean l_showFullListOfOptions = false;

        try
        {
            GlobalSchemaInfo l_globalSchemaInfo = m_model.getGlobalSchema();

            try
            {
                // Confirms the stored global schema connection and rewrites the properties file
                // before the menu is shown. A NotReadyException from getGlobalSchema skips this on
                // a first install.
                askBridelinSchemaQuestions(true, false, true); // we know this is the same bridelin schema we used last time, so ask for it only if we haven't before.  Don't ask about filegroups.
            }
            catch (BridelinException l_xe)
            { /* We couldn't connect to the server */
                InstallerUtil.logln(l_xe.getStackTraceAsString());
                InstallerUtil.println("SOMETHING_NOT_CORRECT_ASKING_AGAIN",InstallerUtil.getLogFile());
                askBridelinSchemaQuestions(false, false, true); // we got an invalid jdbc connection, let the user enter a new one
            }
            writePropertiesFile(); // correct the bridelin.properties file.

            // If the global schema has been created we can show the full options list.
            DatabaseInfoImpl l_globalSchemaInfoImpl = (DatabaseInfoImpl) l_globalSchemaInfo;
            if (l_globalSchemaInfoImpl.isInstalled())
            {
                l_showFullListOfOptions = true;
            }
        }
        catch (NotReadyException l_nre)
        {
            // No biggie, we haven't set up the global schema yet.
        }

        int l_doing = 0; // initialize to avoid an error

        InstallerUtil.println();
        InstallerUtil.println("INSTALLATION_OPTIONS");

        InstallerUtil.print("  ");
        InstallerUtil.println("FULL_INSTALL");

        if (l_showFullListOfOptions)
        {
            InstallerUtil.print("  ");
            InstallerUtil.println("INSTALL_ADDITIONAL_DOC_STORE");

            InstallerUtil.print("  ");
            InstallerUtil.println("UPGRADE");

            InstallerUtil.print("  ");
            InstallerUtil.println("DROP_OLD_OBJECTS");

            InstallerUtil.print("  ");
            InstallerUtil.println("ENTER_LICENSE_KEY_OPTION");

            if (m_bShowConfigureTomcatOption)
            {
                InstallerUtil.print("  ");
                InstallerUtil.println("SETUP_APP_SERVER_SCRIPTS");
            }

            InstallerUtil.print("  ");
            InstallerUtil.println("BUILD_EAR_FILE");

            InstallerUtil.print("  ");
            InstallerUtil.println("SET_GLOBAL_SCHEMA_PASSWORD");

            InstallerUtil.print("  ");
            // Portlets are shown by default. If reading the Web UI parameter fails, this falls
            // back to whether webview is installed.
            boolean l_showPortlets = true;
            try
            {
                l_showPortlets = ((InstallModelImpl)m_model).isWebUIParameterOn();
            }
            catch (InstallModelException l_ime)
            {
                // Oops, parameter not installed.  Check if the web client is installed anyway.
                l_showPortlets = InstallerUtil.isWebviewInstalled();
            }

            // The indent printed just before this is shared: when portlets are hidden it becomes
            // the indent for the optional-features line.
            if (l_showPortlets) // Only show if portlets installed
            {
                InstallerUtil.println("BUILD_PORTLETS_SEPERATELY");

                InstallerUtil.print("  ");
            }
            InstallerUtil.println("ENABLE_OPTIONAL_FEATURES");
        }

        InstallerUtil.print("  ");
        InstallerUtil.println("EXIT");
        boolean l_found = false;
        while (!l_found && !m_reader.isClosed())
        {
            // An empty answer means 0 (EXIT), as the "[0]" prompt shows.
            InstallerUtil.print("[0]: ");
            try
            {
                String l_answer = InstallerUtil.trimString(m_reader.readLine());
                InstallerUtil.logResponse(l_answer, false);

                if (l_answer.equals(""))
                {
                    l_doing = 0;
                }
                else
                {
                    // Non-numeric input raises NumberFormatException, which is reported as an
                    // invalid choice below.
                    l_doing = new Integer(l_answer).intValue();
                }

                if (!l_showFullListOfOptions)
                {
                    if ((l_doing != FULL_INSTALL) && (l_doing != EXIT))
                    { // user can only do a full install
                        InstallerUtil.println("INVALID_CHOICE");
                    }
                    else
                    {// found a valid choice
                        l_found = true;
                    }
                }
                else
                {
                    // SETUP_TOMCAT is rejected when the Tomcat option was hidden, even though it
                    // lies inside the displayed range.
                    if (
                        ( (l_doing >= 0) &&
                          (l_doing <= LAST_DISPLAYED_OPTION) ||
                           (l_doing == FIX_CASELESS_PATHS) ||
                           (l_doing == FIX_NULL_BLOBS) ||
                           (l_doing == ADD_CONSTRAINTS) ||
                           (l_doing == DROP_CONSTRAINTS) ||
                           (l_doing == RESET_DIRECTORY_SIZES) ||
                           (l_doing == FIX_WORKFLOW_NAMING)
                        ) && ((l_doing != SETUP_TOMCAT) || m_bShowConfigureTomcatOption)
                      )
                    {
                        l_found = true;
                    }
                    else
                    {
                        InstallerUtil.println("INVALID_CHOICE");
                    }
                }
            }
            catch (NumberFormatException e)
            {
                InstallerUtil.println("INVALID_CHOICE");
            }
        }
        return l_doing;
    }

    /**
    * Ask the user which bridelin_?.properties file to use.
    */
    private static String whichBridelinInstall()
    throws IOException
    {
        if (m_whichBridelinInstall != null)
        {
            return m_whichBridelinInstall;
        }

        String l_bridelinHome = m_model.getBundledServer().getBridelinHome().getAbsolutePath();
        if (l_bridelinHome.equals(""))
        {
            InstallerUtil.println("BRIDELIN_HOME_NOT_SET");
            System.exit(1);
        }
        File l_dir = new File(l_bridelinHome);
        // list() returns null when the directory cannot be read, which would fail in the loop
        // below.
        String[] l_children = l_dir.list();
        Vector l_installs = new Vector();
        for (int i=0; i<l_children.length; i++)
        {
            if (l_children[i].equals("bridelin.properties"))
            {
                l_installs.addElement("default");
            }
            else if (l_children[i].startsWith("bridelin_") && l_children[i].endsWith(".properties"))
            {
                // strip the "bridelin_" prefix and ".properties" suffix
                l_installs.addElement(l_children[i].substring(
                    9,
                    l_children[i].length() - 11
                ));
            }
        }
        if (l_installs.size() == 0)
        { // they probably haven't installed yet, write default file at the end
            m_whichBridelinInstall = "default";
        }
        else if (l_installs.size() == 1)
        { // just load the one
            m_whichBridelinInstall = (String)l_installs.elementAt(0);
        }
        else
        { // we need to ask which
            InstallerUtil.println();
            InstallerUtil.println("CHOOSE_GLOBAL_SCHEMA_INSTALLATION");
            for (int i=0; i<l_installs.size(); i++)
            {
                InstallerUtil.print("  ");
                InstallerUtil.print(Integer.toString(i+1));
                InstallerUtil.print(" - ");
                InstallerUtil.println((String)l_installs.elementAt(i));
            }
            // Choices are 1-based and an empty answer picks 1. Out-of-range numbers raise
            // ArrayIndexOutOfBoundsException from elementAt and ask again.
            InstallerUtil.print("[1]: ");
            boolean l_found = false;
            while (!l_found)
            {
                try
                {
                    String l_answer = InstallerUtil.trimString(m_reader.readLine());
                    int l_input;
                    if (l_answer.equals(""))
                    {
                        l_input = 1;
                    }
                    else
                    {
                        l_input = new Integer(l_answer).intValue();
                    }
                    m_whichBridelinInstall = (String)l_installs.elementAt(l_input-1);
                    l_found = true;
                }
                catch (ArrayIndexOutOfBoundsException l_aobe){} // might be thrown by vector
                catch (java.io.IOException l_ioe){}
                catch (NumberFormatException l_nfe){}

                if (!l_found)
                {
                    InstallerUtil.println("INVALID_CHOICE");
                }
            }
        }
        return m_whichBridelinInstall;
    }

    /**
    * Ask the user which database type to use.
    */
    private static int whichDatabaseType(String p_message, boolean p_allDatabases) {

        int l_return = -1;

        int[] l_databases = { 0, 1, 2};
        if (!p_allDatabases)
        {
          l_databases = new int[] { 1, 2};
        }

        InstallerUtil.println();
        InstallerUtil.println(p_message);
        for (int i=0; i<l_databases.length; i++)
        {
            InstallerUtil.print("  ");
            InstallerUtil.print(Integer.toString(i+1));
            InstallerUtil.print(" - ");
            InstallerUtil.println(InstallerUtil.getDatabaseTypeDisplayName(l_databases[i]));
        }
        InstallerUtil.print("[1]: ");
        boolean l_found = false;
        while (!l_found)
        {
            try
            {
                String l_answer = InstallerUtil.trimString(m_reader.readLine());
                int l_input;
                if (l_answer.equals(""))
                {
                    l_input = 1;
                }
                else
                {
                    l_input = new Integer(l_answer).intValue();
                }
                InstallerUtil.logResponse(Integer.toString(l_input), false);

                l_return = l_input-1;
                // Out-of-range input leaves l_found false. The array lookup after the loop runs
                // only once l_return is inside the bounds.
                l_found = (l_return >= 0) && (l_return < l_databases.length);
            }
            catch (ArrayIndexOutOfBoundsException l_aobe){}
            catch (java.io.IOException l_ioe){}
            catch (NumberFormatException l_nfe){}

            if (!l_found)
            {
                InstallerUtil.println("INVALID_CHOICE");
            }
        }

        return l_databases[l_return];
    }

    /**
    * Does a full installation of the global schema and document store
    */
    private static void doFullInstall()
    throws IOException, InstallModelException, BridelinException
    {
        InstallerUtil.println();
        InstallerUtil.println();
        InstallerUtil.println("INSTALL_GLOBAL_SCHEMA");

        InstallerUtil.println();
        InstallerUtil.println();
        // false means a stored valid key is reused. true means the key must be valid to install,
        // not only to run.
        askLicensingQuestions(false, true); // ask the user for a licence key if there is no valid one yet
        doGlobalSchemaInstall();

        InstallerUtil.println();
        InstallerUtil.println("INSTALL_GLOBAL_SCHEMA_COMPLETE");
        InstallerUtil.println();
        InstallerUtil.println();

        writePropertiesFile();

        boolean l_bDocstoreSuccessful = false;
        InstallModelException l_docstoreException = null;
        try
        {
            InstallerUtil.println();
            InstallerUtil.println();
            InstallerUtil.println("INSTALL_DOCUMENT_STORE");

            InstallerUtil.println();
            InstallerUtil.println();
            doDocumentStoreInstall();
            l_bDocstoreSuccessful = true;
        }
        catch (InstallModelException p_ie)
        {
            InstallerUtil.println();
            InstallerUtil.println();
            InstallerUtil.println("DOC_STORE_INSTALL_FAILED");
            l_bDocstoreSuccessful = false;
            l_docstoreException = p_ie;
        }

        if (m_bShowConfigureTomcatOption)
        {
            InstallerUtil.println();
            InstallerUtil.println();
            InstallerUtil.println("TOMCAT_SETUP");

            InstallerUtil.println();
            InstallerUtil.println();
            if (askToSetupTomcat())
            {
                doSetupTomcat();
            }
        }

        // Help the user out by explaining what to do next:
        if (l_bDocstoreSuccessful)
        {
            InstallerUtil.println();
            InstallerUtil.println("INSTALL_SUCCESSFUL");
        }
        else
        {
            InstallerUtil.println();
            InstallerUtil.println("INSTALL_FAILED");
            InstallerUtil.println(l_docstoreException.getMessage());
            InstallerUtil.println("SEE_LOG_FOR_DETAILS",InstallerUtil.getLogFile());
            InstallerUtil.logln(l_docstoreException.getStackTraceAsString());
            // Points the user at menu item FILES_SCHEMA (2) to retry only the document store.
            InstallerUtil.println("FIX_INSTALL_BY_PERFORMING_STEP", Integer.toString(FILES_SCHEMA));
        }

        saveLicense();
        writePropertiesFile();
    }

    /**
    * Ask the user if they want to configure tomcat.
    */
    private static boolean askToSetupTomcat()
    throws InstallModelException
    {
        InstallerUtil.println();
        InstallerUtil.println("TOMCAT_PREAMBLE");

        Question l_question = new Question("CONFIGURE_TOMCAT_YN");
        // Defaults to yes ("1").
        l_question.setDefault("1");
        try
        {
            return l_question.askOneTwo("YES_NO").equals("1");
        }
        catch (IOException l_ioe)
        {
            throw new InstallModelException("BridelinInstaller:1133", "INPUT_FAILURE",l_ioe);
        }
    }

    /**
    * Performs the steps to install the global schema.
    */
    private static void doGlobalSchemaInstall()
    throws IOException, InstallModelException, BridelinException
    {
        // Every schema question is asked here, since this is a fresh install.
        askBridelinSchemaQuestions(false, true, true); // ask everything at this point
        writePropertiesFile();

        GlobalSchemaInfo l_globalSchema = m_model.getGlobalSchema();

        InstallerUtil.println("ENSURING_DATABASE_IS_READY_TO_INSTALL");
        // Checks readiness before the virtual server question, so an unusable database fails
        // before more input is asked for.
        l_globalSchema.validateReadyToInstall();
        InstallerUtil.println("DATABASE_IS_READY_TO_INSTALL");

        askDefaultVirtualServer(l_globalSchema,true);
        try
        {
            // Refusing to install over an existing schema is reported as XM_ERROR_SCHEMA_IN_USE
            // rather than altering tables.
            l_globalSchema.install(false);
        }
        catch (AlreadyInstalledException l_aie)
        {
            InstallerUtil.println();
            InstallerUtil.println();
            InstallerUtil.println("EXIT_NO_ALTER_TABLE");
            throw new InstallModelException("BridelinInstaller:1176","XM_ERROR_SCHEMA_IN_USE");
        }
        catch (NoValueException l_nve)
        {
            throw l_nve;
        }

    }

    private static void doDocumentStoreInstall()
    throws IOException, InstallModelException, BridelinException
    {
        GlobalSchemaInfo l_globalSchema = m_model.getGlobalSchema();
        // A document store can be installed only after the global schema exists.
        if (!((DatabaseInfoImpl)l_globalSchema).isInstalled())
        {
            throw new NotReadyException("BridelinInstaller:1219", "Can not install a docuemnt store without installing a global schema first.");
        }

        DocstoreInfo l_docstore = null;
        InstallerUtil.println();

        InstallerUtil.println("XM_INSTALL_DOCUMENT_STORE_WARNING");

        // When the content system is enabled, the type list excludes type 0.
        int l_dbType = whichDatabaseType("BRIDELIN_FILE_SYSTEM_TYPE",!((DatabaseInfoImpl)l_globalSchema).isContentSystemEnabled()); // all database types unless the content system is enabled

        try
        {
            l_docstore = m_model.newDocumentStore(l_dbType);
        }
        catch (InstallerClassNotFoundException l_cnfe)
        {
            // If the docstore class cannot be loaded, this prints a message and returns without
            // throwing, so doFullInstall still reports success.
            if (!m_loaderUtil.attemptToFindAndLoadClass(l_cnfe))
            {
                InstallerUtil.println("UNABLE_TO_LOAD_DOCSTORE_CLASS");
                return;
            }
            else
            {
                l_docstore = m_model.newDocumentStore(l_dbType);
            }
        }

        askFilesystemSchemaQuestions(l_docstore,false,true); // ask everything the first time

        InstallerUtil.println("ENSURING_DATABASE_IS_READY_TO_INSTALL");
        l_docstore.validateReadyToInstall();
        InstallerUtil.println("DATABASE_IS_READY_TO_INSTALL");
        try
        {
            l_docstore.install(false);
        }
        catch (AlreadyInstalledException l_aie)
        {
            InstallerUtil.println();
            InstallerUtil.println();
            InstallerUtil.println("EXIT_NO_ALTER_TABLE");
            throw new InstallModelException("BridelinInstaller:1392","XM_ERROR_SCHEMA_IN_USE");
        }

        writePropertiesFile();
    }

    private static void doEnterLicense()
    throws IOException, InstallModelException, BridelinException
    {
        m_loaderUtil.ensureJDBCDriverInPath(m_model.getGlobalSchema());

        // Licenses can be entered only on schemas whose major version is 4 or later.
        int[] l_version = m_model.getGlobalSchema().getInstalledVersion();
        if ( (l_version[0] < 4))
        {
            throw new InstallModelException("BridelinInstaller:1570", "MUST_UPGRADE_TO_ENTER_LICENSE_KEY");
        }

        InstallerUtil.println();
        InstallerUtil.println();
        InstallerUtil.println("SETTING_LICENSE_KEY");
        // Forcing a new key, which must be valid to install; an invalid key throws instead of
        // being asked again.
        askLicensingQuestions(true, true); // Ask for a new license key, and don't let a bad license key out.
        writePropertiesFile();
        saveLicense();

        InstallerUtil.println();
        InstallerUtil.println();
        InstallerUtil.println("LICENSE_KEY_SUCCESS");
    }

    /**
     * Fixes paths stored in the wrong case in every installed document store.
     * Here we ask questions, then run the fixer.
     */
    private static void doFixCaselessPaths(boolean p_verbose)
    throws IOException, BridelinException
    {
        DocstoreInfo[] l_docstores;
        try
        {
            l_docstores = m_model.getDocumentStores();
        }
        catch (NotReadyException l_nre)
        {
            m_loaderUtil.ensureJDBCDriverInPath(m_model.getGlobalSchema());
            try
            {
                l_docstores = m_model.getDocumentStores();
            }
            catch (NotReadyException l_nre2)
            {
                throw new InstallModelException("BridelinInstaller:1173", "Can't find driver for the global schema.", l_nre2);
            }
        }

        for (int i=0; i<l_docstores.length; i++)
        {
            if (l_docstores[i].isInstalled())
            {
                InstallerUtil.println();
                InstallerUtil.println();
                InstallerUtil.println("FIXING_PATHS_DOCSTORE_FORMAT", l_docstores[i].getDocstoreName().getValue());

                askFilesystemSchemaQuestions(l_docstores[i], true, false); // Don't ask the filegroup/tablespace questions

                java.sql.Connection l_conn = null;
                try
                {
                    try
                    {
                        l_conn = ((DatabaseInfoImpl)l_docstores[i]).createConnection();
                        MssqlCleanup.fixCaselessPaths(l_conn, p_verbose);
                    }
                    finally
                    {
                        if (l_conn != null)
                        {
                            // The connection is rolled back before closing. Unless
                            // fixCaselessPaths commits itself, its changes are discarded.
                            l_conn.rollback();
                            l_conn.close();
                        }
                    }
                }
                catch (java.sql.SQLException l_sqe)
                {
                    throw new InstallModelException("BridelinInstaller:1185", l_sqe);
                }
            }
        }

        InstallerUtil.println();
        InstallerUtil.println();
        // This is a literal message, not a bundle key like the other messages.
        InstallerUtil.println("Successfully fixed paths");
    }


    /**
     * Checks if we need to upgrade the pids for the workflow tables or not.
     * @return true if we need to perform a pid upgrade.
     */
    private static boolean isWorkflowUpgradeNeeded()
    throws InstallModelException
    {
        try
        {
            GlobalSchemaInfo l_globalSchema = m_model.getGlobalSchema();

            int[] l_installedVersion = l_globalSchema.getInstalledVersion();

            if (l_installedVersion == null)
            {
                return false;
            }

            if ((l_installedVersion[0] == 7 && l_installedVersion[1] >= 2) ||
                (l_installedVersion[0] > 7))
            {
                // the installed version has to match the code version

                if (l_installedVersion[0] == HotfixVersion.getV1() && l_installedVersion[1] == HotfixVersion.getV2() && l_installedVersion[2] == HotfixVersion.getV3())
                {
                    // check if the workflow pid step was performed already
                    // and the final upgrade step has been done.

                    // If we don't find the upgrade-table assume that
                    // the upgrade is not needed.
                    if (PrincipalIdUpgrader72.existsWebuiUpgrader())
                    {
                        java.sql.Connection l_dbcon = null;
                        try
                        {
                            l_dbcon = ((DatabaseInfoImpl)l_globalSchema).createConnection();
                            if (((DatabaseInfoImpl)l_globalSchema).doesSchemaContainTable("V710_UPGRADE_RESTART") &&
                                !InstallerUtil.isStep("V710_UPGRADE_RESTART", "7_2_workflow_pids_update", l_dbcon) &&
                                InstallerUtil.isStep("V710_UPGRADE_RESTART", "G7.2.0_0", l_dbcon))
                            {
                                return true;
                            }
                            return false;
                        }
                        finally
                        {
                            if (l_dbcon != null)
                            {
                                try
                                {
                                    l_dbcon.rollback();
                                    l_dbcon.close();
                                }
                                catch (java.sql.SQLException l_se)
                                {
                                    // do nothing.
                                }
                            }

                        }
                    }

                    // no workflow upgrader available, nothing to do
                    return false;

                }

                // The upgrade would be needed but can not be executed.
                throw new InstallModelException("BridelinInstaller:1244", "Internal principal ID upgrade can not be executed due to incompatibility between installed version and code version!");

            }

            // no actual upgrade is needed, which means that changing pids
            // is not even needed.
            return false;
        }
        // catch installer exceptions
        catch (NotReadyException l_ex)
        {
            //don't do anything, means schema not installed yet.
            return false;
        }
        catch (InstallModelException l_ex)
        {
            // Rethrown as-is so the catch for general BridelinException below does not wrap it a
            // second time.
            throw l_ex;
        }
        catch (java.sql.SQLException l_ex)
        {
            throw new InstallModelException("BridelinInstaller:1307", l_ex);
        }
        // catch the other upgrader exceptions
        catch (com.bridelin.common.api.BridelinException l_ex)
        {
            throw new InstallModelException("BridelinInstaller:1309", l_ex);
        }
    }

    /**
     * Creates the class that upgrades all pids in the workflow
     * database from 7.1 to 7.2.
     */
    private static void doWorkflowUpgrade()
    throws com.bridelin.common.api.BridelinException
    {
        InstallerUtil.println();
        InstallerUtil.println("XM_WF_WORKFLOW_PRINCIPAL_ID_UPGRADING");
        PrincipalIdUpgrader72 l_migrator = new PrincipalIdUpgrader72();
        l_migrator.doUpgrade();

        InstallerUtil.println();
        InstallerUtil.println("XM_WF_WORKFLOW_PRINCIPAL_ID_UPGRADE_COMPLETE");
        InstallerUtil.println();
    }

    /**
     * Upgrade is blocked only when the principal ID upgrade is still pending and some LDAP
     * restriction parameter is set.
     */
    private static boolean needToDisableLdapRestrictions()
    throws InstallModelException
    {
        try
        {
            GlobalSchemaInfo l_globalSchema = m_model.getGlobalSchema();

            if (isPrincipalIDUpgradeComplete(l_globalSchema))
                    return false;

            if (!isLdapRestrictionsUsed(l_globalSchema))
                    return false;

            return true;
        }
        catch (com.bridelin.common.api.BridelinException l_xe)
        {
            throw new InstallModelException("BridelinInstaller:1266", l_xe);
        }
    }

    /**
     * Checks if LDAP access restrictions are used for this
     * instance, which means that they will have to
     * be turned off when principal IDs are changing in a
     * release upgrade.
     */
    private static boolean isLdapRestrictionsUsed(DatabaseInfo l_globalSchema)
    throws InstallModelException
    {
        // Determine if access restrictions are in place
        if (    isParameterValueSet(ParameterMaster.LDAP_RESTRICT_ACCESS_GROUP.getName(), l_globalSchema) ||
                isParameterValueSet(ParameterMaster.LDAP_RESTRICT_ACCESS_SUBQUERY.getName(), l_globalSchema) ||
                isParameterValueSet(ParameterMaster.LDAP_WEBUI_RESTRICT_SEARCH_GROUP.getName(), l_globalSchema) ||
                isParameterValueSet(ParameterMaster.LDAP_WEBUI_RESTRICT_SEARCH_SUBQUERY.getName(), l_globalSchema) ||
                isParameterValueSet(ParameterMaster.LDAP_WEBUI_RESTRICT_SEARCH_GROUPS_SUBQUERY.getName(), l_globalSchema) ||
                isParameterValueSet(OLD_BRIDELIN_LDAP_RESTRICT_ACCESS_SUBQUERY, l_globalSchema) ||
                isParameterValueSet(OLD_BRIDELIN_LDAP_WEBUI_RESTRICTSEARCH_SUBQUERY, l_globalSchema)
           )
        {
            return true;
        }

        return false;
    }

    /**
     * Checks if the principal ID upgrade has been completed.
     * If the installed version is older than 7.2 it has not.
     * Otherwise, if the upgrade restart table exists, the upgrade step
     * has to be recorded there.
     */
    private static boolean isPrincipalIDUpgradeComplete(DatabaseInfo l_globalSchema)
    throws InstallModelException
    {
        java.sql.Connection l_con = null;
        try
        {
            int[] l_installedVersion = l_globalSchema.getInstalledVersion();

            // Versions before 7.2, or an unknown version, always count as incomplete.
            if (l_installedVersion == null ||
                l_installedVersion[0] < 7 ||
                (l_installedVersion[0] == 7 &&
                l_installedVersion[1] < 2))
            {
                return false;
            }

            l_con = ((DatabaseInfoImpl)l_globalSchema).createConnection();

            // Check the upgrade restart table if it exists.
            if (((DatabaseInfoImpl)l_globalSchema).doesSchemaContainTable("V710_UPGRADE_RESTART"))
            {
                if (!InstallerUtil.isStep("V710_UPGRADE_RESTART", "G7.2.49_3_pupgd", l_con))
                {
                    return false;
                }
            }

            return true;

        }
        catch (SQLException l_sqe)
        {
            throw new InstallModelException("BridelinInstaller:1313", l_sqe);
        }
        catch (com.bridelin.common.api.BridelinException l_xe)
        {
            throw new InstallModelException("BridelinInstaller:1315", l_xe);
        }
        finally
        {
            if (l_con != null)
            {
                try
                {
                    l_con.rollback();
                    l_con.close();
                    l_con = null;
                }
                catch (SQLException l_sqe)
                {
                    // Throwing from finally replaces any exception or return value from the try
                    // block.
                    throw new InstallModelException("BridelinInstaller:1322", l_sqe);
                }
            }
        }
    }



    /**
     * Checks if a defined parameter with a certain name is set
     * to any non empty value.
     *
     * @param p_parameterName the name of the property to check
     * @param l_globalSchema the database that needs to be checked.
     * @return true if the parameter exists and a non empty value is set for it, otherwise false.
     */

    private static boolean isParameterValueSet(String p_parameterName, DatabaseInfo l_globalSchema)
    throws InstallModelException
    {
        java.sql.Connection l_con = null;
        java.sql.PreparedStatement l_stmt = null;
        java.sql.ResultSet l_rset = null;
        try
        {
            try
            {
                l_con = ((DatabaseInfoImpl)l_globalSchema).createConnection();

                // Only the column placeholder comes from the schema; the parameter name itself is
                // bound, not concatenated. Any row with a non-empty value is enough.
                l_stmt = l_con.prepareStatement("SELECT PARAMETER_VALUE FROM XY_SERVER_GROUP_PARAMETERS WHERE PARAMETER_NAME = " + ((DatabaseInfoImpl)l_globalSchema).getVarcharStmtParam(XY_SERVER_GROUP_PARAMETERS.PARAMETER_NAME));
                l_stmt.setString(1, p_parameterName);

                l_rset = l_stmt.executeQuery();

                String l_paramValue = null;
                while (l_rset.next())
                {
                    l_paramValue = l_rset.getString(1);
                    if (l_paramValue != null && !"".equals(l_paramValue))
                    {
                        return true;
                    }
                }
                // no non empty value found.
                return false;
           }
           finally
           {
                if (l_rset != null)
                {
                    l_rset.close();
                }

                if (l_stmt != null)
                {
                    l_stmt.close();
                }
            }

        }
        catch (SQLException l_sqe)
        {
            throw new InstallModelException("BridelinInstaller:1356", l_sqe);
        }
        catch (com.bridelin.common.api.NoValueException l_nve)
        {
            throw new InstallModelException("BridelinInstaller:1358", l_nve);
        }
        finally
        {
            if (l_con != null)
            {
                try
                {
                    l_con.rollback();
                    l_con.close();
                    l_con = null;
                }
                catch (SQLException l_sqe)
                {
                    throw new InstallModelException("BridelinInstaller:1322", l_sqe);
                }
            }
        }
    }

    /**
     * Lets the user choose which optional features to enable
     *
     * @throws IOException If there is a IO error.
     */
    private static void doEnableOptionalFeatures()
    throws IOException, BridelinException
    {
        OptionalFeaturesConfiguration l_config = new OptionalFeaturesConfiguration(m_model, m_loaderUtil);
        l_config.askQuestions(m_reader);
    }
    /**
    * Returns a context for the unauthenticated principal
    */
    private static Context getContext()
    throws BridelinException
    {
        m_loaderUtil.ensureServerCanLoad();

        BridelinCorePrincipalManager l_xyCoreInstance = PrincipalManager.getBridelinCorePrincipalManagerImpl();
        UserBase l_user = l_xyCoreInstance.getUnauthenticatedPrincipal();
        return ContextFactory.create(l_user, new Properties());
    }

    /**
    *
    * Upgrades the given schema and document store
    */

    private static void doUpgrade()
    throws IOException, InstallModelException, BridelinException
    {
       // The installed hotfixes must match before any schema is touched; a mismatch aborts the
       // upgrade.
       try
       {
          HotfixChecker.checkInstalledHotfixes();
       }
       catch (HotfixCheckException l_hfe)
       {
          InstallerUtil.println("XM_HOTFIX_VERSION_MISMATCH", new String[]{});
          throw l_hfe;
       }

        DocstoreInfo[] l_docstores = getDocumentStores();

        // report the document stores that are not set up
        DocstoreInfo[] l_uninstalledDocstoresList = getNotSetupDocumentStores();
        if (l_uninstalledDocstoresList != null)
        {
            for (DocstoreInfo l_docStore  : l_uninstalledDocstoresList)
            {
                String l_docstoreName = "NA";
                try
                {
                    if (l_docStore.getDocstoreName() != null)
                    {
                        l_docstoreName = l_docStore.getDocstoreName().getValue();
                    }
                }
                catch (NoValueException l_ex)
                {
                    InstallerUtil.println("UNDEFINED_OBSERVABLE_VALUE", new String[] {l_ex.getWhatNeedsValue().toString()});
                }

                InstallerUtil.println("DOCSTORE_NOT_INSTALLED", new String[] {l_docstoreName, l_docStore.getJDBCURL()});
            }
        }

        // Valid-to-run is enough here. A stored bad key leads to one prompt, and a bad entered key
        // throws.
        askLicensingQuestions(false, false); // Ask for a new license if there is no license or if the license was not valid to run, but do not ask again if the user entered a bad license.
        writePropertiesFile();

        if (upgradeIsNeeded())
        {
            // askIfUpgradeIsDesired asks and checks every docstore connection before anything is
            // changed.
            if (!askIfUpgradeIsDesired()) // ask the db connection questions and confirm them for every db first
            {
                InstallerUtil.println("UPGRADE_CANCELLED");
                return;
            }

            // This check is made after confirmation but before any schema change.
            if (needToDisableLdapRestrictions())
            {
                throw new InstallModelException("BridelinInstaller:1416", "XM_CAN_NOT_UPGRADE_DUE_TO_LDAP_RESTRICIONS_USED");
            }

            InstallerUtil.println();
            InstallerUtil.println();
            InstallerUtil.logln("STARTING_UPGRADE");
            InstallerUtil.println("UPGRADING_GLOBAL_SCHEMA");
            InstallerUtil.println();
            // needsUpgrade is read before upgrade() because afterwards it would be false; analysis
            // runs only if an upgrade really happened.
            boolean l_needsUpgrade = m_model.getGlobalSchema().needsUpgrade();
            m_model.getGlobalSchema().upgrade();
            InstallerUtil.println();
            InstallerUtil.println("GLOBAL_SCHEMA_UPGRADE_SUCCESS");
            if (l_needsUpgrade)
            {
                try {
                    InstallerUtil.println("ANALYZING_DB");
                    m_model.getGlobalSchema().analyzeDatabase();
                    InstallerUtil.println("ANALYSIS_COMPLETE");
                } catch (InstallModelException l_ime)
                {
                    // Don't throw exception up to prevent crashing the upgrade for an analysis error.
                    InstallerUtil.println("ANALYSIS_FAILED", l_ime.getMessage());
                    l_ime.printStackTrace();
                }
            } //Done running analysis

            for (int i=0; i<l_docstores.length; i++)
            {
                if (l_docstores[i].isInstalled())
                {

                    InstallerUtil.println();
                    InstallerUtil.println();
                    InstallerUtil.println("UPGRADING_DOC_STORE", l_docstores[i].getDocstoreName().getValue());
                    InstallerUtil.println();
                    // Read before the upgrade, for the same reason as for the global schema.
                    l_needsUpgrade = l_docstores[i].needsUpgrade();
                    askFilesystemSchemaQuestions(l_docstores[i],true,true);
                    try
                    {
                        l_docstores[i].upgrade();
                    }
                    catch (NoValueException l_nve)
                    { // something has an invalid value
                        InstallerUtil.logln(l_nve.getStackTraceAsString());
                        InstallerUtil.println("SOMETHING_NOT_CORRECT_ASKING_AGAIN",InstallerUtil.getLogFile());
                        askFilesystemSchemaQuestions(l_docstores[i],false,true); // ask again, even if we thought you already knew
                        l_docstores[i].upgrade();
                    }
                    InstallerUtil.println();
                    InstallerUtil.println("DOC_STORE_UPGRADE_SUCCESS",l_docstores[i].getDocstoreName().getValue());
                    if (l_needsUpgrade)
                    {
                        try {
                            InstallerUtil.println("ANALYZING_DB");
                            l_docstores[i].analyzeDatabase();
                            InstallerUtil.println("ANALYSIS_COMPLETE");
                        } catch (InstallModelException l_ime)
                        {
                            // Don't throw exception up to prevent crashing the upgrade for an analysis error.
                            InstallerUtil.println("ANALYSIS_FAILED", l_ime.getMessage());
                            l_ime.printStackTrace();
                        }
                    }
                }
            }
            // The pid fixes run after every schema upgrade, because they check for restart steps
            // written by the upgrade.
            if (isWorkflowUpgradeNeeded())
            {
                doWorkflowUpgrade();
            }
            if (isInternalPrincipalIDsFixNeeded())
            {
                doInternalPrincipalIDsFix();
            }


            // Okay, we just upgraded, lets make sure we make a good report of that
            writePropertiesFile();
        }
        else
        {
            // We don't have any global schema or document stores to upgrade.  Perhaps there is nothing to upgrade, or we need to perform the internal workflow upgrade.
            // Must check both workflow and internal pids.
            boolean l_upgraded = false;
            if (isWorkflowUpgradeNeeded())
            {
                doWorkflowUpgrade();
                l_upgraded = true;
            }
            if (isInternalPrincipalIDsFixNeeded())
            {
                doInternalPrincipalIDsFix();
                l_upgraded = true;
            }

            if (!l_upgraded)
            {
                InstallerUtil.println("NO_UPGRADE_NEEDED_FORMAT", HotfixVersion.getReleaseVersion());
            }
        }
    }

    /**
     * Runs FixInternalPrincipalIDs on each docstore not already marked with 7_2_internal_id_fix,
     * committing the marker per docstore. The global marker is set only after every docstore is
     * done, so a failure lets the next run resume.
     */
    private static void doInternalPrincipalIDsFix()
    throws InstallModelException
    {
        try
        {
            InstallerUtil.println();
            InstallerUtil.println("XM_INTERNAL_PRINCIPAL_ID_FIXING");
            DocstoreInfo[] l_docstores = m_model.getDocumentStores();

            Context l_context = null;
            try
            {
                l_context = AdminUtil.getContextForAdmin("BridelinInstaller:doInternalPrincipalIDsFix()");

                for (DocstoreInfo l_docstore : l_docstores)
                {
                    java.sql.Connection l_docstoreConn = null;
                    try
                    {
                        l_docstoreConn = ((DatabaseInfoImpl)l_docstore).createConnection();
                        if (!InstallerUtil.isStep("V710_UPGRADE_RESTART", "7_2_internal_id_fix", l_docstoreConn))
                        {
                            String l_docstoreID = DocumentStore.findDocumentStoreByDisplayName(l_docstore.getDocstoreName().getValue()).getName();
                            FixInternalPrincipalIDs l_fix = new FixInternalPrincipalIDs(l_docstoreID, false, l_context);
                            l_fix.fixInternalPrincipalIDs();
                            InstallerUtil.setStep("V710_UPGRADE_RESTART", "7_2_internal_id_fix", l_docstoreConn);

                            // Commit and close, then null the connection so the finally block does
                            // not roll back or close it again.
                            l_docstoreConn.commit();
                            l_docstoreConn.close();
                            l_docstoreConn = null;
                        }
                    }
                    finally
                    {
                        if (l_docstoreConn != null)
                        {
                            l_docstoreConn.rollback();
                            l_docstoreConn.close();
                        }
                    }
                }
                // The admin context is committed once after all docstores; a failure rolls it back
                // in finally.
                l_context.commitContext();
                l_context = null;
            }
            finally
            {
                if (l_context != null)
                {
                    l_context.rollbackContext();
                    l_context = null;
                }
            }

            java.sql.Connection l_globalConn = null;
            try
            {
                l_globalConn = ((DatabaseInfoImpl)m_model.getGlobalSchema()).createConnection();
                InstallerUtil.setStep("V710_UPGRADE_RESTART", "7_2_internal_id_fix", l_globalConn);
                l_globalConn.commit();
                l_globalConn.close();
                l_globalConn = null;
            }
            finally
            {
                if (l_globalConn != null)
                {
                    l_globalConn.rollback();
                    l_globalConn.close();
                    l_globalConn = null;
                }
            }
            InstallerUtil.println();
            InstallerUtil.println("XM_INTERNAL_PRINCIPAL_ID_FIX_COMPLETE");
            InstallerUtil.println();
        }
        catch (Exception e)
        {
            // Every failure, checked or not, is wrapped with one location code.
            throw new InstallModelException("BridelinInstaller:1377", e);
        }
    }

    /**
    * Checks that all the version infomration on tables is the same as the version information
    * of the code.
    * @return true if the version information checks out and false if it doesn't
    */
    private static boolean versionsMatch(boolean p_checkPostSteps, java.sql.Connection p_conn)
    throws IOException, BridelinException
    {
        try
        {
            try
            {
                InstallableModuleRegistry.versionCheck(HotfixVersion.getV1(), HotfixVersion.getV2(), HotfixVersion.getV3(), p_checkPostSteps, p_conn);
            }
            finally{
                if (p_conn != null){p_conn.rollback(); p_conn.close();}
            }
            return true;
        }
        catch (InstalledVersionException l_version)
        {
            return false;
        }
        catch (java.sql.SQLException l_sqe)
        {
            throw new InstallModelException("BridelinInstaller:1354", l_sqe);
        }
    }

    /**
    * Removes old objects
    */
    private static void doDropOld()
    throws IOException, BridelinException
    {
        InstallerUtil.println();
        InstallerUtil.println();
        InstallerUtil.println("DROP_OLD_OBJECTS_GLOBAL_SCHEMA");
        m_loaderUtil.ensureJDBCDriverInPath(m_model.getGlobalSchema());

        InstallerUtil.println();
        InstallerUtil.println();

        java.sql.Connection l_dbcon = null;

        try
        {
            l_dbcon = ((DatabaseInfoImpl)m_model.getGlobalSchema()).createConnection();

            // The connection passed in is closed by versionsMatch; the rollback and close in
            // finally then act on a closed connection, and their SQLException is ignored.
            if (versionsMatch(false, l_dbcon))
            {
                m_model.getGlobalSchema().dropOldObjects();
                InstallerUtil.println( "DROP_OLD_OBJECTS_GLOBAL_SCHEMA_SUCCESS");
            }
            else
            {
                InstallerUtil.println( "DROPPING_GLOBAL_OBJECTS_VERSIONS_ERROR");
            }
        } finally
        {
            if (l_dbcon != null)
              try{ l_dbcon.rollback(); l_dbcon.close(); }
              catch (java.sql.SQLException l_se){ }
        }

        InstallerUtil.println();
        DocstoreInfo[] l_docstores = getDocumentStores();
        for (int i=0; i<l_docstores.length; i++)
        {
            if (l_docstores[i].isInstalled())
            {
                InstallerUtil.println();
                InstallerUtil.println();
                try
                {
                    InstallerUtil.println( "DROP_OLD_OBJECT_FROM_DOC_STORE", l_docstores[i].getDocstoreName().getValue());
                }
                catch (NoValueException l_nve)
                {
                    InstallerUtil.println( "DROP_OLD_OBJECT_FROM_DOC_STORE", l_docstores[i].getJDBCURL());
                }
                // The docstore must be connected before its connection is created; filegroup
                // questions are skipped because nothing is created.
                askFilesystemSchemaQuestions(l_docstores[i],true,false); // ask questions, don't ask for filegroups because we're dropping

                try
                {
                    l_dbcon = ((DatabaseInfoImpl)l_docstores[i]).createConnection();
                    if (versionsMatch(false, l_dbcon))
                    {
                        InstallerUtil.println();
                        l_docstores[i].dropOldObjects();
                        InstallerUtil.println( "DROP_OLD_OBJECT_FROM_DOC_STORE_SUCCESS",l_docstores[i].getDocstoreName().getValue());
                    }
                    else
                    {
                        InstallerUtil.println();
                        InstallerUtil.println( "DROPPING_DOCSTORE_OBJECTS_VERSIONS_ERROR",l_docstores[i].getDocstoreName().getValue());
                        InstallerUtil.println();
                    }
                } finally
                {
                    if (l_dbcon != null)
                      try{ l_dbcon.rollback(); l_dbcon.close(); }
                      catch (java.sql.SQLException l_se){ }
                }


            }
        }

        writePropertiesFile();
    }

    /**
    * Configures Tomcat
    */
    private static void doSetupTomcat()
    throws BridelinException, IOException
    {
        m_loaderUtil.ensureJDBCDriverInPath(m_model.getGlobalSchema());

        InstallerUtil.println();
        InstallerUtil.println();
        java.sql.Connection l_dbcon = null;

        try
        {
            l_dbcon = ((DatabaseInfoImpl)m_model.getGlobalSchema()).createConnection();

            // true means post-upgrade steps are included in the check, so Tomcat is configured
            // only on a fully finished upgrade.
            if (!versionsMatch(true, l_dbcon)) // doing post-steps for the global schema
            {
                InstallerUtil.println("CONFIGURE_TOMCAT_VERSIONS_ERROR");
                InstallerUtil.println();
                InstallerUtil.println();
                return;
            }
        } finally
        {
            if (l_dbcon != null)
              try{ l_dbcon.rollback(); l_dbcon.close(); }
              catch (java.sql.SQLException l_se){ }
        }

        TomcatConfiguration l_config = new TomcatConfiguration(m_model.getBundledServer());
        if (l_config.askQuestions(m_reader))
        { // user wants us to write these changes and confirmed
            // The properties file is written before the server is configured, so the answers are
            // kept even if configuring fails.
            writePropertiesFile(); // write out the changes to bridelin.properties in case we can't configure tomcat, we'll ask again
            m_model.configureBundledServer(); // reconfigure things
        }
        else
        {
            ((InstallModelImpl)m_model).discardBundledServerChanges();
            // On cancel, the in-memory changes are dropped and the file is read again, bringing
            // the model back to its saved state.
            readInPropertiesFile(); // just to be save, read in everything again
        }
    }

    /**
    * Fills in the utility script templates and writes them to the utils directory
    */
    private static void doSetupApiRun()
    {
        File l_bridelinHome = m_model.getBundledServer().getBridelinHome();
        File l_templateDir = new File(l_bridelinHome,InstallerUtil.getWfsBaseDir()+"/utils/.template");
        File l_targetDir;

        if (l_templateDir.exists())
        {
            Properties l_props = new Properties();
            l_props.setProperty("Bridelin.Home", l_bridelinHome.getAbsolutePath());
            l_props.setProperty("Java.Home", m_model.getBundledServer().getJDKHome().getValueOrDefault());

            // "/.." refers to the parent, the utils directory itself.
            l_targetDir = new File(l_templateDir,"/..");

            if (!l_targetDir.exists() || !l_targetDir.canWrite())
            {
                InstallerUtil.println("ERROR_COPYING_FILE",l_templateDir.getAbsolutePath());
            }
            else
            {
                File[] l_files = l_templateDir.listFiles();
                for (int j=0; j<l_files.length;j++)
                {
                    try
                    {
                        InstallerUtil.updateConfig(new TextFile(l_files[j].getParent(),l_files[j].getName(),"755"),l_targetDir,l_props);
                    }
                    catch (IOException l_ioe)
                    {
                        InstallerUtil.println("ERROR", l_ioe.getMessage());
                    }
                }
            }
        }
    }

    /**
    * Copies the default struts.properties and struts.xml files if they don't exist already
    */
    private static void doSetDefaultWebviewFiles()
    throws IOException
    {
        File l_bridelinHome = m_model.getBundledServer().getBridelinHome();
        File l_wwProps = new File(l_bridelinHome, "/custom/classes/struts.properties");
        if (!l_wwProps.exists())
        {
            TextFile l_defaultWWProps = new TextFile(l_bridelinHome,"/custom/classes/.default/struts.properties");
            if (l_defaultWWProps.exists())
            {
                l_defaultWWProps.copyTo(l_wwProps);
            }
        }
        File l_xworks = new File(l_bridelinHome,"/custom/classes/struts.xml");
        if (!l_xworks.exists())
        {
            TextFile l_defaultXWorks = new TextFile(l_bridelinHome,"/custom/classes/.default/struts.xml");
            if (l_defaultXWorks.exists())
            {
                l_defaultXWorks.copyTo(l_xworks);
            }
        }
    }

    /**
    * Coppies the default portlet properties file to the users classes directory
    */
    private static void doSetDefaultPortletProps()
    throws IOException
    {
        File l_bridelinHome = m_model.getBundledServer().getBridelinHome();
        File l_portletProps = new File(l_bridelinHome, "/custom/classes/BridelinPortlet.properties");
        if (!l_portletProps.exists())
        {
            TextFile l_defaultPortletProps = new TextFile(l_bridelinHome,"/custom/classes/.default/BridelinPortlet.properties");
            if (l_defaultPortletProps.exists())
            {
                l_defaultPortletProps.copyTo(l_portletProps);
            }
        }
    }

    /**
    * Runs the J2EE configuration wizard.
    */
    private static void doCreateEARFile()
    throws IOException, BridelinException
    {
        writePropertiesFile();
        J2EEConfigurationSubmenu l_menu = new J2EEConfigurationSubmenu(m_model.getJ2EEServer(), m_model.getAdminServerInfo(), m_model);

        l_menu.doMenu(m_reader);
    }

    /**
    * Allows the admin to change the global schema password
    */
    private static boolean doSetGlobalSchemaPassword()
    throws IOException, BridelinException
    {
        InstallerUtil.println("GLOBAL_SCHEMA_PASSWORD_CHANGE_ATTEMPT");
        askPassword(m_model.getGlobalSchema(),false); // Ask for the global schema password
        InstallerUtil.println("GLOBAL_SCHEMA_PASSWORD_CHANGE_SUCCESS");
        writePropertiesFile(); // The password has been proccessed, so write out the paraeters file

        return true;
    }

    /** Asks the user if it's okay to upgrade their installation, by telling them
    * which systems will be upgraded, and what version they currently have.
    */
    private static boolean askIfUpgradeIsDesired()
    throws BridelinException, IOException
    {

        DatabaseInfoImpl l_globalSchema = (DatabaseInfoImpl) m_model.getGlobalSchema();

        // Assumes an installed version of at least three parts. A null version would fail here.
        int[] l_version = l_globalSchema.getInstalledVersion();
        String l_versionString = l_version[0]+"."+l_version[1]+"."+l_version[2];
        DatabaseInfo[] l_docstores = m_model.getDocumentStores();
        for (int i=0; i<l_docstores.length; i++)
        {
            if (((DatabaseInfoImpl) l_docstores[i]).isInstalled())
            {
                askConnectionQuestions(l_docstores[i],true); // asks for the connection information we might still need
                java.sql.Connection l_conn = null;
                try
                {
                    try
                    {
                        l_conn = ((DatabaseInfoImpl) l_docstores[i]).createNonPrivilegedConnection();
                        ((DocstoreSchemaInfoInternal) l_docstores[i]).confirmDocstoreIsNotUsingGlobalSchema(l_conn);
                    }
                    finally
                    {
                        if (l_conn != null){l_conn.rollback(); l_conn.close();}
                    }
                }
                catch (java.sql.SQLException l_exSQL)
                {
                    throw new InstallModelException("BridelinInstaller:1553", l_exSQL);
                }
            }

        }

        InstallerUtil.println();
        InstallerUtil.println();
        InstallerUtil.println();
        InstallerUtil.println("UPGRADE_DESCRIPTION");
        InstallerUtil.println("GLOBAL_SCHEMA_FOR_UPGRADE_FORMAT", new String[]{l_globalSchema.getJDBCURL(),l_globalSchema.getUsername().getValue(),l_versionString,HotfixVersion.getReleaseVersion()});

        for (int i=0; i<l_docstores.length; i++)
        {
            if (((DatabaseInfoImpl) l_docstores[i]).isInstalled())
            {
                l_version = l_docstores[i].getInstalledVersion();
                l_versionString = l_version[0]+"."+l_version[1]+"."+l_version[2];
                InstallerUtil.println("DOCSTORE_FOR_UPGRADE_FORMAT", new String[]{l_docstores[i].getJDBCURL(),l_docstores[i].getUsername().getValue(),l_versionString,HotfixVersion.getReleaseVersion()});
            }
        }

        Question l_question;
        if (l_globalSchema.isContentSystemEnabled())
        {
            l_question = new Question("UPGRADE_CONFIRMATION_QUESTION_CS_ENABLED");
        }
        else
        {
            l_question = new Question("UPGRADE_CONFIRMATION_QUESTION");
        }
        l_question.setDefault("2");
        return (l_question.askOneTwo("YES_NO").equals("1"));
    }

    /**
    * Returns true if the schema needs an upgrade or any datastore needs an upgrade
    */
    public static boolean upgradeIsNeeded() throws BridelinException,IOException
    {
        if (m_model.getGlobalSchema().needsUpgrade())
        {
            return true;
        }

        // we need to check all schemas
        DocstoreInfo[] l_docstores = m_model.getDocumentStores();
        for (int i=0; i<l_docstores.length; i++)
        {
            if (l_docstores[i].isInstalled())
            {
                askConnectionQuestions(l_docstores[i],true); // asks for the connection information we might still need
                if (l_docstores[i].needsUpgrade())
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * This method repairs all blobs that have NULL in the database for the digest column.
     * @throws BridelinException
     */
    private static void doFixBlobsWithNullDigest() throws BridelinException
    {
        DocstoreInfo[] l_docInfo = m_model.getDocumentStores();

        Context l_context = null;

        try
        {
            l_context = getContext();

            for (int i=0; i<l_docInfo.length; i++)
            {
                if (l_docInfo[i].isInstalled())
                {
                    ensureInfoSet(l_docInfo[i]);
                    // Fails here with CanNotConnectException before any connection is opened for
                    // the fix.
                    l_docInfo[i].tryConnect();

                    java.sql.Connection l_docstoreConn = null;

                    try
                    {
                        l_docstoreConn = ((DatabaseInfoImpl)l_docInfo[i]).createConnection();
                        stepFixBlobsWithNullDigest(l_context, l_docInfo[i].getDocstoreName().getValue(), l_docstoreConn);
                        l_docstoreConn.commit();
                        l_docstoreConn.close();
                        l_docstoreConn = null;
                    }
                    catch (Exception e)
                    {
                        throw new InstallModelException("doFixBlobsWithNullDigest", "", e);
                    }
                    finally
                    {
                        if (l_docstoreConn != null)
                        {
                            try
                            {
                                l_docstoreConn.rollback();
                                l_docstoreConn.close();
                            }
                            catch (Exception l_e)
                            {
                                XSSLog.logException(0, "somewhere", "Rollback failed", l_e);
                            }
                        }
                    }
                }
            }
        }
        finally
        {
            if (l_context != null)
            {
                l_context.rollbackContext();
                l_context = null;
            }
        }
    }

    /**
     * Asks only for the owner credentials; p_ifNotConfirmed=false means they are always asked.
     * Input failure is reported as a connection failure.
     */
    private static void ensureInfoSet(DatabaseInfo p_db) throws BridelinException
    {
        try
        {
            if (p_db instanceof NeedsDatabaseOwnerInfo)
            {
                askOwnerUsername(p_db,false);
                askOwnerPassword(p_db,false);
            }
        }
        catch (java.io.IOException l_ioe)
        {
            throw new CanNotConnectException("BridelinInstaller:1680",l_ioe);
        }

    }

    /**
     * After asking the user, computes the MD5 digest of the content of every stored blob
     * whose digest column is NULL and writes it into the database.
     * @param p_context the context used to look up the files
     * @param p_docstore the document store name
     * @param p_docstoreConnection the connection to the document store
     */
    private static void stepFixBlobsWithNullDigest(Context p_context, String p_docstore, java.sql.Connection p_docstoreConnection) throws Exception
    {
        java.sql.Statement l_s = p_docstoreConnection.createStatement();
        java.sql.ResultSet l_rs = l_s.executeQuery("SELECT COUNT(BLOB_ID) FROM XYF_BLOBS "
                                                   + " WHERE DIGEST IS NULL AND BLOB_STATE IS NULL AND STORAGE_STATE = 60 "
                                                   + " AND STORAGE_FILENAME IS NOT NULL ");
        if (l_rs.next()) {
            int l_count = l_rs.getInt(1);

            if (l_count > 0) {
                Question q = new Question("Do you want to fix " + l_count + " blobs with a null digest?  [1] Yes [2] No");
                q.setDefault("1");
                if (q.askOneTwo("[1] or [2] please").equals("1"))
                {
                    java.sql.PreparedStatement update = p_docstoreConnection.prepareStatement("UPDATE XYF_BLOBS SET DIGEST = ? WHERE BLOB_ID = ?");
                    // Reusing l_s closes the count result set. The join means blobs with no file
                    // version row are counted but never fixed.
                    l_rs = l_s.executeQuery("SELECT FILE_ID, XYF_BLOBS.BLOB_ID "
                                                           + " FROM XYF_BLOBS, XYF_FILE_VERSIONS "
                                                           + " WHERE DIGEST IS NULL AND BLOB_STATE IS NULL AND "
                                                           + " STORAGE_STATE = 60 AND STORAGE_FILENAME IS NOT NULL "
                                                           + " AND XYF_BLOBS.BLOB_ID = XYF_FILE_VERSIONS.BLOB_ID FOR UPDATE ");
                    while(l_rs.next())
                    {
                        int file_id = l_rs.getInt(1);
                        int blob_id = l_rs.getInt(2);
                        DirectoryEntry d = DirectoryEntry.find(p_docstore, file_id, (com.bridelin.security.ContextImpl)p_context);
                        // Entries that cannot be found or are not files are skipped, leaving the
                        // digest NULL.
                        if (d != null && d instanceof com.bridelin.fileSystem.File) {
                            java.security.MessageDigest l_digest = java.security.MessageDigest.getInstance("MD5");
                            java.security.DigestOutputStream l_digOut =
                            new java.security.DigestOutputStream(new java.io.OutputStream(){ public void write(int b) throws java.io.IOException{} } , l_digest);
                            ((com.bridelin.fileSystem.File)d).getFileContent(l_digOut);
                            update.setString(1, com.bridelin.common.api.Hex.bytesToHex(l_digest.digest()));
                            update.setInt(2, blob_id);
                            update.execute();
                        }
                    }
                }
            }
        }
    }

    /**
     * Resets directory sizes on every virtual server once the user agrees; defaults to no.
     */
    private static void doResetDirectorySizes() throws BridelinException
    {
        if (askResetDirectorySizes())
        {
            com.bridelin.fileSystem.ResetDirectorySizes l_instance = new com.bridelin.fileSystem.ResetDirectorySizes();
            com.bridelin.common.api.VirtualServer[] l_vs = com.bridelin.common.api.VirtualServer.findVirtualServers();

            for (com.bridelin.common.api.VirtualServer l_v : l_vs)
            {
                l_instance.doReset(l_v, null);
            }
        }
    }

    /**
    * Ask the user if we should reset the directory sizes.
    */
    private static boolean askResetDirectorySizes() throws BridelinException
    {
        InstallerUtil.println();
        InstallerUtil.println("XM_RESET_DIRECTORY_SIZES_PREAMBLE");

        Question l_question = new Question("XM_RESET_DIRECTORY_SIZES_YN");
        l_question.setDefault("2");
        try
        {
            return l_question.askOneTwo("YES_NO").equals("1");
        }
        catch (IOException l_ioe)
        {
            throw new InstallModelException("BridelinInstaller:1866", "INPUT_FAILURE",l_ioe);
        }
    }

    /**
     * Repairs the names of the workflow instruction files.
     */
    public static void doFixWorkflowNaming () throws BridelinException {
        m_loaderUtil.ensureServerCanLoad();
        WorkflowInstructionUpgrade l_wiu = new WorkflowInstructionUpgrade();
        l_wiu.fixNaming();
    }

    /**
    * masks the up call of <tt>m_model.getDocumentStores()</tt>
    * with some custom loops to try to get a legal value
    */
    private static DocstoreInfo[] getDocumentStores()
    throws BridelinException
    {
        DocstoreInfo[] l_docstores = null;
        while (l_docstores == null)
        {
            try
            {
                l_docstores = m_model.getDocumentStores();
            }
            catch (InstallerClassNotFoundException l_cnfe)
            {
                m_loaderUtil.attemptToFindAndLoadClass(l_cnfe);
            }
            catch (com.bridelin.common.api.NoValueException l_nve)
            {
                throw l_nve;
            }
        }

        return l_docstores;
    }



    /**
    * Gets the document stores that were not set up.
    * @return the document stores that were not set up, or null if they can't be determined
    */
    private static DocstoreInfo[] getNotSetupDocumentStores()
    throws BridelinException
    {
        DocstoreInfo[] l_uninstalledDocstores = null;
        try
        {
            if (m_model instanceof InstallModelImpl)
            {
                l_uninstalledDocstores = ((InstallModelImpl)m_model).getNotSetupDocumentStores();
            }
        }
        catch (Exception l_ex)
        {
            InstallerUtil.println("ERROR", l_ex.getMessage());
        }
        return l_uninstalledDocstores;
    }



    /**
     * Checks if we need to fix the internal pids.
     *
     * @return true if the upgrade needs to be performed, otherwise false.
     */
    private static boolean isInternalPrincipalIDsFixNeeded()
    throws InstallModelException
    {
        try
        {
            GlobalSchemaInfo l_globalSchemaInfo = m_model.getGlobalSchema();

            int[] l_version = l_globalSchemaInfo.getInstalledVersion();

            if (l_version == null)
            {
                return false;
            }

            if ( (l_version[0] == 7 && l_version[1] >= 2) ||
                 (l_version[0] > 7))
            {
                if (l_version[0] == HotfixVersion.getV1() && l_version[1] == HotfixVersion.getV2() && l_version[2] == HotfixVersion.getV3())
                {
                    // check if the internal id fix step was already performed.
                    java.sql.Connection l_dbcon = null;
                    try
                    {
                        l_dbcon = ((DatabaseInfoImpl)l_globalSchemaInfo).createConnection();
                        if (((DatabaseInfoImpl)l_globalSchemaInfo).doesSchemaContainTable("V710_UPGRADE_RESTART") &&
                            !InstallerUtil.isStep("V710_UPGRADE_RESTART", "7_2_internal_id_fix", l_dbcon) &&
                            InstallerUtil.isStep("V710_UPGRADE_RESTART", "G7.2.74_0", l_dbcon))
                        {
                            return true;
                        }
                        return false;
                    }
                    finally
                    {
                        try
                        {
                            if (l_dbcon != null)
                            {
                                l_dbcon.rollback();
                                l_dbcon.close();
                            }
                        }
                        catch (java.sql.SQLException l_se)
                        {
                            // do nothing.
                        }
                    }
                }
                throw new InstallModelException("BridelinInstaller:2154", "Internal principal ID upgrade can not be executed due to incompatibility between installed version and code version!");
            }
            return false;
        }
        catch (Exception e)
        {
            // Also wraps the mismatch exception thrown above, so that message comes out nested.
            throw new InstallModelException("BridelinInstaller:1899", e);
        }
    }

    private static SafeBufferedReader m_reader = null;
    private static InstallModel m_model;
    private static ClassLoaderUtil m_loaderUtil;
    private static boolean m_bShowConfigureTomcatOption = false;
    private static String m_whichBridelinInstall = null;

    /**
     * Menu numbers are chained from EXIT. Inserting one shifts every later number and
     * LAST_DISPLAYED_OPTION.
     */
    private static final int    EXIT                            = 0;
    private static final int    FULL_INSTALL                    = EXIT + 1;
    private static final int    FILES_SCHEMA                    = FULL_INSTALL + 1;
    private static final int    UPGRADE                         = FILES_SCHEMA + 1;
    private static final int    DROP_OLD                        = UPGRADE + 1;
    private static final int    ENTER_LICENSE                   = DROP_OLD + 1;
    private static final int    SETUP_TOMCAT                    = ENTER_LICENSE + 1;
    private static final int    CREATE_EAR                      = SETUP_TOMCAT + 1;
    private static final int    SET_GLOBAL_SCHEMA_PASSWORD      = CREATE_EAR + 1;
    private static final int    BUILD_SEPERATE_PORTLET_WAR      = SET_GLOBAL_SCHEMA_PASSWORD + 1;
    private static final int    ENABLE_OPTIONAL_FEATURES        = BUILD_SEPERATE_PORTLET_WAR + 1;

    /**
     * The range 0 to this value is what whatAreWeDoing accepts as displayed options.
     */
    private static final int    LAST_DISPLAYED_OPTION           = ENABLE_OPTIONAL_FEATURES;

    /**
     * Hidden options lie outside the displayed range and are accepted only by the explicit checks
     * in whatAreWeDoing.
     */
    private static final int    FIX_CASELESS_PATHS              = 20;
    private static final int    FIX_NULL_BLOBS                  = FIX_CASELESS_PATHS + 1; // Find and fix the blobs that are in the database with null digests.
    private static final int    RESET_DIRECTORY_SIZES           = 24;
    /**
     * 20 + 5 = 25.
     */
    private static final int    FIX_WORKFLOW_NAMING             = FIX_CASELESS_PATHS + 5;  // Hidden option to fix the workflow instruction names

//    PRIVATE HIDDEN NUMBERS
    private static final int    ADD_CONSTRAINTS                 = 99;
    private static final int    DROP_CONSTRAINTS                = ADD_CONSTRAINTS + 1;


    private static final String OLD_BRIDELIN_LDAP_WEBUI_RESTRICTSEARCH_SUBQUERY = "Bridelin.Ldap.WebuiRestrictSearchSubquery";
    private static final String OLD_BRIDELIN_LDAP_RESTRICT_ACCESS_SUBQUERY      = "Bridelin.Ldap.RestrictAccessSubquery";

    static
    {
        // Simple versioning system.
        final String l_version = "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/installer/application/BridelinInstaller.java#290 $";
        com.bridelin.common.api.ClassVersionCache.addClass(l_version);
    }
}
