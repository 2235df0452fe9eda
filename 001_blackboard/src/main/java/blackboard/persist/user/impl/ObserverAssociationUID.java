package blackboard.persist.user.impl;

import blackboard.data.AbstractIdentifiable;
import blackboard.data.user.User;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;

/**
 * The user defined batch UID of an observer association (observer_user), kept in a separate table
 * and keyed by the observer and the observed user.
 */
@Table("observer_user_uid")
public class ObserverAssociationUID extends AbstractIdentifiable
{
  /**
   * A record is found by its pair of user ids, not by its own id (see ObserverAssociationUIDDAO).
   */
  public static final DataType DATA_TYPE = new DataType(ObserverAssociationUID.class);

  /**
   * The DAO criteria refer to these fields as ouObserverId and ouUserId, matching the accessor
   * names.
   */
  @Column("observer_pk1")
  @RefersTo(User.class)
  private Id _ouObserverId;

  @Column("users_pk1")
  @RefersTo(User.class)
  private Id _ouUserId;

  @Column("batch_uid")
  private String _batchUID;

  public Id getOuObserverId()
  {
    return _ouObserverId;
  }

  public void setOuObserverId(Id observerId)
  {
    _ouObserverId = observerId;
  }

  public Id getOuUserId()
  {
    return _ouUserId;
  }

  public void setOuUserId(Id userId)
  {
    _ouUserId = userId;
  }

  public String getBatchUID()
  {
    return _batchUID;
  }

  public void setBatchUID(String batchUID)
  {
    _batchUID = batchUID;
  }
}
