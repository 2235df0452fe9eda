package blackboard.platform.integration.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import blackboard.data.navigation.Tab;
import blackboard.data.navigation.TabTabGroup;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.navigation.impl.TabDAO;
import blackboard.persist.user.UserDbPersister;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.integration.LmsIntegration;
import blackboard.platform.integration.extension.AbstractIntegrationExtension;
import blackboard.platform.integration.extension.AbstractPortletProvider;
import blackboard.platform.integration.provider.IntegrationExtension;
import blackboard.platform.integration.provider.IntegrationProvider;
import blackboard.platform.integration.provider.PortletProvider.PortletType;
import blackboard.platform.integration.service.IntegrationUtils;
import blackboard.platform.navigation.tab.impl.TabGroupManagerImpl;
import blackboard.platform.security.DomainManagerFactory;
import blackboard.platform.module.CategorizedModuleBean;
import blackboard.portal.persist.ModuleAdminDbLoader;
import blackboard.portal.persist.ModuleDbLoader;
import blackboard.test.PlatformTestSupport;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

/**
 * An LMS integration added and edited through the platform's integration manager: its portal tab, shown to the
 * integration's role and in its domain, and the portlet modules its connector supports.
 */
public class LmsTabModuleManagerImplTest
{
  /** A connector whose portlet provider supports the course list and announcements portlets. */
  public static class Connector extends AbstractIntegrationExtension
  {
    @Override
    public Set<String> getConnectorTypes()
    {
      return Collections.singleton("LMS");
    }

    @Override
    public IntegrationExtension.Version getVersion()
    {
      return IntegrationExtension.Version.Version1;
    }

    @Override
    public String getProviderId(IntegrationProvider.ProviderType providerType)
    {
      // The "lmsPortlets" id must match the portlet provider extension id registered in
      // startPlatform, or the connector has no portlets. Other provider types fall back to the
      // base class.
      return providerType == IntegrationProvider.ProviderType.Portlet ? "lmsPortlets" : super.getProviderId(providerType);
    }
  }

  public static class Portlets extends AbstractPortletProvider
  {
    /**
     * Static and not final so the test can swap the supported types later. The platform creates
     * the provider from its class name, so it reads this shared field rather than a value set on
     * an instance.
     */
    static List<PortletType> types = List.of(PortletType.CourseList, PortletType.Announcements);

    @Override
    public List<PortletType> getSupportedPortletTypes()
    {
      return types;
    }
  }

  @BeforeClass
  public static void startPlatform() throws Exception
  {
    PlatformTestSupport.start("bb_lmstabs");
    // This wires the connector and the portlet provider by extension id. The point, the ids and
    // the class names must all agree with Connector and Portlets.
    String xml = "<definition namespace=\"blackboard.platform.integration\">"
                 + "<extension id=\"lmsConnector\" point=\"" + IntegrationUtils.INTEGRATION_EXTENSION_POINT
                 + "\" class=\"" + Connector.class.getName() + "\"/>"
                 + "<extension id=\"lmsPortlets\" point=\"blackboard.platform.integration.portletProvider\" class=\""
                 + Portlets.class.getName() + "\"/></definition>";
    PlatformTestSupport.registerExtensions(xml);
  }

  @Rule
  public final TestRule context = PlatformTestSupport.emptyContext();

  @Test
  public void anAddedIntegrationHasItsTabForItsRoleAndItsPortletModules() throws Exception
  {
    User admin = PlatformTestSupport.storeUser("lmsAdmin", User.SystemRole.SYSTEM_ADMIN);
    // Replaces the rule's empty context, so the integration is added with the system admin as the
    // context user.
    ContextManagerFactory.getInstance().releaseContext();
    ContextManagerFactory.getInstance().setContext(null, Id.UNSET_ID, admin.getId(), Id.UNSET_ID, Id.UNSET_ID);
    LmsIntegration integration = new LmsIntegration();
    integration.setInstitutionGlcid("lms-campus");
    integration.setShortName("Campus LMS");
    integration.setLongName("The campus learning system");
    integration.setConnectorType("LMS");
    integration.setRoleName("CAMPUS_LMS");
    integration.setDataSourceBatchUid("LMS_DS");
    integration.setDataSourceDescription("Campus LMS users");
    LmsIntegrationManagerImpl manager = new LmsIntegrationManagerImpl();
    manager.addIntegration(integration);

    TabDAO tabs = TabDAO.get();
    Tab tab = tabs.loadById(integration.getTabId());
    assertEquals("Campus LMS", tab.getLabel());
    List<TabTabGroup> groups = new TabGroupManagerImpl().loadTabTabGroupsByTabId(tab.getId());
    assertEquals(1, groups.size());
    // The integration's role sees exactly this one tab in the tab's only group.
    assertEquals(List.of(tab.getId()), ids(tabs.loadAllAvailableByTabGroupIdAndRoleId(groups.get(0).getTabGroupId(),
                                                                                     integration.getRoleId())));
    Id domainId = DomainManagerFactory.getInstance().getDomainByBatchUid("lms-campus").getId();
    // The tab is also tied to the domain created for the institution GLCID "lms-campus".
    assertEquals(List.of(tab.getId()), ids(tabs.loadByDomainId(domainId)));

    // a user of the integration's role may add its two portlet modules
    User user = PlatformTestSupport.storeUser("lmsUser", User.SystemRole.DEFAULT);
    user.setPortalRoleId(integration.getRoleId());
    UserDbPersister.Default.getInstance().persist(user);
    // "|integration_id=" narrows the modules to integration portlets; one addable module is
    // expected for each supported portlet type.
    List<CategorizedModuleBean> addable = ModuleDbLoader.Default.getInstance().loadAllAddableForUser(user.getId(), "|integration_id=");
    assertEquals(2, addable.size());
    // The persistent title ends with the marker plus the integration's external id, which ties the
    // module to this integration.
    assertTrue(addable.get(0).getModule().getPersistentTitle().endsWith("|integration_id=" + integration.getId().toExternalString()));
    // The admin holds two module admin rows, as many as the modules.
    assertEquals(2, ModuleAdminDbLoader.Default.getInstance().loadByUserId(admin.getId()).size());

    // the connector, registered anew, supports the calendar instead of the announcements
    Portlets.types = List.of(PortletType.CourseList, PortletType.Calendar);
    // After the update, Announcements is replaced by Calendar and CourseList stays. The ext refs
    // are sorted so the check does not depend on load order.
    new LmsExtensionLifecycleListener().updateIntegration(integration);
    assertEquals(List.of("Calendar", "CourseList"),
                 ModuleDbLoader.Default.getInstance().loadAllAddableForUser(user.getId(), "|integration_id=").stream()
                     .map(bean -> bean.getModule().getExtRef()).sorted().toList());

    integration.setShortName("Campus LMS 2");
    manager.editIntegration(integration);
    // Editing the short name relabels both the tab and its tab group.
    assertEquals("Campus LMS 2", tabs.loadById(integration.getTabId()).getLabel());
    assertEquals("Campus LMS 2", new TabGroupManagerImpl().loadById(groups.get(0).getTabGroupId()).getLabel());
  }

  private static List<Id> ids(List<Tab> tabs)
  {
    return tabs.stream().map(Tab::getId).toList();
  }
}
