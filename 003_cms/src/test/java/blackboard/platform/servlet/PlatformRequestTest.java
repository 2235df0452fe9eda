package blackboard.platform.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import blackboard.data.content.Content;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.course.CourseMembershipDbLoader;
import blackboard.platform.contentsystem.service.ResourceUtil;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.log.impl.FlushableLog;
import blackboard.platform.nautilus.internal.NotificationItem;
import blackboard.platform.nautilus.internal.NotificationItemRecipient;
import blackboard.platform.nautilus.service.internal.InternalNotificationStoreManagerFactory;
import blackboard.platform.nautilus.service.internal.NotificationRemoveStaleDataTask;

import blackboard.test.PlatformTestSupport;

import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.Collections;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ErrorPageErrorHandler;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A request to the started platform passes the filters that FilterRegistrationListener registers
 * and a path without a page is answered by CustomErrorPageServlet. The platform starts as its web application does
 * (the content system service in the service list) with no document server.
 */
public class PlatformRequestTest
{
  private static Server _server;

  @BeforeClass
  public static void startServer() throws Exception
  {
    // Started before the server, so the platform is up by the time _server.start() initializes the
    // context and runs its listener.
    PlatformTestSupport.start("bb_test_start");
    // Port 0 lets the operating system pick a free port. The test reads the bound port back from
    // the connector.
    _server = new Server(0);
    // a context of its own path, so the error servlet finds no error web application and answers itself
    ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
    context.setContextPath("/platform");
    context.addEventListener(new FilterRegistrationListener());
    context.addServlet(CustomErrorPageServlet.class, "/error");
    ErrorPageErrorHandler errors = new ErrorPageErrorHandler();
    // Only 404 is mapped, so a request for a missing page is dispatched to /error inside this same
    // context.
    errors.addErrorPage(404, "/error");
    context.setErrorHandler(errors);
    _server.setHandler(context);
    _server.start();
  }

  @AfterClass
  public static void stopServer() throws Exception
  {
    _server.stop();
  }

  /** With no document server, a failed save still reports its own database error, not the content system's. */
  @Test
  public void membershipOfMissingUserGetsThePersistersError() throws Exception
  {
    Course course = PlatformTestSupport.storeCourse("REQUEST-101", "Membership");
    try
    {
      // The id of a user that was never stored, so the membership insert has to fail.
      PlatformTestSupport.enrol(course, Id.generateId(User.DATA_TYPE, "_999999_1"), CourseMembership.Role.STUDENT);
      fail("the user does not exist");
    }
    catch (PersistenceException e)
    {
      StringBuilder causes = new StringBuilder();
      // The expected text may be on any exception in the chain, so every cause is collected and
      // searched. The joined chain is also the failure message.
      for (Throwable t = e; t != null; t = t.getCause())
      {
        causes.append(t).append('\n');
      }
      assertTrue(causes.toString(), causes.toString().contains("User 999999 of course membership"));
    }
  }

  /** With no document server, transactions commit, and the notification housekeeping task logs no error. */
  @Test
  public void transactionsCommitWithoutDocumentServer() throws Exception
  {
    Course course = PlatformTestSupport.storeCourse("REQUEST-102", "Commit");
    for (String userName : new String[] { "commit_first", "commit_second" })
    {
      PlatformTestSupport.enrol(course, PlatformTestSupport.storeUser(userName, User.SystemRole.DEFAULT).getId(),
                                CourseMembership.Role.STUDENT);
    }
    // Both enrolments must be committed and visible to a fresh load.
    assertEquals(2, CourseMembershipDbLoader.Default.getInstance().loadByCourseId(course.getId()).size());

    FlushableLog log = (FlushableLog) LogServiceFactory.getInstance().getConfiguredLog("bb-services-log");
    // Flushed before the length is taken, so only entries written by the task lie past the mark.
    log.flush();
    try (RandomAccessFile file = new RandomAccessFile(log.getLogFileName(), "r"))
    {
      long before = file.length();
      new NotificationRemoveStaleDataTask().execute();
      // Flushed again so the task's entries reach the file before it is read.
      log.flush();
      // The bytes between the old length and the new one. The int cast holds only while the task
      // writes less than 2 GB.
      byte[] written = new byte[(int) (file.length() - before)];
      file.seek(before);
      file.readFully(written);
      String entries = new String(written, StandardCharsets.UTF_8);
      assertFalse(entries, entries.contains("housekeeping task failed"));
    }
  }

  /** A @Transaction method of a proxied service, declaring no checked exception, whose insert the database refuses. */
  @Test
  public void undeclaredTransactionFailureReachesCallerAsPersistenceRuntimeException() throws Exception
  {
    // The id of a notification that does not exist, so the database refuses the recipient row.
    Id noNotification = Id.generateId(NotificationItem.DATA_TYPE, "_999998_1");
    try
    {
      InternalNotificationStoreManagerFactory.getInstance().addNotificationRecipients(noNotification,
          Collections.singleton(Id.generateId(User.DATA_TYPE, "_999999_1")), null, NotificationItemRecipient.Type.RECEIVER);
      fail("a recipient of no notification was stored");
    }
    catch (PersistenceRuntimeException e)
    {
      // the method's own failure, with the database's refusal as its cause
      assertTrue(e.getMessage(), e.getMessage().contains("nt_notification_recipient"));
      // The cause must be the database's SQLException itself, not another wrapper.
      assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof SQLException);
    }
  }

  /** The entity type keys of the platform's resource links: a course's key gives its class, a content item's key. */
  @Test
  public void entityTypeKeysGiveTheirClasses() throws Exception
  {
    assertEquals(Course.class, ResourceUtil.getDataType("course").getTypeClass());
    Id contentId = Id.generateId(Content.DATA_TYPE, "_12_1");
    // Content _12_1 and link bbcswebdav/xid-3_1 give bbcswebdav/pid-12-dt-content-rid-3_1/xid-3_1.
    // The token, built from the id's number 12 and the xid's 3_1, is placed before the xid
    // segment.
    assertEquals("bbcswebdav/pid-12-dt-content-rid-3_1/xid-3_1",
                 ResourceUtil.insertParentIdToken("bbcswebdav/xid-3_1", contentId));
  }

  @Test
  public void missingPathPassesFiltersAndGetsErrorServletAnswer() throws Exception
  {
    // Read back because the server was started on port 0.
    int port = ((ServerConnector) _server.getConnectors()[0]).getLocalPort();
    HttpURLConnection con = (HttpURLConnection) new URL("http://localhost:" + port + "/platform/no/such/page").openConnection();
    assertEquals(404, con.getResponseCode());
    // RequestSecurityFilter and RequestSessionFilter
    assertEquals("CP=\"CAO PSA OUR\"", con.getHeaderField("P3P"));
    // Expected only because the request is sent to localhost.
    assertEquals("localhost", con.getHeaderField("X-Blackboard-appserver"));
    try (InputStream in = con.getErrorStream())
    {
      String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
      // This is text from the error servlet's own answer, which is shown when no error page exists
      // for the code.
      assertTrue(body, body.contains("error-page handler was specified for error code 404"));
    }
  }
}
