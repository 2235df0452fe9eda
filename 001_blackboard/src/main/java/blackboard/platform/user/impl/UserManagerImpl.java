package blackboard.platform.user.impl;

import blackboard.data.user.User;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.PagedUnmarshallSelectQuery;
import blackboard.persist.user.UserSearch;
import blackboard.platform.persistence.PersistenceServiceFactory;
import blackboard.platform.user.UserManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs user searches through the persistence manager.
 */
public class UserManagerImpl implements UserManager
{
  @SuppressWarnings("unchecked")
  public List<User> loadBySystemRoleSearch(String[] systemRoles, boolean publicInfoOnly, boolean hideGuest)
      throws PersistenceException
  {
    // A null systemRoles array throws NullPointerException in Arrays.asList.
    UserSearch search = UserSearch.getRoleSearch(Arrays.asList(systemRoles));
    search.setPublicInfoOnly(publicInfoOnly);
    search.setHideGuest(hideGuest);
    PagedUnmarshallSelectQuery query = search.getQuery();
    // Paging is off, so one query returns every matching user.
    query.setUsePaging(false);
    PersistenceServiceFactory.getInstance().getDbPersistenceManager().runDbQuery(query);
    // The results are copied into a new List<User>; the unchecked conversion is what the
    // annotation suppresses.
    return new ArrayList<User>(query.getResults());
  }
}
