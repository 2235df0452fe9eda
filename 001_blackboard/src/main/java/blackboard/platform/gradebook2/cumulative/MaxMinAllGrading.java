package blackboard.platform.gradebook2.cumulative;

import blackboard.persist.Id;
import blackboard.platform.gradebook2.BookData;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GradeWithAttemptScore;
import blackboard.platform.gradebook2.GradingPeriod;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManager;
import blackboard.platform.intl.BundleManagerFactory;

import java.util.Map;
import java.util.Set;

/**
 * Represents a maxmin on all columns, regardless of categories
 */
public class MaxMinAllGrading implements CumulativeGrading
{

  private final boolean _max;
  private final Id _gradingPeriod;
  private final boolean _running;

  /**
   * @param max
   * @param gradingPeriod null if no grading period
   * @param running
   */
  public MaxMinAllGrading(boolean max, Id gradingPeriod, boolean running)
  {
    _max = max;
    _gradingPeriod = gradingPeriod;
    _running = running;
  }

  /* (non-Javadoc)
   * @see blackboard.platform.gradebook2.cumulative.CumulativeGrading#evaluate(blackboard.persist.Id, blackboard.platform.gradebook2.cumulative.BookDataForCumulativeGrading, java.util.Set)
   */
  @Override
  public Result evaluate(Id studentId, BookDataForCumulativeGrading bookData, Set<Id> previousItemIds)
  {
    double maxmin = 0d;
    double points = 0d;

    // get student scores
    Map<Id, GradeWithAttemptScore> studentScores = bookData.getByStudent(studentId);
    // Every gradable item in the book counts, regardless of category.
    for (GradableItem item : bookData.getGradableItems())
    {
      // a maxmin on a scored column
      if (!item.isGradeItem(false))
        continue;

      if (_gradingPeriod != null && !_gradingPeriod.equals(item.getGradingPeriodId()))
        continue;

      // get student score related to item
      GradeWithAttemptScore grade = null;
      if (studentScores != null)
        grade = studentScores.get(item.getId());

      // do we ignore this column or use the information
      if (MaxMinAllGrading.isIgnored(item, grade, _running))
        continue;

      // A missing score counts as zero for the minimum; the maximum below requires a real score.
      double currentGrade = grade != null && grade.getScoreValue() != null ? grade.getScoreValue() : 0.0d;

      // points stays 0 until an item is taken, so the first counted item seeds the value; an item
      // worth 0 points leaves it unseeded for the next one.
      if (points == 0)
      {
        maxmin = currentGrade;
        points = item.getPoints();
      }
      else
      {
        if (_max)
        {
          // Ratios are compared, so 8/10 beats 30/50; the winning item's raw score and points are
          // kept.
          if (grade != null && grade.getScoreValue() != null && grade.getScoreValue() / item.getPoints() > maxmin / points)
          {
            maxmin = grade.getScoreValue();
            points = item.getPoints();
          }
        }
        else
        {
          if (currentGrade / item.getPoints() < maxmin / points)
          {
            maxmin = currentGrade;
            points = item.getPoints();
          }
        }
      }
    }

    // No counted item (or only zero-point ones) means no score.
    if (points == 0)
      // no score
      return null;

    return new Result(maxmin, points);
  }

  /**
   * @param item
   * @param grade
   * @param running
   * @return true if needs to be ignored
   */
  public final static boolean isIgnored(GradableItem item, GradeWithAttemptScore grade, boolean running)
  {
    // Shared by the other gatherings: exempt is always ignored, a null score only for running
    // formulas.
    Result result = ItemGrading.toResult(item, grade);
    return result.isExempt() || (running && result.isNullScore());
  }

  // L11N comment: GradeBook browser name provider
  /* (non-Javadoc)
   * @see blackboard.platform.gradebook2.cumulative.CumulativeGrading#toLocaleString(blackboard.platform.gradebook2.BookData)
   */
  @Override
  public String toLocaleString(BookData bookData)
  {
    final BundleManager bundleMgr = BundleManagerFactory.getInstance();
    final BbResourceBundle bundle = bundleMgr.getBundle("gradebook2");

    // Defaults to minimum; the three checks cover the other max and running combinations.
    String header = "formula.0.minimum";
    if (_max && _running)
      header = "formula.0.running_maximum";
    if (_max && !_running)
      header = "formula.0.maximum";
    if (!_max && _running)
      header = "formula.0.running_minimum";
    header = bundle.getString(header);

    if (_gradingPeriod != null)
    {
      // L11N comment: GradeBook browser name provider. %0: Formula name (min, max, total, etc), %1: Grading period name
      GradingPeriod gp = bookData.getGradingPeriod(_gradingPeriod);
      if (gp != null)
        return bundle.getString("formula.of_all_gp", new String[] { header, gp.getTitle() });
    }

    // L11N comment: GradeBook browser name provider. "%0: Formula name (min, max, total, etc)
    return bundle.getString("formula.of_all", header);
  }

}
