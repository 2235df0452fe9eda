package blackboard.platform.gradebook2;

import blackboard.data.AbstractIdentifiable;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.course.Group;
import blackboard.data.user.User;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;

import java.util.Calendar;

/**
 * One row of the grading queue (attempts waiting to be graded) with the item, student and group
 * details shown for it.
 */
@Table("gradebook_grading_queue_vw")
public class GradingQueueAttemptVO extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType( GradingQueueAttemptVO.class );

  /**
   * Each row brings together columns of the item, its category, the student's course membership,
   * the attempt and an optional group.
   */
  @Column(value = "course_pk1")
  @RefersTo(Course.class)
  private Id _courseId;
  @Column(value = "item_pk1")
  @RefersTo(GradableItem.class)
  private Id _itemId;
  @Column(value = "item_name", multiByte = true)
  private String _itemName;
  @Column(value = "item_due_date")
  private Calendar _itemDueDate;
  /**
   * score_provider_handle is kept as a plain string; this class does not resolve it.
   */
  @Column(value = "score_provider_handle")
  private String _scoreProviderHandle;
  @Column(value = "ext_atmpt_handler_url")
  private String _extAtmptHandlerUrl;
  @Column(value = "category_pk1")
  @RefersTo(GradebookType.class)
  private Id _categoryId;
  @Column(value = "category_name", multiByte = true)
  private String _categoryName;
  /**
   * course_user_pk1 refers to a CourseMembership, while grader_user_pk1 below refers to a User.
   */
  @Column(value = "course_user_pk1")
  @RefersTo(CourseMembership.class)
  private Id _courseUserId;
  @Column(value = "lastname", multiByte = true)
  private String _lastName;
  @Column(value = "firstname", multiByte = true)
  private String _firstName;
  @Column(value = "middlename", multiByte = true)
  private String _middleName;
  @Column(value = "title", multiByte = true)
  private String _title;
  @Column(value = "othername", multiByte = true)
  private String _otherName;
  @Column(value = "suffix", multiByte = true)
  private String _suffix;
  @Column(value = "attempt_pk1")
  @RefersTo(AttemptDetail.class)
  private Id _attemptId;
  /**
   * Kept as the raw int of attempt_status; this class maps it to no named status.
   */
  @Column(value = "attempt_status")
  private int _status;
  @Column(value = "attempt_date")
  private Calendar _attemptDate;
  /**
   * The group attempt and group ids refer to GroupAttempt and Group. As Id fields they can hold
   * null, unlike the int and boolean fields here.
   */
  @Column(value = "group_attempt_pk1")
  @RefersTo(GroupAttempt.class)
  private Id _groupAttemptId;
  @Column(value = "group_pk1")
  @RefersTo(Group.class)
  private Id _groupId;
  @Column(value = "group_name", multiByte = true)
  private String _groupName;
  /**
   * attempt_index and attempt_qty are primitives, so a new object holds 0 for each until loaded.
   */
  @Column(value = "attempt_index")
  private int _attemptIndex;
  @Column(value = "attempt_qty")
  private int _attemptQty;
  @Column(value = "grader_user_pk1")
  @RefersTo(User.class)
  private Id _graderUserId;
  @Column(value = "anonymous_ind")
  private boolean _anonymousInd;
  /**
   * The field name differs from its column: reconciled_deleg_ind is read through
   * isDelegatedReconciled.
   */
  @Column(value = "reconciled_deleg_ind")
  private boolean _delegatedReconciled;
  @Column(value = "delegated_grading_ind")
  private boolean _delegatedGrading;
  private Integer _attemptsPerItem;

  public Id getCourseId()
  {
    return _courseId;
  }

  public void setCourseId( Id courseId )
  {
    _courseId = courseId;
  }

  public Id getItemId()
  {
    return _itemId;
  }

  public void setItemId( Id itemId )
  {
    _itemId = itemId;
  }

  public String getItemName()
  {
    return _itemName;
  }

  public void setItemName( String itemName )
  {
    _itemName = itemName;
  }

  public Calendar getItemDueDate()
  {
    return _itemDueDate;
  }

  public void setItemDueDate( Calendar itemDueDate )
  {
    _itemDueDate = itemDueDate;
  }

  public String getScoreProviderHandle()
  {
    return _scoreProviderHandle;
  }

  public void setScoreProviderHandle( String scoreProviderHandle )
  {
    _scoreProviderHandle = scoreProviderHandle;
  }

  public String getExtAtmptHandlerUrl()
  {
    return _extAtmptHandlerUrl;
  }

  public void setExtAtmptHandlerUrl( String extAtmptHandlerUrl )
  {
    _extAtmptHandlerUrl = extAtmptHandlerUrl;
  }

  public Id getCategoryId()
  {
    return _categoryId;
  }

  public void setCategoryId( Id categoryId )
  {
    _categoryId = categoryId;
  }

  public String getCategoryName()
  {
    return _categoryName;
  }

  public void setCategoryName( String categoryName )
  {
    _categoryName = categoryName;
  }

  public Id getCourseUserId()
  {
    return _courseUserId;
  }

  public void setCourseUserId( Id courseUserId )
  {
    _courseUserId = courseUserId;
  }

  public String getLastName()
  {
    return _lastName;
  }

  public void setLastName( String lastName )
  {
    _lastName = lastName;
  }

  public String getFirstName()
  {
    return _firstName;
  }

  public void setFirstName( String firstName )
  {
    _firstName = firstName;
  }

  public String getMiddleName()
  {
    return _middleName;
  }

  public void setMiddleName( String middleName )
  {
    _middleName = middleName;
  }

  public String getTitle()
  {
    return _title;
  }

  public void setTitle( String title )
  {
    _title = title;
  }

  public String getOtherName()
  {
    return _otherName;
  }

  public void setOtherName( String otherName )
  {
    _otherName = otherName;
  }

  public String getSuffix()
  {
    return _suffix;
  }

  public void setSuffix( String suffix )
  {
    _suffix = suffix;
  }

  public Id getAttemptId()
  {
    return _attemptId;
  }

  public void setAttemptId( Id attemptId )
  {
    _attemptId = attemptId;
  }

  public int getStatus()
  {
    return _status;
  }

  public void setStatus( int status )
  {
    _status = status;
  }

  public Calendar getAttemptDate()
  {
    return _attemptDate;
  }

  public void setAttemptDate( Calendar attemptDate )
  {
    _attemptDate = attemptDate;
  }

  public Id getGroupAttemptId()
  {
    return _groupAttemptId;
  }

  public void setGroupAttemptId( Id groupAttemptId )
  {
    _groupAttemptId = groupAttemptId;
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

  public int getAttemptIndex()
  {
    return _attemptIndex;
  }

  public void setAttemptIndex( int attemptIndex )
  {
    _attemptIndex = attemptIndex;
  }

  public int getAttemptQty()
  {
    return _attemptQty;
  }

  public void setAttemptQty( int attemptQty )
  {
    _attemptQty = attemptQty;
  }

  public Id getGraderUserId()
  {
    return _graderUserId;
  }

  public void setGraderUserId( Id graderUserId )
  {
    _graderUserId = graderUserId;
  }

  /**
   * The getter keeps the Ind suffix of the field, unlike the other boolean getters of this class.
   */
  public boolean isAnonymousInd()
  {
    return _anonymousInd;
  }

  public void setAnonymousInd( boolean anonymousInd )
  {
    _anonymousInd = anonymousInd;
  }

  public boolean isDelegatedReconciled()
  {
    return _delegatedReconciled;
  }

  public void setDelegatedReconciled( boolean delegatedReconciled )
  {
    _delegatedReconciled = delegatedReconciled;
  }

  public boolean isDelegatedGrading()
  {
    return _delegatedGrading;
  }

  public void setDelegatedGrading( boolean delegatedGrading )
  {
    _delegatedGrading = delegatedGrading;
  }

  /**
   * Null means the value was never set, since no column fills it.
   */
  public Integer getAttemptsPerItem()
  {
    return _attemptsPerItem;
  }

  public void setAttemptsPerItem( Integer attemptsPerItem )
  {
    _attemptsPerItem = attemptsPerItem;
  }
}
