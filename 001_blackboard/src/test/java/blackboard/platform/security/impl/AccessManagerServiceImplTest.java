package blackboard.platform.security.impl;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.user.UserDbLoader;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.integration.service.impl.LmsIntegrationManagerWithEntitlements;
import blackboard.platform.security.AccessException;
import blackboard.platform.security.Entitlement;
import blackboard.platform.security.RoleEntitlement;
import blackboard.platform.security.SecurityUtil;
import blackboard.platform.security.persist.SystemRoleEntitlementDbPersister;
import blackboard.test.PlatformTestSupport;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Entitlement checks of the started platform's AccessManagerService, as SecurityUtil asks them.
 */
public class AccessManagerServiceImplTest
{
  @BeforeClass
  public static void startPlatform() throws Exception
  {
    PlatformTestSupport.start("bb_test_services");
  }

  @After
  public void releaseContext()
  {
    ContextManagerFactory.getInstance().releaseContext();
  }

  @Test
  public void theContextUserHoldsTheEntitlementsOfTheSystemRole() throws Exception
  {
    SystemRoleEntitlementDbPersister.Default.getInstance().persist(new RoleEntitlement("COURSE_CREATOR", "system.t1.VIEW"));
    User user = PlatformTestSupport.storeUser("entitled1", User.SystemRole.COURSE_CREATOR);
    ContextManagerFactory.getInstance().setContext(null, Id.UNSET_ID, user.getId(), Id.UNSET_ID, Id.UNSET_ID);

    assertTrue(SecurityUtil.userHasEntitlement("system.t1.VIEW"));
    assertFalse(SecurityUtil.userHasEntitlement("system.t1.MODIFY"));
    assertTrue(SecurityUtil.userHasAnyEntitlements(new String[] { "system.t1.MODIFY", "system.t1.VIEW" }));
    assertFalse(SecurityUtil.userHasAllEntitlements(new String[] { "system.t1.MODIFY", "system.t1.VIEW" }));
    assertTrue(SecurityUtil.userHasEntitlement(user.getId(), null, new Entitlement("system.t1.VIEW")));
  }

  @Test
  public void theAdministratorHoldsTheSystemEntitlementsAndAPlainUserDoesNot() throws Exception
  {
    User admin = UserDbLoader.Default.getInstance().loadByUserName("administrator");
    ContextManagerFactory.getInstance().setContext(null, Id.UNSET_ID, admin.getId(), Id.UNSET_ID, Id.UNSET_ID);
    SecurityUtil.checkEntitlement(LmsIntegrationManagerWithEntitlements.MODIFY_ENTITLEMENT);

    User plain = PlatformTestSupport.storeUser("plain1", User.SystemRole.NONE);
    ContextManagerFactory.getInstance().releaseContext();
    ContextManagerFactory.getInstance().setContext(null, Id.UNSET_ID, plain.getId(), Id.UNSET_ID, Id.UNSET_ID);
    try
    {
      SecurityUtil.checkEntitlement(LmsIntegrationManagerWithEntitlements.MODIFY_ENTITLEMENT);
      fail("a user without the entitlement was let through");
    }
    catch (AccessException e)
    {
      // refused
    }
  }
}
