package blackboard.platform.gradebook2;

import blackboard.data.AbstractIdentifiable;
import blackboard.data.user.User;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.EnumValueMapping;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A user who grades a share of the attempts of a delegated-grading item: all of them, a random
 * share, or those of chosen groups, plus students or groups added to the grader by hand.
 */
@Table("gradebook_delegated_grader")
public class DelegatedGrader extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType( DelegatedGrader.class );

  @Column(value = "gradebook_main_pk1")
  @RefersTo(GradableItem.class)
  private Id _gradableItemId;
  @Column(value = "users_pk1")
  @RefersTo(User.class)
  private Id _userId;
  /**
   * Starts as NONE rather than null, so a new grader always has a type.
   */
  @Column(value = "grader_type")
  private GraderType _type = GraderType.NONE;
  @Column(value = "can_view_others_ind")
  private boolean _canViewOthers;
  /**
   * Plain int, read as 0 when unset.
   */
  @Column(value = "random_count")
  private int _randomCount;

  public Id getGradableItemId()
  {
    return _gradableItemId;
  }

  public void setGradableItemId( Id gradableItemId )
  {
    _gradableItemId = gradableItemId;
  }

  public Id getUserId()
  {
    return _userId;
  }

  public void setUserId( Id userId )
  {
    _userId = userId;
  }

  public GraderType getType()
  {
    return _type;
  }

  public void setType( GraderType type )
  {
    _type = type;
  }

  public boolean isCanViewOthers()
  {
    return _canViewOthers;
  }

  public void setCanViewOthers( boolean canViewOthers )
  {
    _canViewOthers = canViewOthers;
  }

  public int getRandomCount()
  {
    return _randomCount;
  }

  public void setRandomCount( int randomCount )
  {
    _randomCount = randomCount;
  }

  /**
   * Which attempts the grader is given.
   */
  @EnumValueMapping(values = { "N", "A", "R", "G" })
  public static enum GraderType
  {
    // These are stored as N, A, R and G, paired in declaration order, so a new constant needs a
    // code in the same place.
    NONE, ALL, RANDOM, GROUPS
  }

  /** Course members added to the grader, with whether each was only appended (kept on reassignment). */
  private final Map<Id, Boolean> _courseUsers = new LinkedHashMap<Id, Boolean>();
  /** Groups added to the grader, with whether each was only appended. */
  private final Map<Id, Boolean> _groups = new LinkedHashMap<Id, Boolean>();

  /**
   * Adds a course member to the grader.
   *
   * @param courseUserId the course membership id
   * @param appendOnly true when the member is added on top of the grader's assignment
   * @param replace true to replace an entry already held for the member; false keeps it
   */
  public void addCourseUser( Id courseUserId, boolean appendOnly, boolean replace )
  {
    // With replace false, a member already present keeps its first appendOnly flag. For example,
    // (x, true, false) then (x, false, false) leaves x at true.
    if ( replace || !_courseUsers.containsKey( courseUserId ) )
    {
      _courseUsers.put( courseUserId, Boolean.valueOf( appendOnly ) );
    }
  }

  public void addGroup( Id groupId, boolean appendOnly )
  {
    // Unlike addCourseUser, adding a group again always overwrites its flag.
    _groups.put( groupId, Boolean.valueOf( appendOnly ) );
  }

  /**
   * Returned live in insertion order. An entry that is replaced keeps its original position.
   */
  public Map<Id, Boolean> getCourseUsers()
  {
    return _courseUsers;
  }

  public Map<Id, Boolean> getGroups()
  {
    return _groups;
  }
}
