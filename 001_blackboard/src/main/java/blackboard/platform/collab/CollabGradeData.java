package blackboard.platform.collab;

import blackboard.platform.gradebook2.AttemptDetail;
import blackboard.platform.gradebook2.GradableItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The grading information of a collaboration object for one user or group: the grade center column,
 * the attempt shown and all attempts.
 */
public class CollabGradeData
{
  private final CollabObject _collab;
  private final GradableItem _gradableItem;
  /**
   * True when the data belongs to a group rather than a single user.
   */
  private final boolean _group;
  private AttemptDetail _attempt;
  /**
   * Starts as an empty list, so getAttempts is non-null until setAttempts is given null.
   */
  private List<AttemptDetail> _attempts = new ArrayList<AttemptDetail>();

  public CollabGradeData( CollabObject collab, GradableItem gradableItem, boolean group )
  {
    _collab = collab;
    _gradableItem = gradableItem;
    _group = group;
  }

  public CollabObject getCollabObject()
  {
    return _collab;
  }

  public GradableItem getGradableItem()
  {
    return _gradableItem;
  }

  public boolean isGroup()
  {
    return _group;
  }

  /**
   * @return the attempt being viewed, null when there is none
   */
  public AttemptDetail getAttempt()
  {
    return _attempt;
  }

  public void setAttempt( AttemptDetail attempt )
  {
    _attempt = attempt;
  }

  public List<AttemptDetail> getAttempts()
  {
    return _attempts;
  }

  public void setAttempts( List<AttemptDetail> attempts )
  {
    // The list is kept as passed, so later changes by the caller show through getAttempts.
    _attempts = attempts;
  }
}
