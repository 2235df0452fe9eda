package com.bridelin.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bridelin.installer.application.InstallAndBootTest;
import com.bridelin.webview.actions.LoginAction;

import java.io.ByteArrayOutputStream;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The web view's actions through the Struts filter of the web application, on a server started
 * behind its licence check (ServeBehindLicence: the user "tester" and its folder "/docs") on freshly installed databases.
 */
public class WebviewActionsTest
{
    private static final String GLOBAL = "bridelin_webview";
    private static final String DOCS = "bridelin_webview_docs";

    /**
     * Shared by all tests: one server per class, so files uploaded by one test stay for the other,
     * and their names must not collide.
     */
    private static String s_base;

    @BeforeClass
    public static void startServer() throws Exception
    {
        s_base = InstallAndBootTest.serve(GLOBAL, DOCS, new StringBuffer());
    }

    @AfterClass
    public static void stopServer() throws Exception
    {
        InstallAndBootTest.stopServed();
    }

    private static HttpRequest.Builder request(String p_path)
    {
        return HttpRequest.newBuilder(URI.create(s_base + p_path));
    }

    private static HttpRequest.BodyPublisher form(String p_form)
    {
        return HttpRequest.BodyPublishers.ofString(p_form);
    }

    /** A multipart/form-data request with one text file per pair of name and content. */
    private static HttpRequest multipart(String p_path, String... p_namesAndContents)
    {
        // A fixed boundary: no content passed in may contain "--formboundary".
        String l_boundary = "formboundary";
        ByteArrayOutputStream l_body = new ByteArrayOutputStream();
        for (int i = 0; i < p_namesAndContents.length; i += 2)
        {
            // i steps by 2, so the parts are named file0, file2, and so on.
            l_body.writeBytes(("--" + l_boundary + "\r\nContent-Disposition: form-data; name=\"file" + i + "\"; filename=\""
                               + p_namesAndContents[i] + "\"\r\nContent-Type: text/plain\r\n\r\n" + p_namesAndContents[i + 1] + "\r\n")
                              .getBytes(StandardCharsets.UTF_8));
        }
        l_body.writeBytes(("--" + l_boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return request(p_path).header("Content-Type", "multipart/form-data; boundary=" + l_boundary)
            .POST(HttpRequest.BodyPublishers.ofByteArray(l_body.toByteArray())).build();
    }

    private static HttpResponse<String> login(HttpClient p_client, String p_password) throws Exception
    {
        return p_client.send(request("/webview/" + LoginAction.ACTION_PATH + ".action").header("Content-Type", FORM)
            .POST(form("XY_username=tester&XY_password=" + p_password)).build(), TEXT);
    }

    private static final String FORM = "application/x-www-form-urlencoded";
    private static final HttpResponse.BodyHandler<String> TEXT = HttpResponse.BodyHandlers.ofString();

    @Test
    public void loginUploadAndPreferencesWorkThroughTheStrutsFilter() throws Exception
    {
        // The CookieManager carries the session cookie; the stk token is valid only with that
        // session.
        HttpClient l_client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

        // a wrong password: the action's "login" result, the login page with the error
        HttpResponse<String> l_wrong = login(l_client, "wrong");
        assertEquals(200, l_wrong.statusCode());
        assertTrue(l_wrong.body(), l_wrong.body().contains("<p class=\"error\">") && l_wrong.body().contains("name=\"XY_password\""));

        // the login: "success" goes on to the next action, with the security token of the new session
        HttpResponse<String> l_login = login(l_client, "secret12");
        // HttpClient does not follow redirects by default, so the 302 and its Location can be
        // read.
        assertEquals(302, l_login.statusCode());
        String l_next = l_login.headers().firstValue("Location").get();
        assertTrue(l_next, l_next.startsWith(s_base + "/webview/fileManager.action?") && l_next.matches(".*stk=\\w+$"));
        // 4 is the length of "stk="; the regex above ensures that the token ends the URL.
        String l_stk = l_next.substring(l_next.indexOf("stk=") + 4);

        // uploads into the user's folder, by the simple and the multiple upload
        HttpResponse<String> l_simple = l_client.send(multipart("/webview/simpleUpload.action?entryName=/docs&stk=" + l_stk,
            "one.txt", "first file"), TEXT);
        assertTrue(l_simple.body(), l_simple.body().contains("\"fileName\":\"/docs/one.txt\""));
        HttpResponse<String> l_multiple = l_client.send(multipart("/webview/multipleUpload!doUpload.action?entryName=/docs&stk=" + l_stk,
            "two.txt", "second file", "three.txt", "third file"), TEXT);
        for (String l_name : new String[] { "two.txt", "three.txt" })
        {
            // Each stored file has a row with a non-empty size cell and an empty error cell.
            assertTrue(l_multiple.body(), l_multiple.body().matches(
                "(?s).*/docs/" + l_name + "</td><td class=\"size\">[^<]+</td><td class=\"error\"></td>.*"));
        }
        // they stand in the document store: WebDAV serves them
        assertEquals("first file", l_client.send(request("/docs/one.txt").build(), TEXT).body());
        assertEquals("second file", l_client.send(request("/docs/two.txt").build(), TEXT).body());
        assertEquals("third file", l_client.send(request("/docs/three.txt").build(), TEXT).body());

        // a preference (the email settings module of the preferences) changed, then read back
        assertTrue(l_client.send(request("/webview/preferences.action?stk=" + l_stk).build(), TEXT).body()
            .contains("/webview/rmEmailSettings.action?stk=" + l_stk));
        // %40 is the form encoding of '@'; the page must show it decoded.
        HttpResponse<String> l_apply = l_client.send(request("/webview/rmEmailSettings!apply.action?stk=" + l_stk)
            .header("Content-Type", FORM).POST(form("emailAddress=changed%40example.org&emailMethod=0")).build(), TEXT);
        assertTrue(l_apply.body(), l_apply.body().contains("<p class=\"message\">"));
        String l_settings = l_client.send(request("/webview/rmEmailSettings.action?stk=" + l_stk).build(), TEXT).body();
        assertTrue(l_settings, l_settings.contains("name=\"emailAddress\" value=\"changed@example.org\""));
    }

    /**
     * A file of a multiple upload that fails (its name is taken) is reported with its error on the
     * action's page; the failure aborts the request's transaction, so nothing of it is stored.
     */
    @Test
    public void failedFileOfAMultipleUploadIsReportedAndRolledBack() throws Exception
    {
        HttpClient l_client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        String l_next = login(l_client, "secret12").headers().firstValue("Location").get();
        String l_path = "/webview/multipleUpload!doUpload.action?entryName=/docs&stk=" + l_next.substring(l_next.indexOf("stk=") + 4);
        // Stores taken.txt with "old" so that the next upload of the same name fails. This answer
        // is not checked.
        l_client.send(multipart(l_path, "taken.txt", "old"), TEXT);

        String l_body = l_client.send(multipart(l_path, "taken.txt", "new", "free.txt", "free"), TEXT).body();
        // The failed row has an empty size cell and a non-empty error cell, below a page-level
        // error.
        assertTrue(l_body, l_body.matches("(?s).*<p class=\"error\">[^<]+</p>.*>taken.txt</td><td class=\"size\"></td><td class=\"error\">[^<]+</td>.*"));
        assertEquals("old", l_client.send(request("/docs/taken.txt").build(), TEXT).body());
        // free.txt had no conflict of its own; it is missing only because the whole request was
        // rolled back.
        assertEquals(404, l_client.send(request("/docs/free.txt").build(), TEXT).statusCode());
    }
}
