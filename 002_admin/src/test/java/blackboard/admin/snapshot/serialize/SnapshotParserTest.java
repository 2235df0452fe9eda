package blackboard.admin.snapshot.serialize;

import static org.junit.Assert.*;

import blackboard.admin.data.course.Membership;
import blackboard.admin.data.user.ObserverAssociation;
import blackboard.admin.data.user.Person;
import blackboard.admin.snapshot.authority.Authority;
import blackboard.admin.snapshot.authority.RuntimeAuthority;
import blackboard.admin.snapshot.serialize.user.PersonDelimitedParser;
import blackboard.admin.snapshot.util.TimeFormat;
import blackboard.data.ValidationException;

import com.sun.org.apache.xerces.internal.parsers.SAXParser;

import java.io.StringReader;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Properties;

import org.junit.Test;
import org.xml.sax.InputSource;

/**
 * The snapshot parsers turn feeds into admin objects, with no platform database configured. Each
 * parser's run begins with the API licence check, which stays in force: these tests start behind
 * it, at the steps its run takes after the check.
 */
public class SnapshotParserTest
{
  /**
   * Settings every parser under test reads: "|" splits data fields, "*" splits error fields, and
   * "Y" turns on header validation.
   */
  private static Properties settings()
  {
    Properties p = new Properties();
    p.setProperty("data.delimeter", "|");
    p.setProperty("error.delimeter", "*");
    p.setProperty("header.validation", "Y");
    p.setProperty("snapshot.batch.size", "500");
    return p;
  }

  /**
   * Calls a method whatever its access. The search climbs from the target's class through its
   * superclasses, because getDeclaredMethod finds only methods declared on that exact class.
   * Anything the method throws arrives wrapped in InvocationTargetException.
   */
  private static Object step(Object target, String name, Class<?>[] types, Object... args) throws Exception
  {
    for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass())
    {
      try
      {
        Method m = c.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(target, args);
      }
      catch (NoSuchMethodException e)
      {
        // declared further up
      }
    }
    // Reached only when no class in the chain declares the method with these parameter types.
    throw new NoSuchMethodException(name);
  }

  /** A run through execute() stops at the licence check: no licence ships, nothing is queued. */
  @Test
  public void runStopsAtLicenceCheck() throws Exception
  {
    RuntimeAuthority ra = new RuntimeAuthority(settings(), new StringReader("external_person_key\np1\n"),
                                               new PersonDelimitedParser(), Authority.Operation.MANUAL);
    try
    {
      ra.execute();
      fail("parsed without a licence");
    }
    catch (RuntimeException expected)
    {
      // The failed run leaves nothing queued.
      assertTrue(ra.getObjectList().isEmpty());
    }
  }

  /** Behind the check: the header maps the columns, each line becomes a Person. */
  @Test
  public void delimitedFeedOfTwoPersons() throws Exception
  {
    String[] feed = { "external_person_key|user_id|firstname|lastname|email|gender",
                      "p1|jdoe|John|Doe|jdoe@example.org|M",
                      "p2|asmith|Ann|Smith|asmith@example.org|F" };
    // The authority's own reader is empty; the feed lines are handed to the parser directly below.
    RuntimeAuthority ra = new RuntimeAuthority(settings(), new StringReader(""), new PersonDelimitedParser(),
                                               Authority.Operation.MANUAL);
    Parser parser = new PersonDelimitedParser();
    parser.init(ra, new StringReader(""));
    // These steps run in the order execute() takes them after the licence check. Mappings and mask
    // are set up before the header is validated.
    step(parser, "parameterMappingInitialization", new Class<?>[0]);
    step(parser, "controlMaskInitialization", new Class<?>[0]);
    // Validation gets the header lowercased; reviewDynamicHeader below gets it as written.
    assertTrue((Boolean) step(parser, "validateHeaderForRequiredFields", new Class<?>[] { String.class }, feed[0].toLowerCase()));
    step(parser, "reviewDynamicHeader", new Class<?>[] { String.class }, feed[0]);
    for (int i = 1; i < feed.length; i++)
    {
      try
      {
        parser.queue(parser.unmarshallObject(feed[i]));
      }
      catch (ValidationException e)
      {
        // A row that fails validation is logged against its line and not queued. Both rows here
        // are valid, so two objects remain.
        ra.getLogger().logError(feed[i], e);
      }
    }
    List<?> objects = ra.getObjectList();
    assertEquals(2, objects.size());
    // Objects keep feed order: index 1 is the second row, p2.
    Person p = (Person) objects.get(1);
    assertEquals("p2", p.getBatchUid());
    assertEquals("asmith@example.org", p.getEmailAddress());
  }

  /** Behind the check: the SAX parse with the XML parser as handler turns a person element into a Person. */
  @Test
  public void xmlFeedOfOnePerson() throws Exception
  {
    String feed = "<enterprise><person recstatus=\"1\"><sourcedid><source>hr</source><id>p9</id></sourcedid>"
                  + "<userid>kbell</userid><name><fn>Kim Bell</fn><n><family>Bell</family><given>Kim</given></n></name>"
                  + "<email>kbell@example.org</email></person></enterprise>";
    // This authority takes no parser; XmlParser acts as the SAX content handler instead.
    RuntimeAuthority ra = new RuntimeAuthority(settings(), new StringReader(""), Authority.Operation.MANUAL);
    XmlParser parser = new XmlParser();
    parser.init(ra, new StringReader(""));
    SAXParser sax = new SAXParser();
    sax.setContentHandler(parser);
    sax.parse(new InputSource(new StringReader(feed)));
    // commit() ends the run before the queued objects are checked.
    ra.commit();
    List<?> objects = ra.getObjectList();
    assertEquals(1, objects.size());
    Person p = (Person) objects.get(0);
    // The batch uid is the sourcedid id alone; the source is not part of it.
    assertEquals("p9", p.getBatchUid());
    assertEquals("kbell", p.getUserName());
    assertEquals("Bell", p.getFamilyName());
    assertEquals("kbell@example.org", p.getEmailAddress());
  }

  /** Behind the check: a member's enrollment and last access dates each land in their own field. */
  @Test
  public void xmlMemberWithEnrollmentAndLastAccessDates() throws Exception
  {
    String feed = "<enterprise><membership><sourcedid><source>sis</source><id>c1</id></sourcedid>"
                  + "<member><sourcedid><source>sis</source><id>p1</id></sourcedid><idtype>1</idtype>"
                  + "<extension><x_bb_enrollment_date>2020-01-15</x_bb_enrollment_date>"
                  + "<x_bb_last_access_date>2020-03-20</x_bb_last_access_date></extension></member></membership></enterprise>";
    RuntimeAuthority ra = new RuntimeAuthority(settings(), new StringReader(""), Authority.Operation.MANUAL);
    XmlParser parser = new XmlParser();
    parser.init(ra, new StringReader(""));
    SAXParser sax = new SAXParser();
    sax.setContentHandler(parser);
    sax.parse(new InputSource(new StringReader(feed)));
    ra.commit();
    Membership m = (Membership) ra.getObjectList().get(0);
    // Each date round-trips through TimeFormat in the yyyy-MM-dd form it was fed in.
    assertEquals("2020-01-15", TimeFormat.calendarToString(m.getEnrollmentDate()));
    assertEquals("2020-03-20", TimeFormat.calendarToString(m.getLastAccessDate()));
  }

  /** Behind the check: a row status listed in the controlled fields is read but not marked for storing. */
  @Test
  public void xmlObserverRowStatusControlled() throws Exception
  {
    String feed = "<enterprise><observer_membership><sourcedid><id>o1</id></sourcedid><observer_user><sourcedid><id>u1</id></sourcedid>"
                  + "<extension><x_bb_row_status>2</x_bb_row_status></extension></observer_user></observer_membership></enterprise>";
    Properties settings = settings();
    // The controlled field is named as the element is after its x_bb_ prefix: row_status.
    settings.setProperty("observerassociation.bb.controlled.fields", "row_status");
    RuntimeAuthority ra = new RuntimeAuthority(settings, new StringReader(""), Authority.Operation.MANUAL);
    XmlParser parser = new XmlParser();
    parser.init(ra, new StringReader(""));
    SAXParser sax = new SAXParser();
    sax.setContentHandler(parser);
    sax.parse(new InputSource(new StringReader(feed)));
    ra.commit();
    ObserverAssociation oa = (ObserverAssociation) ra.getObjectList().get(0);
    // The status value is read, but not dirty, so it is not marked for storing.
    assertFalse(oa.getBbAttributes().getBbAttribute("RowStatus").getIsDirty());
  }
}
