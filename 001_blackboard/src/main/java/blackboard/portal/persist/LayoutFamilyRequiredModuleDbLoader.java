package blackboard.portal.persist;

import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.portal.data.LayoutFamilyRequiredModule;

import java.sql.Connection;
import java.util.List;

/**
 * DB Loader for {@link LayoutFamilyRequiredModule}s.
 * This interface defines the methods used to load one or more {@link LayoutFamilyRequiredModule}s 
 * at a time.
 */
public interface LayoutFamilyRequiredModuleDbLoader extends Loader
{
  /**
   * TYPE is the key handed to the loader factory on the next line.
   */
  public static final String TYPE = "LayoutFamilyRequiredModuleDbLoader";
  /**
   * Callers reach this loader through the shared factory.
   */
  public static final DbLoaderFactory<LayoutFamilyRequiredModuleDbLoader> Default = DbLoaderFactory.newInstance(LayoutFamilyRequiredModuleDbLoader.class, TYPE);
  /**
   * Load {@link LayoutFamilyRequiredModule} by Id.
   *
   * @param requiredModuleId The identifier of the {@link LayoutFamilyRequiredModule} 
   * to load.
   * 
   * @return {@link LayoutFamilyRequiredModule} The required module specified by the id.
   * @throws KeyNotFoundException Thrown if the specified {@link LayoutFamilyRequiredModule} 
   * cannot be found.
   * @throws PersistenceException Indicates a data access failure.
   */
  public LayoutFamilyRequiredModule loadById(Id requiredModuleId) throws KeyNotFoundException, PersistenceException;
  
  /**
   * Load {@link LayoutFamilyRequiredModule} by Id.
   *
   * @param requiredModuleId The identifier of the {@link LayoutFamilyRequiredModule} 
   * to load.
   * @param conn The DataBase connection to use for accessing data.
   * 
   * @return {@link LayoutFamilyRequiredModule} The required module specified by the id.
   * @throws KeyNotFoundException Thrown if the specified {@link LayoutFamilyRequiredModule} 
   * cannot be found.
   * @throws PersistenceException Indicates a data access failure.
   */
  public LayoutFamilyRequiredModule loadById(Id requiredModuleId, Connection conn) throws KeyNotFoundException, PersistenceException;
  
  /**
   * Load {@link LayoutFamilyRequiredModule} by Layout Family Id.
   *
   * @param layoutFamilyId The identifier of the layout family 
   * to load.
   * 
   * @return List<LayoutFamilyRequiredModule> The list of required modules specified 
   * by the id.
   * @throws KeyNotFoundException Thrown if the specified 
   * {@link LayoutFamilyRequiredModule} cannot be found.
   * @throws PersistenceException Indicates a data access failure.
   */
  public List<LayoutFamilyRequiredModule> loadByLayoutFamilyId(Id layoutFamilyId) throws KeyNotFoundException, PersistenceException;
}
