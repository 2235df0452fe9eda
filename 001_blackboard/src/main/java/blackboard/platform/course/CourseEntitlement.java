/*
 * Defines course and system-level entitlements, each tied to a dotted uid string such as
 * "course.content.VIEW". When the enum is initialized, each constant builds one
 * EntitlementDelegate from its uid. Every IEntitlement method forwards to that delegate, so the
 * enum holds no check logic of its own. Some constants share a uid; for example,
 * CREATE_COURSE_MODULE_PAGE and CREATE_COURSE_CONTENT both use "course.content.CREATE", so their
 * delegates are built from the same string.
 */
package blackboard.platform.course;

import blackboard.platform.security.Entitlement;
import blackboard.platform.security.IEntitlement;
import blackboard.platform.security.impl.EntitlementDelegate;

/**
 * A course entitlement is an Entitlement for course.
 * 
 */
public enum CourseEntitlement implements IEntitlement
{
  // Course Control Panel Entitlements
  // -----------------------------------------------------------------------------------------------
  /**  Course.permission.MODIFY */
  MODIFY_COURSE("course.MODIFY"),
  /**
   * User can modify course name. User can edit the available, start date, end date, duration, and description of the
   * course.
   */
  MODIFY_COURSE_NAME("course.name.MODIFY"),
  /**  CourseControlPanel.VIEW */
  VIEW_COURSE_CONTROL_PANEL("course.control_panel.VIEW"),
  /**  CourseArea.permission.EXECUTE */
  CONFIGURE_COURSE_AREAS("course.configure-areas.EXECUTE"),
  /**  CourseDesign.renderAsPage.MODIFY */
  MODIFY_COURSE_DESIGN("course.design.MODIFY"),
  /**  CourseUserEnroll.permission.EXECUTE */
  ENROLL_USER("course.user-enroll.EXECUTE"),
  /**  CourseEarlyWarning.VIEW */
  DASHBOARD_VIEW("course.performance.dashboard.VIEW"),
  /**  CourseGuest.permission.EXECUTE */
  MODIFY_GUEST_ACCESS("course.configure-guest-access.EXECUTE"),
  /**  CourseQuickEnroll.permission.EXECUTE */
  EXECUTE_QUICK_ENROLL("course.quick-enroll.EXECUTE"),

  // Enter Course Entitlements
  // -----------------------------------------------------------------------------------------------
  /**  CourseEntry.VIEW */
  VIEW_COURSE_ENTRY("course.entry.VIEW"),
  /**  CourseLanding.VIEW */
  VIEW_UNAVAILABLE_COURSE("course.unavailable-course.VIEW"),

  // Course Content Entitlements
  // -----------------------------------------------------------------------------------------------
  /**  Course.content.VIEW */
  VIEW_COURSE_CONTENT("course.content.VIEW"),
  /**  Course.content.CREATE */
  CREATE_COURSE_CONTENT("course.content.CREATE"),
  /**  Course.content.MODIFY */
  MODIFY_COURSE_CONTENT("course.content.MODIFY"),
  /**  Course.content.DELETE */
  DELETE_COURSE_CONTENT("course.content.DELETE"),
  /**  CourseContentItemCopy.permission.EXECUTE */
  COPY_COURSE_CONTENT("course.content-item.copy.EXECUTE"),
  /**  CourseContentReport.VIEW */
  VIEW_COURSE_CONTENT_REPORT("course.content.report.VIEW"),

  // Module Page Entitlements
  // -----------------------------------------------------------------------------------------------
  /**  Course.content.CREATE */
  CREATE_COURSE_MODULE_PAGE("course.content.CREATE"),
  /**  Course.content.MODIFY */
  MODIFY_COURSE_MODULE_PAGE("course.content.MODIFY"),
  /**  Course.content.DELETE */
  DELETE_COURSE_MODULE_PAGE("course.content.DELETE"),

  // System Course Control Panel Entitlements
  // -----------------------------------------------------------------------------------------------
  /** Course.CREATE */
  CREATE_SYSTEM_COURSE("system.course.CREATE"),
  /** Organization.CREATE */
  CREATE_SYSTEM_ORG("system.org.CREATE"),
  /** SystemCourse.MODIFY */
  MODIFY_SYSTEM_COURSE_PROPERTIES("system.course.properties.MODIFY"),
  /** Organization.properties.MODIFY */
  MODIFY_SYSTEM_ORG_PROPERTIES("system.org.properties.MODIFY"),
  /** Course.VIEW */
  COURSE_VIEW("system.course.VIEW"),
  /** Organization.VIEW */
  ORG_VIEW("system.org.VIEW"),

  // Adaptive Release Criteria
  // -----------------------------------------------------------------------------------------------
  /** AdaptiveRelease.VIEW */
  VIEW_ADAPTIVE_RELEASE("course.adaptiverelease.VIEW"),
  /** AdaptiveRelease.CREATE */
  CREATE_ADAPTIVE_RELEASE("course.adaptiverelease.CREATE"),
  /** AdaptiveRelease.MODIFY */
  MODIFY_ADAPTIVE_RELEASE("course.adaptiverelease.MODIFY"),
  /** AdaptiveRelease.DELETE */
  DELETE_ADAPTIVE_RELEASE("course.adaptiverelease.DELETE"),

  // Assessment Entitlements
  // -----------------------------------------------------------------------------------------------
  /** AssessmentSettings.permission.MODIFY */
  MODIFY_ASSESSMENT("course.assessment.MODIFY"),
  /** Assessment.permission.EXECUTE */
  DEPLOY_ASSESSMENT("course.content.assessment.deploy.EXECUTE"),
  /** Assessment.permission.DELETE */
  DELETE_ASSESSMENT("course.assessment.DELETE"),
  /** AssessmentContent.permission.CREATE */
  CREATE_ASSESSMENT("course.assessment.CREATE"),


  /** *learningstandards/alignments.permission.CREATE */
  CREATE_LEARNINGSTANDARDS_ALIGNMENT("course.learningstandards.alignment.CREATE"),

  /** CoursePropertiesConfigure.permission.EXECUTE */
  COURSE_CONFIGURE_PROPERTIES_EXECUTE("course.configure-properties.EXECUTE"),

  /** Course.permission.MODIFY */
  COURSE_AVAILABILITY_MODIFY("course.availability.MODIFY"),

  /** Course.permission.MODIFY */
  COURSE_CONFIGURE_DURATION_EXECUTE("course.configure-duration.EXECUTE"),

  /** CourseUserEnroll.permission.EXECUTE */
  COURSE_ENROLLMENT_MODIFY("course.enrollment.MODIFY"),

  /** AddCourseStructureAction.permission.EXECUTE */
  COURSE_ADD_STRUCTURE_EXECUTE("course.add.structure.EXECUTE"),

  /** CourseChangeTheme.permission.EXECUTE */
  COURSE_CHANGE_THEME_EXECUTE("course.change.theme.EXECUTE"),
  /** User can Impersonate a student **/
  IMPERSONATE_USER("course.user-impersonate.EXECUTE");

  /**
   * This is the only state per constant: set once in the constructor and never reassigned, so
   * every call on a constant goes through the same delegate.
   */
  private final EntitlementDelegate _delegate;

  /**
   * Enum constructors run once per constant during class initialization. The uid is passed
   * straight to the delegate without being checked or changed.
   */
  CourseEntitlement(String uid)
  {
    _delegate = new EntitlementDelegate(uid);
  }

  /*
   * (non-Javadoc)
   *
   * @see blackboard.platform.security.IEntitlement#isEntitled()
   */
  public boolean isEntitled()
  {
    // The answer is computed by the delegate on each call. This enum stores no result, so repeated
    // calls reflect whatever the delegate reports at that moment.
    return _delegate.isEntitled();
  }

  /*
   * (non-Javadoc)
   *
   * @see blackboard.platform.security.IEntitlement#checkEntitlement()
   */
  public void checkEntitlement()
  {
    // Nothing is caught here, so anything the delegate throws when the check fails reaches the
    // caller unchanged.
    _delegate.checkEntitlement();
  }

  /*
   * (non-Javadoc)
   *
   * @see blackboard.platform.security.IEntitlement#checkEntitlement(java.lang.String)
   */
  public void checkEntitlement(String errMsg)
  {
    // Same as the no-argument check, except the caller's message is handed to the delegate as
    // given.
    _delegate.checkEntitlement(errMsg);
  }

  /*
   * (non-Javadoc)
   *
   * @see blackboard.platform.security.IEntitlement#getEntitlement()
   */
  public Entitlement getEntitlement()
  {
    // Returns the delegate's Entitlement object for this constant's uid. Constants sharing a uid
    // get it from delegates built from the same string.
    return _delegate.getEntitlement();
  }

  /*
   * (non-Javadoc)
   *
   * @see blackboard.platform.security.IEntitlement#getEntitlementUid()
   */
  public String getEntitlementUid()
  {
    return _delegate.getEntitlementUid();
  }
}
