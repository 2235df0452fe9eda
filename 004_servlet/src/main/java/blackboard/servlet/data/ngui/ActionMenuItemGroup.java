/*
 * Pairs a heading with a collection of action menu items, keeping the caller's collection
 * reference, so later changes to it show through getItemsList and isEmpty.
 */
package blackboard.servlet.data.ngui;

import java.util.Collection;

public class ActionMenuItemGroup
{
  private String _heading;

  private Collection<ActionMenuItem> _itemsList;

  
  public ActionMenuItemGroup(String heading, Collection<ActionMenuItem> itemsList)
  {
    _heading = heading;
    _itemsList = itemsList;
  }
  
  public String getHeading()
  {
    return _heading;
  }

  public Collection<ActionMenuItem> getItemsList()
  {
    return _itemsList;
  }
  
  public boolean isEmpty()
  {
    // Throws NullPointerException if the group was built with a null collection.
    return _itemsList.isEmpty();
  }
}
