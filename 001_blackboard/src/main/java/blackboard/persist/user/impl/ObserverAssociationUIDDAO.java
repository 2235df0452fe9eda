package blackboard.persist.user.impl;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.DeleteQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.platform.query.Criteria;

/**
 * Stores the batch UIDs of observer associations.
 */
public class ObserverAssociationUIDDAO extends SimpleDAO<ObserverAssociationUID>
{
  public ObserverAssociationUIDDAO()
  {
    super(ObserverAssociationUID.class);
  }

  /** @return the batch UID record of the association of the observer with the user. */
  public ObserverAssociationUID loadByAssociationIds(Id userId, Id observerId) throws KeyNotFoundException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap());
    Criteria c = query.getCriteria();
    c.add(c.equal("ouUserId", userId));
    c.add(c.equal("ouObserverId", observerId));
    return getDAOSupport().load(query);
  }

  /** Deletes the batch UID records of the association of the observer with the user. */
  public void deleteByAssociationIds(Id userId, Id observerId)
  {
    // Both conditions are applied, so only the records of this exact pair of users are removed.
    DeleteQuery query = new DeleteQuery(getDAOSupport().getMap());
    Criteria c = query.getCriteria();
    c.add(c.equal("ouUserId", userId));
    c.add(c.equal("ouObserverId", observerId));
    getDAOSupport().delete(query);
  }
}
