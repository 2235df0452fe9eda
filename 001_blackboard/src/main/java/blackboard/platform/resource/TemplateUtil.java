/*
 * Helper object put into every Velocity context as "util". It gives templates localized strings,
 * escaping and filtering, locale-aware formatting, size checks, and script and stylesheet helpers.
 * Each instance caches resource bundles by name, and Template makes a new instance for each
 * evaluation. CSS ids use a counter stored in the current context, so they stay distinct across
 * renders that share that context.
 */
package blackboard.platform.resource;

import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.intl.JsResource;
import blackboard.platform.intl.LocaleManagerFactory;
import blackboard.platform.servlet.JspResourceIncludeUtil;
import blackboard.util.LocaleUtil;
import blackboard.util.StringUtil;
import blackboard.util.TextFormat;
import blackboard.util.UuidFactory;
import blackboard.util.XSSUtil;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TemplateUtil
{
  public String getUniqueId()
  {
    return UuidFactory.createFormattedUuid();
  }

  public String getString(String bundleName, String key, List<String> arguments)
  {
    // A bundle is fetched from the bundle manager on first use and then reused for later keys with
    // the same bundle name.
    BbResourceBundle bundle = _bundleMap.get(bundleName);
    if (bundle == null)
    {
      bundle = BundleManagerFactory.getInstance().getBundle(bundleName);
      _bundleMap.put(bundleName, bundle);
    }

    // The arguments go to the bundle as an array; a null list throws NullPointerException here.
    return bundle.getString(key, arguments.toArray());
  }

  public String getString(String bundleName, String key)
  {
    BbResourceBundle bundle = _bundleMap.get(bundleName);
    if (bundle == null)
    {
      bundle = BundleManagerFactory.getInstance().getBundle(bundleName);
      _bundleMap.put(bundleName, bundle);
    }
    return bundle.getString(key);
  }

  public String getEscapedString(String bundleName, String key, String... arguments)
  {
    // The varargs form wraps its arguments in a list, reuses the list overload, and encodes the
    // result with JsResource.encodeHTML.
    return JsResource.encodeHTML(getString(bundleName, key, Arrays.asList(arguments)));
  }

  public String getEscapedString(String bundleName, String key, List<String> arguments)
  {
    return JsResource.encodeHTML(getString(bundleName, key, arguments));
  }

  public String getEscapedString(String bundleName, String key)
  {
    return JsResource.encodeHTML(getString(bundleName, key));
  }

  public String getHtmlEscapedString(String bundleName, String key, List<String> arguments)
  {
    // Uses TextFormat.escape, unlike the getEscapedString overloads, which use
    // JsResource.encodeHTML.
    return TextFormat.escape(getString(bundleName, key, arguments));
  }

  public String getHtmlEscapedString(String bundleName, String key)
  {
    return TextFormat.escape(getString(bundleName, key));
  }

  public boolean isRightToLeft()
  {
    return LocaleUtil.isLeftToRight() == false;
  }

  public boolean notEmpty(String str)
  {
    return StringUtil.notEmpty(str);
  }

  public boolean isEmpty(String str)
  {
    return StringUtil.isEmpty(str);
  }

  public String encode(String str)
  {
    return JsResource.encode(str);
  }

  public String escapeHtml(String str)
  {
    // Uses TextFormat.escapeEx, a different routine from the escape used by escapeNonEmptyHtml and
    // getHtmlEscapedString.
    return TextFormat.escapeEx(str);
  }

  /**
   * Escape HTML if not null or empty.
   */
  public String escapeNonEmptyHtml(String str)
  {
    if (StringUtil.notEmpty(str))
    {
      return TextFormat.escape(str);
    }
    // Null and empty input are returned unchanged instead of being passed to the escaper.
    return str;
  }

  public String filterHtml(String str, boolean allUsers)
  {
    return XSSUtil.filterHtml(str, allUsers);
  }

  public String getAlignAttrValue(String side)
  {
    return LocaleUtil.getAlignAttrValue(side);
  }

  public String replace(String source, String target, String newValue)
  {
    return StringUtil.replace(source, target, newValue);
  }

  /**
   * Truncates the given string to {@code maxLen}.
   * 
   * @see StringUtil#truncate(String, int)
   * 
   * @param str The string to be truncated.
   * @param maxLen Maximum length of the result
   * @return The truncated string.
   */
  public String truncate(String str, int maxLen)
  {
    return StringUtil.truncate(str, maxLen);
  }

  public String addJsFile(String filename)
  {
    final JspResourceIncludeUtil jsAgg = JspResourceIncludeUtil.getThreadInstance();
    final String result;
    // When the thread's aggregator is enabled, the file is queued there and an empty string is
    // returned. Otherwise the output of JsResource.include is returned.
    if (jsAgg.isEnabled())
    {
      jsAgg.addJsFile(filename);
      result = "";
    }
    else
    {
      result = JsResource.include(filename);
    }

    return result;
  }

  /**
   * Formats the calendar's date, time, or date and time in the current locale using the
   * given style names; returns null for a null calendar.
   */
  public String getFormattedDate(Calendar cal, boolean showDate, boolean showTime,
      String dateStyle, String timeStyle)
  {
    String result = null;
    if (cal != null)
    {
      Date date = cal.getTime();
      BbLocale locale = LocaleManagerFactory.getInstance().getLocale();
      // Style names are matched to enum values by field name. Both lookups call
      // BbLocale.Date.fromFieldName, and the class argument selects the target enum.
      BbLocale.Date dateStyleEnum = (BbLocale.Date)BbLocale.Date.fromFieldName(dateStyle,
          BbLocale.Date.class, true);
      BbLocale.Time timeStyleEnum = (BbLocale.Time)BbLocale.Date.fromFieldName(timeStyle,
          BbLocale.Time.class, true);
      // showDate only matters when showTime is true. Otherwise the date alone is formatted, so
      // (false, false) still gives a date.
      if (showTime)
      {
        if (showDate)
        {
          result = locale.formatDateTime(date, dateStyleEnum, timeStyleEnum);
        }
        else
        {
          result = locale.formatTime(date, timeStyleEnum);
        }
      }
      else
      {
        result = locale.formatDate(date, dateStyleEnum);
      }
    }
    return result;
  }

  public static int getSize(Object obj)
  {
    // Arrays, collections and maps report their element count. Null and any other object give 0,
    // so a String gives 0, not its length.
    int result = 0;
    if (obj != null)
    {
      Class clazz = obj.getClass();
      if (clazz.isArray())
      {
        result = Array.getLength(obj);
      }
      else if (obj instanceof Collection)
      {
        result = ((Collection)obj).size();
      }
      else if (obj instanceof Map)
      {
        result = ((Map)obj).size();
      }
    }
    return result;
  }
  
  public String generateCssId(String cssFilePath)
  {
    // Course theme paths get fixed ids. "/coursethemes/x_rtl.css" gives "css_coursetheme_rtl",
    // while "/a/coursethemes/x.css" uses the counter and gives, for example, "css_coursetheme0".
    if (cssFilePath.contains("coursethemes"))
    {
      String cssIdSuffix = "";
      if (!cssFilePath.startsWith("/coursethemes"))
      {
        cssIdSuffix += getNextCssCounterValue();
      }
      if(cssFilePath.contains("_rtl"))
      {
        return "css_coursetheme_rtl" + cssIdSuffix;
      }
      else
      {
        return "css_coursetheme" + cssIdSuffix;
      }
      
    }
    // Other paths get "css_" plus the next counter value: "css_0" for the first in a context, then
    // "css_1".
    return "css_" + getNextCssCounterValue();
  }

  private int getNextCssCounterValue()
  {
    int nextCssCounterValue = 0;
    final Context ctx = ContextManagerFactory.getInstance().getContext();
    final String cssCounterKey = "blackboard.platform.resource.cssCounterValue";
    final Object cssCounterValue = ctx.getAttribute(cssCounterKey);
    if (cssCounterValue != null)
    {
      // The stored Integer is unboxed. The first call stores 0, and each later call stores one
      // more than the last.
      nextCssCounterValue = (int)cssCounterValue + 1;
    }
    ctx.setAttribute(cssCounterKey, nextCssCounterValue);
    return nextCssCounterValue;
  }

  private final Map<String, BbResourceBundle> _bundleMap = new HashMap<String, BbResourceBundle>();

}
