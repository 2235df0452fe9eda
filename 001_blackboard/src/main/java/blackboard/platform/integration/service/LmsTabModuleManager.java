package blackboard.platform.integration.service;

import blackboard.data.ValidationException;
import blackboard.data.navigation.Tab;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.integration.LmsIntegration;
import blackboard.platform.security.Domain;

/**
 * Manages the portal tab of an LMS integration and the modules shown on it.
 */
public interface LmsTabModuleManager
{
  /**
   * Creates the integration's tab, shown to the given role within the domain.
   */
  Tab createTab( String name, Id roleId, Domain domain ) throws PersistenceException, ValidationException;

  /**
   * Creates the standard modules of the integration within the domain.
   */
  void createModules( LmsIntegration integration, Domain domain ) throws PersistenceException, ValidationException;

  /**
   * Creates the administrator modules of the integration.
   */
  void createAdminModules( LmsIntegration integration ) throws PersistenceException, ValidationException;

  /**
   * Also relabels any tab group of the tab whose label still equals the tab's old label.
   */
  void renameTab( Id tabId, String name ) throws PersistenceException, ValidationException;

  /**
   * Brings the integration's modules up to date with its connector.
   */
  void updateModules( LmsIntegration integration ) throws PersistenceException, ValidationException;
}
