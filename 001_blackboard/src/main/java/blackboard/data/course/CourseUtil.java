package blackboard.data.course;

import blackboard.platform.course.CourseEntitlement;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Course availability checks.
 */
public final class CourseUtil
{
  private CourseUtil()
  {
  }

  /**
   * Whether the course is open on the given date (now when null) according to its duration:
   * always for a continuous course, between the start and end dates for a date range, and for a
   * fixed number of days counted from the member's enrollment date. The member comes from the
   * membership argument or else from the membership list. With checkEntitlement, a user entitled
   * to view unavailable courses always passes.
   */
  public static boolean courseIsAvailableByDuration( boolean checkEntitlement, Course course, Date availDate,
                                                     List<CourseMembership> membershipList,
                                                     CourseMembership membership )
  {
    // The entitlement check comes before any date logic, so an entitled user passes even for a
    // course past its end.
    if ( checkEntitlement && CourseEntitlement.VIEW_UNAVAILABLE_COURSE.isEntitled() )
    {
      return true;
    }
    Calendar now = Calendar.getInstance();
    if ( availDate != null )
    {
      now.setTime( availDate );
    }
    Course.Duration duration = course.getDurationType();
    if ( Course.Duration.DATE_RANGE.equals( duration ) )
    {
      Calendar start = course.getStartDate();
      Calendar end = course.getEndDate();
      // Both bounds are inclusive. A missing start or end leaves that side open.
      return ( start == null || !now.before( start ) ) && ( end == null || !now.after( end ) );
    }
    if ( Course.Duration.FIXED_NUM_DAYS.equals( duration ) )
    {
      CourseMembership cm = ( membership != null ) ? membership : findMembership( membershipList, course );
      // With no membership or no enrollment date, no day limit can be counted, so the course
      // counts as available.
      if ( cm == null || cm.getEnrollmentDate() == null )
      {
        return true;
      }
      // Cloned so that adding days does not change the membership's own enrollment date.
      Calendar last = (Calendar) cm.getEnrollmentDate().clone();
      // Example: a member enrolled at 09:00 on day 1 with 30 days of use keeps access through
      // 09:00 on day 31.
      last.add( Calendar.DATE, course.getNumDaysOfUse() );
      return !now.after( last );
    }
    // A continuous course, or any other duration type, is always open.
    return true;
  }

  private static CourseMembership findMembership( List<CourseMembership> membershipList, Course course )
  {
    if ( membershipList != null )
    {
      for ( CourseMembership cm : membershipList )
      {
        // The first membership of this course in the list wins.
        if ( cm.getCourseId().equals( course.getId() ) )
        {
          return cm;
        }
      }
    }
    return null;
  }
}
