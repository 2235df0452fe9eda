package blackboard.persist;

import static blackboard.test.PlatformTestSupport.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import blackboard.data.content.Content;
import blackboard.data.content.Link;
import blackboard.data.content.metadata.Format;
import blackboard.data.content.metadata.Metadata;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.course.CourseTheme;
import blackboard.data.navigation.CourseToc;
import blackboard.data.user.User;
import blackboard.persist.content.LinkDbLoader;
import blackboard.persist.content.avlrule.AvailabilityRuleCalculatedGradeHelper;
import blackboard.persist.content.metadata.MetadataDbLoader;
import blackboard.persist.content.metadata.MetadataDbPersister;
import blackboard.persist.course.CourseDbPersister;
import blackboard.persist.course.CourseSearch;
import blackboard.persist.course.impl.CourseThemeDAO;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.PagedUnmarshallSelectQuery;
import blackboard.persist.navigation.CourseTocDbLoader;
import blackboard.persist.navigation.CourseTocDbPersister;
import blackboard.persist.user.UserDbPersister;
import blackboard.persist.user.UserSearch;
import blackboard.persist.user.impl.UserDbPersisterImpl;
import blackboard.persist.user.observer.ObserverAssociationManagerFactory;
import blackboard.persist.user.observer.ObserverUserStrategyDissociateQuery;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.course.CourseThemeManager;
import blackboard.platform.coursemenu.CourseTocManager;
import blackboard.platform.coursemenu.CourseTocManagerFactory;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.BbLocaleDbLoader;
import blackboard.platform.intl.BbLocaleDbPersister;
import blackboard.platform.persistence.PersistenceServiceFactory;
import blackboard.test.PlatformTestSupport;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The objects of config/schema/66_courses_users.sql through their callers on the started platform: courses (the
 * memberships' cached status, the course menu order, calculated grade criteria, course themes), users (observers), the
 * course and user searches, content metadata and locales.
 */
public class CoursesUsersObjectsTest
{
  @BeforeClass
  public static void startPlatform() throws Exception
  {
    PlatformTestSupport.start("bb_courses_users");
  }

  private static String cached(Course course)
  {
    return JdbcQueryHelper.get("SELECT row_status_crs_disable || '/' || row_status_cache FROM course_users WHERE crsmain_pk1 = ?")
        .setId(1, course.getId()).getFirstString(null);
  }

  private static CourseToc toc(Course course, String label, int position) throws Exception
  {
    CourseToc toc = new CourseToc();
    toc.setCourseId(course.getId());
    toc.setLabel(label);
    toc.setPosition(position);
    CourseTocDbPersister.Default.getInstance().persist(toc);
    return toc;
  }

  @Test
  public void aSavedCourseLinkIsChangedInPlace() throws Exception
  {
    Course course = PlatformTestSupport.storeCourse("crs-link", "link");
    CourseTocManager manager = CourseTocManagerFactory.getInstance();
    CourseToc target = toc(course, "target", 1);
    CourseToc toc = manager.createCourseLink(course.getId(), "link", true, target.getId().toExternalString(),
                                             Link.ReferredToType.CONTENT.toString());
    Link link = LinkDbLoader.Default.getInstance().loadByReferrerIdAndType(toc.getId(), Link.ReferrerType.COURSE_TOC);
    toc.setLabel("renamed");
    manager.persistCourseLinkToc(toc, link);
    assertEquals("[renamed, target]", CourseTocDbLoader.Default.getInstance().loadByCourseId(course.getId()).stream()
        .map(CourseToc::getLabel).sorted().toList().toString());
  }

  @Test
  public void courses() throws Exception
  {
    Course course = PlatformTestSupport.storeCourse("crs-disable", "disable");
    PlatformTestSupport.enrol(course, PlatformTestSupport.storeUser("crsmember", User.SystemRole.DEFAULT).getId(),
                              CourseMembership.Role.STUDENT);
    course.getBbAttributes().setInteger("RowStatus", 2);
    CourseDbPersister.Default.getInstance().persist(course);
    assertEquals("2/2", cached(course));
    course.getBbAttributes().setInteger("RowStatus", 0);
    CourseDbPersister.Default.getInstance().persist(course);
    assertEquals("0/0", cached(course));

    toc(course, "one", 1);
    toc(course, "two", 2);
    CourseToc three = toc(course, "three", 3);
    CourseTocManagerFactory.getInstance().repositionCourseToc(three.getId().toExternalString(), 1, 0L);
    assertEquals("[1three, 2one, 3two]", CourseTocDbLoader.Default.getInstance().loadByCourseId(course.getId()).stream()
        .map(t -> t.getPosition() + t.getLabel()).sorted().toList().toString());

    AvailabilityRuleCalculatedGradeHelper helper = AvailabilityRuleCalculatedGradeHelper.get();
    assertFalse(helper.doesCourseContainCalculatedGradeCriteria(course.getId()));
    sql("INSERT INTO gradebook_main (pk1, crsmain_pk1, deleted_ind, calculated_ind) VALUES (nextval('gradebook_main_seq'), ?, 'N', 'Y')",
        course.getId());
    sql("INSERT INTO avl_criteria (pk1, gradebook_main_pk1) SELECT nextval('avl_criteria_seq'), max(pk1) FROM gradebook_main");
    assertTrue(helper.doesCourseContainCalculatedGradeCriteria(course.getId()));
  }

  @Test
  public void users() throws Exception
  {
    User observer = PlatformTestSupport.storeUser("obsparent", User.SystemRole.DEFAULT);
    User child = PlatformTestSupport.storeUser("obschild", User.SystemRole.DEFAULT);
    ((UserDbPersisterImpl) UserDbPersister.Default.getInstance()).assignObserver(observer.getId(), child.getId());
    List<User> observed = ObserverAssociationManagerFactory.getInstance().loadUsersByAllStatus(observer);
    assertEquals(1, observed.size());
    assertEquals("obschild", observed.get(0).getUserName());

    new ObserverUserStrategyDissociateQuery().runQuery(observer, child);
    assertTrue(ObserverAssociationManagerFactory.getInstance().loadUsersByAllStatus(observer).isEmpty());
  }

  private static List<String> run(PagedUnmarshallSelectQuery query, boolean courses) throws Exception
  {
    query.setUsePaging(false);
    PersistenceServiceFactory.getInstance().getDbPersistenceManager().runDbQuery(query);
    List<String> ids = new ArrayList<String>();
    for (Object o : query.getResults())
    {
      ids.add(courses ? ((Course) o).getCourseId() : ((User) o).getUserName());
    }
    return ids;
  }

  @Test
  public void courseAndUserSearch() throws Exception
  {
    Course integrated = PlatformTestSupport.storeCourse("srch-a", "a");
    Course inDomain = PlatformTestSupport.storeCourse("srch-b", "b");
    PlatformTestSupport.storeCourse("srch-c", "c");
    User searcher = PlatformTestSupport.storeUser("srchadmin", User.SystemRole.NONE);
    User member = PlatformTestSupport.storeUser("srchusr-x", User.SystemRole.DEFAULT);
    PlatformTestSupport.storeUser("srchusr-y", User.SystemRole.DEFAULT);
    sql("INSERT INTO lms_integration (pk1, short_name, delegation_priority, delete_pending_ind) VALUES (nextval('lms_integration_seq'), 'Zeta', 1, 'N')");
    sql("INSERT INTO course_lms_integration (pk1, crsmain_pk1, lms_integration_pk1) SELECT nextval('course_lms_integration_seq'), ?, max(pk1) FROM lms_integration",
        integrated.getId());
    sql("INSERT INTO user_lms_integration (pk1, users_pk1, lms_integration_pk1) SELECT nextval('user_lms_integration_seq'), ?, max(pk1) FROM lms_integration",
        member.getId());
    sql("INSERT INTO domain (pk1, name) VALUES (nextval('domain_seq'), 'srch')");
    sql("INSERT INTO domain_course_coll (pk1, domain_pk1, parent_domain_pk1, course_main_pk1) SELECT nextval('domain_course_coll_seq'), max(pk1), max(pk1), ? FROM domain",
        integrated.getId());
    sql("INSERT INTO domain_course_coll (pk1, domain_pk1, parent_domain_pk1, course_main_pk1) SELECT nextval('domain_course_coll_seq'), max(pk1), max(pk1), ? FROM domain",
        inDomain.getId());
    sql("INSERT INTO domain_user_coll (pk1, domain_pk1, parent_domain_pk1, user_pk1) SELECT nextval('domain_user_coll_seq'), max(pk1), max(pk1), ? FROM domain",
        member.getId());
    sql("INSERT INTO domain_admin (pk1, user_pk1, domain_pk1, system_role) SELECT nextval('domain_admin_seq'), ?, max(pk1), 'DOMAIN_VIEW' FROM domain",
        searcher.getId());
    sql("INSERT INTO system_roles_entitlement (pk1, system_role, entitlement_uid) VALUES (nextval('system_roles_entitlement_seq'), 'DOMAIN_VIEW', 'system.course.VIEW')");
    sql("INSERT INTO system_roles_entitlement (pk1, system_role, entitlement_uid) VALUES (nextval('system_roles_entitlement_seq'), 'DOMAIN_VIEW', 'system.user.VIEW')");

    ContextManagerFactory.getInstance().setContext(null, Id.UNSET_ID, searcher.getId(), Id.UNSET_ID, Id.UNSET_ID);
    try
    {
      CourseSearch byInstitution = new CourseSearch(CourseSearch.INSTITUTION_SORT, "ASCENDING");
      byInstitution.addSearchParameter(new CourseSearch.SearchParameter(CourseSearch.SearchKey.CourseId, "srch-",
                                                                        SearchOperator.StartsWith));
      List<String> sorted = run(byInstitution.getQuery(), true);
      assertEquals(3, sorted.size());
      assertEquals("srch-a", sorted.get(2));

      CourseSearch restricted = CourseSearch.getViewCoursesSearch(CourseSearch.SearchKey.CourseId, SearchOperator.StartsWith,
                                                                  "srch-", null, null, null, true, true, false);
      assertEquals("[srch-b]", run(restricted.getQuery(), true).toString());

      CourseSearch entitledFirst = new CourseSearch();
      entitledFirst.addEntitlementParameter();
      entitledFirst.addSearchParameter(new CourseSearch.SearchParameter(CourseSearch.SearchKey.CourseId, "srch-b",
                                                                        SearchOperator.Equals));
      assertEquals("[srch-b]", run(entitledFirst.getQuery(), true).toString());

      CourseSearch catalog = CourseSearch.getInfoSearch(CourseSearch.SearchKey.CourseId, SearchOperator.StartsWith,
                                                        "srch-", Course.ServiceLevel.FULL);
      catalog.addSearchParameter(new CourseSearch.SearchParameter(CourseSearch.SearchKey.UserInstRole, searcher.getId(),
                                                                  SearchOperator.Equals));
      sql("INSERT INTO gateway_categories (pk1, title, available_ind, restrict_ind, row_status) VALUES (nextval('gateway_categories_seq'), 'staff', 'Y', 'Y', 0)");
      sql("INSERT INTO gateway_course_categories (pk1, gatewaycat_pk1, crsmain_pk1) SELECT nextval('gateway_course_categories_seq'), max(pk1), ? FROM gateway_categories",
          inDomain.getId());
      assertEquals("[srch-a, srch-c]", run(catalog.getQuery(), true).toString());
      sql("INSERT INTO institution_roles (pk1, role_id) VALUES (nextval('institution_roles_seq'), 'STAFF')");
      sql("UPDATE users SET institution_roles_pk1 = (SELECT max(pk1) FROM institution_roles) WHERE pk1 = ?", searcher.getId());
      sql("INSERT INTO gateway_categories_roles (pk1, gateway_categories_pk1, institution_roles_pk1) SELECT nextval('gateway_categories_roles_seq'), max(c.pk1), max(r.pk1) FROM gateway_categories c, institution_roles r");
      assertEquals("[srch-a, srch-b, srch-c]", run(catalog.getQuery(), true).toString());

      UserSearch users = new UserSearch(1, 50, "institutionName", "ASCENDING");
      users.setNameParameter(UserSearch.SearchKey.UserName, SearchOperator.StartsWith, "srchusr");
      users.setEntitlementParameter();
      assertEquals("[srchusr-x]", run(users.getQuery(), false).toString());
    }
    finally
    {
      ContextManagerFactory.getInstance().releaseContext();
    }
  }

  @Test
  public void contentMetadata() throws Exception
  {
    Course course = PlatformTestSupport.storeCourse("meta-course", "metadata");
    Content content = PlatformTestSupport.storeContent(course, null, "described", false);
    sql("INSERT INTO meta_formats (pk1, value) VALUES (nextval('meta_formats_seq'), 'text/html')");

    Metadata metadata = new Metadata();
    metadata.setContentId(content.getId());
    metadata.setDescription("a reading");
    metadata.setFormatId(JdbcQueryHelper.get("SELECT max(pk1) FROM meta_formats").getFirstId(Format.DATA_TYPE));
    MetadataDbPersister.Default.getInstance().persist(metadata);
    sql("INSERT INTO meta_catalog (pk1, meta_main_pk1, g_catalog_entry, g_catalog_source) VALUES (nextval('meta_catalog_seq'), ?, 'R-1', 'library')",
        metadata.getId());

    Metadata read = MetadataDbLoader.Default.getInstance().loadByContentId(content.getId(), null, true);
    assertEquals("a reading", read.getDescription());
    assertEquals("en_US", read.getLanguage());
    assertEquals("text/html", read.getFormat().getValue());
    assertEquals("R-1", read.getCatalogEntries().get(0).getValue());
  }

  @Test
  public void locales() throws Exception
  {
    BbLocale locale = new BbLocale();
    locale.setLocale("fr_FR");
    locale.setName("French");
    locale.setIsAvailable(true);
    BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
    BbLocaleDbPersister persister = (BbLocaleDbPersister) pm.getPersister(BbLocaleDbPersister.TYPE);
    persister.persist(locale);
    locale.setIsAvailable(false);
    persister.persist(locale);

    List<BbLocale> all = ((BbLocaleDbLoader) pm.getLoader(BbLocaleDbLoader.TYPE)).loadAll(ContextManagerFactory.getInstance().getContext().getVirtualInstallation());
    assertEquals(1, all.size());
    assertEquals("fr_FR", all.get(0).getLocale());
    assertFalse(all.get(0).getIsAvailable());
  }

  @Test
  public void titleSearchWithIntegratedCourses() throws Exception
  {
    Course integrated = PlatformTestSupport.storeCourse("intg-a", "integrated search");
    PlatformTestSupport.storeCourse("intg-b", "integrated search");
    sql("INSERT INTO lms_integration (pk1, short_name, delegation_priority, delete_pending_ind) VALUES (nextval('lms_integration_seq'), 'Eta', 1, 'N')");
    sql("INSERT INTO course_lms_integration (pk1, crsmain_pk1, lms_integration_pk1) SELECT nextval('course_lms_integration_seq'), ?, max(pk1) FROM lms_integration",
        integrated.getId());

    CourseSearch search = CourseSearch.getViewCoursesSearch(CourseSearch.SearchKey.CourseName, SearchOperator.StartsWith,
                                                            "integrated", null, null, null);
    assertEquals("[intg-a, intg-b]", run(search.getQuery(), true).toString());
  }

  @Test
  public void courseThemesAreListedAndFoundByTheirNameKeys() throws Exception
  {
    for (String key : new String[] { "theme.b", "theme.a" })
    {
      CourseTheme theme = new CourseTheme();
      theme.setNameKey(key);
      theme.setCssPath(key + "/theme.css");
      CourseThemeDAO.get().persist(theme);
    }
    CourseThemeManager manager = CourseThemeManager.Factory.getInstance();
    assertEquals("[theme.a, theme.b]", manager.loadAll().stream().map(CourseTheme::getNameKey).sorted().toList().toString());
    assertEquals("theme.a", manager.getThemeNameKey(manager.getThemeIdByNameKey("theme.a")));
  }
}
