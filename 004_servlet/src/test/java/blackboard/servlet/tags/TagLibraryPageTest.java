package blackboard.servlet.tags;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import blackboard.data.course.Course;
import blackboard.data.registry.SystemRegistryUtil;
import blackboard.data.content.Content;
import blackboard.data.user.User;
import blackboard.platform.security.RoleEntitlement;
import blackboard.platform.security.SecurityDbUtil;
import blackboard.platform.security.persist.SystemRoleEntitlementDbPersister;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.persist.Id;
import blackboard.platform.gradebook2.CourseUserInformation;
import blackboard.platform.gradebook2.impl.CourseUserInformationDAO;
import blackboard.platform.plugin.ContentHandler;
import blackboard.platform.plugin.ContentHandlerDbPersister;
import blackboard.platform.plugin.ContentHandlerInfo;
import blackboard.platform.plugin.PlugInManagerFactory;
import blackboard.servlet.data.ngui.ContextMenuItem;
import blackboard.servlet.util.ContentRendererUtil;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.platform.reporting.ReportDefinition;
import blackboard.platform.reporting.service.ReportDefinitionManagerFactory;
import blackboard.servlet.tags.ajax.facade.nautilus.NautilusEwsRuleDisplayHelper;
import blackboard.servlet.tags.ajax.facade.nautilus.NautilusEwsRuleDisplayItem;
import blackboard.test.PlatformTestSupport;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import org.apache.jasper.servlet.JasperInitializer;
import org.eclipse.jetty.annotations.ServletContainerInitializersStarter;
import org.eclipse.jetty.plus.annotation.ContainerInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.FragmentConfiguration;
import org.eclipse.jetty.webapp.MetaInfConfiguration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.webapp.WebInfConfiguration;
import org.eclipse.jetty.webapp.WebXmlConfiguration;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * JSP pages using the tag libraries (bb, bbNG, bbUI), served by a JSP container over the started platform. The
 * container finds the descriptors and the taglib pages in this module's classes, as it does in the library's jar.
 */
public class TagLibraryPageTest
{
  /**
   * One server for all tests, started once per class; the tests share its pages and the platform's
   * data.
   */
  private static Server _server;
  private static String _base;

  @BeforeClass
  public static void startPlatformAndPages() throws Exception
  {
    // The platform starts first because the tags on the pages read its configuration, bundles and
    // database.
    PlatformTestSupport.start("bb_test_tags");
    _server = new Server(new InetSocketAddress("127.0.0.1", 0));
    // Compiled pages go under target/jsp-pages.
    WebAppContext pages = pagesContext("src/test/webapp", "target/jsp-pages");
    // Root context path, so the pages' own addresses, such as href="/links.jsp?...", match the
    // assertions.
    pages.setContextPath("/");
    _server.setHandler(pages);
    _server.start();
    // The actual port is known only after start and is read from the sole connector.
    _base = "http://127.0.0.1:" + ((ServerConnector) _server.getConnectors()[0]).getLocalPort();
  }

  /** A JSP container over the pages of the folder, with the tag libraries of this module's classes. */
  public static WebAppContext pagesContext(String resourceBase, String tempDirectory)
  {
    WebAppContext pages = new WebAppContext();
    pages.setResourceBase(resourceBase);
    pages.setTempDirectory(new File(tempDirectory));
    // Parent-first loading makes the pages use the test classpath's platform classes, the same
    // ones started above, rather than copies of their own.
    pages.setParentLoaderPriority(true);
    // This module's classes stand where the library jar stands in the platform's web application.
    pages.setAttribute(WebInfConfiguration.CONTAINER_JAR_PATTERN, ".*/004_servlet/target/classes/?");
    // Only these four configurations run. With no annotation scanning the JSP initializer is not
    // found on its own, so it is registered by hand below.
    pages.setConfigurations(new Configuration[] { new WebInfConfiguration(), new WebXmlConfiguration(),
                                                  new MetaInfConfiguration(), new FragmentConfiguration() });
    // The attribute ServletContainerInitializersStarter reads. The null gives the initializer no
    // classes of interest.
    pages.setAttribute("org.eclipse.jetty.containerInitializers",
                       Collections.singletonList(new ContainerInitializer(new JasperInitializer(), null)));
    // A managed bean, so the starter runs the initializer while the context starts, before any
    // page is served.
    pages.addBean(new ServletContainerInitializersStarter(pages), true);
    return pages;
  }

  @AfterClass
  public static void stopPages() throws Exception
  {
    // Null when the platform failed to start, since the server is then never created.
    if (_server != null)
    {
      // Only the server stops; the platform started in the same setup keeps running.
      _server.stop();
    }
  }

  @Test
  public void pageRendersListFormDatePickerActionBarBreadcrumbAndMessage() throws Exception
  {
    String html = get("/tags.jsp", 200);
    // bbNG:adminConsolePage: the document with its title and the console's tab
    assertContains(html, "<title>Library", "<li class=\"active\"><a href=\"/webapps/blackboard/admin/\">Administration</a></li>");
    // the installation's data: the default branding's theme and the release number on the resource links, the
    // footer's product texts and theme (bb:copyright)
    assertContains(html, "href=\"/themes/as_2012/theme.css?v=9.1.140000.0\"", "<p class=\"productName\">Learning Platform</p>",
                   "<p class=\"themeName\">Theme: as_2012</p>", "page.bundle.addKey('frameset.contentframe.title','Content')");
    // bbNG:breadcrumbBar: every crumb in order, the last one not a link
    assertContains(html, "<li><a href=\"/library\">Library</a></li>", "<li>New Book</li>");
    // bbNG:list with its bbNG:listActionBar: the action, the column label and one row per item
    assertContains(html, "<a href=\"/library/add\">Add Book</a>", "<th id=\"books_title\" scope=\"col\">Title</th>",
                   "<tr><th scope=\"row\">Moby Dick</th></tr>", "<tr><th scope=\"row\">Ulysses</th></tr>");
    // bbNG:dataCollection: the step, its text element with label and value, the submit step after it
    assertContains(html, "<span class=\"stepNumber\">1</span> Details", "<label for=\"author\">Author</label>",
                   "<input type=\"text\" name=\"author\" id=\"author\" value=\"Herman Melville\"",
                   "<span class=\"stepNumber\">2</span> Submit", "<input type=\"submit\" id=\"bottom_submit\"");
    // bbNG:datePicker: the date field of the base name, its label and the help text of the locale's date format
    assertContains(html, "<label for=\"due_date\">Due date</label>", "name=\"due_date\"", "Enter dates as mm/dd/yyyy.",
                   "new calendar.DatePicker('due','2026-03-14 00:00:00'");
    // bbUI:getMessage
    assertContains(html, "<p id=\"message\">Success</p>");
    // the static resource version came from the shipped config/internal/bb-static-resource.properties
    assertFalse(PlatformTestSupport.servicesLog().contains("bb-static-resource.properties"));
  }

  @Test
  public void tagsIncludeTheirTaglibPages() throws Exception
  {
    String html = get("/taglib-pages.jsp", 200);
    // bb:inlineScript through its start and end pages, the rest of the page after it
    assertContains(html, "<script type=\"text/javascript\" data-language=\"JAVASCRIPT\">\nvar shelf = 'B4';");
    // bb:search through the interface's search.jsp, bb:createAccountForm through create-account-form.jsp,
    // bb:simpleList through lists/content.jsp
    assertContains(html, "<form class=\"search\" method=\"get\" action=\"/library/find?\">",
                   "<input type=\"hidden\" name=\"showAdvanced\" value=\"true\">\nTitle\n</form>",
                   "<a href=\"/webapps/blackboard/execute/selfCreateUser?context=self_add\">Create a new account</a>",
                   "<p>Books</p>", "<li>Moby Dick</li><li>Ulysses</li>");
    // bbNG:userNametag of a user that is not there: the tags bundle's text in place of the name
    assertContains(html, "<span class=\"profileCardAvatarThumb\">User not available</span>");
  }

  @Test
  public void linksAndImagesCarryTheirAddressesAndNoValueShowsAsText() throws Exception
  {
    // Both flags are set so that bb:gatewayButtons shows the guest and new account links asserted
    // below.
    SystemRegistryUtil.setBoolean(SecurityDbUtil.KEY_GUEST_ALLOWED, true);
    SystemRegistryUtil.setBoolean(SecurityDbUtil.KEY_CREATE_ACCOUNT_ALLOWED, true);
    // numResults=1 shows the two-item inventory list one row per page, which brings up its show
    // all and select all links.
    String html = get("/links.jsp?numResults=1", 200);
    // bb:gatewayButtons with guest access and account creation allowed, bb:selectCourseId's browse button, the
    // inventory list's show all and select all (a page of one row), the list options' show all, an image link: the
    // renderers' addresses
    assertContains(html, "href=\"/webapps/login?action=guest_login\">Preview as guest</a>",
                   "href=\"/webapps/blackboard/execute/selfCreateUser?context=self_add&src=gateway\">Create a new account</a>",
                   "onclick=\"findCoursecourse_id(&quot;reader&quot;,&quot;shelfForm&quot;,&quot;course_id&quot;);\"",
                   "href=\"/links.jsp?sortDir=&startIndex=0&showAll=true\"", "href=\"/links.jsp?showAll=false\"",
                   "selectAll=true&selectAllMode=fromAllList\">Select all 2 items</a>",
                   "<a href=\"/library/shelf\"><img src=\"/images/shelf.gif\" name=\"shelfImage\" alt=\"Shelf\">");
    // the mini flyout: its id and class names on its element, its value on the button that runs its script
    assertContains(html, "<span id=\"flyout_1\" class=\"miniFlyout editShelf\"",
                   "title=\"Change the shelf\" onclick=\"return false;\">B4</button>");
    // no flag, id, name, class name, address or script in the visible text
    String text = html.replaceAll("(?s)<script.*?</script>|<[^>]*>", " ");
    // The strip above removes scripts and tags, so finding any of these means it was printed as
    // visible text and not inside an attribute or script.
    for (String value : new String[] { "true", "false", "javascript:", "reader", "shelfForm", "course_id", "shelfList",
                                       "flyout_1", "editShelf", "miniFlyout", "align:right", "shelfImage", "links.jsp",
                                       "shelf.gif", "/library", "/webapps" })
    {
      // The message carries the stripped text to show where the value appeared.
      assertFalse(value + " in\n" + text, text.contains(value));
    }
  }

  @Test
  public void editorTextBoxFormBuilderInstructionsAndStepRenderTheirValues() throws Exception
  {
    // The log's length before the request, so only lines written while serving it are checked
    // below.
    int logMark = PlatformTestSupport.servicesLog().length();
    String html = get("/editor.jsp", 200);
    // bbNG:textbox through the editor's text box page: the text, its format and the editor's configuration
    assertContains(html, "<textarea name=\"descriptiontext\" id=\"descriptiontext\" rows=\"15\" cols=\"65\"",
                   "&lt;p&gt;A whale of a tale&lt;/p&gt;</textarea>", "name=\"descriptiontype\"",
                   "<p class=\"stepHelp\">Say what the lesson is about.</p>", "tinyMCE.init({", "elements:'descriptiontext'",
                   "/tinymce/tiny_mce/tiny_mce.js");
    // bbNG:customFormBuilder: its component with name and value, the editor's options for new components
    assertContains(html, "<label class=\"componentName\" id=\"objectives_name\" for=\"objectives_input\">Objectives</label>",
                   "value=\"Read chapter one\"", "new customFormBuilder.CustomFormBuilder( 'plan', {");
    // bb:instructions and bb:step: the texts given, the required marker's text looked up in the tags bundle
    assertContains(html, "<p class=\"stepHelp\" tabindex=\"0\">Describe the lesson below.</p>",
                   "<span class=\"stepNumber\">3</span> Review</h3>", "Check the values before you submit.");
    // no object's name (class@hash) in the page, no error logged for the request
    assertTrue(html, !html.matches("(?s).*[A-Za-z]@[0-9a-f]{4,}.*"));
    String logged = PlatformTestSupport.servicesLog().substring(logMark);
    // " - ERROR - " is how the services log marks error lines.
    assertFalse(logged, logged.contains(" - ERROR - "));
  }

  @Test
  public void earlyWarningRuleIsEvaluatedOnRefreshAndShownWithTheToolsTexts() throws Exception
  {
    // a course whose students opened it today, 10 days ago and never; its teacher never; the rule warns after 7 days
    PlatformTestSupport.sql("INSERT INTO course_users (pk1, crsmain_pk1, users_pk1, role, row_status, last_access_date) VALUES"
                            + " (nextval('course_users_seq'), 900, 1, 'S', 0, now()), (nextval('course_users_seq'), 900, 2, 'S', 0,"
                            + " now() - interval '10 days'), (nextval('course_users_seq'), 900, 3, 'S', 0, NULL),"
                            + " (nextval('course_users_seq'), 900, 4, 'P', 0, NULL)");
    // RETURNING gives the new rule's key; -1 if no row comes back.
    int ruleKey = JdbcQueryHelper.get("INSERT INTO ews_rule (pk1, crsmain_pk1, name, inactive_days) VALUES"
                                      + " (nextval('ews_rule_seq'), 900, 'Inactive for a week', 7) RETURNING pk1").getFirstInt(-1);
    // Course key 900 matches the crsmain_pk1 of the rows above.
    Id courseId = Id.generateId(Course.DATA_TYPE, 900L);
    // The rule key in external form, e.g. key 5 gives "_5_1".
    String ruleId = "_" + ruleKey + "_1";

    NautilusEwsRuleDisplayItem item = NautilusEwsRuleDisplayHelper.handleUpdateAction(courseId, ruleId, "REWS", "v1");
    // Two of the three students are past 7 days: the one from 10 days ago and the one who never
    // opened the course. The teacher, role P, who also never opened it, is not counted.
    assertEquals("Inactive for a week (2)", item.getRuleTitleDisplay());
    assertTrue(item.getLastRefreshDate(), item.getLastRefreshDate().startsWith("Refreshed "));
    // a rule no longer there comes back flagged, a navigation goes to the tool's page of the course
    assertFalse(NautilusEwsRuleDisplayHelper.handleUpdateAction(courseId, "_" + (ruleKey + 1000) + "_1", "REWS", "v2").getRuleFound());
    String url = NautilusEwsRuleDisplayHelper.handleNavigateAction(courseId, ruleId, "VEWS");
    // _900_1 is the external form of the course id built above.
    assertTrue(url, url.endsWith("/webapps/blackboard/execute/ews/dashboard?course_id=_900_1"));
    assertEquals("View early warnings", NautilusEwsRuleDisplayHelper.getActions().get(0).getLabel());
  }

  @Test
  public void reportBundleFormOffersTheCourseReportsWithTheBundlesFormatAndParameterValues() throws Exception
  {
    // a course report for an engine producing PDF and HTML files, with a start date; bundle 7 runs it as PDF from 2026-01-05
    PlatformTestSupport.sql("INSERT INTO report_provider (name, formats) VALUES ('rptdesign', 'PDF,HTML,DYNAMIC_HTML') ON CONFLICT DO NOTHING");
    ReportDefinition def = new ReportDefinition();
    def.setName("Course activity");
    def.setProvider("rptdesign");
    ReportDefinitionManagerFactory.getInstance().save(def, null);
    // A system report of the same engine, which the course report type is expected not to offer.
    ReportDefinition system = new ReportDefinition();
    system.setName("Logins");
    system.setProvider("rptdesign");
    ReportDefinitionManagerFactory.getInstance().save(system, null);
    // Each definition gets its view type; only the course one matches the page's type parameter.
    PlatformTestSupport.sql("INSERT INTO report_def_type (report_def_pk1, name) VALUES (?, 'course.content.report.VIEW'), "
                            + "(?, 'system.report.VIEW')", def.getId(), system.getId());
    // The workContext parameter is expected to stay off the form; only the start date shows as a
    // field.
    PlatformTestSupport.sql("INSERT INTO report_def_param (report_def_pk1, name, label, data_type) VALUES "
                            + "(?, 'startDate', 'Start date', 'date'), (?, 'param#course#id', 'Course', 'workContext')",
                            def.getId(), def.getId());
    // Puts the course report in bundle 7 as PDF, which the form shows checked and with PDF
    // selected.
    int bundled = JdbcQueryHelper.get("INSERT INTO report_bundle_def (pk1, report_bundle_pk1, report_def_pk1, format) "
                                      + "VALUES (nextval('report_bundle_def_seq'), 7, ?, 'PDF') RETURNING pk1")
        .setId(1, def.getId()).getFirstInt(-1);
    // The stored value the form fills in for the start date.
    PlatformTestSupport.sql("INSERT INTO report_bundle_def_param (report_bundle_def_pk1, name, value) VALUES (?, 'startDate', '2026-01-05')",
                            bundled);

    String html = get("/report-bundle.jsp?bundle=7&type=course.content.report.VIEW", 200);
    // The check box id. Its script toggles the element whose id adds "-Div".
    String key = "rd-" + def.getId().toExternalString();
    assertContains(html, "id=\"" + key + "\" onclick=\"div_utils.toggleDiv('" + key + "-Div')\" checked>",
                   "<label for=\"" + key + "\">Course activity</label>", "<option value=\"PDF\" selected>PDF</option>",
                   "<option value=\"HTML\" >HTML</option>", "No brand", "Start date", "value=\"2026-01-05\"");
    // The engine's DYNAMIC_HTML format, the system report and the work context parameter all stay
    // off the form.
    assertFalse(html, html.contains("DYNAMIC_HTML") || html.contains("Logins") || html.contains("param#course#id"));
  }

  @Test
  public void testsContextMenuOffersTheItemAnalysisToolAPlugInInstalled() throws Exception
  {
    // The Test handler is stored and the cached plug-in data refreshed, so the content below is
    // handled as a test.
    ContentHandler handler = new ContentHandler();
    handler.setHandle(ContentHandlerInfo.Test.getHandle());
    handler.setName("Test");
    ContentHandlerDbPersister.Default.getInstance().persist(handler);
    PlugInManagerFactory.getInstance().refreshCachedInfo();
    // a user who may modify tests and grades, at a test of a course
    SystemRoleEntitlementDbPersister.Default.getInstance().persist(new RoleEntitlement("COURSE_CREATOR", "course.assessment.MODIFY"));
    SystemRoleEntitlementDbPersister.Default.getInstance().persist(new RoleEntitlement("COURSE_CREATOR", "course.gradebook.MODIFY"));
    User teacher = PlatformTestSupport.storeUser("iateacher", User.SystemRole.COURSE_CREATOR);
    Course course = PlatformTestSupport.storeCourse("IA-101", "Item analysis");
    // The course and the teacher become the current context that the menu is built for.
    ContextManagerFactory.getInstance().setContext(null, course.getId(), teacher.getId(), Id.UNSET_ID, Id.UNSET_ID);
    Content test = new Content();
    // The id is generated, not stored; 901 reappears as content_id=_901_1 in the link.
    test.setId(Id.generateId(Content.DATA_TYPE, 901L));
    test.setContentHandler(ContentHandlerInfo.Test.getHandle());
    List<ContextMenuItem> items = ContentRendererUtil.getContextMenuItems(null, test, course.getId().toExternalString(), false, null, null, false);
    // Before the navigation item exists the menu has no entry with its handle.
    assertFalse(items.stream().anyMatch(i -> "loc-ia-nav-1".equals(i.getId())));

    // the tool a plug-in installs as a link of type item_analysis
    PlatformTestSupport.sql("INSERT INTO navigation_item (pk1, internal_handle, application, label, href, subgroup, visible_ind, "
                            + "launch_ind, enabled_mask, navigation_type, component_type) VALUES (nextval('navigation_item_seq'), "
                            + "'loc-ia-nav-1', 'loc-ia', 'Item Analysis', '/webapps/loc-ia/run?course_id=@X@course.pk_string@X@', "
                            + "'item_analysis', 'Y', 'N', 3, 'COURSE', 'MENU_ITEM')");
    // Read again after the insert. The href's course placeholder is expected to become the
    // course's external id, with the content id appended.
    items = ContentRendererUtil.getContextMenuItems(null, test, course.getId().toExternalString(), false, null, null, false);
    ContextMenuItem analysis = items.stream().filter(i -> "loc-ia-nav-1".equals(i.getId())).findFirst().get();
    assertEquals("Item Analysis", analysis.getTitle());
    assertEquals("/webapps/loc-ia/run?course_id=" + course.getId().toExternalString() + "&content_id=_901_1", analysis.getUrl());
    // Clears the context set for this test.
    ContextManagerFactory.getInstance().releaseContext();
  }

  @Test
  public void attemptStatusPanelShowsTheStudentOfTheAttempt() throws Exception
  {
    Course course = PlatformTestSupport.storeCourse("GB-101", "Grading");
    User student = PlatformTestSupport.storeUser("gbstudent", User.SystemRole.DEFAULT);
    // Enrols the student as available and active; the attempt is reached through this enrolment.
    int member = JdbcQueryHelper.get("INSERT INTO course_users (pk1, crsmain_pk1, users_pk1, role, available_ind, row_status)"
                                     + " VALUES (nextval('course_users_seq'), ?, ?, 'S', 'Y', 0) RETURNING pk1")
        .setId(1, course.getId()).setId(2, student.getId()).getFirstInt(-1);
    int column = JdbcQueryHelper.get("INSERT INTO gradebook_main (pk1, crsmain_pk1, title) VALUES (nextval('gradebook_main_seq'), ?,"
                                     + " 'Essay') RETURNING pk1").setId(1, course.getId()).getFirstInt(-1);
    // The grade row joins the Essay column and the enrolment, and the attempt hangs off it.
    int grade = JdbcQueryHelper.get("INSERT INTO gradebook_grade (pk1, gradebook_main_pk1, course_users_pk1) VALUES"
                                    + " (nextval('gradebook_grade_seq'), ?, ?) RETURNING pk1").setInt(1, column).setInt(2, member)
        .getFirstInt(-1);
    int attempt = JdbcQueryHelper.get("INSERT INTO attempt (pk1, gradebook_grade_pk1, attempt_date, status) VALUES"
                                      + " (nextval('attempt_seq'), ?, now(), '2') RETURNING pk1").setInt(1, grade).getFirstInt(-1);

    // Attempt ids take the external form _<pk>_1.
    String html = get("/attempt.jsp?attempt_id=_" + attempt + "_1", 200);
    assertContains(html, "<span class=\"currentUser\">gbstudent Test (gbstudent) 1/1 ");
    // graded anonymously: neither the panel nor the bottom nav bar names the student
    html = get("/attempt.jsp?anonymous=true&attempt_id=_" + attempt + "_1", 200);
    // Graded anonymously, the student is labelled by the attempt's key instead of the user name.
    assertContains(html, "Student (attempt " + attempt + ")");
    assertFalse(html, html.contains("(gbstudent)"));
    // hidden in the grade center and shown again
    Id memberId = Id.generateId(CourseUserInformation.DATA_TYPE, member);
    // 1 is expected for this single enrolment.
    assertEquals(1, CourseUserInformationDAO.get().hideStudent(memberId));
    assertTrue(CourseUserInformationDAO.get().getStudent(memberId).isHidden());
    CourseUserInformationDAO.get().showStudent(memberId);
    assertFalse(CourseUserInformationDAO.get().getStudent(memberId).isHidden());
  }

  @Test
  public void rowsHaveCheckBoxesAndTheSubmitStepFollowsTheLastStepOfTheGroups() throws Exception
  {
    String html = get("/selection.jsp", 200);
    // bbNG:listCheckboxElement in bbNG:inventoryList: each row's check box submits the row's value
    assertContains(html, "<input type=\"checkbox\" name=\"book\" value=\"Moby Dick\"",
                   "<input type=\"checkbox\" name=\"book\" value=\"Ulysses\"");
    // all steps in one bbNG:stepGroup: its title shown, its steps numbered, the submit step after the last one
    assertContains(html, ">Shelving</a>", "<span class=\"stepNumber\">2</span> Label", "<span class=\"stepNumber\">3</span> Submit");
    // a step group without steps
    assertContains(html, ">Extras</a>");
  }

  @Test
  public void submitStepShowsTheNotesAskedForAndASequenceMapsSubmitStepNoNumber() throws Exception
  {
    String[] notes = { "Indicates a required field.", "Indicates a field with unsaved changes." };
    // flags=true asks the page for both notes; the second request below leaves it out.
    String html = get("/submit-notes.jsp?flags=true", 200);
    assertContains(html, notes);
    // the data collection's submit step numbered after its step, the sequence map's without a number
    assertContains(html, "<span class=\"stepNumber\">2</span> Submit", "<h3 class=\"stepTitle\">Submit</h3>");
    // Without flags neither note may appear.
    html = get("/submit-notes.jsp", 200);
    assertFalse(html, html.contains(notes[0]) || html.contains(notes[1]));
  }

  @Test
  public void stepWithoutTitleGivesTheTagsError() throws Exception
  {
    // The tag's error ends the request with status 500, and the body read from the error stream
    // holds its message.
    String html = get("/step-without-title.jsp", 500);
    assertTrue(html, html.contains("The title attribute is required for a Step tag."));
  }

  /**
   * Each part is looked for on its own; their order in the page is not checked.
   */
  private static void assertContains(String html, String... parts)
  {
    for (String part : parts)
    {
      assertTrue(part + " in\n" + html, html.contains(part));
    }
  }

  private static String get(String path, int expectedStatus) throws Exception
  {
    HttpURLConnection c = (HttpURLConnection) new URL(_base + path).openConnection();
    // The status is read first, because getInputStream throws for a status of 400 or above; the
    // error stream is read then instead.
    int status = c.getResponseCode();
    try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream())
    {
      // Bodies are decoded as UTF-8 whatever the response declares.
      String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
      // Asserted after reading, so a wrong status shows the body.
      assertEquals(path + ": " + body, expectedStatus, status);
      return body;
    }
  }
}
