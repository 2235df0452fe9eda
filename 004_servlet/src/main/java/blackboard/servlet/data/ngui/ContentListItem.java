package blackboard.servlet.data.ngui;

import blackboard.util.StringUtil;

/**
 * Data object that is populated at runtime with values needed to fill a content list item.
 * 
 */
public class ContentListItem
{
  /**
   * Every field without an initializer starts null; the only non-false default is the associated
   * tool flag, which is true.
   */
  private String _iconUrl;

  private String _title;

  private String _url;

  private String _id;

  private String _titleColor;

  private String _bodyContents;

  private String _headerHtml;

  private String _contextMenuHtml;

  /**
   * The fields ending in Html hold markup that is stored and returned unchanged.
   */
  private String _oppositeSideHtml;

  private String _htmlAfterTitle;
  
  private String _optionElementHtml;
  
  private String _alignmentPanelHtml;

  /**
   * Naming differs across the flags: isNewWindow pairs with setIsNewWindow, but isCollapsed pairs
   * with setCollapsed. Bean tools see different property names for each.
   */
  private boolean _isNewWindow = false;

  private String _titleSpanClass;

  private String _courseLinkIcon;

  private String _onClick;

  /**
   * Null means no extra style; the setter turns empty input into null so callers only need to
   * check for null.
   */
  private String _detailsExtraStyle = null;
  
  private boolean _showCollapseExpand;
  
  private boolean _isCollapsed;

  private String _iconOverlayUrl;

  private String _iconOverlayAlt;

  private boolean _isSampleContent = false;

  /**
   * Stays true unless a caller explicitly marks the associated tool unavailable.
   */
  private boolean _isAssociatedToolAvailable = true;

  /**
   * Is the associated tool available for display<br/>
   * This value is true by default and should only be set to false when the associated tool is unavailable 
   * @return true if the associated tool is available for viewing<br/>
   * false if the associated tool is not available for viewing
   */
  
  public boolean isAssociatedToolAvailable() {
    return _isAssociatedToolAvailable;
  }

  /**
   * Set whether or not the associated tool is available for viewing<br/>
   * The default value is true as it is assumed to be available<br/>
   * If the associated tool is not available for viewing, this value should be set to false
   * @param isAvailable Is the associated tool available for viewing
   */

  public void setAssociatedToolAvailable(boolean isAvailable) {
    _isAssociatedToolAvailable = isAvailable;
  }

  public boolean isNewWindow()
  {
    return _isNewWindow;
  }

  /**
   * The setter name setIsNewWindow does not match the getter isNewWindow as a bean property pair.
   */
  public void setIsNewWindow(boolean isNewWindow)
  {
    _isNewWindow = isNewWindow;
  }

  public boolean isSampleContent()
  {
    return _isSampleContent;
  }

  public void setIsSampleContent(boolean isSampleContent)
  {
    _isSampleContent = isSampleContent;
  }

  public String getTitleColor()
  {
    return _titleColor;
  }

  public void setTitleColor(String color)
  {
    _titleColor = color;
  }

  public String getIconUrl()
  {
    return _iconUrl;
  }

  public void setIconUrl(String iconUrl)
  {
    this._iconUrl = iconUrl;
  }

  public String getTitle()
  {
    return _title;
  }

  public void setTitle(String _title)
  {
    this._title = _title;
  }

  public String getBodyContents()
  {
    return _bodyContents;
  }

  public void setBodyContents(String bodyContents)
  {
    this._bodyContents = bodyContents;
  }


  public void setHeaderHtml(String headerHtml)
  {
    _headerHtml = headerHtml;
  }

  public String getHeaderHtml()
  {
    return _headerHtml;
  }

  public String getUrl()
  {
    return _url;
  }

  public void setUrl(String url)
  {
    this._url = url;
  }

  public String getId()
  {
    return _id;
  }

  public void setId(String id)
  {
    this._id = id;
  }

  public String getContextMenuHtml()
  {
    return _contextMenuHtml;
  }

  public void setContextMenuHtml(String contextMenuHtml)
  {
    _contextMenuHtml = contextMenuHtml;
  }

  public String getOppositeSideHtml()
  {
    return _oppositeSideHtml;
  }

  public void setOppositeSideHtml(String sideHtml)
  {
    _oppositeSideHtml = sideHtml;
  }

  public void setHtmlAfterTitle(String htmlAfterTitle)
  {
    _htmlAfterTitle = htmlAfterTitle;
  }

  public String getHtmlAfterTitle()
  {
    return _htmlAfterTitle;
  }

  public String getOptionElementHtml()
  {
    return _optionElementHtml;
  }

  public void setOptionElementHtml(String optionElementHtml)
  {
    _optionElementHtml = optionElementHtml;
  }

  public String getAlignmentPanelHtml()
  {
    return _alignmentPanelHtml;
  }

  public void setAlignmentPanelHtml(String alignmentPanelHtml)
  {
    _alignmentPanelHtml = alignmentPanelHtml;
  }

  public String getTitleSpanClass()
  {
    return _titleSpanClass;
  }

  public void setTitleSpanClass(String titleSpanClass)
  {
    _titleSpanClass = titleSpanClass;
  }

  public String getCourseLinkIcon()
  {
    return _courseLinkIcon;
  }

  public void setCourseLinkIcon(String courseLinkIcon)
  {
    _courseLinkIcon = courseLinkIcon;
  }

  public String getDetailsExtraStyle()
  {
    return _detailsExtraStyle;
  }

  /**
   * An empty or null argument is stored as null, never as an empty string.
   */
  public void setDetailsExtraStyle(String detailsExtraStyle)
  {
    if (StringUtil.isEmpty(detailsExtraStyle)) {
      detailsExtraStyle = null;
    }

    _detailsExtraStyle = detailsExtraStyle;
  }

  public boolean isShowCollapseExpand()
  {
    return _showCollapseExpand;
  }

  public void setShowCollapseExpand(boolean showCollapseExpand)
  {
    this._showCollapseExpand = showCollapseExpand;
  }

  public boolean isCollapsed()
  {
    return _isCollapsed;
  }

  public void setCollapsed(boolean isCollapsed)
  {
    this._isCollapsed = isCollapsed;
  }

  public String getIconOverlayUrl()
  {
    return _iconOverlayUrl;
  }

  public void setIconOverlayUrl(String iconOverlayUrl)
  {
    this._iconOverlayUrl = iconOverlayUrl;
  }

  public String getIconOverlayAlt()
  {
    return _iconOverlayAlt;
  }

  public void setIconOverlayAlt(String iconOverlayAlt)
  {
    this._iconOverlayAlt = iconOverlayAlt;
  }

  public String getOnClick()
  {
    return _onClick;
  }

  public void setOnClick(String onClick)
  {
    this._onClick = onClick;
  }
}
