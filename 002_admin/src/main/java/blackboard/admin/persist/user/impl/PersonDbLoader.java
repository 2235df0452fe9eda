/*
 * Loads Person records from the users table through AdminUserSelectQuery with PersonLoaderDbMap,
 * either one by batch UID or a list matching a template, and separately reads with plain JDBC the
 * ids of active users listed in tmp_user_keys under a given session id.
 */
package blackboard.admin.persist.user.impl;

import blackboard.admin.data.user.Person;
import blackboard.admin.persist.impl.AdminNewBaseDbLoader;
import blackboard.admin.persist.user.PersonLoader;
import blackboard.admin.persist.user.impl.mapping.PersonLoaderDbMap;
import blackboard.base.BbList;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.JdbcQueryHelper;

import java.util.ArrayList;
import java.util.List;

public class PersonDbLoader extends AdminNewBaseDbLoader<Person> implements PersonLoader
{
  private static final String TABLE_NAME = "users";

  @Override
  public Person load(String batchUid) throws KeyNotFoundException, PersistenceException
  {
    AdminUserSelectQuery query = new AdminUserSelectQuery(PersonLoaderDbMap.MAP, TABLE_NAME);
    // Only the batch UID filters this query; loadObject returns a single Person for it.
    query.addWhere("BatchUid", batchUid);

    return super.loadObject(query, null);
  }

  @Override
  public BbList<Person> load(Person template) throws PersistenceException
  {
    AdminUserSelectQuery query = new AdminUserSelectQuery(PersonLoaderDbMap.MAP, TABLE_NAME);
    
    // initQuery prepares the query before generateWhereClause adds conditions taken from the
    // template.
    initQuery(query);
    generateWhereClause(template, query);
    
    return super.loadList(query, null);
  }
  
  /**
   * Get Person Ids from a session Id
   *
   * @param sessionId
   * @throws KeyNotFoundException 
   * @throws PersistenceException 
   */
  public List<Id> loadBySessionId(String sessionId) throws KeyNotFoundException, PersistenceException
  {
    // The assert only runs when assertions are enabled; otherwise a null session id reaches
    // setString unchecked.
    assert (sessionId != null);
    
    // The join keeps only users with row_status 0 whose pk1 is listed under the session in
    // tmp_user_keys; a pk1 listed twice for the session yields the id twice.
    final String getBySessionIdSql = "select u.pk1 from users u, tmp_user_keys tuk where tuk.session_id = ? and u.row_status = 0 and u.pk1 = tuk.pk1";
    JdbcQueryHelper getBySessionIdQuery = null;
    List<Id> userIds = new ArrayList<Id>();
    
    try
    {
      getBySessionIdQuery = new JdbcQueryHelper(getBySessionIdSql);
      getBySessionIdQuery.setString(1, sessionId);
      
      getBySessionIdQuery.executeQuery();
      
      while (getBySessionIdQuery.next())
      {
        // Column 1 is u.pk1, turned into an Id of the User data type.
        userIds.add(getBySessionIdQuery.getId(1, User.DATA_TYPE));
      }
    }
    finally
    {
      // The helper is closed in finally even if the query fails; the null check covers a failure
      // in its constructor.
      if (getBySessionIdQuery != null)
        getBySessionIdQuery.close();
    }
    
    // With no matching rows the method returns an empty list rather than raising
    // KeyNotFoundException.
    return userIds;

  }
}
