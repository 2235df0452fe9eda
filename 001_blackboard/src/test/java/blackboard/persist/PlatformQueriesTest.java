package blackboard.persist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import blackboard.base.FormattedText;
import blackboard.data.announcement.Announcement;
import blackboard.data.announcement.ExtendedAnnouncement;
import blackboard.data.content.Content;
import blackboard.data.content.ContentStatus;
import blackboard.data.content.Link;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.discussionboard.Conference;
import blackboard.data.discussionboard.Forum;
import blackboard.data.navigation.CourseNavigationItem;
import blackboard.data.navigation.CourseToc;
import blackboard.data.navigation.NavigationItem;
import blackboard.data.navigation.Tab;
import blackboard.data.navigation.TabGroup;
import blackboard.data.navigation.TabTabGroup;
import blackboard.data.user.User;
import blackboard.persist.announcement.AnnouncementDbPersister;
import blackboard.persist.content.ContentDbPersister;
import blackboard.persist.content.ContentStatusDbLoader;
import blackboard.persist.content.LinkDbPersister;
import blackboard.persist.course.CourseMembershipDbLoader;
import blackboard.persist.discussionboard.ConferenceDbPersister;
import blackboard.persist.discussionboard.ForumDbPersister;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.navigation.CourseNavigationItemDbLoader;
import blackboard.persist.navigation.CourseNavigationItemDbPersister;
import blackboard.persist.navigation.CourseTocDbPersister;
import blackboard.persist.navigation.NavigationItemDbPersister;
import blackboard.persist.navigation.impl.TabDAO;
import blackboard.persist.navigation.impl.TabGroupDAO;
import blackboard.persist.navigation.impl.TabTabGroupDAO;
import blackboard.persist.registry.ForumRegistryEntryDbLoader;
import blackboard.platform.announcement.service.AnnouncementManagerEx;
import blackboard.platform.announcement.service.AnnouncementManagerExFactory;
import blackboard.platform.authentication.AuthenticationLogEntry;
import blackboard.platform.authentication.AuthenticationProvider;
import blackboard.platform.authentication.AuthenticationProviderLogCounts;
import blackboard.platform.authentication.EventType;
import blackboard.platform.authentication.impl.AuthenticationLogCountsDAO;
import blackboard.platform.blog.Blog;
import blackboard.platform.blog.BlogManagerFactory;
import blackboard.platform.blog.impl.BlogDAO;
import blackboard.platform.branding.BrandDefinition;
import blackboard.platform.email.EmailUserLoaderUtil;
import blackboard.platform.plugin.PlugInDbLoader;
import blackboard.platform.roster.dao.RosterDAO;
import blackboard.platform.roster.dao.RosterUser;
import blackboard.platform.security.RoleEntitlement;
import blackboard.platform.security.persist.SystemRoleEntitlementDbPersister;
import blackboard.platform.term.CourseTerm;
import blackboard.platform.term.Term;
import blackboard.platform.term.impl.CourseTermDAO;
import blackboard.platform.term.impl.TermDAO;
import blackboard.portal.data.BrandAssociation;
import blackboard.portal.data.CourseBrand;
import blackboard.portal.data.Module;
import blackboard.portal.data.PortalBranding;
import blackboard.portal.persist.ModuleDbPersister;
import blackboard.portal.persist.impl.CourseBrandDAO;
import blackboard.portal.persist.impl.PortalBrandingDbMap;
import blackboard.test.PlatformTestSupport;

import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The external SQL templates of the announcement lists, authentication log counts, blogs, content status, course
 * brand, course navigation items, terms, course memberships with their users, forum registry, plug-in modules, portal
 * tabs and tab groups and the roster, run through their callers on the started platform with rows of their own.
 */
public class PlatformQueriesTest
{
  @BeforeClass
  public static void startPlatform() throws Exception
  {
    PlatformTestSupport.start("bb_platform_queries");
  }

  private static Calendar daysFromNow(int days)
  {
    Calendar calendar = Calendar.getInstance();
    calendar.add(Calendar.DAY_OF_MONTH, days);
    return calendar;
  }

  @Test
  public void courseMembershipsLoadWithTheirUsers() throws Exception
  {
    Course course = PlatformTestSupport.storeCourse("cm-course", "memberships");
    User teacher = PlatformTestSupport.storeUser("cmteacher", User.SystemRole.DEFAULT);
    User student = PlatformTestSupport.storeUser("cmstudent", User.SystemRole.DEFAULT);
    CourseMembership teaching = PlatformTestSupport.enrol(course, teacher.getId(), CourseMembership.Role.INSTRUCTOR);
    PlatformTestSupport.enrol(course, student.getId(), CourseMembership.Role.STUDENT);
    CourseMembershipDbLoader loader = CourseMembershipDbLoader.Default.getInstance();

    assertEquals("cmteacher", loader.loadById(teaching.getId(), null, true).getUser().getUserName());
    assertEquals("cmstudent", loader.loadByUserId(student.getId(), null, true, true, true).get(0).getUser().getUserName());
    assertEquals(2, loader.loadByCourseId(course.getId(), null, true).size());
    List<CourseMembership> withInfo = loader.loadByCourseIdWithUserInfo(course.getId());
    assertEquals(2, withInfo.size());
    assertEquals(2, EmailUserLoaderUtil.loadByCourseId(course.getId()).size());
    assertEquals(withInfo.get(0).getUserId(), withInfo.get(0).getUser().getId());
    assertEquals("cmstudent",
                 loader.loadByCourseIdAndRole(course.getId(), CourseMembership.Role.STUDENT, null, true).get(0).getUser()
                     .getUserName());
    assertEquals(1, loader.loadByCourseIdAndRoleOnlyActiveUsers(course.getId(), CourseMembership.Role.STUDENT).size());
    List<CourseMembership> instructors = loader.loadByCourseIdAndInstructorFlag(course.getId(), null, true);
    assertEquals(1, instructors.size());
    assertEquals("cmteacher", instructors.get(0).getUser().getUserName());
    assertEquals(student.getId(), loader.loadByCourseAndUserId(course.getId(), student.getId(), null, true).getUser().getId());
    Map<Id, List<User>> byCourse = loader.loadInstructorsByUser(student.getId());
    assertEquals(teacher.getId(), byCourse.get(course.getId()).get(0).getId());
  }

  private static Announcement announce(Course course, User creator, String title, Announcement.Type type, Calendar end)
      throws Exception
  {
    Announcement announcement = new Announcement();
    announcement.setCourseId(course.getId());
    announcement.setCreatorUserId(creator.getId());
    announcement.setTitle(title);
    announcement.setBody(new FormattedText("text", FormattedText.Type.PLAIN_TEXT));
    announcement.setType(type);
    announcement.setShowOnCourses(true);
    announcement.setRestrictionStartDate(daysFromNow(-2));
    announcement.setRestrictionEndDate(end);
    AnnouncementDbPersister.Default.getInstance().persistSimple(announcement, null);
    return announcement;
  }

  private static String titles(List<ExtendedAnnouncement> announcements)
  {
    return announcements.stream().map(a -> a.getAnnouncement().getTitle()).collect(Collectors.joining(" "));
  }

  @Test
  public void announcementListsOfCoursesAndUsers() throws Exception
  {
    Course course = PlatformTestSupport.storeCourse("an-course", "announcements");
    User student = PlatformTestSupport.storeUser("anstudent", User.SystemRole.DEFAULT);
    PlatformTestSupport.enrol(course, student.getId(), CourseMembership.Role.STUDENT);
    announce(course, student, "current", Announcement.Type.COURSE, null);
    announce(course, student, "ended", Announcement.Type.COURSE, daysFromNow(-1));
    announce(PlatformTestSupport.storeCourse("an-system", "system"), student, "system", Announcement.Type.SYSTEM, null);
    AnnouncementManagerEx mgr = AnnouncementManagerExFactory.getInstance();

    assertEquals("current", titles(mgr.loadExtendedByCourse(course.getId(), false)));
    assertEquals("system current", titles(mgr.loadExtendedByCourse(course.getId(), true)));
    assertEquals("system current ended", titles(mgr.loadExtendedByCourseWithUnavailable(course.getId())));
    assertEquals("system current", titles(mgr.loadExtendedByCourseAndDateSince(course.getId(), daysFromNow(-3))));
    assertEquals("", titles(mgr.loadExtendedByCourseAndDateSince(course.getId(), daysFromNow(-1))));
    assertEquals("system current", titles(mgr.loadExtendedByUser(student.getId(), User.SystemRole.DEFAULT)));
    assertEquals("system current",
                 titles(mgr.loadExtendedByUserAndDateSince(student.getId(), daysFromNow(-3), User.SystemRole.DEFAULT)));
    assertEquals("current", titles(mgr.loadExtendedByUserAndType('C', student.getId(), User.SystemRole.DEFAULT, null)));
    assertEquals("system",
                 titles(mgr.loadExtendedByUserAndType('S', student.getId(), User.SystemRole.DEFAULT, daysFromNow(-3))));
  }

  private static AuthenticationLogEntry event(Id providerId, EventType type)
  {
    AuthenticationLogEntry entry = new AuthenticationLogEntry();
    entry.setAuthProviderId(providerId);
    entry.setEventType(type);
    return entry;
  }

  @Test
  public void authenticationLogCountsAreCountedSubtractedSummedAndCleared() throws Exception
  {
    AuthenticationLogCountsDAO dao = new AuthenticationLogCountsDAO();
    Id provider = Id.generateId(AuthenticationProvider.DATA_TYPE, 4711);
    for (EventType type : new EventType[] { EventType.Login, EventType.Login, EventType.FailedLogin_Username,
                                            EventType.FailedLogin_Password, EventType.Logout, EventType.SessionExpire,
                                            EventType.Error, EventType.Info, EventType.LoginCreated })
    {
      dao.updateLogCount(event(provider, type));
    }
    dao.updateLogCount(event(null, EventType.Login));

    AuthenticationProviderLogCounts counts = dao.getCountsByAuthProviderId(provider);
    assertEquals(Integer.valueOf(2), counts.getLoginCount());
    assertEquals(Integer.valueOf(1), counts.getFailedLoginCountUsername());
    assertEquals(Integer.valueOf(1), counts.getFailedLoginCountPassword());
    assertEquals(Integer.valueOf(1), counts.getLogoutCount());
    assertEquals(Integer.valueOf(1), counts.getExpireCount());
    assertEquals(Integer.valueOf(1), counts.getErrorCount());
    assertEquals(Integer.valueOf(1), counts.getInfoCount());
    assertEquals(Integer.valueOf(1), counts.getLoginCreatedCount());
    assertEquals(Integer.valueOf(1), dao.getCountsByAuthProviderId(Id.UNSET_ID).getLoginCount());
    assertEquals(Integer.valueOf(2), dao.getCountsByAuthProviderId(null).getLoginCount());

    dao.subtractCounts(provider, 1, 0, 1, 0, 0, 0, 0, 0);
    counts = dao.getCountsByAuthProviderId(provider);
    assertEquals(Integer.valueOf(1), counts.getLoginCount());
    assertEquals(Integer.valueOf(0), counts.getFailedLoginCountPassword());

    dao.clearLogCounts(provider);
    counts = dao.getCountsByAuthProviderId(provider);
    assertEquals(Integer.valueOf(0), counts.getLoginCount());
    assertTrue(counts.getLastClear() != null);
    assertEquals(Integer.valueOf(1), dao.getCountsByAuthProviderId(Id.UNSET_ID).getLoginCount());
  }

  @Test
  public void unavailableBlogsOfTheUsersCourses() throws Exception
  {
    Course course = PlatformTestSupport.storeCourse("bl-course", "blogs");
    User student = PlatformTestSupport.storeUser("blstudent", User.SystemRole.DEFAULT);
    PlatformTestSupport.enrol(course, student.getId(), CourseMembership.Role.STUDENT);
    Blog open = new Blog();
    open.setCourseId(course.getId());
    open.setTitle("open");
    BlogDAO.get().persist(open);
    Blog closed = new Blog();
    closed.setCourseId(course.getId());
    closed.setTitle("closed");
    closed.setIsAvailable(false);
    BlogDAO.get().persist(closed);

    assertEquals(List.of(closed.getId()), BlogManagerFactory.getInstance().getUnavailableBlogs(student.getId()));
  }

  @Test
  public void contentStatusOfEachMember() throws Exception
  {
    Course course = PlatformTestSupport.storeCourse("cs-course", "content status");
    User reader = PlatformTestSupport.storeUser("csreader", User.SystemRole.DEFAULT);
    User other = PlatformTestSupport.storeUser("csother", User.SystemRole.DEFAULT);
    PlatformTestSupport.enrol(course, reader.getId(), CourseMembership.Role.STUDENT);
    PlatformTestSupport.enrol(course, other.getId(), CourseMembership.Role.INSTRUCTOR);
    Content content = PlatformTestSupport.storeContent(course, null, "reading", false);
    ContentDbPersister.Default.getInstance().markReviewed(content.getId(), reader.getId());

    List<ContentStatus> statuses = ContentStatusDbLoader.Default.getInstance().loadByContentId(content.getId());
    assertEquals(2, statuses.size());
    assertTrue(statuses.get(0).getReviewedDate() == null);
    assertTrue(statuses.get(1).getReviewedDate() != null);
    assertTrue(statuses.get(1).getPassesRule());
    assertTrue(statuses.get(1).getAvailGroup());
    assertEquals("csreader", ((User) statuses.get(1).getBbAttributes().getObject("User")).getUserName());
  }

  @Test
  public void firstCourseBrand() throws Exception
  {
    CourseBrand brand = new CourseBrand();
    brand.setNavColorBg("#003366");
    CourseBrandDAO.get().persist(brand);
    CourseBrand other = new CourseBrand();
    other.setNavColorBg("#ffffff");
    CourseBrandDAO.get().persist(other);

    assertEquals("#003366", CourseBrandDAO.get().loadFirst().getNavColorBg());
  }

  @Test
  public void courseNavigationItemsByFamilyAndApplication() throws Exception
  {
    Course course = PlatformTestSupport.storeCourse("nv-course", "navigation");
    NavigationItem item = new NavigationItem();
    item.setInternalHandle("nv-tool");
    item.setApplication("nv-application");
    item.setFamily("nv-family");
    item.setLabel("tool");
    NavigationItemDbPersister.Default.getInstance().persist(item);
    CourseNavigationItem courseItem = new CourseNavigationItem();
    courseItem.setCourseId(course.getId());
    courseItem.setInternalHandle("nv-tool");
    courseItem.setIsEnabled(true);
    CourseNavigationItemDbPersister.Default.getInstance().persist(courseItem);
    CourseNavigationItemDbLoader loader = CourseNavigationItemDbLoader.Default.getInstance();

    assertEquals(courseItem.getId(), loader.loadByCourseIdAndFamily(course.getId(), "nv-family", null).get(0).getId());
    CourseNavigationItemDbPersister.Default.getInstance().updateByCourseIdAndApplication(course.getId(), "nv-application",
                                                                                        false);
    assertFalse(loader.loadByCourseIdAndFamily(course.getId(), "nv-family", null).get(0).getIsEnabled());
    assertFalse(loader.loadByCourseIdAndInternalHandle(course.getId(), "nv-tool").getIsEnabled());
  }

  @Test
  public void termsWithTheirCourseCountsAndTheUsersCourseTerms() throws Exception
  {
    Course course = PlatformTestSupport.storeCourse("tm-course", "terms");
    User student = PlatformTestSupport.storeUser("tmstudent", User.SystemRole.DEFAULT);
    PlatformTestSupport.enrol(course, student.getId(), CourseMembership.Role.STUDENT);
    Term open = new Term();
    open.setName("tm open");
    open.setIsAvailable(true);
    open.setSourcedidId("tm-open");
    TermDAO.get().persist(open);
    Term closed = new Term();
    closed.setName("tm closed");
    closed.setSourcedidId("tm-closed");
    TermDAO.get().persist(closed);
    CourseTerm courseTerm = new CourseTerm();
    courseTerm.setCourseId(course.getId());
    courseTerm.setTermId(open.getId());
    CourseTermDAO.get().persist(courseTerm);

    List<Term> available = TermDAO.get().loadTerms(true);
    assertEquals(1, available.size());
    assertEquals(1, available.get(0).getCoursesPerTerm());
    assertEquals(2, TermDAO.get().loadTerms(false).size());
    assertEquals(open.getId(), CourseTermDAO.get().loadByUserId(student.getId()).get(0).getTermId());
  }

  @Test
  public void forumRegistryEntryByKeyAndValueInTheCourse() throws Exception
  {
    Course course = PlatformTestSupport.storeCourse("fr-course", "forums");
    Conference conference = new Conference();
    conference.setCourseId(course.getId());
    conference.setTitle("board");
    ConferenceDbPersister.Default.getInstance().persist(conference);
    Forum forum = new Forum();
    forum.setConferenceId(conference.getId());
    forum.setTitle("forum");
    ForumDbPersister.Default.getInstance().persist(forum);
    // no forum registry persister is implemented
    PlatformTestSupport.sql("INSERT INTO forum_registry (pk1, registry_key, registry_value, forummain_pk1)"
                            + " VALUES (nextval('forum_registry_seq'), 'fr-key', 'fr-value', ?)", forum.getId());
    ForumRegistryEntryDbLoader loader = ForumRegistryEntryDbLoader.Default.getInstance();

    assertEquals(forum.getId(), loader.loadByLinkRefIdAndKey("fr-key", course.getId(), "fr-value").getForumId());
    assertNull(loader.loadByLinkRefIdAndKey("fr-key", course.getId(), "other"));
  }

  @Test
  public void disabledModulesOfAPlugInOutsideModuleGroups() throws Exception
  {
    Id plugIn = Id.generateId(blackboard.platform.plugin.PlugIn.DATA_TYPE, 4712);
    PlugInDbLoader loader = PlugInDbLoader.Default.getInstance();
    assertFalse(loader.hasDisabledModulesWithNoModuleGroupAssociations(plugIn));
    Module module = new Module();
    module.setTitle("md module");
    module.setPlugInId(plugIn);
    module.setEnabledInd(false);
    ModuleDbPersister.Default.getInstance().persist(module);

    assertTrue(loader.hasDisabledModulesWithNoModuleGroupAssociations(plugIn));
  }

  @Test
  public void tabsAndTabGroupsTheUserManages() throws Exception
  {
    String entitlement = "system.tabgroups.test.VIEW";
    SystemRoleEntitlementDbPersister.Default.getInstance().persist(new RoleEntitlement(User.SystemRole.COURSE_CREATOR.getIdentifier(),
                                                                                       entitlement));
    User manager = PlatformTestSupport.storeUser("tbmanager", User.SystemRole.COURSE_CREATOR);
    User plain = PlatformTestSupport.storeUser("tbplain", User.SystemRole.DEFAULT);
    Tab tab = new Tab();
    tab.setLabel("tb tab");
    TabDAO.get().persist(tab);
    TabGroup group = new TabGroup();
    group.setLabel("tb group");
    TabGroupDAO.get().persist(group);
    TabTabGroup link = new TabTabGroup();
    link.setTabId(tab.getId());
    link.setTabGroupId(group.getId());
    TabTabGroupDAO.get().persist(link);

    assertEquals(tab.getId(), TabDAO.get().loadAllForUser(manager.getId(), entitlement).get(0).getId());
    assertEquals(tab.getId(), TabDAO.get().loadByTabGroupIdForUser(group.getId(), manager.getId(), entitlement).get(0)
        .getId());
    assertEquals(group.getId(), TabGroupDAO.get().loadAllForUser(manager.getId(), entitlement).get(0).getId());
    assertEquals(group.getId(), TabGroupDAO.get().loadParentTabGroups(tab.getId()).get(0).getId());
    assertTrue(TabDAO.get().loadAllForUser(plain.getId(), entitlement).isEmpty());
    assertTrue(TabGroupDAO.get().loadAllForUser(plain.getId(), entitlement).isEmpty());
  }

  @Test
  public void tabsOfTheTocAndTheContentLinkingThem() throws Exception
  {
    Course course = PlatformTestSupport.storeCourse("tl-course", "tab links");
    CourseToc toc = new CourseToc();
    toc.setCourseId(course.getId());
    toc.setLabel("tl toc");
    CourseTocDbPersister.Default.getInstance().persist(toc);
    Content content = PlatformTestSupport.storeContent(course, null, "tl content", false);
    Tab tocTab = linkedTab(course, toc.getId(), Link.ReferrerType.COURSE_TOC);
    Tab contentTab = linkedTab(course, content.getId(), Link.ReferrerType.CONTENT);
    // the links of an announcement under the same keys are left out
    linkedTab(course, toc.getId(), Link.ReferrerType.ANNOUNCEMENT);
    linkedTab(course, content.getId(), Link.ReferrerType.ANNOUNCEMENT);

    assertEquals(tocTab.getId(), TabDAO.get().loadByTocId(toc.getId()).getId());
    assertEquals(contentTab.getId(), TabDAO.get().loadByContentId(content.getId()).getId());
  }

  private static Tab linkedTab(Course course, Id referrerId, Link.ReferrerType referrerType) throws Exception
  {
    Tab tab = new Tab();
    tab.setLabel("tl " + referrerType);
    tab.setPosition(1); // after the tab that tabsAndTabGroupsTheUserManages lists first
    TabDAO.get().persist(tab);
    Link link = new Link();
    link.setCourseId(course.getId());
    link.setReferrerId(referrerId);
    link.setReferrerType(referrerType);
    link.setReferredToId(tab.getId());
    link.setTitle(tab.getLabel());
    LinkDbPersister.Default.getInstance().persist(link);
    return tab;
  }

  @Test
  public void rosterOfTheCourse() throws Exception
  {
    Course course = PlatformTestSupport.storeCourse("rs-course", "roster");
    User student = PlatformTestSupport.storeUser("rsstudent", User.SystemRole.DEFAULT);
    PlatformTestSupport.enrol(course, student.getId(), CourseMembership.Role.STUDENT);

    List<RosterUser> roster = new RosterDAO().loadRoster(course.getId());
    assertEquals(1, roster.size());
    assertEquals("rsstudent", roster.get(0).getUserId());
    assertEquals("S", roster.get(0).getUserRole());
  }

  @Test
  public void portalBrandingsGroupedAndOrdered() throws Exception
  {
    for (String name : new String[] { "gb-second", "gb-first" })
    {
      PortalBranding branding = new PortalBranding();
      branding.setName(name);
      branding.persist();
    }
    SimpleSelectQuery query = new SimpleSelectQuery(PortalBrandingDbMap.MAP);
    query.addLikeWhere("Name", "gb-%");
    query.getGroupBy().add("id");
    query.addOrderBy("Name");
    query.run();

    assertEquals("gb-first", ((PortalBranding) query.getResults().get(0)).getName());
    assertEquals(2, query.getResults().size());
  }

  @Test
  public void brandThemeAndPaletteLeaveTheHostName() throws Exception
  {
    BrandDefinition brand = new BrandDefinition(new BrandAssociation(), new PortalBranding(), null);
    brand.setHostName("bd.example.edu");
    brand.setTheme("_3_1");
    brand.setColorPalette("_4_1");

    assertEquals("bd.example.edu", brand.getHostName());
    assertEquals("_3_1", brand.getTheme());
    assertEquals("_4_1", brand.getColorPalette());
  }
}
