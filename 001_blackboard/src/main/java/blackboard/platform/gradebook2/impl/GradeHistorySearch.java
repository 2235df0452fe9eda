package blackboard.platform.gradebook2.impl;

import blackboard.persist.Id;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.mapping.DbObjectMap;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * A search of the grade history of a course: optionally one item, optionally only entries since a
 * date, sorted by date and read one page at a time.
 */
public class GradeHistorySearch
{
  private final Id _courseId;
  private final Id _gradableItemId;
  private final Calendar _since;
  private final boolean _ascending;
  private final int _currentPage;
  private final int _resultsPerPage;

  /**
   * A search of all matching entries, newest first.
   */
  public GradeHistorySearch(Id courseId, Id gradableItemId, Calendar since)
  {
    // Passing false, 0, 0 means newest first, and page() returns every entry because paging is off
    // when either page value is 0.
    this(courseId, gradableItemId, since, false, 0, 0);
  }

  /**
   * @param currentPage the page to read, from 1; 0 reads all entries
   * @param resultsPerPage entries per page
   */
  public GradeHistorySearch(Id courseId, Id gradableItemId, Calendar since, boolean ascending, int currentPage,
                            int resultsPerPage)
  {
    _courseId = courseId;
    _gradableItemId = gradableItemId;
    _since = since;
    _ascending = ascending;
    _currentPage = currentPage;
    _resultsPerPage = resultsPerPage;
  }

  /**
   * @return the query for the entries of this search in the given mapping
   */
  public SimpleSelectQuery createQuery(DbObjectMap map)
  {
    SimpleSelectQuery q = new SimpleSelectQuery(map);
    q.addWhere("courseId", _courseId);
    // Without a valid item id, the item filter is left off and the search covers every gradable
    // item of the course.
    if (Id.isValid(_gradableItemId))
    {
      q.addWhere("gradableItemId", _gradableItemId);
    }
    // A null date leaves the date filter off, so the whole history matches.
    if (_since != null)
    {
      q.addDateAfterWhere("dateLogged", _since);
    }
    q.addOrderBy("dateLogged", _ascending);
    return q;
  }

  /**
   * @return the entries of the current page of <code>entries</code>; all of them when the search
   *         is not paged
   */
  public <T> List<T> page(List<T> entries)
  {
    // When either value is 0 or negative, the list is returned as given, not as a copy.
    if (_currentPage <= 0 || _resultsPerPage <= 0)
    {
      return entries;
    }
    // Both bounds are clamped to the list size, so a page past the end gives an empty list instead
    // of a subList error. For example, page 3 at 10 per page over 25 entries gives from 20 and to
    // 25.
    int from = Math.min((_currentPage - 1) * _resultsPerPage, entries.size());
    int to = Math.min(from + _resultsPerPage, entries.size());
    // The page is copied so that the result is not a view backed by the caller's list.
    return new ArrayList<T>(entries.subList(from, to));
  }

  /**
   * @return the number of entries the search matches, over all pages, that the context user may see
   */
  public int getTotalCount()
  {
    // The count loads the whole filtered history and ignores order and paging, so it is the same
    // on every page.
    return GradeHistoryDAO.get().getCourseGradeHistoryViewableByCurrentUserSince(_courseId, _gradableItemId, _since).size();
  }
}
