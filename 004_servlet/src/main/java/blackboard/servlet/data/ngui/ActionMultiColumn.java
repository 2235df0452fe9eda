package blackboard.servlet.data.ngui;

import java.util.Collection;

/**
 * Data object that is populated at runtime with menu information needed to create the divs and headings 
 * around sections and columns.  
 *
 */
public class ActionMultiColumn
{
  // Header
  private String _heading;

  // List of content
  private Collection<ActionMenuItemGroup> _itemsSections;

  // Indicates if this column is part of a "tree" menu structure.
  private boolean _isSubColumn = false;
  
  /**
   * The collection is held by reference, so addItemGroups changes the caller's collection too.
   */
  public ActionMultiColumn(Collection<ActionMenuItemGroup> itemsSections, String heading, boolean isSubColumn)
  {
    _itemsSections = itemsSections;
    _heading = heading;
    _isSubColumn = isSubColumn;
  }

  public void setHeading(String heading)
  {
    _heading = heading;
  }

  public String getHeading()
  {
    return _heading;
  }

  public Collection<ActionMenuItemGroup> getItemGroups()
  {
    return _itemsSections;
  }
  
  /**
   * Fails if the collection passed in is null or does not support add.
   */
  public void addItemGroups(ActionMenuItemGroup itemGroup)
  {
    _itemsSections.add(itemGroup);
  }

  public boolean isSubColumn()
  {
    return _isSubColumn;
  }
}
