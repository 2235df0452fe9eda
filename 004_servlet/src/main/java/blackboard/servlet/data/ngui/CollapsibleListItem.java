package blackboard.servlet.data.ngui;

/**
 * Data object to be rendered for UI piece "Collapsible List"
 *
 */
public class CollapsibleListItem
{
  /**
   * The id of the Collapsible List Item
   */
  private String _id;

  /**
   * The url of the Collapsible List Item
   */
  private String _url;

  /**
   * The title of the Collapsible List Item
   */
  private String _title;

  /**
   * The body of the Collapsible List Item, shows when title is clicked
   */
  private String _body;

  /**
   * The flag for if the list item is disabled
   */
  private boolean _isDisabled;

  /**
   * The flag for is the list item expands when page loads
   */
  private boolean _expandOnPageLoad;

  /**
   * Id, title, URL and body stay null until set; both flags start false.
   */
  public CollapsibleListItem()
  {
    this._isDisabled = false;
    this._expandOnPageLoad = false;
  }

  /**
   * Title comes before URL here, unlike the field order.
   */
  public CollapsibleListItem(String id, String title, String url, String body, boolean isDisabled, boolean expandOnPageLoad)
  {
    this._id = id;
    this._title = title;
    this._url = url;
    this._body = body;
    this._isDisabled = isDisabled;
    this._expandOnPageLoad = expandOnPageLoad;
  }

  public String getId()
  {
    return _id;
  }

  public void setId(String id)
  {
    this._id = id;
  }

  public String getUrl()
  {
    return _url;
  }

  public void setUrl(String url)
  {
    this._url = url;
  }

  public String getTitle()
  {
    return _title;
  }

  public void setTitle(String title)
  {
    this._title = title;
  }

  /**
   * The getIs prefix gives the bean property name isDisabled, not disabled.
   */
  public boolean getIsDisabled()
  {
    return this._isDisabled;
  }

  public void setIsDisabled(boolean isDisabled)
  {
    this._isDisabled = isDisabled;
  }

  /**
   * When true, the body is shown already expanded on page load.
   */
  public boolean getExpandOnPageLoad()
  {
    return _expandOnPageLoad;
  }

  public void setExpandOnPageLoad(boolean expandOnPageLoad)
  {
    this._expandOnPageLoad = expandOnPageLoad;
  }

  /**
   * Body HTML is shown when the title is clicked.
   */
  public String getBody()
  {
    return _body;
  }

  public void setBody(String body)
  {
    this._body = body;
  }
}
