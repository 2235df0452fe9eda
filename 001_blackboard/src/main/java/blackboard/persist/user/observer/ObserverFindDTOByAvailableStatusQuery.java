package blackboard.persist.user.observer;

import blackboard.data.user.User;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.Criterion;

/**
 * Finds, as DTOs, the users associated with a user through observer associations (active).
 */
public class ObserverFindDTOByAvailableStatusQuery extends ObserverSimpleFindDTOQuery
{
  public ObserverFindDTOByAvailableStatusQuery(User primaryUser)
  {
    super(primaryUser);
  }

  @Override
  protected Criterion getUserRowStatus(Criteria aCriteria, String aTableAlias)
  {
    // Only active users, with row status 0, are found.
    return aCriteria.createBuilder(aTableAlias).equal("RowStatus", Integer.valueOf(0));
  }

  @Override
  protected Criterion getAssociationRowStatus(Criteria aCriteria, String aTableAlias)
  {
    // The property name is the lower-case rowStatus of BbObserverAssociation. The user map uses
    // RowStatus.
    return aCriteria.createBuilder(aTableAlias).equal("rowStatus", Integer.valueOf(0));
  }
}
