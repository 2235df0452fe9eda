package blackboard.admin.persist;

import static org.junit.Assert.*;

import blackboard.admin.data.IAdminObject;
import blackboard.admin.data.category.CourseCategory;
import blackboard.admin.data.category.CourseCategoryMembership;
import blackboard.admin.data.category.OrganizationCategoryMembership;
import blackboard.admin.data.course.AdminCourseCourse;
import blackboard.admin.data.course.CourseSite;
import blackboard.admin.data.course.Enrollment;
import blackboard.admin.data.role.PortalRoleMembership;
import blackboard.admin.data.user.ObserverAssociation;
import blackboard.admin.data.user.Person;
import blackboard.admin.persist.category.CourseCategoryLoader;
import blackboard.admin.persist.category.CourseCategoryMembershipLoader;
import blackboard.admin.persist.category.CourseCategoryMembershipPersister;
import blackboard.admin.persist.category.CourseCategoryPersister;
import blackboard.admin.persist.category.OrganizationCategoryMembershipLoader;
import blackboard.admin.persist.course.AdminCourseCourseLoader;
import blackboard.admin.persist.course.AdminCourseCoursePersister;
import blackboard.admin.persist.course.CourseSiteLoader;
import blackboard.admin.persist.course.CourseSitePersister;
import blackboard.admin.persist.course.EnrollmentLoader;
import blackboard.admin.persist.course.EnrollmentPersister;
import blackboard.admin.persist.course.impl.CourseSelectQuery;
import blackboard.admin.persist.course.impl.mapping.AdminCourseDeleteDbMap;
import blackboard.admin.persist.course.impl.mapping.AdminCoursePersisterDbMap;
import blackboard.admin.persist.course.impl.mapping.CourseSiteLoaderDbMap;
import blackboard.admin.persist.impl.AdminNewBaseDbLoader;
import blackboard.admin.persist.impl.AdminRemoveProcedureQuery;
import blackboard.admin.persist.impl.AdminSaveProcedureQuery;
import blackboard.admin.persist.impl.AdminSelectQuery;
import blackboard.admin.persist.impl.AdminUpdateProcedureQuery;
import blackboard.admin.persist.role.PortalRoleMembershipLoader;
import blackboard.admin.persist.role.PortalRoleMembershipPersister;
import blackboard.admin.persist.role.impl.PortalRoleMembershipRemoteLoader;
import blackboard.admin.persist.user.ObserverAssociationLoader;
import blackboard.admin.persist.user.ObserverAssociationPersister;
import blackboard.admin.persist.user.PersonLoader;
import blackboard.admin.persist.user.PersonPersister;
import blackboard.data.BbLink;
import blackboard.data.BbObject;
import blackboard.data.course.CourseMembership;
import blackboard.db.ConstraintViolationException;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.Query;
import blackboard.persist.impl.SelectQuery;
import blackboard.persist.user.UserDbLoader;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.test.PlatformTestSupport;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Each admin object is saved new, saved again with a changed value, updated (objects with a batch uid
 * of their own to a new one) and removed through its persister and the save, update and delete
 * procedures of 30_admin.sql, and read back through its admin loader after every step. The loaders
 * load by template, and the objects they load update; the keys the persisters name refuse a second
 * insert; a loaded category membership keeps its batch uid.
 */
public class AdminProceduresTest
{
  @BeforeClass
  public static void start() throws Exception
  {
    PlatformTestSupport.start("bb_admin_procedures");
    ContextManagerFactory.getInstance().setContext(null, null, null, null, null);
    PlatformTestSupport.sql("INSERT INTO institution_roles (pk1, role_id, role_name, batch_uid) VALUES (nextval('institution_roles_seq'), 'R1', 'Role', 'pr1')");
    // the admin course loader finds courses with a classification
    PlatformTestSupport.sql("INSERT INTO classifications (pk1, batch_uid, title) VALUES (nextval('classifications_seq'), 'pcl', 'Classification')");
  }

  /** Runs the step and fails unless it throws the expected exception. */
  private static void refused(Class<? extends Exception> expected, String failure, Step step) throws Exception
  {
    try
    {
      step.run();
      fail(failure);
    }
    catch (Exception e)
    {
      if (!expected.isInstance(e))
      {
        throw e;
      }
    }
  }

  private interface Step
  {
    void run() throws Exception;
  }

  private static Person person(String batchUid, String family) throws Exception
  {
    Person p = new Person();
    p.setBatchUid(batchUid);
    p.setUserName("u-" + batchUid);
    p.setGivenName("Test");
    p.setFamilyName(family);
    p.setDataSourceBatchUid("SYSTEM");
    PersonPersister.Default.getInstance().save(p);
    return p;
  }

  /** Runs a protected method of the persister or loader: their entry points check the integration licence. */
  private static Object behindLicence(String cls, Object target, String method, Class<?>[] types, Object... args) throws Exception
  {
    Method m = Class.forName(cls).getDeclaredMethod(method, types);
    m.setAccessible(true);
    try
    {
      return m.invoke(target, args);
    }
    catch (InvocationTargetException e)
    {
      throw (Exception) e.getCause();
    }
  }

  static void behindLicence(Object persister, Query query) throws Exception
  {
    behindLicence("blackboard.persist.impl.NewBaseDbPersister", persister, "runQuery",
                  new Class<?>[] { Query.class, Connection.class }, query, null);
  }

  private static CourseSite course(String batchUid) throws Exception
  {
    CourseSite course = new CourseSite();
    course.setBatchUid(batchUid);
    course.setCourseId(batchUid.toUpperCase());
    course.setTitle(batchUid);
    course.setClassificationBatchUid("pcl");
    course.setDataSourceBatchUid("SYSTEM");
    course.validate();
    behindLicence(CourseSitePersister.Default.getInstance(), new AdminSaveProcedureQuery(AdminCoursePersisterDbMap.MAP, course));
    return course;
  }

  private static Enrollment enrollment(String course, String person)
  {
    Enrollment e = new Enrollment();
    e.setCourseSiteBatchUid(course);
    e.setPersonBatchUid(person);
    e.setRole(CourseMembership.Role.STUDENT);
    e.setDataSourceBatchUid("SYSTEM");
    return e;
  }

  private static CourseCategory category(String batchUid, String title)
  {
    CourseCategory category = new CourseCategory();
    category.setBatchUid(batchUid);
    category.setTitle(title);
    category.setDataSourceBatchUid("SYSTEM");
    return category;
  }

  private static CourseCategoryMembership categoryMembership(String category, String course)
  {
    CourseCategoryMembership cm = new CourseCategoryMembership();
    cm.setCategoryBatchUid(category);
    cm.setCourseSiteBatchUid(course);
    cm.setIsAvailable(true);
    cm.setDataSourceBatchUid("SYSTEM");
    return cm;
  }

  private static AdminCourseCourse link(String parent, String child)
  {
    AdminCourseCourse cc = new AdminCourseCourse();
    cc.setParentGroupBatchUid(parent);
    cc.setChildGroupBatchUid(child);
    cc.setDataSourceBatchUid("SYSTEM");
    return cc;
  }

  @Test
  public void personSavedUpdatedAndRemoved() throws Exception
  {
    PersonPersister persister = PersonPersister.Default.getInstance();
    PersonLoader loader = PersonLoader.Default.getInstance();
    Person p = person("pp1", "One");
    assertEquals("One", loader.load("pp1").getFamilyName());

    person("pp1", "Changed");
    Person loaded = loader.load("pp1");
    assertEquals("Changed", loaded.getFamilyName());

    loaded.setReplacementBatchUid("pp1-new");
    persister.update(loaded);
    assertEquals("u-pp1", loader.load("pp1-new").getUserName());

    persister.remove(loader.load("pp1-new"));
    refused(KeyNotFoundException.class, "a missing person was removed", () -> persister.remove(p));
  }

  /** A person saved again by batch uid is no longer read from the platform's user cache as it was. */
  @Test
  public void personSavedAgainLeavesNoStaleCachedUser() throws Exception
  {
    person("pcu", "Before");
    assertEquals("Before", UserDbLoader.Default.getInstance().loadByBatchUid("pcu").getFamilyName());
    person("pcu", "After");
    assertEquals("After", UserDbLoader.Default.getInstance().loadByBatchUid("pcu").getFamilyName());
  }

  /** Through the course persister's queries, behind its licence check. */
  @Test
  public void courseSavedUpdatedAndRemoved() throws Exception
  {
    CourseSitePersister persister = CourseSitePersister.Default.getInstance();
    CourseSiteLoader loader = CourseSiteLoader.Default.getInstance();
    CourseSite course = course("pc1");
    assertEquals("pc1", loader.load("pc1").getTitle());
    course.setTitle("Changed course");
    behindLicence(persister, new AdminSaveProcedureQuery(AdminCoursePersisterDbMap.MAP, course));
    CourseSite loaded = loader.load("pc1");
    assertEquals("Changed course", loaded.getTitle());
    loaded.setReplacementBatchUid("pc1-new");
    behindLicence(persister, new AdminUpdateProcedureQuery(AdminCoursePersisterDbMap.MAP, loaded));
    assertEquals("PC1", loader.load("pc1-new").getCourseId());
    behindLicence(persister, new AdminRemoveProcedureQuery(AdminCourseDeleteDbMap.MAP, loader.load("pc1-new")));
    refused(KeyNotFoundException.class, "a missing course was removed",
            () -> behindLicence(persister, new AdminRemoveProcedureQuery(AdminCourseDeleteDbMap.MAP, course)));
  }

  @Test
  public void enrollmentSavedUpdatedAndRemoved() throws Exception
  {
    person("pm1", "Member");
    course("pmc1");
    EnrollmentPersister persister = EnrollmentPersister.Default.getInstance();
    EnrollmentLoader loader = EnrollmentLoader.Default.getInstance();
    Enrollment e = enrollment("pmc1", "pm1");
    persister.save(e);
    assertEquals(CourseMembership.Role.STUDENT, loader.load("pmc1", "pm1").getRole());
    e.setRole(CourseMembership.Role.TEACHING_ASSISTANT);
    persister.save(e);
    assertEquals(CourseMembership.Role.TEACHING_ASSISTANT, loader.load("pmc1", "pm1").getRole());
    e.setRowStatus(IAdminObject.RowStatus.DISABLED);
    persister.update(e);
    assertEquals(IAdminObject.RowStatus.DISABLED, loader.load("pmc1", "pm1").getRowStatus());
    persister.remove(e);
    refused(KeyNotFoundException.class, "a missing enrollment was removed", () -> persister.remove(e));
  }

  @Test
  public void categoryWithMembershipSavedUpdatedAndRemoved() throws Exception
  {
    course("pcc1");
    CourseCategoryPersister categories = CourseCategoryPersister.Default.getInstance();
    CourseCategoryLoader categoryLoader = CourseCategoryLoader.Default.getInstance();
    categories.save(category("pg0", "Parent"));
    CourseCategory category = category("pg1", "Category");
    category.setParentBatchUid("pg0");
    categories.save(category);
    assertEquals("pg0", categoryLoader.load("pg1").getParentBatchUid());
    category.setTitle("Changed category");
    categories.save(category);
    assertEquals("Changed category", categoryLoader.load("pg1").getTitle());
    category.setReplacementBatchUid("pg1-new");
    categories.update(category);
    assertEquals("Changed category", categoryLoader.load("pg1-new").getTitle());

    CourseCategoryMembershipPersister members = CourseCategoryMembershipPersister.Default.getInstance();
    CourseCategoryMembershipLoader memberLoader = CourseCategoryMembershipLoader.Default.getInstance();
    CourseCategoryMembership cm = categoryMembership("pg1-new", "pcc1");
    members.save(cm);
    assertTrue(memberLoader.load("pcc1", "pg1-new").getIsAvailable());
    cm.setIsAvailable(false);
    members.save(cm);
    assertFalse(memberLoader.load("pcc1", "pg1-new").getIsAvailable());
    cm.setRowStatus(IAdminObject.RowStatus.DISABLED);
    members.update(cm);
    assertEquals(IAdminObject.RowStatus.DISABLED, memberLoader.load("pcc1", "pg1-new").getRowStatus());
    members.remove(cm);
    categories.remove(category);
    refused(KeyNotFoundException.class, "a missing course category was removed", () -> categories.remove(category));
  }

  /** Observer association, portal role membership and parent/child course: links of two objects. */
  @Test
  public void linksSavedUpdatedAndRemoved() throws Exception
  {
    person("pl1", "Observer");
    person("pl2", "Observed");
    course("plp");
    course("plc");

    ObserverAssociationPersister observers = ObserverAssociationPersister.Default.getInstance();
    ObserverAssociationLoader observerLoader = ObserverAssociationLoader.Default.getInstance();
    ObserverAssociation oa = new ObserverAssociation();
    oa.setObserverBatchUid("pl1");
    oa.setUsersBatchUid("pl2");
    oa.setDataSourceBatchUid("SYSTEM");
    observers.save(oa);
    assertEquals("pl2", observerLoader.load("pl1", "pl2").getUsersBatchUid());
    oa.setRowStatus(IAdminObject.RowStatus.DISABLED);
    observers.save(oa);
    assertEquals(IAdminObject.RowStatus.DISABLED, observerLoader.load("pl1", "pl2").getRowStatus());
    oa.setRowStatus(IAdminObject.RowStatus.ENABLED);
    observers.update(oa);
    assertEquals(IAdminObject.RowStatus.ENABLED, observerLoader.load("pl1", "pl2").getRowStatus());
    observers.remove(oa);

    PortalRoleMembershipPersister roles = PortalRoleMembershipPersister.Default.getInstance();
    PortalRoleMembershipLoader roleLoader = PortalRoleMembershipLoader.Default.getInstance();
    PortalRoleMembership rm = new PortalRoleMembership();
    rm.setPersonBatchUid("pl1");
    rm.setPortalRoleBatchUid("pr1");
    rm.setDataSourceBatchUid("SYSTEM");
    roles.save(rm);
    rm.setRowStatus(IAdminObject.RowStatus.DISABLED);
    roles.save(rm);
    assertEquals(IAdminObject.RowStatus.DISABLED, roleLoader.load("pl1", "pr1").getRowStatus());
    rm.setRowStatus(IAdminObject.RowStatus.ENABLED);
    roles.update(rm);
    assertEquals(IAdminObject.RowStatus.ENABLED, roleLoader.load("pl1", "pr1").getRowStatus());
    roles.remove(rm);

    AdminCourseCoursePersister links = AdminCourseCoursePersister.Default.getInstance();
    AdminCourseCourseLoader linkLoader = AdminCourseCourseLoader.Default.getInstance();
    AdminCourseCourse cc = link("plp", "plc");
    links.save(cc);
    assertEquals("plc", linkLoader.load("plp", "plc").getChildGroupBatchUid());
    cc.setRowStatus(IAdminObject.RowStatus.DISABLED);
    links.save(cc);
    assertEquals(IAdminObject.RowStatus.DISABLED, linkLoader.load("plp", "plc").getRowStatus());
    cc.setRowStatus(IAdminObject.RowStatus.ENABLED);
    links.update(cc);
    assertEquals(IAdminObject.RowStatus.ENABLED, linkLoader.load("plp", "plc").getRowStatus());
    links.remove(cc);
    refused(KeyNotFoundException.class, "a missing parent/child course link was removed", () -> links.remove(cc));
  }

  /**
   * Each loader finds its object by a template with one attribute set, and the object it loads
   * (which carries its id, not the batch uids the persisters look it up by) updates.
   */
  @Test
  public void loadedByTemplateAndUpdated() throws Exception
  {
    person("pt1", "Template");
    person("pt2", "Observed");
    course("ptc");
    course("ptc2");
    EnrollmentPersister.Default.getInstance().save(enrollment("ptc", "pt1"));
    CourseCategoryPersister.Default.getInstance().save(category("ptg", "Template category"));
    CourseCategoryMembershipPersister.Default.getInstance().save(categoryMembership("ptg", "ptc"));
    PortalRoleMembership rm = new PortalRoleMembership();
    rm.setPersonBatchUid("pt1");
    rm.setPortalRoleBatchUid("pr1");
    PortalRoleMembershipPersister.Default.getInstance().save(rm);
    ObserverAssociation oa = new ObserverAssociation();
    oa.setObserverBatchUid("pt1");
    oa.setUsersBatchUid("pt2");
    ObserverAssociationPersister.Default.getInstance().save(oa);
    AdminCourseCoursePersister.Default.getInstance().save(link("ptc", "ptc2"));

    CourseSite courseTemplate = new CourseSite();
    courseTemplate.setBatchUid("ptc");
    AdminSelectQuery courseQuery = new CourseSelectQuery(CourseSiteLoaderDbMap.MAP);
    Object courseLoader = CourseSiteLoader.Default.getInstance();
    behindLicence("blackboard.persist.impl.NewBaseDbLoader", courseLoader, "initQuery", new Class<?>[] { Query.class }, courseQuery);
    behindLicence(AdminNewBaseDbLoader.class.getName(), courseLoader, "generateWhereClause",
                  new Class<?>[] { BbObject.class, AdminSelectQuery.class }, courseTemplate, courseQuery);
    List<?> courses = (List<?>) behindLicence("blackboard.persist.impl.NewBaseDbLoader", courseLoader, "loadList",
                                              new Class<?>[] { SelectQuery.class, Connection.class }, courseQuery, null);
    assertEquals("PTC", ((CourseSite) courses.get(0)).getCourseId());

    Enrollment enrollmentTemplate = new Enrollment();
    enrollmentTemplate.setCourseSiteBatchUid("ptc");
    Enrollment enrollment = EnrollmentLoader.Default.getInstance().load(enrollmentTemplate).get(0);
    enrollment.setRole(CourseMembership.Role.INSTRUCTOR);
    EnrollmentPersister.Default.getInstance().update(enrollment);
    assertEquals(CourseMembership.Role.INSTRUCTOR, EnrollmentLoader.Default.getInstance().load("ptc", "pt1").getRole());

    CourseCategory categoryTemplate = new CourseCategory();
    categoryTemplate.setTitle("Template category");
    CourseCategory category = CourseCategoryLoader.Default.getInstance().load(categoryTemplate).get(0);
    category.setDescription("Updated");
    CourseCategoryPersister.Default.getInstance().update(category);
    assertEquals("Updated", CourseCategoryLoader.Default.getInstance().load("ptg").getDescription());

    CourseCategoryMembership memberTemplate = new CourseCategoryMembership();
    memberTemplate.setCategoryBatchUid("ptg");
    CourseCategoryMembership member = CourseCategoryMembershipLoader.Default.getInstance().load(memberTemplate).get(0);
    member.setIsAvailable(false);
    CourseCategoryMembershipPersister.Default.getInstance().update(member);
    assertFalse(CourseCategoryMembershipLoader.Default.getInstance().load("ptc", "ptg").getIsAvailable());

    PortalRoleMembership roleTemplate = new PortalRoleMembership();
    roleTemplate.setPersonBatchUid("pt1");
    PortalRoleMembership role = PortalRoleMembershipLoader.Default.getInstance().load(roleTemplate).get(0);
    role.setRowStatus(IAdminObject.RowStatus.DISABLED);
    PortalRoleMembershipPersister.Default.getInstance().update(role);
    assertEquals(IAdminObject.RowStatus.DISABLED, PortalRoleMembershipLoader.Default.getInstance().load("pt1", "pr1").getRowStatus());

    ObserverAssociation observerTemplate = new ObserverAssociation();
    observerTemplate.setObserverBatchUid("pt1");
    ObserverAssociation observer = ObserverAssociationLoader.Default.getInstance().load(observerTemplate).get(0);
    observer.setRowStatus(IAdminObject.RowStatus.DISABLED);
    ObserverAssociationPersister.Default.getInstance().update(observer);
    assertEquals(IAdminObject.RowStatus.DISABLED, ObserverAssociationLoader.Default.getInstance().load("pt1", "pt2").getRowStatus());

    AdminCourseCourse linkTemplate = new AdminCourseCourse();
    linkTemplate.setParentGroupBatchUid("ptc");
    AdminCourseCourse link = AdminCourseCourseLoader.Default.getInstance().load(linkTemplate).get(0);
    link.setRowStatus(IAdminObject.RowStatus.DISABLED);
    AdminCourseCoursePersister.Default.getInstance().update(link);
    assertEquals(IAdminObject.RowStatus.DISABLED, AdminCourseCourseLoader.Default.getInstance().load("ptc", "ptc2").getRowStatus());
  }

  /** A person whose user id exists, a category, a category membership and a parent/child link inserted again. */
  @Test
  public void secondInsertRefused() throws Exception
  {
    person("pd1", "Duplicate");
    course("pdc");
    course("pdc2");
    CourseCategoryPersister.Default.getInstance().insert(category("pdg", "Duplicate"));
    CourseCategoryMembershipPersister.Default.getInstance().insert(categoryMembership("pdg", "pdc"));
    AdminCourseCoursePersister.Default.getInstance().insert(link("pdc", "pdc2"));
    Person samePerson = new Person();
    samePerson.setBatchUid("pd1-other");
    samePerson.setUserName("u-pd1");
    samePerson.setGivenName("Test");
    samePerson.setFamilyName("Duplicate");
    refused(ConstraintViolationException.class, "a person with an existing user id was inserted",
            () -> PersonPersister.Default.getInstance().insert(samePerson));
    refused(ConstraintViolationException.class, "a category was inserted twice",
            () -> CourseCategoryPersister.Default.getInstance().insert(category("pdg", "Duplicate")));
    refused(ConstraintViolationException.class, "a category membership was inserted twice",
            () -> CourseCategoryMembershipPersister.Default.getInstance().insert(categoryMembership("pdg", "pdc")));
    refused(ConstraintViolationException.class, "a parent/child course link was inserted twice",
            () -> AdminCourseCoursePersister.Default.getInstance().insert(link("pdc", "pdc2")));
  }

  /** The gcc_uid row written on the first save of a loaded membership stays on the next. */
  @Test
  public void loadedCategoryMembershipKeepsBatchUid() throws Exception
  {
    course("puc");
    CourseCategoryPersister.Default.getInstance().save(category("pug", "Uid"));
    CourseCategoryMembershipPersister members = CourseCategoryMembershipPersister.Default.getInstance();
    members.save(categoryMembership("pug", "puc"));
    CourseCategoryMembership loaded = CourseCategoryMembershipLoader.Default.getInstance().load("puc", "pug");
    String uidQuery = "SELECT u.batch_uid FROM gcc_uid u JOIN gateway_course_categories m ON m.pk1 = u.gcc_pk1"
                      + " JOIN gateway_categories g ON g.pk1 = m.gatewaycat_pk1 WHERE g.batch_uid = 'pug'";
    members.save(loaded);
    String batchUid = JdbcQueryHelper.get(uidQuery).getFirstString(null);
    assertNotNull(batchUid);
    members.save(CourseCategoryMembershipLoader.Default.getInstance().load("puc", "pug"));
    assertEquals(batchUid, JdbcQueryHelper.get(uidQuery).getFirstString(null));
  }

  /** A course that started yesterday is found by a not-null and an up-to-now filter on its start date. */
  @Test
  public void startDateFilteredUpToNowAndNotNull() throws Exception
  {
    course("psd");
    PlatformTestSupport.sql("UPDATE course_main SET start_date = ? WHERE batch_uid = ?",
                            new Timestamp(System.currentTimeMillis() - 86400000L), "psd");
    CourseSelectQuery query = new CourseSelectQuery(CourseSiteLoaderDbMap.MAP);
    Object loader = CourseSiteLoader.Default.getInstance();
    behindLicence("blackboard.persist.impl.NewBaseDbLoader", loader, "initQuery", new Class<?>[] { Query.class }, query);
    query.addWhere("BatchUid", "psd");
    query.addNotNullWhere("StartDate");
    query.addDateBeforeWhere("StartDate", Calendar.getInstance());
    List<?> courses = (List<?>) behindLicence("blackboard.persist.impl.NewBaseDbLoader", loader, "loadList",
                                              new Class<?>[] { SelectQuery.class, Connection.class }, query, null);
    assertEquals(1, courses.size());
  }

  /** A third favorite link given to a new enrollment is stored as its third link. */
  @Test
  public void enrollmentThirdLinkStored() throws Exception
  {
    person("pk1", "Link");
    course("pkc");
    Enrollment e = enrollment("pkc", "pk1");
    e.setLinkName3("Third");
    e.setLinkUrl3("http://example.org/third");
    EnrollmentPersister.Default.getInstance().insert(e);
    List<?> links = EnrollmentLoader.Default.getInstance().load("pkc", "pk1").getFavoriteLinks();
    assertEquals("Third", ((BbLink) links.get(2)).getName());
  }

  /** A template's notes with a % wildcard match the enrollments whose notes fit the pattern. */
  @Test
  public void enrollmentNotesMatchedByWildcard() throws Exception
  {
    person("pn1", "Notes");
    course("pnc");
    Enrollment e = enrollment("pnc", "pn1");
    e.setNotes("Weekly notes");
    EnrollmentPersister.Default.getInstance().insert(e);
    Enrollment template = new Enrollment();
    template.setCourseSiteBatchUid("pnc");
    template.setNotes("week%");
    assertEquals(1, EnrollmentLoader.Default.getInstance().load(template).size());
  }

  /** The observer_user_uid row written on the first save of an association stays on the next. */
  @Test
  public void observerAssociationKeepsBatchUid() throws Exception
  {
    person("po1", "Observer");
    person("po2", "Observed");
    ObserverAssociation oa = new ObserverAssociation();
    oa.setObserverBatchUid("po1");
    oa.setUsersBatchUid("po2");
    ObserverAssociationPersister.Default.getInstance().save(oa);
    String uidQuery = "SELECT u.batch_uid FROM observer_user_uid u JOIN users o ON o.pk1 = u.observer_pk1"
                      + " WHERE o.batch_uid = ?";
    String batchUid = JdbcQueryHelper.get(uidQuery).setParameters("po1").getFirstString(null);
    assertNotNull(batchUid);
    ObserverAssociation again = new ObserverAssociation();
    again.setObserverBatchUid("po1");
    again.setUsersBatchUid("po2");
    ObserverAssociationPersister.Default.getInstance().save(again);
    assertEquals(batchUid, JdbcQueryHelper.get(uidQuery).setParameters("po1").getFirstString(null));
  }

  /** A template whose only set attribute has no column (the record status) loads without a condition. */
  @Test
  public void templateWithoutColumnLoads() throws Exception
  {
    OrganizationCategoryMembership template = new OrganizationCategoryMembership();
    template.setRecStatus(IAdminObject.RecStatus.ADD);
    assertTrue(OrganizationCategoryMembershipLoader.Default.getInstance().load(template).isEmpty());
    AdminCourseCourse link = new AdminCourseCourse();
    link.setRecStatus(IAdminObject.RecStatus.ADD);
    AdminCourseCourseLoader.Default.getInstance().load(link);
    Enrollment enrollment = new Enrollment();
    enrollment.setRecStatus(IAdminObject.RecStatus.ADD);
    EnrollmentLoader.Default.getInstance().load(enrollment);
    CourseCategory category = new CourseCategory();
    category.setRecStatus(IAdminObject.RecStatus.ADD);
    CourseCategoryLoader.Default.getInstance().load(category);
    CourseCategoryMembership member = new CourseCategoryMembership();
    member.setRecStatus(IAdminObject.RecStatus.ADD);
    CourseCategoryMembershipLoader.Default.getInstance().load(member);
    Person person = new Person();
    person.setRecStatus(IAdminObject.RecStatus.ADD);
    PersonLoader.Default.getInstance().load(person);
    PortalRoleMembership role = new PortalRoleMembership();
    role.setRecStatus(IAdminObject.RecStatus.ADD);
    PortalRoleMembershipLoader.Default.getInstance().load(role);
  }

  /** A remote load of a missing person/role pair reports the missing key. */
  @Test
  public void remoteLoadOfMissingKeyNotFound() throws Exception
  {
    refused(KeyNotFoundException.class, "a missing portal role membership was loaded remotely",
            () -> new PortalRoleMembershipRemoteLoader().load("nobody", "pr1"));
  }
}
