package blackboard.servlet.data.ngui;

/**
 * An action (button link) of a palette: plain holder of what the palette action item template renders.
 */
public class PaletteActionItem
{

  /**
   * Plain mutable properties, all null until set; nothing here validates them or requires a URL or
   * an on-click script.
   */
  private String _id;
  private String _title;
  private String _url;
  private String _onClick;
  private String _imgUrl;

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

  public String getUrl()
  {
    return _url;
  }

  public void setUrl(String url)
  {
    _url = url;
  }

  public String getOnClick()
  {
    return _onClick;
  }

  public void setOnClick(String onClick)
  {
    _onClick = onClick;
  }

  public String getImgUrl()
  {
    return _imgUrl;
  }

  public void setImgUrl(String imgUrl)
  {
    _imgUrl = imgUrl;
  }
}
