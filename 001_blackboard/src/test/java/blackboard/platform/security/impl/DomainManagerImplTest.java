package blackboard.platform.security.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import blackboard.data.user.User;
import blackboard.persist.user.UserDbPersister;
import blackboard.platform.security.Domain;
import blackboard.platform.security.DomainAdminView;
import blackboard.platform.security.DomainManager;
import blackboard.platform.security.DomainManagerFactory;
import blackboard.platform.security.SystemRole;
import blackboard.platform.security.persist.SystemRoleDbPersister;
import blackboard.test.PlatformTestSupport;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The domain administrators of an institutional hierarchy node, as NodeManagerImpl keeps them
 * through the started platform's DomainManager.
 */
public class DomainManagerImplTest
{
  @BeforeClass
  public static void startPlatform() throws Exception
  {
    PlatformTestSupport.start("bb_test_services");
  }

  @Test
  public void nodeAdministratorsAreAddedOnceListedAndRemoved() throws Exception
  {
    DomainManager mgr = DomainManagerFactory.getInstance();
    SystemRole role = new SystemRole();
    role.setIdentifier("NODE_ADMIN_T1");
    role.setName("node admin");
    SystemRoleDbPersister.Default.getInstance().persist(role);
    User user = new User();
    user.setUserName("domainadmin1");
    user.setPassword("secret");
    user.setGivenName("Dora");
    user.setFamilyName("Admin");
    UserDbPersister.Default.getInstance().persist(user);

    Domain domain = mgr.saveDomain("node one", "node-one-uid", "a node", "N");
    assertEquals(domain.getId(), mgr.getDomainByBatchUid("node-one-uid").getId());
    assertNull(mgr.getDomainByBatchUid("no-such-uid"));
    String domainId = domain.getId().toExternalString();

    String[] users = { "domainadmin1" };
    String[] roles = { "NODE_ADMIN_T1" };
    mgr.saveDomainAdminView(domainId, users, roles);
    mgr.saveDomainAdminView(domainId, users, roles);

    List<DomainAdminView> views = mgr.getDomainAdminViewList(domainId);
    assertEquals(1, views.size());
    assertEquals("domainadmin1", views.get(0).getAdminUser().getUserName());
    assertEquals(1, views.get(0).getSystemRoles().size());
    assertEquals("NODE_ADMIN_T1", views.get(0).getSystemRoles().get(0).getIdentifier());
    assertNotNull(mgr.getDomainAdminView("domainadmin1", domainId));
    assertEquals(1, mgr.getAdministeredDomainCount(user.getId()));
    assertEquals(1, mgr.getUserDomainAdmins(user.getId(), true).size());

    mgr.removeDomainAdmins(domainId, new String[] { user.getId().toExternalString() });
    assertEquals(0, mgr.getAdministeredDomainCount(user.getId()));
    assertNull(mgr.getDomainAdminView("domainadmin1", domainId));
  }
}
