package blackboard.servlet.data.ngui;

/**
 * One item (link) of a palette item group: plain holder of what the palette item template renders.
 */
public class PaletteItem
{

  /**
   * Plain mutable properties, all null until set and passed through unchecked.
   */
  private String _id;
  private String _title;
  private String _href;
  /**
   * The link and the image each have their own title, so either can be set without the other.
   */
  private String _hrefTitle;
  private String _target;
  private String _imgUrl;
  private String _imgTitle;

  public String getId()
  {
    return _id;
  }

  public void setId(String id)
  {
    _id = id;
  }

  public String getTitle()
  {
    return _title;
  }

  public void setTitle(String title)
  {
    _title = title;
  }

  public String getHref()
  {
    return _href;
  }

  public void setHref(String href)
  {
    _href = href;
  }

  public String getHrefTitle()
  {
    return _hrefTitle;
  }

  public void setHrefTitle(String hrefTitle)
  {
    _hrefTitle = hrefTitle;
  }

  public String getTarget()
  {
    return _target;
  }

  public void setTarget(String target)
  {
    _target = target;
  }

  public String getImgUrl()
  {
    return _imgUrl;
  }

  public void setImgUrl(String imgUrl)
  {
    _imgUrl = imgUrl;
  }

  public String getImgTitle()
  {
    return _imgTitle;
  }

  public void setImgTitle(String imgTitle)
  {
    _imgTitle = imgTitle;
  }
}
