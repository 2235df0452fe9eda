package blackboard.persist.user.observer;

import blackboard.persist.Id;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.StoredProcedureQuery;

import java.sql.CallableStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;

/**
 * Binds the observer and observee ids for observer procedures. Subclasses supply the parameter
 * names and values.
 */
abstract class ObserverStoredProcedureQuery extends StoredProcedureQuery
{
  public ObserverStoredProcedureQuery(String strProcedureName)
  {
    super(strProcedureName);
  }

  public ObserverStoredProcedureQuery(String strProcedureName, String[] inParameters)
  {
    super(strProcedureName, inParameters);
  }

  public ObserverStoredProcedureQuery(String strProcedureName, String[] inParameters, String[] outParameters)
  {
    super(strProcedureName, inParameters, outParameters);
  }

  public ObserverStoredProcedureQuery(String strProcedureName, List<String> inParameterList)
  {
    super(strProcedureName, inParameterList);
  }

  public ObserverStoredProcedureQuery(String strProcedureName, List<String> inParameterList, List<String> outParameterList)
  {
    super(strProcedureName, inParameterList, outParameterList);
  }
  
  @Override
  protected void marshallParams(CallableStatement stmt) throws SQLException
  {
    // Parameter positions are found by name, so the names returned by the subclass must match
    // those it added as parameters.
    Bb5Util.setId(stmt, getColumnPosition(getObserverPK()), getObserverId());
    Bb5Util.setId(stmt, getColumnPosition(getUsersPK()), getObserveeId());
    // The output key is registered only when no result set is used. Subclasses without that output
    // parameter must override this method.
    if (!getUseResultSet())
    {
      stmt.registerOutParameter(getColumnPosition(getObserverUsersPK()), Types.BIGINT);
    }
  }

  /**
   * Returns the observer identifier.
   * @return The unique identifier of the observer
   */
  protected abstract Id getObserverId();
  
  /**
   * Returns the observee identifier.
   * @return The unique identifier of the observee
   */
  protected abstract Id getObserveeId();

  /**
   * @return name of observer identity marker parameter
   */
  protected abstract String getObserverPK();
  
  /**
   * @return name of user identity marker parameter
   */
  protected abstract String getUsersPK();

  /**
   * 
   * @return name of observer users parameter
   */
  protected abstract String getObserverUsersPK();
}
