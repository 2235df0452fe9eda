package blackboard.platform.deployment.service.impl;

import blackboard.persist.DataType;
import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.CalendarMapping;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.FormattedTextMapping;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.IntegerMapping;
import blackboard.persist.impl.mapping.JavaEnumMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.ReflectionObjectMap;
import blackboard.persist.impl.mapping.StringMapping;
import blackboard.platform.deployment.Deployment;

/**
 * Maps deployments (an instrument sent to the users of a context) to rows of the deployment table
 * (deployment_contact and deployment_criterion rows refer to them by deployment_pk1). The context
 * may be a course, an organization or a node, so its id keeps no data type.
 */
public class DeploymentDbMap
{
  /**
   * The first argument of each mapping below is the Deployment property, and the second is its
   * column in the deployment table.
   */
  public static final DbObjectMap MAP = new ReflectionObjectMap( Deployment.class, "deployment" );

  /**
   * Runs after MAP is assigned because static initializers run in textual order. Moving this block
   * above the field would not compile.
   */
  static
  {
    // The key is only output, never input, so the database supplies pk1 rather than the object.
    MAP.addMapping( new IdMapping( "id", Deployment.DATA_TYPE, "pk1", Mapping.Use.OUTPUT, Mapping.Use.NONE, true ) );
    MAP.addMapping( new StringMapping( "name", "name", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true ) );
    MAP.addMapping( new StringMapping( "description", "description", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true ) );
    // Uses NULL_DATA_TYPE because the context can be a course, an organization or a node.
    MAP.addMapping( new IdMapping( "contextId", DataType.NULL_DATA_TYPE, "context_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false ) );
    // A deployment can point to a parent of the same type, so both ids use Deployment.DATA_TYPE.
    MAP.addMapping( new IdMapping( "parentDeploymentId", Deployment.DATA_TYPE, "parent_deployment_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false ) );
    MAP.addMapping( new StringMapping( "deploymentCollectionKey", "deployment_collection_key", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true ) );
    // Holds an InstrumentType key such as "Caliper", not the enum constant name.
    MAP.addMapping( new StringMapping( "instrumentType", "instrument_type", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true ) );
    MAP.addMapping( new CalendarMapping( "startDate", "start_date", Mapping.Use.INPUT, Mapping.Use.INPUT, false ) );
    MAP.addMapping( new CalendarMapping( "endDate", "end_date", Mapping.Use.INPUT, Mapping.Use.INPUT, false ) );
    MAP.addMapping( new CalendarMapping( "scheduledStartDate", "scheduled_start_date", Mapping.Use.INPUT, Mapping.Use.INPUT, false ) );
    MAP.addMapping( new CalendarMapping( "scheduledEndDate", "scheduled_end_date", Mapping.Use.INPUT, Mapping.Use.INPUT, false ) );
    // The enum is stored through the full set of Deployment.Status values, so those values and the
    // stored codes must stay consistent.
    MAP.addMapping( new JavaEnumMapping( "status", "status", Mapping.Use.INPUT, Mapping.Use.INPUT, Deployment.Status.values() ) );
    MAP.addMapping( new BooleanMapping( "isAnonymous", "anonymous_ind", Mapping.Use.INPUT, Mapping.Use.INPUT, false ) );
    // Formatted text takes two columns: the text and its type. The feedback and announcement
    // fields below all follow this pattern.
    MAP.addMapping( new FormattedTextMapping( "alreadySubmittedFeedback", "already_submitted_feedback", "already_submitted_feedback_type", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true, true ) );
    MAP.addMapping( new FormattedTextMapping( "notAvailableFeedback", "not_available_feedback", "not_available_feedback_type", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true, true ) );
    MAP.addMapping( new FormattedTextMapping( "submittedFeedback", "submitted_feedback", "submitted_feedback_type", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true, true ) );
    MAP.addMapping( new BooleanMapping( "isCourseAnnouncement", "course_announcement_ind", Mapping.Use.INPUT, Mapping.Use.INPUT, false ) );
    MAP.addMapping( new FormattedTextMapping( "courseAnnouncement", "course_announcement", "course_announcement_type", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true, true ) );
    MAP.addMapping( new StringMapping( "courseAnnInstLinkMessage", "course_ann_inst_link_msg", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true ) );
    MAP.addMapping( new StringMapping( "courseAnnouncementSubject", "course_announcement_subject", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true ) );
    MAP.addMapping( new BooleanMapping( "isSystemAnnouncement", "system_announcement_ind", Mapping.Use.INPUT, Mapping.Use.INPUT, false ) );
    MAP.addMapping( new FormattedTextMapping( "systemAnnouncement", "system_announcement", "system_announcement_type", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true, true ) );
    MAP.addMapping( new StringMapping( "systemAnnInstLinkMessage", "system_ann_inst_link_msg", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true ) );
    MAP.addMapping( new StringMapping( "systemAnnouncementSubject", "system_announcement_subject", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true ) );
    MAP.addMapping( new BooleanMapping( "isPermanentSystemAnnouncement", "permanent_system_ann_ind", Mapping.Use.INPUT, Mapping.Use.INPUT, false ) );
    MAP.addMapping( new BooleanMapping( "isPermanentCourseAnnouncement", "permanent_course_ann_ind", Mapping.Use.INPUT, Mapping.Use.INPUT, false ) );
    MAP.addMapping( new BooleanMapping( "isEmailDeployment", "email_ind", Mapping.Use.INPUT, Mapping.Use.INPUT, false ) );
    MAP.addMapping( new StringMapping( "emailMessage", "email_message", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true ) );
    MAP.addMapping( new StringMapping( "emailInstLinkMessage", "email_inst_link_msg", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true ) );
    MAP.addMapping( new StringMapping( "emailFrom", "email_from", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true ) );
    MAP.addMapping( new StringMapping( "emailSubject", "email_subject", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true ) );
    MAP.addMapping( new BooleanMapping( "generateContextList", "generate_context_list_ind", Mapping.Use.INPUT, Mapping.Use.INPUT, false ) );
    // Recipient and response counts are stored columns, so this map reads and writes them without
    // counting rows.
    MAP.addMapping( new IntegerMapping( "recipientCount", "recipient_count", Mapping.Use.INPUT, Mapping.Use.INPUT, false ) );
    MAP.addMapping( new IntegerMapping( "responseCount", "response_count", Mapping.Use.INPUT, Mapping.Use.INPUT, false ) );
    // Three independent flags for course, organization and user deployments; the map does not
    // enforce that only one is set.
    MAP.addMapping( new BooleanMapping( "courseDeployment", "course_ind", Mapping.Use.INPUT, Mapping.Use.INPUT, false ) );
    MAP.addMapping( new BooleanMapping( "orgDeployment", "org_ind", Mapping.Use.INPUT, Mapping.Use.INPUT, false ) );
    MAP.addMapping( new BooleanMapping( "userDeployment", "user_ind", Mapping.Use.INPUT, Mapping.Use.INPUT, false ) );
    MAP.addMapping( new BooleanMapping( "forUnavailableCourses", "unavailable_courses_ind", Mapping.Use.INPUT, Mapping.Use.INPUT, false ) );
    MAP.addMapping( new BooleanMapping( "reportDistributionEnabled", "report_distribution_ind", Mapping.Use.INPUT, Mapping.Use.INPUT, false ) );
    MAP.addMapping( new CalendarMapping( "reportDistributionStartDate", "report_distribution_start_date", Mapping.Use.INPUT, Mapping.Use.INPUT, false ) );
    MAP.addMapping( new CalendarMapping( "reportDistributionEndDate", "report_distribution_end_date", Mapping.Use.INPUT, Mapping.Use.INPUT, false ) );
    // Maps to dtmodified; this map neither sets nor checks the value.
    MAP.addMapping( new CalendarMapping( "modifiedDate", "dtmodified", Mapping.Use.INPUT, Mapping.Use.INPUT, false ) );
  }
}
