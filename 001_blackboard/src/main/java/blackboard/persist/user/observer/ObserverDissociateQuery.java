/*
 * Builds a call to the observer_user_rm stored procedure that removes an observer-to-user link,
 * passing only the two ids as inputs.
 */
package blackboard.persist.user.observer;

import blackboard.persist.Id;
import blackboard.persist.impl.Bb5Util;

import java.sql.CallableStatement;
import java.sql.SQLException;

class ObserverDissociateQuery extends ObserverStoredProcedureQuery
{
  private Id _observerId = null;
  private Id _userId = null;
  private final String _observerPK = "observer_pk1";
  private final String _usersPK = "users_pk1";
  /**
   * Returned by getObserverUsersPK but never added as a parameter, since this procedure takes no
   * output.
   */
  private final String _observerUsersPK = "pk1";

  public ObserverDissociateQuery(Id observerId, Id userId)
  {
    super("observer_user_rm");
    _observerId = observerId;
    _userId = userId;
    addInputParameter(_observerPK);
    // No output parameter is added, unlike the associate query.
    addInputParameter(_usersPK);
  }
  
  /**
   * Replaces the parent version so that only the two ids are bound; the parent would also register
   * a pk1 output that this call does not have.
   */
  @Override
  protected void marshallParams(CallableStatement stmt) throws SQLException
  {
    Bb5Util.setId(stmt, getColumnPosition(getObserverPK()), getObserverId());
    Bb5Util.setId(stmt, getColumnPosition(getUsersPK()), getObserveeId());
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
