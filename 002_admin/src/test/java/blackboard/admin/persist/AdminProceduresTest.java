package blackboard.admin.persist;

import static org.junit.Assert.*;

import blackboard.admin.data.IAdminObject;
import blackboard.admin.data.category.CourseCategory;
import blackboard.admin.data.category.CourseCategoryMembership;
import blackboard.admin.data.category.OrganizationCategory;
import blackboard.admin.data.category.OrganizationCategoryMembership;
import blackboard.admin.data.course.AdminCourse;
import blackboard.admin.data.course.AdminCourseCourse;
import blackboard.admin.data.course.CourseSite;
import blackboard.admin.data.course.Enrollment;
import blackboard.admin.data.course.Organization;
import blackboard.admin.data.course.OrganizationMembership;
import blackboard.admin.data.course.StaffAssignment;
import blackboard.admin.data.role.PortalRoleMembership;
import blackboard.admin.data.user.ObserverAssociation;
import blackboard.admin.data.user.Person;
import blackboard.admin.persist.category.CourseCategoryLoader;
import blackboard.admin.persist.category.CourseCategoryMembershipLoader;
import blackboard.admin.persist.category.CourseCategoryMembershipPersister;
import blackboard.admin.persist.category.CourseCategoryPersister;
import blackboard.admin.persist.category.OrganizationCategoryLoader;
import blackboard.admin.persist.category.OrganizationCategoryMembershipLoader;
import blackboard.admin.persist.category.OrganizationCategoryMembershipPersister;
import blackboard.admin.persist.category.OrganizationCategoryPersister;
import blackboard.admin.persist.course.AdminCourseCourseLoader;
import blackboard.admin.persist.course.AdminCourseCoursePersister;
import blackboard.admin.persist.course.CourseSiteLoader;
import blackboard.admin.persist.course.CourseSitePersister;
import blackboard.admin.persist.course.EnrollmentLoader;
import blackboard.admin.persist.course.EnrollmentPersister;
import blackboard.admin.persist.course.OrganizationLoader;
import blackboard.admin.persist.course.OrganizationMembershipLoader;
import blackboard.admin.persist.course.OrganizationMembershipPersister;
import blackboard.admin.persist.course.OrganizationPersister;
import blackboard.admin.persist.course.StaffAssignmentLoader;
import blackboard.admin.persist.course.StaffAssignmentPersister;
import blackboard.admin.persist.course.impl.mapping.AdminCourseDeleteDbMap;
import blackboard.admin.persist.course.impl.mapping.AdminCoursePersisterDbMap;
import blackboard.admin.persist.impl.AdminRemoveProcedureQuery;
import blackboard.admin.persist.impl.AdminSaveProcedureQuery;
import blackboard.admin.persist.impl.AdminUpdateProcedureQuery;
import blackboard.admin.persist.role.PortalRoleMembershipLoader;
import blackboard.admin.persist.role.PortalRoleMembershipPersister;
import blackboard.admin.persist.user.ObserverAssociationLoader;
import blackboard.admin.persist.user.ObserverAssociationPersister;
import blackboard.admin.persist.user.PersonLoader;
import blackboard.admin.persist.user.PersonPersister;
import blackboard.data.course.CourseMembership;
import blackboard.db.BbDatabase;
import blackboard.db.ConnectionManager;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.impl.Query;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.test.PlatformTestSupport;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.Statement;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Each admin object is saved new, saved again with a changed value, updated (objects with a batch uid
 * of their own to a new one) and removed through its persister and the save, update and delete
 * procedures of 30_admin.sql, and read back through its admin loader after every step.
 */
public class AdminProceduresTest
{
  @BeforeClass
  public static void start() throws Exception
  {
    PlatformTestSupport.start("bb_i44_admin");
    ContextManagerFactory.getInstance().setContext(null, null, null, null, null);
    ConnectionManager cm = BbDatabase.getDefaultInstance().getConnectionManager();
    Connection con = cm.getConnection();
    try (Statement st = con.createStatement())
    {
      st.executeUpdate("INSERT INTO institution_roles (pk1, role_id, role_name, batch_uid) VALUES (nextval('institution_roles_seq'), 'R1', 'Role', 'pr1')");
      // the admin course loader finds courses with a classification
      st.executeUpdate("INSERT INTO classifications (pk1, batch_uid, title) VALUES (nextval('classifications_seq'), 'pcl', 'Classification')");
    }
    finally
    {
      cm.releaseConnection(con);
    }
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

  /** The course persisters' entry points check the integration licence: the query runs behind it. */
  private static void behindLicence(Object persister, Query query) throws Exception
  {
    Method runQuery = Class.forName("blackboard.persist.impl.NewBaseDbPersister").getDeclaredMethod("runQuery", Query.class, Connection.class);
    runQuery.setAccessible(true);
    try
    {
      runQuery.invoke(persister, query, null);
    }
    catch (InvocationTargetException e)
    {
      throw (Exception) e.getCause();
    }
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
    assertEquals("u-pp1", loaded.getUserName());

    loaded.setReplacementBatchUid("pp1-new");
    persister.update(loaded);
    assertEquals("pp1-new", loaded.getBatchUid());
    assertEquals("u-pp1", loader.load("pp1-new").getUserName());

    persister.remove(loader.load("pp1-new"));
    assertThrows("a removed person was loaded", KeyNotFoundException.class, () -> loader.load("pp1-new"));
    assertThrows("a missing person was removed", KeyNotFoundException.class, () -> persister.remove(p));
  }

  /** Course and organization through the course persisters' queries, behind their licence check. */
  @Test
  public void courseAndOrganizationSavedUpdatedAndRemoved() throws Exception
  {
    CourseSitePersister coursePersister = CourseSitePersister.Default.getInstance();
    CourseSiteLoader courseLoader = CourseSiteLoader.Default.getInstance();
    CourseSite course = new CourseSite();
    course.setBatchUid("pc1");
    course.setCourseId("PC-1");
    course.setTitle("Course");
    course.setClassificationBatchUid("pcl");
    course.setDataSourceBatchUid("SYSTEM");
    course.validate();
    behindLicence(coursePersister, new AdminSaveProcedureQuery(AdminCoursePersisterDbMap.MAP, course));
    assertEquals("Course", courseLoader.load("pc1").getTitle());
    course.setTitle("Changed course");
    behindLicence(coursePersister, new AdminSaveProcedureQuery(AdminCoursePersisterDbMap.MAP, course));
    CourseSite loaded = courseLoader.load("pc1");
    assertEquals("Changed course", loaded.getTitle());
    loaded.setReplacementBatchUid("pc1-new");
    behindLicence(coursePersister, new AdminUpdateProcedureQuery(AdminCoursePersisterDbMap.MAP, loaded));
    assertEquals("PC-1", courseLoader.load("pc1-new").getCourseId());
    behindLicence(coursePersister, new AdminRemoveProcedureQuery(AdminCourseDeleteDbMap.MAP, courseLoader.load("pc1-new")));
    assertThrows("a missing course was removed", KeyNotFoundException.class,
                 () -> behindLicence(coursePersister, new AdminRemoveProcedureQuery(AdminCourseDeleteDbMap.MAP, course)));

    OrganizationPersister orgPersister = OrganizationPersister.Default.getInstance();
    OrganizationLoader orgLoader = OrganizationLoader.Default.getInstance();
    Organization org = new Organization();
    org.setBatchUid("po1");
    org.setCourseId("PO-1");
    org.setTitle("Organization");
    org.setClassificationBatchUid("pcl");
    org.setDataSourceBatchUid("SYSTEM");
    org.validate();
    behindLicence(orgPersister, new AdminSaveProcedureQuery(AdminCoursePersisterDbMap.MAP, org));
    org.setTitle("Changed organization");
    behindLicence(orgPersister, new AdminSaveProcedureQuery(AdminCoursePersisterDbMap.MAP, org));
    assertEquals("Changed organization", orgLoader.load("po1").getTitle());
    org.setReplacementBatchUid("po1-new");
    behindLicence(orgPersister, new AdminUpdateProcedureQuery(AdminCoursePersisterDbMap.MAP, org));
    assertEquals("PO-1", orgLoader.load("po1-new").getCourseId());
    behindLicence(orgPersister, new AdminRemoveProcedureQuery(AdminCourseDeleteDbMap.MAP, orgLoader.load("po1-new")));
    assertThrows("a removed organization was loaded", KeyNotFoundException.class, () -> orgLoader.load("po1-new"));
  }

  private static void courseBehindLicence(String batchUid, boolean organization) throws Exception
  {
    AdminCourse course = organization ? new Organization() : new CourseSite();
    course.setBatchUid(batchUid);
    course.setCourseId(batchUid.toUpperCase());
    course.setTitle(batchUid);
    course.setClassificationBatchUid("pcl");
    course.setDataSourceBatchUid("SYSTEM");
    course.validate();
    behindLicence(CourseSitePersister.Default.getInstance(), new AdminSaveProcedureQuery(AdminCoursePersisterDbMap.MAP, course));
  }

  /** Enrollment, staff assignment and organization membership: the membership of a person in a course. */
  @Test
  public void membershipsSavedUpdatedAndRemoved() throws Exception
  {
    person("pm1", "Member");
    courseBehindLicence("pmc1", false);
    courseBehindLicence("pmo1", true);

    EnrollmentPersister enrollments = EnrollmentPersister.Default.getInstance();
    EnrollmentLoader enrollmentLoader = EnrollmentLoader.Default.getInstance();
    Enrollment e = new Enrollment();
    e.setCourseSiteBatchUid("pmc1");
    e.setPersonBatchUid("pm1");
    e.setRole(CourseMembership.Role.STUDENT);
    e.setDataSourceBatchUid("SYSTEM");
    enrollments.save(e);
    assertEquals(CourseMembership.Role.STUDENT, enrollmentLoader.load("pmc1", "pm1").getRole());
    e.setRole(CourseMembership.Role.TEACHING_ASSISTANT);
    enrollments.save(e);
    assertEquals(CourseMembership.Role.TEACHING_ASSISTANT, enrollmentLoader.load("pmc1", "pm1").getRole());
    e.setRowStatus(IAdminObject.RowStatus.DISABLED);
    enrollments.update(e);
    assertEquals(IAdminObject.RowStatus.DISABLED, enrollmentLoader.load("pmc1", "pm1").getRowStatus());
    enrollments.remove(e);
    assertThrows("a missing enrollment was removed", KeyNotFoundException.class, () -> enrollments.remove(e));

    StaffAssignmentPersister staff = StaffAssignmentPersister.Default.getInstance();
    StaffAssignmentLoader staffLoader = StaffAssignmentLoader.Default.getInstance();
    StaffAssignment s = new StaffAssignment();
    s.setCourseSiteBatchUid("pmc1");
    s.setPersonBatchUid("pm1");
    s.setRole(CourseMembership.Role.INSTRUCTOR);
    s.setDataSourceBatchUid("SYSTEM");
    staff.save(s);
    s.setRole(CourseMembership.Role.COURSE_BUILDER);
    staff.save(s);
    assertEquals(CourseMembership.Role.COURSE_BUILDER, staffLoader.load("pmc1", "pm1").getRole());
    s.setRowStatus(IAdminObject.RowStatus.DISABLED);
    staff.update(s);
    assertEquals(IAdminObject.RowStatus.DISABLED, staffLoader.load("pmc1", "pm1").getRowStatus());
    staff.remove(s);
    assertThrows("a removed staff assignment was loaded", KeyNotFoundException.class, () -> staffLoader.load("pmc1", "pm1"));

    OrganizationMembershipPersister members = OrganizationMembershipPersister.Default.getInstance();
    OrganizationMembershipLoader memberLoader = OrganizationMembershipLoader.Default.getInstance();
    OrganizationMembership m = new OrganizationMembership();
    m.setOrganizationBatchUid("pmo1");
    m.setPersonBatchUid("pm1");
    m.setRole(CourseMembership.Role.STUDENT);
    m.setDataSourceBatchUid("SYSTEM");
    members.save(m);
    m.setRole(CourseMembership.Role.GUEST);
    members.save(m);
    assertEquals(CourseMembership.Role.GUEST, memberLoader.load("pmo1", "pm1").getRole());
    m.setRowStatus(IAdminObject.RowStatus.DISABLED);
    members.update(m);
    assertEquals(IAdminObject.RowStatus.DISABLED, memberLoader.load("pmo1", "pm1").getRowStatus());
    members.remove(m);
    assertThrows("a missing organization membership was removed", KeyNotFoundException.class, () -> members.remove(m));
  }

  /** A course category and an organization category, each with a membership. */
  @Test
  public void categoriesWithMembershipsSavedUpdatedAndRemoved() throws Exception
  {
    courseBehindLicence("pcc1", false);
    courseBehindLicence("pco1", true);

    CourseCategoryPersister categories = CourseCategoryPersister.Default.getInstance();
    CourseCategoryLoader categoryLoader = CourseCategoryLoader.Default.getInstance();
    CourseCategory parent = new CourseCategory();
    parent.setBatchUid("pg0");
    parent.setTitle("Parent");
    parent.setDataSourceBatchUid("SYSTEM");
    categories.save(parent);
    CourseCategory category = new CourseCategory();
    category.setBatchUid("pg1");
    category.setTitle("Category");
    category.setParentBatchUid("pg0");
    category.setDataSourceBatchUid("SYSTEM");
    categories.save(category);
    assertEquals("pg0", categoryLoader.load("pg1").getParentBatchUid());
    category.setTitle("Changed category");
    categories.save(category);
    assertEquals("Changed category", categoryLoader.load("pg1").getTitle());
    category.setReplacementBatchUid("pg1-new");
    categories.update(category);
    assertEquals("Changed category", categoryLoader.load("pg1-new").getTitle());

    CourseCategoryMembershipPersister categoryMembers = CourseCategoryMembershipPersister.Default.getInstance();
    CourseCategoryMembershipLoader categoryMemberLoader = CourseCategoryMembershipLoader.Default.getInstance();
    CourseCategoryMembership cm = new CourseCategoryMembership();
    cm.setCategoryBatchUid("pg1-new");
    cm.setCourseSiteBatchUid("pcc1");
    cm.setIsAvailable(true);
    cm.setDataSourceBatchUid("SYSTEM");
    categoryMembers.save(cm);
    assertTrue(categoryMemberLoader.load("pcc1", "pg1-new").getIsAvailable());
    cm.setIsAvailable(false);
    categoryMembers.save(cm);
    assertFalse(categoryMemberLoader.load("pcc1", "pg1-new").getIsAvailable());
    cm.setRowStatus(IAdminObject.RowStatus.DISABLED);
    categoryMembers.update(cm);
    assertEquals(IAdminObject.RowStatus.DISABLED, categoryMemberLoader.load("pcc1", "pg1-new").getRowStatus());
    categoryMembers.remove(cm);
    assertThrows("a missing course category membership was removed", KeyNotFoundException.class, () -> categoryMembers.remove(cm));
    categories.remove(category);
    assertThrows("a missing course category was removed", KeyNotFoundException.class, () -> categories.remove(category));

    OrganizationCategoryPersister orgCategories = OrganizationCategoryPersister.Default.getInstance();
    OrganizationCategoryLoader orgCategoryLoader = OrganizationCategoryLoader.Default.getInstance();
    OrganizationCategory orgCategory = new OrganizationCategory();
    orgCategory.setBatchUid("pk1");
    orgCategory.setTitle("Organization category");
    orgCategory.setDataSourceBatchUid("SYSTEM");
    orgCategories.save(orgCategory);
    orgCategory.setTitle("Changed organization category");
    orgCategories.save(orgCategory);
    assertEquals("Changed organization category", orgCategoryLoader.load("pk1").getTitle());
    orgCategory.setReplacementBatchUid("pk1-new");
    orgCategories.update(orgCategory);
    assertEquals("Changed organization category", orgCategoryLoader.load("pk1-new").getTitle());

    OrganizationCategoryMembershipPersister orgMembers = OrganizationCategoryMembershipPersister.Default.getInstance();
    OrganizationCategoryMembershipLoader orgMemberLoader = OrganizationCategoryMembershipLoader.Default.getInstance();
    OrganizationCategoryMembership om = new OrganizationCategoryMembership();
    om.setCategoryBatchUid("pk1-new");
    om.setOrganizationBatchUid("pco1");
    om.setIsAvailable(true);
    om.setDataSourceBatchUid("SYSTEM");
    orgMembers.save(om);
    om.setIsAvailable(false);
    orgMembers.save(om);
    assertFalse(orgMemberLoader.load("pco1", "pk1-new").getIsAvailable());
    om.setRowStatus(IAdminObject.RowStatus.DISABLED);
    orgMembers.update(om);
    assertEquals(IAdminObject.RowStatus.DISABLED, orgMemberLoader.load("pco1", "pk1-new").getRowStatus());
    orgMembers.remove(om);
    orgCategories.remove(orgCategory);
    assertThrows("a removed organization category was loaded", KeyNotFoundException.class, () -> orgCategoryLoader.load("pk1-new"));
  }

  /** Observer association, portal role membership and parent/child course: links of two objects. */
  @Test
  public void linksSavedUpdatedAndRemoved() throws Exception
  {
    person("pl1", "Observer");
    person("pl2", "Observed");
    courseBehindLicence("plp", false);
    courseBehindLicence("plc", false);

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
    assertThrows("a missing observer association was removed", KeyNotFoundException.class, () -> observers.remove(oa));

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
    assertThrows("a missing portal role membership was removed", KeyNotFoundException.class, () -> roles.remove(rm));

    AdminCourseCoursePersister links = AdminCourseCoursePersister.Default.getInstance();
    AdminCourseCourseLoader linkLoader = AdminCourseCourseLoader.Default.getInstance();
    AdminCourseCourse cc = new AdminCourseCourse();
    cc.setParentGroupBatchUid("plp");
    cc.setChildGroupBatchUid("plc");
    cc.setDataSourceBatchUid("SYSTEM");
    links.save(cc);
    assertEquals("plc", linkLoader.load("plp", "plc").getChildGroupBatchUid());
    cc.setRowStatus(IAdminObject.RowStatus.DISABLED);
    links.save(cc);
    assertEquals(IAdminObject.RowStatus.DISABLED, linkLoader.load("plp", "plc").getRowStatus());
    cc.setRowStatus(IAdminObject.RowStatus.ENABLED);
    links.update(cc);
    assertEquals(IAdminObject.RowStatus.ENABLED, linkLoader.load("plp", "plc").getRowStatus());
    links.remove(cc);
    assertThrows("a missing parent/child course link was removed", KeyNotFoundException.class, () -> links.remove(cc));
  }
}
