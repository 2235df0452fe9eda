package blackboard.servlet.data.ngui;

import blackboard.util.StringUtil;

import java.util.regex.Matcher;

/**
 * An action of a list's action bar (or of a menu in it), applied to the selected list items.
 */
public class ListActionItem
{
  private final String _id;
  private final String _title;
  private final String _url;
  private final String _onClick;
  /** The number of list items that must be selected before the action can run. */
  private final int _minSelected;
  /** The id of the context menu item doing the same action on a single list item. */
  private final String _contextMenuId;
  /**
   * Read only through getBodyHtml(location).
   */
  private final String _bodyHtml;
  private final String _cssClass;
  private final boolean _titleIsDisplayOnly;
  /** Whether the location attribute of the body's root element is set to the bar location. */
  private final boolean _replaceLocationInBody;

  public ListActionItem(String id, String title, String url, String onClick, int minSelected, String contextMenuId,
                        String bodyHtml, String cssClass, boolean titleIsDisplayOnly)
  {
    // Without the flag, the body HTML is returned unchanged for every location.
    this(id, title, url, onClick, minSelected, contextMenuId, bodyHtml, cssClass, titleIsDisplayOnly, false);
  }

  public ListActionItem(String id, String title, String url, String onClick, int minSelected, String contextMenuId,
                        String bodyHtml, String cssClass, boolean titleIsDisplayOnly, boolean replaceLocationInBody)
  {
    _id = id;
    _title = title;
    _url = url;
    _onClick = onClick;
    _minSelected = minSelected;
    _contextMenuId = contextMenuId;
    _bodyHtml = bodyHtml;
    _cssClass = cssClass;
    _titleIsDisplayOnly = titleIsDisplayOnly;
    _replaceLocationInBody = replaceLocationInBody;
  }

  public String getId()
  {
    return _id;
  }

  public String getTitle()
  {
    return _title;
  }

  public String getUrl()
  {
    return _url;
  }

  public String getOnClick()
  {
    return _onClick;
  }

  public int getMinSelected()
  {
    return _minSelected;
  }

  public String getContextMenuId()
  {
    return _contextMenuId;
  }

  public String getCssClass()
  {
    return _cssClass;
  }

  public boolean isTitleIsDisplayOnly()
  {
    return _titleIsDisplayOnly;
  }

  /**
   * @param location the bar the item is rendered in (e.g. "_top")
   * @return the custom body HTML, its root element's location attribute set to the given location
   *         when so configured
   */
  public String getBodyHtml(String location)
  {
    // A null or empty body is returned as is, with no replacement attempted.
    if (!_replaceLocationInBody || StringUtil.isEmpty(_bodyHtml))
    {
      return _bodyHtml;
    }
    // Only the first double-quoted location attribute is replaced, wherever it appears in the
    // body; a body with none comes back unchanged. Quoting the replacement keeps "$" and "\"
    // literal, so location "a$1" is written as "a$1" and not read as a group reference.
    return _bodyHtml.replaceFirst("location=\"[^\"]*\"", Matcher.quoteReplacement("location=\"" + location + "\""));
  }
}
