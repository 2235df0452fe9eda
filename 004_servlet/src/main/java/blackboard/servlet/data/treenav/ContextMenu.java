package blackboard.servlet.data.treenav;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A collection of labels and rollover image references that are recognized by
 * Bb's right-click context menuing.
 * 
 * The menu items are kept in insertion order, keyed by their name. A separator
 * is stored as a null entry.
 */
public class ContextMenu
{
  /**
   * Must not contain spaces once set through setName; the no-argument constructor leaves it null.
   */
  private String _name;

  private String _menuOnClick;

  private String _menuOnShow;

  /**
   * Keyed by item name in insertion order, so re-adding an existing name replaces the entry but
   * keeps its original position.
   */
  private final Map<String, MenuItem> _items;

  /**
   * Constructs an empty, unnamed context menu.
   */
  public ContextMenu()
  {
    // LinkedHashMap keeps insertion order, which becomes the order items appear in the menu.
    _items = new LinkedHashMap<String, MenuItem>();
  }

  /**
   * Constructs an empty context menu with the specified menu name
   * 
   * @param name
   *          the menu name
   */
  public ContextMenu(String name)
  {
    // Validation runs before the map is created, so a bad name throws before any state is built.
    setName(name);

    _items = new LinkedHashMap<String, MenuItem>();
  }

  /**
   * Returns the menu name
   * 
   * @return the menu name
   */
  public String getName()
  {
    return _name;
  }

  /**
   * Sets the menu name. The name must not be null, and may not contain
   * spaces.
   * 
   * @param name
   *          the menu name
   */
  public void setName(String name)
  {
    if (null == name)
      throw new NullPointerException("name is null");

    // A name with a space is rejected; indexOf returns -1 only when no space is present.
    if (-1 != name.indexOf(' '))
      throw new IllegalArgumentException("name cannot contain spaces");

    _name = name;
  }

  /**
   * Sets the JavaScript function to invoke when the context menu is picked via
   * left click.
   * 
   * @param functionName
   *          the name of the JavaScript function to call
   */
  public void setMenuOnClick(String functionName)
  {
    _menuOnClick = functionName;
  }

  /**
   * Sets the JavaScript function to invoke when the context menu is about to be
   * rendered on screen.
   * 
   * @param functionName
   *          the name of the JavaScript function to call
   */
  public void setMenuOnShow(String functionName)
  {
    _menuOnShow = functionName;
  }

  /**
   * Appends an item to the context menu.
   * 
   * @param itemName
   *          the local (within this menu) name of the item
   * @param caption
   *          label to appear in the menu UI
   * @param url
   *          the URL of the item
   * @param iconUrl
   *          the URL of the icon to be displayed
   * @param handlerName
   *          the name of the function that will handle the clicking of this
   *          menu item
   * @param showHandlerName
   *          the name of the function that hides or shows this menu item
   */
  public void addMenuItem(String itemName, String caption, String url, String iconUrl, String handlerName,
      String showHandlerName)
  {
    MenuItem item = new MenuItem(itemName, caption, url, iconUrl, handlerName, showHandlerName);
    // A duplicate item name overwrites the earlier item or separator in place rather than
    // appending a second entry.
    _items.put(itemName, item);
  }

  /**
   * Appends a separator line to the menu
   * 
   * @param separatorName
   *          the separator name
   */
  public void addSeparator(String separatorName)
  {
    // Stored as null, so each separator still needs a distinct name, or a later separator or item
    // with the same name replaces it.
    _items.put(separatorName, SEPARATOR);
  }

  /**
   * Removes the specific menu item or separator from the menu
   * 
   * @param name
   *          name of the item to remove
   */
  public void removeItem(String name)
  {
    // Removing an unknown name does nothing.
    _items.remove(name);
  }

  /**
   * Returns a collection of menu items and separators. Separators are
   * represented by null entries.
   * 
   * @return a collection of menu items
   */
  public Collection<MenuItem> getItems()
  {
    // This is a live view of the map: it reflects later additions, and callers must handle null
    // entries as separators.
    return _items.values();
  }

  //
  // PRIVATE
  //

  /**
   * This value is used for inserting a separator line in place of a menu item
   */
  private static final MenuItem SEPARATOR = null;

  /**
   * An item in a context menu
   */
  public static final class MenuItem
  {
    final String _name;

    final String _caption;

    final String _url;

    final String _iconUrl;

    final String _handlerName;

    final String _onShowHandlerName;

    /**
     * Package-private, so items are created only through addMenuItem; all fields are final and may
     * be null.
     */
    MenuItem(String itemName, String caption, String url, String iconUrl, String handlerName, String showHandlerName)
    {
      _name = itemName;
      _caption = caption;
      _url = url;
      _iconUrl = iconUrl;
      _handlerName = handlerName;
      _onShowHandlerName = showHandlerName;
    }

    /**
     * Returns the locally-unique name of this menu item
     * 
     * @return the item name
     */
    public String getName()
    {
      return _name;
    }

    /**
     * Returns the item caption to display, if any
     * 
     * @return the caption to display in the UI
     */
    public String getCaption()
    {
      return _caption;
    }

    /**
     * Returns the URL of this item, or null if none specified
     * 
     * @return the item URL
     */
    public String getUrl()
    {
      return _url;
    }

    /**
     * Returns the URL of the icon to display, or null if none specified
     * 
     * @return the icon URL
     */
    public String getIconUrl()
    {
      return _iconUrl;
    }

    /**
     * Returns the name of the function that handles the click of this menu
     * item, or null if none was specified
     * 
     * @return the click handler name
     */
    public String getHandlerName()
    {
      return _handlerName;
    }

    /**
     * Returns the name of the function that hides or shows this menu item, or
     * null if none was specified
     * 
     * @return the display handler name
     */
    public String getShowHandlerName()
    {
      return _onShowHandlerName;
    }
  }
}
