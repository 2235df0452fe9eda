package blackboard.persist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import blackboard.base.FormattedText;
import blackboard.data.announcement.Announcement;
import blackboard.data.content.Content;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.discussionboard.Conference;
import blackboard.data.discussionboard.Forum;
import blackboard.data.discussionboard.ForumStatus;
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
import blackboard.persist.discussionboard.MessageDbLoader;
import blackboard.persist.discussionboard.MessageDbPersister;
import blackboard.persist.navigation.NavigationItemDbLoader;
import blackboard.persist.navigation.NavigationItemDbPersister;
import blackboard.platform.blog.Blog;
import blackboard.platform.blog.BlogEntry;
import blackboard.platform.blog.BlogEntryFile;
import blackboard.platform.blog.BlogManagerFactory;
import blackboard.platform.blog.impl.BlogDAO;
import blackboard.platform.blog.impl.BlogEntryDAO;
import blackboard.platform.blog.impl.BlogEntryFileDAO;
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

    Content folder = PlatformTestSupport.storeContent(course, null, "Week 1", true);
    Content item = PlatformTestSupport.storeContent(course, folder, "Reading", false);

    ContentDbLoader contentLoader = ContentDbLoader.Default.getInstance();
    assertEquals("Reading", contentLoader.loadById(item.getId()).getTitle());
    List<Content> path = contentLoader.loadContentPath(item.getId());
    assertEquals(2, path.size());
    assertEquals(folder.getId(), path.get(0).getId());

    NavigationItem nav = new NavigationItem();
    nav.setInternalHandle("persist_test_tool");
    nav.setApplication("persist_test");
    nav.setLabel("Test tool");
    nav.setNavigationType(NavigationItem.NavigationType.COURSE);
    NavigationItemDbPersister.Default.getInstance().persist(nav);
    assertEquals(nav.getId(), NavigationItemDbLoader.Default.getInstance().loadByCourseApplication("persist_test").getId());

    User author = PlatformTestSupport.storeUser("persist_author", User.SystemRole.DEFAULT);
    Announcement announcement = new Announcement();
    announcement.setCreatorUserId(author.getId());
    announcement.setCourseId(course.getId());
    announcement.setType(Announcement.Type.COURSE);
    announcement.setTitle("Welcome");
    AnnouncementDbPersister.Default.getInstance().persistSimple(announcement, null);
    assertEquals(course.getId(), AnnouncementDbLoader.Default.getInstance().loadById(announcement.getId()).getCourseId());
    assertTrue(AnnouncementDbLoader.Default.getInstance().getSystemLoginAnnouncements(5).isEmpty());
  }

  @Test
  public void membershipsAreStoredAndReadBackWithTheirRoles() throws Exception
  {
    Course course = PlatformTestSupport.storeCourse("PERSIST-103", "Memberships");
    User teacher = PlatformTestSupport.storeUser("persist_teacher", User.SystemRole.DEFAULT);
    User learner = PlatformTestSupport.storeUser("persist_learner", User.SystemRole.DEFAULT);
    PlatformTestSupport.enrol(course, teacher.getId(), CourseMembership.Role.INSTRUCTOR);
    PlatformTestSupport.enrol(course, learner.getId(), CourseMembership.Role.STUDENT);

    CourseMembershipDbLoader loader = CourseMembershipDbLoader.Default.getInstance();
    CourseMembership teaching = loader.loadByCourseAndUserId(course.getId(), teacher.getId());
    assertEquals(CourseMembership.Role.INSTRUCTOR, teaching.getRole());
    assertTrue(teaching.getRole().getDbRole().isActAsInstructor());
    assertEquals(CourseMembership.Role.STUDENT, loader.loadByCourseAndUserId(course.getId(), learner.getId()).getRole());
  }

  @Test
  public void hiddenItemsAreKeptPerMembership() throws Exception
  {
    Course course = PlatformTestSupport.storeCourse("PERSIST-105", "Collapse");
    Content folder = PlatformTestSupport.storeContent(course, null, "Folder", true);
    Content item = PlatformTestSupport.storeContent(course, folder, "Item", false);
    CourseMembership first = PlatformTestSupport.enrol(course, PlatformTestSupport.storeUser("persist_hider", User.SystemRole.DEFAULT).getId(),
                                                       CourseMembership.Role.STUDENT);
    CourseMembership second = PlatformTestSupport.enrol(course, PlatformTestSupport.storeUser("persist_viewer", User.SystemRole.DEFAULT).getId(),
                                                        CourseMembership.Role.STUDENT);

    ContentUserManager manager = ContentUserManagerFactory.getInstance();
    manager.setItemVisibility(first.getId(), item.getId(), false);
    assertEquals(Collections.singleton(item.getId()), manager.getHiddenContentItems(first.getId(), folder.getId()));
    assertTrue(manager.getHiddenContentItems(second.getId(), folder.getId()).isEmpty());
    assertTrue(manager.getHiddenContentItems(first.getId(), item.getId()).isEmpty());
    manager.setItemVisibility(first.getId(), item.getId(), true);
    assertTrue(manager.getHiddenContentItems(first.getId(), folder.getId()).isEmpty());
  }

  @Test
  public void blogEntryFilesAreListedWithTheirStoredFiles() throws Exception
  {
    Blog blog = new Blog();
    blog.setCourseId(PlatformTestSupport.storeCourse("PERSIST-106", "Blogs").getId());
    blog.setTitle("Diary");
    BlogDAO.get().persist(blog);
    BlogEntry entry = new BlogEntry();
    entry.setBlogId(blog.getId());
    entry.setTitle("Day one");
    BlogEntryDAO.get().persist(entry);
    for (String name : new String[] { "notes.txt", "photo.jpeg" })
    {
      BlogEntryFile file = new BlogEntryFile();
      file.setBlogEntryId(entry.getId());
      file.setName(name);
      file.setSize(name.length() * 1024);
      BlogEntryFileDAO.get().persist(file);
    }

    assertEquals("[notes.txt 9.0, photo.jpeg 10.0]", BlogManagerFactory.getInstance().getBlogEntryFiles(entry).stream()
        .map(f -> f.getName() + " " + f.getSizeKB()).sorted().toList().toString());
  }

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

  @Test
  public void forumStatusWithoutAReadCountHasAllMessagesUnread()
  {
    ForumStatus status = new ForumStatus();
    status.setTotalCount(5);
    assertEquals(5, status.getUnreadMessageCount());
    status.setReadCount(2);
    assertEquals(3, status.getUnreadMessageCount());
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

  @Test
  public void contentAvailabilityFollowsFoldersAndRepositionRenumbers() throws Exception
  {
    Course course = PlatformTestSupport.storeCourse("PERSIST-102", "Availability");
    ContentDbPersister persister = ContentDbPersister.Default.getInstance();
    Content folder = PlatformTestSupport.storeContent(course, null, "Hidden folder", true);
    Content first = PlatformTestSupport.storeContent(course, folder, "First", false);
    Content second = PlatformTestSupport.storeContent(course, folder, "Second", false);

    ContentDbLoaderEx loader = ContentDbLoaderEx.Default.getInstance();
    assertTrue(loader.userCanSeeByContentIdAndAvailability(first.getId(), Id.UNSET_ID));
    folder.setIsAvailable(false);
    persister.persist(folder);
    assertFalse(loader.userCanSeeByContentIdAndAvailability(first.getId(), Id.UNSET_ID));
    assertEquals(2, loader.loadChildren(folder.getId(), false, null).size());

    persister.reposition(second.getId(), 1);
    List<Content> children = loader.loadChildren(folder.getId());
    assertEquals(second.getId(), children.get(0).getId());
    assertEquals(2, children.get(1).getPosition());
  }
}
