package blackboard.platform.integration.service.impl;

import blackboard.data.ValidationException;
import blackboard.data.navigation.Tab;
import blackboard.data.navigation.TabGroup;
import blackboard.data.navigation.TabGroupInstRoles;
import blackboard.data.navigation.TabTabGroup;
import blackboard.data.role.PortalRole;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.navigation.impl.NavigationCache;
import blackboard.persist.navigation.impl.TabDAO;
import blackboard.persist.navigation.impl.TabGroupDAO;
import blackboard.persist.navigation.impl.TabGroupInstRolesDAO;
import blackboard.persist.navigation.impl.TabTabGroupDAO;
import blackboard.persist.role.PortalRoleDbLoader;
import blackboard.platform.integration.IntegrationException;
import blackboard.platform.integration.LmsIntegration;
import blackboard.platform.integration.provider.PortletProvider;
import blackboard.platform.integration.service.IntegrationUtils;
import blackboard.platform.integration.service.LmsProviderFactory;
import blackboard.platform.integration.service.LmsTabModuleManager;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.security.Domain;
import blackboard.platform.security.DomainManagerFactory;
import blackboard.platform.security.DomainTabColl;
import blackboard.portal.data.Module;
import blackboard.portal.data.ModuleAdmin;
import blackboard.portal.data.ModuleGroup;
import blackboard.portal.data.ModuleModuleGroup;
import blackboard.portal.persist.ModuleAdminDbLoader;
import blackboard.portal.persist.ModuleAdminDbPersister;
import blackboard.portal.persist.ModuleDbLoader;
import blackboard.portal.persist.ModuleDbPersister;
import blackboard.portal.persist.ModuleGroupDbLoader;
import blackboard.portal.persist.ModuleGroupDbPersister;
import blackboard.portal.persist.ModuleModuleGroupDbPersister;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The portal tab and modules of an LMS integration. The tab is a system tab in a tab group of its own that is
 * restricted to the integration's portal role, and it joins the tab collection of the integration's domain. The
 * modules are the portlets the connector's portlet provider supports, one per portlet type: each is titled
 * "&lt;key&gt;|integration_id=&lt;id&gt;" (so {@link Module#getTitle()} resolves it against the integration),
 * offered to the integration's role through the role's module group, and joins the domain's module collection.
 */
public class LmsTabModuleManagerImpl implements LmsTabModuleManager
{
  /** The marker {@link Module} reads an integration id from in a module title. */
  private static final String INTEGRATION_MARKER = "|integration_id=";

  /** Bundle key prefix of the title of an integration's portlet module; the portlet type's name follows. */
  private static final String MODULE_TITLE_PREFIX = "integration.portlet.";

  /**
   * The new tab and its group each take the current count as their position, which puts them after
   * the existing ones.
   */
  @Override
  public Tab createTab( String name, Id roleId, Domain domain ) throws PersistenceException, ValidationException
  {
    TabDAO tabDao = TabDAO.get();
    Tab tab = new Tab();
    tab.setLabel( name );
    tab.setScope( Tab.Scope.SYSTEM );
    tab.setType( Tab.Type.MODULE );
    tab.setRestrictToRoles( true );
    // The position equals the number of tabs already there, e.g. with 7 tabs the new one gets
    // position 7.
    tab.setPosition( tabDao.loadAll().size() );
    tabDao.persist( tab );

    // The tab is shown through a tab group restricted to the integration's role.
    TabGroupDAO groupDao = TabGroupDAO.get();
    TabGroup group = new TabGroup();
    group.setLabel( name );
    group.setRestrictToRoles( true );
    // The same rule as for the tab: with 3 groups the new one gets position 3.
    group.setPosition( groupDao.loadOrderedTabGroupsList().size() );
    groupDao.persist( group );
    TabTabGroup member = new TabTabGroup();
    member.setTabId( tab.getId() );
    member.setTabGroupId( group.getId() );
    TabTabGroupDAO.get().persist( member );
    TabGroupInstRoles role = new TabGroupInstRoles();
    role.setTabGroupId( group.getId() );
    role.setInstitutionRoleId( roleId );
    new TabGroupInstRolesDAO().persist( role );
    // Flushed so navigation sees the new group's role restriction at once.
    NavigationCache.getInstance().flushInstRolesByTabGroupId( group.getId() );

    DomainTabColl domainTab = new DomainTabColl();
    domainTab.setDomainId( domain.getId() );
    domainTab.setTabId( tab.getId() );
    new SimpleDAO<DomainTabColl>( DomainTabColl.class ).persist( domainTab );
    // Recalculated so the domain's tab collection includes the new tab.
    domain.getTabCollection().calculate();
    return tab;
  }

  @Override
  public void renameTab( Id tabId, String name ) throws PersistenceException, ValidationException
  {
    TabDAO tabDao = TabDAO.get();
    Tab tab = tabDao.loadById( tabId );
    String oldName = tab.getLabel();
    tab.setLabel( name );
    tabDao.persist( tab );
    // The tab group made for the tab carries its name too.
    TabGroupDAO groupDao = TabGroupDAO.get();
    for ( TabTabGroup member : TabTabGroupDAO.get().loadByTabId( tabId ) )
    {
      TabGroup group = groupDao.loadById( member.getTabGroupId() );
      // Only a group still carrying the tab's old label is relabelled; a group relabelled
      // separately keeps its label, and a null old label relabels none.
      if ( oldName != null && oldName.equals( group.getLabel() ) )
      {
        group.setLabel( name );
        groupDao.persist( group );
      }
    }
  }

  @Override
  public void createModules( LmsIntegration integration, Domain domain ) throws PersistenceException,
      ValidationException
  {
    for ( PortletProvider.PortletType type : getSupportedPortletTypes( integration ) )
    {
      createModule( integration, type, domain );
    }
    // Recalculated once, after all modules are added, so the domain collection includes them.
    domain.getModuleCollection().calculate();
  }

  /**
   * The context user (the administrator adding the integration) administers the integration's modules.
   */
  @Override
  public void createAdminModules( LmsIntegration integration ) throws PersistenceException, ValidationException
  {
    Id userId = IntegrationUtils.getCurrentUserId();
    // Without a valid context user, no module admins are made and this is not an error.
    if ( !Id.isValid( userId ) )
    {
      return;
    }
    for ( Module module : loadModules( integration ) )
    {
      try
      {
        // The lookup is the existence check; KeyNotFoundException means no record yet, so each
        // module and user pair gets at most one.
        ModuleAdminDbLoader.Default.getInstance().loadByModuleIdAndUserId( module.getId(), userId );
      }
      catch ( KeyNotFoundException e )
      {
        ModuleAdmin admin = new ModuleAdmin();
        admin.setModuleId( module.getId() );
        admin.setUserId( userId );
        ModuleAdminDbPersister.Default.getInstance().persist( admin );
      }
    }
  }

  /**
   * Creates the modules of portlet types the connector now supports and has no module for, and removes those
   * of portlet types it no longer supports.
   */
  @Override
  public void updateModules( LmsIntegration integration ) throws PersistenceException, ValidationException
  {
    // A mutable copy: each existing module removes its type, leaving only types that still have no
    // module.
    List<PortletProvider.PortletType> supported = new ArrayList<PortletProvider.PortletType>(
        getSupportedPortletTypes( integration ) );
    for ( Module module : loadModules( integration ) )
    {
      PortletProvider.PortletType type = getPortletType( module );
      // remove is false for a type no longer supported, for a second module of a type already
      // matched, and for a null type from an unknown extRef; all three delete the module.
      if ( !supported.remove( type ) )
      {
        // The group membership and domain rows go before the module itself, so no row is left
        // pointing at it.
        ModuleModuleGroupDbPersister.Default.getInstance().deleteByModuleId( module.getId() );
        JdbcQueryHelper.get( "delete from domain_module_coll where module_pk1 = ?" ).setParameters( module.getId() )
            .executeUpdate();
        JdbcQueryHelper.get( "delete from domain_module where module_pk1 = ?" ).setParameters( module.getId() )
            .executeUpdate();
        ModuleDbPersister.Default.getInstance().deleteById( module.getId() );
      }
    }
    // With nothing to create, the domain is not looked up and admin modules are not touched.
    if ( supported.isEmpty() )
    {
      return;
    }
    // Found by the integration's institution GLC id as batch uid; when there is none, new modules
    // get no domain row.
    Domain domain = DomainManagerFactory.getInstance().getDomainByBatchUid( integration.getInstitutionGlcid() );
    for ( PortletProvider.PortletType type : supported )
    {
      createModule( integration, type, domain );
    }
    if ( domain != null )
    {
      domain.getModuleCollection().calculate();
    }
    // Gives the context user admin records for the new modules; existing ones are left as they
    // are.
    createAdminModules( integration );
  }

  private void createModule( LmsIntegration integration, PortletProvider.PortletType type, Domain domain )
      throws PersistenceException, ValidationException
  {
    Module module = new Module();
    // With type name T the title is "integration.portlet.T|integration_id=" followed by the id's
    // external string; loadModules relies on the marker ending the title.
    module.setTitle( MODULE_TITLE_PREFIX + type.name() + INTEGRATION_MARKER + integration.getId().toExternalString() );
    // getPortletType reads this back with valueOf, so renaming a PortletType constant makes
    // updateModules delete existing modules of that type.
    module.setExtRef( type.name() );
    module.setEnabledInd( true );
    module.setUserAddableInd( true );
    ModuleDbPersister.Default.getInstance().persist( module );

    ModuleModuleGroup member = new ModuleModuleGroup();
    member.setModuleId( module.getId() );
    // The role's module group is created here when the role has none.
    member.setModuleGroupId( getRoleModuleGroup( integration.getRoleId() ).getId() );
    ModuleModuleGroupDbPersister.Default.getInstance().persist( member );

    // Without a domain, the module is still made and offered to the role, but joins no domain
    // collection.
    if ( domain != null )
    {
      JdbcQueryHelper.get( "insert into domain_module_coll (pk1, domain_pk1, module_pk1) "
                           + "values (nextval('domain_module_coll_seq'), ?, ?)" )
          .setParameters( domain.getId(), module.getId() ).executeUpdate();
    }
  }

  /** The module group of the portal role, made when the role has none yet. */
  private ModuleGroup getRoleModuleGroup( Id roleId ) throws PersistenceException, ValidationException
  {
    try
    {
      return ModuleGroupDbLoader.Default.getInstance().loadByPortalRoleId( roleId );
    }
    catch ( KeyNotFoundException e )
    {
      // A new group takes the role's name as its title.
      PortalRole role = PortalRoleDbLoader.Default.getInstance().loadById( roleId );
      ModuleGroup group = new ModuleGroup();
      group.setTitle( role.getRoleName() );
      group.setModuleGroupType( ModuleGroup.Type.INST_ROLE );
      group.setPortalRoleId( roleId );
      ModuleGroupDbPersister.Default.getInstance().persist( group );
      return group;
    }
  }

  /**
   * @return the portlet types of the connector's portlet provider; none for a connector without one (a
   *         connector that names no portlet provider is refused by the provider factory, as for support)
   */
  private List<PortletProvider.PortletType> getSupportedPortletTypes( LmsIntegration integration )
  {
    PortletProvider provider;
    try
    {
      provider = LmsProviderFactory.getPortletProvider( integration.getId() );
    }
    catch ( IntegrationException e )
    {
      // A connector without a portlet provider gets no modules rather than failing creation or
      // update.
      LogServiceFactory.getInstance().logInfo( "Connector has no portlet provider - no portlet modules.", e );
      return Collections.emptyList();
    }
    // A null provider is treated the same as none.
    if ( provider == null )
    {
      return Collections.emptyList();
    }
    return provider.getSupportedPortletTypes();
  }

  /** @return the modules whose title marks them as the integration's */
  private List<Module> loadModules( LmsIntegration integration ) throws PersistenceException
  {
    String marker = INTEGRATION_MARKER + integration.getId().toExternalString();
    List<Module> modules = new ArrayList<Module>();
    // right(title, n) compares the last n characters with the whole marker, e.g. a 20-character
    // marker against the title's last 20; since the marker starts with "|" and includes "=", an id
    // never matches a longer id that merely ends with it. Ordered by pk1 so the order is stable
    // between calls.
    for ( Id id : JdbcQueryHelper.get( "select pk1 from module where right(title, ?) = ? order by pk1" )
        .setParameters( marker.length(), marker ).getAllIds( Module.DATA_TYPE ) )
    {
      modules.add( ModuleDbLoader.Default.getInstance().loadById( id ) );
    }
    return modules;
  }

  private static PortletProvider.PortletType getPortletType( Module module )
  {
    try
    {
      return PortletProvider.PortletType.valueOf( module.getExtRef() );
    }
    catch ( IllegalArgumentException e )
    {
      // An extRef that names no PortletType gives null, which updateModules treats as unsupported.
      return null;
    }
  }
}
