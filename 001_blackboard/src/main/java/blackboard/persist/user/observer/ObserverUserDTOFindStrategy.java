package blackboard.persist.user.observer;

import blackboard.data.user.User;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.Query;
import blackboard.persist.impl.SelectQuery;

import java.util.ArrayList;
import java.util.List;

/**
 * A search for the users associated with a user, returning DTOs.
 */
public abstract class ObserverUserDTOFindStrategy
{
  protected abstract Query createQuery(User aPrimaryUser);

  protected abstract void executeQuery(Query aQuery) throws PersistenceException;

  /** @return the DTOs of the users associated with the user. */
  public List<ObserverDTO> runQueryForUser(User aPrimaryUser) throws PersistenceException
  {
    Query query = createQuery(aPrimaryUser);
    executeQuery(query);
    // A new list is returned, and it is empty when nothing matches.
    List<ObserverDTO> result = new ArrayList<ObserverDTO>();
    // createQuery must return a SelectQuery whose results are ObserverDTOs, or these casts throw
    // ClassCastException.
    for (Object o : ((SelectQuery) query).getResults())
    {
      result.add((ObserverDTO) o);
    }
    return result;
  }
}
