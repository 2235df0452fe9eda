package blackboard.data.navigation;

/**
 * An entry of a tool palette: the navigation item it shows and whether it leads to a tool
 * (application) or is a plain link.
 */
public class PaletteItem
{
  /** What the entry leads to. */
  public enum Type
  {
    APPLICATION, LINK
  }

  private final String _navigationItemHandle;
  private final Type _type;

  /**
   * Neither argument is checked; a null handle or type is kept as given.
   */
  public PaletteItem( String navigationItemHandle, Type type )
  {
    _navigationItemHandle = navigationItemHandle;
    _type = type;
  }

  public String getNavigationItemHandle()
  {
    return _navigationItemHandle;
  }

  public Type getType()
  {
    return _type;
  }
}
