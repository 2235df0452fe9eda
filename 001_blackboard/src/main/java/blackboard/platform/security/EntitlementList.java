package blackboard.platform.security;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * An ordered list of distinct entitlements, matched by entitlement uid.
 */
public class EntitlementList implements Entitlements
{
  private final List<Entitlement> _list = new ArrayList<Entitlement>();

  public boolean has(Entitlement entitlement)
  {
    return indexOf(entitlement) >= 0;
  }

  /**
   * A linear scan that compares uids only, so two distinct Entitlement objects with one uid match.
   * has, add and remove each cost time in proportion to the list length.
   */
  private int indexOf(Entitlement entitlement)
  {
    for (int i = 0; i < _list.size(); i++)
    {
      if (_list.get(i).getEntitlementUid().equals(entitlement.getEntitlementUid()))
      {
        return i;
      }
    }
    return -1;
  }

  /** Adds the entitlement unless an entitlement with the same uid is present. */
  public void add(Entitlement entitlement)
  {
    if (!has(entitlement))
    {
      _list.add(entitlement);
    }
  }

  /**
   * Keeps this list's order and appends, in the other list's order, only the uids not yet present.
   */
  public void addAll(EntitlementList other)
  {
    for (Entitlement e : other)
    {
      add(e);
    }
  }

  public void remove(Entitlement entitlement)
  {
    int i = indexOf(entitlement);
    if (i >= 0)
    {
      _list.remove(i);
    }
  }

  public int size()
  {
    return _list.size();
  }

  /**
   * Removing through this iterator changes the backing list directly.
   */
  public Iterator<Entitlement> iterator()
  {
    return _list.iterator();
  }
}
