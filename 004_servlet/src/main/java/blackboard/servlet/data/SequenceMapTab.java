/*
 * Mutable bean for one tab of a sequence map: its title texts, icon, link, navigation item, link
 * id, whether it is the current tab, and a status string that three helper methods interpret.
 */
package blackboard.servlet.data;

import blackboard.util.StringUtil;

/**
 * Class that represents one tab/section in a Sequence Map
 */
public class SequenceMapTab
{
  private String linkId;
  private String title;
  private String altTitle;
  private String altText;
  private String iconUrl;
  private String status;
  private String navItem;
  private boolean isCurrentTab;
  private String href;
  
  public String getNavItem()
  {
    return navItem;
  }
  public void setNavItem(String navItem)
  {
    this.navItem = navItem;
  }
  public String getTitle()
  {
    return title;
  }
  public void setTitle(String title)
  {
    this.title = title;
  }
  public String getAltText()
  {
    return altText;
  }
  public void setAltText(String altText)
  {
    this.altText = altText;
  }
  public String getIconUrl()
  {
    return iconUrl;
  }
  public void setIconUrl(String iconUrl)
  {
    this.iconUrl = iconUrl;
  }
  public void setStatus(String status)
  {
    this.status = status;
  }
  public String getStatus()
  {
    return status;
  }
  /**
   * Progress is read from the status code: "C" means completed and "P" means in progress.
   */
  public boolean isCompleted()
  {
    return StringUtil.isEqual("C", status);
  }
  public boolean isInProgress()
  {
    return StringUtil.isEqual("P", status);
  }
  /**
   * Not started is decided by StringUtil.isEmpty, so a status that is non-empty but neither "C"
   * nor "P" makes all three checks return false.
   */
  public boolean isNotStarted()
  {
    return StringUtil.isEmpty(status);
  }
  public boolean isCurrentTab()
  {
    return isCurrentTab;
  }
  public void setCurrentTab(boolean isCurrentTab)
  {
    this.isCurrentTab = isCurrentTab;
  }
  public void setHref(String href)
  {
    this.href = href;
  }
  public String getHref()
  {
    return href;
  }
  /**
   * Unlike its neighbours, this setter's parameter name differs from its field: it sets altTitle,
   * not title.
   */
  public void setAltTitle(String title)
  {
    altTitle = title;
  }
  public String getAltTitle()
  {
    return altTitle;
  }
  public String getLinkId() {
    return linkId;
  }
  public void setLinkId(String tabLinkId) {
    this.linkId = tabLinkId;
  }
}
