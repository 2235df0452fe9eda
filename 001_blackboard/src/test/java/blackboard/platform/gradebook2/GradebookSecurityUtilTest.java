package blackboard.platform.gradebook2;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.gradebook2.impl.GradableItemDAO;
import blackboard.platform.gradebook2.impl.GradebookManagerImpl;
import blackboard.platform.gradebook2.impl.GradebookSettingsDAO;
import blackboard.platform.security.RoleEntitlement;
import blackboard.platform.security.authentication.BbSecurityException;
import blackboard.platform.security.persist.SystemRoleEntitlementDbPersister;
import blackboard.test.PlatformTestSupport;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Grade center permission checks of the started platform, made in the context course.
 */
public class GradebookSecurityUtilTest
{
  @BeforeClass
  public static void startPlatform() throws Exception
  {
    PlatformTestSupport.start("bb_gradebook");
  }

  @After
  public void releaseContext()
  {
    ContextManagerFactory.getInstance().releaseContext();
  }

  @Test
  public void fullGradeCenterAccessModifiesTheGradesOfTheContextCourseOnly() throws Exception
  {
    SystemRoleEntitlementDbPersister.Default.getInstance()
        .persist(new RoleEntitlement("COURSE_CREATOR", GradebookSecurityUtil.GRADEBOOK_MODIFY_ENTITLEMENT));
    User grader = PlatformTestSupport.storeUser("grader1", User.SystemRole.COURSE_CREATOR);
    Course own = PlatformTestSupport.storeCourse("gb_own", "Own course");
    Course other = PlatformTestSupport.storeCourse("gb_other", "Other course");
    ContextManagerFactory.getInstance().setContext(null, own.getId(), grader.getId(), Id.UNSET_ID, Id.UNSET_ID);

    GradebookSecurityUtil.checkCanModifyGrade(item(own).getId(), Id.UNSET_ID);
    try
    {
      GradebookSecurityUtil.checkCanModifyGrade(item(other).getId(), Id.UNSET_ID);
      fail("the grades of another course's item may be modified");
    }
    catch (BbSecurityException e)
    {
      // refused
    }
  }

  @Test
  public void aStudentReadsTheirOwnBookData() throws Exception
  {
    User student = PlatformTestSupport.storeUser("gb_student", User.SystemRole.NONE);
    Course course = PlatformTestSupport.storeCourse("gb_student_view", "Student view");
    CourseMembership membership = PlatformTestSupport.enrol(course, student.getId(), CourseMembership.Role.STUDENT);
    GradebookSettings settings = new GradebookSettings();
    settings.setCourseId(course.getId());
    GradebookSettingsDAO.get().persist(settings);
    ContextManagerFactory.getInstance().setContext(null, course.getId(), student.getId(), Id.UNSET_ID, Id.UNSET_ID);

    BookDataRequest req = new BookDataRequest(course.getId());
    req.setStudentId(membership.getId());
    assertNotNull(new GradebookManagerImpl(true).getBookDataForStudent(req));
  }

  private static GradableItem item(Course course)
  {
    GradableItem item = new GradableItem();
    item.setCourseId(course.getId());
    item.setTitle("Quiz");
    GradableItemDAO.get().persist(item);
    return item;
  }
}
