package blackboard.platform.intl;

import blackboard.data.registry.SystemRegistryUtil;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.platform.intl.resource.BbPropertyResourceBundle;
import blackboard.platform.plugin.PlugInManagerFactory;
import blackboard.util.StringUtil;

import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.ResourceBundle;
import java.util.Set;

/**
 * This is a wrapper for an underlying resource bundle. This class provides
 * methods for getting resources in a particular {@link blackboard.platform.intl.BbLocale}. If the underlying
 * bundle does not contain a message for the desired locale, the base locale is used.
 */
public class BbResourceBundle
{
  public static final String ERROR_MESSAGE =
      "Error: Could not load message: ";      // Error message when bundle is missing
  public static final String FALLBACK_LOCALE =
      "en_US";                 // Locale used if resource not found

  /////////////////////////////////
  // Members
  /////////////////////////////////
  private ResourceBundle _bundle = null;  // Underlying java.util.ResourceBundle object
  private BbLocale _locale = null;        // BbLocale bundle wraps
  private String _bundleName = null;

  /**
   * Constructor.
   * @param bundle ResourceBundle object to wrap
   * @param locale BbLocale used to resolve translations
   */
  public BbResourceBundle(ResourceBundle bundle, BbLocale locale)
  {
    _bundle = bundle;
    _locale = locale;
  }

  /**
   * @return {@link blackboard.platform.intl.BbLocale}
   */
  public BbLocale getLocale()
  {
    return _locale;
  }

  /**
   * @return java.util.ResourceBundle
   */
  public ResourceBundle getResourceBundle()
  {
    return _bundle;
  }

  /**
   * @param expectMissingResource If true, the trace-level error message is never returned
   * @param returnNullIfMissing if we cant find the bundle return null
   * @return Resource string for key, looked up in the fallback locale en_US if missing here
   */
  public String getStringWithFallbackLocale(String key, boolean expectMissingResource, boolean returnNullIfMissing)
  {

    // Check if the key exists in this bundle and return the string if it is
    if (_bundle.containsKey(key))
    {
      // A key that is present always wins, even if its value is empty, so no fallback lookup
      // happens.
      return _bundle.getString(key);
    }
    else if (!expectMissingResource)
    {
      // If the key doesn't exist and missing resources are unexpected, return an error message when tracing is on
      try
      {
        // Any failure in reading or parsing the trace level is swallowed, and the lookup goes on
        // to the fallback locale as if tracing were off.
        String traceLevel = SystemRegistryUtil.getPersistentString("bundle.error.tracelevel", "0");
        int iTraceLevel = Integer.parseInt(traceLevel);
        if (iTraceLevel > 0)
          return ERROR_MESSAGE + key;
      }
      catch (Exception e)
      {
      }
    }

    // Recursion ends at en_US: the fallback bundle's locale equals FALLBACK_LOCALE, so its own
    // lookup never falls back again. This assumes the locale manager returns en_US for that name.
    String currentLocale = _locale.getLocale();
    // If the current locale is not the fallback locale, check for the item in the fallback locale.
    if (!currentLocale.equals(FALLBACK_LOCALE))
    {
      BbResourceBundle fallbackBundle = getFallbackBundle();
      return fallbackBundle.getStringWithFallbackLocale(key, expectMissingResource, returnNullIfMissing);
    }

    // Reached only in the en_US bundle, so a missing key yields null or the key itself only after
    // both locales have been tried.
    if (returnNullIfMissing)
      return null;
    // If the curent locale is the fallback locale and there is no value return the key
    return key;
  }

  /**
   * @param key Message resource key.
   * @return Resource string for key.
   */
  public String getString(String key)
  {
    // With these flags a missing key returns the key, or ERROR_MESSAGE plus the key when
    // bundle.error.tracelevel is above zero.
    return getStringWithFallbackLocale(key, false, false);
  }

  /**
   * @param key Message resource key.
   * @param returnNullIfMissing if we cant find the bundle return null
   * @return Resource string for key.
   */
  public String getString(String key, boolean returnNullIfMissing)
  {
    return getStringWithFallbackLocale(key, false, returnNullIfMissing);
  }

  /**
   *
   * @param key Message resource key.
   * @return Returns the resource string if it is found, otherwise just returns
   * the key name.
   */
  public String getStringWithDefault(String key)
  {
    // A null or empty key is returned unchanged, with no lookup.
    if (StringUtil.notEmpty(key))
      return getStringWithFallbackLocale(key, true, false);
    return key;
  }

  /**
   * Returns the resource string for the key, if exists, otherwise returns second resource
   * string with the second key, if exists, otherwise returns the second key.
   * @param key1 Message resource key for the first getString() call.
   * @param key2 Message resource key for the second getString() call if first resource is not found.
   * @return the resource string.
   */
  public String getStringWithFallback(String key1, String key2)
  {
    // Passing true for returnNullIfMissing makes a miss show up as null, which is what lets key2
    // be tried next.
    String value = getStringWithFallbackLocale(key1, true, true);
    if (value != null)
    {
      return value;
    }
    return getStringWithDefault(key2);
  }

  /**
   * Returns the resource string for the key, if exists, otherwise returns second resource
   * string with the second key, if exists, otherwise returns the second key.
   * @param key1 Message resource key for the first getString() call.
   * @param key2 Message resource key for the second getString() call if first resource is not found.
   * @return the resource string.
   */
  public String getStringWithFallback(String key1, String key2, String[] args)
  {
    String unformatted = getStringWithFallback(key1, key2);
    try
    {
      // The pattern may be key2 itself if neither key resolves; a malformed pattern then comes
      // back unformatted.
      MessageFormat formatter = new MessageFormat(unformatted);
      return formatter.format(args);
    }
    catch (IllegalArgumentException ex)
    {
      return unformatted;
    }
  }

  /**
   * Returns the localized string associated with the specified key and with each instance of
   * "{n}" in the string replaced by the nth element of the "args" array.  If
   * a corresponding resource entry is not found in the bundle, the class
   * will search the base locale for the resource.  If the resource is not
   * found, or if the "args" array is invalid, then:
   *
   *  1) If the resource was found, the string is returned but the arguments are not
   *  replaced with the values.
   *  2) If the resource was not found, the key is returned.
   *
   * @param key Message resource key.
   * @param args array of replacement values.
   * @return Resource string for key.
   */
  public String getString(String key,
                          Object args[])
  {
    // A null args array throws NullPointerException, and so does a null element when toString() is
    // called on it.
    String[] strArgs = new String[args.length];
    Object obj = null;
    for (int i = 0; i < args.length; i++)
    {
      obj = args[i];
      if (obj instanceof String)
        strArgs[i] = (String) obj;
      else if (obj instanceof Date)
        strArgs[i] = _locale.formatDate((Date) obj, BbLocale.Date.DEFAULT);
      else if (obj instanceof Calendar)
        strArgs[i] = _locale.formatDate(((Calendar) obj).getTime(), BbLocale.Date.DEFAULT);
      else if (obj instanceof User)
        strArgs[i] = _locale.formatName((User) obj, BbLocale.Name.DEFAULT);
      else
        strArgs[i] = obj.toString();
    }

    // Calls the String... overload, so an empty args array returns the raw string without running
    // MessageFormat.
    return getString(key, strArgs);
  }

  /**
   * You should not call this method, it exists only for backwards compatibility.
   * Instead call getString(key, new Object[]{arg}) directly
   */
  public String getString(String key, String arg)
  {
    return getString(key, new String[]{arg});
  }


  /**
   * MessageFormat treats single quotes as escapes, so "don't" formats as "dont" when args are
   * given but stays intact when args are empty.
   */
  public String getString(String key, String... args)
  {
    String unformatted = getString(key);
    if (args == null || args.length == 0)
      return unformatted;
    try
    {
      MessageFormat formatter = new MessageFormat(unformatted);
      return formatter.format(args);
    }
    catch (IllegalArgumentException ex)
    {
      return unformatted;
    }
  }

  /**
   * @see blackboard.platform.intl.BbResourceBundle#getString(String)
   * @param key Message resource key.
   * @param argsList Message variable arguments.
   * @return Resource string for key.
   * @deprecated
   */
  @Deprecated
  public String getString(String key, MessageArgList argsList)
  {
    try
    {
      String sOldTemplate, sNewTemplate;

      // Lookup is done before argument replacement, so a missing key gives the key text as the
      // template. If the key has no braces, it is returned as it is.
      sOldTemplate = getStringWithFallbackLocale(key, false, false);

      // Replace {param} with indexing {n}
      sNewTemplate = replaceArgTags(sOldTemplate, argsList);

      // Use java.text.MessageFormat to format the string
      try
      {
        // The locale is set before applyPattern so that number and date subformats in the pattern
        // use this bundle's locale.
        MessageFormat formatter = new MessageFormat("");
        formatter.setLocale(_locale.getLocaleObject());

        formatter.applyPattern(sNewTemplate);
        // The {n} indexes made by replaceArgTags must match the positions in this array.
        Object[] arguments = argsList.getArgObjects();
        return formatter.format(arguments);
      }
      catch (IllegalArgumentException lae)
      {
        // Return the template if the string couldn't be parsed.
        return sNewTemplate;
      }
    }
    catch (BbResourceException e)
    {
      // Return template that reads that reads Error: Could not load message {key}
      return ERROR_MESSAGE + key;
    }
  }

  /**
   * Returns a new set on each call, so changes to it do not reach the bundle.
   */
  public Set<String> getKeys()
  {
    Set<String> keys = new HashSet<String>();
    Enumeration<String> e = _bundle.getKeys();
    while (e.hasMoreElements())
      keys.add(e.nextElement());
    return keys;
  }

  public String getKey(String bundleValue)
  {
    // Throws ClassCastException unless the wrapped bundle is a BbPropertyResourceBundle.
    return ((BbPropertyResourceBundle) _bundle).getKey(bundleValue);
  }

  /**
   * This replaces the arguments in the template with "{n}" for indexing and populates the
   * argumentsObjectArray with the arguments themselves.
   */
  private String replaceArgTags(String sOldTemplate, MessageArgList argsList)
      throws BbResourceException
  {
    // Original template is invalid
    // DOES NOt throw exception if argList is null, returns the string
    StringBuilder sbNewTemplate = new StringBuilder();
    // Example: with argsList mapping "name" to "{0}", "Hi {name}!" becomes "Hi {0}!". Each lookup
    // value is expected to carry its own braces.
    int iStartIndex = 0;
    int iArgStartIndex = 0;
    int iArgEndIndex = 0;

    // A null template or a null argsList yields "" rather than the template.
    if (sOldTemplate != null && argsList != null)
    {
      while (iStartIndex < sOldTemplate.length())
      {
        // Get the a new open brace index on the next pass through
        iArgStartIndex = sOldTemplate.indexOf("{", iStartIndex);

        // When no more braces are found, append the remainder of the template and exit
        if (iArgStartIndex == -1)
        {
          sbNewTemplate.append(sOldTemplate.substring(iStartIndex, sOldTemplate.length()));
          iStartIndex = sOldTemplate.length();
          continue;
        }

        sbNewTemplate.append(sOldTemplate.substring(iStartIndex, iArgStartIndex));

        // Get the "param" without {}
        iArgEndIndex = sOldTemplate.indexOf("}", iArgStartIndex);
        // A "{" with no closing "}" makes indexOf return -1, and substring then throws
        // StringIndexOutOfBoundsException.
        String varName = sOldTemplate.substring(iArgStartIndex + 1, iArgEndIndex);

        // Set the parameter and return the string
        String argTag = argsList.get(varName);
        if (argTag != null)
        {
          // Remove the curly braces ( { }).
          String tmp = replaceArgTags(argTag.substring(1, argTag.length() - 1), argsList);
          argTag = "{" + tmp + "}";

          sbNewTemplate.append(argTag);
        }
        else
        {
          throw new BbResourceException("Argument " + varName + " not found in MessageArgList.");
        }
        // Scanning resumes after the closing brace, so text outside the braces is copied once.
        iStartIndex = iArgEndIndex + 1;
      }
    }

    return sbNewTemplate.toString();
  }

  public String getBundleName()
  {
    return _bundleName;
  }

  public void setBundleName(String name)
  {
    _bundleName = name;
  }

  /**
   * @return BbResourceBundle
   */
  private BbResourceBundle getFallbackBundle()
  {
    BbLocale fallbackLocale = LocaleManagerFactory.getInstance().getLocale(FALLBACK_LOCALE);
    Id pluginId = null;
    // Plugin bundles are looked up by plugin id; if no id is found, the lookup falls through to a
    // named bundle. A null _bundleName throws here, so every bundle that can fall back needs
    // setBundleName.
    if (_bundleName.startsWith("PLUGINS_"))
    {
      if (null != (pluginId = PlugInManagerFactory.getInstance().getPluginId(_bundleName)))
        return BundleManagerFactory.getInstance().getPluginBundle(pluginId, fallbackLocale.getLocale());
    }
    return BundleManagerFactory.getInstance().getBundle(_bundleName, fallbackLocale.getLocale());
  }
}
