package blackboard.persist.gradebook.ext;

import blackboard.data.ValidationException;
import blackboard.data.gradebook.impl.Outcome;
import blackboard.persist.DbPersisterFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;

import java.sql.Connection;

/**
 * OutcomeDbPersister for inserting and updating existing record.
 */
@Deprecated
public interface OutcomeDbPersister extends Persister
{

  /**
   * Type.
   */
  public static final String TYPE = "OutcomeDbPersister";

  /**
   * OutcomeDbPersister Factory.
   */
  public static final DbPersisterFactory<OutcomeDbPersister> Default =
          DbPersisterFactory.newInstance(OutcomeDbPersister.class, TYPE);

    /**
     * Persists a row into the outcome table.
     * @param o
     * @throws ValidationException
     * @throws PersistenceException
     */
    public void persist(Outcome o) throws ValidationException, PersistenceException;

    /**
     * Persists a row into the outcome table.
     * @param o
     * @throws ValidationException
     * @throws PersistenceException
     */
    public void persist(Outcome o, Connection conn) throws ValidationException, PersistenceException;

    /**
     * Deletes a row by id from the outcome table.
     * @param id
     * @throws KeyNotFoundException
     * @throws PersistenceException
     */
    public void deleteById(Id id) throws KeyNotFoundException, PersistenceException;

    /**
     * Deletes a row by id from the outcome table.
     * @param id
     * @throws KeyNotFoundException
     * @throws PersistenceException
     */
    public void deleteById(Id id, Connection conn) throws KeyNotFoundException, PersistenceException;

    /**
     * Deletes rows by outcome definition id from the outcome table.
     * @param id
     * @throws KeyNotFoundException
     * @throws PersistenceException
     */
    public void deleteByOutcomeDefId(Id id) throws KeyNotFoundException, PersistenceException;

    /**
     * Deletes rows by outcome definition id from the outcome table.
     * @param id
     * @throws KeyNotFoundException
     * @throws PersistenceException
     */
    public void deleteByOutcomeDefId(Id id, Connection conn) throws KeyNotFoundException, PersistenceException;


}
