package blackboard.persist.user.observer.impl;

import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.DbBbObjectMapUnmarshaller;
import blackboard.persist.impl.DbUnmarshaller;
import blackboard.persist.impl.UnmarshallSelectQuery;
import blackboard.persist.registry.impl.UserRegistryEntryDbMap;
import blackboard.persist.user.impl.ObserverAssociationDbMap;
import blackboard.persist.user.impl.UserDbMap;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * The select query for loading the current observee for the specified
 * observer.
 * <p>
 * The current observee stored in the observer's registry is combined with the
 * users associated with the observer; only the first row of the result is
 * processed.
 */
public class LoadCurrentObserveeAsUserQuery extends UnmarshallSelectQuery
{
  /**
   * The table alias used for the users table
   */
  private static final String _primaryTableAlias = "u";

  Id _id = Id.UNSET_ID;

  /**
   * Creates a query to find the current observee given the user id for the
   * specified user.
   * 
   * @param id
   *          The Id of the user whose current observee we're retrieving.
   */
  public LoadCurrentObserveeAsUserQuery(Id id)
  {
    _id = id;
  }
  
  public LoadCurrentObserveeAsUserQuery(User user)
  {
    _id = user.getId();
  }

  /**
   * Creates the unmarshaller for the user rows
   * 
   * @return The unmarshaller
   */
  protected DbUnmarshaller createUnmarshaller()
  {
    DbBbObjectMapUnmarshaller um = new DbBbObjectMapUnmarshaller(UserDbMap.MAP, _primaryTableAlias);
    return um;
  }

  /**
   * Queries the current observee for the specified observer
   * 
   */

  protected Statement prepareStatement(Connection con) throws SQLException, PersistenceException
  {
    StringBuilder sql = new StringBuilder();
    String registryValueStr = "ur.registry_value";
    // Both branches select a branch rank first and ou.pk1 second so that ORDER BY 1, 2 can sort on
    // the branch and then the association key across the union.
    sql.append("SELECT 0 obs_rank, ou.pk1 ou__pk1," + UserDbMap.MAP.getSelectColumnListSql(_primaryTableAlias));
    sql.append(" FROM " + UserDbMap.MAP.getTableName() + " u, ");
    sql.append(ObserverAssociationDbMap.MAP.getTableName() + " ou");
    sql.append(" WHERE ");
    /*
     * Retrieve the current observee Id from the registry. If no row has been
     * set which can happen if no associations exist or a current one has not
     * been set then return zero rows. Otherwise, a single row is returned.
     */
    sql.append(" u.pk1 = (");
    // Use the appropriate cast function as multiple ojbects
    // may have different datatypes in the registry field.
    // The purpose of the cast function is to cast the string to the equivalent
    // Id datatype.
    // The syntax of the cast varies by database type
    sql.append("    SELECT "
        + _bbDatabase.getType().getFunctions().getFunction("cast").render(registryValueStr, "integer") + " FROM "
        + UserRegistryEntryDbMap.MAP.getTableName() + " ur");
    // The same observer id fills all four placeholders: registry owner, both observer_pk1 checks
    // and the fallback branch.
    sql.append("    WHERE ur.users_pk1 = ? and ur.registry_key = '");
    sql.append("current_observee" + "'");
    sql.append("    )");
    sql.append(" and ou.observer_pk1 = ?");
    // The stored current observee counts only while it is still actively associated with this
    // observer, so a stale registry value yields no row from this branch.
    sql.append(" and u.pk1 in (select users_pk1 from observer_user where observer_pk1=? and row_status=0)");
    sql.append(" and u.row_status=0 and ou.row_status=0");
    // The second branch lists every active association, so a row comes back even when no current
    // observee is stored; only the first row after sorting is kept.
    sql.append(" UNION ALL ");
    sql.append("SELECT 1 obs_rank, ou.pk1 ou__pk1," + UserDbMap.MAP.getSelectColumnListSql(_primaryTableAlias));
    sql.append(" FROM " + UserDbMap.MAP.getTableName() + " u, ");
    sql.append(ObserverAssociationDbMap.MAP.getTableName() + " ou");
    sql.append(" WHERE ");
    sql.append(" u.pk1 = ou.users_pk1 and ou.observer_pk1 = ?");
    sql.append("  and u.row_status=0 and ou.row_status=0");
    // Sorting puts the stored current observee first, then association pk1 descending, so the
    // highest association key is processed first only when no current observee row exists.
    sql.append(" ORDER BY 1, 2 DESC");

    // Fails before the statement is prepared if the id was never set.
    _id.assertIsSet();

    PreparedStatement stmt = con.prepareStatement(sql.toString());
    Bb5Util.setId(stmt, 1, _id);
    Bb5Util.setId(stmt, 2, _id);
    Bb5Util.setId(stmt, 3, _id);
    Bb5Util.setId(stmt, 4, _id);
    return stmt;
  }

  /**
   * Processes only the first row of the result.
   */
  protected void processResults() throws SQLException, PersistenceException
  {
    // At most one row is unmarshalled; an empty result leaves nothing loaded.
    if (_rst.next())
    {
      processRow(_rst);
    }
  }
}
