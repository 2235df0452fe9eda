package blackboard.base;

import blackboard.platform.api.PublicAPI;

/**
 *  ListFilter is an abstract class that subclasses must implement to support
 *  an arbitrary method for filtering a list of objects.
 *
 */
@PublicAPI
public abstract class ListFilter
{
  /**
   * Type-safe constants for GenericFieldFilter; the private constructor keeps the set closed, and
   * compared by reference with ==.
   */
  public static final class Comparison extends BbEnum
  {
    private static final long serialVersionUID = -2082522601996716723L;

    /**
     * Constructor.
     *
     * @param enumFieldName This is only used by BbEnum.
     */
    private Comparison(String enumFieldName)
    {
      super(enumFieldName);
    }

    public static final Comparison EQUALS = new Comparison("EQUALS");
    public static final Comparison NOT_EQUALS = new Comparison("NOT_EQUALS");

    public static final Comparison LESS_THAN = new Comparison("LESS_THAN");
    public static final Comparison GREATER_THAN = new Comparison("GREATER_THAN");

    public static final Comparison LESS_THAN_EQUALS = new Comparison("LESS_THAN_EQUALS");
    public static final Comparison GREATER_THAN_EQUALS = new Comparison("GREATER_THAN_EQUALS");

    /**
     * DEFAULT is the same object as EQUALS.
     */
    public static final Comparison DEFAULT = (Comparison) BbEnum.defineDefault(EQUALS);
  }


  /**
   *   NOOP is a ListFilter that takes no action - just allows
   *   everything else to pass.
   */
  public static final ListFilter NOOP = new ListFilter()
  {
    @Override
    protected boolean passesFilter(Object listElement)
    {
      return true;
    }
  };

  /**
   *  Method passesFilter.
   *
   *  Subclasses implement this method - using it to filter the
   *  list.  Returns true if the given element passes this filter.
   * <p>
   */
  protected abstract boolean passesFilter(Object listElement);


  /**
   *  Method passesFilters
   *
   *  Call the passesFilter() method starting with
   *  'this' and following the chain of next filters
   *  until no more.  If *any* filter returns false,
   *  we also return false.
   *
   * <p>
   */
  public boolean passesFilters(Object listElement)
  {
    // Stops at the first failing filter, so later filters are not run for that element.
    for (ListFilter next = this; next != null; next = next._nextFilter)
    {
      if (!next.passesFilter(listElement))
        return false;
    }
    return true;
  }


  /**
   *  Method addFilter.
   *
   *  Add the passed ListFilter as a chain-in directly after this
   *  filter.  Any filters already chained are moved behind it.
   * <p>
   */
  public void addFilter(ListFilter newFilter)
  {
    // If they pass in a null filter, just ignore it.  Adding the NOOP
    // would do the same thing (but slower).
    if (null == newFilter)
    {
      return;
    }

    // Leave *this* object alone, but mush newFilter into
    // any previous filters that exist.
    ListFilter previous = _nextFilter;
    // The new filter goes straight after this one; the previous chain is appended recursively at
    // the tail of newFilter's chain, e.g. A->B then adding C gives A->C->B.
    _nextFilter = newFilter;
    if (previous != null)
    {
      // Adding a filter that is already in the chain links it to itself and loops forever.
      _nextFilter.addFilter(previous);
    }
  }



  // Container for our *optional* next filter.
  // This is a singly-linked list of filters.
  private ListFilter _nextFilter;
}
