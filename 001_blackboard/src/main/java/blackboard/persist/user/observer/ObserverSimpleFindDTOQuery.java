/*
 * Base for observer find queries that turn each loaded row into an ObserverDTO. By default a query
 * reads only a restricted set of user fields. convertTo pairs the user with its observer
 * association when the row includes one.
 */
package blackboard.persist.user.observer;

import blackboard.data.user.User;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.FilteredDbObjectMap;
import blackboard.persist.user.impl.BbObserverAssociation;
import blackboard.persist.user.impl.UserDbMap;
import blackboard.persist.user.observer.impl.ObserverSimpleFindQuery;

import java.util.List;

public abstract class ObserverSimpleFindDTOQuery extends ObserverSimpleFindQuery
{
  public ObserverSimpleFindDTOQuery(DbObjectMap map, String alias)
  {
    super(map, alias);
  }

  public ObserverSimpleFindDTOQuery(User primaryUser, DbObjectMap aDbObjectMap)
  {
    super(primaryUser, aDbObjectMap);
  }

  public ObserverSimpleFindDTOQuery(User primaryUser)
  {
    // Uses the restricted user map from getFilteredUserMap instead of a map supplied by the
    // caller.
    super(primaryUser, getFilteredUserMap());
  }

  /**
   * The first element must be a User; a second element, when present, must be a
   * BbObserverAssociation.
   */
  @Override
  protected Object convertTo(List<Object> objects)
  {
    ObserverDTO observerDTO = null;
    // For example, [user, association] builds a DTO with the link; [user] alone builds one without
    // it; elements after index 1 are ignored.
    if(objects.size() > 1)
    {
      observerDTO = ObserverDTOHandler.createObserverDTO((User) objects.get(0),
          (BbObserverAssociation) objects.get(1));
    }
    else
    {
      observerDTO = ObserverDTOHandler.createObserverDTO((User) objects.get(0));
    }
    return observerDTO;
  }

  /**
   * Constructs and returns a filtered user map on the supported fields.
   * 
   * @return FilteredDbObjectMap a filtered map of Users on the User obect fields.
   */
  public static FilteredDbObjectMap getFilteredUserMap()
  {
    // Limits the user map, and so the columns selected, to these fields.
    final String _fields[] =
    {
        "id",
        "FamilyName",
        "GivenName",
        "Title",
        "MiddleName",
        "OtherName",
        "Suffix",
        "Email",
        "UserName",
        "RowStatus",
        "IsAvailable",
        "SystemRole",
        "LastLoginDate"
    };

    // Builds a new map on each call.
    return new FilteredDbObjectMap(UserDbMap.MAP, _fields);
  }

}
