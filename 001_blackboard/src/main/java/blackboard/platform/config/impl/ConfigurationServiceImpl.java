package blackboard.platform.config.impl;

import blackboard.base.InitializationException;
import blackboard.platform.BbServiceException;
import blackboard.platform.config.BbConfig;
import blackboard.platform.config.ConfigurationService;
import blackboard.util.PropertiesUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Configuration service over the platform directory (the directory the service manager starts
 * from). Settings come from <code>config/bb-config.properties</code>, then from the start-up
 * parameters (the service configuration), and a JVM system property of the same name wins over
 * both.
 */
public class ConfigurationServiceImpl implements ConfigurationService
{
  private static final String BB_CONFIG_FILE = "config/bb-config.properties";
  private static final String CONFIG_DIR = "config";
  private static final String LOCALE_DIR = "content/locale";
  private static final String DEFAULT_SHARED_DIR = "content";

  /**
   * Keyed by the file name given to addCustomProperties; getCustomProperties reads this cache
   * before loading.
   */
  private final Map<String, Properties> _customProperties = new ConcurrentHashMap<String, Properties>();
  private final Properties _bbProperties = new Properties();
  private File _bbDir;

  public Class<?> getServiceInterface()
  {
    return ConfigurationService.class;
  }

  public void configServiceInit(File currentWorkingDirectory, Properties initParameters)
    throws InitializationException
  {
    // Made absolute so getBlackboardDir, and every relative path resolved against it, are
    // absolute.
    _bbDir = currentWorkingDirectory.getAbsoluteFile();
    File configFile = new File(_bbDir, BB_CONFIG_FILE);
    try
    {
      // Any IOException while reading the file stops initialisation.
      _bbProperties.putAll(PropertiesUtil.loadFromFile(configFile));
    }
    catch (IOException e)
    {
      throw new InitializationException("Cannot read " + configFile, e);
    }
    if (initParameters != null)
    {
      // Applied after the file, so start-up parameters win over bb-config.properties.
      _bbProperties.putAll(initParameters);
    }
  }

  public void serviceInit(ConfigurationService config) throws InitializationException, BbServiceException
  {
  }

  public void serviceStartup() throws BbServiceException
  {
  }

  public void serviceShutdown() throws BbServiceException
  {
  }

  public Properties getBbProperties()
  {
    // Returns a copy, so callers cannot change the stored settings.
    Properties props = new Properties();
    props.putAll(_bbProperties);
    // Only names that already are settings are overridden; other system properties are not added.
    // For example, -Dx=1 with the setting x=0 gives x=1.
    for (String name : _bbProperties.stringPropertyNames())
    {
      String value = System.getProperty(name);
      if (value != null)
      {
        props.setProperty(name, value);
      }
    }
    return props;
  }

  public String getBbProperty(String propertyName)
  {
    return getBbProperty(propertyName, null);
  }

  public String getBbProperty(String propertyName, String defaultValue)
  {
    // The system property is checked first, with the same precedence as getBbProperties.
    // defaultValue applies only when neither source has the name.
    String value = System.getProperty(propertyName);
    if (value == null)
    {
      value = _bbProperties.getProperty(propertyName, defaultValue);
    }
    return value;
  }

  public String getDefaultEncoding()
  {
    return BbConfig.ENCODING;
  }

  public File getBlackboardDir()
  {
    return _bbDir;
  }

  public File getSharedContentDir()
  {
    // The default "content" and any other relative value are taken under the platform directory.
    return resolve(getBbProperty(BbConfig.BASE_SHARED_DIR, DEFAULT_SHARED_DIR));
  }

  public File getLocaleDir()
  {
    return new File(_bbDir, LOCALE_DIR);
  }

  public File resolveFile(String path) throws InitializationException
  {
    return resolveFile(path, false);
  }

  public File resolveFile(String path, boolean escapeFilePath) throws InitializationException
  {
    if (path == null)
    {
      throw new InitializationException("No path to resolve");
    }
    // With escapeFilePath, every <...> placeholder becomes "_". For example, logs/<host>.log
    // becomes logs/_.log.
    return resolve(escapeFilePath ? path.replaceAll("<[^>]*>", "_") : path);
  }

  public File getTempDir() throws IOException
  {
    File tempDir = new File(System.getProperty("java.io.tmpdir"));
    // Created only when missing. Failing to create it, or lacking write access, raises
    // IOException.
    if (!tempDir.isDirectory() && !tempDir.mkdirs())
    {
      throw new IOException("Cannot create temporary directory " + tempDir);
    }
    if (!tempDir.canWrite())
    {
      throw new IOException("Temporary directory not writable: " + tempDir);
    }
    return tempDir;
  }

  public File createTempFile() throws IOException
  {
    File file = File.createTempFile("bb", ".tmp", getTempDir());
    // The file is removed when the JVM exits.
    file.deleteOnExit();
    return file;
  }

  /**
   * The file named by the setting fileName (a path relative to the platform directory), or the
   * file at that path if no setting has the name.
   */
  public File getConfiguredFile(String fileName, boolean expected) throws InitializationException
  {
    // The setting name doubles as the default path.
    File file = resolveFile(getBbProperty(fileName, fileName));
    // When expected, an empty file counts the same as a missing one.
    if (expected && (!file.isFile() || file.length() == 0))
    {
      throw new InitializationException("Configured file missing or empty: " + file);
    }
    return file;
  }

  /**
   * <code>config/&lt;key&gt;</code> and every file of the same name one level down,
   * <code>config/&lt;area&gt;/&lt;key&gt;</code>, sorted by path.
   */
  public File[] getConfiguredFiles(String key, boolean onPlatform) throws InitializationException
  {
    File configDir = new File(_bbDir, CONFIG_DIR);
    List<File> files = new ArrayList<File>();
    File top = new File(configDir, key);
    if (top.isFile())
    {
      files.add(top);
    }
    // listFiles returns null when config is not a directory.
    File[] areas = configDir.listFiles();
    if (areas != null)
    {
      for (File area : areas)
      {
        File file = new File(area, key);
        // Only one level below config is searched.
        if (area.isDirectory() && file.isFile())
        {
          files.add(file);
        }
      }
    }
    // File order is by path name, so the top-level file is not necessarily first.
    Collections.sort(files);
    return files.toArray(new File[files.size()]);
  }

  public void addCustomProperties(String newFileName, File baseDirectory, boolean forceLoad)
    throws InitializationException
  {
    File file = new File(baseDirectory, newFileName);
    Properties props = new Properties();
    // With forceLoad, a missing file gives empty properties instead of an error.
    if (file.isFile())
    {
      try
      {
        props = PropertiesUtil.loadFromFile(file);
      }
      catch (IOException e)
      {
        throw new InitializationException("Cannot read " + file, e);
      }
    }
    else if (!forceLoad)
    {
      throw new InitializationException("Custom properties not found: " + file);
    }
    // Also merged into the bb settings; a later load overrides earlier values of the same name.
    _customProperties.put(newFileName, props);
    _bbProperties.putAll(props);
  }

  public Properties getCustomProperties(String propertiesFileName, boolean inSystemPath)
    throws InitializationException
  {
    Properties props = _customProperties.get(propertiesFileName);
    if (props == null)
    {
      // Loaded with forceLoad, so a missing file is cached as empty. Without inSystemPath, the
      // name is resolved against the process working directory.
      addCustomProperties(propertiesFileName, inSystemPath ? _bbDir : new File("."), true);
      props = _customProperties.get(propertiesFileName);
    }
    return props;
  }

  private File resolve(String path)
  {
    File file = new File(path);
    // Absolute paths are used as given.
    return file.isAbsolute() ? file : new File(_bbDir, path);
  }
}
