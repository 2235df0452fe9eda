package blackboard.servlet.tags;

import blackboard.data.navigation.NavigationItemControl;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.StringUtil;
import blackboard.util.resolver.Resolver;

import java.util.MissingResourceException;

/**
 * Resolves help text, extended help and help page titles from resource bundles. Each public lookup
 * tries the plugin bundle first and falls back to the platform "help" bundle when that yields
 * nothing.
 */
public class HelpUtil
{
  private static final String HELP_BUNDLE = "help";
  private static final String DOT_EXTENDED = ".extended";
  private static final String DOT_EXTENDED_HELP_URL_TITLE = ".help.page.title";
  private static final String DOT_HELP = ".help";
  private static final String DOT_COURSE = ".course";
  private static final String DOT_ORG = ".org";

  /**
   * Retrives page-level instructions from a resource bundle, using the passed key.
   * @param helpKey help key to retrieve page-level instructions
   * @param isCourseOrg true for wanting course or org help
   * @param isOrg true if org help if processing course/org help
   * @param pluginId - if looking for specific page-level instrunctions in a Bundle.
   * @return help string
   */
  public static String getPageInstructions(String helpKey, boolean isCourseOrg, boolean isOrg, Id pluginId)
  {
	  // A null pluginId, or a plugin without a bundle, skips straight to the platform bundle.
	  BbResourceBundle pluginBundle = getPluginBundle(pluginId);
	  if (null != pluginBundle)
	  {
		  String help = getPageInstructions(pluginBundle, helpKey, isCourseOrg, isOrg);
		  // An empty plugin value counts as absent, so the platform text is used instead of a
		  // blank.
		  if (StringUtil.notEmpty(help))
		    return help;
	  }
	  return getPageInstructions(getPlatformBundle(), helpKey, isCourseOrg, isOrg);
  }

  private static String getPageInstructions(BbResourceBundle bundle, String helpKey, boolean isCourseOrg, boolean isOrg)
  {
    return contextHelp(bundle, helpKey, isCourseOrg, isOrg, DOT_HELP);
  }


  /**
   * Retrieves extended help from a resource bundle, using the passed key.
   * There are different formats of extended help in N-GUI, some of which specify the helpkey and others
   * where the internal handle is specified.
   *
   * @param helpKey help key to retrieve extended help
   * @param internalHandle internal handle to retrieve extended help
   * @param isCourseOrg true for wanting course or org help
   * @param isOrg true if org help if processing course/org help
   * @param pluginId - if looking for specific page-level instruction in a Bundle.
   * @return extended help string
   */
  public static String getExtendedHelp(String helpKey, String internalHandle, boolean isCourseOrg, boolean isOrg, Id pluginId)
  {
	BbResourceBundle pluginBundle = getPluginBundle(pluginId);	
	if (null != pluginBundle)
	{
	  String help = getExtendedHelp(pluginBundle, helpKey, internalHandle, isCourseOrg, isOrg);
	  if (StringUtil.notEmpty(help))
	    return help;
	}
	return getExtendedHelp(getPlatformBundle(), helpKey, internalHandle, isCourseOrg, isOrg);
  }  

  private static String getExtendedHelp(BbResourceBundle bundle, String helpKey, String internalHandle, boolean isCourseOrg, boolean isOrg)
  {
	// A non-empty helpKey takes precedence: internalHandle is never consulted when helpKey is set,
	// even if the helpKey lookups all fail.
	if (StringUtil.notEmpty(helpKey))
	{
      String help = contextHelp(bundle, helpKey, isCourseOrg, isOrg, DOT_HELP + DOT_EXTENDED);

      if (StringUtil.notEmpty(help))
      {
        return help;
      }
      // Last resort for helpKey is the bare key itself with no suffix, so a plain label entry can
      // serve as extended help.
      help = bundle.getString(helpKey, true);
      if (StringUtil.notEmpty(help))
      {
        return help;
      }
      return null;
	}
	
	if (StringUtil.notEmpty(internalHandle))
	{
	  String help = contextHelp(bundle, internalHandle, isCourseOrg, isOrg, DOT_HELP + DOT_EXTENDED);
      if (StringUtil.notEmpty(help))
      {
        return help;
      }
	}
	return null;
  }

  /**
   * Looks up the course or org specific key first (when requested), then falls back
   * to the generic key.
   */
  private static String contextHelp(BbResourceBundle bundle, String helpKey, boolean isCourseOrg, boolean isOrg, String suffix)
  {
    String help = null;
    if (isCourseOrg)
    {
      // For example, helpKey "x" with isOrg true and suffix ".help" looks up "x.org.help" first,
      // then "x.help". isOrg is ignored unless isCourseOrg is true.
      String courseHelpKey = helpKey + (isOrg ? DOT_ORG : DOT_COURSE) + suffix;
      help = bundle.getString(courseHelpKey, true);
    }
    // An empty course or org value falls through to the generic key as well as a missing one.
    if (StringUtil.isEmpty(help))
    {
      help = bundle.getString(helpKey + suffix, true);
    }
    return help;
  }

  /**
   * Title lookup order is plugin bundle, then platform bundle, then the navigation item label.
   * Unlike the other lookups, internalHandle is used here even when helpKey is set.
   */
  public static String getExtendedHelpPageTitle(String helpKey, String internalHandle, Id pluginId)
  {
	BbResourceBundle pluginBundle = getPluginBundle(pluginId);
	if (null != pluginBundle)
	{
	  String help = getExtendedHelpPageTitle(pluginBundle, helpKey);
	  if (StringUtil.notEmpty(help))
		return help;
	}
	String help = getExtendedHelpPageTitle(getPlatformBundle(), helpKey);
	if (StringUtil.notEmpty(help))
	  return help;
	
    // When internalHandle is null, helpKey is used as the navigation handle instead.
    return getExtendedHelpPageTitleByHandle(helpKey, internalHandle);
  }

  /**
   * Retrieves the page title for an extendedhelp popup, using the passed key.
   *
   * @param helpKey help key to retrieve the page title for extended help.
   * @return extended help page title string
   */
  private static String getExtendedHelpPageTitle(BbResourceBundle bundle, String helpKey)
  {
    String title = bundle.getString(helpKey + DOT_EXTENDED_HELP_URL_TITLE, true);
    if (StringUtil.notEmpty(title))
    {
      return title;
    }
    return null;
  }

  private static String getExtendedHelpPageTitleByHandle(String helpKey, String internalHandle)
  {
    try
    {
      if (internalHandle==null)
      {
        internalHandle = helpKey;
      }
      String title = NavigationItemControl.createInstance (internalHandle).
          getLabel();
      String prefix = getPlatformBundle().getString("help.page.title.prefix");
      // The prefix is always prepended, so title is never empty here and the check below never
      // returns null on this path.
      title = prefix + " " + title;
      if (!StringUtil.notEmpty (title))
      {
        return null;
      }
      return title;
    }
    catch (KeyNotFoundException ex)
    {
      LogServiceFactory.getInstance().logDebug("Could not find" +
          " internalHandle " + internalHandle, ex);
      return null;
    }
    catch (Exception e)
    {
      LogServiceFactory.getInstance().logError("Failed to load" +
          " internalHandle " + internalHandle, e);
      return null;
    }
  }


  /**
   * Resolves the page level instructions using the default resolver, if one is available.
   * 
   * @param originalPageLevelInstruction the string containing the page level instructions
   * 
   * @return the new resolved page level instruction string
   */
  public static String resolvePageLevelInstructions(String originalPageLevelInstruction) {
    String resolvedPageLevelInstruction = originalPageLevelInstruction;
    Resolver res = Resolver.getDefaultResolver();
    // Without a default resolver the text is returned unchanged.
    if(res != null) {
      resolvedPageLevelInstruction = res.resolve(originalPageLevelInstruction);
    }
    return resolvedPageLevelInstruction;
  }

  
  /**
   * Returns the bundle of the given plugin. Providing null as the pluginId is safe.
   * 
   * @param pluginId
   * @return Bundle if pluginId provided and the bundle exists, else null
   */
  private static BbResourceBundle getPluginBundle(Id pluginId)
  {
	if (null == pluginId)
	  return null;
	try
	{
	  BbResourceBundle bundle = BundleManagerFactory.getInstance().getPluginBundle(pluginId);
	  return bundle;
	}
	catch(MissingResourceException e)
	{
	  return null;
	}
  }
  
  private static BbResourceBundle getPlatformBundle()
  {
	return BundleManagerFactory.getInstance().getBundle(HELP_BUNDLE);
  }
}
