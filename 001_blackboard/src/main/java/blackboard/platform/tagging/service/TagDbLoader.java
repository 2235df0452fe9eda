package blackboard.platform.tagging.service;

import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.tagging.Tag;

import java.sql.Connection;
import java.util.List;

/**
 * Loader for {@link Tag} objects. Allows for loading by tag value or id.
 * 
 */
public interface TagDbLoader extends Loader
{

  /**
   * Factory shortcut
   */
  public static final String TYPE = "TagDbLoader";

  /**
   * Default factory for obtaining a reference to a loader
   */
  public static final DbLoaderFactory<TagDbLoader> Default = DbLoaderFactory.newInstance(TagDbLoader.class, TYPE);
  
  /**
   * Loads a tag based on its id
   * 
   * @param id  specifies the id of the tag
   * @return tag based on the id 
   * @throws KeyNotFoundException  
   * @throws PersistenceException
   */
  public Tag loadById(Id id) throws KeyNotFoundException, PersistenceException;

  /**
   * Loads a tag based on its id
   * 
   * @param id  specifies the id of the tag
   * @param connection  specifies the connection to be used in this DB operation
   * @return tag based on the id 
   * @throws KeyNotFoundException  
   * @throws PersistenceException
   */
  public Tag loadById(Id id, Connection connection) throws KeyNotFoundException, PersistenceException;

  /**
   * Loads a tag based on its value
   * 
   * @param tagValue  specifies the tag value
   * @return tag based on the tag value 
   * @throws KeyNotFoundException  
   * @throws PersistenceException
   */
  public Tag loadByTagValue(String tagValue) throws KeyNotFoundException, PersistenceException;

  /**
   * Loads a tag based on its tag value
   * 
   * @param tagValue  specifies the value of the tag
   * @param connection  specifies the connection to be used in this DB operation
   * @return tag based on the tag value 
   * @throws KeyNotFoundException  
   * @throws PersistenceException
   */
  public Tag loadByTagValue(String tagValue, Connection connection) throws KeyNotFoundException, PersistenceException;

  /**
   * Returns a list of all tags in the system
   * 
   * @return list of all tags in the system
   * @throws KeyNotFoundException  
   * @throws PersistenceException
   */
  public List<Tag> loadAll() throws KeyNotFoundException, PersistenceException;

  /**
   * Returns a list of all tags in the system
   * 
   * @param connection  specifies the connection to be used in this DB operation
   * @return list of all tags in the system
   * @throws KeyNotFoundException  
   * @throws PersistenceException
   */
  public List<Tag> loadAll(Connection connection) throws KeyNotFoundException, PersistenceException;

}
