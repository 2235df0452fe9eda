/*
 * Serves calendar queries by passing each one to the default CalendarEntryDbLoader instance and
 * returning its list unchanged, with no state kept between calls. The two batch-id methods first
 * turn a batch uid into a course or user id and then load that owner's entries with no date range.
 * Only getEvent checks access: it loads one entry, then validateEntryPermissions tests it against
 * the user in the current request context before the entry is returned.
 */
package blackboard.platform.calendar.service.impl;

import blackboard.data.calendar.CalendarEntry;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.role.RoleUtil;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.calendar.CalendarEntryDbLoader;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.course.CourseMembershipDbLoader;
import blackboard.persist.user.UserDbLoader;
import blackboard.persist.user.impl.ObserverUtil;
import blackboard.platform.calendar.service.CalendarManager;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.security.authentication.BbSecurityException;

import java.util.Calendar;
import java.util.List;

/**
 * A Manager which is tightly coupled with the DB layer.
 *
 */
public class CalendarManagerImpl implements CalendarManager
{
  @Override
  public List<CalendarEntry> getAllEventsByUserId(Id userId, Calendar startDate, Calendar endDate)
  {
    try
    {
      CalendarEntryDbLoader calendarDbLoader = CalendarEntryDbLoader.Default.getInstance();
      return calendarDbLoader.loadByUserId(userId, startDate, endDate);
    }
    catch (PersistenceException e)
    {
      // The checked PersistenceException is rethrown unchecked so these methods need no throws
      // clause; every query method here but getEvent uses this same wrapping.
      throw new RuntimeException(e);
    }
  }

  @Override
  public List<CalendarEntry> getEventsByCreatorUserId(Id userId, Calendar startDate, Calendar endDate)
  {
    try
    {
      CalendarEntryDbLoader calendarDbLoader = CalendarEntryDbLoader.Default.getInstance();
      return calendarDbLoader.loadByCreatorUserId(userId, startDate, endDate);
    }
    catch (PersistenceException e)
    {
      throw new RuntimeException(e);
    }
  }

  @Override
  public List<CalendarEntry> getInstitutionEvents(Calendar startDate, Calendar endDate)
  {
    try
    {
      CalendarEntryDbLoader calendarDbLoader = CalendarEntryDbLoader.Default.getInstance();
      // Institution entries are selected by type and date range only, with no user filter, so any
      // caller gets the same list.
      return calendarDbLoader.loadByType(CalendarEntry.Type.INSTITUTION, startDate, endDate);
    }
    catch (PersistenceException e)
    {
      throw new RuntimeException(e);
    }
  }

  @Override
  public List<CalendarEntry> getCourseEvents(Calendar startDate, Calendar endDate)
  {
    try
    {
      CalendarEntryDbLoader calendarDbLoader = CalendarEntryDbLoader.Default.getInstance();
      return calendarDbLoader.loadByType(CalendarEntry.Type.COURSE, startDate, endDate);
    }
    catch (PersistenceException e)
    {
      throw new RuntimeException(e);
    }
  }

  @Override
  public List<CalendarEntry> getPersonalEventsByUserId(Id userId, Calendar startDate, Calendar endDate)
  {
    try
    {
      CalendarEntryDbLoader calendarDbLoader = CalendarEntryDbLoader.Default.getInstance();
      return calendarDbLoader.loadPersonalByUserId(userId, startDate, endDate);
    }
    catch (PersistenceException e)
    {
      throw new RuntimeException(e);
    }
  }

  @Override
  public List<CalendarEntry> getEventsByCourseId(Id courseId, Calendar startDate, Calendar endDate)
  {
    try
    {
      CalendarEntryDbLoader calendarDbLoader = CalendarEntryDbLoader.Default.getInstance();
      return calendarDbLoader.loadByCourseId(courseId, startDate, endDate);
    }
    catch (PersistenceException e)
    {
      throw new RuntimeException(e);
    }
  }

  @Override
  public List<CalendarEntry> getEventsByUserIdAndCourseId(Id userId, Id courseId, Calendar startDate, Calendar endDate)
  {
    try
    {
      CalendarEntryDbLoader calendarDbLoader = CalendarEntryDbLoader.Default.getInstance();
      // The loader takes the course id first and the user id second, the reverse of this method's
      // own parameter order.
      return calendarDbLoader.loadByCourseIdAndUserId(courseId, userId, startDate, endDate);
    }
    catch (PersistenceException e)
    {
      throw new RuntimeException(e);
    }
  }

  @Override
  public List<CalendarEntry> getEventsByCourseBatchId(String courseBatchId)
  {
    try
    {
      CalendarEntryDbLoader calendarDbLoader = CalendarEntryDbLoader.Default.getInstance();
      Course course = CourseDbLoader.Default.getInstance().loadByBatchUid(courseBatchId);
      // Unlike the date-bounded queries, this loads the course's entries without a start or end
      // date.
      return calendarDbLoader.loadByCourseId(course.getId());
    }
    catch (PersistenceException e)
    {
      throw new RuntimeException(e);
    }
  }

  @Override
  public List<CalendarEntry> getEventsByUserBatchId(String userBatchId)
  {
    try
    {
      CalendarEntryDbLoader calendarDbLoader = CalendarEntryDbLoader.Default.getInstance();
      User user = UserDbLoader.Default.getInstance().loadByBatchUid(userBatchId);
      // As with the course lookup above, the user's entries are loaded without a date range.
      return calendarDbLoader.loadByUserId(user.getId());
    }
    catch (PersistenceException e)
    {
      throw new RuntimeException(e);
    }
  }

  @Override
  public CalendarEntry getEvent(Id eventId) throws BbSecurityException
  {
    try
    {
      CalendarEntry entry = CalendarEntryDbLoader.Default.getInstance().loadById(eventId);
      // The check runs after loading and before returning, so a caller never gets an entry it may
      // not see; the BbSecurityException it throws is not caught here and reaches the caller.
      validateEntryPermissions(entry);
      return entry;
    }
    catch (PersistenceException e)
    {
      // Unlike the query methods, this wraps in PersistenceRuntimeException, the type the
      // interface documents for getEvent.
      throw new PersistenceRuntimeException(e);
    }
  }

  private void validateEntryPermissions(CalendarEntry entry) throws BbSecurityException, PersistenceException
  {
    // Access is judged for the user in the current context, not for any user passed in by the
    // caller.
    User user = ContextManagerFactory.getInstance().getContext().getUser();
    if (!RoleUtil.isUserSystemAdmin(user))
    {
      Id currentUserId = user.getId();
      // Only PERSONAL and COURSE entries are restricted; any other type, such as INSTITUTION,
      // passes with no check.
      if (CalendarEntry.Type.PERSONAL.equals(entry.getType()))
      {
        // A personal entry is visible only to the user who created it.
        if (!currentUserId.equals(entry.getCreatorUserId()))
        {
          throw new BbSecurityException();
        }
      }
      else if (CalendarEntry.Type.COURSE.equals(entry.getType()))
      {
        CourseMembershipDbLoader memberLoader = CourseMembershipDbLoader.Default.getInstance();
        CourseMembership membership = null;
        try
        {
          // A KeyNotFoundException means the user has no enrollment, and it is turned into null so
          // the observer fallback below can still run.
          membership = memberLoader.loadByCourseAndUserId(entry.getCourseId(), currentUserId);
        }
        catch (KeyNotFoundException e)
        {
          // User is not enrolled in the course.
          membership = null;
        }

        // An observer with no enrollment of their own gets the membership of the user they observe
        // in this course.
        if (null == membership && ObserverUtil.isObserver(user))
        {
          // The user may be an observer if there is no membership found.
          membership = ObserverUtil.loadObservedUserMembershipInContext(entry.getCourseId());
        }

        // Access is denied when there is no membership, and also when a membership exists but is
        // not available, for example a disabled enrollment.
        if (null == membership || !membership.getIsAvailable())
        {
          throw new BbSecurityException();
        }
      }
    }
  }


}
