package blackboard.admin.snapshot.config;

import blackboard.admin.persist.course.CloneConfig;
import blackboard.admin.snapshot.util.ConversionUtility;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;

import java.util.Properties;

/**
 * Settings of one snapshot run, read from the given properties, and its messages, read from the
 * "snapshot" resource bundle.
 */
public class ConfigurationManager
{
  private static final String BUNDLE = "snapshot";

  /**
   * General settings that callers read with a default value.
   */
  public enum GeneralSetting
  {
    DeleteContent("course.delete.content", "false");

    private final String _key;
    private final String _defaultValue;

    GeneralSetting(String key, String defaultValue)
    {
      _key = key;
      _defaultValue = defaultValue;
    }

    public String getKey()
    {
      return _key;
    }

    public String getDefaultValue()
    {
      return _defaultValue;
    }
  }

  private final Properties _settings;

  private ConfigurationManager(Properties settings)
  {
    _settings = settings != null ? settings : new Properties();
  }

  public static ConfigurationManager getInstance(Properties settings)
  {
    return new ConfigurationManager(settings);
  }

  public String getSetting(String key)
  {
    return _settings.getProperty(key);
  }

  public String getSetting(String key, String defaultValue)
  {
    return _settings.getProperty(key, defaultValue);
  }

  /**
   * The setting as an int; 0 when it is absent or not a number.
   */
  public int getNumericSetting(String key)
  {
    try
    {
      return Integer.parseInt(getSetting(key, "0").trim());
    }
    catch (NumberFormatException e)
    {
      return 0;
    }
  }

  /**
   * Field delimiter of delimited feeds, the first character of "data.delimeter" (comma when unset).
   */
  public char getDelimiter()
  {
    String delim = getSetting("data.delimeter");
    return (delim == null || delim.length() == 0) ? ',' : delim.charAt(0);
  }

  public String getEscapeSequence()
  {
    return getSetting("escape.sequence", "\\");
  }

  public boolean isSOAPEnabled()
  {
    return ConversionUtility.getBoolean(getSetting("soap.enabled"));
  }

  public String getMessage(String key)
  {
    return BundleManagerFactory.getInstance().getBundle(BUNDLE).getString(key);
  }

  public String getMessage(String key, String... args)
  {
    return BundleManagerFactory.getInstance().getBundle(BUNDLE).getString(key, args);
  }

  /**
   * Message of the snapshot bundle in the platform's default locale, used for validation errors.
   */
  public static String getGlobalLocaleExceptionMessage(String key)
  {
    BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle(BUNDLE);
    return bundle.getString(key);
  }

  /**
   * Clone configuration of courses created from templates: the areas listed (comma separated) in
   * "clone.areas", all areas when unset.
   */
  public static CloneConfig getCloneConfiguration(Properties settings)
  {
    CloneConfig cfg = new CloneConfig();
    String areas = settings != null ? settings.getProperty("clone.areas", "") : "";
    if (areas.trim().length() == 0)
    {
      cfg.includeArea(CloneConfig.Area.ALL);
    }
    else
    {
      for (String area : areas.split(","))
      {
        cfg.includeArea(CloneConfig.Area.fromExternalString(area.trim()));
      }
    }
    cfg.setIsCommandLineRequest(true);
    return cfg;
  }
}
