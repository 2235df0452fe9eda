package blackboard.cms.bridelin.impl;

import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.BridelinServletContext;
import com.bridelin.security.api.GroupBase;
import com.bridelin.security.api.Principal;
import com.bridelin.storageServer.api.webApplication.ContextConfigData;
import com.bridelin.storageServer.api.webApplication.WebApplicationManager;
import com.bridelin.storageServer.api.webApplication.WebApplicationModule;
import com.bridelin.util.api.ServletUtil;

/**
 * Base of the document server groups that stand for a Blackboard object: the principal ID is a
 * group-type prefix followed by the object's identifier.
 */
public abstract class BaseGroup extends GroupBase
{
  /**
   * @return the identifier of the wrapped object
   */
  public abstract String getIdentifier();

  /**
   * @return the title describing the wrapped object
   */
  public abstract String getDisplayTitle();

  /**
   * @return the prefix starting every principal ID of this group type
   */
  public abstract String getPrincipalPrefix();

  @Override
  public abstract String getDisplayName();

  /**
   * The principal ID is the prefix followed by the identifier.
   */
  @Override
  public String getPrincipalID()
  {
    // For example, the prefix "G:CO:" and the identifier "abc" give "G:CO:abc".
    // BlackboardPrincipalMgr.findGroupBase reads the group type back from this prefix.
    return getPrincipalPrefix() + getIdentifier();
  }

  @Override
  public String getTranslatedDisplayName(String languageCode)
  {
    // The language code is ignored, so every language gets the same display name.
    return getDisplayName();
  }

  @Override
  public Principal[] getMembers()
  {
    // As for PortfolioGroup, members are not listed: membership is given by the users' groups.
    return null;
  }

  /**
   * The URL is the principal servlet's, under "bb/groups", ending with the principal ID.
   */
  @Override
  public String getPrincipalURL(BridelinServletContext context) throws BridelinException
  {
    ContextConfigData config = context.getContextConfigData();
    WebApplicationModule app = WebApplicationManager.getWebApplicationModuleFromContextConfig(config);
    // The servlet prefix, the "/bb/groups/" segment and the principal ID are made HTTP-safe
    // together. The host part is prepended as it is.
    return ServletUtil.getCommonHost(null, context)
           + ServletUtil.string2HttpSafe(app.getPrincipalServletOutPrefix() + "/bb/groups/" + getPrincipalID());
  }
}
