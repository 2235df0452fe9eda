/*
 * Describes one action-panel button and the panel it opens: ids, a type, a title, either a
 * discover-content panel bean or raw panel HTML, open-state flags, a CSS class override, a
 * persistence id and alt text. Both constructors set the same fields, and only the ten-argument
 * one also sets alt text. Neither sets the panel id or the JavaScript function, which start as
 * empty strings and change only through their setters. Everything else is plain get and set.
 */
package blackboard.servlet.data.ngui;

/**
 * Data object that is populated at runtime with values that help fill a button with various uses.
 */
public class ActionPanelButtonBean
{
  private String _id = "";

  private String _type = "";

  private String _title = "";

  /**
   * Not a constructor argument, so it stays "" until setPanelId is called.
   */
  private String _panelId = "";

  private String _selfDefinePanelHtml = "";

  /**
   * Also outside both constructors; it stays "" until setJsFunction is called.
   */
  private String _jsFunction = "";

  /**
   * Null unless a discover-content panel bean is passed in or set later.
   */
  private ActionDiscoverContentPanelBean _thePanelBean = null;

  private boolean _alwaysOpen = false;

  private boolean _defaultOpen = false;

  private String _panelDivClassOverride;

  private String _persistId;

  private String _altText;

  public ActionPanelButtonBean(String id, String type, String title, ActionDiscoverContentPanelBean thePanelBean, String selfDefinePanelHtml,
      boolean alwaysOpen, boolean defaultOpen, String panelDivClassOverride, String persistId, String altText)
  {
    _id = id;
    _type = type;
    _title = title;
    _thePanelBean = thePanelBean;
    _selfDefinePanelHtml = selfDefinePanelHtml;
    _alwaysOpen = alwaysOpen;
    _defaultOpen = defaultOpen;
    _panelDivClassOverride = panelDivClassOverride;
    _persistId = persistId;
    _altText = altText;
  }

  /**
   * Same as the ten-argument constructor except that alt text is not set, so getAltText returns
   * null for beans built here.
   */
  public ActionPanelButtonBean(String id, String type, String title, ActionDiscoverContentPanelBean thePanelBean, String selfDefinePanelHtml,
      boolean alwaysOpen, boolean defaultOpen, String panelDivClassOverride, String persistId)
  {
    _id = id;
    _type = type;
    _title = title;
    _thePanelBean = thePanelBean;
    _selfDefinePanelHtml = selfDefinePanelHtml;
    _alwaysOpen = alwaysOpen;
    _defaultOpen = defaultOpen;
    _panelDivClassOverride = panelDivClassOverride;
    _persistId = persistId;
  }

  public void setType(String type)
  {
    _type = type;
  }

  public String getType()
  {
    return _type;
  }

  public void setId(String id)
  {
    _id = id;
  }

  public String getId()
  {
    return _id;
  }

  public void setTitle(String title)
  {
    _title = title;
  }

  public String getTitle()
  {
    return _title;
  }
  
  public void setAltText(String altText) {
    _altText = altText;
  }
  
  public String getAltText() {
    return _altText;
  }
  
  public void setPanelId(String panelId)
  {
    _panelId = panelId;
  }

  public String getPanelId()
  {
    return _panelId;
  }

  public void setJsFunction(String jsFunction)
  {
    _jsFunction = jsFunction;
  }

  public String getJsFunction()
  {
    return _jsFunction;
  }

  public void setDiscoverContentPanel(ActionDiscoverContentPanelBean thePanelBean)
  {
    _thePanelBean = thePanelBean;
  }

  public ActionDiscoverContentPanelBean getDiscoverContentPanel()
  {
    return _thePanelBean;
  }

  public void setSelfDefinePanelHtml(String selfDefinePanelHtml)
  {
    _selfDefinePanelHtml = selfDefinePanelHtml;
  }

  public String getSelfDefinePanelHtml()
  {
    return _selfDefinePanelHtml;
  }

  public boolean isAlwaysOpen()
  {
    return _alwaysOpen;
  }

  public void setAlwaysOpen(boolean alwaysOpen)
  {
    _alwaysOpen = alwaysOpen;
  }

  public boolean isDefaultOpen()
  {
    return _defaultOpen;
  }

  public void setDefaultOpen(boolean defaultOpen)
  {
    _defaultOpen = defaultOpen;
  }

  public String getPanelDivClassOverride()
  {
    return _panelDivClassOverride;
  }

  public void setPanelDivClassOverride(String panelDivClassOverride)
  {
    this._panelDivClassOverride = panelDivClassOverride;
  }

  @Override
  public String toString()
  {
    // Only type and title appear in the text, with no separator between them, for example
    // ActionPanelButtonBean[type = xtitle = y].
    StringBuilder sb = new StringBuilder("ActionPanelButtonBean[");
    sb.append("type = ");
    sb.append(_type);
    sb.append("title = ");
    sb.append(_title);
    sb.append("]");

    return sb.toString();
  }

  public String getPersistId()
  {
    return _persistId;
  }

  public void setPersistId(String persistId)
  {
    _persistId = persistId;
  }
}
