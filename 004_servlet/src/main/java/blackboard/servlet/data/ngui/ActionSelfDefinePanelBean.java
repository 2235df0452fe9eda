/*
 * Holds the HTML, panel id, button id and title for a self-defining panel; all four are set in the
 * constructor and each can be replaced through its setter.
 */
package blackboard.servlet.data.ngui;

/**
 * Data object that is populated at runtime with values that help fill the self-defining panel.
 *
 */
public class ActionSelfDefinePanelBean
{
  /**
   * These fields have package access, so other classes in this package can read and write them
   * without going through the accessors.
   */
  String _selfDefinePanelHtml = "";

  String _panelId = "";

  String _buttonId = "";

  String _title = "";

  public ActionSelfDefinePanelBean(String selfDefinePanelHtml, String panelId, String buttonId, String title)
  {
    _selfDefinePanelHtml = selfDefinePanelHtml;
    _panelId = panelId;
    _buttonId = buttonId;
    _title = title;
  }

  public void setSelfDefinePanelHtml(String selfDefinePanelHtml)
  {
    _selfDefinePanelHtml = selfDefinePanelHtml;
  }

  public String getSelfDefinePanelHtml()
  {
    return _selfDefinePanelHtml;
  }

  public void setPanelId(String panelId)
  {
    _panelId = panelId;
  }

  public String getPanelId()
  {
    return _panelId;
  }

  public void setButtonId(String buttonId)
  {
    _buttonId = buttonId;
  }

  public String getButtonId()
  {
    return _buttonId;
  }

  public String getTitle()
  {
    return _title;
  }

  public void setTitle(String title)
  {
    _title = title;
  }

  @Override
  public String toString()
  {
    // The text includes the full panel HTML after the panel id, then the title, with no separators
    // between entries.
    StringBuilder sb = new StringBuilder("CaretBean[");
    sb.append("panelId = ");
    sb.append(_panelId);
    sb.append("selfDefinePanelHtml = ");
    sb.append(_selfDefinePanelHtml);
    sb.append("title = ");
    sb.append(_title);
    sb.append("]");

    return sb.toString();
  }
}
