package blackboard.platform.gradebook2;

import blackboard.base.FormattedText;
import blackboard.data.course.Group;
import blackboard.data.user.User;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.platform.gradebook2.impl.GradableItemDAO;

import java.util.Calendar;

/**
 * The attempt a group submitted for a gradable item; the grade given to it is copied to the
 * attempts of the group members.
 */
@Table("group_attempt")
public class GroupAttempt extends BaseAttempt implements StageableAttempt, SubmissionAttempt
{
  public static final DataType DATA_TYPE = new DataType( GroupAttempt.class );

  @Column(value = "gradebook_main_pk1")
  @RefersTo(GradableItem.class)
  private Id _gradableItemId;
  @Column(value = "groups_pk1")
  @RefersTo(Group.class)
  private Id _groupId;
  /**
   * Not mapped to a column, so it is never stored or loaded with the row; it holds only what
   * setGroupName put there.
   */
  private String _groupName;
  @Column(value = "group_assignment_pk1")
  private Id _groupAssignmentId;
  @Column(value = "users_pk1")
  @RefersTo(User.class)
  private Id _userId;
  @Column(value = "attempt_date")
  private Calendar _attemptedDate;
  @Column(value = "date_added")
  private Calendar _creationDate;
  @Column(value = "date_modified")
  private Calendar _modifiedDate;
  @Column(value = "override_ind")
  private boolean _override;
  @Column(value = "graded_anonymously_ind")
  private boolean _gradedAnonymously;
  /**
   * New attempts show the staged feedback unless set otherwise.
   */
  @Column(value = "show_staged_feedback")
  private ShowStagedFeedbackMode _showStagedFeedbackMode = ShowStagedFeedbackMode.SHOW_ALL;
  /**
   * Not mapped to a column, so it is only set in memory by callers.
   */
  private Id _stagedAttemptId;
  /**
   * The submission text and its format type are stored in two columns.
   */
  @Column(value = { "student_submission", "text_format_type" }, multiByte = true, lob = true)
  private FormattedText _studentSubmission;
  @Column(value = "student_comments", multiByte = true, lob = true)
  private String _studentComments;

  public Id getGradableItemId()
  {
    return _gradableItemId;
  }

  public void setGradableItemId( Id gradableItemId )
  {
    // Drops the cached item so getGradebookItem loads the one for the new id instead of returning
    // the old one.
    _gradableItem = null;
    _gradableItemId = gradableItemId;
  }

  public Id getGroupId()
  {
    return _groupId;
  }

  public void setGroupId( Id groupId )
  {
    _groupId = groupId;
  }

  public String getGroupName()
  {
    return _groupName;
  }

  public void setGroupName( String groupName )
  {
    _groupName = groupName;
  }

  public Id getGroupAssignmentId()
  {
    return _groupAssignmentId;
  }

  public void setGroupAssignmentId( Id groupAssignmentId )
  {
    _groupAssignmentId = groupAssignmentId;
  }

  public Id getUserId()
  {
    return _userId;
  }

  public void setUserId( Id userId )
  {
    _userId = userId;
  }

  public Calendar getAttemptedDate()
  {
    return _attemptedDate;
  }

  public void setAttemptedDate( Calendar attemptedDate )
  {
    _attemptedDate = attemptedDate;
  }

  public Calendar getCreationDate()
  {
    return _creationDate;
  }

  public void setCreationDate( Calendar creationDate )
  {
    _creationDate = creationDate;
  }

  public Calendar getModifiedDate()
  {
    return _modifiedDate;
  }

  public void setModifiedDate( Calendar modifiedDate )
  {
    _modifiedDate = modifiedDate;
  }

  public boolean isOverride()
  {
    return _override;
  }

  public void setOverride( boolean override )
  {
    _override = override;
  }

  public boolean isGradedAnonymously()
  {
    return _gradedAnonymously;
  }

  public void setGradedAnonymously( boolean gradedAnonymously )
  {
    _gradedAnonymously = gradedAnonymously;
  }

  public void setShowStagedFeedbackMode( ShowStagedFeedbackMode showStagedFeedbackMode )
  {
    _showStagedFeedbackMode = showStagedFeedbackMode;
  }

  public Id getStagedAttemptId()
  {
    return _stagedAttemptId;
  }

  public void setStagedAttemptId( Id stagedAttemptId )
  {
    _stagedAttemptId = stagedAttemptId;
  }

  /**
   * A member of the group who submitted the attempt.
   */
  public static class Submitter
  {
    private final Id _userId;
    private final Id _courseUserId;

    public Submitter( Id userId, Id courseUserId )
    {
      _userId = userId;
      _courseUserId = courseUserId;
    }

    public Id getUserId()
    {
      return _userId;
    }

    public Id getCourseUserId()
    {
      return _courseUserId;
    }
  }

  /**
   * Cache for getGradebookItem; not mapped to a column.
   */
  private GradableItem _gradableItem;

  /**
   * @return the gradable item this attempt is for, loaded once
   */
  public GradableItem getGradebookItem()
  {
    // Loads only when nothing is cached and the id is valid; with a null or invalid id this
    // returns null.
    if ( _gradableItem == null && Id.isValid( _gradableItemId ) )
    {
      try
      {
        _gradableItem = GradableItemDAO.get().loadById( _gradableItemId );
      }
      catch ( KeyNotFoundException e )
      {
        // A missing item is not cached, so the next call tries to load it again.
        return null;
      }
    }
    return _gradableItem;
  }

  @Override
  public ShowStagedFeedbackMode getShowStagedFeedBackMode()
  {
    return _showStagedFeedbackMode;
  }

  @Override
  public boolean isTheActualGroupAttempt()
  {
    // Always true: this is the group's own row, never a member's copy of it.
    return true;
  }

  public FormattedText getStudentSubmission()
  {
    return _studentSubmission;
  }

  public void setStudentSubmission( FormattedText studentSubmission )
  {
    _studentSubmission = studentSubmission;
  }

  public String getStudentComments()
  {
    return _studentComments;
  }

  public void setStudentComments( String comments )
  {
    _studentComments = comments;
  }
}
