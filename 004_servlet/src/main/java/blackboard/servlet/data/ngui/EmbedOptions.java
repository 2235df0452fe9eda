package blackboard.servlet.data.ngui;

/**
 * How a file attached through the file picker is embedded in the content: alignment and placement
 * of the media, its alternative text, size, border and playing options.
 */
public class EmbedOptions
{
  public enum Alignment
  {
    LEFT, CENTER, RIGHT
  }

  public enum Placement
  {
    ABOVE, BELOW
  }

  /**
   * A null Controls, like any unset enum field here, means no choice was made.
   */
  public enum Controls
  {
    SHOW, HIDE
  }

  public enum Quality
  {
    LOW, MEDIUM, HIGH
  }

  /**
   * Enum fields start null; no default alignment, placement, controls or quality is applied here.
   */
  private Alignment _alignment;
  private Placement _placement;
  private String _altText;
  private boolean _newWindow;
  /**
   * Width and height are boxed so that an unset size stays null rather than 0.
   */
  private Integer _width;
  private Integer _height;
  /**
   * Loop, autoplay and new window read false until set.
   */
  private boolean _loop;
  private boolean _autoplay;
  private Controls _controls;
  private Quality _quality;
  private String _url;
  /**
   * A plain int, so an unset border reads as 0.
   */
  private int _border;

  public Alignment getAlignment()
  {
    return _alignment;
  }

  public void setAlignment( Alignment alignment )
  {
    _alignment = alignment;
  }

  public Placement getPlacement()
  {
    return _placement;
  }

  public void setPlacement( Placement placement )
  {
    _placement = placement;
  }

  public String getAltText()
  {
    return _altText;
  }

  public void setAltText( String altText )
  {
    _altText = altText;
  }

  public boolean isNewWindow()
  {
    return _newWindow;
  }

  public void setNewWindow( boolean newWindow )
  {
    _newWindow = newWindow;
  }

  public Integer getWidth()
  {
    return _width;
  }

  public void setWidth( Integer width )
  {
    _width = width;
  }

  public Integer getHeight()
  {
    return _height;
  }

  public void setHeight( Integer height )
  {
    _height = height;
  }

  public boolean isLoop()
  {
    return _loop;
  }

  public void setLoop( boolean loop )
  {
    _loop = loop;
  }

  public boolean isAutoplay()
  {
    return _autoplay;
  }

  public void setAutoplay( boolean autoplay )
  {
    _autoplay = autoplay;
  }

  public Controls getControls()
  {
    return _controls;
  }

  public void setControls( Controls controls )
  {
    _controls = controls;
  }

  public Quality getQuality()
  {
    return _quality;
  }

  public void setQuality( Quality quality )
  {
    _quality = quality;
  }

  public String getUrl()
  {
    return _url;
  }

  public void setUrl( String url )
  {
    _url = url;
  }

  public int getBorder()
  {
    return _border;
  }

  public void setBorder( int border )
  {
    _border = border;
  }
}
