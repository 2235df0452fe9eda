package blackboard.platform.calendar.service;

import blackboard.data.calendar.CalendarEntry;
import blackboard.persist.Id;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.platform.security.authentication.BbSecurityException;

import java.util.Calendar;
import java.util.List;

/**
 * Service to access calendar events in Blackboard
 *
 */
public interface CalendarManager
{
  /**
   * The date-range methods pass their range straight to the loader; the batch-id methods take no
   * range.
   */
  List<CalendarEntry> getAllEventsByUserId(Id userId, Calendar startDate, Calendar endDate);

  List<CalendarEntry> getEventsByCreatorUserId(Id userId, Calendar startDate, Calendar endDate);

  List<CalendarEntry> getInstitutionEvents(Calendar startDate, Calendar endDate);

  List<CalendarEntry> getCourseEvents(Calendar startDate, Calendar endDate);

  List<CalendarEntry> getEventsByUserIdAndCourseId(Id userId, Id courseId, Calendar startDate, Calendar endDate);

  List<CalendarEntry> getPersonalEventsByUserId(Id userId, Calendar startDate, Calendar endDate);

  List<CalendarEntry> getEventsByCourseId(Id courseId, Calendar startDate, Calendar endDate);

  /**
   * The batch id is resolved to a course first; a batch id that matches no course makes the call
   * fail.
   */
  List<CalendarEntry> getEventsByCourseBatchId(String courseBatchId);

  /**
   * The batch id is resolved to a user first; a batch id that matches no user makes the call fail.
   */
  List<CalendarEntry> getEventsByUserBatchId(String userBatchId);

  /**
   * Returns a calendar event which matches the given event id, if the current user is allowed to access it.
   * 
   * @param eventId the id of the event
   * @return {@link CalendarEntry}
   * @throws BbSecurityException if the current user may not access the event
   * @throws PersistenceRuntimeException if the event cannot be loaded
   */
  CalendarEntry getEvent(Id eventId) throws PersistenceRuntimeException, BbSecurityException;

}
