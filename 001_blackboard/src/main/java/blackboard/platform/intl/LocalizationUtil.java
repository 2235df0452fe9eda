package blackboard.platform.intl;

import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.persist.course.CourseDbLoader;
import blackboard.platform.LicenseComponent;
import blackboard.platform.LicenseManager;
import blackboard.platform.LicenseManagerFactory;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManager;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.ContextCachingLoader;
import blackboard.util.ExceptionUtil;
import blackboard.util.RequestUtil;
import blackboard.util.StringUtil;
import blackboard.util.UrlUtil;

import com.google.common.base.Optional;
import com.google.common.base.Supplier;

import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.text.CollationKey;
import java.text.Collator;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Localization utility routines
 */
public class LocalizationUtil {
  private static final String LOCALE_LOCK = "locale.lock";
  private static final int MAX_BUNDLE_NAME_LEN = 50;

  /**
   * Returns a string collator for the current locale
   * 
   * @return The collator
   */
  public static Collator getStringCollator() {
    return Collator.getInstance(getLocale().getLocaleObject());
  }

  /**
   * Compare two strings
   * 
   * @param str1
   *          The first string
   * @param str2
   *          The second string
   * @param bIgnoreCase
   *          True to ignore case, false otherwise
   * @return The comparison result
   */
  public static int compareStrings(String str1, String str2, boolean bIgnoreCase) {
    if (null == str1) {
      str1 = "";
    }

    if (null == str2) {
      str2 = "";
    }

    // Check for case insensitive compare
    if (bIgnoreCase) {
      // A null locale makes compareStringsIgnoreCase fall back to the current request locale, the
      // same one the collator path below uses.
      return compareStringsIgnoreCase(str1, str2, null);
    }

    // Use the collator
    return getStringCollator().compare(str1.replace(' ', '_'), str2.replace(' ', '_'));
  }

  /**
   * Compare two strings without case sensitivity. Both strings are lower-cased in the given locale before collating.
   *
   * @param str1
   *          The first string
   * @param str2
   *          The second string
   * @param locale
   *          The locale to use for collating
   * @return The comparison value
   */
  public static int compareStringsIgnoreCase(String str1, String str2, Locale locale) {
    if (null == str1) {
      str1 = "";
    }

    if (null == str2) {
      str2 = "";
    }

    if (null == locale) {
      locale = getLocale().getLocaleObject();
    }

    // Lower-casing uses the same locale as the collator, so rules such as the Turkish dotless i
    // are applied consistently on both sides of the comparison.
    return Collator.getInstance(locale).compare(str1.toLowerCase(locale).replace(' ', '_'),
        str2.toLowerCase(locale).replace(' ', '_'));
  }

  /**
   * Convert a string to lower-case
   * 
   * @param value
   *          The value to convert
   * @return The converted string
   */
  public static String toLowerCase(String value) {
    // Null and empty input are returned as given, so a null stays null instead of throwing.
    if (StringUtil.isEmpty(value)) {
      return value;
    }

    return value.toLowerCase(getLocale().getLocaleObject());
  }

  /**
   * Convert a string to upper-case
   * 
   * @param value
   *          The value to convert
   * @return The converted string
   */
  public static String toUpperCase(String value) {
    if (StringUtil.isEmpty(value)) {
      return value;
    }

    return value.toUpperCase(getLocale().getLocaleObject());
  }

  /**
   * Returns the appropriate NumberFormat object for the locale
   * 
   * @return The NumberFormat object
   */
  public static NumberFormat getNumberFormat() {
    return getLocale().getNumberFormat();
  }

  /**
   * Returns number format based on exponential pattern
   * 
   * @return exponential number format
   */
  public static NumberFormat getExponentNumberFormat() {
    // The cast assumes the locale's NumberFormat is a DecimalFormat; any other subclass throws
    // ClassCastException here.
    DecimalFormat nf = (DecimalFormat) getLocale().getNumberFormat();
    // The pattern is applied to whatever object getNumberFormat returns; if that object is shared
    // rather than fresh, later callers see the exponent pattern too.
    nf.applyPattern("0.00#E00#");
    return nf;
  }

  /**
   * Returns the appropriate PercentFormat object for the locale
   * 
   * @return The PercentFormat object
   */
  public static NumberFormat getPercentFormat() {
    return getLocale().getPercentFormat();
  }

  /**
   * Returns a string with the number tailed with necessary padding zero that is in compliant to the number of desired digits.
   * 
   * @param num
   *          The number value to be formatted.
   * @param maxintdigits
   *          maximum number of digits before the decimal point.
   * @param minintdigits
   *          minimum number of digits before the decimal point.
   * @param maxfractiondigits
   *          maximum number of digits after the decimal point.
   * @param minfractiondigits
   *          minimum number of digits after the decimal point.
   * @return The formatted number
   */
  public static String formatNumberWithSpecifiedDigits(final double num, final int maxintdigits, final int minintdigits,
      final int maxfractiondigits, final int minfractiondigits) {
    return formatNumberWithSpecifiedDigits(getLocale(), num, maxintdigits, minintdigits, maxfractiondigits, minfractiondigits);
  }

  /**
   * Returns a string with the number tailed with necessary padding zero that is in compliant to the number of desired digits.
   * 
   * @param locale
   *          The desired locale
   * @param num
   *          The number value to be formatted.
   * @param maxintdigits
   *          maximum number of digits before the decimal point.
   * @param minintdigits
   *          minimum number of digits before the decimal point.
   * @param maxfractiondigits
   *          maximum number of digits after the decimal point.
   * @param minfractiondigits
   *          minimum number of digits after the decimal point.
   * @return The formatted number
   */
  public static String formatNumberWithSpecifiedDigits(final BbLocale locale, final double num, final int maxintdigits,
      final int minintdigits, final int maxfractiondigits, final int minfractiondigits) {
    // The four setters change the returned format object itself; if the locale hands back a shared
    // instance, these digit limits persist for later callers.
    final NumberFormat numberformat = locale.getNumberFormat();
    numberformat.setMaximumIntegerDigits(maxintdigits);
    // NumberFormat clamps so that min never exceeds max; the minimum is set after the maximum, so
    // a minimum larger than the maximum raises the maximum to match.
    numberformat.setMinimumIntegerDigits(minintdigits);
    numberformat.setMaximumFractionDigits(maxfractiondigits);
    numberformat.setMinimumFractionDigits(minfractiondigits);
    return numberformat.format(num);
  }

  /**
   * Format a Date in the current locale
   * 
   * @param date
   *          The date
   * @param dateStyle
   *          The date style
   * @param timeStyle
   *          The time style
   * @return The formatted date/time
   */
  public static String formatDateTime(Date date, BbLocale.Date dateStyle, BbLocale.Time timeStyle) {
    BbLocale locale = LocaleManagerFactory.getInstance().getLocale();
    return locale.formatDateTime(date, dateStyle, timeStyle);
  }

  /**
   * Format a Date in the current locale, with special handling for dates near the current date.
   * 
   * @param date
   *          The date
   * @param dateStyle
   *          The date style
   * @param timeStyle
   *          The time style
   * @return The formatted date/time
   */
  public static String formatDateTimeWithSpecialNearDates(Date date, BbLocale.Date dateStyle, BbLocale.Time timeStyle) {
    BbLocale locale = LocaleManagerFactory.getInstance().getLocale();
    return locale.formatDateTimeWithSpecialNearDates(date, dateStyle, timeStyle);
  }


  /**
   * Format a Date in the current locale
   * 
   * @param date
   *          The date
   * @param dateStyle
   *          The date style
   * @return The formatted date
   */
  public static String formatDate(Date date, BbLocale.Date dateStyle) {
    BbLocale locale = LocaleManagerFactory.getInstance().getLocale();
    return locale.formatDate(date, dateStyle);
  }

  /**
   * Parse a number from a string
   * 
   * @param str
   *          The string to parse
   * @return The parsed number
   */
  public static double parseNumber(String str) {
    return getLocale().parseNumber(str);
  }

  /**
   * Parse a long number from a string
   * 
   * @param str
   *          The string to parse
   * @return The parsed number
   */
  public static long parseNumberAsLong(String str) {
    return getLocale().parseNumberAsLong(str);
  }

  /**
   * Parse a numeric String
   * 
   * @param str
   *          The numeric string to parse
   * @return a String
   */
  public static String parseNumberAsString(String str) throws ParseException {
    return getLocale().parseNumericString(str);
  }

  /**
   * Returns a string for the desired property within the resource bundle. No exception is thrown, instead the key is returned
   * if an error occurred.
   * 
   * @param strBundle
   *          (String) strBundle within resource bundle properties file
   * @param key
   *          (String) key identifier within strBundle to identify a string within the resource
   * 
   * @return String Desired locale-specific string
   * 
   */
  public static String getSafeBundleString(String strBundle, String key) {
    try {
      return getBundleString(strBundle, key);
    } catch (Throwable t) {
      // Catching Throwable would also swallow ThreadDeath, so it is passed to checkForThreadDeath
      // before the key is returned as the fallback text.
      ExceptionUtil.checkForThreadDeath(t);
      return key;
    }
  }

  /**
   * Return the resource bundle definition for the given strBundle
   * 
   * @param strBundle
   *          (String) file within resource bundle properties
   * 
   * @return BbResourceBundle Desired locale-specific resource bundle
   * 
   */
  public static BbResourceBundle getBundle(String strBundle) {
    return BundleManagerFactory.getInstance().getBundle(strBundle);
  }

  /**
   * Returns a string for the desired property within the resource bundle file in the current locale.
   * 
   * @param strBundle
   *          (String) strBundle within resource bundle properties file
   * @param key
   *          (String) key identifier within strBundle to identify a string within the resource
   * @return String Desired locale-specific string
   */
  public static String getBundleString(String strBundle, String key) {
    // A null or empty key is returned unchanged without loading any bundle.
    if (StringUtil.isEmpty(key)) {
      return key;
    }

    BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle(strBundle);
    return bundle.getStringWithDefault(key);
  }

  /**
   * Returns a string for the desired property within the resource bundle file in the given locale. No exception is thrown, instead
   * the key is returned if an error occurred.
   * 
   * @param strBundle
   *          (String) strBundle within resource bundle properties file
   * @param key
   *          (String) key identifier within strBundle to identify a string within the resource
   * @param locale
   *          Locale for which resource should be used.
   * @return String Desired locale-specific string
   */
  public static String getSafeBundleString(String strBundle, String key, String locale) {
    try {
      return getBundleString(strBundle, key, locale);
    } catch (Throwable t) {
      ExceptionUtil.checkForThreadDeath(t);
      return key;
    }
  }

  /**
   * Returns a string for the desired property within the resource bundle file in the given locale.
   * 
   * @param strBundle
   *          (String) strBundle within resource bundle properties file
   * @param key
   *          (String) key identifier within strBundle to identify a string within the resource
   * @param locale
   *          Locale for which resource should be used.
   * @return String Desired locale-specific string
   */
  public static String getBundleString(String strBundle, String key, String locale) {
    if (StringUtil.isEmpty(key)) {
      return key;
    }

    BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle(strBundle, locale);
    return bundle.getStringWithDefault(key);
  }

  /**
   * Returns a string for the desired property within the resource bundle file in the current locale. No exception is thrown, instead
   * the key is returned if an error occurred.
   * 
   * @param strBundle
   *          (String) strBundle within resource bundle properties file
   * @param key
   *          (String) key identifier within strBundle to identify a string within the resource
   * @param pluginId
   *          Id of the plugin to retrieve the string for
   * 
   * @return String Desired locale-specific string
   */
  public static String getSafeBundleString(String strBundle, String key, Id pluginId) {
    try {
      return getBundleString(strBundle, key, pluginId);
    } catch (Throwable t) {
      ExceptionUtil.checkForThreadDeath(t);
      return key;
    }
  }

  /**
   * Returns a string for the desired property within the resource bundle file in the current locale.
   * 
   * @param strBundle
   *          (String) bundle file within resource bundle properties
   * @param key
   *          (String) key identifier within strBundle to identify a string within the resource
   * @param pluginId
   *          Id of the plugin to retrieve the string for
   * 
   * @return String Desired locale-specific string
   */
  public static String getBundleString(String strBundle, String key, Id pluginId) {
    if (StringUtil.isEmpty(key)) {
      return key;
    }

    BbResourceBundle bundle;

    // When a plugin id is given the strBundle name is ignored and the plugin's own bundle is used.
    if (null != pluginId) {
      bundle = BundleManagerFactory.getInstance().getPluginBundle(pluginId);
    } else {
      bundle = BundleManagerFactory.getInstance().getBundle(strBundle);
    }

    return bundle.getStringWithDefault(key);
  }

  /**
   * Returns a string for the desired property within the proxy tool's resource bundle in the current locale.
   * 
   * @param key
   *          (String) key identifier to identify a string within the resource
   * @param proxyToolId
   *          Id of the tool to retrieve the string for
   * @return String Desired locale-specific string
   */
  public static String getBundleString(String key, Id proxyToolId) {
    if (null == proxyToolId || StringUtil.isEmpty(key)) {
      return key;
    }

    BbResourceBundle bundle = BundleManagerFactory.getInstance().getProxyToolBundle(proxyToolId);
    // A proxy tool may have no bundle, in which case the key itself serves as the text.
    if (null == bundle) {
      return key;
    }

    return bundle.getStringWithDefault(key);
  }

  /**
   * Returns a string for the desired property within the resource bundle file in the current locale. The returned string may be modified based on the service_level_label
   * 
   * @param strBundle
   *          (String) strBundle within resource bundle properties file
   * @param key
   *          (String) key identifier within strBundle to identify a string within the resource
   * 
   * @return String Desired locale-specific string
   */
  public static String getServiceBundleString(String strBundle, String key) {
    final Course course = ContextManagerFactory.getInstance().getContext().getCourse();

    final Optional<Course.ServiceLevel> serviceLevel = Optional.fromNullable(null == course ? null : course.getServiceLevelType());
    return getServiceBundleString(strBundle, key, serviceLevel);
  }

  /**
   * Returns a string for the desired property within the resource bundle file in the current locale. The returned string may be modified based on the service_level_label
   * 
   * @param strBundle
   *          (String) strBundle within resource bundle properties file
   * @param key
   *          (String) key identifier within strBundle to identify a string within the resource
   * @param serviceLevel
   *          The service level of the course, if known
   * 
   * @return String Desired locale-specific string
   */
  public static String getServiceBundleString(String strBundle, String key, final Optional<Course.ServiceLevel> serviceLevel) {
    final String originalMsg = getBundleString(strBundle, key);
    // if the original message does not contain the label, we are all done
    if (!originalMsg.contains("@X@course.service_level_label")) {
      return originalMsg;
    }

    String newKey = null;
    if (serviceLevel.isPresent()) {
      // COMMUNITY means an organization, anything else a course
      if (serviceLevel.get() == Course.ServiceLevel.COMMUNITY) {
        newKey = key + ".org";
      } else {
        newKey = key + ".course";
      }

      // With a known service level the variant is returned even if it is missing from the bundle;
      // no fallback to the original message happens on this path.
      return getBundleString(strBundle, newKey);
    }

    // Without a known service level, pick the key based on the licensed components
    LicenseManager licenseMgr = LicenseManagerFactory.getInstance();
    // Any community or portal licence selects the combined ".crsorg" variant, for example
    // "title.crsorg".
    if (licenseMgr.isLicensed(LicenseComponent.ENTERPRISE_COMMUNITY) || licenseMgr.isLicensed(LicenseComponent.ENTERPRISE_PORTAL)
        || licenseMgr.isLicensed(LicenseComponent.STANDALONE_PORTAL)) {
      newKey = key + ".crsorg";
    } else {
      newKey = key + ".course";
    }

    final String stringToReturn = getBundleString(strBundle, newKey);
    // getStringWithDefault appears to echo the key when it is missing, so equality with newKey is
    // read as a missing variant and the original message is used instead.
    if (!stringToReturn.equals(newKey)) {
      return stringToReturn;
    }

    return originalMsg;
  }

  /**
   * Returns a string for the desired value, which embeds the resource bundle name, key and optional key arguments
   * 
   * @param value
   *          (String) Embedded bundle string value
   * 
   * @return String Desired locale-specific string
   */
  public static String getEmbeddedBundleString(String value) {
    return getEmbeddedBundleString(value, null);
  }

  /**
   * Returns a string for the desired value, which embeds the resource bundle name, key and optional key arguments
   * 
   * @param value
   *          Embedded bundle string value
   * @param locale
   *          Locale to use
   * @return Desired locale-specific string
   */
  public static String getEmbeddedBundleString(String value, String locale) {
    // Embedded values have the form bundle|key or bundle|key|arg1,arg2; anything without a pipe is
    // plain text and is returned untouched.
    if (StringUtil.isEmpty(value) || !value.contains("|")) {
      return value;
    }

    StringTokenizer tkn = new StringTokenizer(value, "|");
    // StringTokenizer skips empty tokens, so "a||b" counts as two tokens, and a leading or
    // trailing pipe adds no token.
    int tokenCnt = tkn.countTokens();
    if (tokenCnt < 2) {
      return value;
    }

    String strBundle = tkn.nextToken();
    // Treating a first token longer than MAX_BUNDLE_NAME_LEN as plain text keeps ordinary text
    // that happens to contain a pipe from being read as a bundle reference.
    if (strBundle.length() > MAX_BUNDLE_NAME_LEN) {
      return value;
    }

    String key = tkn.nextToken();
    String[] args;
    // Only the third token is used for arguments; any tokens after it are ignored, and commas
    // split it with no escaping, so an argument cannot contain a comma.
    if (tokenCnt > 2) {
      String txt = tkn.nextToken();
      args = txt.split(",");
    } else {
      args = null;
    }

    BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle(strBundle, locale);
    if (null == bundle) {
      return value;
    }

    // The lookup result is used only to test for existence; a missing key returns the original
    // value rather than the key.
    String str = bundle.getString(key, true);
    if (null == str) {
      return value;
    }

    if (null != args) {
      return bundle.getString(key, args);
    } else {
      return str;
    }
  }

  /**
   * Whether the course context is embedded in the query string
   * 
   * @param ctx
   * @return boolean
   */
  public static boolean hasEmbeddedCourseContext(Context ctx) {
    // A missing query.string attribute passes null to getRequestParameter, so the outcome rests on
    // how that call treats null.
    String queryString = (String) ctx.getAttribute("query.string");
    String courseId = UrlUtil.getRequestParameter(queryString, "course_id");
    return StringUtil.notEmpty(courseId);
  }

  /**
   * Retrieves a string to compare. This is put in the abstract interface so that inner classes can be used for comparisons without copying the code for invoking the collator.
   * 
   * @see blackboard.platform.intl.LocalizationUtil#localeSort(java.util.List, boolean)
   * 
   */
  public interface GetString<T> {
    /**
     * Returns a string to compare from the given object.
     * 
     * @param obj
     *          The object
     * @return The string
     */
    public String get(T obj);
  }

  /**
   * Returns item unchanged (i.e., for a list of strings)
   */
  private static final GetString<String> THIS_GETTER = new GetString<String>() {
    public String get(String str) {
      return str;
    }
  };

  /**
   * Sort a list of Strings using the Collator
   * 
   * @param listToSort
   *          The list of Strings to sort
   * @param asc
   *          True for ascending order, false for descending order
   */
  public static void localeSort(List<String> listToSort, final boolean asc) {
    localeSort(listToSort, THIS_GETTER, asc);
  }

  /**
   * Sort a list of objects using the Collator
   * 
   * @see blackboard.platform.intl.LocalizationUtil#GetString
   * 
   * @param listToSort
   *          The list to sort
   * @param stringGetter
   *          The name getter
   * @param asc
   *          True for ascending order, false for descending order
   */
  public static <T> void localeSort(List<T> listToSort, final GetString<T> stringGetter, final boolean asc) {
    final Collator collator = getStringCollator();
    // Collation keys are cached per distinct string for the span of one sort, so each string is
    // turned into a key once rather than on every comparison.
    final Map<String, CollationKey> stringToKey = new HashMap<String, CollationKey>(listToSort.size());

    Comparator<T> comparator = new Comparator<T>() {
      public int compare(T arg0, T arg1) {
        String s0 = stringGetter.get(arg0);
        if (null == s0) {
          s0 = "";
        }

        String s1 = stringGetter.get(arg1);
        if (null == s1) {
          s1 = "";
        }

        // Retrieve or create cached collation keys
        CollationKey k0 = stringToKey.get(s0);
        if (null == k0) {
          k0 = collator.getCollationKey(s0);
          stringToKey.put(s0, k0);
        }

        CollationKey k1 = stringToKey.get(s1);
        if (null == k1) {
          k1 = collator.getCollationKey(s1);
          stringToKey.put(s1, k1);
        }

        // Compare the keys
        return asc ? (k0.compareTo(k1)) : (k1.compareTo(k0));
      }
    };

    // Sort the list
    Collections.sort(listToSort, comparator);
  }

  private static Context getContext() {
    return ContextManagerHolder.CONTEXT_MANAGER.getContext();
  }

  /**
   * Performs locale negotiation, once per request
   * 
   * @param queryString
   *          requestUrl query string
   * @return BbLocale
   */
  public static BbLocale negotiateLocale(final String queryString) {
    Supplier<BbLocale> supplier = new Supplier<BbLocale>() {
      public BbLocale get() {
        return renegotiateLocale(queryString);
      }
    };

    // The result is cached in the context under the query string, so negotiation runs at most once
    // per request for a given query string.
    return ContextCachingLoader.getCachedObject(BbLocale.class, "LocalizationUtil", "locale", queryString, supplier);
  }

  private static BbLocale renegotiateLocale(final String queryString) {
    try {
      // Negotiation runs privileged so the context, course and locale lookups are not limited by
      // the caller's permissions.
      return (BbLocale) AccessController.doPrivileged(new PrivilegedExceptionAction<Object>() {
        public Object run() throws Exception {
          Context ctx = getContext();

          // Lock to prevent recursive calls
          if (null != ctx.getAttribute(LOCALE_LOCK))
            return LocaleManagerFactory.getInstance().getDefaultLocale();

          ctx.setAttribute(LOCALE_LOCK, "Y");

          try {
            String courseId = extractCourseId(queryString);

            // Retrieve the user locale
            BbLocale userLocale = null;
            // The guest session locale applies only with a request context; a logged-in non-guest
            // user's locale checked next overrides it.
            if (ctx.hasRequestContext() && null != ctx.getGuestSessionLocale()) {
              // Use the guest session locale
              userLocale = LocalizationUtil.getLocale(ctx.getGuestSessionLocale());
            }

            if (ctx.hasUserContext() && (!ctx.getUser().isGuest())) {
              // Use the logged-in user locale
              userLocale = LocalizationUtil.getLocale(ctx.getLocale());
            }

            // Check for user context
            if (!ctx.hasCourseContext() && (StringUtil.isEmpty(courseId))) {
              // A user locale is used only if it is both available and enabled for users;
              // otherwise the default locale applies.
              if ((null != userLocale) && userLocale.getIsAvailable() && userLocale.getIsUserEnabled()) {
                return userLocale;
              } else {
                return LocaleManagerFactory.getInstance().getDefaultLocale();
              }
            }

            // Check whether the course has to be loaded (e.g. if
            // we're loading framed content specifying course ID but we're
            // not really in a course context.)
            if (ctx.hasCourseContext() && !ctx.getCourseId().toExternalString().equals(courseId)) {

              Course crs = null;
              // In the admin panel override the course locale is left unset, so negotiation falls
              // back to the user locale.
              if (ctx.getContextOverride() != Context.OverrideType.ADMIN_PANEL) {
                crs = ctx.getCourse();
              }

              BbLocale courseLocale = null;
              if (null != crs)
                courseLocale = LocalizationUtil.getLocale(crs.getLocale());
              // ctx.getCourse() is called again here, not crs, so the service level and
              // enforcement come from the context course even under the admin panel override.
              boolean isFull = (ctx.getCourse().getServiceLevelType() == Course.ServiceLevel.FULL);
              return negotiateLocale(courseLocale, userLocale, isFull, ctx.getCourse().getIsLocaleEnforced());

            } else {

              // Load course and use course locale if needed
              Id crsId = Id.generateId(Course.DATA_TYPE, courseId);

              Course crs = CourseDbLoader.Default.getInstance().loadById(crsId);

              BbLocale courseLocale = LocalizationUtil.getLocale(crs.getLocale());
              if (null == courseLocale) {
                if (null == userLocale) {
                  return LocaleManagerFactory.getInstance().getDefaultLocale();
                }
                if (userLocale.getIsAvailable() && userLocale.getIsUserEnabled())
                {
                  return userLocale;
                } else {
                  return LocaleManagerFactory.getInstance().getDefaultLocale();
                }
              }

              boolean isFull = crs.getServiceLevelType() == Course.ServiceLevel.FULL;
              // ignore course locale if preference is admin panel
              if (ctx.getContextOverride() != Context.OverrideType.ADMIN_PANEL && isCourseLocaleNeeded(courseLocale, userLocale, isFull, crs.getIsLocaleEnforced())) {
                // Use the course locale
                return courseLocale;
              } else {
                // Use the user locale
                if (null == userLocale) {
                  return LocaleManagerFactory.getInstance().getDefaultLocale();
                }
                if (userLocale.getIsAvailable() && userLocale.getIsUserEnabled())
                {
                  return userLocale;
                } else {
                  return LocaleManagerFactory.getInstance().getDefaultLocale();
                }
              }
            }
          }

          catch (Exception exc) {
            LogServiceFactory.getInstance().logDebug("negotiateLocale", exc);
          } finally {
            // The lock is always cleared, even on failure, so later negotiation in the same
            // context is not stuck on the default locale.
            ctx.removeAttribute(LOCALE_LOCK);
          }

          // Indicate none of the locales could be used
          return LocaleManagerFactory.getInstance().getDefaultLocale();
        }
      });
    } catch (PrivilegedActionException ex) {
      // doPrivileged wraps only checked exceptions thrown by run(); all of them fall back to the
      // default locale.
      return LocaleManagerFactory.getInstance().getDefaultLocale();
    }
  }

  /**
   * Negotiates the course locale, not taking into account any user preferences
   * 
   * @param crs
   *          The Course
   * @return The locale
   */
  public static BbLocale negotiateCourseLocale(Course crs) {
    if (null != crs) {
      BbLocale courseLocale = LocalizationUtil.getLocale(crs.getLocale());

      boolean isFull = crs.getServiceLevelType() == Course.ServiceLevel.FULL;
      // The user locale is passed as null, so an available course locale enabled for the course or
      // organization type wins even when not enforced.
      return negotiateLocale(courseLocale, null, isFull, crs.getIsLocaleEnforced());
    }

    return LocaleManagerFactory.getInstance().getDefaultLocale();
  }

  /**
   * Performs the actual locale negotiation
   * 
   * @param courseLocale
   *          The course locale
   * @param userLocale
   *          The user locale
   * @param bIsCourse
   *          Whether it's a course or organization
   * @param bIsLocaleEnforced
   *          Whether course locale is enforced
   * @return BbLocale
   */
  private static BbLocale negotiateLocale(BbLocale courseLocale, BbLocale userLocale, boolean bIsCourse, boolean bIsLocaleEnforced) {

    // If no course locale, use the user locale
    if (null == courseLocale) {

      // Try and use user locale, otherwise the default
      if (null == userLocale) {
        return LocaleManagerFactory.getInstance().getDefaultLocale();
      }

      if (userLocale.getIsAvailable() && userLocale.getIsUserEnabled())
      {
        return userLocale;
      } else {
        return LocaleManagerFactory.getInstance().getDefaultLocale();
      }
    }

    // Check for valid course locale
    if (isCourseLocaleNeeded(courseLocale, userLocale, bIsCourse, bIsLocaleEnforced)) {
      // Use the course locale
      return courseLocale;
    } else {
      // Use the user locale
      if (null == userLocale) {
        return LocaleManagerFactory.getInstance().getDefaultLocale();
      }
      if (userLocale.getIsAvailable() && userLocale.getIsUserEnabled())
      {
        return userLocale;
      } else {
        return LocaleManagerFactory.getInstance().getDefaultLocale();
      }
    }
  }

  /**
   * Check whether the course locale is needed
   * 
   * @param courseLocale
   *          The course locale
   * @param userLocale
   *          The user locale
   * @param bIsCourse
   *          Whether it's a course or organization
   * @param bLocaleEnforced
   *          Whether course locale is enforced
   * @return boolean
   */
  private static boolean isCourseLocaleNeeded(BbLocale courseLocale, BbLocale userLocale, boolean bIsCourse, boolean bLocaleEnforced) {
    boolean courseEnabled = bIsCourse && courseLocale.getIsCourseEnabled();
    boolean orgEnabled = !bIsCourse && courseLocale.getIsOrganizationEnabled();
    // The course locale must be available and enabled for the right entity type, and wins only
    // when enforced or when there is no user locale to prefer.
    return (courseLocale.getIsAvailable() && (bLocaleEnforced || (null == userLocale)) && (courseEnabled || orgEnabled));
  }

  /**
   * Retrieves the course id from the query string, or the embedded url string
   * 
   * @param queryString
   *          requestUrl query string
   * @return String
   */
  private static String extractCourseId(String queryString) {
    if (StringUtil.isEmpty(queryString)) {
      return null;
    }

    // Try and get the course id from the query string
    String courseId = UrlUtil.getRequestParameter(queryString, "course_id");
    // A direct course_id parameter takes precedence over one nested in the url parameter.
    if (StringUtil.notEmpty(courseId))
      return courseId;

    // Use the embedded URL to find the course id instead
    String url = UrlUtil.getRequestParameter(queryString, "url");
    // The url parameter holds an inner URL, e.g. url=...?course_id=_12_1, whose own course_id is
    // read as a fallback.
    courseId = UrlUtil.getRequestParameter(url, "course_id");
    if (StringUtil.notEmpty(courseId)) {
      return courseId;
    }

    return null;
  }


  /**
   * Parses a float value from a string containing a numeric value.
   * 
   * @param str
   *          The string containing the float value
   * @return The float value of the string
   */
  public static float parseNumberAsFloat(String str) {
    return getLocale().parseNumberAsFloat(str);
  }

  /**
   * Returns the dir="rtl" attribute for the current request's locale.
   * 
   * @return the string representation of the dir attribute.
   */
  public static String getDirAttribute() {
    // Left-to-right locales produce an empty string; the rtl attribute carries surrounding spaces
    // so it can be spliced straight into a tag.
    return getLocale().getIsLeftToRight() ? "" : " dir=\"rtl\" ";
  }

  /**
   * Retrieves the current locale
   * 
   * @return BbLocale
   */
  private static BbLocale getLocale() {
    return LocaleManagerFactory.getInstance().getLocale();
  }

  /**
   * Retrieves the locale, or null if invalid
   * 
   * @param strLocale
   *          Locale in external string format
   * @return The associated locale, or null if one cannot be determined
   */
  private static BbLocale getLocale(String strLocale) {
    // A null or blank locale string, or one the locale manager rejects, yields null rather than an
    // exception, which callers treat as no locale.
    if (RequestUtil.isNull(strLocale))
      return null;

    try {
      return LocaleManagerFactory.getInstance().getLocale(strLocale);
    } catch (Exception exc) {
      return null;
    }
  }



  private static final class ContextManagerHolder {
    /**
     * The holder idiom defers the ContextManagerFactory lookup until getContext first runs, and
     * class initialisation makes it thread-safe.
     */
    private final static ContextManager CONTEXT_MANAGER = getContextManager();

    private final static ContextManager getContextManager() {
      return ContextManagerFactory.getInstance();
    }
  }

}
