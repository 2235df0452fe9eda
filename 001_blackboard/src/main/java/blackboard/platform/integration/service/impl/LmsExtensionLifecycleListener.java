/*
 * Keeps integrations in step with a connector extension when that extension is registered. On a
 * registration at the integration extension point, it loads the extension and collects every
 * integration whose connector type the extension declares but whose stored connector version
 * differs from the extension's. Each one then has its tab modules updated, and the new version is
 * persisted. Checked failures are wrapped in an unchecked IntegrationException.
 */
package blackboard.platform.integration.service.impl;

import blackboard.data.ValidationException;
import blackboard.persist.PersistenceException;
import blackboard.platform.extension.AbstractExtensionLifecycleListener;
import blackboard.platform.extension.service.ExtensionRegistry;
import blackboard.platform.extension.service.ExtensionRegistryFactory;
import blackboard.platform.integration.IntegrationException;
import blackboard.platform.integration.LmsIntegration;
import blackboard.platform.integration.provider.IntegrationExtension;
import blackboard.platform.integration.service.IntegrationUtils;
import blackboard.platform.integration.service.LmsIntegrationDbPersister;
import blackboard.platform.integration.service.LmsIntegrationManagerEx;
import blackboard.platform.integration.service.LmsIntegrationManagerExFactory;
import blackboard.platform.integration.service.LmsTabModuleManager;
import blackboard.platform.integration.service.LmsTabModuleManagerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 *
 * Update Integrations when a connector extension is registered.
 *
 */
public class LmsExtensionLifecycleListener extends AbstractExtensionLifecycleListener
{

  public final static String EXTENSION_ID =
    "blackboard.platform.lmsExtensionLifecycleListener";


  @Override
  public void extensionRegistered(String extensionPoint, String extensionId)
  {

    // Only registrations at the integration extension point are handled, and the one extension id
    // named here is skipped even at that point.
    if (!"blackboard.platform.integration.integrationExtension".equals(extensionPoint) ||
        "blackboard.platform.integration.asIntegrationExtension".equals(extensionId))
    {
      return;
    }

    ExtensionRegistry extSvc = ExtensionRegistryFactory.getInstance();
    // The cast sits outside the try block, so a registered object that is not an
    // IntegrationExtension raises ClassCastException unwrapped.
    IntegrationExtension integrationExtension =
      (IntegrationExtension )extSvc.getExtension(extensionId);

    try
    {
      updateIntegrations(integrationExtension);
    }
    catch (Exception e)
    {
      // The listener method declares no checked exceptions, so persistence and validation failures
      // are rethrown wrapped.
      throw new IntegrationException(e);
    }
  }


  private void updateIntegrations(IntegrationExtension integrationExtension) throws
    PersistenceException, ValidationException
  {
    // The full list is gathered before any update. If one update fails, the earlier integrations
    // keep their new version and the later ones keep the old one.
    List<LmsIntegration> outOfDateIntegrations = getOutOfDateIntegrations(integrationExtension);
    for (LmsIntegration integration : outOfDateIntegrations)
    {
      updateIntegration(integration);
    }

  }

  /**
   * Any inequality counts as out of date, not only older versions. For example, with extension
   * version 3 and integrations at 2, 3 and 4, the ones at 2 and 4 are returned.
   */
  List<LmsIntegration> getOutOfDateIntegrations(IntegrationExtension integrationExtension)
  {
    LmsIntegrationManagerEx lmsIntMgr = LmsIntegrationManagerExFactory.getInstance(false);

    int connectorVersion = integrationExtension.getConnectorVersion();

    Set<String> connectorTypes = integrationExtension.getConnectorTypes();
    List<LmsIntegration> result = new ArrayList<LmsIntegration>();

    for (String connectorType : connectorTypes)
    {
      List<LmsIntegration> integrations = lmsIntMgr.getIntegrationsByConnectorType(connectorType);
      for (LmsIntegration integration : integrations)
      {
        if (integration.getConnectorVersion() != connectorVersion)
          result.add(integration);
      }
    }

    return result;
  }

  void updateIntegration(LmsIntegration integration) throws PersistenceException,
    ValidationException
  {
    LmsTabModuleManager tabModuleMgr = LmsTabModuleManagerFactory.getInstance();
    // Modules are updated before the version is persisted. If updateModules throws, the old
    // version stays, and the integration is selected again on the next registration.
    tabModuleMgr.updateModules(integration);

    // The extension is resolved again from the integration's own connector type instead of being
    // passed in. The version written therefore comes from whatever extension that type maps to.
    IntegrationExtension integrationExtension = IntegrationUtils.
      getIntegrationExtensionForConnectorType(integration.getConnectorType());

    integration.setConnectorVersion(integrationExtension.getConnectorVersion());
    LmsIntegrationDbPersister.Default.getInstance().persist(integration);
  }
}
