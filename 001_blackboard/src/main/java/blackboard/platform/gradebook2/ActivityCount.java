package blackboard.platform.gradebook2;

import blackboard.data.AbstractIdentifiable;
import blackboard.data.user.User;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;

import java.util.Calendar;

/**
 * How many activities of one kind a user made for a gradable item since the count was last reset.
 */
@Table("gradebook_activity_count")
public class ActivityCount extends AbstractIdentifiable
{
  /**
   * Data type carried by ids of these rows, for example when an id is rebuilt from its external
   * string with Id.generateId.
   */
  public static final DataType DATA_TYPE = new DataType( ActivityCount.class );

  @Column(value = "gradebook_activity_col_def_pk1")
  @RefersTo(ActivityCountColumnDef.class)
  private Id _colDefId;
  @Column(value = "users_pk1")
  @RefersTo(User.class)
  private Id _userId;
  /**
   * Plain int, so a row whose count was never set reads as 0, not null.
   */
  @Column(value = "activity_count")
  private int _count;
  @Column(value = "last_activity_date")
  private Calendar _lastActivityDate;

  public Id getColDefId()
  {
    return _colDefId;
  }

  public void setColDefId( Id colDefId )
  {
    _colDefId = colDefId;
  }

  public Id getUserId()
  {
    return _userId;
  }

  public void setUserId( Id userId )
  {
    _userId = userId;
  }

  public int getCount()
  {
    return _count;
  }

  public void setCount( int count )
  {
    _count = count;
  }

  public Calendar getLastActivityDate()
  {
    return _lastActivityDate;
  }

  /**
   * Keeps the caller's Calendar itself, so changing that instance later also changes this row's
   * date.
   */
  public void setLastActivityDate( Calendar lastActivityDate )
  {
    _lastActivityDate = lastActivityDate;
  }
}
