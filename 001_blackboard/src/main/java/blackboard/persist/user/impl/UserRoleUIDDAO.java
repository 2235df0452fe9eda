package blackboard.persist.user.impl;

import blackboard.persist.Id;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.DeleteQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.platform.query.Criteria;
import blackboard.data.user.UserRoleUID;

/**
 * Stores the batch uids of portal role memberships (user roles).
 */
public class UserRoleUIDDAO extends SimpleDAO<UserRoleUID>
{
  public UserRoleUIDDAO()
  {
    super(UserRoleUID.class);
  }

  public DbObjectMap getMap()
  {
    // The map is taken from the UserRoleUID annotations on each call.
    return AnnotationMappingFactory.getMap(UserRoleUID.class);
  }

  /** @return the batch uid record of the user role. */
  public UserRoleUID loadByUserRolesId(Id userRolesId) throws blackboard.persist.KeyNotFoundException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(getMap());
    Criteria c = query.getCriteria();
    c.add(c.equal("userRolesId", userRolesId));
    // KeyNotFoundException means no record has this user roles id.
    return getDAOSupport().load(query);
  }

  public void deleteByUserRolesId(Id userRolesId)
  {
    DeleteQuery query = new DeleteQuery(getMap());
    Criteria c = query.getCriteria();
    c.add(c.equal("userRolesId", userRolesId));
    // Removes every record carrying this user roles id.
    getDAOSupport().execute(query);
  }
}
