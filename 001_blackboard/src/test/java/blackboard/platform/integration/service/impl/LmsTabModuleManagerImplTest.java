package blackboard.platform.integration.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import blackboard.data.course.Course;
import blackboard.data.course.CourseCourseManagerFactory;
import blackboard.data.navigation.Tab;
import blackboard.data.navigation.TabTabGroup;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.navigation.impl.TabDAO;
import blackboard.persist.user.UserDbLoader;
import blackboard.persist.user.UserDbPersister;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.integration.CourseLmsIntegration;
import blackboard.platform.integration.LmsIntegration;
import blackboard.platform.integration.UserLmsIntegration;
import blackboard.platform.integration.exchange.CourseContentPackageXO;
import blackboard.platform.integration.extension.AbstractIntegrationExtension;
import blackboard.platform.integration.extension.AbstractMigrationProvider;
import blackboard.platform.integration.extension.AbstractPortletProvider;
import blackboard.platform.integration.provider.IntegrationExtension;
import blackboard.platform.integration.provider.IntegrationProvider;
import blackboard.platform.integration.provider.PortletProvider.PortletType;
import blackboard.platform.integration.service.CourseIntegrationManagerExFactory;
import blackboard.platform.integration.service.CourseIntegrationManagerFactory;
import blackboard.platform.integration.service.IntegrationUtils;
import blackboard.platform.integration.service.LmsIntegrationDbLoader;
import blackboard.platform.integration.service.LmsIntegrationManagerEx;
import blackboard.platform.integration.service.LmsIntegrationManagerEx.RemoveIntegrationCourses;
import blackboard.platform.integration.service.LmsIntegrationManagerEx.RemoveIntegrationUsers;
import blackboard.platform.integration.service.LmsIntegrationManagerExFactory;
import blackboard.platform.integration.service.UserIntegrationManagerEx;
import blackboard.platform.integration.service.UserIntegrationManagerExFactory;
import blackboard.platform.integration.service.UserIntegrationManagerFactory;
import blackboard.platform.log.Log;
import blackboard.platform.navigation.tab.impl.TabGroupManagerImpl;
import blackboard.platform.security.DomainManagerFactory;
import blackboard.platform.module.CategorizedModuleBean;
import blackboard.portal.persist.ModuleAdminDbLoader;
import blackboard.portal.persist.ModuleDbLoader;
import blackboard.test.PlatformTestSupport;

import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

/**
 * An LMS integration added and edited through the platform's integration manager: its portal tab, shown to the
 * integration's role and in its domain, and the portlet modules its connector supports; integrations stored by the
 * administrator found again with their users and courses, and removed with them.
 */
public class LmsTabModuleManagerImplTest
{
  /**
   * A connector whose portlet provider supports the course list and announcements portlets, and whose migration
   * provider converts courses with an empty package.
   */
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
      return providerType == IntegrationProvider.ProviderType.Portlet ? "lmsPortlets"
             : providerType == IntegrationProvider.ProviderType.Migration ? "lmsMigration"
             : super.getProviderId(providerType);
    }
  }

  public static class Portlets extends AbstractPortletProvider
  {
    static List<PortletType> types = List.of(PortletType.CourseList, PortletType.Announcements);

    @Override
    public List<PortletType> getSupportedPortletTypes()
    {
      return types;
    }
  }

  public static class Migration extends AbstractMigrationProvider
  {
    @Override
    public boolean isPublisherCourse(CourseLmsIntegration courseIntegration)
    {
      return false;
    }

    @Override
    public CourseContentPackageXO convertCourse(CourseLmsIntegration courseIntegration)
    {
      return new CourseContentPackageXO(InputStream.nullInputStream(), "empty");
    }
  }

  public static class Importer implements CourseConversionWrapper.PackageImporter
  {
    @Override
    public void importPackage(Id courseId, InputStream in, String packageName, Object importOptions, Log auditLog)
    {
    }
  }

  @BeforeClass
  public static void startPlatform() throws Exception
  {
    PlatformTestSupport.start("bb_lmstabs");
    String xml = "<definition namespace=\"blackboard.platform.integration\">"
                 + "<extension id=\"lmsConnector\" point=\"" + IntegrationUtils.INTEGRATION_EXTENSION_POINT
                 + "\" class=\"" + Connector.class.getName() + "\"/>"
                 + "<extension id=\"lmsPortlets\" point=\"blackboard.platform.integration.portletProvider\" class=\""
                 + Portlets.class.getName() + "\"/><extension id=\"lmsMigration\" point=\""
                 + "blackboard.platform.integration.migrationProvider\" class=\"" + Migration.class.getName() + "\"/>"
                 + "<extension id=\"lmsImporter\" point=\"" + CourseConversionWrapper.EXTENSION_POINT + "\" class=\""
                 + Importer.class.getName() + "\"/></definition>";
    PlatformTestSupport.registerExtensions(xml);
  }

  @Rule
  public final TestRule context = PlatformTestSupport.emptyContext();

  @Test
  public void anAddedIntegrationHasItsTabForItsRoleAndItsPortletModules() throws Exception
  {
    User admin = PlatformTestSupport.storeUser("lmsAdmin", User.SystemRole.SYSTEM_ADMIN);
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
    assertEquals(List.of(tab.getId()), ids(tabs.loadAllAvailableByTabGroupIdAndRoleId(groups.get(0).getTabGroupId(),
                                                                                     integration.getRoleId())));
    Id domainId = DomainManagerFactory.getInstance().getDomainByBatchUid("lms-campus").getId();
    assertEquals(List.of(tab.getId()), ids(tabs.loadByDomainId(domainId)));

    // a user of the integration's role may add its two portlet modules
    User user = PlatformTestSupport.storeUser("lmsUser", User.SystemRole.DEFAULT);
    user.setPortalRoleId(integration.getRoleId());
    UserDbPersister.Default.getInstance().persist(user);
    List<CategorizedModuleBean> addable = ModuleDbLoader.Default.getInstance().loadAllAddableForUser(user.getId(), "|integration_id=");
    assertEquals(2, addable.size());
    assertTrue(addable.get(0).getModule().getPersistentTitle().endsWith("|integration_id=" + integration.getId().toExternalString()));
    assertEquals(2, ModuleAdminDbLoader.Default.getInstance().loadByUserId(admin.getId()).size());

    // the connector, registered anew, supports the calendar instead of the announcements
    Portlets.types = List.of(PortletType.CourseList, PortletType.Calendar);
    new LmsExtensionLifecycleListener().updateIntegration(integration);
    assertEquals(List.of("Calendar", "CourseList"),
                 ModuleDbLoader.Default.getInstance().loadAllAddableForUser(user.getId(), "|integration_id=").stream()
                     .map(bean -> bean.getModule().getExtRef()).sorted().toList());

    integration.setShortName("Campus LMS 2");
    manager.editIntegration(integration);
    assertEquals("Campus LMS 2", tabs.loadById(integration.getTabId()).getLabel());
    assertEquals("Campus LMS 2", new TabGroupManagerImpl().loadById(groups.get(0).getTabGroupId()).getLabel());
  }

  @Test
  public void storedIntegrationsAreFoundAgainWithTheirUsersAndCourses() throws Exception
  {
    asAdministrator();
    LmsIntegrationManagerEx manager = LmsIntegrationManagerExFactory.getInstance();
    LmsIntegration first = integration("find-1", 5);
    LmsIntegration second = integration("find-2", 6);
    manager.addIntegration(first);
    manager.addIntegration(second);
    assertTrue(manager.getAllIntegrations().stream().map(LmsIntegration::getId).toList()
                   .containsAll(List.of(first.getId(), second.getId())));
    LmsIntegrationDbLoader loader = LmsIntegrationDbLoader.Default.getInstance();
    manager.flushIntegrationCache();
    assertEquals(first.getId(), manager.getIntegrationByGlcId("find-1").getId());
    assertNull(manager.getIntegrationByGlcId("find-none"));
    manager.flushIntegrationCache();
    assertEquals(second.getId(), manager.getIntegrationByTabId(second.getTabId()).getId());
    manager.flushIntegrationCache();
    assertEquals(first.getId(), loader.getIntegrationByDelegationPriority(5).getId());
    manager.flushIntegrationCache();
    assertEquals(second.getId(), loader.getIntegrationByDataSourceId(second.getDataSourceId()).getId());

    // a user in both integrations belongs to the one of the lowest priority, until the other is given a lower one
    User both = PlatformTestSupport.storeUser("findBoth", User.SystemRole.DEFAULT);
    User only = PlatformTestSupport.storeUser("findOnly", User.SystemRole.DEFAULT);
    link(both, first, "b1");
    link(both, second, "b2");
    link(only, second, "o2");
    UserIntegrationManagerEx users = UserIntegrationManagerExFactory.getInstance();
    assertEquals("b1", users.getUserLmsIntegrationByUserId(first.getId(), both.getId()).getSourcedidId());
    assertEquals(only.getId(), users.getUserLmsIntegrationBySourcedid(second.getId(), "o2", "SRC").getUserId());
    assertEquals(List.of(second.getId()),
                 users.getIntegrationsByUsersSourcedId("SRC", "o2").stream().map(LmsIntegration::getId).toList());
    assertTrue(users.isUserOwnedByIntegration(only.getId()));
    assertEquals(first.getId(), users.getUsersHighestPriorityLmsIntegrationId(both.getId()));
    second.setDelegationPriority(4);
    manager.editIntegration(second);
    assertEquals(second.getId(), loader.getIntegrationByDelegationPriority(4).getId());
    assertEquals(second.getId(), users.getUsersHighestPriorityLmsIntegrationId(both.getId()));

    // a course of the first integration is the parent of a cross-listing
    Course parent = PlatformTestSupport.storeCourse("find-parent", "parent");
    linkCourse(parent, first);
    CourseCourseManagerFactory.getInstance().addChildToMaster(parent.getId(),
                                                              PlatformTestSupport.storeCourse("find-child", "child").getId());
    assertTrue(CourseIntegrationManagerExFactory.getInstance().hasAnyCrosslistedCourses(first.getId()));
    assertFalse(CourseIntegrationManagerExFactory.getInstance().hasAnyCrosslistedCourses(second.getId()));
  }

  @Test
  public void aRemovedIntegrationTakesItsLinksAndTheUsersItWasToDelete() throws Exception
  {
    asAdministrator();
    LmsIntegrationManagerEx manager = LmsIntegrationManagerExFactory.getInstance();
    for (RemoveIntegrationUsers usersOption : RemoveIntegrationUsers.values())
    {
      LmsIntegration integration = integration("gone-" + usersOption, 10 + usersOption.ordinal());
      manager.addIntegration(integration);
      User user = PlatformTestSupport.storeUser("gone" + usersOption, User.SystemRole.DEFAULT);
      link(user, integration, "g" + usersOption);
      linkCourse(PlatformTestSupport.storeCourse("gone-" + usersOption, "gone"), integration);
      manager.removeIntegration(integration.getId(), usersOption, RemoveIntegrationCourses.ConvertCourses);

      assertNull(manager.getIntegrationById(integration.getId()));
      assertNull(UserIntegrationManagerExFactory.getInstance().getUserLmsIntegrationByUserId(integration.getId(),
                                                                                             user.getId()));
      assertTrue(CourseLmsIntegrationDAO.get().loadByIntegrationId(integration.getId()).isEmpty());
      assertEquals(usersOption == RemoveIntegrationUsers.ConvertUsers, exists(user));
    }
  }

  @Test
  public void aUserWhoKeepsHisLinksIsNotReportedConverted() throws Exception
  {
    asAdministrator();
    LmsIntegration integration = integration("keep-links", 30);
    LmsIntegrationManagerExFactory.getInstance().addIntegration(integration);
    link(PlatformTestSupport.storeUser("keepLinks", User.SystemRole.DEFAULT), integration, "k1");
    Set<LmsUserConversionResult> results = UserIntegrationManagerExFactory.getInstance()
        .convertUsers(Set.of("keepLinks"), IntegrationUtils.getIntegrationLog(), false);
    assertFalse(results.iterator().next().isConverted());
  }

  private static void asAdministrator() throws Exception
  {
    User admin = UserDbLoader.Default.getInstance().loadByUserName("administrator");
    ContextManagerFactory.getInstance().releaseContext();
    ContextManagerFactory.getInstance().setContext(null, Id.UNSET_ID, admin.getId(), Id.UNSET_ID, Id.UNSET_ID);
  }

  private static LmsIntegration integration(String glcid, int priority)
  {
    LmsIntegration integration = new LmsIntegration();
    integration.setInstitutionGlcid(glcid);
    integration.setShortName(glcid);
    integration.setLongName(glcid + " system");
    integration.setConnectorType("LMS");
    integration.setRoleName(glcid.toUpperCase());
    integration.setDataSourceBatchUid(glcid.toUpperCase());
    integration.setDelegationPriority(priority);
    return integration;
  }

  private static void link(User user, LmsIntegration integration, String sourcedid)
  {
    UserLmsIntegration uli = new UserLmsIntegration();
    uli.setUserId(user.getId());
    uli.setLmsIntegrationId(integration.getId());
    uli.setSourcedidSource("SRC");
    uli.setSourcedidId(sourcedid);
    UserIntegrationManagerFactory.getInstance().saveUserIntegration(uli);
  }

  private static void linkCourse(Course course, LmsIntegration integration)
  {
    CourseLmsIntegration link = new CourseLmsIntegration();
    link.setCourseId(course.getId());
    link.setLmsIntegrationId(integration.getId());
    link.setSourcedidSource("SRC");
    link.setSourcedidId(course.getCourseId());
    CourseIntegrationManagerFactory.getInstance().saveCourseIntegration(link);
  }

  private static boolean exists(User user) throws Exception
  {
    try
    {
      UserDbLoader.Default.getInstance().loadById(user.getId());
      return true;
    }
    catch (KeyNotFoundException e)
    {
      return false;
    }
  }

  private static List<Id> ids(List<Tab> tabs)
  {
    return tabs.stream().map(Tab::getId).toList();
  }
}
