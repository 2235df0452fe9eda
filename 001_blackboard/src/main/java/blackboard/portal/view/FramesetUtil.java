package blackboard.portal.view;

import blackboard.data.navigation.Tab;
import blackboard.portal.servlet.TabPortalRequestContext;
import blackboard.util.StringUtil;
import blackboard.util.UrlUtil;

/**
 * Chooses the URL for the bottom frame: a caller's URL when one is given, then the tab-group
 * action with one query parameter, then the default tab.
 */
public class FramesetUtil
{

  private static final String QUERY_PARAM_TEMPLATE = "%s=%s";
  private static final String DEFAULT_TAB_URL = "/webapps/portal/execute/defaultTab";
  private static final String TAB_GROUP_URL = "/webapps/portal/execute/tabs/tabAction";

  public static String getDefaultTabUrl()
  {
    return DEFAULT_TAB_URL;
  }

  /**
   * return the default tab url if bottomFrameUrl is null
   * @param bottomFrameUrl all urls imported ready to use in the bottom frame
   * @return currently used bottomFrameUrl
   */
  public static String getDefaultTabUrl(String bottomFrameUrl)
  {
    // Only null falls back to the default. An empty string is returned as it is.
    return (null == bottomFrameUrl)? getDefaultTabUrl(): bottomFrameUrl;
  }

  public static String getTabGroupUrl(Tab.TabType tabGroup, String bottomFrameUrl)
  {
    // A null tab group leaves the value null, so the URL falls back to the default tab.
    return buildUrl(bottomFrameUrl, TabPortalRequestContext.PortalUrlQueryKey.tab_group.name(), (null==tabGroup)? null : tabGroup.getExtRef());    
  }

  public static String getTabTabGroupIdUrl(String tabTabGroupId, String bottomFrameUrl)
  {
    return buildUrl(bottomFrameUrl, TabPortalRequestContext.PortalUrlQueryKey.tab_tab_group_id.name(), tabTabGroupId);    
  }

  /**
   * returns the bottomFrameUrl if it is not empty, otherwise TAB_GROUP_URL with key=value appended if value is not
   * empty, otherwise the default tab url.
   * @param bottomFrameUrl if not empty this value will be returned.  no appending will happen.
   * @param key a non-null key that will be used in conjunction with non-null value.  This will added to TAB_GROUP_URL
   * @param value a non-null value that will be used in conjunction with non-null key.  This will added to TAB_GROUP_URL
   */
  private static String buildUrl(String bottomFrameUrl, String key, String value)
  {
    // Checks are in order of priority: a non-empty bottomFrameUrl wins and nothing is appended to
    // it.
    if (StringUtil.notEmpty(bottomFrameUrl))
    {
      return getDefaultTabUrl(bottomFrameUrl);
    }

    if (StringUtil.notEmpty(value))
    {
      // Produces key=value; the value is passed as it is, with no encoding here.
      return UrlUtil.appendQueryParamStringToUrl(TAB_GROUP_URL, String.format(QUERY_PARAM_TEMPLATE, key, value));
    }
    else
    {
      return getDefaultTabUrl(null);
    }
        
  }
}
