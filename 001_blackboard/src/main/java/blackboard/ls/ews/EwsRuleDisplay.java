package blackboard.ls.ews;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.Id;

import java.util.Calendar;

/**
 * What is shown of an early warning rule: its name, its course, how many users it warns and when
 * it was last evaluated.
 */
public class EwsRuleDisplay extends AbstractIdentifiable
{
  /**
   * Type of the rule ids; used to turn an external rule id into its key.
   */
  public static final DataType DATA_TYPE = new DataType(EwsRuleDisplay.class);

  private Id _courseId;
  private String _ruleName;
  /**
   * Read from the count stored by the last evaluation, so it can lag behind the users' actual
   * activity.
   */
  private int _warnedCount;
  private Calendar _lastRefreshDate;

  public Id getCourseId()
  {
    return _courseId;
  }

  public void setCourseId(Id courseId)
  {
    _courseId = courseId;
  }

  public String getRuleName()
  {
    return _ruleName;
  }

  public void setRuleName(String ruleName)
  {
    _ruleName = ruleName;
  }

  /**
   * The number of users the rule currently warns.
   */
  public int getWarnedCount()
  {
    return _warnedCount;
  }

  public void setWarnedCount(int warnedCount)
  {
    _warnedCount = warnedCount;
  }

  /**
   * When the rule was last evaluated; null when never.
   */
  public Calendar getLastRefreshDate()
  {
    return _lastRefreshDate;
  }

  public void setLastRefreshDate(Calendar lastRefreshDate)
  {
    _lastRefreshDate = lastRefreshDate;
  }
}
