package blackboard.base;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A list of data objects, optionally typed with the class of its elements.
 */
public class BbList<T> extends ArrayList<T>
{
  private static final long serialVersionUID = -1617063874262581837L;

  /**
   * Null when the list is built without an element class, including lists copied from a
   * collection.
   */
  private final Class<T> _elementClass;

  public BbList()
  {
    _elementClass = null;
  }

  /**
   * @param elementClass the class of the elements this list holds.
   */
  public BbList( Class<T> elementClass )
  {
    _elementClass = elementClass;
  }

  public BbList( Collection<? extends T> elements )
  {
    // Only the elements are copied; the element class is not, even from another BbList.
    super( elements );
    _elementClass = null;
  }

  /**
   * @return the element class given at construction, or null.
   */
  public Class<T> getElementClass()
  {
    return _elementClass;
  }
}
