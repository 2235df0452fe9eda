package blackboard.platform.blti;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.data.blti.BasicLTIPlacement;
import blackboard.db.Transaction;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.platform.blti.impl.BasicLTIPlacementManagerImpl;
import blackboard.platform.plugin.ContentHandlerType;

import java.io.File;
import java.util.List;

/**
 * Manager for interacting with BasicLTI placements.
 *
 */
public interface BasicLTIPlacementManager
{
  /**
   * Handle for this manager's factory instance.
   */
  IFactory<? extends BasicLTIPlacementManager> Factory = SingletonFactory.getTransactionWrappedFactory(BasicLTIPlacementManager.class, new BasicLTIPlacementManagerImpl());

  /**
   * Load a placement by Id
   *
   * @param placementId Id of the placement to load.
   * @param isHeavyLoad true to heavy-load the placement, otherwise light-loaded
   * @return Loaded BasicLTIPlacement if one is found
   * @throws KeyNotFoundException If no placement matching provided Id is found
   */
  BasicLTIPlacement loadById(Id placementId, boolean isHeavyLoad)
                              throws KeyNotFoundException;

  /**
   * Load a list of placements associated with a domain configuration.
   *
   * @param domainConfigId Id of the domain configuration whose placements
   * should be loaded.
   * @return List of placements associated with the domain configuration.
   */
  List<BasicLTIPlacement> loadByDomainConfigId(Id domainConfigId);

  /**
   * Delete the placement whose Id matches that provided.
   *
   * @param placementId Id of the placement to delete
   */
  void deleteById(Id placementId);

  /**
   * Delete all placements associated with a domain configuration.
   *
   * @param domainConfigId Id of the domain configuration whose placements
   * should be deleted.
   */
  void deleteByDomainConfigId(Id domainConfigId);

  /**
   * Save the provided BasicLTIPlacement.
   *
   * @param placement BasicLTIPlacement to persist
   */
  @Transaction
  void saveToolPlacement(BasicLTIPlacement placement);

  /**
   * Save the provided BasicLTIPlacement and register with existing
   * content handler APIs.
   *
   * @param placement BasicLTIPlacement to persist.
   * @param actionType The action type to use for registration.
   */
  @Transaction
  void saveContentHandlerPlacement(BasicLTIPlacement placement,
                                   ContentHandlerType.ActionType actionType);

  /**
   * Updates the icon on a BasicLTIPlacement.
   *
   * @param placement The placement whose icon is being updated.
   * @param file The new icon.
   */
  void updateIcon(BasicLTIPlacement placement, File file);

}
