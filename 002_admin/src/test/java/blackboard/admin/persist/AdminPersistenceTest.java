package blackboard.admin.persist;

import static org.junit.Assert.*;

import blackboard.admin.data.course.CourseSite;
import blackboard.admin.data.course.Enrollment;
import blackboard.admin.data.user.ObserverAssociation;
import blackboard.admin.data.user.Person;
import blackboard.admin.persist.course.CourseSiteLoader;
import blackboard.admin.persist.course.CourseSitePersister;
import blackboard.admin.persist.course.EnrollmentLoader;
import blackboard.admin.persist.course.EnrollmentPersister;
import blackboard.admin.persist.course.impl.mapping.AdminCourseInsertDbMap;
import blackboard.admin.persist.impl.AdminInsertProcedureQuery;
import blackboard.admin.persist.user.PersonLoader;
import blackboard.admin.persist.user.PersonPersister;
import blackboard.admin.persist.user.impl.ObserverAssociationXmlPersisterImpl;
import blackboard.admin.snapshot.authority.Authority;
import blackboard.admin.snapshot.authority.RuntimeAuthority;
import blackboard.admin.snapshot.config.ConfigurationManager;
import blackboard.admin.snapshot.util.ConversionUtility;
import blackboard.data.ValidationException;
import blackboard.data.course.CourseMembership;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.test.PlatformTestSupport;
import blackboard.util.ObjectSerializer;

import java.io.InvalidClassException;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;

/**
 * In the started platform, admin objects are stored through the bound admin persisters and read
 * back through the admin loaders (tables of users, courses and memberships from the platform's
 * schema scripts, data sources, classifications and the insert procedures from 30_admin.sql).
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
  public void personsAndCourseWithMembership() throws Exception
  {
    PersonPersister.Default.getInstance().insert(person("ap2", "adminp2", "Two"));
    // a classification for the course (the course loader joins it); none of the admin persisters keeps them
    PlatformTestSupport.sql("INSERT INTO classifications (pk1, batch_uid, title) VALUES (nextval('classifications_seq'), 'cl1', 'Classification')");

    CourseSite course = new CourseSite();
    course.setBatchUid("ac1");
    course.setCourseId("ADMIN-101");
    course.setTitle("Admin course");
    course.setClassificationBatchUid("cl1");
    course.setDataSourceBatchUid("SYSTEM");
    // the course persister's insert, behind its licence check (no licence ships): its next steps
    course.validate();
    AdminProceduresTest.behindLicence(CourseSitePersister.Default.getInstance(),
                                      new AdminInsertProcedureQuery(AdminCourseInsertDbMap.MAP, course));

    Enrollment enrollment = new Enrollment();
    enrollment.setCourseSiteBatchUid("ac1");
    enrollment.setPersonBatchUid("ap2");
    enrollment.setRole(CourseMembership.Role.STUDENT);
    enrollment.setDataSourceBatchUid("SYSTEM");
    EnrollmentPersister.Default.getInstance().insert(enrollment);

    PersonLoader personLoader = PersonLoader.Default.getInstance();
    assertEquals("Two", personLoader.load("ap2").getFamilyName());
    assertEquals("cl1", CourseSiteLoader.Default.getInstance().load("ac1").getClassificationBatchUid());
    assertEquals(CourseMembership.Role.STUDENT, EnrollmentLoader.Default.getInstance().load("ac1", "ap2").getRole());
    try
    {
      personLoader.load("no-such-person");
      fail("a missing batch uid was loaded");
    }
    catch (KeyNotFoundException expected)
    {
      // the loader's own not-found answer
    }
  }

  @Test
  public void snapshotRefusedOnPostgreSQL() throws Exception
  {
    try
    {
      new RuntimeAuthority(new Properties(), new StringReader(""), Authority.Operation.MANUAL);
      fail("snapshot authority built on PostgreSQL");
    }
    catch (IllegalStateException expected)
    {
      assertEquals("Snapshot is not supported on PostgreSQL.", expected.getMessage());
    }
  }

  /**
   * Refused feed values are reported with the texts of the platform's "snapshot" bundle: a bad
   * value by the parsers' per-line conversion (its ValidationException is what the parser's own
   * check logs and skips), a person without its key field by the person's own check when stored.
   */
  @Test
  public void refusedFeedValuesReportedWithSnapshotMessages() throws Exception
  {
    try
    {
      new ConversionUtility(ConfigurationManager.getInstance(new Properties())).stringToGender("Q");
      fail("an unknown gender was converted");
    }
    catch (ValidationException expected)
    {
      assertTrue(expected.getMessage(), expected.getMessage().startsWith("Invalid value for field Gender: the value does not meet"));
    }
    try
    {
      PersonPersister.Default.getInstance().insert(person("", "nokey", "Key"));
      fail("a person without batch uid was stored");
    }
    catch (ValidationException expected)
    {
      assertTrue(expected.getMessage(), expected.getMessage().contains("Invalid value for field BatchUid"));
    }
  }

  /** The server side of a remote session save, by its package: what it throws for these settings, or null. */
  private static Throwable remoteSave(String utility, String settings) throws Exception
  {
    Class<?> c = Class.forName("blackboard.admin.persist." + utility + ".ServerUtility");
    try
    {
      if (utility.endsWith("coursestandardsubdocument"))
        c.getMethod("save", String.class, String.class).invoke(null, "", settings);
      else
        c.getMethod("save", String.class, String.class, String.class).invoke(null, "", "s1", settings);
      return null;
    }
    catch (InvocationTargetException e)
    {
      return e.getCause();
    }
  }

  /**
   * Each remote session save reads its settings argument as the Properties the client sends and
   * builds no other object from it: a serialized list is refused as it is read, real settings reach
   * the snapshot authority (which refuses PostgreSQL).
   */
  @Test
  public void remoteSaveReadsOnlyItsSettings() throws Exception
  {
    Properties settings = new Properties();
    settings.setProperty("data.delimeter", "|");
    String props = ObjectSerializer.serializeObject(settings);
    String list = ObjectSerializer.serializeObject(new ArrayList<String>());
    for (String utility : new String[] { "category.impl.soap.admincategory", "category.impl.soap.categorymembership",
                                         "user.impl.soap", "user.impl.soap.observer", "role.impl.soap.portalrolemembership",
                                         "course.impl.soap.admincoursecourse", "course.impl.soap.membership",
                                         "course.impl.soap.admincourse", "course.impl.soap.coursestandardsubdocument" })
    {
      Throwable refused = remoteSave(utility, list);
      assertTrue(utility + ": " + refused, refused instanceof PersistenceException && refused.getCause() instanceof InvalidClassException);
      Throwable read = remoteSave(utility, props);
      assertTrue(utility + ": " + read, read instanceof PersistenceException && read.getCause() instanceof IllegalStateException);
    }
  }

  /** An exported observer association keeps the user's id under x_user_id, where the XML feed reads it, apart from the observer's id. */
  @Test
  public void observerXmlKeepsUserIdApartFromObserverId() throws Exception
  {
    ObserverAssociation oa = new ObserverAssociation();
    oa.setObserverId(Id.generateId(Person.DATA_TYPE, "_1_1"));
    oa.setUsersId(Id.generateId(Person.DATA_TYPE, "_2_1"));
    Element e = new ObserverAssociationXmlPersisterImpl().persist(oa, DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument());
    assertEquals("_2_1", e.getElementsByTagName("x_user_id").item(0).getTextContent());
    assertEquals(1, e.getElementsByTagName("x_bb_observer_id").getLength());
    assertEquals("_1_1", e.getElementsByTagName("x_bb_observer_id").item(0).getTextContent());
  }
}
