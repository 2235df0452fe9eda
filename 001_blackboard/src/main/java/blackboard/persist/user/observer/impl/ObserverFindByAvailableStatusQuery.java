/*
 * Observee query restricted to available rows: both user and association must have row status 0,
 * and addResult drops rows whose roles do not fit the primary user.
 */
package blackboard.persist.user.observer.impl;

import blackboard.data.user.User;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.Criterion;

/**
 * The observee query to return all observees with available row statuses.
 */
public class ObserverFindByAvailableStatusQuery extends ObserverSimpleFindQuery
{
  public ObserverFindByAvailableStatusQuery(DbObjectMap map, String alias)
  {
    super(map, alias);
  }

  public ObserverFindByAvailableStatusQuery(User primaryUser)
  {
    super(primaryUser);
  }

  @Override
  protected Criterion getUserRowStatus(Criteria aCriteria, String aTableAlias)
  {
    return aCriteria.createBuilder(aTableAlias).equal("RowStatus", Integer.valueOf(0));
  }

  @Override
  protected Criterion getAssociationRowStatus(Criteria aCriteria, String aTableAlias)
  {
    return aCriteria.createBuilder(aTableAlias).equal("rowStatus", Integer.valueOf(0));
  }

  @Override
  public void addResult(Object user)
  {
    User primaryUser = getPrimaryUser();
    // Keeps a row only when the primary user is an observer and the row user can be an observee,
    // or the reverse; other rows are dropped silently.
    if( (isObserver(primaryUser) && canBeObservee((User)user)) ||
        (canBeObservee(primaryUser) && isObserver((User)user)) )
    {
      super.addResult(user);
    }        
  }
}
