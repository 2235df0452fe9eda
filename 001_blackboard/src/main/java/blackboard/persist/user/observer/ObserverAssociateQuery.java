/*
 * Builds a call to the observer_user_cr stored procedure that links an observer to a user. The
 * parent marshallParams binds both ids and, when no result set is used, registers pk1 as a BIGINT
 * output.
 */
package blackboard.persist.user.observer;

import blackboard.persist.Id;

class ObserverAssociateQuery extends ObserverStoredProcedureQuery
{
  private Id _observerId = null;
  private Id _userId = null;
  /**
   * These names must match the ones passed to addInputParameter, so that getColumnPosition finds
   * them.
   */
  private final String _observerPK = "observer_pk1";
  private final String _usersPK = "users_pk1";
  private final String _observerUsersPK = "pk1";

  public ObserverAssociateQuery(Id observerId, Id userId)
  {
    super("observer_user_cr");
    _observerId = observerId;
    _userId = userId;
    addInputParameter(_observerPK);
    addInputParameter(_usersPK);
    addOutputParameter(_observerUsersPK);
  }

  @Override
  protected Id getObserverId()
  {
    return _observerId;
  }

  @Override
  protected Id getObserveeId()
  {
    return _userId;
  }

  @Override
  protected String getObserverPK()
  {
    return _observerPK;
  }

  @Override
  protected String getUsersPK()
  {
    return _usersPK;
  }

  @Override
  protected String getObserverUsersPK()
  {
    return _observerUsersPK;
  }
}
