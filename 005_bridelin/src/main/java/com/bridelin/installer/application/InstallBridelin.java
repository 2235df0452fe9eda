package com.bridelin.installer.application;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Command line entry of the installer, and the class loader it runs in. The installer classes are
 * loaded through this loader, so JDBC driver jars found while installing can be added to the
 * class path with addLibrary (see ClassLoaderUtil).
 * <p>
 * Usage: <code>java com.bridelin.installer.application.InstallBridelin [bridelinHome [language]]</code>.
 * The database settings are read from the bridelin.properties of the installation and asked for on
 * standard input (which may be piped), as are the menu choices, e.g. the full install that
 * installs the global schema and then a document store after asking for a licence key valid to
 * install.
 */
public class InstallBridelin extends URLClassLoader
{
    private static final String INSTALLER_CLASS = "com.bridelin.installer.application.BridelinInstaller";
    private static final String PROMPTS_BUNDLE = "com.bridelin.installer.messages.installerPrompts";

    public InstallBridelin(URL[] p_urls, ClassLoader p_parent)
    {
        super(p_urls, p_parent);
    }

    /**
     * Adds a jar file or a directory to the class path of this loader.
     */
    public void addLibrary(File p_library)
    {
        try
        {
            addURL(p_library.toURI().toURL());
        }
        catch (MalformedURLException l_mue)
        {
            System.out.println("[" + p_library + "] not added: " + l_mue.getMessage());
        }
    }

    /**
     * This class itself is shared with the starting loader, so the installer classes can recognise
     * the loader they run in.
     */
    protected Class<?> loadClass(String p_name, boolean p_resolve) throws ClassNotFoundException
    {
        // Returns the class of the starting loader, so a cast to InstallBridelin on this loader
        // works in the installer classes.
        if (p_name.equals(InstallBridelin.class.getName()))
        {
            return InstallBridelin.class;
        }
        return super.loadClass(p_name, p_resolve);
    }

    public static void main(String[] p_args) throws Exception
    {
        // Without arguments, the current directory is the installation home.
        String l_bridelinHome = (p_args.length > 0) ? p_args[0] : System.getProperty("user.dir");
        if (p_args.length > 1)
        {
            // The language sets the default locale before the prompts bundle is loaded, so the
            // prompts use it.
            Locale.setDefault(new Locale(p_args[1], ""));
        }
        // the installer writes bridelin.properties to Bridelin.Home
        System.setProperty("Bridelin.Home", System.getProperty("Bridelin.Home", new File(l_bridelinHome).getAbsolutePath()));

        String[] l_classPath = System.getProperty("java.class.path").split(File.pathSeparator);
        URL[] l_urls = new URL[l_classPath.length];
        for (int i = 0; i < l_classPath.length; i++)
        {
            l_urls[i] = new File(l_classPath[i]).toURI().toURL();
        }
        // The platform loader as parent makes this loader, not the application loader, define the
        // installer classes, so jars added later are visible to them.
        InstallBridelin l_loader = new InstallBridelin(l_urls, ClassLoader.getPlatformClassLoader());
        // Code that loads classes through the context loader, such as JDBC driver lookup, then
        // sees the added jars.
        Thread.currentThread().setContextClassLoader(l_loader);

        ResourceBundle l_prompts = ResourceBundle.getBundle(PROMPTS_BUNDLE, Locale.getDefault(), l_loader);
        // Loaded and initialised through this loader, after the context loader is set.
        Class<?> l_installer = Class.forName(INSTALLER_CLASS, true, l_loader);
        // Piped input is read as UTF-8, whatever the platform's default charset is.
        BufferedReader l_reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        l_installer.getMethod("run", BufferedReader.class, ResourceBundle.class, String.class)
                   .invoke(null, l_reader, l_prompts, l_bridelinHome);
    }
}
