package blackboard.platform.blog;

import blackboard.db.Transaction;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.gradebook2.ActivityCountColumnDef;
import blackboard.platform.security.authentication.BbSecurityException;

import java.util.Calendar;
import java.util.List;

/**
 * Blog grading lookups and Grade Center column persistence for blogs.
 */
public interface BlogGradeManager
{
  public abstract Blog getBlogByGradeHandle(String handle, Id courseId);

  public abstract Id getBlogIdByGradeHandle(String handle, Id courseId);

  /**
   * Finds out how many points are possible for the blog
   *
   * @param blog the blog
   * @return Points possible
   */
  public float getBlogPointsPossible(Blog blog);

  /**
   * Determines whether or not the grade should be visible
   * to the student
   *
   * @return Boolean true if the student is allowed to see
   */
  public boolean isGradeVisibleToStudent(Blog blog);

  /**
   * Runs inside a transaction when obtained from BlogGradeManagerFactory.getInstance.
   */
  @Transaction
  public Id saveBlogGradeInformation(List<ActivityCountColumnDef> columnsArray,
                                     Blog b,
                                     float pointsPossible);

  /**
   * @param gradeItemId
   * @throws PersistenceException
   */
  @Transaction
  public void deleteGradeCenterColumn(Id gradeItemId) throws PersistenceException, BbSecurityException;

  /**
   * @param columnsArray
   * @param b
   * @param pointsPossible
   * @param lastEntryDate
   * @return Id
   */
  @Transaction
  public Id saveBlogGradeInformation(List<ActivityCountColumnDef> columnsArray,
                                     Blog b,
                                     float pointsPossible,
                                     Calendar lastEntryDate);
}
