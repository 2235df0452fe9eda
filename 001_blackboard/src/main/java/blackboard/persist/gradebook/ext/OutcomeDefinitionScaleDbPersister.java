package blackboard.persist.gradebook.ext;

import blackboard.data.ValidationException;
import blackboard.data.gradebook.impl.OutcomeDefinitionScale;
import blackboard.persist.DbPersisterFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;

import java.sql.Connection;

/**
 * Persister for OutcomeDefinitionScale rows, obtained through Default, which is keyed by TYPE.
 * Every method has an overload taking a Connection, so the write can run on a connection the
 * caller already holds; the other form leaves the connection to the implementation. A missing id
 * in deleteById is reported as KeyNotFoundException.
 */
@Deprecated
public interface OutcomeDefinitionScaleDbPersister extends Persister
{

  /**
   * The type of the persister.
   */
  public static final String TYPE = "OutcomeDefinitionScaleDbPersister";

  /**
   * Default OutcomeDefinitionScaleDbPersister.
   */
  public static final DbPersisterFactory<OutcomeDefinitionScaleDbPersister> Default =
          DbPersisterFactory.newInstance(OutcomeDefinitionScaleDbPersister.class, TYPE);

    /**
     * To persist a new OutcomeDefinitionScale.
     * @param scale
     * @throws ValidationException
     * @throws PersistenceException
     */
    public void persist(OutcomeDefinitionScale scale) throws ValidationException, PersistenceException;

    /**
     * To persist a new OutcomeDefinitionScale.
     * @param scale
     * @throws ValidationException
     * @throws PersistenceException
     */
    public void persist(OutcomeDefinitionScale scale, Connection con) throws ValidationException, PersistenceException;


    /**
     * This will delete the row with the id passed.
     * @param id
     * @throws KeyNotFoundException if the id is not found.
     * @throws PersistenceException if persistence error occurs.
     */
    public void deleteById(Id id) throws KeyNotFoundException, PersistenceException;

    /**
     * This will delete the row with the id passed using the given connection.
     * @param id
     * @throws KeyNotFoundException if the id is not found.
     * @throws PersistenceException if persistence error occurs.
     */
    public void deleteById(Id id, Connection con) throws KeyNotFoundException, PersistenceException;
}
