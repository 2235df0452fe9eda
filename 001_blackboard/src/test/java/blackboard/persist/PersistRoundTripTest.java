package blackboard.persist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import blackboard.base.FormattedText;
import blackboard.data.announcement.Announcement;
import blackboard.data.content.Content;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.discussionboard.Conference;
import blackboard.data.discussionboard.Forum;
import blackboard.data.discussionboard.Message;
import blackboard.data.discussionboard.datamanager.ConferenceManagerFactory;
import blackboard.data.discussionboard.datamanager.ForumManagerFactory;
import blackboard.data.discussionboard.datamanager.UserMsgStateManagerFactory;
import blackboard.data.navigation.NavigationItem;
import blackboard.data.user.User;
import blackboard.persist.announcement.AnnouncementDbLoader;
import blackboard.persist.announcement.AnnouncementDbPersister;
import blackboard.persist.content.ContentDbLoader;
import blackboard.persist.content.ContentDbLoaderEx;
import blackboard.persist.content.ContentDbPersister;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.course.CourseMembershipDbLoader;
import blackboard.persist.course.CourseMembershipDbPersister;
import blackboard.persist.discussionboard.MessageDbLoader;
import blackboard.persist.discussionboard.MessageDbPersister;
import blackboard.persist.navigation.NavigationItemDbLoader;
import blackboard.persist.navigation.NavigationItemDbPersister;
import blackboard.platform.content.ContentUserManager;
import blackboard.platform.content.ContentUserManagerFactory;
import blackboard.test.PlatformTestSupport;
import blackboard.util.StringUtil;

import java.util.Calendar;
import java.util.Collections;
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
    Course course = PlatformTestSupport.storeCourse("PERSIST-101", "Persistence");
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

  /** Two users enrolled with different roles; each membership is read back with its role and its role's record. */
  @Test
  public void membershipsAreStoredAndReadBackWithTheirRoles() throws Exception
  {
    Course course = PlatformTestSupport.storeCourse("PERSIST-103", "Memberships");
    User teacher = PlatformTestSupport.storeUser("persist_teacher", User.SystemRole.DEFAULT);
    User learner = PlatformTestSupport.storeUser("persist_learner", User.SystemRole.DEFAULT);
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

  /** A member's collapsed items are the member's own, per folder, until shown again. */
  @Test
  public void hiddenItemsAreKeptPerMembership() throws Exception
  {
    Course course = PlatformTestSupport.storeCourse("PERSIST-105", "Collapse");
    Content folder = content(course, null, "Folder");
    ContentDbPersister.Default.getInstance().persist(folder);
    Content item = content(course, folder, "Item");
    ContentDbPersister.Default.getInstance().persist(item);
    CourseMembership first = membership(course, PlatformTestSupport.storeUser("persist_hider", User.SystemRole.DEFAULT), CourseMembership.Role.STUDENT);
    CourseMembershipDbPersister.Default.getInstance().persist(first);
    CourseMembership second = membership(course, PlatformTestSupport.storeUser("persist_viewer", User.SystemRole.DEFAULT), CourseMembership.Role.STUDENT);
    CourseMembershipDbPersister.Default.getInstance().persist(second);

    ContentUserManager manager = ContentUserManagerFactory.getInstance();
    manager.setItemVisibility(first.getId(), item.getId(), false);
    assertEquals(Collections.singleton(item.getId()), manager.getHiddenContentItems(first.getId(), folder.getId()));
    assertTrue(manager.getHiddenContentItems(second.getId(), folder.getId()).isEmpty());
    assertTrue(manager.getHiddenContentItems(first.getId(), item.getId()).isEmpty());
    manager.setItemVisibility(first.getId(), item.getId(), true);
    assertTrue(manager.getHiddenContentItems(first.getId(), folder.getId()).isEmpty());
  }

  /** Posted messages come back with the reader's read state and their positions below their parents. */
  @Test
  public void forumMessagesAreReadBackWithTheReadStatusOfAUser() throws Exception
  {
    Course course = PlatformTestSupport.storeCourse("PERSIST-104", "Discussions");
    User author = PlatformTestSupport.storeUser("persist_poster", User.SystemRole.DEFAULT);
    User reader = PlatformTestSupport.storeUser("persist_reader", User.SystemRole.DEFAULT);
    Conference conference = new Conference();
    conference.setCourseId(course.getId());
    conference.setTitle("Discussions");
    ConferenceManagerFactory.getInstance().save(conference);
    Forum forum = new Forum();
    forum.setConferenceId(conference.getId());
    forum.setTitle("Questions");
    ForumManagerFactory.getInstance().save(forum);
    Message thread = message(forum, author, null, "First question");
    Message reply = message(forum, author, thread, "An answer");
    Message second = message(forum, author, thread, "Another answer");
    UserMsgStateManagerFactory.getInstance().recordMessageReadStateAndReadCount(reply.getId(), reader.getId());

    MessageDbLoader loader = MessageDbLoader.Default.getInstance();
    List<Message> messages = loader.loadMessagesByThreadIdWithStatus(thread.getId(), reader.getId(), false, true, true, false);
    assertEquals(3, messages.size());
    assertFalse(messages.get(0).getMessageStatus().getIsRead());
    assertEquals(reply.getId(), messages.get(1).getId());
    assertTrue(messages.get(1).getMessageStatus().getIsRead());
    assertEquals(1, messages.get(1).getMessageStatus().getParentPosition());
    assertEquals(2, messages.get(2).getMessageStatus().getParentPosition());
    assertTrue(StringUtil.isEmpty(messages.get(1).getBody().getText()));
    assertTrue(loader.loadWithStatusByIdAndUserId(reply.getId(), reader.getId()).getMessageStatus().getIsRead());
    assertFalse(loader.loadWithStatusByIdAndUserId(reply.getId(), author.getId()).getMessageStatus().getIsRead());
    List<Message> unread = loader.loadMessagesByForumIdWithStatus(forum.getId(), reader.getId(), true, false, false, true);
    assertEquals(2, unread.size());
    assertEquals(second.getId(), unread.get(1).getId());
  }

  private static Message message(Forum forum, User author, Message parent, String subject) throws Exception
  {
    Message message = new Message();
    message.setForumId(forum.getId());
    message.setUserId(author.getId());
    if (parent != null)
    {
      message.setParentId(parent.getId());
      message.setThreadId(parent.getId());
    }
    message.setSubject(subject);
    message.setBody(new FormattedText(subject + "?", FormattedText.Type.PLAIN_TEXT));
    message.setPostDate(Calendar.getInstance());
    MessageDbPersister.Default.getInstance().persist(message);
    Thread.sleep(5);
    return message;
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
    Course course = PlatformTestSupport.storeCourse("PERSIST-102", "Availability");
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
