package blackboard.persist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import blackboard.data.announcement.Announcement;
import blackboard.data.content.Content;
import blackboard.data.course.Course;
import blackboard.data.navigation.NavigationItem;
import blackboard.data.user.User;
import blackboard.persist.announcement.AnnouncementDbLoader;
import blackboard.persist.announcement.AnnouncementDbPersister;
import blackboard.persist.content.ContentDbLoader;
import blackboard.persist.content.ContentDbLoaderEx;
import blackboard.persist.content.ContentDbPersister;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.course.CourseDbPersister;
import blackboard.persist.navigation.NavigationItemDbLoader;
import blackboard.persist.navigation.NavigationItemDbPersister;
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

    User author = PlatformTestSupport.storeUser("persist_author", User.SystemRole.DEFAULT);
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
