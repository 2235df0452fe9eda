package blackboard.portal.servlet;

import blackboard.util.UrlUtil;

/**
 * The context of a request for a portal tab, with the URL query keys that select tab, tab group or
 * course module page.
 */
public class TabPortalRequestContext extends PortalRequestContext
{
  public static final String TAB_ACTION = "/webapps/portal/execute/tabs/tabAction";

  /**
   * Query parameter names of tab URLs; the constant name is the parameter name.
   */
  public enum PortalUrlQueryKey
  {
    /**
     * Renaming a constant changes the query parameter name in every URL built from it.
     */
    tab_tab_group_id, tab_group, tab_id, cmp_tab_id, forwardUrl, action
  }

  public TabPortalRequestContext()
  {
  }

  public TabPortalRequestContext( PortalRequestContext other )
  {
    super( other );
  }

  /**
   * @param tabTabGroupId external id of the tab in its tab group
   * @param forwardUrl url to show inside the tab, or empty
   * @param action tab action, or empty
   * @return the server-relative URL of the tab
   */
  public static String getRootRelativeUrl( String tabTabGroupId, String forwardUrl, String action )
  {
    // Parameters always appear in this order: tab_tab_group_id, then forwardUrl, then action. For
    // example ("abc", "", null) gives /webapps/portal/execute/tabs/tabAction?tab_tab_group_id=abc.
    StringBuilder url = new StringBuilder( TAB_ACTION );
    url.append( "?" ).append( PortalUrlQueryKey.tab_tab_group_id.name() ).append( "=" )
        .append( UrlUtil.encodeUrl( tabTabGroupId ) );
    // Null and empty values both leave the parameter out.
    if ( null != forwardUrl && forwardUrl.length() > 0 )
    {
      url.append( "&" ).append( PortalUrlQueryKey.forwardUrl.name() ).append( "=" )
          .append( UrlUtil.encodeUrl( forwardUrl ) );
    }
    if ( null != action && action.length() > 0 )
    {
      url.append( "&" ).append( PortalUrlQueryKey.action.name() ).append( "=" ).append( UrlUtil.encodeUrl( action ) );
    }
    return url.toString();
  }
}
