package blackboard.servlet.data;

import java.util.List;

/**
 * A color palette offered by the color palette picker: its id, display name and colors.
 */
public class ColorPaletteBean
{

  /**
   * Every field is null until set, including the colors list.
   */
  private String _id;
  private String _extRef;
  private String _name;
  private List<String> _colors;

  public String getId()
  {
    return _id;
  }

  public void setId(String id)
  {
    _id = id;
  }

  public String getExtRef()
  {
    return _extRef;
  }

  public void setExtRef(String extRef)
  {
    _extRef = extRef;
  }

  public String getName()
  {
    return _name;
  }

  public void setName(String name)
  {
    _name = name;
  }

  public List<String> getColors()
  {
    return _colors;
  }

  /**
   * The list is kept as given, not copied, so later changes by the caller show here.
   */
  public void setColors(List<String> colors)
  {
    _colors = colors;
  }
}
