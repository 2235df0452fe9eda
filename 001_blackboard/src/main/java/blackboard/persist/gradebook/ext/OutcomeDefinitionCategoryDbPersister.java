package blackboard.persist.gradebook.ext;

import blackboard.data.ValidationException;
import blackboard.data.gradebook.impl.OutcomeDefinitionCategory;
import blackboard.persist.DbPersisterFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;

import java.sql.Connection;

/**
 * Persister for OutcomeDefinitionCategory rows. Implementations are obtained through Default,
 * which is keyed by TYPE. Each operation comes in a pair: one without a Connection and one that
 * runs on a connection the caller supplies, so it can share work with other calls on that
 * connection. deleteById reports a missing id with KeyNotFoundException.
 */
@Deprecated
public interface OutcomeDefinitionCategoryDbPersister extends Persister
{

  /**
   * The type of the persister.
   */
  public static final String TYPE = "OutcomeDefinitionCategoryDbPersister";

  /**
   * Default OutcomeDefinitionCategoryDbPersister.
   */
  public static final DbPersisterFactory<OutcomeDefinitionCategoryDbPersister> Default =
          DbPersisterFactory.newInstance(OutcomeDefinitionCategoryDbPersister.class, TYPE);

    /**
     * To persist an OutcomeDefinitionCategory.
     * @param category
     * @throws ValidationException
     * @throws PersistenceException
     */
    public void persist(OutcomeDefinitionCategory category) throws ValidationException, PersistenceException;

    /**
     * To persist an OutcomeDefinitionCategory using the given connection.
     * @param category
     * @throws ValidationException
     * @throws PersistenceException
     */
    public void persist(OutcomeDefinitionCategory category, Connection con) throws ValidationException, PersistenceException;


    /**
     * This will delete the category with the id passed.
     * @param id
     * @throws KeyNotFoundException if the id is not found.
     * @throws PersistenceException if persistence error occurs.
     */
    public void deleteById(Id id) throws KeyNotFoundException, PersistenceException;

    /**
     * This will delete the category with the id passed using the given connection.
     * @param id
     * @throws KeyNotFoundException if the id is not found.
     * @throws PersistenceException if persistence error occurs.
     */
    public void deleteById(Id id, Connection con) throws KeyNotFoundException, PersistenceException;
}
