/*
 * Describes how DesignTemplate objects are stored in the design_template table: each property is
 * registered on the shared MAP with its column and a typed mapping for ids, strings, longs,
 * integers, floats, calendars, booleans, a file or enum codes. Enum-valued properties get a
 * BbEnumMapping that binds each enum value to a stored code and registers a default, and those six
 * mappings are also kept in public static fields. All registration happens once in the static
 * block, which relies on MAP having been created by its initializer just above.
 */
package blackboard.persist.navigation.impl;

import blackboard.data.course.ButtonStyle;
import blackboard.data.navigation.DesignTemplate;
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
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.Mapping.Use;
import blackboard.persist.impl.mapping.StringMapping;

/**
 * Subclassing DbBbObjectMap adds only a pass-through constructor, so MAP behaves as a
 * DbBbObjectMap built for DesignTemplate and the design_template table.
 */
public class DesignTemplateDbMap extends DbBbObjectMap
{
  /**
   * MAP has to stay above the static block: the block reads it by simple name, and Java runs
   * static initializers in textual order, so a later declaration would not compile.
   */
  public static final DbObjectMap MAP = new DesignTemplateDbMap(DesignTemplate.class, "design_template");

  /**
   * These six final fields are each assigned exactly once, in the static block, and keep
   * references to the enum mappings after they are added to MAP.
   */
  public static final BbEnumMapping ENROLLMENT_TYPE_MAPPING;
  public static final BbEnumMapping DURATION_TYPE_MAPPING;
  public static final BbEnumMapping PACE_TYPE_MAPPING;
  public static final BbEnumMapping NAV_STYLE_MAPPING;
  public static final BbEnumMapping CONTENTVIEW_TYPE_MAPPING;
  public static final BbEnumMapping COPYOPTION_TYPE_MAPPING;

  public DesignTemplateDbMap(Class<?> objectClass, String strTableName)
  {
    super(objectClass, strTableName);
  }

  /**
   * Apart from id, which is registered as Use.OUTPUT and Use.NONE with a trailing true, every
   * property uses Use.INPUT for both uses; limits go through LongMapping, day and area counts
   * through IntegerMapping, the fee through FloatMapping and the four dates through
   * CalendarMapping.
   */
  static
  {
    // ID
    MAP.addMapping(new IdMapping("id", DesignTemplate.DATA_TYPE, "pk1", Use.OUTPUT, Use.NONE, true));

    // BUTTON_ID
    MAP.addMapping(new IdMapping("ButtonStyleId", ButtonStyle.DATA_TYPE, "buttonstyles_pk1", Use.INPUT, Use.INPUT, false));

    // NAME
    MAP.addMapping(new StringMapping("TemplateName", "template_name", Use.INPUT, Use.INPUT, false));

    // TEMPLATE UID
    MAP.addMapping(new StringMapping("TemplateUid", "template_uid", Use.INPUT, Use.INPUT, false));

    // PROPERTY TYPE
    MAP.addMapping(new StringMapping("PropertyType", "property_type", Use.INPUT, Use.INPUT, false));

    // DESCRIPTION
    MAP.addMapping(new StringMapping("TemplateDescription", "template_description", Use.INPUT, Use.INPUT, false));

    // ENROLLMENT TYPE
    ENROLLMENT_TYPE_MAPPING = new BbEnumMapping("EnrollmentType", "enroll_option", Use.INPUT, Use.INPUT, false);
    // Enrollment is stored in enroll_option as one letter: INSTRUCTOR_LED as "I", SELF_ENROLLMENT
    // as "S", EMAIL_ENROLLMENT as "E".
    ENROLLMENT_TYPE_MAPPING.bind(DesignTemplate.Enrollment.INSTRUCTOR_LED, "I");
    ENROLLMENT_TYPE_MAPPING.bind(DesignTemplate.Enrollment.SELF_ENROLLMENT, "S");
    ENROLLMENT_TYPE_MAPPING.bind(DesignTemplate.Enrollment.EMAIL_ENROLLMENT, "E");
    ENROLLMENT_TYPE_MAPPING.setDefault(DesignTemplate.Enrollment.DEFAULT);
    // Each enum mapping is fully bound and given its default before addMapping, so MAP receives it
    // complete.
    MAP.addMapping(ENROLLMENT_TYPE_MAPPING);

    // DURATION TYPE
    DURATION_TYPE_MAPPING = new BbEnumMapping("DurationType", "duration", Use.INPUT, Use.INPUT, false);
    // Duration codes in the duration column: "C" continuous, "R" date range, "D" fixed number of
    // days.
    DURATION_TYPE_MAPPING.bind(DesignTemplate.Duration.CONTINUOUS, "C");
    DURATION_TYPE_MAPPING.bind(DesignTemplate.Duration.DATE_RANGE, "R");
    DURATION_TYPE_MAPPING.bind(DesignTemplate.Duration.FIXED_NUM_DAYS, "D");
    DURATION_TYPE_MAPPING.setDefault(DesignTemplate.Duration.DEFAULT);
    MAP.addMapping(DURATION_TYPE_MAPPING);

    // PACE TYPE
    PACE_TYPE_MAPPING = new BbEnumMapping("PaceType", "pace", Use.INPUT, Use.INPUT, false);
    // Pace reuses the letters "I" and "S" that enrollment uses, but the two mappings have their
    // own columns (pace versus enroll_option), so the same letter reads back as a different enum
    // depending on the column.
    PACE_TYPE_MAPPING.bind(DesignTemplate.Pace.INSTRUCTOR_LED, "I");
    PACE_TYPE_MAPPING.bind(DesignTemplate.Pace.SELF_PACED, "S");
    PACE_TYPE_MAPPING.setDefault(DesignTemplate.Pace.DEFAULT);
    MAP.addMapping(PACE_TYPE_MAPPING);

    // ABSOLUTE LIMIT
    MAP.addMapping(new LongMapping("AbsoluteLimit", "abs_limit", Use.INPUT, Use.INPUT, false));

    // SOFT LIMIT
    MAP.addMapping(new LongMapping("SoftLimit", "soft_limit", Use.INPUT, Use.INPUT, false));

    // UPLOAD LIMIT
    MAP.addMapping(new LongMapping("UploadLimit", "upload_limit", Use.INPUT, Use.INPUT, false));

    // START DATE
    MAP.addMapping(new CalendarMapping("StartDate", "start_date", Use.INPUT, Use.INPUT, false));

    // END DATE
    MAP.addMapping(new CalendarMapping("EndDate", "end_date", Use.INPUT, Use.INPUT, false));

    // ENROLLMENT START DATE
    MAP.addMapping(new CalendarMapping("EnrollmentStartDate", "enroll_start_date", Use.INPUT, Use.INPUT, false));

    // ENROLLMENT END DATE
    MAP.addMapping(new CalendarMapping("EnrollmentEndDate", "enroll_end_date", Use.INPUT, Use.INPUT, false));

    // DAYS OF USE
    MAP.addMapping(new IntegerMapping("NumDaysOfUse", "days_of_use", Use.INPUT, Use.INPUT, false));

    // MAX CONTENT AREAS
    MAP.addMapping(new IntegerMapping("MaxContentAreas", "max_content_areas", Use.INPUT, Use.INPUT, false));

    // MAX TOC AREAS
    MAP.addMapping(new IntegerMapping("MaxTocAreas", "max_toc_areas", Use.INPUT, Use.INPUT, false));

    // FEE
    MAP.addMapping(new FloatMapping("Fee", "fee", Use.INPUT, Use.INPUT, false));

    // ENROLLMENT ACCESS CODE
    MAP.addMapping(new StringMapping("EnrollmentAccessCode", "enroll_access_code", Use.INPUT, Use.INPUT, false, true));

    // BANNER IMAGE
    MAP.addMapping(new BbFileMapping("BannerImageFile", "banner_url", null, Use.INPUT, Use.INPUT, false));

    // LOCALE
    MAP.addMapping(new StringMapping("Locale", "locale", Use.INPUT, Use.INPUT, false));

    // IS LOCALE ENFORCED
    MAP.addMapping(new BooleanMapping("IsLocaleEnforced", "is_locale_enforced", Use.INPUT, Use.INPUT, false));

    // DEFAULT CONTENT VIEW
    CONTENTVIEW_TYPE_MAPPING = new BbEnumMapping("DefaultContentView", "default_content_view", Use.INPUT, Use.INPUT, false);
    // Content view codes are "I" for ICON_ONLY, "T" for TEXT_ONLY and "X" for TEXT_ICON_ONLY.
    CONTENTVIEW_TYPE_MAPPING.bind(DesignTemplate.ContentView.ICON_ONLY, "I");
    CONTENTVIEW_TYPE_MAPPING.bind(DesignTemplate.ContentView.TEXT_ONLY, "T");
    CONTENTVIEW_TYPE_MAPPING.bind(DesignTemplate.ContentView.TEXT_ICON_ONLY, "X");
    CONTENTVIEW_TYPE_MAPPING.setDefault(DesignTemplate.ContentView.DEFAULT);
    MAP.addMapping(CONTENTVIEW_TYPE_MAPPING);

    // NAV STYLE
    NAV_STYLE_MAPPING = new BbEnumMapping("NavStyle", "navigation_style", Use.INPUT, Use.INPUT, false);
    // Navigation style is stored as the whole words "BUTTON" and "TEXT" in navigation_style,
    // unlike the single-letter codes of the other enum mappings.
    NAV_STYLE_MAPPING.bind(DesignTemplate.NavStyle.BUTTON, "BUTTON");
    NAV_STYLE_MAPPING.bind(DesignTemplate.NavStyle.TEXT, "TEXT");
    NAV_STYLE_MAPPING.setDefault(DesignTemplate.NavStyle.DEFAULT);
    MAP.addMapping(NAV_STYLE_MAPPING);

    // NAV FGCOLOR
    MAP.addMapping(new StringMapping("NavColorFg", "textcolor", Use.INPUT, Use.INPUT, false));

    // NAV BGCOLOR
    MAP.addMapping(new StringMapping("NavColorBg", "background_color", Use.INPUT, Use.INPUT, false));

    // IS NAV COLLAPSIBLE
    MAP.addMapping(new BooleanMapping("IsNavCollapsible", "collapsible_ind", Mapping.Use.INPUT, Use.INPUT, false));

    // ALLOW GUESTS
    MAP.addMapping(new BooleanMapping("AllowGuests", "allow_guest_ind", Mapping.Use.INPUT, Use.INPUT, false));

    // SHOW IN CATALOG
    MAP.addMapping(new BooleanMapping("ShowInCatalog", "catalog_ind", Mapping.Use.INPUT, Use.INPUT, false));

    // IS LOCKED OUT
    MAP.addMapping(new BooleanMapping("IsLockedOut", "lockout_ind", Mapping.Use.INPUT, Use.INPUT, false));

    // HAS DESCRIPTION PAGE
    MAP.addMapping(new BooleanMapping("HasDescriptionPage", "desc_page_ind", Mapping.Use.INPUT, Use.INPUT, false));

    // IS AVAILABLE
    MAP.addMapping(new BooleanMapping("IsAvailable", "available_ind", Mapping.Use.INPUT, Use.INPUT, false));

    // ALLOW OBSERVERS
    MAP.addMapping(new BooleanMapping("AllowObservers", "allow_observer_ind", Mapping.Use.INPUT, Use.INPUT, false));

    // DEFAULT COPY OPTION
    COPYOPTION_TYPE_MAPPING = new BbEnumMapping("DefaultFCopyOption", "default_fcopy_option", Use.INPUT, Use.INPUT, false);
    // Copy option binds two stored codes to LINKS_ONLY ("Y" and "0") and two to
    // LINKS_AND_COURSEFILES ("N" and "2"), but only "1" to LINKS_AND_REGISTERED, so a row holding
    // either code of a pair maps to the same option.
    COPYOPTION_TYPE_MAPPING.bind(DesignTemplate.CopyOption.LINKS_ONLY, "Y");
    COPYOPTION_TYPE_MAPPING.bind(DesignTemplate.CopyOption.LINKS_ONLY, "0");
    COPYOPTION_TYPE_MAPPING.bind(DesignTemplate.CopyOption.LINKS_AND_COURSEFILES, "N");
    COPYOPTION_TYPE_MAPPING.bind(DesignTemplate.CopyOption.LINKS_AND_COURSEFILES, "2");
    COPYOPTION_TYPE_MAPPING.bind(DesignTemplate.CopyOption.LINKS_AND_REGISTERED, "1");
    // CopyOption.DEFAULT is registered as the default once all five codes are bound.
    COPYOPTION_TYPE_MAPPING.setDefault(DesignTemplate.CopyOption.DEFAULT);
    MAP.addMapping(COPYOPTION_TYPE_MAPPING);

    // DEFAULT ARCHIVE OPTION
    MAP.addMapping(new BooleanMapping("DefaultFArchiveOption", "default_farchive_option", Use.INPUT, Use.INPUT, false));

    // ALLOW EXTERNAL LINKS
    MAP.addMapping(new BooleanMapping("AllowExternalLinks", "allow_external_links", Use.INPUT, Use.INPUT, false));

    // ALLOW INTERNAL LINKS
    MAP.addMapping(new BooleanMapping("AllowInternalLinks", "allow_internal_links", Use.INPUT, Use.INPUT, false));
  }
}
