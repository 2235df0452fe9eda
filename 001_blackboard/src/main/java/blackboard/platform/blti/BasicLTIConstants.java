package blackboard.platform.blti;

import blackboard.platform.api.PublicAPI;

/**
 * An intermediate layer for supporting the Basic LTI 1.0 specification
 * 
 * LTIConstants are performed in this intermediate layer. Currently, LTI 1.0 is
 * the only version supported.
 */
@PublicAPI
public class BasicLTIConstants
{

  /**
   * LTI specific constants
   */
  public static final String BASIC_LTI_VERSION = "LTI-1p0";
  /**
   * Sent as lti_message_type by every launch and also handed to the signing step, so both must
   * stay in step.
   */
  public static final String BASIC_LTI_MESSAGE_TYPE = "basic-lti-launch-request";

  // platform parameters

  /**
   * Constants for all launch data values to be used to fill out an LTI request
   * 
   */
  public static final String PARAM_LTI_MESSAGE_TYPE = "lti_message_type";
  public static final String PARAM_LTI_VERSION = "lti_version";

  /**
   * Constants for the resource values to be used if required.
   * 
   */
  public static final String PARAM_RESOURCE_LINK_ID = "resource_link_id";
  public static final String PARAM_RESOURCE_LINK_TITLE = "resource_link_title";
  public static final String PARAM_RESOURCE_LINK_DESCRIPTION = "resource_link_description";

  /**
   * Constants for the user to be used if required.
   */
  public static final String PARAM_USER_ID = "user_id";
  public static final String PARAM_ROLES = "roles";
  public static final String PARAM_LIS_PERSON_NAME_GIVEN = "lis_person_name_given";
  public static final String PARAM_LIS_PERSON_NAME_FAMILY = "lis_person_name_family";
  public static final String PARAM_LIS_PERSON_NAME_FULL = "lis_person_name_full";
  public static final String PARAM_LIS_PERSON_CONTACT_EMAIL_PRIMARY = "lis_person_contact_email_primary";  
  public static final String PARAM_LIS_PERSON_SOURCEDID = "lis_person_sourcedid";
  
  /**
   * Constants for a Course being accessed
   */
  public static final String PARAM_LIS_COURSE_OFFERING_SOURCEDID = "lis_course_offering_sourcedid";
  public static final String PARAM_LIS_COURSE_SECTION_SOURCEDID = "lis_course_section_sourcedid";
  /**
   * Shares its key with PARAM_CONTEXT_GRADING_SOURCED_ID; the launcher writes this one only when a
   * sourced id is non-empty.
   */
  public static final String PARAM_LIS_RESULT_SOURCEDID = "lis_result_sourcedid";
  public static final String PARAM_CONTEXT_ID = "context_id";
  public static final String PARAM_CONTEXT_TITLE = "context_title";
  public static final String PARAM_CONTEXT_LABEL = "context_label";
  public static final String PARAM_CONTEXT_TYPE = "context_type";

  /**
   * Constants values for grading.
   */
  public static final String PARAM_CONTEXT_GRADING_URL = "lis_outcome_service_url";
  /**
   * Same key as PARAM_LIS_RESULT_SOURCEDID, so setting either one overwrites the other in a
   * parameter map.
   */
  public static final String PARAM_CONTEXT_GRADING_SOURCED_ID = "lis_result_sourcedid";

  /**
   * Constants for the tool consumer
   */
  public static final String PARAM_TOOL_CONSUMMER_INFO_CODE = "tool_consumer_info_product_family_code";
  public static final String PARAM_TOOL_CONSUMMER_INFO_VERSION = "tool_consumer_info_version";

  /**
   * Launch presentation values
   */
  public static final String PARAM_LAUNCH_PRESENTATION_LOCALE = "launch_presentation_locale";

  /**
   * Takes one of the three target values declared just below.
   */
  public static final String PARAM_LAUNCH_PRESENTATION_DOCUMENT_TARGET = "launch_presentation_document_target";
  /**
   * Values for <code>PARAM_LAUNCH_PRESENTATION_DOCUMENT_TARGET</code>
   */
  public static final String PARAM_LAUNCH_PRESENTATION_TARGET_FRAME = "frame";
  public static final String PARAM_LAUNCH_PRESENTATION_TARGET_IFRAME = "iframe";
  public static final String PARAM_LAUNCH_PRESENTATION_TARGET_WINDOW = "window";

  public static final String PARAM_LAUNCH_PRESENTATION_WIDTH = "launch_presentation_width";
  public static final String PARAM_LAUNCH_PRESENTATION_HEIGHT = "launch_presentation_height";
  public static final String PARAM_LAUNCH_PRESENTATION_RETURN_URL = "launch_presentation_return_url";

  /**
   * Constants for the consumer instance.
   */
  public static final String PARAM_TOOL_CONSUMER_INSTANCE_GUID = "tool_consumer_instance_guid";
  public static final String PARAM_TOOL_CONSUMER_INSTANCE_NAME = "tool_consumer_instance_name";
  public static final String PARAM_TOOL_CONSUMER_INSTANCE_DESCRIPTION = "tool_consumer_instance_description";
  public static final String PARAM_TOOL_CONSUMER_INSTANCE_CONTACT_EMAIL = "tool_consumer_instance_contact_email";

  public static final String PARAM_USER_IMAGE = "user_image";

  /**
   * Filled by the launcher as "bb-" followed by the build number.
   */
  public static final String PARAM_EXT_LMS = "ext_lms";
  public static final String PARAM_EXT_LAUNCH_PRESENTATION_CSS_URL = "ext_launch_presentation_css_url";

  /**
   * Constants used for formats
   */
  public static final String PARAM_OAUTH = "oauth_";
  /**
   * Prefix for custom keys; callers of addCustomToolParameters pass keys without it.
   */
  public static final String PARAM_CUSTOM = "custom_";
  /**
   * Prefix test used by addLaunchPresentationInformation to decide which configured entries are
   * copied into the launch.
   */
  public static final String PARAM_LAUNCH_PRESENTATION = "launch_presentation_";

  /** query param name for Basic LTI error message */
  public static final String RETURN_ERROR_MSG = "lti_errormsg";

  /** query param name for Basic LTI error log */
  public static final String RETURN_ERROR_LOG = "lti_errorlog";

  /** query param name for Basic LTI message */
  public static final String RETURN_MSG = "lti_msg";

  /** query param name for Basic LTI log */
  public static final String RETURN_LOG = "lti_log";

}
