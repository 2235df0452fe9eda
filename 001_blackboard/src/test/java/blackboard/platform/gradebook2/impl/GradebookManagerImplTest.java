package blackboard.platform.gradebook2.impl;

import static org.junit.Assert.assertNotNull;

import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.gradebook2.BookDataRequest;
import blackboard.platform.gradebook2.GradebookSettings;
import blackboard.test.PlatformTestSupport;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The core grade center manager on the started platform, called in the context of a course.
 */
public class GradebookManagerImplTest
{
  @BeforeClass
  public static void startPlatform() throws Exception
  {
    PlatformTestSupport.start("bb_gradebook_manager");
  }

  @After
  public void releaseContext()
  {
    ContextManagerFactory.getInstance().releaseContext();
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
}
