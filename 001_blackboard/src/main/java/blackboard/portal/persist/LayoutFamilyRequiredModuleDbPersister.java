package blackboard.portal.persist;

import blackboard.data.ValidationException;
import blackboard.persist.DbPersisterFactory;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.portal.data.LayoutFamilyRequiredModule;

import java.sql.Connection;

/**
 * DB Persister for {@link LayoutFamilyRequiredModule}s.
 * This interface defines the methods used to persist {@link LayoutFamilyRequiredModule}s. 
 */
public interface LayoutFamilyRequiredModuleDbPersister extends Persister
{
  /**
   * TYPE is the key the persister factory on the next line uses to resolve the implementation.
   */
  public static final String TYPE = "LayoutFamilyRequiredModuleDbPersister";
  /**
   * Callers reach this persister through the shared factory.
   */
  public static final DbPersisterFactory<LayoutFamilyRequiredModuleDbPersister> Default = DbPersisterFactory.newInstance(LayoutFamilyRequiredModuleDbPersister.class, TYPE);
  /**
   * Persists a {@link LayoutFamilyRequiredModule}.
   *
   * @param requiredModule The {@link LayoutFamilyRequiredModule} data to persist.
   * 
   * @throws ValidationException Thrown if validation fails for any field of {@link LayoutFamilyRequiredModule}.
   * @throws PersistenceException Thrown if an error happens while saving the {@link LayoutFamilyRequiredModule} data.
   */
  public void persist(LayoutFamilyRequiredModule requiredModule) throws ValidationException, PersistenceException;
  
  /**
   * Persists a {@link LayoutFamilyRequiredModule}.
   *
   * @param requiredModule The {@link LayoutFamilyRequiredModule} data to persist.
   * @param conn The DataBase connection to use for persisting data.
   * 
   * @throws ValidationException Thrown if validation fails for any field of {@link LayoutFamilyRequiredModule}.
   * @throws PersistenceException Thrown if an error happens while saving the {@link LayoutFamilyRequiredModule} data.
   */
  public void persist(LayoutFamilyRequiredModule requiredModule, Connection conn) throws ValidationException, PersistenceException;
  
  /**
   * This method will delete a {@link LayoutFamilyRequiredModule} based on its id.
   * 
   * @param requiredModuleId Id representing the required module to delete.
   *
   * @throws ValidationException Thrown if the {@link LayoutFamilyRequiredModule} 
   * cannot be found or validation issue occurs.
   * @throws PersistenceException Thrown if an error happens while deleting the data from the DB.
   */
  public void deleteById(Id requiredModuleId) throws ValidationException, PersistenceException;

  /**
   * This method will delete a {@link LayoutFamilyRequiredModule} based on its id.
   * 
   * @param requiredModuleId Id representing the required module to delete.
   * @param conn The DataBase connection to use.
   *
   * @throws ValidationException Thrown if the {@link LayoutFamilyRequiredModule} 
   * cannot be found or validation issue occurs.
   * @throws PersistenceException Thrown if an error happens while deleting the data from the DB.
   */
  public void deleteById(Id requiredModuleId, Connection conn) throws ValidationException, PersistenceException;

  /**
   * This method will delete a {@link LayoutFamilyRequiredModule} based on the module id
   * and the layout family id.
   * 
   * @param moduleId Id representing the module to delete.
   * @param layoutFamilyId Id representing the layout family to delete.
   *
   * @throws ValidationException Thrown if the {@link LayoutFamilyRequiredModule} cannot 
   * be found or validation issue occurs.
   * @throws PersistenceException Thrown if an error happens while deleting the data from the DB.
   */
  public void deleteByModuleIdAndLayoutFamilyId(Id moduleId, Id layoutFamilyId) throws ValidationException, PersistenceException;
  
  /**
   * This method will delete a {@link LayoutFamilyRequiredModule} based on the module id
   * and the layout family id.
   * 
   * @param moduleId Id representing the module to delete.
   * @param layoutFamilyId Id representing the layout family to delete.
   * @param conn Database connection to use for deleting the data.
   *
   * @throws ValidationException Thrown if the {@link LayoutFamilyRequiredModule} cannot 
   * be found or validation issue occurs.
   * @throws PersistenceException Thrown if an error happens while deleting the data from the DB.
   */
  public void deleteByModuleIdAndLayoutFamilyId(Id moduleId, Id layoutFamilyId, Connection conn) throws ValidationException, PersistenceException;
}
