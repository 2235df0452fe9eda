package blackboard.platform.nautilus.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import blackboard.data.content.Content;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.gradebook.impl.OutcomeDefinition;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.course.CourseDbPersister;
import blackboard.persist.course.impl.NautilusQuotaNotifyModule;
import blackboard.platform.blog.impl.NautilusBlogModule;
import blackboard.platform.coursecontent.CourseContentManagerFactory;
import blackboard.platform.gradebook2.AttemptDetail;
import blackboard.platform.nautilus.DiscoverableItem;
import blackboard.platform.nautilus.NotificationException;
import blackboard.platform.nautilus.SourceId;
import blackboard.platform.nautilus.internal.NotificationItem;
import blackboard.platform.nautilus.internal.NotificationItemComposite;
import blackboard.platform.nautilus.internal.NotificationItemRecipient;
import blackboard.platform.nautilus.service.internal.InternalNotificationStoreManagerFactory;
import blackboard.platform.nautilus.service.internal.NotificationRemoveStaleDataTask;
import blackboard.test.PlatformTestSupport;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Content made available in a course is notified to its students through the platform's discovery
 * manager and notification store, and removed again by parent and source.
 */
public class DiscoveryManagerTest
{
  @BeforeClass
  public static void startPlatform() throws Exception
  {
    PlatformTestSupport.start( "bb_nautilus" );
  }

  @Test
  public void availableContentIsNotifiedToStudentsAndRemoved() throws Exception
  {
    Course course = PlatformTestSupport.storeCourse("NOTIFY-101", "Notifications");
    User early = enrol( course, "notify_early", CourseMembership.Role.STUDENT );

    // The folder is the parent of the item; its id becomes the notification's parent id.
    Content folder = PlatformTestSupport.storeContent( course, null, "Week 1", true );
    Content item = new Content();
    item.setCourseId( course.getId() );
    item.setParentId( folder.getId() );
    item.setTitle( "Reading" );
    item.setContentHandler( "resource/x-bb-document" );
    // Saving the item in the course is what produces the CO_AVAIL notification read below.
    CourseContentManagerFactory.getInstance().saveCourseContent( item );

    DiscoveryManager discoveryManager = DiscoveryManagerFactory.getInstance();
    // Parent id, source id, source type and event type together find the notification. The same
    // four values are used again after removal.
    SourceId sourceId = new SourceId( folder.getId(), item.getId(), "CO", "CO_AVAIL" );
    DiscoverableItem notification = discoveryManager.getNotification( sourceId );
    assertNotNull( notification );
    assertEquals( "Reading", notification.getTitle() );
    assertEquals( course.getId(), notification.getCourseId() );
    // students enrolled before and after the item became available receive it
    User late = enrol( course, "notify_late", CourseMembership.Role.STUDENT );
    // Receivers are kept per stored notification, so they are read by its id rather than by the
    // SourceId.
    Id notificationId = InternalNotificationStoreManagerFactory.getInstance().getNotification( sourceId, false ).getId();
    // The late student is included, so receivers are not fixed when the item is first notified.
    assertEquals( new HashSet<Id>( Arrays.asList( early.getId(), late.getId() ) ), receivers( notificationId ) );

    // Removal by parent and source ids drops the notification and leaves no active receivers.
    discoveryManager.removeByParentPk1AndSourcePk1( folder.getId(), item.getId() );
    assertNull( discoveryManager.getNotification( sourceId ) );
    assertTrue( receivers( notificationId ).isEmpty() );
  }

  @Test
  public void notificationAddedForACourseRoleReachesItsMembersNowAndLater() throws Exception
  {
    Course course = PlatformTestSupport.storeCourse( "NOTIFY-103", "Roles" );
    User early = enrol( course, "notify_role_early", CourseMembership.Role.STUDENT );
    enrol( course, "notify_role_teacher", CourseMembership.Role.INSTRUCTOR );
    NotificationItem item = new NotificationItem();
    item.setSourceId( course.getId().toExternalString() );
    item.setSourceType( "CO" );
    item.setEventType( "CO_AVAIL" );
    item.setCourseId( course.getId() );
    item.setTitle( "Roles" );
    InternalNotificationStoreManagerFactory.getInstance().addNotification(
        new NotificationItemComposite( item, NotificationActors.createCourseRoles( Collections.singleton( CourseMembership.Role.STUDENT ), null ) ) );

    User late = enrol( course, "notify_role_late", CourseMembership.Role.STUDENT );
    // Exactly the two students; the instructor is excluded.
    assertEquals( new HashSet<Id>( Arrays.asList( early.getId(), late.getId() ) ), receivers( item.getId() ) );
  }

  @Test
  public void staleDataTaskRemovesQuotaNoticeOfEndedCourse() throws Exception
  {
    Course course = new Course();
    course.setCourseId( "NOTIFY-102" );
    course.setTitle( "Ended" );
    // Started two months ago and ended yesterday, so the course counts as ended when the stale
    // data task runs.
    Calendar start = Calendar.getInstance();
    start.add( Calendar.MONTH, -2 );
    course.setStartDate( start );
    Calendar end = Calendar.getInstance();
    end.add( Calendar.DAY_OF_MONTH, -1 );
    course.setEndDate( end );
    CourseDbPersister.Default.getInstance().persist( course );
    enrol( course, "notify_teacher", CourseMembership.Role.INSTRUCTOR );

    NautilusQuotaNotifyModule.addNotification( course, "10 MB", "12 MB", "20 MB" );
    // No parent id for a quota notice. The cast selects the Id overload of the constructor for the
    // null.
    SourceId sourceId = new SourceId( (Id) null, course.getId(), NautilusQuotaNotifyModule.QUOTA_NOTIFY_SOURCE_TYPE,
                                      NautilusQuotaNotifyModule.QUOTA_NOTIFY_EVENT );
    DiscoverableItem notice = DiscoveryManagerFactory.getInstance().getNotification( sourceId );
    // The title is also the failure message. "take 12 MB" comes from the second size passed to
    // addNotification.
    assertTrue( notice.getTitle(), notice.getTitle().contains( "take 12 MB" ) );

    new NotificationRemoveStaleDataTask().execute();
    assertNull( DiscoveryManagerFactory.getInstance().getNotification( sourceId ) );
  }

  /** A blog entry to grade in a course that is not there: the module's error tells it in the nautilus bundle's text. */
  @Test
  public void needsGradingNotificationOfMissingCourseFailsWithTheBundlesText() throws Exception
  {
    OutcomeDefinition column = new OutcomeDefinition();
    // Id 987654 is generated, never stored, so no course exists for the column.
    column.setCourseId( Id.generateId( Course.DATA_TYPE, 987654L ) );
    column.setTitle( "Reflections" );
    try
    {
      new NautilusBlogModule().handleItemNeedsGrading( column, new AttemptDetail(), new CourseMembership() );
      fail( "no notification without a course" );
    }
    catch ( NotificationException e )
    {
      // The message is the nautilus bundle's text, not a technical one.
      assertEquals( "The notification could not be added.", e.getMessage() );
    }
  }

  private static User enrol( Course course, String userName, CourseMembership.Role role ) throws Exception
  {
    User user = PlatformTestSupport.storeUser( userName, User.SystemRole.DEFAULT );
    PlatformTestSupport.enrol( course, user.getId(), role );
    return user;
  }

  /** @return the users who receive the notification and have not yet seen it */
  private static Set<Id> receivers( Id notificationId )
  {
    return InternalNotificationStoreManagerFactory.getInstance().getNotificationRecipients( notificationId ).stream()
        .filter( r -> r.getType() == NotificationItemRecipient.Type.RECEIVER && r.getStatus() == NotificationItemRecipient.Status.ACTIVE )
        .map( NotificationItemRecipient::getUserId ).collect( Collectors.toSet() );
  }
}
