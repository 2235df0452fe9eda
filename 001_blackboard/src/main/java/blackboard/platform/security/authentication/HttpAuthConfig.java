package blackboard.platform.security.authentication;

import blackboard.base.InitializationException;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.log.LogServiceFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The settings of one authentication type, read from config/authentication.properties under the
 * Blackboard directory:
 * <pre>
 * auth.type.&lt;type&gt;.impl=module class
 * auth.type.&lt;type&gt;.display=display name
 * auth.type.&lt;type&gt;.&lt;property&gt;=value
 * auth.type.&lt;type&gt;.&lt;n&gt;.&lt;property&gt;=value   (sub-configuration n, e.g. one LDAP server)
 * </pre>
 * "true"/"false" values are read as Booleans, "..._factory"/"..._class" values as classes and
 * everything else as Strings.
 */
public class HttpAuthConfig
{
  public static final String CONFIG_FILE = "config/authentication.properties";
  public static final String INSTALLED_TYPE_PROPERTY = "bbconfig.auth.type";
  private static final String PREFIX = "auth.type.";

  /**
   * Entries are never removed or rebuilt, so later edits to the file are not seen by this class.
   */
  private static final Map<String, HttpAuthConfig> CONFIGS = new ConcurrentHashMap<String, HttpAuthConfig>();
  private static volatile Properties _file;

  private final String _authType;
  private final Map<String, Object> _properties = new HashMap<String, Object>();
  private final Map<String, String> _loadErrors = new LinkedHashMap<String, String>();
  private final ArrayList<HttpAuthConfig> _subConfigs = new ArrayList<HttpAuthConfig>();

  private HttpAuthConfig(String authType, String prefix, Properties props)
  {
    _authType = authType;
    // Sorted by number, so sub-configuration 2 comes before 10; string order would put 10 first.
    Map<Integer, String> subPrefixes = new java.util.TreeMap<Integer, String>();
    for (String key : props.stringPropertyNames())
    {
      if (!key.startsWith(prefix))
      {
        continue;
      }
      String rest = key.substring(prefix.length());
      int dot = rest.indexOf('.');
      // "auth.type.ldap.1.host" opens sub-configuration 1 with prefix "auth.type.ldap.1.", while
      // "auth.type.ldap.host" stays a property "host". A key ending in a bare number, with no dot
      // after it, also stays a plain property.
      if (dot > 0 && rest.substring(0, dot).matches("\\d+"))
      {
        subPrefixes.put(Integer.valueOf(rest.substring(0, dot)), prefix + rest.substring(0, dot + 1));
      }
      else
      {
        // Values are trimmed but keys are not.
        _properties.put(rest, toObject(rest, props.getProperty(key).trim()));
      }
    }
    for (String subPrefix : subPrefixes.values())
    {
      // Each sub-configuration rescans all properties under its own prefix, so "1.2.x" nests one
      // level deeper.
      _subConfigs.add(new HttpAuthConfig(authType, subPrefix, props));
    }
  }

  /**
   * "true"/"false" become Booleans; values of "..._factory" and "..._class" settings are loaded
   * as classes (a class that cannot be loaded is recorded as a load error); others stay Strings.
   */
  private Object toObject(String name, String value)
  {
    // This check comes first, so "x_class=true" becomes a Boolean. Case is ignored, so "TRUE" also
    // counts.
    if ("true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value))
    {
      return Boolean.valueOf(value);
    }
    // An empty value stays an empty String.
    if ((name.endsWith("_factory") || name.endsWith("_class")) && value.length() > 0)
    {
      try
      {
        return Class.forName(value);
      }
      catch (ClassNotFoundException | LinkageError e)
      {
        _loadErrors.put(name, "class not found: " + value);
        // getProperty then returns null, the same as for an unset key. The cause shows only in
        // getPropObjLoadErrs.
        return null;
      }
    }
    return value;
  }

  private static synchronized Properties getFile() throws InitializationException
  {
    // Synchronized, so the file is read once even under concurrent calls. A failed read leaves
    // _file null, and the next call tries again.
    if (_file == null)
    {
      Properties props = new Properties();
      ConfigurationService cfg = ConfigurationServiceFactory.getInstance();
      File file = new File(cfg.getBlackboardDir(), CONFIG_FILE);
      try (InputStream in = new FileInputStream(file))
      {
        props.load(in);
        _file = props;
      }
      catch (IOException e)
      {
        throw new InitializationException("Cannot read " + CONFIG_FILE, e);
      }
    }
    return _file;
  }

  /** @throws InitializationException if the settings file cannot be read */
  public static HttpAuthConfig getInstance(String authType) throws InitializationException
  {
    // Get and put are separate steps, so two threads may build the same type twice; the last put
    // wins.
    HttpAuthConfig config = CONFIGS.get(authType);
    if (config == null)
    {
      // The trailing dot keeps "auth.type.ldapx.impl" out of type "ldap".
      config = new HttpAuthConfig(authType, PREFIX + authType + ".", getFile());
      CONFIGS.put(authType, config);
    }
    return config;
  }

  public static String getInstalledAuthType()
  {
    return ConfigurationServiceFactory.getInstance().getBbProperty(INSTALLED_TYPE_PROPERTY);
  }

  public static HttpAuthConfig getInstalledInstance() throws InitializationException
  {
    return getInstance(getInstalledAuthType());
  }

  /** @return the configuration of the installed authentication type, as getInstalledInstance */
  public static HttpAuthConfig getInstance() throws InitializationException
  {
    return getInstalledInstance();
  }

  /** @return the display name of the type ("display" setting), or the type itself */
  public static String getDisplayAuthType(String authType)
  {
    try
    {
      Object display = getInstance(authType).getProperty("display");
      return (display == null) ? authType : display.toString();
    }
    catch (InitializationException e)
    {
      // An unreadable file falls back to the type name itself.
      return authType;
    }
  }

  /**
   * Creates, configures and initializes the module of the authentication type.
   *
   * @throws IllegalStateException if the type names no usable module class
   */
  public static HttpAuthModule getModule(String authType)
  {
    HttpAuthConfig config;
    try
    {
      config = getInstance(authType);
    }
    catch (InitializationException e)
    {
      // Turns the checked failure into an unchecked one, since this method declares none.
      throw new IllegalStateException(e.getMessage(), e);
    }
    Object impl = config.getProperty("impl");
    if (impl == null)
    {
      throw new IllegalStateException("No authentication module configured for type " + authType);
    }
    try
    {
      // A new module is created on every call. A missing or inaccessible no-argument constructor
      // ends in the catch below.
      HttpAuthModule module = (HttpAuthModule) Class.forName(impl.toString().trim()).getDeclaredConstructor()
          .newInstance();
      // setConfig runs before init, so init can read the settings.
      module.setConfig(config);
      module.init(ConfigurationServiceFactory.getInstance());
      return module;
    }
    catch (ReflectiveOperationException | ClassCastException e)
    {
      LogServiceFactory.getInstance().logError("Cannot create authentication module " + impl, e);
      throw new IllegalStateException("Cannot create authentication module " + impl, e);
    }
  }

  public String getAuthType()
  {
    return _authType;
  }

  /** @return the property value (Boolean or String), or null */
  public Object getProperty(String name)
  {
    return _properties.get(name);
  }

  public boolean getUseChallenge()
  {
    // Only a Boolean true counts; a value such as "yes" gives false.
    return Boolean.TRUE.equals(getProperty("use_challenge"));
  }

  public ArrayList<HttpAuthConfig> getSubConfigs()
  {
    // Returns the live list, not a copy.
    return _subConfigs;
  }

  /** @return problems met while loading the settings, by setting */
  public Map<String, String> getPropObjLoadErrs()
  {
    // Returns the live map, not a copy.
    return _loadErrors;
  }
}
