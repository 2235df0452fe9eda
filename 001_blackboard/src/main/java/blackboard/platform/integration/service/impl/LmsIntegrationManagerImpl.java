/*
 * Coordinates the lifecycle of LMS integrations on top of the loader, the persister and
 * LmsIntegrationCache. Lookups convert loader exceptions into null, an empty list or the unchecked
 * IntegrationException, and getIntegrationById also fills in the data-source batch uid and
 * description. addIntegration builds dependent records in a fixed order (data source, portal role,
 * domain, tab, integration row, modules) because each step feeds ids into later ones.
 * editIntegration saves changes, renames the tab and role, then flushes every cache, while removal
 * is handed to an LmsIntegrationRemover. A role uniqueness violation becomes a localized
 * ValidationException in both add and edit.
 */
package blackboard.platform.integration.service.impl;

import blackboard.data.ValidationException;
import blackboard.data.ValidationWarning;
import blackboard.data.navigation.Tab;
import blackboard.data.role.PortalRole;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.role.PortalRoleDbLoader;
import blackboard.persist.role.PortalRoleDbPersister;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.datasource.DataSourceManagerFactory;
import blackboard.platform.extension.service.ExtensionRegistryFactory;
import blackboard.platform.integration.IntegrationException;
import blackboard.platform.integration.LmsCourseRoleMapping;
import blackboard.platform.integration.LmsIntegration;
import blackboard.platform.integration.provider.ContentSystemProvider;
import blackboard.platform.integration.provider.IntegrationExtension;
import blackboard.platform.integration.service.IntegrationEventListener;
import blackboard.platform.integration.service.IntegrationUtils;
import blackboard.platform.integration.service.LmsCourseRoleMappingDAO;
import blackboard.platform.integration.service.LmsIntegrationDbLoader;
import blackboard.platform.integration.service.LmsIntegrationDbPersister;
import blackboard.platform.integration.service.LmsIntegrationManagerEx;
import blackboard.platform.integration.service.LmsProviderFactory;
import blackboard.platform.integration.service.LmsTabModuleManager;
import blackboard.platform.integration.service.LmsTabModuleManagerFactory;
import blackboard.platform.integration.service.UserIntegrationManagerExFactory;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.security.CourseCollection;
import blackboard.platform.security.Domain;
import blackboard.platform.security.DomainCollection;
import blackboard.platform.security.DomainManager;
import blackboard.platform.security.DomainManagerFactory;
import blackboard.platform.security.ModuleCollection;
import blackboard.platform.security.TabCollection;
import blackboard.platform.security.UserCollection;
import blackboard.util.ExceptionUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class LmsIntegrationManagerImpl implements LmsIntegrationManagerEx {

	@Override
	public LmsIntegration getIntegrationById(Id id) {
		LmsIntegration integration;
		try {
			// A missing integration yields null, and a PersistenceException from the lookup
			// becomes the unchecked IntegrationException.
			integration = LmsIntegrationDbLoader.Default.getInstance().getIntegrationById(id);
			Map<String, String> dataSourceData = DataSourceManagerFactory.getInstance().getDataSourceData(
					integration.getDataSourceId());
			// The data-source details are read on every call by the integration's stored
			// data-source id; getIntegrationByIdWithoutDataSourceInfo skips this read.
			integration.setDataSourceBatchUid(dataSourceData.get("batchUid"));
			integration.setDataSourceDescription(dataSourceData.get("description"));
		} catch (KeyNotFoundException e) {
			return null;
		} catch (PersistenceException e) {
			throw new IntegrationException("Unexpected exception", e);
		}
		return integration;
	}

	@Override
	public LmsIntegration getIntegrationByGlcId(String glcId) {
		LmsIntegration integration;
		try {
			integration = LmsIntegrationDbLoader.Default.getInstance().getIntegrationByGlcId(glcId);
		} catch (KeyNotFoundException e) {
			return null;
		} catch (PersistenceException e) {
			throw new IntegrationException("Unexpected exception", e);
		}
		return integration;
	}

	@Override
	public List<LmsIntegration> getAllIntegrations() {
		List<LmsIntegration> integrations;
		try {
			integrations = LmsIntegrationDbLoader.Default.getInstance().getAllIntegrations();
		} catch (KeyNotFoundException e) {
			// Having no integrations is reported as an empty list rather than as an exception.
			return new ArrayList<LmsIntegration>();
		} catch (PersistenceException e) {
			throw new IntegrationException("Unexpected exception", e);
		}
		return integrations;
	}

	@Override
	public List<LmsIntegration> getIntegrationsByConnectorType(String connectorType) {
		List<LmsIntegration> result = new ArrayList<LmsIntegration>();
		List<LmsIntegration> allIntegrations = getAllIntegrations();
		for (LmsIntegration integration : allIntegrations) {
			// Filters in memory after loading every integration, keeping those whose connector
			// type equals the argument.
			if (integration.getConnectorType().equals(connectorType)) {
				result.add(integration);
			}
		}
		return result;
	}

	@Override
	public LmsIntegration getHiddenIntegration() {
		LmsIntegration integration;
		try {
			// The hidden integration is the one whose institution GLC id is "default"; unlike
			// getIntegrationByGlcId, there is no branch here that turns a missing row into null.
			integration = LmsIntegrationDbLoader.Default.getInstance().getIntegrationByGlcId("default");
		} catch (PersistenceException e) {
			throw new IntegrationException("Unexpected exception", e);
		}
		return integration;
	}

	@Override
	public boolean isSystemIntegrated() throws PersistenceException {
		// Only a positive answer is ever stored in the cache, so while the system is not
		// integrated, every call reloads the full integration list.
		Boolean isIntegrated = LmsIntegrationCache.getInstance().isSystemIntegrated();
		if (isIntegrated != null) {
			return isIntegrated;
		}
		List<LmsIntegration> integrationList = LmsIntegrationDbLoader.Default.getInstance().getAllIntegrations();
		if (null == integrationList || integrationList.isEmpty()) {
			return false;
		}
		// hidden integration
		if ((integrationList.size() == 1) && integrationList.get(0).isHiddenIntegration()) {
			// Example: a list holding only the hidden integration gives false, while that list
			// plus one more integration gives true and caches it.
			return false;
		}
		LmsIntegrationCache.getInstance().setSystemIntegrated(Boolean.TRUE);
		return true;
	}

	@Override
	public LmsIntegration getIntegrationByIdWithoutDataSourceInfo(Id id) throws KeyNotFoundException,
			PersistenceException {
		// Skips the data-source read of getIntegrationById and lets loader exceptions reach the
		// caller instead of converting them.
		LmsIntegration integration = LmsIntegrationDbLoader.Default.getInstance().getIntegrationById(id);
		return integration;
	}

	@Override
	public LmsIntegration getIntegrationByTabId(Id tabId) throws KeyNotFoundException, PersistenceException {
		return LmsIntegrationDbLoader.Default.getInstance().getIntegrationByTabId(tabId);
	}

	@Override
	public void addIntegration(LmsIntegration integration) throws ValidationException {
		LogServiceFactory.getInstance().logDebug("Adding LMSIntegration: " + integration);

		try {
			LmsTabModuleManager tabModuleManager = getTabModuleManager();
			// create data source
			Id dataSourceId = DataSourceManagerFactory.getInstance().createDataSource(
					integration.getDataSourceBatchUid(), integration.getDataSourceDescription());
			// The data source comes first because its id is stored on the integration and its
			// batch uid is later added to the domain's user and course collections.
			integration.setDataSourceId(dataSourceId);
			// create role
			Id roleId = createPortalRole(integration.getRoleName());
			// The role id is needed by createTab below.
			integration.setRoleId(roleId);
			// create domain
			Domain domain = createDomain(integration);
			// create tab
			Tab tab = tabModuleManager.createTab(integration.getShortName(), roleId, domain);
			// The tab id is set before createIntegration so that the saved row carries it.
			integration.setTabId(tab.getId());
			// create integration
			IntegrationExtension integrationExtension = IntegrationUtils.getIntegrationExtensionForConnectorType(integration.getConnectorType());
			// The connector version is taken from the extension found for the integration's
			// connector type at creation time.
			integration.setConnectorVersion(integrationExtension.getConnectorVersion());
			// The row is saved only once the data source, role and tab exist; its new id is needed
			// for the content-system provider lookup below.
			Id integrationId = createIntegration(integration);
			// create standard modules
			tabModuleManager.createModules(integration, domain);
			// create admin modules
			tabModuleManager.createAdminModules(integration);

			// ready to go, tell content system
			ContentSystemProvider c = LmsProviderFactory.getContentSystemProvider(integrationId);
			// When no content-system provider exists for the integration, the availability update
			// is skipped.
			if (c != null) {
			  c.updateContentSystemAvailability(ContentSystemServiceExFactory.getInstance().isContentSystemEnabled());
			}
		}

		catch (ValidationException e) {
			// Validation failures from any step pass through unchanged instead of being wrapped.
			throw e;
		} catch (Exception e) {
			// A clash on institution_roles_ak1 is reported as a user-facing warning that the role
			// is not unique; every other failure is logged and wrapped in IntegrationException.
			if (ExceptionUtil.isSqlConstraintViolation(e, "institution_roles_ak1")) {
				BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("portal_admin");
				String message = bundle.getString("portal.admin.edit_lms_integration.error.role.not_unique");
				ValidationException ve = new ValidationException();
				ValidationWarning warning = new ValidationWarning(message);
				ve.addWarning(warning);
				throw ve;
			}

			LogServiceFactory.getInstance().logError("Unexpected exception", e);
			throw new IntegrationException(e);
		}
	}

	/*
	 * Create the domain if it does not exist. If it exists, then update its properties w/ what's in the Integration.
	 */
	private Domain createDomain(LmsIntegration integration) throws PersistenceException, ValidationException {
		DomainManager domainMgr = DomainManagerFactory.getInstance();
		// The domain is keyed by the institution GLC id used as its batch uid, so an existing
		// domain with that batch uid is reused and its name and description overwritten.
		Domain domain = domainMgr.getDomainByBatchUid(integration.getInstitutionGlcid());
		if (domain == null) {
			domain = new Domain();
		}
		domain.setBatchUid(integration.getInstitutionGlcid());
		domain.setName(integration.getShortName());
		domain.setDescription(integration.getLongName());
		TabCollection tabColl = domain.getTabCollection();
		// All four collections include members by criteria; tabs and modules turn on list
		// checking, while users and courses turn on data-source checking.
		tabColl.setIncludeObjects(DomainCollection.Include.ByCriteria);
		tabColl.setCheckList(true);
		ModuleCollection moduleColl = domain.getModuleCollection();
		moduleColl.setIncludeObjects(DomainCollection.Include.ByCriteria);
		moduleColl.setCheckList(true);
		UserCollection userColl = domain.getUserCollection();
		userColl.setIncludeObjects(DomainCollection.Include.ByCriteria);
		userColl.setCheckDataSource(true);
		CourseCollection courseColl = domain.getCourseCollection();
		courseColl.setIncludeObjects(DomainCollection.Include.ByCriteria);
		courseColl.setCheckDataSource(true);

		domainMgr.saveDomain(domain);

		// Save the datasource in the domain so that users and courses corresponding to the datasource are added to the domain.
		UserCollection userCollection = domain.getUserCollection();
		// The contains check stops a reused domain from getting the same data-source batch uid
		// twice.
		if (!userCollection.getDataSourceList().contains(integration.getDataSourceBatchUid())) {
			userCollection.addDataSource(integration.getDataSourceBatchUid());
		}
		CourseCollection courseCollection = domain.getCourseCollection();
		if (!courseCollection.getDataSourceList().contains(integration.getDataSourceBatchUid())) {
			courseCollection.addDataSource(integration.getDataSourceBatchUid());
		}

		return domain;
	}

	private Id createPortalRole(String roleName) throws ValidationException, PersistenceException {
		PortalRole role = new PortalRole();
		// The same string serves as both role id and role name, and the role is marked
		// non-removable.
		role.setRoleID(roleName);
		role.setRoleName(roleName);
		role.setIsRemovable(false);
		PortalRoleDbPersister.Default.getInstance().persist(role);
		return role.getId();
	}

	private Id createIntegration(LmsIntegration integration) throws ValidationException, PersistenceException {
		// The persister also caches the integration and turns its known unique-constraint
		// violations into ValidationException.
		LmsIntegrationDbPersister.Default.getInstance().persist(integration);
		return integration.getId();
	}

	@Override
	public void removeIntegration(Id integrationId, RemoveIntegrationUsers usersOption,
			RemoveIntegrationCourses coursesOption) {
		// Each call builds a fresh remover through getLmsIntegrationRemover and passes this
		// manager to it.
		this.getLmsIntegrationRemover().execute(this, integrationId, usersOption, coursesOption);
	}

	@Override
	public void editIntegration(LmsIntegration integration) throws ValidationException {
		LogServiceFactory.getInstance().logDebug("Editing LMSIntegration " + integration);
		try {
			boolean priorityChanged = false;
			// The stored copy is loaded without data-source info because only its
			// delegationPriority is compared.
			LmsIntegration oldIntegration = this.getIntegrationByIdWithoutDataSourceInfo(integration.getId());
			if (integration.getDelegationPriority() != oldIntegration.getDelegationPriority()) {
				priorityChanged = true;
			}

			if (priorityChanged) {
				// Users' data source and integration role are updated from the edited integration
				// before the new priority is saved.
				UserIntegrationManagerExFactory.getInstance().updateUserDataSourceAndIntegrationRole(integration);
			}

			// update integration

			// Do not change the data source

			LmsIntegrationDbPersister.Default.getInstance().persist(integration);

			// rename tab
			LmsTabModuleManager tabModuleManager = getTabModuleManager();
			// The tab is renamed to the short name on every edit, even when the name is unchanged.
			tabModuleManager.renameTab(integration.getTabId(), integration.getShortName());
			// edit the role
			if (null != integration.getRoleName()) {
				// A null role name leaves the role untouched; editPortalRole also skips the write
				// when the name has not changed.
				editPortalRole(integration.getRoleId(), integration.getRoleName());
			}
		} catch (PersistenceException e) {
			// This is the same role-uniqueness mapping as in addIntegration; any other persistence
			// failure becomes IntegrationException and skips the cache flush below.
			if (ExceptionUtil.isSqlConstraintViolation(e, "institution_roles_ak1")) {
				BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("portal_admin");
				String message = bundle.getString("portal.admin.edit_lms_integration.error.role.not_unique");
				ValidationException ve = new ValidationException();
				ValidationWarning warning = new ValidationWarning(message);
				ve.addWarning(warning);
				throw ve;
			}
			throw new IntegrationException(e);
		}

		// Runs only after a successful edit, clearing the integration cache and then each
		// connector's cache.
		flushIntegrationCache();
	}

	private void editPortalRole(Id roleId, String name) throws ValidationException, PersistenceException {
		PortalRole role = PortalRoleDbLoader.Default.getInstance().loadById(roleId);
		// Example: renaming a role called A to A does nothing, while renaming it to B sets both
		// its role id and name to B and saves it.
		if (!role.getRoleName().equals(name)) {
			LogServiceFactory.getInstance().logDebug("Renaming PortalRole " + role + " to " + name);
			role.setRoleID(name);
			role.setRoleName(name);
			PortalRoleDbPersister.Default.getInstance().persist(role);
		}
	}

	@Override
	public void flushIntegrationCache() {
		// The shared integration cache is cleared in full, not per entry, before any connector is
		// notified.
		LmsIntegrationCache.getInstance().flushAllIntegrations();
		// now tell each connector to flush cache
		for (IntegrationExtension connector : IntegrationUtils.getIntegrationConnectors()) {
			try {
				connector.flushConnectorCache();
			}
			// Catch exceptions here to ensure that any exceptions thrown by connectors do not prevent the
			// remaining connectors from being notified.
			catch (Exception e) {
				LogServiceFactory.getInstance().logError("Unexpected exception while flushing cache", e);
			}
		}
	}

	@Override
	public Collection<IntegrationEventListener> getEventListeners() {
		// The listeners are whatever extensions are registered under this extension point id.
		return ExtensionRegistryFactory.getInstance().getExtensions(
				"blackboard.platform.integration.integrationEventListener");
	}

	/**
	 * This is a protected factory method, so subclasses can substitute a different tab and module
	 * manager.
	 */
	protected LmsTabModuleManager getTabModuleManager() {
		return LmsTabModuleManagerFactory.getInstance();
	}

	/**
	 * Returns a new instance on each call, so no remover state carries over between removals.
	 */
	protected LmsIntegrationRemover getLmsIntegrationRemover() {
		return new LmsIntegrationRemover();
	}

	@Override
	public void setCourseRoleMappings(Id integrationId, List<LmsCourseRoleMapping> maps) throws PersistenceException {
		LmsCourseRoleMappingDAO dao = LmsCourseRoleMappingDAO.get();

		// Delete old maps for this integration
		dao.deleteByIntegrationId(integrationId);

		// Persist new ones
		for (LmsCourseRoleMapping map : maps) {
			// The mappings are replaced by deleting all of them and then inserting the new ones,
			// so an empty list removes every mapping for the integration. The loop does not
			// compare each mapping's own integration id with integrationId.
			dao.persist(map);
		}
	}
}
