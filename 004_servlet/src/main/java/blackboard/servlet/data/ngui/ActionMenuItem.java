/*
 * Holds one action-menu entry: a title, a link, a target, an id and an optional sub-column count.
 * Every shorter constructor delegates to the five-argument one, filling "" for target and id and
 * null for the count.
 */
package blackboard.servlet.data.ngui;

/**
 * Data object that is populated at runtime with values needed to fill an ActionPanelMenuItem 
 */
public class ActionMenuItem
{
  private String _title = "";

  private String _href = "";
  
  private String _target = "";

  private String _id = "";

  /**
   * Null means no sub-column count was given; only the constructors taking an Integer can set it.
   */
  private Integer _numSubColumns = null;

  public ActionMenuItem(String title, String href)
  {
    this(title, href, "");
  }

  public ActionMenuItem(String title, String href, String target)
  {
    this(title, href, target, "", null);
  }

  public ActionMenuItem(String title, String href, String target, Integer numSubColumns)
  {
    this(title, href, target, "", numSubColumns);

  }

  public ActionMenuItem(String title, String href, String target, String id)
  {
    this(title, href, target, id, null);

  }

  public ActionMenuItem(String title, String href, String target, String id, Integer numSubColumns)
  {
    // Arguments replace the field defaults unchanged, so a null title or href stays null.
    _title = title;
    _href = href;
    _target = target;
    _id = id;
    _numSubColumns = numSubColumns;
  }

  public String getHref()
  {
    return _href;
  }

  public void setHref(String href)
  {
    this._href = href;
  }

  public String getTarget()
  {
    return _target;
  }

  public void setTarget(String target)
  {
    this._target = target;
  }

  public String getId()
  {
    return _id;
  }

  public void setId(String id)
  {
    this._id = id;
  }

  public String getTitle()
  {
    return _title;
  }

  public void setTitle(String _title)
  {
    this._title = _title;
  }

  public Integer getNumSubColumns()
  {
    return _numSubColumns;
  }
}
