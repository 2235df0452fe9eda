package blackboard.platform.security.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import blackboard.data.course.Course;
import blackboard.data.datasource.BbDataSource;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.course.CourseDbPersister;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.platform.security.Domain;
import blackboard.platform.security.DomainCollection;
import blackboard.platform.security.DomainAdminView;
import blackboard.platform.security.DomainManager;
import blackboard.platform.security.DomainManagerFactory;
import blackboard.platform.security.SystemRole;
import blackboard.platform.security.persist.SystemRoleDbPersister;
import blackboard.test.PlatformTestSupport;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The domain administrators of an institutional hierarchy node, as NodeManagerImpl keeps them
 * through the started platform's DomainManager.
 */
public class DomainManagerImplTest
{
  @BeforeClass
  public static void startPlatform() throws Exception
  {
    PlatformTestSupport.start("bb_test_services");
  }

  @Test
  public void nodeAdministratorsAreAddedOnceListedAndRemoved() throws Exception
  {
    DomainManager mgr = DomainManagerFactory.getInstance();
    SystemRole role = new SystemRole();
    role.setIdentifier("NODE_ADMIN_T1");
    role.setName("node admin");
    SystemRoleDbPersister.Default.getInstance().persist(role);
    User user = PlatformTestSupport.storeUser("domainadmin1", User.SystemRole.DEFAULT);

    Domain domain = mgr.saveDomain("node one", "node-one-uid", "a node", "N");
    // Lookup by batch uid finds the saved domain; an unknown uid gives null rather than an
    // exception.
    assertEquals(domain.getId(), mgr.getDomainByBatchUid("node-one-uid").getId());
    assertNull(mgr.getDomainByBatchUid("no-such-uid"));
    String domainId = domain.getId().toExternalString();

    String[] users = { "domainadmin1" };
    String[] roles = { "NODE_ADMIN_T1" };
    // Saved twice with the same user and role, the domain still has one admin view with one role,
    // not duplicates.
    mgr.saveDomainAdminView(domainId, users, roles);
    mgr.saveDomainAdminView(domainId, users, roles);

    List<DomainAdminView> views = mgr.getDomainAdminViewList(domainId);
    assertEquals(1, views.size());
    assertEquals("domainadmin1", views.get(0).getAdminUser().getUserName());
    assertEquals(1, views.get(0).getSystemRoles().size());
    assertEquals("NODE_ADMIN_T1", views.get(0).getSystemRoles().get(0).getIdentifier());
    assertNotNull(mgr.getDomainAdminView("domainadmin1", domainId));
    // The user administers exactly this one domain.
    assertEquals(1, mgr.getAdministeredDomainCount(user.getId()));
    assertEquals(1, mgr.getUserDomainAdmins(user.getId(), true).size());

    // Removal takes users' external ids, whereas saving took user names.
    mgr.removeDomainAdmins(domainId, new String[] { user.getId().toExternalString() });
    assertEquals(0, mgr.getAdministeredDomainCount(user.getId()));
    assertNull(mgr.getDomainAdminView("domainadmin1", domainId));
  }

  private static Course newCourse(String courseId, Id dataSourceId) throws Exception
  {
    Course course = new Course();
    course.setCourseId(courseId);
    course.setTitle(courseId);
    course.setDataSourceId(dataSourceId);
    CourseDbPersister.Default.getInstance().persist(course);
    return course;
  }

  @Test
  public void courseCollectionHoldsTheCoursesOfItsDataSourcesAndItsListedCourses() throws Exception
  {
    // RETURNING hands back the new pk1, so the data source id is known without a second query.
    Id dataSource = JdbcQueryHelper.get("INSERT INTO data_source (pk1, batch_uid) VALUES (nextval('data_source_seq'), 'DS_DOMAIN') RETURNING pk1")
        .getFirstId(BbDataSource.DATA_TYPE);
    // The SYSTEM data source is looked up, not created; the listed and other courses belong to it.
    Id system = JdbcQueryHelper.get("SELECT pk1 FROM data_source WHERE batch_uid = 'SYSTEM'").getFirstId(BbDataSource.DATA_TYPE);
    Course fed = newCourse("DOM-101", dataSource);
    Course listed = newCourse("DOM-102", system);
    Course other = newCourse("DOM-103", system);
    DomainManager mgr = DomainManagerFactory.getInstance();
    Domain domain = mgr.saveDomain("collected", "collected-uid", "courses by data source", "N");
    // The collection takes courses from the DS_DOMAIN data source by batch uid, plus DOM-102 by
    // course id. DOM-103 matches neither.
    domain.getCourseCollection().addDataSource("DS_DOMAIN");
    domain.getCourseCollection().addCourse("DOM-102");

    // Membership is computed here, not when the collection changes, so it must run again after
    // each change.
    mgr.calculateCollections(DomainCollection.Type.Course);
    assertEquals(domain.getId(), mgr.getDomainsForObject(fed).get(0).getId());
    assertEquals(domain.getId(), mgr.getDomainsForObject(listed).get(0).getId());
    assertTrue(mgr.getDomainsForObject(other).isEmpty());

    domain.getCourseCollection().removeDataSource("DS_DOMAIN");
    mgr.calculateCollections(DomainCollection.Type.Course);
    assertTrue(mgr.getDomainsForObject(fed).isEmpty());
    // Removing the data source drops only its course; the course listed by id stays in the domain.
    assertEquals(1, mgr.getDomainsForObject(listed).size());
  }
}
