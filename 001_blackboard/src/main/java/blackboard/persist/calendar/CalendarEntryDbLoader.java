package blackboard.persist.calendar;

import blackboard.data.calendar.CalendarEntry;
import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import java.util.Calendar;
import java.util.List;

/**
 * Loads CalendarEntry objects.
 */
public interface CalendarEntryDbLoader extends Loader
{
  /**
   * Name the loader is registered under; Default looks it up by this name.
   */
  String TYPE = "CalendarEntryDbLoader";
  DbLoaderFactory<CalendarEntryDbLoader> Default = DbLoaderFactory.newInstance(CalendarEntryDbLoader.class, TYPE);

  CalendarEntry loadById(Id id) throws KeyNotFoundException, PersistenceException;

  /**
   * Same as the windowed form with both bounds null: all of the course's entries.
   */
  List<CalendarEntry> loadByCourseId(Id courseId) throws KeyNotFoundException, PersistenceException;

  List<CalendarEntry> loadByCourseId(Id courseId, Calendar startDate, Calendar endDate) throws KeyNotFoundException, PersistenceException;

  /**
   * Entries of the course plus the user's own personal entries.
   */
  List<CalendarEntry> loadByCourseIdAndUserId(Id courseId, Id userId, Calendar startDate, Calendar endDate) throws KeyNotFoundException, PersistenceException;

  List<CalendarEntry> loadByCreatorUserId(Id userId, Calendar startDate, Calendar endDate) throws KeyNotFoundException, PersistenceException;

  List<CalendarEntry> loadByType(CalendarEntry.Type type, Calendar startDate, Calendar endDate) throws KeyNotFoundException, PersistenceException;

  /**
   * Same as the windowed form with both bounds null.
   */
  List<CalendarEntry> loadByUserId(Id userId) throws KeyNotFoundException, PersistenceException;

  /**
   * Course entries of the user's active memberships, institution entries and the user's personal
   * entries.
   */
  List<CalendarEntry> loadByUserId(Id userId, Calendar startDate, Calendar endDate) throws KeyNotFoundException, PersistenceException;

  List<CalendarEntry> loadPersonalByUserId(Id userId, Calendar startDate, Calendar endDate) throws KeyNotFoundException, PersistenceException;
}
