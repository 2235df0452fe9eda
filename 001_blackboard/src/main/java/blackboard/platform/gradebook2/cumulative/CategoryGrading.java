package blackboard.platform.gradebook2.cumulative;

import blackboard.persist.Id;
import blackboard.platform.gradebook2.BookData;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GradeWithAttemptScore;
import blackboard.platform.gradebook2.GradebookType;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManager;
import blackboard.platform.intl.BundleManagerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Represents a category gathering
 */
public class CategoryGrading implements CumulativeGrading
{
  /**
   * Which category's items are read; the per-item filter then also applies the optional grading
   * period.
   */
  private final Id _categoryId;
  private final Id _gradingPeriodId;
  private boolean _proportional;

  /**
   * expressing what is asked from category gathering
   */
  public enum Settings
  {
    /** the average or sum */
    DEFAULT,
    /** */
    LOWEST,
    /** */
    HIGHEST
  }

  /**
   * Given a default, but both constructors overwrite it with the passed value, which may be null;
   * null then behaves like DEFAULT because only HIGHEST and LOWEST are tested.
   */
  private Settings _settings = Settings.DEFAULT;
  private final int _lowDrop;
  private final int _highDrop;
  private final boolean _running;
  private final boolean _average;

  /**
   * @param categoryId
   * @param gradingPeriodId null if not grading period
   * @param running
   * @param proportional
   * @param settings
   * @param low
   * @param high
   */
  public CategoryGrading(Id categoryId, Id gradingPeriodId, boolean running, boolean proportional, Settings settings, int low, int high)
  {
    _categoryId = categoryId;
    _settings = settings;
    _lowDrop = low;
    _highDrop = high;
    _proportional = proportional;
    _running = running;
    // The proportional constructor builds an average; the other constructor builds a sum.
    _average = true;
    _gradingPeriodId = gradingPeriodId;
  }

  /**
   * @param categoryId
   * @param gradingPeriodId null if not grading period
   * @param running
   * @param settings
   * @param low
   * @param high
   */
  public CategoryGrading(Id categoryId, Id gradingPeriodId, boolean running, Settings settings, int low, int high)
  {
    // This constructor leaves _proportional false; that flag is only read by computeAverage, which
    // a sum never reaches.
    _average = false;
    _categoryId = categoryId;
    _running = running;
    _gradingPeriodId = gradingPeriodId;
    _settings = settings;
    _lowDrop = low;
    _highDrop = high;
  }

  /* (non-Javadoc)
   * @see blackboard.platform.gradebook2.cumulative.CumulativeGrading#evaluate(blackboard.persist.Id, blackboard.platform.gradebook2.cumulative.BookDataForCumulativeGrading, java.util.Set)
   */
  @Override
  public Result evaluate(Id studentId, BookDataForCumulativeGrading bookData, Set<Id> previousItemIds)
  {
    List<Id> categoryItemIds = bookData.getCategoryGradeItems(_categoryId);
    Map<Id, GradeWithAttemptScore> studentScores = bookData.getByStudent(studentId);
    // some items are excluded from grading so we cannot used the previously
    // calculated results array.
    List<Result> results = new ArrayList<Result>();
    for (Id itemId : categoryItemIds)
    {
      GradableItem item = bookData.getItem(itemId);
      // isGradeItem is passed the opposite of _average, so sums and averages may select different
      // columns.
      if (!item.isGradeItem(!_average))
        continue;
      if (_gradingPeriodId != null && !_gradingPeriodId.equals(item.getGradingPeriodId()))
        continue;

      // controlling if this graded column can be ignored in the resut or not
      // if not we'll do our best to compute and get the result
      GradeWithAttemptScore score = null;
      if (studentScores != null)
        score = studentScores.get(item.getId());
      // Exempt grades are always skipped; missing or null grades are skipped only for running
      // totals, otherwise they count as zero below.
      if (MaxMinAllGrading.isIgnored(item, score, _running))
        continue;

      // ok we got to compute the results
      if (score == null)
        results.add(new Result(Double.valueOf(0), item.getPoints()));
      else
        results.add(new Result(score.getScoreValue(), item.getPoints()));
    }

    if (results.isEmpty())
      // empty array means null score
      return null;

    // HIGHEST and LOWEST return before any drop is applied, so low and high drop counts are
    // ignored for them.
    if (_settings == Settings.HIGHEST)
    {
      // special 1,0,0 case
      return max(results, _average);
    }
    else if (_settings == Settings.LOWEST)
    {
      // special drop all but the lowest case
      return min(results, _average);
    }

    if (_lowDrop + _highDrop > 0)
    {
      // dropping is not possible if we don't have enough columns
      if (results.size() <= _lowDrop + _highDrop)
        return null;

      // Sorting uses Result.compareTo, which orders by score/points, so drops remove the best and
      // worst ratios, not raw points.
      Collections.sort(results);
      // Both drops index the sorted list: highest entries from the tail, lowest from the head.
      if (_highDrop > 0)
        dropHighest(results);

      if (_lowDrop > 0)
        dropLowest(results);
    }

    if (results.isEmpty())
      // just in case we end up with an empty list
      return null;

    // ok let's go either for sum or average based on average settings
    if (!_average)
      return computeSum(results);
    else
      return computeAverage(results);
  }

  /**
   * @param results
   * @return Result
   */
  private Result computeSum(List<Result> results)
  {
    double sum = 0;
    double points = 0;
    for (Result result : results)
    {
      sum += result.getScore();
      points += result.getPointsPossible();
    }
    return new Result(Double.valueOf(sum), points);
  }

  /**
   * @param results
   * @return Result
   */
  private Result computeAverage(List<Result> results)
  {
    double sum = 0;
    double avgRatio = 0;
    double pointsPossible = 0;
    for (Result result : results)
    {
      // Proportional weights each item by its points; otherwise every item counts equally by its
      // ratio. Example: 5/10 and 50/100 give 55/110*55 = 27.5 proportional and (0.5+0.5)/2*55 =
      // 27.5 equal; 10/10 and 50/100 give 60/110*55 = 30 versus 0.75*55 = 41.25.
      if (_proportional)
      {
        sum += result.getScore();
        avgRatio += result.getPointsPossible();
      }
      else
      {
        sum += result.getNormalizedScore();
        avgRatio++;
      }
      pointsPossible += result.getPointsPossible();
    }
    // The result is expressed on the mean points possible of the kept items.
    pointsPossible /= results.size();
    return new Result(Double.valueOf(sum / avgRatio * pointsPossible), pointsPossible);
  }

  /**
   * @param results
   */
  private void dropLowest(List<Result> results)
  {
    for (int i = 0; i < _lowDrop; i++)
      results.remove(0);
  }

  /**
   * @param results
   */
  private void dropHighest(List<Result> results)
  {
    for (int i = 0; i < _highDrop; i++)
      results.remove(results.size() - 1);
  }

  /**
   * @param results
   * @param bAvg
   * @return Result
   */
  private Result min(List<Result> results, boolean bAvg)
  {
    Result min = results.get(0);
    for (Result result : results)
    {
      // Compares raw scores, not ratios, so items with different points possible are ranked by
      // points earned.
      if (min.getScore() > result.getScore())
        min = result;
    }

    if (!bAvg)
      return min;
    // An average reports the chosen item as a percentage out of 100; a sum returns the item's own
    // result.
    return new Result(Double.valueOf(min.getNormalizedScore() * 100.0d), 100d);
  }

  /**
   * @param results
   * @param bAvg
   * @return Result
   */
  private Result max(List<Result> results, boolean bAvg)
  {
    Result max = results.get(0);
    for (Result result : results)
    {
      if (max.getScore() < result.getScore())
        max = result;
    }

    if (!bAvg)
      return max;
    return new Result(Double.valueOf(max.getNormalizedScore() * 100.0d), 100d);
  }


  /* (non-Javadoc)
   * @see blackboard.platform.gradebook2.cumulative.CumulativeGrading#toLocaleString(blackboard.platform.gradebook2.BookData)
   */
  @Override
  public String toLocaleString(BookData bookData)
  {
    GradebookType cat = bookData.getGradebookType(_categoryId);
    if (cat == null)
      return "?";
    final BundleManager bundleMgr = BundleManagerFactory.getInstance();
    final BbResourceBundle bundle = bundleMgr.getBundle("gradebook_type");
    return bundle.getString(cat.getTitle());
  }

}
