package blackboard.platform.gradebook2.impl;

import blackboard.persist.Id;
import blackboard.platform.gradebook2.CourseUserInformation;
import blackboard.platform.gradebook2.GradeWithAttemptScore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Reads which students need their calculated (cumulative) grades refreshed and stores the computed
 * values. The flagged grades come from GradeDAO's refresh query; values are written through
 * GradeDetailDAO.
 */
public class CalculatedGradeDAO
{
  private static final CalculatedGradeDAO INSTANCE = new CalculatedGradeDAO();

  public static CalculatedGradeDAO get()
  {
    return INSTANCE;
  }

  /**
   * @return true when a grade of the given course member is flagged for a calculated-grade update
   */
  public boolean isNeedsUpdate( Id courseId, Id courseMemberId )
  {
    // Each call runs the whole course refresh query. When testing many members, call
    // getIdsOfStudentsThatNeedUpdate once and check that list.
    return getIdsOfStudentsThatNeedUpdate( courseId ).contains( courseMemberId );
  }

  /**
   * @return the course user ids having at least one grade flagged for a calculated-grade update
   */
  public List<Id> getIdsOfStudentsThatNeedUpdate( Id courseId )
  {
    // A student with several flagged grades is listed once, in the order first seen. Grades for A,
    // B, A give [A, B].
    Set<Id> ids = new LinkedHashSet<Id>();
    for ( GradeWithAttemptScore g : GradeDAO.get().getGradesForCalculatedGradesRefresh( courseId ) )
    {
      ids.add( g.getCourseUserId() );
    }
    return new ArrayList<Id>( ids );
  }

  /**
   * The given member becomes the only user whose grades are taken from the collection.
   */
  public void persistComputedGrades( Id courseMemberId, Collection<GradeWithAttemptScore> grades, long version )
  {
    List<CourseUserInformation> users = new ArrayList<CourseUserInformation>();
    users.add( new CourseUserInformation( courseMemberId ) );
    persistComputedGrades( users, grades, version );
  }

  /**
   * Stores the computed score of each grade that belongs to one of the given users. The version is
   * the book version read before the calculation; the grade rows take it through the normal grade
   * persist, which stamps the current book version, so changes made later stay newer.
   */
  public void persistComputedGrades( List<CourseUserInformation> users, Collection<GradeWithAttemptScore> grades,
                                     long version )
  {
    Set<Id> userIds = new LinkedHashSet<Id>();
    for ( CourseUserInformation u : users )
    {
      userIds.add( u.getId() );
    }
    for ( GradeWithAttemptScore g : grades )
    {
      // Grades of users not in the list are skipped, and so are grades without a score. A null
      // score never overwrites a stored value.
      if ( !userIds.contains( g.getCourseUserId() ) || g.getScoreValue() == null )
      {
        continue;
      }
      // One lookup per grade. A grade with no stored row is skipped rather than created.
      Id gradeId = GradeDAO.get().getGradeId( g.getCourseUserId(), g.getGradableItemId() );
      if ( gradeId != null )
      {
        GradeDetailDAO.get().persistGrade( gradeId, g.getScoreValue(), g.getTextValue() );
      }
    }
  }
}
