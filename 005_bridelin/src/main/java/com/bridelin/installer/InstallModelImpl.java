/*
 * Keeps the installer's working state and talks to the global schema database. That state is the
 * chosen global schema, the list of document store descriptions, the progress listeners, the
 * bundled server, Java EE and admin configuration objects, and the license string.
 * setGlobalSchemaType must run first: getGlobalSchema, newDocumentStore, getDocumentStores and the
 * constraint methods all need m_globalSchema. Every getDocumentStores call reloads the document
 * store list from the global schema's XY_FILE_SYSTEMS table, using a query chosen by the schema's
 * version. The announce methods send one new event to each registered listener, in the order the
 * listeners were registered.
 */
package com.bridelin.installer;

import com.bridelin.Version;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.ObservableString;
import com.bridelin.common.api.BridelinException;
import com.bridelin.installer.engine.DocstoreInstaller;
import com.bridelin.installer.events.GenericMessageEvent;
import com.bridelin.installer.events.IndexCreatedEvent;
import com.bridelin.installer.events.PercentDoneEvent;
import com.bridelin.installer.events.ReferenceKeyCreatedEvent;
import com.bridelin.installer.events.RowInsertedEvent;
import com.bridelin.installer.events.StoredFunctionDroppedEvent;
import com.bridelin.installer.events.StoredFunctionHeaderDroppedEvent;
import com.bridelin.installer.events.TableCreatedEvent;
import com.bridelin.installer.events.TableDroppedEvent;
import com.bridelin.installer.events.UpdateEvent;
import com.bridelin.installer.util.BridelinPropertiesFile;
import com.bridelin.license.LicenseKey;
import com.bridelin.license.LicenseManager;
import com.bridelin.storageServer.api.installer.AdminServerInfo;
import com.bridelin.storageServer.api.installer.AlreadyInstalledException;
import com.bridelin.storageServer.api.installer.BundledServer;
import com.bridelin.storageServer.api.installer.DocstoreInfo;
import com.bridelin.storageServer.api.installer.GlobalSchemaInfo;
import com.bridelin.storageServer.api.installer.InstallModel;
import com.bridelin.storageServer.api.installer.InstallModelException;
import com.bridelin.storageServer.api.installer.InstallerClassNotFoundException;
import com.bridelin.storageServer.api.installer.J2EEServer;
import com.bridelin.storageServer.api.installer.NotReadyException;
import com.bridelin.storageServer.api.installer.events.ProgressListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;

/**
 *
 * This class is an implementation of InstallModel, which is the base class
 * used by the whole Bridelin install system.
 */
public class InstallModelImpl extends InstallModel {

    /** Get the license key.  Can be used to indicate whether or not a license key exists.
     * If the key is not entered, the getValue method will return null.
     */
    public ObservableString getLicense()
    {
        // Returns the same ObservableString instance on every call, so a value set by the caller
        // is the one saveLicense later reads and writes.
        return m_license;
    }


    public GlobalSchemaInfo setGlobalSchemaType(int p_type) throws BridelinException
    {
        GlobalSchemaInfo l_info;

        // The handler class for the type is loaded before any object is built, so a missing
        // handler fails with InstallerClassNotFoundException. An unknown code such as 7 passes
        // this check and reaches the final else below.
        ensureDatabaseSupportLoaded(p_type);

        if (p_type == 0)
        {
            l_info = new PostgresGlobalSchemaInfoImpl(this);
        }
        else if (p_type == 3)
        {
            l_info = new DB2GlobalSchemaInfoImpl(this);
        }
        else if (p_type == 1)
        {
            l_info = new OracleGlobalSchemaInfoImpl(this);
        }
        else if (p_type == 2)
        {
            l_info = new MSSQLGlobalSchemaInfoImpl(this);
        }
        else if (p_type == 4)
        {
            l_info = new FirebirdGlobalSchemaInfoImpl(this);
        }
        else
        {
            throw new InstallModelException("InstallModelImpl:82", "Invalid database type: " + p_type);
        }

        // compare types of global schemas IF one has already been formed
        // so multiple calls to setGlobalSchemaType(...) using the same type won't
        // throw away m_globalSchema, which is replaced with a new GlobalSchemaInfo object.
        if ((m_globalSchema == null)  || (!m_globalSchema.getClass().equals(l_info.getClass())))
        {
            // A new info object is built on every call but only kept when the type changes.
            // Calling with 0 and then 0 returns the first object with its settings intact, while
            // calling with 0 and then 1 replaces it.
            m_globalSchema = l_info;
        }

        return m_globalSchema;
    }


    public GlobalSchemaInfo getGlobalSchema() throws NotReadyException
    {
        if (m_globalSchema == null)
        {
            throw new NotReadyException("InstallModelImpl:88", "Error: setGlobalSchemaType(int) must be called first.");
        }

        return m_globalSchema;
    }


    public DocstoreInfo[] getDocumentStores() throws BridelinException
    {
        if (m_globalSchema == null)
        {
            throw new NotReadyException("InstallModelImpl:116", "You must install a global schema before getting the installed document stores.");
        }

        try
        {
            // Reloads m_docstores from the global schema before filtering, so the result reflects
            // what the database lists at the time of this call.
            fillInFromGlobalSchema();
        }
        catch (ClassNotFoundException l_cnfe)
        {
            throw new InstallerClassNotFoundException("InstallModelImpl:145",
                "The JDBC driver for the global schema can't be found.", l_cnfe);
        }


        // Filter so that we only send back those document stores that are actually installed.
        ArrayList l_installedDocstores = new ArrayList();
        for (int i = 0; i < m_docstores.size(); i++)
        {
            // Stores added by newDocumentStore but not yet marked installed are left out. Only
            // stores loaded from the database, or otherwise flagged installed, are returned.
            if (((DocstoreInfo)m_docstores.get(i)).isInstalled())
            {
                l_installedDocstores.add(m_docstores.get(i));
            }
        }

        // The result is a new array, so callers may change it without touching m_docstores. Its
        // order follows m_docstores, which is rearranged by cullDuplicateDocstores during the
        // reload.
        DocstoreInfo[] l_docstoreArray = new DocstoreInfo[l_installedDocstores.size()];
        l_installedDocstores.toArray(l_docstoreArray);

        return l_docstoreArray;
    }


    public DocstoreInfo[] getInstalledDocumentStores() throws BridelinException
    {
        // Starts from the stores getDocumentStores has already filtered, then narrows them further
        // by installed version.
        DocstoreInfo[] l_docstores = getDocumentStores();

        ArrayList l_installedDocstoreList = new ArrayList();

        // Remove all document stores that haven't been installed yet.
        for (int i = 0; i < l_docstores.length; i++)
        {
            try
            {
                // A store counts here only when it reports a version. If getInstalledVersion
                // throws, the store is silently skipped.
                if (l_docstores[i].getInstalledVersion() != null)
                {
                    l_installedDocstoreList.add(l_docstores[i]);
                }
            }
            catch (Exception l_e) { }
        }

        DocstoreInfo[] l_docstoreArray = new DocstoreInfo[l_installedDocstoreList.size()];
        l_installedDocstoreList.toArray(l_docstoreArray);

        return l_docstoreArray;
    }


    public DocstoreInfo[] getUninstalledDocumentStores() throws BridelinException
    {
        // Draws from the same isInstalled-filtered list that getDocumentStores returns.
        DocstoreInfo[] l_docstores = getDocumentStores();

        ArrayList l_uninstalledDocstoreList = new ArrayList();

        for (int i = 0; i < l_docstores.length; i++)
        {
            try
            {
                // A null version, or an exception from getInstalledVersion, puts the store in this
                // list. That is the opposite of the rule getInstalledDocumentStores uses for an
                // exception.
                if (l_docstores[i].getInstalledVersion() == null)
                {
                    l_uninstalledDocstoreList.add(l_docstores[i]);
                }
            }
            catch (Exception l_e) { l_uninstalledDocstoreList.add(l_docstores[i]); }
        }

        DocstoreInfo[] l_docstoreArray = new DocstoreInfo[l_uninstalledDocstoreList.size()];
        l_uninstalledDocstoreList.toArray(l_docstoreArray);

        return l_docstoreArray;
    }


    public DocstoreInfo newDocumentStore(int p_type) throws NotReadyException, InstallModelException, InstallerClassNotFoundException
    {
        DocstoreInfo l_docstore = null;

        if (m_globalSchema == null)
        {
            throw new NotReadyException("InstallModel:152", "Unable to create new document store until a global schema has been created.");
        }

        // An unknown code loads nothing here and leaves l_docstore null, which the check below
        // turns into an InstallModelException. For example, a database type name that
        // convertToDBType maps to -1 fails this way.
        ensureDatabaseSupportLoaded(p_type);

        if (p_type == 0)
        {
            l_docstore = new PostgresDocstoreInfoImpl(this, m_globalSchema);
        }
        else if (p_type == 3)
        {
            l_docstore = new DB2DocstoreInfoImpl(this, m_globalSchema);
        }
        else if (p_type == 1)
        {
            l_docstore = new OracleDocstoreInfoImpl(this, m_globalSchema);
        }
        else if (p_type == 2)
        {
            l_docstore = new MSSQLDocstoreInfoImpl(this, m_globalSchema);
        }
        else if (p_type == 4)
        {
            l_docstore = new FirebirdDocstoreInfoImpl(this, m_globalSchema);
        }

        if (l_docstore != null)
        {
            // Every store created here, including those built by the loaders, is appended to the
            // shared m_docstores list.
            m_docstores.add(l_docstore);
        }
        else
        {
            throw new InstallModelException("InstallModel:174", "Unable to create docstore for unknown reason");
        }

        return l_docstore;
    }


    public void removeDocumentStore(DocstoreInfo p_docstore) throws BridelinException
    {
        // Only stores not yet installed may be dropped. Removal goes through the list's equals
        // lookup, so passing a store that is not in the list changes nothing.
        if (p_docstore.isInstalled())
            throw new AlreadyInstalledException("InstallModel:191", "Can't remove Document Store that's already installed.");

        m_docstores.remove(p_docstore);
    }

    public int[] getCodeVersion()
    {
        // Builds a new four-element array on each call, holding the four Version parts in order,
        // so callers cannot alter one another's copy.
        int[] num = new int[4];
        num[0] = Version.getV1();
        num[1] = Version.getV2();
        num[2] = Version.getV3();
        num[3] = Version.getV4();
        return num;
    }


    // ***************************************
    // * OBSERVER METHODS
    // ***************************************
    public void registerProgressListener(ProgressListener p_listener)
    {
        // Listeners are never removed, and a listener registered twice receives each event twice.
        m_progressListeners.add(p_listener);
    }


    public void announceTableInstalled(String p_tableName, String p_upgradeStepID)
    {
        // Each listener gets its own event object. An unchecked exception thrown by a listener's
        // progress method stops delivery to the listeners after it.
        for (int i = 0; i < m_progressListeners.size(); i++)
        {
            TableCreatedEvent l_event = new TableCreatedEvent(p_tableName, p_upgradeStepID);
            ((ProgressListener)m_progressListeners.get(i)).progress(l_event);
        }
    }


    public void announceIndexInstalled(String p_tableName, String p_indexName, String p_upgradeStepID)
    {
        for (int i = 0; i < m_progressListeners.size(); i++)
        {
            IndexCreatedEvent l_event = new IndexCreatedEvent(p_tableName, p_indexName, p_upgradeStepID);
            ((ProgressListener)m_progressListeners.get(i)).progress(l_event);
        }
    }


    public void announcePercentDone(int p_percentDone)
    {
        for (int i = 0; i < m_progressListeners.size(); i++)
        {
            PercentDoneEvent l_event = new PercentDoneEvent(p_percentDone);
            ((ProgressListener)m_progressListeners.get(i)).progress(l_event);
        }
    }


    public void announceUpdate(String p_stringUpdated, String p_upgradeStepID)
    {
        for (int i = 0; i < m_progressListeners.size(); i++)
        {
            UpdateEvent l_event = new UpdateEvent(p_stringUpdated, p_upgradeStepID);
            ((ProgressListener)m_progressListeners.get(i)).progress(l_event);
        }
    }


    public void announceTableDropped(String p_tableName, String p_upgradeStepID)
    {
        for (int i = 0; i < m_progressListeners.size(); i++)
        {
            TableDroppedEvent l_event = new TableDroppedEvent(p_tableName, p_upgradeStepID);
            ((ProgressListener)m_progressListeners.get(i)).progress(l_event);
        }
    }


    public void announceRowFilledIn(String p_tableName, String p_rowDescription, String p_upgradeStepID)
    {
        for (int i = 0; i < m_progressListeners.size(); i++)
        {
            RowInsertedEvent l_event = new RowInsertedEvent(p_tableName, p_rowDescription, p_upgradeStepID);
            ((ProgressListener)m_progressListeners.get(i)).progress(l_event);
        }
    }


    public void announceRowFilledIn(String p_rowDescription, String p_upgradeStepID)
    {
        // Delegates with a null table name, for rows that do not belong to one table.
        announceRowFilledIn(null, p_rowDescription, p_upgradeStepID);
    }


    public void announceShowMessage(String p_message, String p_upgradeStepID)
    {
        for (int i = 0; i < m_progressListeners.size(); i++)
        {
            // Plain messages pass 1 as the last GenericMessageEvent argument, while the
            // announceShowWarning methods pass 0.
            GenericMessageEvent l_event = new GenericMessageEvent(p_message, p_upgradeStepID, 1);
            ((ProgressListener)m_progressListeners.get(i)).progress(l_event);
        }
    }


    public void announceShowMessage(String p_formattedMessage, String[] p_formattingStrings, String p_upgradeStepID)
    {
        for (int i = 0; i < m_progressListeners.size(); i++)
        {
            // The formatted variant hands the format string and its arguments to the event
            // unformatted, leaving formatting to the event or the listener.
            GenericMessageEvent l_event = new GenericMessageEvent(p_formattedMessage, p_formattingStrings, p_upgradeStepID, 1);
            ((ProgressListener)m_progressListeners.get(i)).progress(l_event);
        }
    }

    public void announceReferenceKeyInstalled(String p_tableName, String p_refKey, String p_upgradeStepID)
    {
        for (int i = 0; i < m_progressListeners.size(); i++)
        {
            ReferenceKeyCreatedEvent l_event = new ReferenceKeyCreatedEvent(p_tableName, p_refKey, p_upgradeStepID);
            ((ProgressListener)m_progressListeners.get(i)).progress(l_event);
        }
    }


    // **************************************************
    // * BUNDLED SERVER: TOMCAT
    // **************************************************
    public BundledServer getBundledServer()
    {
        // Returns the live field, so changes made through it persist until
        // discardBundledServerChanges replaces the object.
        return m_tomcatInfo;
    }


    public void configureBundledServer() throws BridelinException
    {
        // applyChanges runs before update, and that order is kept on every call.
        m_tomcatInfo.applyChanges();
        m_tomcatInfo.update();
    }


    public void discardBundledServerChanges() throws BridelinException, FileNotFoundException
    {
        // Save the location to where we're going to install Tomcat.  Once we kill
        // the bundled server info object, it will take this information freom us.
        File l_bridelinHome = m_tomcatInfo.getBridelinHome();

        // Create new (not yet installed) Tomcat info.
        m_tomcatInfo = new TomcatInfoImpl(this);

        // Reset the home directory.
        m_tomcatInfo.setBridelinHome(l_bridelinHome);
    }

    // **************************************************
    // * JAVA EE SERVER
    // **************************************************
    public J2EEServer getJ2EEServer()
    {
        // Returns the field itself, so settings made through it are the ones createEARFile and
        // createBridelinPortletWAR use.
        return m_j2eeInfo;
    }


    public void configureJ2EEServer() throws BridelinException, IOException
    {
        m_j2eeInfo.createEARFile();
    }


    /**
     * Builds the portlet installation package as the install engine does.
     */
    public void createPortletInstallationPackage(boolean p_singleserver) throws IOException
    {
        // Builds a fresh instance of the engine package's J2EEServerImpl on each call instead of
        // using m_j2eeInfo, whose type is this package's J2EEServerImpl.
        new com.bridelin.installer.engine.J2EEServerImpl(this).createPortletInstallationPackage(p_singleserver);
    }


    public void createPortletWAR() throws FileNotFoundException, IOException
    {
        m_j2eeInfo.createBridelinPortletWAR();
    }

    public void announceStoredFunctionHeaderDropped(String p_functionName, String p_upgradeStepID)
    {
        for (int i = 0; i < m_progressListeners.size(); i++)
        {
            StoredFunctionHeaderDroppedEvent l_event = new StoredFunctionHeaderDroppedEvent(p_functionName, p_upgradeStepID);
            ((ProgressListener)m_progressListeners.get(i)).progress(l_event);
        }
    }

    public void announceStoredFunctionDropped(String p_functionName, String p_upgradeStepID)
    {
        for (int i = 0; i < m_progressListeners.size(); i++)
        {
            StoredFunctionDroppedEvent l_event = new StoredFunctionDroppedEvent(p_functionName, p_upgradeStepID);
            ((ProgressListener)m_progressListeners.get(i)).progress(l_event);
        }
    }

    public void announceShowWarning(String p_message, String p_upgradeStepID)
    {
        for (int i = 0; i < m_progressListeners.size(); i++)
        {
            // Warnings pass 0 as the last GenericMessageEvent argument, while the
            // announceShowMessage methods pass 1.
            GenericMessageEvent l_event = new GenericMessageEvent(p_message, p_upgradeStepID, 0);
            ((ProgressListener)m_progressListeners.get(i)).progress(l_event);
        }
    }


    public void announceShowWarning(String p_formattedMessage, String[] p_formattingStrings, String p_upgradeStepID)
    {
        for (int i = 0; i < m_progressListeners.size(); i++)
        {
            GenericMessageEvent l_event = new GenericMessageEvent(p_formattedMessage, p_formattingStrings, p_upgradeStepID, 0);
            ((ProgressListener)m_progressListeners.get(i)).progress(l_event);
        }
    }

    // **************************************************
    // * CREATE REFERENCE CONSTRAINTS
    // **************************************************
    public void addConstraints() throws IOException, BridelinException
    {
        // Reloads the store list first, so getDocumentStores' requirement that a global schema be
        // set applies here as well.
        DocstoreInfo[] l_docstores = getDocumentStores();
        for (int i = 0; i < l_docstores.length; i++)
        {
            if (l_docstores[i].isInstalled())
            {
                // Each store is cast to DatabaseInfoImpl to reach its installer and connection,
                // and the installer is cast to DocstoreInstaller.
                DocstoreInstaller l_docstoreInstaller = (DocstoreInstaller) ((DatabaseInfoImpl)l_docstores[i]).getInstaller();
                Connection l_docstoreConn = ((DatabaseInfoImpl)l_docstores[i]).getConnection();
                l_docstoreInstaller.addConstraints(l_docstoreConn);
            }
        }
       // Announced once, after all stores, with a null step ID. An exception from any store stops
       // the loop and skips this message.
       announceShowMessage("CREATED_REFERENCE_CONSTRAINTS", null);
    }

    public void dropConstraints() throws IOException, BridelinException, InstallerClassNotFoundException
    {
        DocstoreInfo[] l_docstores = getDocumentStores();
        for (int i = 0; i < l_docstores.length; i++)
        {
            if (l_docstores[i].isInstalled())
            {
                DocstoreInstaller l_docstoreInstaller = (DocstoreInstaller) ((DatabaseInfoImpl)l_docstores[i]).getInstaller();
                Connection l_docstoreConn = ((DatabaseInfoImpl)l_docstores[i]).getConnection();
                // Stores are processed one by one in list order. A failure leaves the stores
                // before it with their constraints already dropped.
                l_docstoreInstaller.dropConstraints(l_docstoreConn);
            }
        }

        announceShowMessage("DROPPED_CONSTRAINTS", null);
    }

    // **************************************************
    // * ADMIN INFO
    // **************************************************
    public AdminServerInfo getAdminServerInfo()
    {
        return m_adminInfo;
    }

    public com.bridelin.storageServer.api.installer.DefaultWebAppModuleInfo getDefaultWebAppModule()
    {
        return m_defaultWebAppModuleInfo;
    }

    public void saveLicense() throws BridelinException
    {
        // The key is parsed from the license value before any database work, so no connection is
        // opened while the key type is 0.
        LicenseKey l_key = new LicenseKey(getLicense().getValue()); // holds keyed license in string

        if (l_key.getLicenseType() == 0)
            return; // if we don't have a license to set, leave

        // getGlobalSchema throws NotReadyException here if no schema type has been set. That check
        // is reached only when the key type is not 0.
        Connection l_conn = ((DatabaseInfoImpl)getGlobalSchema()).getConnection();
        LicenseManager l_licenseManager = new LicenseManager(l_conn);

        try
        {
            l_licenseManager.writeLicenceToDB(getLicense().getValue());
            // The commit is explicit, so the write is saved only after writeLicenceToDB returns.
            // Any exception from either call is rethrown as an InstallModelException.
            l_conn.commit();
        }
        catch (Exception l_e)
        {
            throw new InstallModelException("InstallModelImpl:494", l_e);
        }
    }

    public void generateBridelinPropertiesFile(String p_filePath) throws IOException, BridelinException
    {
        BridelinPropertiesFile.writeToFileForRunning(this, p_filePath);
    }

    public boolean isOEMInstall()
    {
        // Builds the path <bridelin home>/wfs-<release version>/webapps/xythoswfs. For a home of
        // /opt/b and a release R, it checks /opt/b/wfs-R/webapps/xythoswfs.
        File l_wfsDir = new File(getBundledServer().getBridelinHome().getAbsolutePath(), "wfs-" + Version.getReleaseVersion());
        File l_webappDir = new File(l_wfsDir, "webapps");
        File l_xythoswfs = new File(l_webappDir, "xythoswfs");

        // Returns true when that web application directory is missing and false when it exists.
        return (! l_xythoswfs.exists());
    }
    // ***************************************
    // * PRIVATE
    // ***************************************

    /**
      * In this step, we change the model's status to installed, based on our installs of the global schema.
      */
    private void fillInFromGlobalSchema() throws BridelinException, ClassNotFoundException
    {
        if (m_globalSchema == null)
        {
            throw new NotReadyException("InstallModelImpl:386", "Not able to connect to the global schema.  It hasn't been defined yet.");
        }

        // The upgrade checks are tested before the version comparisons. A schema that still needs
        // the 3.3-to-4.0 or 3.2-to-3.3 upgrade takes the oldest query even though it would also
        // match the version tests below.
        if (((DatabaseInfoImpl)m_globalSchema).needUpgradeFrom330To40() ||
            ((DatabaseInfoImpl)m_globalSchema).needUpgradeFrom320To330())
        {
            loadInstalledDocstoresPre40(m_globalSchema);
        }
        else if (((DatabaseInfoImpl)m_globalSchema).isCurrentVersionLessThan(4, 3, 31))
        {
            loadInstalledDocstoresPre4331(m_globalSchema);
        }
        else if (((DatabaseInfoImpl)m_globalSchema).isCurrentVersionLessThan(5, 1, 18))
        {
            loadInstalledDocstoresPre5118(m_globalSchema);
        }
        else
        {
            loadInstalledDocstoresCurrent(m_globalSchema);
        }
    }


    private void loadInstalledDocstoresPre40(GlobalSchemaInfo p_dbInfo) throws BridelinException, ClassNotFoundException
    {
        Statement l_stmt = null;
        ResultSet l_rset = null;

        try
        {
            try {
                Connection l_connection = ((DatabaseInfoImpl)p_dbInfo).getConnection();
                ((DatabaseInfoImpl)p_dbInfo).setInstalled(true);
                l_stmt = l_connection.createStatement();
                // This query has no display name column, so NAME fills both the store ID and the
                // display name.
                l_rset = l_stmt.executeQuery("SELECT NAME, DATABASE_TYPE, DB_USERNAME, DB_PASSWORD, JDBC_CONNECTION_URL " +
                                             "FROM XY_FILE_SYSTEMS WHERE TYPE = 'DOCUMENT_STORE'");
                // Like the later loaders, this one culls duplicates afterward.
                while (l_rset.next())
                {
                    // Create a new docstore info object for the newly found docstore.
                    DocstoreInfo l_docstoreInfo = newDocumentStore(convertToDBType(l_rset.getString(2)));
                        // Fill in all the info we know.
                    ((DocstoreInfoInternal)l_docstoreInfo).getDocstoreId().setValue(l_rset.getString(1));
                    l_docstoreInfo.getUsername().setValue(l_rset.getString(3));
                    l_docstoreInfo.getPassword().setValue(l_rset.getString(4));
                    ((DatabaseInfoImpl)l_docstoreInfo).setJDBCURL(l_rset.getString(5));
                    l_docstoreInfo.getDocstoreName().setValue(l_rset.getString(1));

                    ((DatabaseInfoImpl)l_docstoreInfo).setInstalled(true);
                }

                // Each reload appends a fresh object for every row, so this step is what keeps
                // repeated getDocumentStores calls from growing the list. It relies on the info
                // objects' equals and hashCode.
                cullDuplicateDocstores();
            } finally {
                // The result set is closed before the statement. A SQLException raised while
                // closing also reaches the handler below.
                if (l_rset != null) l_rset.close();
                if (l_stmt != null) l_stmt.close();
            }
        }
        catch (SQLException l_sqe)
        {
            ((DatabaseInfoImpl)m_globalSchema).setInstalled(false);

            throw new InstallModelException("InstallModelImpl:433", l_sqe);
        }
    }


    private void loadInstalledDocstoresPre4331(GlobalSchemaInfo p_dbInfo) throws BridelinException, ClassNotFoundException
    {
        Statement l_stmt = null;
        ResultSet l_rset = null;

        try
        {
            try {
                Connection l_connection = ((DatabaseInfoImpl)p_dbInfo).getConnection();
                ((DatabaseInfoImpl)p_dbInfo).setInstalled(true);
                l_stmt = l_connection.createStatement();
                // This query matches on the TYPE column and reads DISPLAY_NAME as column 6 for the
                // display name.
                l_rset = l_stmt.executeQuery("SELECT NAME, DATABASE_TYPE, DB_USERNAME, DB_PASSWORD, JDBC_CONNECTION_URL, DISPLAY_NAME " +
                                             "FROM XY_FILE_SYSTEMS WHERE TYPE = 'DOCUMENT_STORE'");
                while (l_rset.next())
                {
                    // Create a new docstore info object for the newly found docstore.
                    DocstoreInfo l_docstoreInfo = newDocumentStore(convertToDBType(l_rset.getString(2)));
                        // Fill in all the info we know.
                    ((DocstoreInfoInternal)l_docstoreInfo).getDocstoreId().setValue(l_rset.getString(1));
                    l_docstoreInfo.getUsername().setValue(l_rset.getString(3));
                    l_docstoreInfo.getPassword().setValue(l_rset.getString(4));
                    ((DatabaseInfoImpl)l_docstoreInfo).setJDBCURL(l_rset.getString(5));
                    l_docstoreInfo.getDocstoreName().setValue(l_rset.getString(6));

                    ((DatabaseInfoImpl)l_docstoreInfo).setInstalled(true);
                }

                cullDuplicateDocstores();

            } finally {
                if (l_rset != null) l_rset.close();
                if (l_stmt != null) l_stmt.close();
            }
        }
        catch (SQLException l_sqe)
        {
            ((DatabaseInfoImpl)m_globalSchema).setInstalled(false);

            throw new InstallModelException("InstallModelImpl:476", l_sqe);
        }
    }



    private void loadInstalledDocstoresPre5118(GlobalSchemaInfo p_dbInfo) throws BridelinException, ClassNotFoundException
    {
        Statement l_stmt = null;
        ResultSet l_rset = null;

        try
        {
            try {
                Connection l_connection = ((DatabaseInfoImpl)p_dbInfo).getConnection();
                ((DatabaseInfoImpl)p_dbInfo).setInstalled(true);
                l_stmt = l_connection.createStatement();
                // Same columns as the previous loader, but it filters on FILE_SYSTEM_TYPE instead
                // of TYPE.
                l_rset = l_stmt.executeQuery("SELECT NAME, DATABASE_TYPE, DB_USERNAME, DB_PASSWORD, JDBC_CONNECTION_URL, DISPLAY_NAME " +
                                             "FROM XY_FILE_SYSTEMS WHERE FILE_SYSTEM_TYPE = 'DOCUMENT_STORE'");
                while (l_rset.next())
                {
                    // Create a new docstore info object for the newly found docstore.
                    DocstoreInfo l_docstoreInfo = newDocumentStore(convertToDBType(l_rset.getString(2)));
                        // Fill in all the info we know.
                    ((DocstoreInfoInternal)l_docstoreInfo).getDocstoreId().setValue(l_rset.getString(1));
                    l_docstoreInfo.getUsername().setValue(l_rset.getString(3));
                    l_docstoreInfo.getPassword().setValue(l_rset.getString(4));
                    ((DatabaseInfoImpl)l_docstoreInfo).setJDBCURL(l_rset.getString(5));
                    l_docstoreInfo.getDocstoreName().setValue(l_rset.getString(6));

                    ((DatabaseInfoImpl)l_docstoreInfo).setInstalled(true);
                }

                cullDuplicateDocstores();

            } finally {
                if (l_rset != null) l_rset.close();
                if (l_stmt != null) l_stmt.close();
            }
        }
        catch (SQLException l_sqe)
        {
            ((DatabaseInfoImpl)m_globalSchema).setInstalled(false);

            throw new InstallModelException("InstallModelImpl:476", l_sqe);
        }
    }



    private void loadInstalledDocstoresCurrent(GlobalSchemaInfo p_dbInfo) throws BridelinException, ClassNotFoundException
    {
        Statement l_stmt = null;
        ResultSet l_rset = null;

        try
        {
            try {
                Connection l_connection = ((DatabaseInfoImpl)p_dbInfo).getConnection();
                ((DatabaseInfoImpl)p_dbInfo).setInstalled(true);
                l_stmt = l_connection.createStatement();
                // Adds JDBC_DRIVER_CLASS_NAME as column 5, which moves the URL to column 6 and the
                // display name to column 7.
                l_rset = l_stmt.executeQuery("SELECT NAME, DATABASE_TYPE, DB_USERNAME, DB_PASSWORD, JDBC_DRIVER_CLASS_NAME, JDBC_CONNECTION_URL, DISPLAY_NAME " +
                                             "FROM XY_FILE_SYSTEMS WHERE FILE_SYSTEM_TYPE = 'DOCUMENT_STORE'");
                while (l_rset.next())
                {
                    // Create a new docstore info object for the newly found docstore.
                    DocstoreInfo l_docstoreInfo = newDocumentStore(convertToDBType(l_rset.getString(2)));
                        // Fill in all the info we know.
                    ((DocstoreInfoInternal)l_docstoreInfo).getDocstoreId().setValue(l_rset.getString(1));
                    l_docstoreInfo.getUsername().setValue(l_rset.getString(3));
                    l_docstoreInfo.getPassword().setValue(l_rset.getString(4));
                    ((DatabaseInfoImpl)l_docstoreInfo).getSettableDriverClassName().setValue(l_rset.getString(5));
                    ((DatabaseInfoImpl)l_docstoreInfo).setJDBCURL(l_rset.getString(6));
                    l_docstoreInfo.getDocstoreName().setValue(l_rset.getString(7));

                    ((DatabaseInfoImpl)l_docstoreInfo).setInstalled(true);
                }

                cullDuplicateDocstores();

            } finally {
                if (l_rset != null) l_rset.close();
                if (l_stmt != null) l_stmt.close();
            }
        }
        catch (SQLException l_sqe)
        {
            ((DatabaseInfoImpl)m_globalSchema).setInstalled(false);

            throw new InstallModelException("InstallModelImpl:476", l_sqe);
        }
    }


    /**
     * Remove all duplicate docstores.
     */
    private void cullDuplicateDocstores()
    {
        // Passing through a HashSet keeps one copy of each set of equal elements but does not keep
        // list order, so m_docstores may come back in a different order.
        HashSet l_docstores = new HashSet();
        l_docstores.addAll(m_docstores);
        m_docstores.clear();
        m_docstores.addAll(l_docstores);
    }


    private int convertToDBType(String p_dbTypeName)
    {
        // Matching is exact and case-sensitive. For example, "oracle" gives 1, while "Oracle"
        // gives -1, which newDocumentStore rejects.
        if (p_dbTypeName.equals("postgresql")) return 0;
        else if (p_dbTypeName.equals("mssql")) return 2;
        else if (p_dbTypeName.equals("oracle")) return 1;
        else if (p_dbTypeName.equals("db2")) return 3;
        else if (p_dbTypeName.equals("firebird")) return 4;
        else return -1;
    }


    /**
     * This will convert from a DB Type number to the name of the database, as used
     * in the xy_file_systems table.
     */
    private String convertFromDBTypeToName(int p_dbType)
    {
        // Reverses convertToDBType for codes 0 to 4 and returns null for any other code. It is
        // used only to build the error in ensureDatabaseSupportLoaded.
        switch(p_dbType)
        {
            case 0:
                return "postgresql";
            case 1:
                return "oracle";
            case 3:
                return "db2";
            case 2:
                return "mssql";
            case 4:
                return "firebird";
        }
        return null;
    }


    /** Based on the database type, this method will make sure our installer engine supports that database type. */
    private void ensureDatabaseSupportLoaded(int p_type) throws InstallerClassNotFoundException
    {
        String l_classNeeded = null;
        try
        {
            // Each supported code names one table handler class. Any other code leaves
            // l_classNeeded null, so nothing is loaded and no exception is thrown.
            switch (p_type)
            {
                case 0:
                    l_classNeeded = "com.bridelin.installer.databases.postgres.PostgresTableHandler";
                    break;
                case 1:
                    l_classNeeded = "com.bridelin.installer.databases.oracle.OracleTableHandler";
                    break;
                case 2:
                    l_classNeeded = "com.bridelin.installer.databases.mssql.MssqlTableHandler";
                    break;
                case 3:
                    l_classNeeded = "com.bridelin.installer.databases.db2.DB2TableHandler";
                    break;
                case 4:
                    l_classNeeded = "com.bridelin.installer.databases.firebird.FirebirdTableHandler";
                    break;
            }

            if (l_classNeeded != null)
                Class.forName(l_classNeeded);
        }
        catch (ClassNotFoundException l_cnfe)
        {
            // Reports both the class that failed to load and the database name for the type code.
            throw new InstallerClassNotFoundException("InstallModelImpl:543",
                l_classNeeded, convertFromDBTypeToName(p_type), l_cnfe);
        }
    }


    /**
     * Null until setGlobalSchemaType is called. Afterwards it is replaced only when a different
     * type is chosen, and no method sets it back to null.
     */
    private GlobalSchemaInfo m_globalSchema                 = null;
    /**
     * Holds DocstoreInfo objects, both those created by newDocumentStore and those rebuilt by the
     * loaders. The loaders clean it up with cullDuplicateDocstores.
     */
    private ArrayList        m_docstores                    = new ArrayList();
    /**
     * The ProgressListeners that every announce method loops over. The list only grows.
     */
    private ArrayList        m_progressListeners            = new ArrayList();

    // Customizable variables
    private TomcatInfoImpl   m_tomcatInfo                   = new TomcatInfoImpl(this);
    /**
     * Built together with the model and never replaced. It is used by getJ2EEServer,
     * configureJ2EEServer and createPortletWAR.
     */
    private J2EEServerImpl   m_j2eeInfo                     = new J2EEServerImpl(this);
    private AdminServerInfoImpl m_adminInfo                     = new AdminServerInfoImpl(this);
    private com.bridelin.storageServer.api.installer.DefaultWebAppModuleInfo m_defaultWebAppModuleInfo = new com.bridelin.installer.engine.DefaultWebAppModuleInfoImpl(this);

    /**
     * Starts empty, and its value is set by the caller through getLicense before saveLicense is
     * called.
     */
    private ObservableString m_license                      = new ObservableString();

    static
    {
        // Registers this class's revision header with ClassVersionCache once, when the class is
        // loaded.
        ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/installer/InstallModelImpl.java,v 51.3 2007/03/26 22:35:26 devuser Exp $");
    }
}
