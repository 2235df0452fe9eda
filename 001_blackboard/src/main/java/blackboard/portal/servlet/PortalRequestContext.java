package blackboard.portal.servlet;

import blackboard.persist.Id;

/**
 * What a portal request is rendered for: the viewer (user or role) whose module settings apply, and
 * the module being shown. Kept as a request attribute under {@link #REQUEST_ATTRIBUTE}.
 */
public class PortalRequestContext
{
  public static final String REQUEST_ATTRIBUTE = "blackboard.portal.servlet.PortalRequestContext";

  /**
   * Whose module settings apply. Null or unset means the module's own settings.
   */
  private Id _portalViewerId;
  private Id _moduleId;
  private Id _tabId;

  /**
   * All three ids start null.
   */
  public PortalRequestContext()
  {
  }

  /**
   * Copies the three references. The Id objects themselves are shared with other, not duplicated.
   */
  public PortalRequestContext( PortalRequestContext other )
  {
    _portalViewerId = other._portalViewerId;
    _moduleId = other._moduleId;
    _tabId = other._tabId;
  }

  public Id getPortalViewerId()
  {
    return _portalViewerId;
  }

  public void setPortalViewerId( Id portalViewerId )
  {
    _portalViewerId = portalViewerId;
  }

  public Id getModuleId()
  {
    return _moduleId;
  }

  public void setModuleId( Id moduleId )
  {
    _moduleId = moduleId;
  }

  public Id getTabId()
  {
    return _tabId;
  }

  public void setTabId( Id tabId )
  {
    _tabId = tabId;
  }
}
