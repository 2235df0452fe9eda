package blackboard.platform.gradebook2.cumulative;

import blackboard.persist.Id;
import blackboard.platform.gradebook2.BookData;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GradeWithAttemptScore;
import blackboard.platform.gradebook2.GradingPeriod;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManager;
import blackboard.platform.intl.BundleManagerFactory;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Represents a sum or average over all columns
 */
public class SumAverageAllGrading implements CumulativeGrading
{
  /**
   * Null means no grading period filter; only the three-argument constructor sets it.
   */
  private Id _gradingPeriod;
  private final boolean _average;
  private final boolean _running;

  /**
   * @param average
   * @param running
   */
  public SumAverageAllGrading(boolean average, boolean running)
  {
    _average = average;
    _running = running;
  }

  /**
   * @param average
   * @param running
   * @param gradingPeriod
   */
  public SumAverageAllGrading(boolean average, boolean running, Id gradingPeriod)
  {
    _average = average;
    _running = running;
    _gradingPeriod = gradingPeriod;
  }

  /* (non-Javadoc)
   * @see blackboard.platform.gradebook2.cumulative.CumulativeGrading#evaluate(blackboard.persist.Id, blackboard.platform.gradebook2.cumulative.BookDataForCumulativeGrading, java.util.Set)
   */

  @Override
  public Result evaluate(Id studentId, BookDataForCumulativeGrading bookData, Set<Id> previousItemIds)
  {
    List<GradableItem> items = bookData.getGradableItems();
    Map<Id, GradeWithAttemptScore> studentScores = bookData.getByStudent(studentId);

    double sum = 0d;
    double points = 0d;
    boolean nullGrade = true;
    int numItems = 0;

    for (GradableItem item : items)
    {
      if (!item.isGradeItem(!_average))
        continue;

      if (_gradingPeriod != null && !_gradingPeriod.equals(item.getGradingPeriodId()))
        continue;

      GradeWithAttemptScore grade = null;
      if (studentScores != null)
        grade = studentScores.get(item.getId());

      if (MaxMinAllGrading.isIgnored(item, grade, _running))
        continue;

      // At least one item is counted.
      // If by chance not, this formula returns null as empty sequence.
      nullGrade = false;
      points += item.getPoints();
      numItems++;
      // Items without a score still add to points and the count, so they act as zero.
      if (null != grade && null != grade.getScoreValue())
      {
        double gradeToAdd = grade.getScoreValue();
        if (_average)
          gradeToAdd = item.getPoints() == 0 ? 0 : gradeToAdd / item.getPoints();
        sum += gradeToAdd;
      }
    }

    if (_average)
    {
      if (numItems > 0)
      {
        // Example: 8/10 and 45/50 give ratio mean (0.8+0.9)/2 = 0.85 on mean points 30, so
        // 25.5/30.
        points /= numItems;
        sum /= numItems;
      }
      if (nullGrade)
        return new Result(null, 100);

      return new Result(Double.valueOf(sum * points), points);
    }
    else
    {
      // A sum with nothing counted returns no score with 0 points possible.
      return new Result(nullGrade ? null : Double.valueOf(sum), points);
    }
  }

  // l11n comment: GradeBook browser name provider
  /* (non-Javadoc)
   * @see blackboard.platform.gradebook2.cumulative.CumulativeGrading#toLocaleString(blackboard.platform.gradebook2.BookData)
   */
  @Override
  public String toLocaleString(BookData bookData)
  {
    final BundleManager bundleMgr = BundleManagerFactory.getInstance();
    final BbResourceBundle bundle = bundleMgr.getBundle("gradebook2");

    String header = "formula.0.total";
    if (_average && _running)
      header = "formula.0.running_average";
    if (_average && !_running)
      header = "formula.0.average";
    if (!_average && _running)
      header = "formula.0.running_total";
    header = bundle.getString(header);

    if (_gradingPeriod != null)
    {
      // L11N comment: GradeBook browser name provider. "%0: Formula name (min, max, total, etc), %1: Grading period name"
      GradingPeriod gp = bookData.getGradingPeriod(_gradingPeriod);
      if (gp != null)
        return bundle.getString("formula.of_all_gp", new String[] { header, gp.getTitle() });
    }

    // L11N comment: GradeBook browser name provider. "%0: Formula name (min, max, total, etc)
    return bundle.getString("formula.of_all", header);
  }

}
