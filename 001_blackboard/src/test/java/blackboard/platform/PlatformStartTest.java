package blackboard.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import blackboard.data.user.User;
import blackboard.persist.user.UserDbLoader;
import blackboard.persist.user.UserDbPersister;
import blackboard.test.PlatformTestSupport;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The platform started on its home and a database of its own: a user stored through the user
 * persister is read back through the user loader.
 */
public class PlatformStartTest
{
  @BeforeClass
  public static void startPlatform() throws Exception
  {
    PlatformTestSupport.start("bb_test_start");
  }

  @Test
  public void storedUserIsReadBack() throws Exception
  {
    assertEquals(BbServiceManager.State.RUNNING, BbServiceManager.getState());

    User user = new User();
    user.setUserName("jdoe");
    user.setGivenName("Jane");
    user.setFamilyName("Doe");
    user.setEmailAddress("jdoe@localhost");
    UserDbPersister.Default.getInstance().persist(user);
    assertTrue(user.getId().isSet());

    User loaded = UserDbLoader.Default.getInstance().loadByUserName("jdoe");
    assertEquals(user.getId(), loaded.getId());
    assertEquals("Jane", loaded.getGivenName());
    assertEquals("Doe", loaded.getFamilyName());
    assertEquals("jdoe@localhost", loaded.getEmailAddress());
  }
}
