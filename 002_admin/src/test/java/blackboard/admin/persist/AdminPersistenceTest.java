package blackboard.admin.persist;

import static org.junit.Assert.*;

import blackboard.admin.data.user.Person;
import blackboard.admin.persist.user.PersonLoader;
import blackboard.admin.persist.user.PersonPersister;
import blackboard.persist.KeyNotFoundException;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.test.PlatformTestSupport;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * In the started platform, admin objects are stored through the bound admin persisters and read
 * back through the admin loaders.
 */
public class AdminPersistenceTest
{
  @BeforeClass
  public static void start() throws Exception
  {
    PlatformTestSupport.start("bb_test_admin");
    // as a request would: the admin loaders and persisters read the thread's context
    ContextManagerFactory.getInstance().setContext(null, null, null, null, null);
  }

  private static Person person(String batchUid, String userName, String family)
  {
    Person p = new Person();
    p.setBatchUid(batchUid);
    p.setUserName(userName);
    p.setGivenName("Test");
    p.setFamilyName(family);
    p.setDataSourceBatchUid("SYSTEM");
    return p;
  }

  @Test
  public void personsStoredAndLoaded() throws Exception
  {
    PersonPersister persister = PersonPersister.Default.getInstance();
    persister.insert(person("ap1", "adminp1", "One"));
    persister.insert(person("ap2", "adminp2", "Two"));
    PersonLoader loader = PersonLoader.Default.getInstance();
    assertEquals("adminp2", loader.load("ap2").getUserName());
    assertEquals("One", loader.load("ap1").getFamilyName());
    try
    {
      loader.load("no-such-person");
      fail();
    }
    catch (KeyNotFoundException expected)
    {
    }
  }
}
