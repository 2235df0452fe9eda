package blackboard.platform.tagging.service;

import blackboard.data.ValidationException;
import blackboard.persist.DbPersisterFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.platform.tagging.Tag;

import java.sql.Connection;

/**
 * Persister for tag object. Includes deleting by id.
 *  
 */
public interface TagDbPersister extends Persister
{

  /**
   * Factory shortcut
   */
  public static final String TYPE = "TagDbPersister";

  /**
   * Default factory for obtaining a reference to a persister
   */
  public static final DbPersisterFactory<TagDbPersister> Default = 
    DbPersisterFactory.newInstance(TagDbPersister.class, TYPE);
  
  /**
   * Saves or updates the tag
   * 
   * @param aTag  specifies tag
   * @throws ValidationException  exception when attempt to persist invalid tag
   * @throws PersistenceException
   */
  public void persist(Tag aTag) throws ValidationException, PersistenceException;

  /**
   * Saves or updates the tag. Allows to set connection to be used for this DB access operation.
   * 
   * @param aTag  specifies tag
   * @param connection  specifies connection to be used for this DB operation
   * @throws ValidationException  exception when attempt to persist invalid tag
   * @throws PersistenceException
   */
  public void persist(Tag aTag, Connection connection) throws ValidationException, PersistenceException;

  /**
   * Deletes tag based on it id 
   * 
   * @param id  specifies id of tag that should be deleted
   * @throws KeyNotFoundException  if tag with such id is not in DB
   * @throws PersistenceException
   */
  public void deleteById(Id id) throws KeyNotFoundException, PersistenceException;

  /**
   * Deletes tag based on its id. Allows to set connection to be used for this DB access operation.
   * 
   * @param id  specifies id of tag that should be deleted
   * @param connection  specifies connection to be used for this DB operation
   * @throws KeyNotFoundException  if tag with such id is not in DB
   * @throws PersistenceException
   */
  public void deleteById(Id id, Connection connection) throws KeyNotFoundException, PersistenceException;
  
}
