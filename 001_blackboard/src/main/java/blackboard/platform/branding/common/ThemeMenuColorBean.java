package blackboard.platform.branding.common;

/**
 * The text and background colors (CSS values) of a course menu, optionally named.
 */
public class ThemeMenuColorBean
{
  private final String _name;
  private final String _textColor;
  private final String _bgColor;

  /**
   * Values are fixed at construction and stored as given. Any of them may be null.
   */
  public ThemeMenuColorBean( String name, String textColor, String bgColor )
  {
    _name = name;
    _textColor = textColor;
    _bgColor = bgColor;
  }

  public String getName()
  {
    return _name;
  }

  public String getTextColor()
  {
    return _textColor;
  }

  public String getBgColor()
  {
    return _bgColor;
  }
}
