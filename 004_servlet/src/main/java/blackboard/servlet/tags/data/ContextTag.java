package blackboard.servlet.tags.data;

import blackboard.data.navigation.NavigationItemControl;
import blackboard.platform.LicenseException;
import blackboard.platform.LicenseManagerFactory;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManager;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.security.SecurityUtil;
import blackboard.platform.security.authentication.BbSecurityException;
import blackboard.platform.security.authentication.HttpAuthUtil;
import blackboard.util.BbSystemWrapper;
import blackboard.util.ExceptionUtil;
import blackboard.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;
import javax.servlet.jsp.tagext.TryCatchFinally;

/**
 * Provide security constraints based on context information. When embedded within a Dataservice,
 * this rule will permit access if constraints pass (e.g., execution continues) or throws a security
 * exception.
 * 
 */
public class ContextTag extends TagSupport implements TryCatchFinally
{

  /**
   * Request-scope attribute name for the NavigationItemControl built in doStartTag; both
   * getNavigationItemControl methods read it back under this name.
   */
  public static final String NAV_ITEM_CONTROL = "blackboard.servlet.tags.data.ContextTag:NavigationItemControl";

  private ContextManager _cm;
  private String _navItem = null;
  /**
   * Set in doStartTag and read again in doEndTag, so a true value there also makes the rest of the
   * page be skipped.
   */
  private boolean _skipPage = false;
  private String _license;
  private String[] _entitlements;
  private String _entitlement;
  private String _authentication = null;
  private String _contextOverride = null;

  /**
   * Extends the super method because we need the id for jsp.bean's setId
   */
  public String getId()
  {
    return id;
  }

  /**
   * Extends the super method because we need the id for jsp.bean's setId
   * 
   * @param id
   *          The id to set
   */
  public void setId(String id)
  {
    this.id = id;
  }

  /**
   * @return String
   */
  public java.lang.String getLicense()
  {
    return _license;
  }

  /**
   * 
   * @param license
   * @exclude
   */
  public void setLicense(java.lang.String license)
  {
    _license = license;
  }

  /**
   * Gets the navItem attribute of the ContextTag object
   * 
   * @return The navItem value
   */
  public String getNavItem()
  {
    return _navItem;
  }

  /**
   * Sets the navItem attribute of the ContextTag object
   * 
   * @param navItem
   *          The new navItem value
   */
  public void setNavItem(String navItem)
  {
    _navItem = navItem;
  }

  /**
   * Gets the entitlements attribute of the ContextTag object
   * 
   * @return String[] The entitlements value
   */
  public String[] getEntitlements()
  {
    if (null == _entitlements)
    {
      return null;
    }
    // Returns a copy so callers cannot change the tag's array.
    return _entitlements.clone();
  }

  /**
   * Sets the entitlements attribute of the ContextTag object
   * 
   * @param entitlements
   *          The new entitlements value
   */
  public void setEntitlements(String[] entitlements)
  {
    if (null == entitlements)
    {
      _entitlements = null;
    }
    else
    {
      // Stored as a copy so later changes to the caller's array do not affect this tag.
      _entitlements = entitlements.clone();
    }
  }

  /**
   * Gets the entitlement attribute of the ContextTag object.
   * 
   * @return String The entitlement value
   */
  public String getEntitlement()
  {
    return _entitlement;
  }

  /**
   * Sets the entitlement attribute of the ContextTag object.
   * 
   * @param entitlement
   *          The new entitlement value
   */
  public void setEntitlement(String entitlement)
  {
    _entitlement = entitlement;
  }

  /**
   * Flag whether or not authentication will take place
   * 
   * @return The authentication value
   */
  public String getAuthentication()
  {
    return _authentication;
  }

  /**
   * Set the authentication flag. The default is true for authentication.
   * 
   * @param authentication
   *          The new authentication value
   */
  public void setAuthentication(String authentication)
  {
    _authentication = authentication;
  }

  public String getContextOverride()
  {
    return _contextOverride;
  }

  public void setContextOverride(String contextOverride)
  {
    _contextOverride = contextOverride;
  }

  /**
   * Get the resource bundle
   * 
   * @return The bundle
   */
  private BbResourceBundle getBundle()
  {
    return BundleManagerFactory.getInstance().getBundle("tags");
  }

  /**
   * Start this tag doing the following - check that the user is authenticated; if not commit and
   * cancel the request, triggering a redirect - check access to the navigation item; if not,
   * throw.
   * 
   * @return int, either 0 or 1
   * @exception JspTagException
   *              if something fails
   */
  public int doStartTag() throws JspTagException
  {
    try
    {
      HttpServletRequest req = (HttpServletRequest) pageContext.getRequest();
      HttpServletResponse res = (HttpServletResponse) pageContext.getResponse();

      _cm = ContextManagerFactory.getInstance();
      Context ctx = null;

      if (_cm == null || req == null)
      {
        throw new JspTagException("ContextManager is null.");
      }
      else
      {
        ctx = _cm.getContext();
        
        // The value must match an OverrideType constant name exactly; an unknown name is logged at
        // info level and the override is not applied.
        if(StringUtil.notEmpty(_contextOverride))
        {
          try
          {
            ctx.setContextOverride(Context.OverrideType.valueOf(_contextOverride));
          }
          catch (Exception e)
          {
            LogServiceFactory.getInstance().logInfo("Context override invalid: " + _contextOverride);
          }
        }

        if (StringUtil.notEmpty(_license))
        {
          try
          {
            // Any failure here is rethrown as a LicenseException with a localized message, which
            // ends up wrapped in a JspTagException.
            LicenseManagerFactory.getInstance().runtimeAssertIsLicensed(_license);
          }
          catch (Exception e)
          {
            throw new LicenseException(getBundle().getString("error.msg.license"), e);
          }

        }

        // Validate user's authentication
        _skipPage = (ctx == null || (ctx.getUser() == null));

        // If this is the login page, no need for any sort of authentication
        if ((this.getAuthentication() != null) && this.getAuthentication().equalsIgnoreCase("N"))
        {
          // With authentication "N" (case-insensitive) a missing context or user does not cause a
          // redirect.
          _skipPage = false;
        }

        if (_skipPage)
        {
          // The login redirect is sent and the body skipped; doEndTag then returns SKIP_PAGE
          // because _skipPage is still true.
          HttpAuthUtil.sendLoginRedirect(req, res);
          return SKIP_BODY;
        }

      }

      // This throws only when authentication was "N" and there is no context at all.
      if (ctx == null)
      {
        throw new JspTagException("Context is null.");
      }
      else
      {
        if (id != null)
        {
          // The context is published under the tag's id if one is given, otherwise as "bbContext".
          pageContext.setAttribute(id, ctx);
        }
        else
        {
          pageContext.setAttribute("bbContext", ctx);
        }
      }

      // If we are using a nav item, set up the next part of the security chain
      if (StringUtil.notEmpty(_navItem))
      {
        // "control_panel" gets no NavigationItemControl and no access check; only a console
        // message is printed.
        if (!_navItem.equals("control_panel"))
        {
          // HttpUtils.getRequestURL(req) should NEVER be used in a webapp
          String query = req.getQueryString();
          Map<String, String[]> hReqParams;
          // Without a query string an empty map is used, so tab_id comes out as null. Only
          // query-string requests read tab_id from the parameter map.
          if (query != null && query.length() > 0)
          {
            // HttpUtils.parseQueryString(query) should NEVER be used in a
            // webapp
            Map<String, String[]> paramMap = req.getParameterMap();
            hReqParams = paramMap;
          }
          else
          {
            hReqParams = new HashMap<String, String[]>();
          }
          String strTabId = getParameterFromHttpUtilsMap(hReqParams, "tab_id");
          NavigationItemControl nic = NavigationItemControl.createInstance(_navItem, strTabId);
          // Stored in request scope so other tags on the same request can get it through
          // getNavigationItemControl.
          pageContext.setAttribute(NAV_ITEM_CONTROL, nic, PageContext.REQUEST_SCOPE);
          // The control is still stored when authentication is "N", but no access check is made
          // then.
          if (!N.equalsIgnoreCase(getAuthentication()))
          {
            // Verify that the user has permissions to access this page.
            if (!nic.userHasAccess())
            {
              throw new BbSecurityException(getBundle().getString("error.msg.access_denied"), req);
            }
          }
        }
        else
        {
          BbSystemWrapper.println("Control Panel breadcrumb is used in " + pageContext.getPage());
        }
      }
      // If we are using an entitlement, set up the next part of the security
      // chain.
      boolean isEntitled = true;
      // An empty array is treated like null: no entitlement check is made.
      if((null != _entitlements) && (_entitlements.length > 0))
      {
        isEntitled = SecurityUtil.userHasAnyEntitlements(_entitlements);
      }
      // When both are set, the single entitlement's result replaces the result from the list, so
      // only it decides access.
      if ((_entitlement != null) && (_entitlement.length() > 0))
      {
        isEntitled = SecurityUtil.userHasEntitlement(_entitlement);
      }
      if(!isEntitled)
      {
        throw new BbSecurityException(getBundle().getString("error.msg.access_denied"), req);
      }
    }
    catch (BbSecurityException bbse)
    {
      // Security and license exceptions are wrapped without a message; any other exception gets
      // the default localized error text.
      throw new JspTagException(bbse);
    }
    catch (LicenseException le)
    {
      throw new JspTagException(le);
    }
    catch (Exception e)
    {
      throw new JspTagException(getBundle().getString("error.default"), e);
    }

    if (_skipPage)
    {
      return SKIP_BODY;
    }

    return EVAL_BODY_INCLUDE;
  }

  /**
   * Finish this tag, skipping the rest of the page if the user was redirected to login
   * 
   * @return int, SKIP_PAGE or EVAL_PAGE
   */
  public int doEndTag()
  {
    if (_skipPage)
    {
      return SKIP_PAGE;
    }

    return EVAL_PAGE;
  }


  /**
   * Rethrow the exception so it can be handled by the Error Page
   */
  public void doCatch(Throwable t) throws Throwable
  {
    // ThreadDeath is handled first; everything else is rethrown for the error page.
    ExceptionUtil.checkForThreadDeath(t);
    throw t;
  }

  public void doFinally()
  {
    // NOP
  }

  public NavigationItemControl getNavigationItemControl()
  {
    return (NavigationItemControl) pageContext.getAttribute(NAV_ITEM_CONTROL, PageContext.REQUEST_SCOPE);
  }

  public static NavigationItemControl getNavigationItemControl(PageContext pageContext)
  {
    return (NavigationItemControl) pageContext.getAttribute(NAV_ITEM_CONTROL, PageContext.REQUEST_SCOPE);
  }

  private static final String N = "N";

  /**
   * Returns the first value stored for the key, or null if there is none.
   * 
   * @param hReqParams
   * @param key
   * @return the first value, or null
   */
  private String getParameterFromHttpUtilsMap(Map<String, String[]> hReqParams, String key)
  {
    String[] values = hReqParams.get(key);
    // A key that is missing or has an empty array gives null.
    if (values != null && values.length > 0)
    {
      return values[0];
    }
    return null;
  }

}
