package blackboard.platform.encryption;

import blackboard.platform.RuntimeBbServiceException;
import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.BbSystemWrapper;
import blackboard.util.PropertiesUtil;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.Provider;
import java.util.Properties;

/**
 *  Returns an instance of the configured Security Provider.
 *
 * <p>By default, this provides an instance of the BouncyCastleProvider.  Alternate
 *   providers can be used by setting the following option in the configuration file:</p>
 *
 * <pre>
 *    bbconfig.security.provider=com.example.MySecurityProvider
 * </pre>
 *
 * @see org.bouncycastle.jce.provider.BouncyCastleProvider
 *
 */
public class SecurityProvider
{
  public static final String DEFAULT_SECURITY_PROVIDER = "org.bouncycastle.jce.provider.BouncyCastleProvider";

  private static LogService _log = null;

  /**
   * Memoized, so the provider is built once, on the first call, and kept for the life of the JVM.
   * A null left by a failed attempt is cached too, and later edits to the config file are not
   * picked up.
   */
  private static final Supplier<Provider> PROVIDER_SUPPLIER =
    Suppliers.memoize(new Supplier<Provider>() {
      @Override public Provider get()
      {
        Provider provider = null;

        // look for the configuration file
        String configPath = System.getProperty("bbservices_config", null);
        // bbservices_config wins over ecomm_config_file. If neither is set, no file is read and
        // the default provider class is used.
        if (null == configPath)
          configPath = System.getProperty("ecomm_config_file",null);
        try
        {
          String providerClassName = DEFAULT_SECURITY_PROVIDER;
          if (null != configPath)
          {
            // figure out the BB installation
            File bbDir = getBbRootDir(configPath);
            // locate the bb-config.properties file
            File configFile = new File(bbDir, "config" + File.separator + "bb-config.properties");
            // A missing file raises FileNotFoundException so it gets its own warning. That catch
            // must stay ahead of the IOException one because it is a subclass.
            if (!configFile.exists())
              throw new FileNotFoundException(configFile.toString());
            // read that file's props
            Properties bbProps = PropertiesUtil.loadFromFile(configFile);
            // Read the security-provider setting
            providerClassName = bbProps.getProperty("bbconfig.security.provider", DEFAULT_SECURITY_PROVIDER);
          }
          // Instantiate an instance of the security provider
          provider = (Provider)Class.forName(providerClassName).newInstance();
        }
        catch (FileNotFoundException fnfe)
        {
          logWarning("Unable to find configuration file " + configPath, fnfe);
        }
        catch (IOException ioe)
        {
          logWarning("Unable to read configuration file " + configPath, ioe);
        }
        catch (InstantiationException ie)
        {
          logWarning("Unable to instantiate security provider.", ie);
        }
        catch (IllegalAccessException accessEx)
        {
          logWarning("Definition of specified class/constructor not available.", accessEx);
        }
        catch (ClassNotFoundException classNotFoundEx)
        {
          logWarning("Unable to locate the specified security provider implementation class.", classNotFoundEx);
        }

        // Null after any caught failure. Runtime exceptions, such as a ClassCastException when the
        // class is not a Provider, are not caught and reach the caller.
        return provider;
      }
    }
  );


  /**
   * Returns the configured Security Provider.
   * @return the provider, or <code>null</code> if it could not be created
   */
  public static Provider getSecurityProvider()
  {
    return PROVIDER_SUPPLIER.get();
  }

  /**
   * The logger is fetched lazily and retried on every call while it is still null. Until one is
   * available, the text and stack trace go to System.err.
   */
  private static void logWarning(String text, Throwable t)
  {
    // lazy init of logger
    if (null == _log)
    {
        try
        {
            _log = LogServiceFactory.getInstance();
        }
        catch (RuntimeBbServiceException rbse)
        {
        }
    }

    // if we have a logger, use that
    if (null != _log)
        _log.logWarning(text, t);
        // else log a message
    else
    {
        // fall back on writing directly to System.err
        BbSystemWrapper.logError(text);
        t.printStackTrace(System.err);
    }
  }

  /**
   * Walks up from the config file's grandparent to the nearest directory named "blackboard",
   * ignoring case. For example, /opt/blackboard/config/bb-config.properties gives /opt/blackboard.
   * Throws if no ancestor matches.
   */
  private static File getBbRootDir(String configFile) throws IOException, FileNotFoundException
  {
      File f = new File(configFile).getAbsoluteFile();
      if (!f.canRead())
          throw new IOException("Cannot read config file: " + f.getAbsolutePath());

      File root = f.getParentFile().getParentFile();
      while (null != root)
      {
          if (root.getName().equalsIgnoreCase("blackboard"))
              break;
          root = root.getParentFile();
      }
      if (null == root || !root.exists())
          throw new IOException("Configuration error: " + f.getAbsolutePath() + " is not under blackboard directory");
      return root;
  }

}
