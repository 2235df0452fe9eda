/*
 * Loads an InstallModel's settings from a key=value properties file and writes them back.
 * readFromFile finds the file as a class-loader resource, registers the module classes it lists,
 * and fills the admin-server, license, bundled-server and global-schema fields, falling back to
 * defaults and to values from an older appserver.properties file; the database type is the only
 * key whose absence is an error. Both writers first emit schema properties and then call
 * commonWriteToFile, which closes the writer and sets mode 600, so it has to run last. The
 * installer variant also writes tablespace or filegroup keys and bundled-server settings. Written
 * values pass through escapeBackslashCharacters so that a PropertyResourceBundle reads them back
 * unchanged.
 */
package com.bridelin.installer.util;

import com.bridelin.common.OutputStreamUTF8Writer;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.Hex;
import com.bridelin.common.api.NoValueException;
import com.bridelin.common.api.ObservableBoolean;
import com.bridelin.common.api.ObservableInteger;
import com.bridelin.common.api.ObservableString;
import com.bridelin.common.api.BridelinException;
import com.bridelin.installer.engine.TomcatInfoImpl;
import com.bridelin.storageServer.api.installer.AdminServerInfo;
import com.bridelin.storageServer.api.installer.BundledServer;
import com.bridelin.storageServer.api.installer.DefaultWebAppModuleInfo;
import com.bridelin.storageServer.api.installer.GlobalSchemaInfo;
import com.bridelin.storageServer.api.installer.InstallModel;
import com.bridelin.storageServer.api.installer.InstallModelException;
import com.bridelin.storageServer.api.installer.InstallerClassNotFoundException;
import com.bridelin.storageServer.api.installer.requirements.NeedsDriverClassName;
import com.bridelin.storageServer.api.installer.requirements.NeedsJDBCURL;
import com.bridelin.storageServer.api.installer.requirements.NeedsStandardFilegroups;
import com.bridelin.storageServer.api.installer.requirements.NeedsStandardTablespaces;
import com.bridelin.storageServer.installer.modules.InstallableModule;
import com.bridelin.storageServer.installer.modules.InstallableModuleRegistry;
import com.bridelin.util.DatabasePasswordUtil;
import com.bridelin.util.TextFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.PropertyResourceBundle;
import java.util.StringTokenizer;

/**
 * Holds only static members; the key names below are the shared contract between readFromFile and
 * the writers, so renaming one makes existing files unreadable for that setting.
 */
public class BridelinPropertiesFile {
    static {
        // Registers the class's identifier string with ClassVersionCache once, when the class is
        // initialized.
        ClassVersionCache.addClass(
            "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/installer/util/BridelinPropertiesFile.java#70 $");
    }


    public static String DB_TYPE_PROP = "Bridelin.BaseDBType";
    /**
     * Computed at class initialization from database type index 0 through InstallerUtil.
     */
    public static String DB_TYPE_DEFAULT = InstallerUtil.getDatabaseTypeName(0);
    public static String SERVER_GROUP_PROP = "Bridelin.ServerGroup";
    public static String SERVER_GROUP_DEFAULT = "default";
    public static String SERVER_IP_PROP = "Bridelin.ServerIPAddress";
    public static String SERVER_IP_DEFAULT = "127.0.0.1";
    public static String SERVER_NETMASK_PROP = "Bridelin.ServerNetmask";
    public static String SERVER_NETMASK_DEFAULT = "255.255.255.255";
    public static String LICENSE_PROP = "Bridelin.License";
    public static String LICENSE_DEFAULT = "";
    public static String ADMIN_USERNAME_PROP = "Bridelin.Installer.AdminUsername";
    public static String ADMIN_USERNAME_DEFAULT = "admin";
    // realm name to be used when saving password in Tomcat-mangled form
    public static String ADMIN_REALM_PROP = "Bridelin.Installer.AdminRealm";
    // former admin password property name
    public static String ADMIN_FORMER_PASSWORD_PROP = "Bridelin.Installer.AdminPassword";
    // password in hex, Tomcat-mangled
    public static String ADMIN_PASSWORD_PROP = "Bridelin.Installer.AdminMD5Password";
    // password in hex, in DatabasePasswordUtil-encrypted form, for password retrieval
    public static String ADMIN_PASSWORD_PROP_CIPHER = "Bridelin.Installer.AdminCipher";
    public static String ADMIN_PASSWORD_DEFAULT = "";

    public static String JAVA_HOME_PROP = "Bridelin.Installer.JavaHome";
    public static String SERVER_LOCK_PORT_NUMBER = "Bridelin.ServerLockPort";
    /**
     * Used by readFromFile when the lock-port key is absent or does not parse as an integer.
     */
    public static int DEFAULT_SERVER_LOCK_PORT_NUMBER = 13131;
    // internal admin port; may be absent from older properties files
    public static final String SERVER_ADMIN_PORT_PROP = "Bridelin.ServerInternalAdminPort";

    // value used when property not present
    public static final int SERVER_ADMIN_PORT_UNDEFINED = -1;

    // default internal admin port
    public static final int SERVER_ADMIN_PORT_DEFAULT = 2223;

    /**
     * Upper bound of the range (1..65535) a stored internal admin port must fall in before
     * commonWriteToFile writes it.
     */
    public static final int MAXIMUM_PORT_NUMBER = 65535;



    /**
     * Read as a Path whose entries are each copied by ClassLoaderUtil.copyJarToCustom.
     */
    public static String JDBC_DRIVER_PATH_PROP = "Bridelin.BaseJDBCDriverPath";
    /**
     * Read into TomcatInfoImpl.parseCatalinaOptions and written back from getCatalinaOptions.
     */
    public static String CATALINA_OPTS_PROP = "Catalina.Opts";
    public static String CATALINA_OPTS_DEFAULT = "";

    // variable names to be read from the Bridelin 3.3 appserver.properties File
    public static String ADMIN_USERNAME_PROP_33 = "Bridelin.AdminUser";
    public static String ADMIN_PASSWORD_PROP_33 = "Bridelin.AdminPass";
    public static String JAVA_HOME_PROP_33 = "Java.Home";
    public static String JDBC_DRIVER_PATH_PROP_33 = "Bridelin.JDBCDriverPath";


    /**
     * Written by commonWriteToFile from the default web-app module; readFromFile does not set it
     * back on the model.
     */
    static public String PREFERRED_APP_MODULE_JAVA_PROP_NAME = "Bridelin.PreferredAppModule";

    /**
     * Written as "true" or "false" from the default web-app module's trust flag.
     */
    static public String TRUST_OTHER_APPS_JAVA_PROP_NAME = "Bridelin.TrustOtherApps";


    // name of the old 3.3.x properties file
    private static final String APPSERVER_PROPS = "appserver.properties";

    // legacy realm name, used when an MD5 admin password already exists
    private static final String LEGACY_REALM = "WFSAdmin";

    // prefix for default realm name; the host name is appended
    private static final String DEFAULT_REALM_PREFIX = LEGACY_REALM + "@";




    // internal to this class
    private static final String DATABASE_USERNAME_PROP = "Bridelin.BaseDBUserName";
    /**
     * Plain-text database password; setGlobalSchemaProps reads it only when the encrypted key
     * below is absent.
     */
    private static final String CLEAR_DATABASE_PASSWORD_PROP = "Bridelin.BaseDBPassword";
    /**
     * Hex of the DatabasePasswordUtil-encrypted database password; writePublicGlobalSchemaProps
     * writes only this form.
     */
    private static final String DATABASE_PASSWORD_PROP = "Bridelin.BaseSafeDBPassword";
    /**
     * Driver class name; read only into schemas implementing NeedsDriverClassName.
     */
    private static final String JDBC_DRIVER_NAME_PROP = "Bridelin.BaseJDBCDriverName";
    /**
     * Read into getEnteredJDBCURL but written from getJDBCURL.
     */
    private static final String JDBC_URL_PROP = "Bridelin.BaseJDBCConnectionURL";

    /**
     * Also used for the table filegroup, so tablespace and filegroup schemas share these two keys.
     */
    private static final String TABLE_TABLESPACE_PROP = "Bridelin.Installer.TableTablespace";
    private static final String INDEX_TABLESPACE_PROP = "Bridelin.Installer.IndexTablespace";



    // comma-delimited list of fully qualified classes that implement InstallableModule
    private static final String INSTALLABLE_MODULES_PROP = "Bridelin.Installer.InstallableModules";



    /**
     * Writes the smaller set: database type, username, encrypted password, JDBC URL and driver,
     * then the shared admin-server and web-app lines. No tablespace, filegroup or bundled-server
     * keys are written.
     */
    public static void writeToFileForRunning(InstallModel p_model, String p_filePath)
                    throws IOException, BridelinException {

        TextFile l_file = new TextFile(p_filePath);
        // Output is encoded through OutputStreamUTF8Writer; the file is closed inside
        // commonWriteToFile, not here.
        PrintWriter l_printWriter = new PrintWriter(new OutputStreamUTF8Writer(l_file));

        // write out only the data fetchable via public API
        writePublicGlobalSchemaProps(p_model.getGlobalSchema(), l_printWriter);

        commonWriteToFile(p_model, l_printWriter, l_file);
    }




    /**
     * Same as writeToFileForRunning, but also writes tablespace or filegroup keys and the bundled
     * server's admin username, realm, MD5 digest, JDK home and Catalina options.
     */
    public static void writeToFileForInstaller(InstallModel p_model, String p_filePath)
                    throws IOException, BridelinException {

        TextFile l_file = new TextFile(p_filePath);
        PrintWriter l_printWriter = new PrintWriter(new OutputStreamUTF8Writer(l_file));

        // write out everything
        writeAllGlobalSchemaProps(p_model.getGlobalSchema(), l_printWriter);

        // Placed before commonWriteToFile because that call closes the writer; the bundled-server
        // block stops at its first unset value.
        writeBundledServerProps(p_model.getBundledServer(), l_printWriter);

        commonWriteToFile(p_model, l_printWriter, l_file);
    }




    /**
     * p_fileName is a resource name on the model class's class loader, not a filesystem path. If
     * no resource is found the method returns without changing the model. Settings are applied in
     * order, so a failure partway leaves earlier fields already set.
     */
    public static void readFromFile(InstallModel p_model, String p_fileName)
                    throws IOException, BridelinException {

        ClassLoader l_classLoader = p_model.getClass().getClassLoader();
        InputStream l_in = l_classLoader.getResourceAsStream(p_fileName);

        // nothing to read if the file is absent
        if (l_in != null) {
            try {
                // Modules are registered before any model field is set, so module classes exist
                // before the schema type is chosen.
                PropertyResourceBundle l_systemProp = new PropertyResourceBundle(l_in);

                // register the InstallableModule classes listed in the file
                registerInstallableModules(l_systemProp);


                // Get admin server information
                AdminServerInfo l_info = p_model.getAdminServerInfo();
                // Each string setting falls back to its default when the key is missing; a key
                // present with an empty value yields "" rather than the default.
                l_info.getServerGroup().setValue(getSystemPropString(l_systemProp,
                                                                        SERVER_GROUP_PROP,
                                                                        SERVER_GROUP_DEFAULT));
                l_info.getServerIPAddress().setValue(getSystemPropString(l_systemProp,
                                                                            SERVER_IP_PROP,
                                                                            SERVER_IP_DEFAULT));
                l_info.getServerNetmask().setValue(getSystemPropString(l_systemProp,
                                                                        SERVER_NETMASK_PROP,
                                                                        SERVER_NETMASK_DEFAULT));
                // A non-numeric value such as "abc" falls back to 13131 through
                // getSystemPropInteger.
                l_info.getServerLockPortNumber().setValue(getSystemPropInteger(l_systemProp,
                                                                                    SERVER_LOCK_PORT_NUMBER,
                                                                                    DEFAULT_SERVER_LOCK_PORT_NUMBER));
                // A missing key yields -1; commonWriteToFile skips values not in 1..65535, so an
                // undefined port stays absent when the file is rewritten.
                l_info.getServerInternalAdminPort().setValue(getSystemPropInteger(l_systemProp,
                                                                                    SERVER_ADMIN_PORT_PROP,
                                                                                    SERVER_ADMIN_PORT_UNDEFINED));

                // Get license
                p_model.getLicense().setValue(getSystemPropString(l_systemProp,
                                                                    LICENSE_PROP,
                                                                    LICENSE_DEFAULT));

                // defaults for stuff read from the 3.3.x appserver.properties File
                String l_defaultAdminUsername = ADMIN_USERNAME_DEFAULT;
                // These four values are the fallbacks used below when this file lacks the matching
                // keys; the older file can override them.
                String l_defaultAdminPassword = ADMIN_PASSWORD_DEFAULT;
                String l_defaultJdbcDriverPath = "";
                String l_33JavaHome = "";

                // get username, password, and jdbc paths from 3.3.x appserver.properties File
                InputStream l_33appserverPropsIn = l_classLoader.getResourceAsStream(APPSERVER_PROPS);
                // The older appserver.properties is read from the same class loader, so its values
                // serve only as defaults beneath this file's own keys.
                if (l_33appserverPropsIn!=null) {
                    PropertyResourceBundle l_appserverProp = new PropertyResourceBundle(l_33appserverPropsIn);

                    l_defaultAdminUsername = getSystemPropString(l_appserverProp,
                                                                    ADMIN_USERNAME_PROP_33,
                                                                    l_defaultAdminUsername);
                    l_defaultAdminPassword = getSystemPropString(l_appserverProp,
                                                                    ADMIN_PASSWORD_PROP_33,
                                                                    l_defaultAdminPassword);
                    l_33JavaHome = getSystemPropString(l_appserverProp,
                                                        JAVA_HOME_PROP_33,
                                                        l_33JavaHome);
                    l_defaultJdbcDriverPath = getSystemPropString(l_appserverProp,
                                                                    JDBC_DRIVER_PATH_PROP_33,
                                                                    l_defaultJdbcDriverPath);

                    // close/rename the file as soon as preferences are read from it
                    l_33appserverPropsIn.close();
                    // The rename path is resolved against the process's working directory,
                    // independent of where the class loader found the resource; it runs only if
                    // that file exists there.
                    File l_pf = new File("..", APPSERVER_PROPS);
                    if (l_pf.exists()) {
                        l_pf.renameTo(new File("..", APPSERVER_PROPS + ".old"));
                    }
                }


                // Get bundled server
                BundledServer l_server = p_model.getBundledServer();

                // Set admin username and password
                String l_adminUsername = getSystemPropString(l_systemProp,
                                                                ADMIN_USERNAME_PROP,
                                                                l_defaultAdminUsername);

                // whether an MD5 password is already stored (selects the legacy realm)
                boolean l_existingMD5Password = getSystemPropString(l_systemProp, ADMIN_PASSWORD_PROP, null) != null;

                // determine realm prefix from settings in this file
                String l_adminRealm = getSystemPropString(l_systemProp,
                                                            ADMIN_REALM_PROP,
                                                            null);

                // set up a default realm if none exists
                if (l_adminRealm == null) {
                    // Realm choice: an explicit realm key wins; otherwise an existing MD5 password
                    // selects the legacy realm, since that digest was computed with it; otherwise
                    // the host name is appended, e.g. host "build01" gives "WFSAdmin@build01".
                    if (l_existingMD5Password) {
                        l_adminRealm = LEGACY_REALM;
                    }
                    else {
                        // gets host name to tack onto default realm
                        l_adminRealm = DEFAULT_REALM_PREFIX + InstallerUtil.getHostName();
                    }
                }

                // Password precedence: MD5 digest first, then the hex cipher, then the default or
                // the older file's plain password.
                String l_md5AdminPassword = getSystemPropString(l_systemProp, ADMIN_PASSWORD_PROP, null);
                if (l_md5AdminPassword != null) {
                    // provide Tomcat-mangled password
                    ((TomcatInfoImpl)l_server).setAdminCredentialsMD5Digest(l_adminRealm,
                                                                                l_adminUsername,
                                                                                l_md5AdminPassword);
                }
                else {
                    // check for existence of ADMIN_PASSWORD_PROP_CIPHER to get the plaintext
                    String l_strAdminCipher = getSystemPropString(l_systemProp,
                                                                    ADMIN_PASSWORD_PROP_CIPHER,
                                                                    null);

                    // The cipher is hex-decoded and decrypted back to plain text; any failure in
                    // either step is reported as an InstallModelException.
                    if (l_strAdminCipher != null) {
                        try {
                            // get the cipher bytes from their hexadecimal form
                            byte[] l_bAdminCipher = Hex.hexToBytes(l_strAdminCipher);

                            // decrypt to get back the plaintext that user typed
                            String l_strAdminPassword = DatabasePasswordUtil.decryptPassword(l_bAdminCipher);

                            // finally, we can set the cleartext password
                            l_server.setAdminCredentialsTextPassword(l_adminRealm,
                                                                        l_adminUsername,
                                                                        l_strAdminPassword);
                        }
                        catch(Exception l_ex) {
                            // should NOT happen unless the file is corrupt
                            throw new InstallModelException("BridelinProperties:191", l_ex);
                        }
                    }
                    else {
                        // no cipher present: fall back to the default password
                        l_server.setAdminCredentialsTextPassword(l_adminRealm,
                                                                    l_adminUsername,
                                                                    l_defaultAdminPassword);
                    }
                }


                // set any other stuff about the bundled server object
                String l_javaHome = getSystemPropString(l_systemProp,
                                                        JAVA_HOME_PROP,
                                                        l_33JavaHome.length() > 0? l_33JavaHome : null);
                // Java home comes from this file, else from the older file's non-empty Java.Home;
                // if neither exists the JDK home keeps its current value.
                if (l_javaHome != null) {
                    l_server.getJDKHome().setValue(l_javaHome);
                }

                // With no driver-path key, the older file's path is used, and with neither the
                // path is built from "".
                Path l_jdbcDriverPath = new Path(getSystemPropString(l_systemProp,
                                                                        JDBC_DRIVER_PATH_PROP,
                                                                        l_defaultJdbcDriverPath));

                String[] l_jdbcDrivers = l_jdbcDriverPath.getPath();
                ClassLoaderUtil l_clu = new ClassLoaderUtil(p_model);
                for (int i = 0; i < l_jdbcDrivers.length; i++) {
                    // Each listed driver jar is copied through ClassLoaderUtil built for this
                    // model.
                    l_clu.copyJarToCustom(l_jdbcDrivers[i]);
                }


                ((TomcatInfoImpl)l_server).parseCatalinaOptions(getSystemPropString(l_systemProp,
                                                                                        CATALINA_OPTS_PROP,
                                                                                        CATALINA_OPTS_DEFAULT));


                // any required property missing throws an exception
                try {
                    // The database type is the one required key: a missing key raises
                    // MissingResourceException, reported as CORRUPT_PROPERTY_FILE. The
                    // bundled-server fields above are already set when that happens. The global
                    // schema is fetched only after this call, so schema properties land on the
                    // schema left by the type choice.
                    setGlobalDatabaseType(p_model, l_systemProp.getString(DB_TYPE_PROP), l_classLoader);
                }
                catch(MissingResourceException l_pve) {
                    throw new InstallModelException("BridelinPropertiesFile:91", "CORRUPT_PROPERTY_FILE");
                }


                // copy properties on to new Properties object
                Enumeration l_propNames = l_systemProp.getKeys();
                // Every key of the bundle is copied into a Properties so the public
                // setGlobalSchemaProps can take either source; it uses only the schema keys.
                Properties l_props = new Properties();

                while (l_propNames.hasMoreElements()) {
                    String l_propName = (String) l_propNames.nextElement();
                    String l_propValue = getSystemPropString(l_systemProp, l_propName, null);
                    if (l_propValue != null) {
                        l_props.setProperty(l_propName, l_propValue);
                    }
                }

                setGlobalSchemaProps(p_model.getGlobalSchema(), l_props);
            }
            finally {
                // Closes the main resource stream whether the reading above finished or threw.
                if (l_in != null) {
                    l_in.close();
                }
            }
        }
    }




    /**
     * Fills the global schema info from the given properties.
     */
    public static void setGlobalSchemaProps(GlobalSchemaInfo p_globalSchema, Properties p_props)
                    throws InstallModelException, BridelinException {

        // Absent keys leave the schema's current values unchanged, since readParamValue skips
        // nulls.
        readParamValue(p_globalSchema.getUsername(),
                            DATABASE_USERNAME_PROP,
                            p_props);


        // The encrypted password takes precedence; a value that is not valid hex aborts with
        // PROPERTY_INVALID_HEX instead of falling back to the plain key.
        String l_encpw = p_props.getProperty(DATABASE_PASSWORD_PROP);
        byte[] l_encpwb = null;

        if ( l_encpw != null ) {
            try {
                l_encpwb = com.bridelin.common.api.Hex.hexToBytes(l_encpw);
            } catch (Exception l_e) {
                throw new InstallModelException("DatabaseConnectionInfo:156", "PROPERTY_INVALID_HEX", l_e);
            }
        }

        if ( l_encpwb != null ) {
            // Decrypting the hex bytes reverses the encryption done in
            // writePublicGlobalSchemaProps.
            p_globalSchema.getPassword().setValue(DatabasePasswordUtil.decryptPassword(l_encpwb));
        }
        else {
            // Reached only when no encrypted password key exists.
            readParamValue(p_globalSchema.getPassword(),
                                CLEAR_DATABASE_PASSWORD_PROP,
                                p_props);
        }

        // URL, driver and tablespace keys are applied only when the schema implements the matching
        // interface; otherwise they are ignored.
        if (p_globalSchema instanceof NeedsJDBCURL) {
            readParamValue(((NeedsJDBCURL)p_globalSchema).getEnteredJDBCURL(),
                                JDBC_URL_PROP,
                                p_props);
        }
        if (p_globalSchema instanceof NeedsDriverClassName) {
            readParamValue(((NeedsDriverClassName)p_globalSchema).getSettableDriverClassName(),
                                JDBC_DRIVER_NAME_PROP,
                                p_props);
        }
        if (p_globalSchema instanceof NeedsStandardTablespaces) {
            NeedsStandardTablespaces l_info = (NeedsStandardTablespaces)p_globalSchema;
            readParamValue(l_info.getTableTablespace(), TABLE_TABLESPACE_PROP, p_props);
            readParamValue(l_info.getIndexTablespace(), INDEX_TABLESPACE_PROP, p_props);
        }
        // Filegroups read the same keys as tablespaces, so a schema implementing both interfaces
        // gets the same names in both.
        if (p_globalSchema instanceof NeedsStandardFilegroups) {
            NeedsStandardFilegroups l_info = (NeedsStandardFilegroups)p_globalSchema;
            readParamValue(l_info.getTableFilegroup(), TABLE_TABLESPACE_PROP, p_props);
            readParamValue(l_info.getIndexFilegroup(), INDEX_TABLESPACE_PROP, p_props);
        }
    }




    /**
     * Turns a missing key into p_default; callers pass null as p_default to test whether a key is
     * present at all.
     */
    public static String getSystemPropString(PropertyResourceBundle p_systemProp,
                                                String p_propName,
                                                String p_default) {

        String l_value;

        try {
            l_value = p_systemProp.getString(p_propName);
        }
        catch(MissingResourceException l_pve) {
            l_value = p_default;
        }

        return l_value;
    }




    /**
     * A missing key becomes String.valueOf(p_default) and parses back to p_default; unparsable
     * text also gives p_default. No range check is done here, so "70000" returns 70000.
     */
    public static int getSystemPropInteger(PropertyResourceBundle p_systemProp,
                                              String p_propName,
                                              int p_default) {
        int l_value;

        try {
            String l_value_s = getSystemPropString(p_systemProp, p_propName, String.valueOf(p_default));
            l_value = Integer.valueOf(l_value_s).intValue();
        }
        catch(NumberFormatException l_nfe) {
            // fall back to the default if the value doesn't parse
            l_value = p_default;
        }

        return l_value;
    }






    public static void writeGlobalSchemaDatabaseType(GlobalSchemaInfo p_globalSchema, PrintWriter p_writer)
                    throws IOException {
        // The int-to-name conversion is reversed on reading by InstallerUtil.getDatabaseTypeInt in
        // setGlobalDatabaseType.
        String p_value = InstallerUtil.getDatabaseTypeName(p_globalSchema.getDatabaseType());
        writeParamValue(p_value, DB_TYPE_PROP, p_writer);
    }








    ////////////////////////
    //
    // Private methods
    //
    ////////////////////////
    /** Stuffs the given parameter with the given property value, as long as the property is non-null */
    private static void readParamValue(ObservableString p_param, String p_propName, Properties p_props) {
        // Only null is skipped, so a key present with an empty value sets the parameter to "".
        String l_value = p_props.getProperty(p_propName, null);
        if (l_value != null) {
            p_param.setValue(l_value);
        }
    }





    /**
     * Writes the license, admin-server and web-app lines, then closes the writer and restricts the
     * file. Both public writers rely on it being their final step, since nothing can be written
     * after the close.
     */
    private static void commonWriteToFile(InstallModel p_model, PrintWriter p_writer, TextFile p_file)
                    throws IOException, BridelinException {

        writeParamValue(p_model.getLicense(), LICENSE_PROP, p_writer);


        AdminServerInfo l_info = p_model.getAdminServerInfo();
        writeParamValue(l_info.getServerIPAddress(), SERVER_IP_PROP, p_writer);
        writeParamValue(l_info.getServerNetmask(), SERVER_NETMASK_PROP, p_writer);
        writeParamValue(l_info.getServerGroup(), SERVER_GROUP_PROP, p_writer);
        writeParamValue(l_info.getServerLockPortNumber(), SERVER_LOCK_PORT_NUMBER, p_writer);

        // ServerInternalAdminPort only gets written if it holds a valid port number
        if (l_info.getServerInternalAdminPort() != null) {
            // For example 2223 is written, while -1 (the undefined marker), 0 or 70000 are left
            // out.
            if (l_info.getServerInternalAdminPort().getValue() > 0 &&
                l_info.getServerInternalAdminPort().getValue() <= MAXIMUM_PORT_NUMBER) {
                writeParamValue(l_info.getServerInternalAdminPort(), SERVER_ADMIN_PORT_PROP, p_writer);
            }
        }

        // Unset web-app values are left out by the ObservableString and ObservableBoolean
        // overloads of writeParamValue.
        DefaultWebAppModuleInfo l_webAppModInfo = p_model.getDefaultWebAppModule();
        writeParamValue(l_webAppModInfo.getWebAppModuleName(),
                            PREFERRED_APP_MODULE_JAVA_PROP_NAME,
                            p_writer);

        writeParamValue(l_webAppModInfo.getIsTrustOtherApps(),
                            TRUST_OTHER_APPS_JAVA_PROP_NAME,
                            p_writer);


        // Closing flushes the PrintWriter before the file mode changes.
        p_writer.close();
        // Mode 600 gives the owner read and write access only, which matters because password
        // values are stored in this file.
        p_file.chmod("600");	// not readable by others or group
    }





    /**
     * Written in a fixed order, and the first NoValueException ends the block; for example, an
     * unset realm means the MD5 digest, JDK home and Catalina options are not written either. The
     * casts need the bundled server to be a TomcatInfoImpl, or a ClassCastException follows.
     */
    private static void writeBundledServerProps(BundledServer p_bundledServer, PrintWriter p_writer)
                    throws IOException, BridelinException {
        try {
            writeParamValue(p_bundledServer.getAdminUsername(), ADMIN_USERNAME_PROP, p_writer);
            writeParamValue(p_bundledServer.getAdminRealm(), ADMIN_REALM_PROP, p_writer);

            // Only the MD5 digest is stored; the cipher key that readFromFile also accepts is
            // never written by this class.
            writeParamValue(((TomcatInfoImpl)p_bundledServer).getMD5DigestPasscode(), ADMIN_PASSWORD_PROP, p_writer);

            writeParamValue(p_bundledServer.getJDKHome(), JAVA_HOME_PROP, p_writer);

            writeParamValue(((TomcatInfoImpl)p_bundledServer).getCatalinaOptions(), CATALINA_OPTS_PROP, p_writer);
        }
        catch(NoValueException l_nve) {
            // stop writing bundled server props at the first missing value
        }
    }





    /**
     * Writes type, username, encrypted password, JDBC URL and driver class; the plain password key
     * is never written.
     */
    private static void writePublicGlobalSchemaProps(GlobalSchemaInfo p_globalSchema, PrintWriter p_writer)
                    throws IOException, InstallModelException, BridelinException {

        writeGlobalSchemaDatabaseType(p_globalSchema, p_writer);
        writeParamValue(p_globalSchema.getUsername(), DATABASE_USERNAME_PROP, p_writer);


        String l_pw = p_globalSchema.getPassword().getValue();
        // The password is encrypted with DatabasePasswordUtil and written as hex under the
        // encrypted key, matching how setGlobalSchemaProps reads it back.
        byte[] l_encpwb= DatabasePasswordUtil.encryptPassword( l_pw );
        writeParamValue( com.bridelin.common.api.Hex.bytesToHex(l_encpwb), DATABASE_PASSWORD_PROP, p_writer);

        // Writes the effective URL from getJDBCURL; reading stores it as the entered URL.
        writeParamValue(p_globalSchema.getJDBCURL(), JDBC_URL_PROP, p_writer);
        writeParamValue(p_globalSchema.getDriverClassName(), JDBC_DRIVER_NAME_PROP, p_writer);
    }





    private static void writeAllGlobalSchemaProps(GlobalSchemaInfo p_globalSchema, PrintWriter p_writer)
            throws IOException, InstallModelException, BridelinException {
        // Writes the public keys first, then the tablespace or filegroup names the schema's
        // interfaces expose.
        writePublicGlobalSchemaProps(p_globalSchema, p_writer);

        if (p_globalSchema instanceof NeedsStandardTablespaces) {
            NeedsStandardTablespaces l_info = (NeedsStandardTablespaces)p_globalSchema;
            writeParamValue(l_info.getTableTablespace(), TABLE_TABLESPACE_PROP, p_writer);
            writeParamValue(l_info.getIndexTablespace(), INDEX_TABLESPACE_PROP, p_writer);
        }
        if (p_globalSchema instanceof NeedsStandardFilegroups) {
            NeedsStandardFilegroups l_info = (NeedsStandardFilegroups)p_globalSchema;
            // Filegroups go under the tablespace keys, matching setGlobalSchemaProps.
            writeParamValue(l_info.getTableFilegroup(), TABLE_TABLESPACE_PROP, p_writer);
            writeParamValue(l_info.getIndexFilegroup(), INDEX_TABLESPACE_PROP, p_writer);
        }
    }




    // sets the global schema type from the database type name in the properties file
    private static void setGlobalDatabaseType(InstallModel p_model,
                                                 String p_databaseType,
                                                 ClassLoader p_classLoader)
                    throws BridelinException {

        // Converts the stored name back to the int that writeGlobalSchemaDatabaseType converted
        // from.
        int l_dbType = InstallerUtil.getDatabaseTypeInt(p_databaseType);

        // type may be known but its class not be found
        //   (InstallerClassNotFoundException is passed on)
        try {
            // An InstallerClassNotFoundException reaches readFromFile's caller as is, unlike a
            // missing type key, which is reported as a corrupt file.
            p_model.setGlobalSchemaType(l_dbType);
            return;
        }
        catch(InstallerClassNotFoundException l_cnfe) {
            throw l_cnfe;
        }
    }




    private static void writeParamValue(String p_value, String p_name, PrintWriter p_printWriter)
                    throws IOException {

        // A null value comes back null from escaping and is printed as the text "name=null".
        String l_goodValue = escapeBackslashCharacters(p_value);
        p_printWriter.println(p_name + "=" + l_goodValue);
    }



    /**
     * An unset value throws NoValueException and its line is left out, so readFromFile applies its
     * default for that key.
     */
    private static void writeParamValue(ObservableString p_variable, String p_name, PrintWriter p_printWriter)
                    throws IOException {
        try {
            String l_goodValue = escapeBackslashCharacters(p_variable.getValue());
            p_printWriter.println(p_name + "=" + l_goodValue);
        }
        catch(NoValueException l_nve) {
            // Allow optional property to remain unset
        }
    }




    private static void writeParamValue(ObservableBoolean p_variable,
                                           String p_name,
                                           PrintWriter p_printWriter)
                    throws IOException {
        try {
            // Written as "true" or "false".
            String l_goodValue = Boolean.toString(p_variable.getValue());
            p_printWriter.println(p_name + "=" + l_goodValue);
        }
        catch(NoValueException l_nve) {
            // Allow optional property to remain unset
        }
    }




    private static void writeParamValue(ObservableInteger p_variable,
                                           String p_name,
                                           PrintWriter p_printWriter)
                    throws IOException {
        try {
            // Written in decimal, which getSystemPropInteger parses back.
            String l_goodValue = Integer.toString(p_variable.getValue());
            p_printWriter.println(p_name + "=" + l_goodValue);
        }
        catch(NoValueException l_nve) {
            // Allow optional property to remain unset
        }
    }




    /**
     * Escapes \ as \\ so the value survives being read back via Properties/PropertyResourceBundle,
     *   which consume the backslash character as an escape.
     */
    private static String escapeBackslashCharacters(String p_value) {
        // simple case handling
        if (p_value == null) {
            // Null passes through so the String writer can still print it.
            return null;
        }
        // Fast path: a value without backslashes is returned as the same string.
        if (p_value.indexOf("\\") < 0) {
            return p_value;
        }


        // complicated case handling
        StringTokenizer l_tokens = new StringTokenizer(p_value, "\\", true);
        // The tokenizer returns each backslash as its own token, so each one is doubled; for
        // example, C:\jdk\bin becomes C:\\jdk\\bin, and two adjacent backslashes become four. Only
        // backslashes are changed.
        StringBuffer l_escaped = new StringBuffer("");

        while (l_tokens.hasMoreTokens()) {
            String l_nextToken = l_tokens.nextToken();
            if (l_nextToken.equals("\\")) {
                l_escaped.append("\\\\");
            }
            else {
                l_escaped.append(l_nextToken);
            }
        }

        String l_str = l_escaped.toString();
        return l_str;
    }










    /**
     * An absent or empty key registers nothing. With commas the list is split and each entry is
     * trimmed; for example, "a.B, c.D" gives "a.B" and "c.D", and StringTokenizer skips empty
     * entries such as ",,". A value without commas is used as it stands, without trimming.
     */
    private static void registerInstallableModules(PropertyResourceBundle p_systemProp) throws InstallModelException {
        String l_prop = getSystemPropString(p_systemProp, INSTALLABLE_MODULES_PROP, null);
        if (l_prop != null && l_prop.length() > 0) {
            if (l_prop.indexOf(",") > -1) {
                StringTokenizer l_toker = new StringTokenizer(l_prop, ",");
                while (l_toker.hasMoreTokens()) {
                    String l_trimmed = l_toker.nextToken().trim();
                    registerInstallableModule(l_trimmed);
                }
            }
            else {
                registerInstallableModule(l_prop);
            }
        }
    }






    /**
     * Loads the class with Class.forName and creates it through its no-argument constructor. Only
     * InstallableModule instances are registered; other objects are dropped. A missing class is
     * skipped, while access and instantiation errors become an InstallModelException naming the
     * class.
     */
    private static void registerInstallableModule(String p_class) throws InstallModelException {
        try {
            Object l_object = Class.forName(p_class).newInstance();
            if (l_object instanceof InstallableModule) {
                InstallableModuleRegistry.registerInstallableModule((InstallableModule)l_object);
            }
        }
        catch(ClassNotFoundException l_cnfe) {
            // module not on the classpath: skip it
        }
        catch(IllegalAccessException l_iae) {
            throw new InstallModelException("Error registering InstallableModule " + p_class, l_iae);
        }
        catch(InstantiationException l_ie) {
            throw new InstallModelException("Error registering InstallableModule " + p_class, l_ie);
        }
    }
}
