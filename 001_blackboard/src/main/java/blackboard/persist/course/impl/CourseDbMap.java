package blackboard.persist.course.impl;

import blackboard.data.course.ButtonStyle;
import blackboard.data.course.Cartridge;
import blackboard.data.course.Classification;
import blackboard.data.course.Course;
import blackboard.data.course.CourseTheme;
import blackboard.data.datasource.BbDataSource;
import blackboard.persist.DataType;
import blackboard.persist.impl.mapping.BbEnumMapping;
import blackboard.persist.impl.mapping.BbFileMapping;
import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.CalendarMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.FloatMapping;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.IntegerMapping;
import blackboard.persist.impl.mapping.LongMapping;
import blackboard.persist.impl.mapping.Mapping.Use;
import blackboard.persist.impl.mapping.StringMapping;

/**
 * Maps Course properties to the course_main table; the enum mappings are public so other code
 * (xml import/export, bare loads) can translate the same codes.
 */
public class CourseDbMap
{
  /**
   * The mappings are added in the static block below. Their property names, such as "CourseId",
   * are the strings that the loaders pass to addWhere and addOrderBy.
   */
  public static final DbObjectMap MAP = new DbBbObjectMap(Course.class, "course_main");

  public static final BbEnumMapping ENROLLMENT_TYPE_MAPPING;
  public static final BbEnumMapping DURATION_TYPE_MAPPING;
  public static final BbEnumMapping PACE_TYPE_MAPPING;
  public static final BbEnumMapping SERVICE_LEVEL_TYPE_MAPPING;
  public static final BbEnumMapping NAV_STYLE_MAPPING;
  public static final BbEnumMapping CONTENTVIEW_TYPE_MAPPING;

  static
  {
    // pk1 is the key column that the loaders' "id" property refers to.
    MAP.addMapping(new IdMapping("id", Course.DATA_TYPE, "pk1", Use.OUTPUT, Use.NONE, true));
    // createdDate is the property that the creation-time filter of the course search compares
    // against.
    MAP.addMapping(new CalendarMapping("createdDate", "dtcreated", Use.NONE, Use.NONE, false));
    MAP.addMapping(new CalendarMapping("modifiedDate", "dtmodified", Use.NONE, Use.NONE, false));
    // Row status 0 is the value that the loaders treat as active.
    MAP.addMapping(new IntegerMapping("RowStatus", "row_status", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new StringMapping("BatchUid", "batch_uid", Use.INPUT, Use.INPUT, false, true));
    MAP.addMapping(new IdMapping("DataSourceId", BbDataSource.DATA_TYPE, "data_src_pk1", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new StringMapping("CourseId", "course_id", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new StringMapping("Title", "course_name", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new StringMapping("Description", "course_desc", Use.INPUT, Use.INPUT, false, true));
    MAP.addMapping(new StringMapping("Uuid", "uuid", Use.INPUT, Use.INPUT, false, true));
    MAP.addMapping(new StringMapping("SourcedidSource", "sourcedid_source", Use.INPUT, Use.INPUT, false, true));
    MAP.addMapping(new StringMapping("InstitutionName", "institution_name", Use.INPUT, Use.INPUT, false, true));
    MAP.addMapping(new IdMapping("ButtonStyleId", ButtonStyle.DATA_TYPE, "buttonstyles_pk1", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new IdMapping("CartridgeId", Cartridge.DATA_TYPE, "cartridge_pk1", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new IdMapping("ClassificationId", Classification.DATA_TYPE, "classifications_pk1", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new IdMapping("CourseThemeId", CourseTheme.DATA_TYPE, "course_theme_pk1", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new IdMapping("ImportTaskId", DataType.NULL_DATA_TYPE, "import_task_pk1", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new LongMapping("AbsoluteLimit", "abs_limit", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new LongMapping("SoftLimit", "soft_limit", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new LongMapping("UploadLimit", "upload_limit", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new LongMapping("AsmtUpgradeFlags", "asmt_upgrade_flags", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new LongMapping("AsmtUpgradeVersion", "asmt_upgrade_version", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new CalendarMapping("StartDate", "start_date", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new CalendarMapping("EndDate", "end_date", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new CalendarMapping("EnrollmentStartDate", "enroll_start_date", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new CalendarMapping("EnrollmentEndDate", "enroll_end_date", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new IntegerMapping("NumDaysOfUse", "days_of_use", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new FloatMapping("Fee", "fee", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new StringMapping("EnrollmentAccessCode", "enroll_access_code", Use.INPUT, Use.INPUT, false, true));
    MAP.addMapping(new BbFileMapping("BannerImageFile", "banner_url", null, Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new StringMapping("Locale", "locale", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("IsLocaleEnforced", "is_locale_enforced", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new StringMapping("NavColorFg", "textcolor", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new StringMapping("NavColorBg", "background_color", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("IsNavCollapsible", "collapsible_ind", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("AllowGuests", "allow_guest_ind", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("AllowObservers", "allow_observer_ind", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("ShowInCatalog", "catalog_ind", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("IsLockedOut", "lockout_ind", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("HasDescriptionPage", "desc_page_ind", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("IsAvailable", "available_ind", Use.INPUT, Use.INPUT, false));
    // Lookups go by this exact property string, so any caller must spell it the same way.
    MAP.addMapping(new BooleanMapping("HonorTermAvailablity", "honor_term_avail_ind", Use.INPUT, Use.INPUT, false));

    // Enum columns hold one-letter codes, except nav style which holds whole words (as in
    // design_template).
    ENROLLMENT_TYPE_MAPPING = new BbEnumMapping("EnrollmentType", "enroll_option", Use.INPUT, Use.INPUT, false);
    // These codes are what the rows store, so changing a letter stops existing rows from reading
    // back as the same value. A code must be unique within one mapping, but the same letter may
    // appear in different mappings, as "I" does here and in pace.
    ENROLLMENT_TYPE_MAPPING.bind(Course.Enrollment.INSTRUCTOR_LED, "I");
    ENROLLMENT_TYPE_MAPPING.bind(Course.Enrollment.SELF_ENROLLMENT, "S");
    ENROLLMENT_TYPE_MAPPING.bind(Course.Enrollment.EMAIL_ENROLLMENT, "E");
    ENROLLMENT_TYPE_MAPPING.setDefault(Course.Enrollment.DEFAULT);
    MAP.addMapping(ENROLLMENT_TYPE_MAPPING);

    DURATION_TYPE_MAPPING = new BbEnumMapping("DurationType", "duration", Use.INPUT, Use.INPUT, false);
    DURATION_TYPE_MAPPING.bind(Course.Duration.CONTINUOUS, "C");
    DURATION_TYPE_MAPPING.bind(Course.Duration.DATE_RANGE, "R");
    DURATION_TYPE_MAPPING.bind(Course.Duration.FIXED_NUM_DAYS, "D");
    DURATION_TYPE_MAPPING.bind(Course.Duration.USE_TERM, "T");
    DURATION_TYPE_MAPPING.setDefault(Course.Duration.DEFAULT);
    MAP.addMapping(DURATION_TYPE_MAPPING);

    PACE_TYPE_MAPPING = new BbEnumMapping("PaceType", "pace", Use.INPUT, Use.INPUT, false);
    PACE_TYPE_MAPPING.bind(Course.Pace.INSTRUCTOR_LED, "I");
    PACE_TYPE_MAPPING.bind(Course.Pace.SELF_PACED, "S");
    PACE_TYPE_MAPPING.setDefault(Course.Pace.DEFAULT);
    MAP.addMapping(PACE_TYPE_MAPPING);

    // F, C and S are the codes CourseSearch queries on.
    SERVICE_LEVEL_TYPE_MAPPING = new BbEnumMapping("ServiceLevelType", "service_level", Use.INPUT, Use.INPUT, false);
    // countByUserId binds these codes straight into its own SQL, so a change here changes what it
    // counts.
    SERVICE_LEVEL_TYPE_MAPPING.bind(Course.ServiceLevel.FULL, "F");
    SERVICE_LEVEL_TYPE_MAPPING.bind(Course.ServiceLevel.COMMUNITY, "C");
    SERVICE_LEVEL_TYPE_MAPPING.bind(Course.ServiceLevel.SYSTEM, "S");
    SERVICE_LEVEL_TYPE_MAPPING.bind(Course.ServiceLevel.REGISTERED, "R");
    SERVICE_LEVEL_TYPE_MAPPING.bind(Course.ServiceLevel.TEST_DRIVE, "T");
    SERVICE_LEVEL_TYPE_MAPPING.setDefault(Course.ServiceLevel.DEFAULT);
    MAP.addMapping(SERVICE_LEVEL_TYPE_MAPPING);

    NAV_STYLE_MAPPING = new BbEnumMapping("NavStyle", "navigation_style", Use.INPUT, Use.INPUT, false);
    // Nav style is stored as the whole word, so the column must be wide enough for "BUTTON".
    NAV_STYLE_MAPPING.bind(Course.NavStyle.BUTTON, "BUTTON");
    NAV_STYLE_MAPPING.bind(Course.NavStyle.TEXT, "TEXT");
    NAV_STYLE_MAPPING.setDefault(Course.NavStyle.DEFAULT);
    MAP.addMapping(NAV_STYLE_MAPPING);

    CONTENTVIEW_TYPE_MAPPING = new BbEnumMapping("DefaultContentView", "default_content_view", Use.INPUT, Use.INPUT, false);
    CONTENTVIEW_TYPE_MAPPING.bind(Course.ContentView.ICON_ONLY, "I");
    CONTENTVIEW_TYPE_MAPPING.bind(Course.ContentView.TEXT_ONLY, "T");
    // TEXT_ICON_ONLY is stored as "X", not as its first letter, which would clash with TEXT_ONLY.
    CONTENTVIEW_TYPE_MAPPING.bind(Course.ContentView.TEXT_ICON_ONLY, "X");
    CONTENTVIEW_TYPE_MAPPING.setDefault(Course.ContentView.DEFAULT);
    MAP.addMapping(CONTENTVIEW_TYPE_MAPPING);
  }
}
