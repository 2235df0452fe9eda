package blackboard.platform.integration.portlet;

import blackboard.platform.api.PublicAPI;

/**
 * The portlet item's icon data. Iconic portlet items can have a link to another resource as well as a tooltip for
 * alternate text if images are turned off, or if JavaScript is available a display tooltip for providing supplemental
 * information.
 *
 * @see #setAltDisplayText(String)
 * @see #setLinkUrl(String)
 * @see #setSourceUrl(String)
 *
 */
@PublicAPI
public class PortletIconData
{

  /**
   * Each field starts as null and is only set through its setter; no defaults are applied.
   */
  private String _sourceUrl;

  private String _altDisplayText;

  private String _linkUrl;

  public String getAltDisplayText()
  {
    return _altDisplayText;
  }

  /**
   * The ALT text for an icon (to go in the image ALT tag) and a tooltip when JavaScript is enabled.
   *
   * @param altDisplayText The alternative display text for the icon.
   */
  public void setAltDisplayText(String altDisplayText)
  {
    _altDisplayText = altDisplayText;
  }

  /**
   * May be null when no image source was set for the icon.
   */
  public String getSourceUrl()
  {
    return _sourceUrl;
  }

  /**
   * The URL for the source of the icon.
   *
   * @param sourceUrl The URL for the image source.
   */
  public void setSourceUrl(String sourceUrl)
  {
    _sourceUrl = sourceUrl;
  }

  /**
   * Returns the click target stored by setLinkUrl, or null if none was set.
   */
  public String getLinkUrl()
  {
    return _linkUrl;
  }

  /**
   *
   * URL to open when the icon is clicked (same functionality as the linkUrl).
   *
   * @param targetUrl URL target when the image is clicked.
   */
  public void setLinkUrl(String targetUrl)
  {
    // The parameter is named targetUrl but is stored as the link URL that getLinkUrl returns.
    _linkUrl = targetUrl;
  }
}
