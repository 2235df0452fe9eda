package com.bridelin.installer.util;

import com.bridelin.common.api.ObservableString;
import com.bridelin.common.api.BridelinException;
import com.bridelin.installer.application.InstallBridelin;
import com.bridelin.storageServer.api.installer.DatabaseInfo;
import com.bridelin.storageServer.api.installer.InstallModel;
import com.bridelin.storageServer.api.installer.InstallModelException;
import com.bridelin.storageServer.api.installer.InstallerClassNotFoundException;
import com.bridelin.storageServer.api.installer.requirements.NeedsDriverClassName;
import com.bridelin.util.TextFile;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Utility for interacting with the class loader.
 */

public class ClassLoaderUtil 
{
    ////////////////
    //  Constants //
    ////////////////
    
    private static final String SVN_HEADER = "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/installer/util/ClassLoaderUtil.java#31 $";

	   static {com.bridelin.common.api.ClassVersionCache.addClass(SVN_HEADER);};

     /**
      * Log4J configuration property specifying log configuration file.
      */
     private static final String LOG4J_CONFIGURATION = "log4j.configuration";
     /**
      * Resource in JAR identifying logging configuration for Installer.
      */
     private static final String LOG4J_CONFIGURATION_RESOURCE = "com/bridelin/installer/install-log4j.properties";


    ///////////
    // Data  //
    ///////////
    
    private InstallModel m_model = null;
    
    /////////////////
    // Constructor //
    /////////////////
    
    /**
     * Create a ClassLoaderUtil bound to a specific {@link InstallModel}.
     *
     * @param model the model bound to this instance
     */
    
    public ClassLoaderUtil(InstallModel model)
    {
        m_model = model;
    }
    
    ///////////
    // Logic //
    ///////////
    
    /**
     * Keeps asking for the JDBC driver (and its location) until the driver class can be loaded.
     *
     * @param p_info the DatabaseInfo to use the driver class name from
     */
    public void ensureJDBCDriverInPath(DatabaseInfo p_info) throws InstallModelException, BridelinException
    {
        try
        {
            // Loops until the driver loads; there is no exit other than success or an IOException
            // from a prompt.
            while(!isClassLoaded(p_info.getDriverClassName()))
            {         
                // Only some DatabaseInfo kinds let the user change the driver class name; others
                // keep asking only for its location.
                if(p_info instanceof NeedsDriverClassName)
                {
                    ObservableString os  = ((NeedsDriverClassName)p_info).getSettableDriverClassName();
                    Question l_name = new Question("ENTER_JDBC_DRIVER");
                    l_name.setDefault(os.getValueOrDefault());
                    // The new name is stored before the path prompt so that prompt and the next
                    // loop check use it.
                    os.setValue(l_name.ask());
                }
                Question q = new Question("ENTER_PATH_FOR_JDBC_DRIVER", p_info.getDriverClassName());
                Path l_path = new Path(q.ask());
                String[] l_files = l_path.getPath();
                // Every entry of the entered path is copied and added; one that does not exist is
                // skipped silently by copyJarToCustom.
                for(int i = 0; i < l_files.length; ++i)
                {
                    copyJarToCustom(l_files[i]);
                }
            }
        }
        catch(IOException l_ie)
        {
            throw new InstallModelException("ClassLoaderUtil:75","INPUT_FAILURE",l_ie);
        }
    }
    
    /**
     * Copy the specified file (assumed to be a JAR file) to the Bridelin'
     * custom/lib directory, and add it to the current class loader's class path.
     *
     * @param p_path the path to the JAR file
     */
    
    public void copyJarToCustom(String p_path) throws IOException
    {
        File targetDir = new File(m_model.getBundledServer().getBridelinHome(), "custom/lib");
        if (!targetDir.exists()) {
            InstallerUtil.println("ATTEMPT_CREATE", targetDir.getAbsolutePath());
            if (!targetDir.mkdirs()) {
                InstallerUtil.println("CREATE_FAILED", targetDir.getAbsolutePath());
                // Returns without throwing, so the caller sees no error and its class check simply
                // fails again.
                return;
            }
        }
        TextFile src = new TextFile(p_path);
        if (targetDir.exists() && src.exists()) {
            File dest = new File(targetDir, src.getName());
            if (dest.getCanonicalFile().equals(new File(p_path).getCanonicalFile())) {
                // The jar already lies in custom/lib; it only needs to go on the class path.
                addLibraryToClassLoader(dest);
                return;
            }
            if (dest.exists()) {
                // An older copy with the same name is removed first so the copy replaces it.
                dest.delete();
            }
            InstallerUtil.println("COPYING_JDBC_DRIVER_TO_CUSTOM_LIB", new String[] {src.getAbsolutePath(), dest.getAbsolutePath()});
            src.copyTo(dest);
            // The copy, not the original location, is what goes on the class path.
            addLibraryToClassLoader(dest);
        }
    }

    /**
     * Add a library to the installer's class loader. A shared library
     * or simply a directory can be provided. This method of adding
     * libraries only works when the current execution context is that
     * of the installer (running InstallBridelin). In any other context
     * nothing is added and false is returned.
     *
     * @param library if a JAR file is specified, the JAR file is added
     *        to the class loader, if a directory is specified
     *        the directory is added to the class loader.
     * @return true if the library was added
     */
    
    public boolean addLibraryToClassLoader(File library)
    {
        if (library != null && 
            library.exists() && 
            library.canRead()) 
        {
            ClassLoader classLoader = m_model.getClass().getClassLoader();
            // Only the installer's own class loader can take new libraries; in any other context
            // this returns false and nothing changes.
            if ((Object) classLoader instanceof InstallBridelin) {
                ((InstallBridelin) (Object) classLoader).addLibrary(library);
                return true;
            }
        }
        return false;
    }

    /**
     * This function ensures three things: 
     * <ul><li>That the bundled locale can be found and loaded.
     * <li>That the log4j.configuration property is set to 
     * <code>com/bridelin/installer/install-log4j.properties</code>.
     * <li>That the the class loader can find certain bundled classes:
     * <ul>
     * <li>javax.servlet.ServletRequest</li>
     * <li>org.apache.log4j.LogManager</li>
     * <li>javax.mail.internet.AddressException</li>
     * <li>org.apache.commons.logging.LogFactory</li>
     * <li>org.apache.commons.collections.SequencedHashMap</li>
     * </ul></li></ul>
     * <p>
     * If we can't find these classes in the class path, then we add the matching
     * library below the Bridelin home to the class path using
     * {@link #addLibraryToClassLoader(File)}.
     *</p>
     */
    
    public void ensureServerCanLoad()
    {
        // ensure the bundledServer can load the current locale.
        try          
        {
            ResourceBundle.getBundle("bridelin", Locale.getDefault(), 
                    Thread.currentThread().getContextClassLoader());
        }
        catch (MissingResourceException mre)
        {
            addLibraryToClassLoader(m_model.getBundledServer().getBridelinHome());
            // Switches the context loader to the model's loader, the one that just received the
            // Bridelin home directory.
            Thread.currentThread().setContextClassLoader(m_model.getClass().getClassLoader());
        }
        
        String l_server = InstallerUtil.getTomcatBaseDir();
        String l_wfs = InstallerUtil.getWfsBaseDir();
        // ensure "com/bridelin/installer/install-log4j.properties" is known to log4j.
      
        System.setProperty(LOG4J_CONFIGURATION, LOG4J_CONFIGURATION_RESOURCE);
        
        // add the libraries of classes that cannot be loaded
        
        String[][] l_requiredJars =
          {
             { "javax.servlet.ServletRequest"              , l_server + "/lib/servlet-api.jar" }
           ,
             { "javax.mail.internet.AddressException"       , l_wfs + "/lib/mail.jar" }
           ,
             { "org.apache.log4j.LogManager"                , l_server + "/lib/log4j.jar" }
           ,
             { "org.apache.commons.logging.LogFactory"      , l_server + "/lib/commons-logging.jar" }
           ,
             { "org.apache.commons.collections.SequencedHashMap", l_server + "/lib/commons-collections.jar" }
          };

        for( int i=0; i < l_requiredJars.length; ++i )
        {
            try
            {
                Class.forName(l_requiredJars[i][0]);
            }
            catch( ClassNotFoundException l_cnfe )
            {
                // The jar paths are resolved below the Bridelin home; if the file is absent or
                // unreadable, addLibraryToClassLoader adds nothing and the class stays missing.
                File l_file = new File(m_model.getBundledServer().getBridelinHome(), l_requiredJars[i][1]);
                addLibraryToClassLoader(l_file);
            }
        }
    }
    
    /**
     * This function ensures that a suggested driver is on the path and loaded.
     * If the user selects a nonstandard driver, then we ask for the class 
     * and repeat over and over again until the class is found.
     *
     * @param icnfe the exception describing the missing class
     */
    
    public boolean attemptToFindAndLoadClass(InstallerClassNotFoundException icnfe)
    {
        // -1: database type unknown, no standard location to look in
        if (icnfe.getDatabaseTypeInt() == -1)
        {
            return attemptToLoadClassByAskingRepeatedly(icnfe);
        }
        else
        {
            // Falls back to asking the user only when the bundled driver jar did not make the
            // class loadable.
            if (!attemptToLoadClassInStandardLocation(icnfe))
            {
                return attemptToLoadClassByAskingRepeatedly(icnfe);
            }
        }
        return true;
    }
    
    /**
     * Ask the user for the location of the jars.
     */
    
    public boolean attemptToLoadClassByAskingRepeatedly(InstallerClassNotFoundException icnfe)
    {

        while (!isClassLoaded(icnfe.getClassName()))
        {
            File newLocation = null;
            try
            {
                Question l_question = new Question("GET_JDBC_JAR_DIRECTORY", icnfe.getClassName());
                newLocation = l_question.askFile();
            }
            catch (Exception l_e)
            {
                com.bridelin.common.api.CustomLog.swallowExceptionWithoutLogging("Historical reasons, should be once checked and corrected",l_e);
            }
            // Null covers both a cancelled answer and a failed prompt; the user then chooses
            // whether to retry.
            if (newLocation == null)
            {
                Question l_continue = new Question("INVALID_CONTINUE");
                try
                {
                    // Answer "2" means stop; any other answer asks again.
                    if (l_continue.askOneTwo("YES_NO").equals("2"))
                    {
                        return false;
                    }
                    continue;
                }
                catch (IOException l_ioe)
                {
                    return false;
                }
            }
            try
            {
                // An IOException while copying ends the search at once instead of asking again.
                copyJarToCustom(newLocation.getAbsolutePath());
            }
            catch (IOException l_ioe)
            {
                InstallerUtil.println(l_ioe.getMessage());
                return false;
            }
            // check to see if the class has been properly loaded
            if (!isClassLoaded(icnfe.getClassName()))
            {
                Question l_continue = new Question("STILL_NOT_FOUND_CONTINUE", icnfe.getClassName());
                try
                {
                    if (l_continue.askOneTwo("YES_NO").equals("2"))
                    {
                        return false;
                    }
                }
                catch (IOException l_ioe)
                {
                    return false;
                }
            }
        }
        return true;
    }
    
    /**
     * If a standard driver was specified, then we will check to see if
     * the driver is in the default location.  
     * @param icnfe the exception describing the missing class
     */
    
    private boolean attemptToLoadClassInStandardLocation(InstallerClassNotFoundException icnfe)
    {
        if (!isClassLoaded(icnfe.getClassName()))
        {
            // Example: the bundled jar for a type named "oracle" is lib/xssoracle.jar under the
            // WFS base directory.
            String l_dbjar = m_model.getBundledServer().getBridelinHome().getAbsolutePath()
            +java.io.File.separator+InstallerUtil.getWfsBaseDir()
            +java.io.File.separator+"lib" + java.io.File.separator+"xss"
            + InstallerUtil.getDatabaseTypeName(icnfe.getDatabaseTypeInt()) + ".jar";

            addLibraryToClassLoader(new File(l_dbjar));
        }
        return isClassLoaded(icnfe.getClassName());
    }
    
    private static boolean isClassLoaded(String p_dbClass)
    {
        try
        {   
            Class.forName(p_dbClass);
            return true;
        }
        catch (ClassNotFoundException l_cnfe)
        {
            // Every failed check prints a line, so the prompt loops print one for each attempt.
            System.out.println("[" + p_dbClass + "] not loaded");
            return false;
        }
    }
}
