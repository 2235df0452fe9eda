/*
 * Finds a maximum or minimum over a list of sub-formulas for one student, evaluating each element
 * with the same visited-item set so cycle detection reaches nested items. Null results, exempt
 * results and, in running mode, results without a score are skipped; otherwise a missing score
 * counts as zero. The winner is chosen by normalized score, so 9 of 10 beats 50 of 100.
 * toLocaleString joins the localized formula name with each element's label.
 */
package blackboard.platform.gradebook2.cumulative;

import blackboard.persist.Id;
import blackboard.platform.gradebook2.BookData;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManager;
import blackboard.platform.intl.BundleManagerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Represents a calculated max/min column with a list of column / calc column
 *
 */
public class MaxMinGrading implements CumulativeGrading
{
  private final boolean _max;
  private final List<CumulativeGrading> _elements;
  private final boolean _running;

  /**
   * Creates MaxMinGrading
   * 
   * @param elements
   * @param max
   * @param running
   */
  public MaxMinGrading(List<CumulativeGrading> elements, boolean max, boolean running)
  {
    _elements = elements;
    _max = max;
    _running = running;
  }

  /* (non-Javadoc)
   * @see blackboard.platform.gradebook2.cumulative.CumulativeGrading#evaluate(blackboard.persist.Id, blackboard.platform.gradebook2.cumulative.BookDataForCumulativeGrading, java.util.Set)
   */
  @Override
  public Result evaluate(Id studentId, BookDataForCumulativeGrading bookData, Set<Id> previousItemIds) throws CyclicDependencyException
  {
    List<Result> results = new ArrayList<Result>();
    for (CumulativeGrading element : _elements)
    {
      // The set is passed on unchanged; ItemGrading copies it before adding its own id, so sibling
      // elements do not see each other's ids.
      Result result = element.evaluate(studentId, bookData, previousItemIds);
      if (result == null)
        continue;

      if (result.isNullScore() && _running)
        continue;

      // This check must stay before the zero-fill: Result.EXEMPTED reports a null score, and
      // calling setScore on it throws UnsupportedOperationException.
      if (result.isExempt())
        continue;

      // setScore also clears the null flag, so the element's result object itself now reads as a
      // real zero.
      if (result.isNullScore())
        result.setScore(0);
      results.add(result);
    }

    if (results.size() == 0)
      return null;

    if (results.size() == 1)
      return results.get(0);

    // Ties keep the earliest element, because Result.max and Result.min replace only on a strict
    // comparison.
    if (_max)
      return Result.max(results);

    return Result.min(results);
  }

  // L11N comment: GradeBook browser name provider. "%0: Formula name, %1: Comma separated column name list"
  /* (non-Javadoc)
   * @see blackboard.platform.gradebook2.cumulative.CumulativeGrading#toLocaleString(blackboard.platform.gradebook2.BookData)
   */
  @Override
  public String toLocaleString(BookData bookData)
  {
    final BundleManager bundleMgr = BundleManagerFactory.getInstance();
    final BbResourceBundle bundle = bundleMgr.getBundle("gradebook2");

    if (_elements.isEmpty())
      return bundle.getString("formula.empty");

    // Non-running minimum is the fallback; the three checks below override it for the other cases.
    String header = "formula.0.minimum";
    if (_max && _running)
      header = "formula.0.running_maximum";
    if (_max && !_running)
      header = "formula.0.maximum";
    if (!_max && _running)
      header = "formula.0.running_minimum";
    header = bundle.getString(header);


    StringBuilder sb = new StringBuilder();
    for (CumulativeGrading element : _elements)
      sb.append(element.toLocaleString(bookData)).append(", ");

    String elementsStr = sb.toString();
    // Strips the trailing ", ", so "A, B, " becomes "A, B".
    if (elementsStr.length() > 0)
      elementsStr = elementsStr.substring(0, elementsStr.length() - 2);

    return bundle.getString("formula.selected", new String[] { header, elementsStr });
  }

}
