package blackboard.persist.impl;

import blackboard.persist.PersistenceException;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Builds the result object of a row itself, for results too complex for an object map's
 * unmarshaller; the query's unmarshaller, initialized on the row, is passed for reuse.
 */
public interface CustomResultHandler
{
  /**
   * Implementations read rst's current row, and the object they return becomes that row's result.
   */
  Object processRow(DbUnmarshaller unmarshaller, ResultSet rst) throws SQLException, PersistenceException;
}
