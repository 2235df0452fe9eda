package blackboard.portal.persist;

import blackboard.data.ValidationException;
import blackboard.persist.DbPersisterFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.portal.data.Layout;

import java.sql.Connection;

/**
 * DB Persister for {@link Layout}s.
 * This interface defines the methods used to persist {@link Layout}s. 
 */
public interface LayoutDbPersister extends Persister
{
  /**
   * TYPE is the key the persister factory on the next line uses to resolve the implementation.
   */
  public static final String TYPE = "LayoutDbPersister";
  /**
   * Callers reach the layout persister through this shared factory.
   */
  public static final DbPersisterFactory<LayoutDbPersister> Default = DbPersisterFactory.newInstance(LayoutDbPersister.class, TYPE);
  /**
   * Persists a {@link Layout} layout.
   *
   * @param layout The {@link Layout} data to persist.
   * 
   * @throws ValidationException Thrown if validation fails for any field of {@link Layout}.
   * @throws PersistenceException Thrown if an error happens while saving the data to DB.
   */
  public void persist(Layout layout) throws ValidationException, PersistenceException;
  
  /**
   * Persists a {@link Layout} layout.
   *
   * @param layout The {@link Layout} data to persist.
   * @param conn The DataBase connection to use for persisting data.
   * 
   * @throws ValidationException Thrown if validation fails for any field of {@link Layout}.
   * @throws PersistenceException Thrown if an error happens while saving the data to DB.
   */
  public void persist(Layout layout, Connection conn) throws ValidationException, PersistenceException;
  
  /**
   * This method will create a {@link Layout} based on a default
   * tab layout for a specific user.
   * 
   * @param userId User Id that the layout is for.
   * @param tabId Tab Id that the layout is for.
   * @param conn The DataBase connection to use.
   *
   * @throws ValidationException Thrown if validation fails for any field of {@link Layout}.
   * @throws PersistenceException Thrown if an error happens while saving the data to DB.
   */
  public void createUserTabLayout(Id userId, Id tabId, Connection conn) throws ValidationException, PersistenceException;
  
  /**
   * This method will create a {@link Layout} based on a default
   * tab layout for a specific user.
   * 
   * @param userId User Id that the layout is for.
   * @param tabId Tab Id that the layout is for.
   *
   * @throws ValidationException Thrown if validation fails for any field of {@link Layout}.
   * @throws PersistenceException Thrown if an error happens while saving the data to DB.
   */
  public void createUserTabLayout(Id userId, Id tabId) throws ValidationException, PersistenceException;
  
  /**
   * This method will delete a {@link Layout} based on the layout id.
   * The layout must be a user layout.
   * 
   * @param layoutId Id representing the layout to delete.
   *
   * @throws KeyNotFoundException Thrown if the Layout cannot be found.
   * @throws PersistenceException Thrown if an error happens while deleting the data from the DB.
   */
  public void deleteById(Id layoutId) throws KeyNotFoundException, PersistenceException;

  /**
   * This method will delete a {@link Layout} based on the layout id.
   * The layout must be a user layout.
   * 
   * @param layoutId Id representing the layout to delete.
   * @param conn The DataBase connection to use.
   *
   * @throws KeyNotFoundException Thrown if the Layout cannot be found.
   * @throws PersistenceException Thrown if an error happens while deleting the data from the DB.
   */
  public void deleteById(Id layoutId, Connection conn) throws KeyNotFoundException, PersistenceException;

  /**
   * This method will delete all user {@link Layout}s based on a family layout id.
   * Please be aware that this will remove all user modifications for a specific layout.
   * 
   * @param layoutFamilyId Id representing the layout family to delete every personalized layout.
   *
   * @throws KeyNotFoundException Thrown if the Layout cannot be found.
   * @throws PersistenceException Thrown if an error happens while deleting the data from the DB.
   */
  public void deletePersonalizedByLayoutFamilyId(Id layoutFamilyId) throws KeyNotFoundException, PersistenceException;

  /**
   * This method will delete all user {@link Layout}s based on a family layout id.
   * Please be aware that this will remove all user modifications for a specific layout.
   * 
   * @param layoutFamilyId Id representing the layout family to delete every personalized layout.
   * @param conn The DataBase connection to use.
   *
   * @throws KeyNotFoundException Thrown if the Layout cannot be found.
   * @throws PersistenceException Thrown if an error happens while deleting the data from the DB.
   */
  public void deletePersonalizedByLayoutFamilyId(Id layoutFamilyId, Connection conn) throws KeyNotFoundException, PersistenceException;
  
  /**
   * This method will update a user {@link Layout} based on the default tab layout.
   * All the user's modifications for the specified default layout will be removed and 
   * replaced with the new default.  Please be aware that this will remove all user 
   * modifications for a specific layout.
   * 
   * @param defaultLayout The default layout used for updating.
   *
   * @throws KeyNotFoundException Thrown if the Layout cannot be found.
   * @throws PersistenceException Thrown if an error happens while updating the data from the DB.
   */
  public void updatePersonalizedByDefaultLayout(Layout defaultLayout) throws KeyNotFoundException, PersistenceException;
  
  /**
   * This method will update a user {@link Layout} based on the default tab layout.
   * All the user's modifications for the specified default layout will be removed and 
   * replaced with the new default.
   * 
   * @param defaultLayout The default layout used for updating.
   * @param conn The DataBase connection to use.
   *
   * @throws KeyNotFoundException Thrown if the Layout cannot be found.
   * @throws PersistenceException Thrown if an error happens while updating the data from the DB.
   */
  public void updatePersonalizedByDefaultLayout(Layout defaultLayout, Connection conn) throws KeyNotFoundException, PersistenceException;
}
