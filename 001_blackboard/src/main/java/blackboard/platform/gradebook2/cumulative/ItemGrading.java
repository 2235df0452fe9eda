package blackboard.platform.gradebook2.cumulative;

import blackboard.persist.Id;
import blackboard.platform.gradebook2.BookData;
import blackboard.platform.gradebook2.CumulativeGradingFormula;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GradeWithAttemptScore;
import blackboard.platform.log.LogServiceFactory;

import java.util.HashSet;
import java.util.Set;

/**
 * Represents a column gathering
 *
 */
public class ItemGrading implements CumulativeGrading
{

  private final Id _itemId;

  /**
   * @param itemId
   */
  public ItemGrading(Id itemId)
  {
    _itemId = itemId;
  }

  /**
   * Evaluates the "this" item. Evaluates, using presetDefinition, the definition of the presently evaluated item.
   * 
   * @param studentId
   *          Id. Must never be null.
   * @param bookData
   *          The handle for the DB access. The getItem may return null.
   * @param previousItemIds
   *          Item Ids we already went through. It must never contain the "this" itemId.
   * @return the result, or null if cannot be computed.
   * @throws CyclicDependencyException
   *           If a cyclic expression is found (through the definition on the item such as "(x + this)/3" )
   */
  @Override
  public Result evaluate(Id studentId, BookDataForCumulativeGrading bookData, Set<Id> previousItemIds) throws CyclicDependencyException
  {
    // The caller's set holds every item already on the evaluation path, so meeting this item again
    // means the formula refers to itself.
    if (previousItemIds.contains(_itemId))
      throw new CyclicDependencyException(_itemId);

    try
    {
      final GradableItem item = bookData.getItem(_itemId);
      if (null == item)
        return null;

      // A. For calculated columns, if previousItemIds is not empty, we have to stop recursing via non-scorable items
      if (!previousItemIds.isEmpty() && (!item.isScorable()))
        return null;

      // B. get the score from bookData
      GradeWithAttemptScore score = bookData.get(studentId, item.getId());
      // A stored grade always wins over the formula, including an exempt or null grade converted
      // by toResult.
      if (null != score)
        return toResult(item, score);

      // if item has limited attendance and the student grade is absent,
      // then don't follow the formula but exempt.
      if (item.isLimitedAttendance())
        return Result.EXEMPTED;

      // C. get the definition
      CumulativeGradingFormula definition = bookData.getFormula(_itemId);

      // D. if no formula, so no score value through definition
      if (definition == null)
        return new Result(null, item.getPoints());

      // E. evaluate the formula, remembering this item to detect cycles

      previousItemIds = new HashSet<Id>(previousItemIds);
      previousItemIds.add(_itemId);

      Result result = definition.getFormula().evaluate(studentId, bookData, previousItemIds);
      // The computed value is recorded so it can be read and persisted by the book data.
      bookData.addResult(studentId, _itemId, result);

      return result;
    }

    /* exception mesages comes from the evaluator */ catch (RuntimeException e)
    {
      LogServiceFactory.getInstance().logError("error while evaluating student " + studentId + " for column " + _itemId, e);
      return null;
    }
  }

  /* (non-Javadoc)
   * @see blackboard.platform.gradebook2.cumulative.CumulativeGrading#toLocaleString(blackboard.platform.gradebook2.BookData)
   */
  @Override
  public String toLocaleString(BookData bookData)
  {
    GradableItem item = bookData.getItem(_itemId);
    if (item == null)
      return "?";
    return item.getTitle();
  }

  /**
   * Converts the grade to a cumulative grading result.
   *
   * @param item The gradebook item.
   * @param score The grade associated with the item to convert to a cumulative gradding result.
   * @return The cumulative result.
   */
  public final static Result toResult(GradableItem item, GradeWithAttemptScore score)
  {
    if (null == score && item.isLimitedAttendance())
        return Result.EXEMPTED;
    if (null == score)
      return new Result(null, item.getPoints());

    if (score.isExempted())
      return Result.EXEMPTED;

    if (score.isNullGrade())
      return new Result(null, item.getPoints());

    // A grade with zero points possible falls back to the item's points.
    Double pointsPossible = score.getPointsPossible().doubleValue() == 0.0 ? item.getPoints() : score.getPointsPossible().doubleValue();
    return new Result(score.getScoreValue(), pointsPossible.doubleValue());
  }
}
