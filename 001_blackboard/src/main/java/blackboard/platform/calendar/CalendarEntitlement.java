package blackboard.platform.calendar;

import blackboard.platform.security.Entitlement;
import blackboard.platform.security.IEntitlement;
import blackboard.platform.security.impl.EntitlementDelegate;

/**
 * A set of entitlements providing fine-grained control over calendar actions for a user interacting with the Bb Learn
 * system. Used to determine the user's access to specific calendar functions.
 *
 */
public enum CalendarEntitlement implements IEntitlement
{

  /** View course calendars */
  VIEW_COURSE_CALENDAR("course.calendar.VIEW"),

  /** Create a calendar event for courses */
  CREATE_COURSE_EVENT("course.calendar-entry.CREATE"),

  /** Modify existing calendar events for courses */
  MODIFY_COURSE_EVENT("course.calendar-entry.MODIFY"),

  /** Delete a calendar event for courses */
  DELETE_COURSE_EVENT("course.calendar-entry.MODIFY"),

  /**
   * Whether users can edit and delete calendar events in courses.
   */
  MODIFY_OR_DELETE_COURSE_EVENT("course.calendar-entry.MODIFY"),

  /** View the institution calendar */
  VIEW_INSTITUTION_CALENDAR("system.calendar-item.EXECUTE"),

  /** Create a calendar event for the institution */
  CREATE_INSTITUTION_EVENT("system.calendar-item.EXECUTE"),

  /** Modify existing calendar events for the institution */
  MODIFY_INSTITUTION_EVENT("system.calendar-item.EXECUTE"),

  /** Delete a calendar event for the institution */
  DELETE_INSTITUTION_EVENT("system.calendar-item.EXECUTE"),

  /**
   * Whether users can edit and delete calendar events for the institution.
   */
  MODIFY_OR_DELETE_INSTITUTION_EVENT("system.calendar-item.EXECUTE");

  /**
   * Holds the uid given to the constructor; all checks are handed to this delegate, so several
   * constants that share a uid are granted and denied together.
   */
  private final EntitlementDelegate _delegate;

  /**
   * Private constructor called for each entitlement value providing instance with the entitlement name.
   * 
   */
  private CalendarEntitlement(String uid)
  {
    // Several constants pass the same uid: DELETE_COURSE_EVENT and MODIFY_OR_DELETE_COURSE_EVENT
    // reuse the course modify uid, and all five institution constants share one system uid, so
    // granting that one uid grants each of them.
    _delegate = new EntitlementDelegate(uid);
  }

  /**
   * True if the calling user is entitled to this action.
   * 
   */
  @Override
  public boolean isEntitled()
  {
    return _delegate.isEntitled();
  }

  /**
   * Checks whether the calling user is entitled to the underlying action.
   */
  @Override
  public void checkEntitlement()
  {
    _delegate.checkEntitlement();
  }

  /**
   * Same check as the no-argument form, with the given message passed to the delegate for the
   * failure it raises.
   */
  @Override
  public void checkEntitlement(String errMsg)
  {
    _delegate.checkEntitlement(errMsg);
  }

  /**
   * @see blackboard.platform.security.IEntitlement#getEntitlement()
   */
  @Override
  public Entitlement getEntitlement()
  {
    // Both getters answer from the delegate, so two constants sharing a uid return the same uid
    // here.
    return _delegate.getEntitlement();
  }

  /**
   * @see blackboard.platform.security.IEntitlement#getEntitlementUid()
   */
  @Override
  public String getEntitlementUid()
  {
    return _delegate.getEntitlementUid();
  }
}
