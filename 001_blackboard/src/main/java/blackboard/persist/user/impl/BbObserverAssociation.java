package blackboard.persist.user.impl;

import blackboard.data.AbstractIdentifiable;
import blackboard.data.user.User;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;

/**
 * An observer association: the observer user and the user (observee) it observes.
 */
@Table("observer_user")
public class BbObserverAssociation extends AbstractIdentifiable
{
  private static final long serialVersionUID = 1L;

  public static final DataType DATA_TYPE = new DataType(BbObserverAssociation.class);

  /**
   * Both columns refer to users. observer_pk1 is the observer and users_pk1 is the user being
   * observed.
   */
  @Column("observer_pk1")
  @RefersTo(User.class)
  private Id _observerId;

  @Column("users_pk1")
  @RefersTo(User.class)
  private Id _userId;

  /**
   * A status of 0 is active. ObserverDTO and the available-status query treat any other value as
   * inactive.
   */
  @Column("row_status")
  private int _rowStatus;

  public Id getObserverId()
  {
    return _observerId;
  }

  public Id getUserId()
  {
    return _userId;
  }

  public int getRowStatus()
  {
    return _rowStatus;
  }
}
