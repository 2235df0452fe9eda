package blackboard.platform.session.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import blackboard.data.registry.UserRegistryUtil;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.session.ScopeNotSupportedException;
import blackboard.platform.session.UserDataService;
import blackboard.platform.session.UserDataServiceFactory;
import blackboard.test.PlatformTestSupport;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Per-user values as the welcome overlay and the "my places" menu keep them through the started
 * platform's UserDataService.
 */
public class UserDataServiceImplTest
{
  /**
   * The platform is started once for the whole class, so the users and values stored by each test
   * stay in the same database.
   */
  @BeforeClass
  public static void startPlatform() throws Exception
  {
    PlatformTestSupport.start("bb_test_services");
  }

  @After
  public void releaseContext()
  {
    // Each test sets its own context, so releasing it keeps one test's user from carrying into the
    // next.
    ContextManagerFactory.getInstance().releaseContext();
  }

  @Test
  public void permanentValuesLiveInTheUsersRegistry() throws Exception
  {
    User user = PlatformTestSupport.storeUser("userdata1", User.SystemRole.DEFAULT);
    // Only the user id is set and there is no session, which is enough for the permanent scope.
    ContextManagerFactory.getInstance().setContext(null, Id.UNSET_ID, user.getId(), Id.UNSET_ID, Id.UNSET_ID);

    UserDataService service = UserDataServiceFactory.getInstance();
    service.setString("viewedOverlayProviders", "a,b", UserDataService.Scope.PERMANENT);
    assertEquals("a,b", UserRegistryUtil.getString(user.getId(), "viewedOverlayProviders", null));
    service.setLong("tab", 42L, UserDataService.Scope.PERMANENT);
    assertEquals(42L, service.getLong("tab", UserDataService.Scope.PERMANENT, -1L));

    service.removeValue("tab", UserDataService.Scope.PERMANENT);
    // Once the value is removed, getLong returns the default it was given, here -1.
    assertEquals(-1L, service.getLong("tab", UserDataService.Scope.PERMANENT, -1L));
  }

  @Test
  public void withoutUserOrSessionTheScopeIsNotSupported() throws Exception
  {
    // With every id unset and no session, every scope must fail; none may store the value
    // silently.
    ContextManagerFactory.getInstance().setContext(null, Id.UNSET_ID, Id.UNSET_ID, Id.UNSET_ID, Id.UNSET_ID);
    UserDataService service = UserDataServiceFactory.getInstance();
    for (UserDataService.Scope scope : UserDataService.Scope.values())
    {
      try
      {
        service.setString("viewedOverlayProviders", "a", scope);
        fail("no user and no session in the context: " + scope);
      }
      catch (ScopeNotSupportedException e)
      {
        // the callers skip the value
      }
    }
  }
}
