/*
 * Carries the settings for a discover-content panel: a learning-object type, a query string for
 * the add page, the panel and button ids, and an add URL. The constructor fills blank values with
 * defaults, while the setters store whatever they are given, so only constructor input is
 * normalised.
 */
package blackboard.servlet.data.ngui;

import blackboard.platform.contentsystem.data.artifact.ArtifactLearningObjectType;
import blackboard.util.StringUtil;

/**
 * Data object that is populated at runtime with values that help fill the panel for discovering content.
 *
 */
public class ActionDiscoverContentPanelBean
{
  private String _type = "";

  private String _addPageQueryString = "";

  private String _addLearningObjectUrl;

  private String _panelId = "";

  private String _buttonId = "";

  public ActionDiscoverContentPanelBean(String type, String addPageQueryString, String panelId, String buttonId, String addLearningObjectUrl)
  {
    // A null or whitespace-only type, for example "  ", falls back to the name of
    // ArtifactLearningObjectType.ALL.
    if (type == null || type.trim().length() <= 0) {
      type = ArtifactLearningObjectType.ALL.getName();
    }
    _type = type;
    // A blank query string becomes ""; a non-blank one is kept as passed, untrimmed.
    if (addPageQueryString == null || addPageQueryString.trim().length() <= 0) {
      addPageQueryString = "";
    }
    _addPageQueryString = addPageQueryString;
    // Panel and button ids get no default and are stored as given, so they may be null.
    _panelId = panelId;
    _buttonId = buttonId;

    // Any URL that StringUtil.notEmpty rejects is stored as an empty string instead.
    _addLearningObjectUrl = StringUtil.notEmpty(addLearningObjectUrl) ? addLearningObjectUrl : "";
  }

  public void setType(String type)
  {
    _type = type;
  }

  public String getType()
  {
    return _type;
  }

  public void setAddPageQueryString(String addPageQueryString)
  {
      _addPageQueryString = addPageQueryString;
  }

  public String getAddPageQueryString()
  {
    return _addPageQueryString;
  }

  public String getAddLearningObjectUrl(){
    return _addLearningObjectUrl;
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

  @Override
  public String toString()
  {
    // The text lists type, query string and URL only; the panel and button ids are left out.
    StringBuilder sb = new StringBuilder("CaretBean[");
    sb.append("type = ");
    sb.append(_type);
    sb.append(",");
    sb.append("addPageQueryString = ");
    sb.append(_addPageQueryString);
    sb.append(",");
    sb.append("addLearningObjectUrl = ");
    sb.append(_addLearningObjectUrl);
    sb.append("]");

    return sb.toString();
  }
}
