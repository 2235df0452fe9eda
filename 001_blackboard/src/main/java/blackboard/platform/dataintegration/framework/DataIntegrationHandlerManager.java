package blackboard.platform.dataintegration.framework;

import blackboard.db.Transaction;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.platform.dataintegration.DataIntegration;

import java.util.List;

/**
 * The interface for the data integration framework
 */
public interface DataIntegrationHandlerManager
{

  /**
   * Saves a DataIntegrationHandler to the database
   *
   * @param dih The Handler to be saved
   */
  public void saveDataIntegrationHandler(DataIntegrationHandler dih);


  /**
   * Loads all Handlers in the database
   *
   * @return The list of loaded DataIntegrationHandlers
   */
  public List<DataIntegrationHandler> loadDataIntegrationHandlers();


  /**
   * Loads all of the Data Integration Handlers for the UI.
   *
   * @return List<DataIntegrationHandler>
   * @throws KeyNotFoundException Throws this if we're unable to find a key.  Which should never happen.
   * @throws PersistenceException If we have an issue with the database.
   */
  public List<DataIntegrationHandler> loadDataIntegrationHandlersWithLinks() throws KeyNotFoundException,
      PersistenceException;


  /**
   * Saves a DataIntegrationHandlerLink to the database
   *
   * @param dihLink The Link to be saved
   */
  public void saveDataIntegrationHandlerLink(DataIntegrationHandlerLink dihLink);


  /**
   * Loads all DataIntegrationHandlerLinks for the Data Intgration Handler
   *
   * @param dataIntegrationHandlerId
   * @return The list of Data Integration Handler Links loaded from the database
   */
  public List<DataIntegrationHandlerLink> loadLinksByHandlerId(Id dataIntegrationHandlerId);


  /**
   * Loads all DataIntegrationHandlerLinks for the Data Intgration Handler and of the specific type
   *
   * @param dataIntegrationHandlerId
   * @param type
   * @return The list of Data Integration Handler Links and specified type.
   */
  public List<DataIntegrationHandlerLink> loadLinksByHandlerIdAndType(Id dataIntegrationHandlerId,
      DataIntegrationHandlerLink.Type type);


  /**
   * Loads all data integration handlers (i.e. Data Integration Type definitions) associated with the provided
   * plugin ID.
   *
   * @param pluginId the ID of the associated plugin
   * @return All handlers that belong to the provided plugin ID.
   */
  public List<DataIntegrationHandler> loadHandlersByPluginId(Id pluginId);


  /**
   * Deletes a DataIntegrationHandler from the database
   *
   * @param dih The handler to be deleted
   */
  public void deleteHandler(DataIntegrationHandler dih);


  /**
   * Deletes all DataIntegrationHandlers for a given Plugin ID.
   *
   * @param pluginId The plugin id containing data integration handlers.
   */
  public void deleteHandlersByPluginId(Id pluginId);


  /**
   * Saves the DataIntegrationHandler and the associated customLinks to the database
   *
   * @param handler The Handler to be saved
   * @param customLinks The links to be saved
   */
  @Transaction
  public void saveHandlerAndCustomLinks(DataIntegrationHandler handler, List<DataIntegrationHandlerLink> customLinks);


  /**
   * Returns true if the parent plugin is inactive, false otherwise
   *
   * @param di
   * @return true/false
   * @throws PersistenceRuntimeException
   * @throws PersistenceException
   */
  public boolean isParentPlugInInactive(DataIntegration di) throws PersistenceRuntimeException, PersistenceException;


  /**
   * Load a data integration handler by its type handle.
   *
   * @param typeHandle The type handle
   * @return The data integration handler associated with the type handle.
   * @throws PersistenceRuntimeException
   */
  public DataIntegrationHandler loadByTypeHandle(String typeHandle) throws PersistenceRuntimeException;


  /**
   * Removes a given data integration handler from the cache
   *
   * @param handler The handler to be removed
   */
  public void flushCache(DataIntegrationHandler handler);

}
