package blackboard.platform.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseMembershipDbPersister;

import blackboard.test.PlatformTestSupport;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ErrorPageErrorHandler;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A request to the started platform passes the filters that FilterRegistrationListener registers
 * and a path without a page is answered by CustomErrorPageServlet.
 */
public class PlatformRequestTest
{
  private static Server _server;

  @BeforeClass
  public static void startServer() throws Exception
  {
    PlatformTestSupport.start("bb_test_start");
    _server = new Server(0);
    // a context of its own path, so the error servlet finds no error web application and answers itself
    ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
    context.setContextPath("/platform");
    context.addEventListener(new FilterRegistrationListener());
    context.addServlet(CustomErrorPageServlet.class, "/error");
    ErrorPageErrorHandler errors = new ErrorPageErrorHandler();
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
    CourseMembership membership = new CourseMembership();
    membership.setCourseId(course.getId());
    membership.setUserId(Id.generateId(User.DATA_TYPE, "_999999_1"));
    membership.setRole(CourseMembership.Role.STUDENT);
    try
    {
      CourseMembershipDbPersister.Default.getInstance().persist(membership);
      fail("the user does not exist");
    }
    catch (PersistenceException e)
    {
      StringBuilder causes = new StringBuilder();
      for (Throwable t = e; t != null; t = t.getCause())
      {
        causes.append(t).append('\n');
      }
      assertTrue(causes.toString(), causes.toString().contains("User 999999 of course membership"));
    }
  }

  @Test
  public void missingPathPassesFiltersAndGetsErrorServletAnswer() throws Exception
  {
    int port = ((ServerConnector) _server.getConnectors()[0]).getLocalPort();
    HttpURLConnection con = (HttpURLConnection) new URL("http://localhost:" + port + "/platform/no/such/page").openConnection();
    assertEquals(404, con.getResponseCode());
    // RequestSecurityFilter and RequestSessionFilter
    assertEquals("CP=\"CAO PSA OUR\"", con.getHeaderField("P3P"));
    assertEquals("localhost", con.getHeaderField("X-Blackboard-appserver"));
    try (InputStream in = con.getErrorStream())
    {
      String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
      assertTrue(body, body.contains("error-page handler was specified for error code 404"));
    }
  }
}
