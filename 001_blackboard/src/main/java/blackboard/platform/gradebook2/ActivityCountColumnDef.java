package blackboard.platform.gradebook2;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;

/**
 * Defines that a gradable item counts one kind of user activity (e.g. posts or comments) of its
 * tool.
 */
@Table("gradebook_activity_col_def")
public class ActivityCountColumnDef extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType( ActivityCountColumnDef.class );

  /**
   * The gradable item whose tool's activity is counted.
   */
  @Column(value = "gradebook_main_pk1")
  @RefersTo(GradableItem.class)
  private Id _gradableItemId;
  /**
   * Stored as a free string. Nothing here limits it to known kinds, so it must match the value the
   * counting code looks up.
   */
  @Column(value = "activity_type")
  private String _activityType;
  @Column(value = "title", multiByte = true)
  private String _title;

  public Id getGradableItemId()
  {
    return _gradableItemId;
  }

  public void setGradableItemId( Id gradableItemId )
  {
    _gradableItemId = gradableItemId;
  }

  public String getActivityType()
  {
    return _activityType;
  }

  public void setActivityType( String activityType )
  {
    _activityType = activityType;
  }

  public String getTitle()
  {
    return _title;
  }

  public void setTitle( String title )
  {
    _title = title;
  }
}
