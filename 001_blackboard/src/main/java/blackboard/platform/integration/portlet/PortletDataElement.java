package blackboard.platform.integration.portlet;

import blackboard.platform.api.PublicAPI;

import java.util.List;

/**
 * Portlet item data for course or user portlets. The follow properties must be set in order to display a portlet item
 * correctly:
 *
 * 1. linkUrl: The portlet item's URL to another resource or page.
 * 2. linkText: The portlet item's text used in the anchor tag. The link text and the link URL will only be used if a
 * link URL is returned.
 * 3. displayText: The text to display for the portlet item. The displayed portlet item text is styled as link.
 * 4. secondaryDisplayText: Supplemental text related to the portlet item. An example could be the date and time
 * appended to an event.
 * 5. A list of portlet item icons.
 *
 * @see #setLinkUrl(String)
 * @see #setLinkText(String)
 * @see #setDisplayText(String)
 * @see #setSecondaryDisplayText(String)
 * @see #setIcons(java.util.List)
 *
 */
@PublicAPI
public class PortletDataElement
{
  // The portlet item's URL to another resource or page.
  private String _linkUrl;

  // The portlet item's text used in the anchor tag. The link text and the link
  // URL will only be used if a link URL is returned.
  private String _linkText;

  // The portlet item's link icon.
  private String _linkIcon;

  // The text to display for the portlet item.
  private String _displayText;

  // Supplemental text related to the portlet item. An example could be the date
  // and time appended to an event.
  private String _secondaryDisplayText;

  // List of icons to display for the portlet item.
  private List<PortletIconData> _icons;

  /**
   * Returns the stored value as is, so it may be null until setLinkUrl is called; callers treat a
   * missing URL as a reason to ignore the link text.
   */
  public String getLinkUrl()
  {
    return _linkUrl;
  }

  /**
   * The portlet item's URL to another
   * resource or page.
   *
   * @param linkUrl The link URL. If this value is not set, the link text value will be ignored.
   */
  public void setLinkUrl(String linkUrl)
  {
    // No validation or trimming is done here; a null or empty URL is stored unchanged.
    _linkUrl = linkUrl;
  }

  /**
   * May be null; the text is only meaningful when a link URL has also been set.
   */
  public String getLinkText()
  {
    return _linkText;
  }

  /**
   * Text for an anchor tag, HTML A, used for a link to the URL returned by {@link #setLinkUrl(String)}.
   *
   * @param linkText The link text.
   */
  public void setLinkText(String linkText)
  {
    _linkText = linkText;
  }

  /**
   * Returns the stored icon string, which may be null when no link icon was set.
   */
  public String getLinkIcon()
  {
    return _linkIcon;
  }

  /**
   * The portlet item's link icon.
   *
   * @param linkIcon The link icon.
   */
  public void setLinkIcon(String linkIcon)
  {
    _linkIcon = linkIcon;
  }

  /**
   * May be null if the provider never set display text for this item.
   */
  public String getDisplayText()
  {
    return _displayText;
  }

  /**
   * The portlet item text string that is displayed.
   *
   * @param displayText The display text.
   */
  public void setDisplayText(String displayText)
  {
    _displayText = displayText;
  }

  public String getSecondaryDisplayText()
  {
    return _secondaryDisplayText;
  }

  /**
   * Supplemental text related to the portlet item. An example could be the date and time appended to an event.
   *
   * @param secondaryDisplayText The secondary displayed text.
   */
  public void setSecondaryDisplayText(String secondaryDisplayText)
  {
    _secondaryDisplayText = secondaryDisplayText;
  }

  /**
   * Returns the same list instance that was passed to setIcons, so changes made through it are
   * seen by this element; null when no icons were set.
   */
  public List<PortletIconData> getIcons()
  {
    return _icons;
  }

  /**
   * A collection of portlet icons.
   *
   * @param icons The portlet icons to display.
   */
  public void setIcons(List<PortletIconData> icons)
  {
    // The list is kept by reference rather than copied, so later changes by the caller show
    // through this element.
    _icons = icons;
  }
}
