package blackboard.persist.user.observer;

import blackboard.data.user.User;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.Criterion;

/**
 * Finds, as DTOs, the users associated with a user through observer associations (whatever the row status).
 */
public class ObserverFindDTOByAllStatusQuery extends ObserverSimpleFindDTOQuery
{
  public ObserverFindDTOByAllStatusQuery(User primaryUser)
  {
    super(primaryUser);
  }

  @Override
  protected Criterion getUserRowStatus(Criteria aCriteria, String aTableAlias)
  {
    // Any non-null status passes, so both active and inactive rows are found.
    return aCriteria.createBuilder(aTableAlias).isNotNull("RowStatus");
  }

  @Override
  protected Criterion getAssociationRowStatus(Criteria aCriteria, String aTableAlias)
  {
    // The association property is rowStatus in lower case, unlike RowStatus on the user map.
    return aCriteria.createBuilder(aTableAlias).isNotNull("rowStatus");
  }
}
