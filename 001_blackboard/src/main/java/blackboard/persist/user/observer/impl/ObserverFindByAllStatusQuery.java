/*
 * Observee query without a row-status limit: both criteria only require the status column to be
 * non-null, so rows of any set status match.
 */
package blackboard.persist.user.observer.impl;

import blackboard.data.user.User;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.Criterion;

/**
 * The observee query to return all observees regardless of row status.
 */
public class ObserverFindByAllStatusQuery extends ObserverSimpleFindQuery
{
  public ObserverFindByAllStatusQuery(DbObjectMap map, String alias)
  {
    super(map, alias);
  }

  public ObserverFindByAllStatusQuery(User primaryUser)
  {
    super(primaryUser);
  }

  @Override
  protected Criterion getUserRowStatus(Criteria aCriteria, String aTableAlias)
  {
    // Unlike the available-status query, which requires RowStatus equal to 0, this accepts every
    // non-null status.
    return aCriteria.createBuilder(aTableAlias).isNotNull("RowStatus");
  }

  @Override
  protected Criterion getAssociationRowStatus(Criteria aCriteria, String aTableAlias)
  {
    return aCriteria.createBuilder(aTableAlias).isNotNull("rowStatus");
  }
}
