package blackboard.servlet.tags.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import blackboard.data.user.User;
import blackboard.platform.servlet.FilterRegistrationListener;
import blackboard.servlet.tags.TagLibraryPageTest;
import blackboard.test.PlatformTestSupport;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The login page of the platform's web application (/webapps/login/, bb:loginForm and bb:loginErrorMessage) over the
 * started platform, with the request filters: the form's post goes through HttpAuthManager.validateSession to the
 * configured authentication module.
 */
public class LoginPageTest
{
  /**
   * Set in startPlatformAndLoginPage; stays null if setup fails before the server is created,
   * which stopLoginPage checks.
   */
  private static Server _server;
  private static String _page;
  /** the cookies of the browser session, by name */
  private static final Map<String, String> _cookies = new LinkedHashMap<String, String>();

  @BeforeClass
  public static void startPlatformAndLoginPage() throws Exception
  {
    // The platform must run before the web application starts, since its filters and tags use it.
    PlatformTestSupport.start("bb_login");
    // Port 0 lets the system pick a free port; the real port is read back once the server has
    // started.
    _server = new Server(new InetSocketAddress("127.0.0.1", 0));
    // the page of the platform's web application (003_cms)
    WebAppContext login = TagLibraryPageTest.pagesContext("../003_cms/src/main/webapp/webapps/login", "target/jsp-login");
    login.setContextPath("/webapps/login");
    login.addEventListener(new FilterRegistrationListener());
    // A failure to start the JSP or a filter then fails the class setup, instead of the page
    // answering with an unavailable status.
    login.setThrowUnavailableOnStartupException(true);
    _server.setHandler(login);
    _server.start();
    _page = "http://127.0.0.1:" + ((ServerConnector) _server.getConnectors()[0]).getLocalPort() + "/webapps/login/";
  }

  @AfterClass
  public static void stopLoginPage() throws Exception
  {
    if (_server != null)
    {
      _server.stop();
    }
  }

  /**
   * The steps depend on each other through the session cookies kept in _cookies, so their order
   * matters.
   */
  @Test
  public void goodPasswordLogsInAndWrongPasswordShowsTheFormWithTheMessage() throws Exception
  {
    // The good-password step below expects this stored user to accept the password "secret".
    PlatformTestSupport.storeUser("login-user", User.SystemRole.NONE);
    assertTrue(request(null, 200).contains("<input type=\"password\" name=\"password\""));

    String wrong = request("user_id=login-user&password=wrong&action=login&one_time_token=", 200);
    assertTrue(wrong, wrong.contains("<div class=\"errorMessage\">The username or password you entered is incorrect. Try again.</div>"));
    assertTrue(wrong, wrong.contains("<form name=\"login\" method=\"post\""));

    assertEquals("/courses", request("user_id=login-user&password=secret&action=login&new_loc=/courses", 302));
    // the next request of the session has the user in context: the page sends it on instead of showing the form
    assertEquals("/", request(null, 302));

    assertEquals("/webapps/login/?action=relogin", request("action=logout", 302));
    assertTrue(request(null, 200).contains("<form name=\"login\""));
  }

  /** @return the page, or the path a redirect leads to; the cookies set last, as a browser keeps them */
  private static String request(String form, int status) throws Exception
  {
    HttpURLConnection con = (HttpURLConnection) new URL(_page).openConnection();
    // Redirects must not be followed, so the 302 status and its Location can be asserted.
    con.setInstanceFollowRedirects(false);
    con.setRequestProperty("Cookie", String.join("; ", _cookies.values()));
    if (form != null)
    {
      con.setDoOutput(true);
      try (OutputStream out = con.getOutputStream())
      {
        out.write(form.getBytes(StandardCharsets.UTF_8));
      }
    }
    assertEquals(status, con.getResponseCode());
    // Header index 0 is the status line, which has no key, so the loop starts at 1 and ends at the
    // first missing key.
    for (int i = 1; con.getHeaderFieldKey(i) != null; i++)
    {
      if ("Set-Cookie".equalsIgnoreCase(con.getHeaderFieldKey(i)))
      {
        // Only "name=value" is kept; attributes such as Path or HttpOnly are dropped.
        String cookie = con.getHeaderField(i).split(";")[0];
        // Keyed by name, so a cookie set again replaces the earlier value, as a browser would.
        _cookies.put(cookie.substring(0, cookie.indexOf('=')), cookie);
      }
    }
    if (status == 302)
    {
      // getFile gives the path with its query, e.g. "/webapps/login/?action=relogin".
      return new URL(con.getHeaderField("Location")).getFile();
    }
    try (InputStream in = con.getInputStream())
    {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }
}
