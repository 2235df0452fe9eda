package blackboard.platform.roster;

/**
 * Restricts a course roster to the users whose first or last name matches a text.
 */
public class RosterFilter
{
  public enum FilterBy
  {
    FIRSTNAME, LASTNAME
  }

  public enum FilterType
  {
    /**
     * How each type uses the filter text is left to the roster loader.
     */
    CONTAINS, EQUALS, NOTBLANK, STARTSWITH
  }

  private final FilterBy _filterBy;
  private final FilterType _filterType;
  private final String _filterText;

  /**
   * Nothing is checked; null arguments are kept as given.
   */
  public RosterFilter(FilterBy filterBy, FilterType filterType, String filterText)
  {
    _filterBy = filterBy;
    _filterType = filterType;
    _filterText = filterText;
  }

  public FilterBy getFilterBy()
  {
    return _filterBy;
  }

  public FilterType getFilterType()
  {
    return _filterType;
  }

  public String getFilterText()
  {
    return _filterText;
  }
}
