package blackboard.util.resolver;

import blackboard.data.navigation.NavigationItem;
import blackboard.data.navigation.NavigationItemControl;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.context.impl.NavigationContextHandler;
import blackboard.util.StringUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletRequest;

public class NavigationResolver implements ResolverComponent
{
  private final ServletRequest _request;

  public NavigationResolver(ServletRequest request)
  {
    _request = request;
  }

  public String[] getKeys()
  {
    return new String[]{"navigation"};
  }

  private boolean isValid(String value)
  {
    return (StringUtil.notEmpty(value));
  }

  public String resolve(String method, String[] attributes)
  {
    if ("parameters".equalsIgnoreCase(method))
    {
      return resolveParameters(attributes, false);
    }
    else if ("validParameters".equalsIgnoreCase(method))
    {
      return resolveParameters(attributes, true);
    }
    else
    {
      return null;
    }
  }

  /**
   * Builds a query string from the named request parameters, or the navigation bridge
   * parameters if no names are given.
   * @param attributes the names of the request parameters to include
   * @param validOnly true if the parameters should be valid, false otherwise
   * @return the parameters joined as name=value pairs separated by '&amp;'
   */
  private String resolveParameters(String[] attributes, boolean validOnly)
  {

    // With no parameter names, this falls back to the navigation bridge parameters from the
    // current context.
    if ((attributes == null) || (attributes.length == 0))
    {
      return getNavBridgeParameters();
    }
    else
    {
      StringBuilder sb = new StringBuilder();

      for (String attr : attributes)
      {
        addParameter(attr, sb, validOnly);
      }

      return sb.toString();
    }
  }

  private void addParameter(String name, StringBuilder sb, boolean validOnly)
  {
    // A parameter with several values gives one pair per value; a missing parameter adds nothing.
    String[] values = _request.getParameterValues(name);
    String value;

    if (values != null)
    {
      for (int i = 0; i < values.length; i++)
      {
        value = values[i];
        // In valid-only mode, null and empty values are skipped.
        if ((!validOnly) || (isValid(value)))
        {
          if (sb.length() > 0)
            sb.append('&');
          sb.append(encodeQueryComponent(name));
          sb.append('=');
          sb.append(encodeQueryComponent(value));
        }
      }
    }
  }

  private static String encodeQueryComponent(String s)
  {
    try
    {
      // UTF-8 is always supported, so the catch cannot trigger in practice; spaces encode as '+'.
      return URLEncoder.encode(s, "UTF-8");
    }
    catch (UnsupportedEncodingException e)
    {
      throw new IllegalStateException(e);
    }
  }

  public static final String getNavBridgeParameters()
  {
    StringBuilder sb = new StringBuilder();
    appendNavBridgeParameters(sb);
    return (sb.toString());
  }
  
  public static final String getNavBridgeParameters(NavigationItem bridge)
  {
    StringBuilder sb = new StringBuilder();
    appendNavBridgeParameters(sb, bridge, false);
    return sb.toString();
  }
  
  public static final String getNavBridgeParameters(String navitemHandle)
  {
    StringBuilder sb = new StringBuilder();
    appendNavBridgeParameters(sb, navitemHandle);
    return sb.toString();
  }
  
  /**
   * Append the parameters necessary to send to the appropriate NavigationItem & handler. This includes
   * both the navitem internal handle, and any additional parameters specified on the navitem's handler.
   * @param sb the StringBuilder where the parameters will be appended 
   * @return a StringBuilder containing the list of navigation parameters.
   */
  public static final StringBuilder appendNavBridgeParameters(StringBuilder sb)
  {
    List<NavigationItem> bridges = ContextManagerFactory.getInstance().getContext().getNavigationBridgeList();
    Map<Id, NavigationItem> bridgesMap = new HashMap<Id, NavigationItem>();
    for (NavigationItem bridge : bridges)
    {
      // Deduplicates bridges by id, keeping the first one; HashMap iteration order is unspecified.
      if (!bridgesMap.containsKey(bridge.getId()))
      {
        bridgesMap.put(bridge.getId(), bridge);
      }
    }

    for (NavigationItem item : bridgesMap.values())
    {
      // Once sb ends with '&' and there are several bridges, the next item is inserted after the
      // first '?'. If sb holds no '?', indexOf returns -1 and the insert goes to position 0.
      if ((bridgesMap.size() > 1) && (StringUtil.notEmpty(sb)) && (sb.charAt(sb.length() - 1) == '&'))
      {
        appendNavBridgeParameters(sb, item, true);
      }
      else
      {
        appendNavBridgeParameters(sb, item, false);
      }

      // A separator is appended after every item; the last one is removed below.
      sb.append('&');
    }

    // Tests the raw list, not the map, so an empty list leaves sb unchanged, with no '&' to
    // remove.
    if (bridges.size() > 0)
    {
      sb.deleteCharAt(sb.length() - 1);
    }

    return sb;
  }
  
  public static final StringBuilder appendNavBridgeParameters(StringBuilder sb, String navitemHandle)
  {
    try
    {
      NavigationItemControl nic = NavigationItemControl.createInstance(navitemHandle);
      return appendNavBridgeParameters(sb, nic.getNavigationItem(), false);
    }
    catch (PersistenceException pe)
    {
      throw new IllegalArgumentException("in NavigationResolver, invalid navitem handle passed: " + navitemHandle);
    }

  }
  
  /**
   * Append the navigation bridge parameters of the given item to the StringBuilder. If we have multiple
   * navigation bridges, the parameters are inserted right after the '?' of the url. Otherwise they are
   * appended at the end.
   * @param sbUrl pass in the url as is. The StringBuilder will be modified upon return.
   * @param item the NavigationItem to append to the url
   * @param multipleNavBridges whether to insert the parameters after the '?' instead of appending them
   * @return the given StringBuilder, containing the url plus the navbridge parameters.
   */
  public static final StringBuilder appendNavBridgeParameters(StringBuilder sbUrl, NavigationItem item, boolean multipleNavBridges)
  {
    StringBuilder sbNavBridgeParamaters = (new StringBuilder("nav_bridge")).append('=').append(item.getInternalHandle());
    Map<String, String> paramMap = NavigationContextHandler.getParameterMap(item);
    for (Map.Entry<String, String> entry : paramMap.entrySet())
    {
      // Keys and values are appended as they are, without URL encoding.
      sbNavBridgeParamaters.append('&').append(entry.getKey()).append('=').append(entry.getValue());
    }
    
    if (multipleNavBridges)
    {
      int n = sbUrl.indexOf("?");
      // The trailing '&' separates the inserted block from whatever followed the '?'.
      sbUrl.insert(n + 1, sbNavBridgeParamaters.append('&'));
    }
    else
    {
      if (StringUtil.isEmpty(sbUrl))
      {
        sbUrl.append(sbNavBridgeParamaters);
      }
      else
      {
        sbUrl.append('&').append(sbNavBridgeParamaters);
      }
    }

    return sbUrl;
  }
}
