package blackboard.platform.forms.service;

import blackboard.persist.DataType;
import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.forms.Form;

import java.sql.Connection;
import java.util.List;

/**
 * The Form DataType DbLoader component.
 */
public interface FormDbLoader extends Loader
{
	
  /**
   * The string constant that represents the type of this Loader.
   */
	public static final String TYPE = "FormDbLoader";
	
	/**
	 * The default Loader.
	 */
	public static final DbLoaderFactory<FormDbLoader> Default = DbLoaderFactory.newInstance(FormDbLoader.class, FormDbLoader.TYPE);
	
  /**
   * Loads the corresponding Form for the given Id
   * 
   * @param id The Id of the Form.
   * @return The corresponding Form.
   * @throws KeyNotFoundException If the Form cannot be found.
   * @throws PersistenceException 
   */
  public Form loadById(Id id) 
  throws KeyNotFoundException, PersistenceException;

  /**
   * Loads the corresponding Form for the given Id, using the given Connection
   * 
   * @param id The Id of the Form.
   * @param c The Connection to use to perform the load.
   * @return The corresponding Form.
   * @throws KeyNotFoundException If the Form cannot be found.
   * @throws PersistenceException 
   */
  public Form loadById(Id id, Connection c) 
  throws KeyNotFoundException, PersistenceException;

  /**
   * Loads the corresponding Form for the given integration key
   * 
   * @param integrationKey The integration key
   * @return The corresponding form
   * @throws KeyNotFoundException If the form cannot be found
   * @throws PersistenceException
   */
  public Form loadByIntegrationKey(String integrationKey) throws KeyNotFoundException, PersistenceException;
  
  /**
   * Loads the corresponding Form for the given integration key
   * 
   * @param integrationKey The integration key
   * @param c The Connection to use to perform the load.            
   * @return The corresponding form
   * @throws KeyNotFoundException If the form cannot be found
   * @throws PersistenceException
   */
  public Form loadByIntegrationKey(String integrationKey, Connection c) throws KeyNotFoundException, PersistenceException;
  
  /**
   * Loads the corresponding Forms for the given DataType
   * 
   * @param dataType The DataType
   * @return The corresponding Forms.
   * @throws PersistenceException 
   */
  public List<Form> loadByEntityDataType(DataType dataType) 
      throws PersistenceException;
  

  /**
   * Loads the corresponding Forms for the given Entity DataType, using the given Connection
   * 
   * @param dataType The Entity DataType
   * @param c The Connection to use to perform the load.            
   * @return The corresponding Forms.
   * @throws PersistenceException 
   */
  public List<Form> loadByEntityDataType(DataType dataType, Connection c) 
      throws PersistenceException;
  
  /**
   * Loads the available corresponding Forms for the given Entity DataType
   * 
   * @param dataType The Entity DataType
   * @return The corresponding Forms.
   * @throws PersistenceException 
   */
  public List<Form> loadAvailableByEntityDataType(DataType dataType) 
      throws PersistenceException;
  
  /**
   * Loads the available corresponding Forms for the given Entity DataType, using the given Connection
   * 
   * @param dataType The Entity DataType
   * @param c The Connection to use to perform the load.            
   * @return The corresponding Forms.
   * @throws PersistenceException 
   */
  public List<Form> loadAvailableByEntityDataType(DataType dataType, Connection c) 
      throws PersistenceException;

  /**
   * Loads the default Form for the given Entity DataType
   * 
   * @param dataType The Entity DataType
   * @return The corresponding Form.
   * @throws PersistenceException 
   */
  public Form loadDefaultByEntityDataType(DataType dataType) 
      throws PersistenceException;
  
  /**
   * Loads the default Form for the given Entity DataType, using the given Connection
   * 
   * @param dataType The Entity DataType
   * @param c The Connection to use to perform the load.            
   * @return The corresponding Form.
   * @throws PersistenceException 
   */
  public Form loadDefaultByEntityDataType(DataType dataType, Connection c) 
      throws PersistenceException;
  
  /**
   * Loads the available corresponding Forms for which there aren't restrictions for the given dataType
   * 
   * @param dataType The DataType
   * @return The corresponding Forms.
   * @throws PersistenceException 
   */
  public List<Form> loadAvailableWORestrictionsByEntityDataType(DataType dataType) 
      throws PersistenceException;

  /**
   * Loads the available corresponding Forms for which there aren't restrictions for the given datatype
   * 
   * @param dataType The DataType
   * @param c The Connection to use to perform the load.            
   * @return The corresponding Forms.
   * @throws PersistenceException 
   */
  public List<Form> loadAvailableWORestrictionsByEntityDataType(DataType dataType, Connection c) 
      throws PersistenceException;
  
  /**
   * Loads the number of Forms with the given Code and different Id 
   * 
   * @param code The code of the Form.
   * @param id The id of the Form.
   * @return The number of corresponding Forms.
   * @throws PersistenceException 
   */
  public int loadCountByIntegrationKey(String code, String id)
      throws PersistenceException;
  
  /**
   * Loads the number of Forms with the given Code and different Id using the given Connection
   * 
   * @param code The code of the Form.
   * @param id The id of the Form.
   * @param connection The Connection to use to perform the load.            
   * @return The number of corresponding Forms.
   * @throws PersistenceException 
   */
  public int loadCountByIntegrationKey(String code, String id, Connection connection)
      throws PersistenceException;  
  
  /**
   * Loads the number of Forms with the given Title and different Id 
   * 
   * @param title The title of the Form.
   * @param id The id of the Form.
   * @return The number of corresponding Forms.
   * @throws PersistenceException 
   */
  public int loadCountByTitle(String title, String id)
      throws PersistenceException;  
  
  /**
   * Loads the number of Forms with the given Title and different Id using the  
   * given Connection
   * 
   * @param title The title of the Form.
   * @param id The id of the Form.
   * @param connection The Connection to use to perform the load.            
   * @return The number of corresponding Forms.
   * @throws PersistenceException 
   */
  public int loadCountByTitle(String title, String id, Connection connection)
      throws PersistenceException;

}
