package blackboard.persist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import blackboard.data.announcement.Announcement;
import blackboard.data.content.Content;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.navigation.NavigationItem;
import blackboard.data.user.User;
import blackboard.persist.announcement.AnnouncementDbLoader;
import blackboard.persist.announcement.AnnouncementDbPersister;
import blackboard.persist.content.ContentDbLoader;
import blackboard.persist.content.ContentDbLoaderEx;
import blackboard.persist.content.ContentDbPersister;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.course.CourseDbPersister;
import blackboard.persist.course.CourseMembershipDbLoader;
import blackboard.persist.course.CourseMembershipDbPersister;
import blackboard.persist.navigation.NavigationItemDbLoader;
import blackboard.persist.navigation.NavigationItemDbPersister;
import blackboard.persist.user.UserDbPersister;
import blackboard.test.PlatformTestSupport;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Stores and reads back a course with its content, a navigation item and an announcement through
 * the bound loaders and persisters of the started platform.
 */
public class PersistRoundTripTest
{
  @BeforeClass
  public static void startPlatform() throws Exception
  {
    PlatformTestSupport.start("bb_test_persist");
  }

  @Test
  public void courseWithContentNavigationItemAndAnnouncementIsReadBack() throws Exception
  {
    Course course = new Course();
    course.setCourseId("PERSIST-101");
    course.setTitle("Persistence");
    CourseDbPersister.Default.getInstance().persist(course);
    assertEquals("Persistence", CourseDbLoader.Default.getInstance().loadByCourseId("PERSIST-101").getTitle());

    Content folder = new Content();
    folder.setCourseId(course.getId());
    folder.setTitle("Week 1");
    folder.setContentHandler("resource/x-bb-folder");
    folder.setIsFolder(true);
    ContentDbPersister.Default.getInstance().persist(folder);
    Content item = new Content();
    item.setCourseId(course.getId());
    item.setParentId(folder.getId());
    item.setTitle("Reading");
    item.setContentHandler("resource/x-bb-document");
    ContentDbPersister.Default.getInstance().persist(item);

    ContentDbLoader contentLoader = ContentDbLoader.Default.getInstance();
    Content loaded = contentLoader.loadById(item.getId());
    assertEquals("Reading", loaded.getTitle());
    assertEquals(course.getId(), loaded.getCourseId());
    List<Content> path = contentLoader.loadContentPath(item.getId());
    assertEquals(2, path.size());
    assertEquals(folder.getId(), path.get(0).getId());

    NavigationItem nav = new NavigationItem();
    nav.setInternalHandle("persist_test_tool");
    nav.setApplication("persist_test");
    nav.setLabel("Test tool");
    nav.setNavigationType(NavigationItem.NavigationType.COURSE);
    NavigationItemDbPersister.Default.getInstance().persist(nav);
    NavigationItem navLoaded = NavigationItemDbLoader.Default.getInstance().loadByCourseApplication("persist_test");
    assertEquals(nav.getId(), navLoaded.getId());
    assertEquals("Test tool", navLoaded.getLabel());

    User author = new User();
    author.setUserName("persist_author");
    author.setGivenName("Ann");
    author.setFamilyName("Author");
    author.setEmailAddress("author@localhost");
    UserDbPersister.Default.getInstance().persist(author);
    Announcement announcement = new Announcement();
    announcement.setCreatorUserId(author.getId());
    announcement.setCourseId(course.getId());
    announcement.setType(Announcement.Type.COURSE);
    announcement.setTitle("Welcome");
    AnnouncementDbPersister.Default.getInstance().persistSimple(announcement, null);
    Announcement announcementLoaded = AnnouncementDbLoader.Default.getInstance().loadById(announcement.getId());
    assertEquals("Welcome", announcementLoaded.getTitle());
    assertEquals(course.getId(), announcementLoaded.getCourseId());
    assertTrue(AnnouncementDbLoader.Default.getInstance().getSystemLoginAnnouncements(5).isEmpty());
  }

  /** Two users enrolled with different roles; each membership is read back with its role and its role's record. */
  @Test
  public void membershipsAreStoredAndReadBackWithTheirRoles() throws Exception
  {
    Course course = new Course();
    course.setCourseId("PERSIST-103");
    course.setTitle("Memberships");
    CourseDbPersister.Default.getInstance().persist(course);
    User teacher = user("persist_teacher");
    User learner = user("persist_learner");
    CourseMembershipDbPersister persister = CourseMembershipDbPersister.Default.getInstance();
    persister.persist(membership(course, teacher, CourseMembership.Role.INSTRUCTOR));
    persister.persist(membership(course, learner, CourseMembership.Role.STUDENT));

    CourseMembershipDbLoader loader = CourseMembershipDbLoader.Default.getInstance();
    CourseMembership teaching = loader.loadByCourseAndUserId(course.getId(), teacher.getId());
    assertEquals(CourseMembership.Role.INSTRUCTOR, teaching.getRole());
    assertTrue(teaching.getRole().getDbRole().isActAsInstructor());
    assertEquals(CourseMembership.Role.STUDENT, loader.loadByCourseAndUserId(course.getId(), learner.getId()).getRole());
    assertEquals(2, loader.loadByCourseId(course.getId()).size());
  }

  private static User user(String userName) throws Exception
  {
    User user = new User();
    user.setUserName(userName);
    user.setGivenName("Given");
    user.setFamilyName(userName);
    UserDbPersister.Default.getInstance().persist(user);
    return user;
  }

  private static CourseMembership membership(Course course, User user, CourseMembership.Role role)
  {
    CourseMembership membership = new CourseMembership();
    membership.setCourseId(course.getId());
    membership.setUserId(user.getId());
    membership.setRole(role);
    return membership;
  }

  /** An item is only available while it and every folder above it are; reposition renumbers the folder. */
  @Test
  public void contentAvailabilityFollowsFoldersAndRepositionRenumbers() throws Exception
  {
    Course course = new Course();
    course.setCourseId("PERSIST-102");
    course.setTitle("Availability");
    CourseDbPersister.Default.getInstance().persist(course);
    ContentDbPersister persister = ContentDbPersister.Default.getInstance();
    Content folder = content(course, null, "Hidden folder");
    folder.setIsAvailable(false);
    persister.persist(folder);
    Content first = content(course, folder, "First");
    first.setPosition(1);
    persister.persist(first);
    Content second = content(course, folder, "Second");
    second.setPosition(2);
    persister.persist(second);

    ContentDbLoaderEx loader = ContentDbLoaderEx.Default.getInstance();
    assertFalse(loader.userCanSeeByContentIdAndAvailability(first.getId(), Id.UNSET_ID));
    assertTrue(loader.loadChildren(folder.getId(), false, null).size() == 2);
    folder.setIsAvailable(true);
    persister.persist(folder);
    assertTrue(loader.userCanSeeByContentIdAndAvailability(first.getId(), Id.UNSET_ID));

    persister.reposition(second.getId(), 1);
    List<Content> children = loader.loadChildren(folder.getId());
    assertEquals(second.getId(), children.get(0).getId());
    assertEquals(2, children.get(1).getPosition());
  }

  private static Content content(Course course, Content parent, String title)
  {
    Content content = new Content();
    content.setCourseId(course.getId());
    if (parent != null)
    {
      content.setParentId(parent.getId());
    }
    content.setTitle(title);
    content.setContentHandler("resource/x-bb-document");
    return content;
  }

  @Test
  public void loadOfMissingIdThrowsKeyNotFound() throws Exception
  {
    Id missing = Id.generateId(Content.DATA_TYPE, "_999999_1");
    try
    {
      ContentDbLoader.Default.getInstance().loadById(missing);
      fail("no content has the id");
    }
    catch (KeyNotFoundException e)
    {
      // expected
    }
  }
}
