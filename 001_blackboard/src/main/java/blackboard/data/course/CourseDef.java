package blackboard.data.course;

import blackboard.data.BbObjectDef;
import blackboard.platform.api.PublicAPI;

/**
 * <p>Definition of all the attribute keys for the Course class.</p>
 * 
 */
@PublicAPI
public interface CourseDef extends BbObjectDef
{
		
	/** Attribute key for the course's id */
	public static final String COURSE_ID = "CourseId";

	/** Attribute key for the course's title */
	public static final String TITLE = "Title";

	/** Attribute key for the course's description */
	public static final String DESCRIPTION = "Description";

	/** Attribute key for whether the course has a description page. */
	public static final String HAS_DESCRIPTION_PAGE =
                        "HasDescriptionPage";

	/** Attribute key for the duration type. */
	public static final String DURATION_TYPE = "DurationType";

	/** Attribute key for flag whether the course catalog item is displayed in catalog */
	public static final String SHOW_IN_CATALOG = "ShowInCatalog";

	/** Attribute key for the service level type. */
	public static final String SERVICE_LEVEL_TYPE = "ServiceLevelType";

	/** Attribute key for the association to the classification table */ 
	public static final String CLASSIFICATION_ID = "ClassificationId";

        /** Attribute key for the ID of the course's target audience*/
	public static final String TARGET_AUDIENCE_ID = "TargetAudienceId";

        /** Attribute key for the course's classification*/
	public static final String CLASSIFICATION = "Classification";

 	/** Attribute key for the start date */
	public static final String START_DATE = "StartDate";

	/** Attribute key for the end date */
	public static final String END_DATE = "EndDate";

	/** Attribute key for the institution's name */
	public static final String INSTITUTION_NAME = "InstitutionName";

	/** Attribute key for the course's instructors */
	public static final String INSTRUCTORS = "Instructors";

	/** Attribute key for the default content display view */
	public static final String DEFAULT_CONTENT_VIEW = 
                        "DefaultContentView";

	/** Attribute key for the course's navigation style */
	public static final String NAV_STYLE = "NavStyle";
	
	/** Attribute key for the course menu BG color */
	public static final String NAV_COLOR_BG = "NavColorBg";
	
	/** Attribute key for the course menu FG color */
	public static final String NAV_COLOR_FG = "NavColorFg";

	/** Attribute key for the course menu navigation collapsibility */
	public static final String IS_NAV_COLLAPSIBLE = "IsNavCollapsible";
	
	/** Attribute key for the registry */
	public static final String REGISTRY = "Registry";

	/** Attribute key for the course availability */
	public static final String IS_AVAILABLE = "IsAvailable";

	/** Attribute key for whether the course locale is enforced */
	public static final String IS_LOCALE_ENFORCED = "IsLocaleEnforced";
	
	/** Attribute key for the course locale attribute */
	public static final String LOCALE = "Locale";
    
    /** Attribute key for the course honor term availability flag */
  public static final String HONOR_TERM_AVAILABILITY = "HonorTermAvailablity";

	/** If provided, the import task that created this course. */
	public static final String IMPORT_TASK_ID = "ImportTaskId";

  /** Fee to enroll in the course */
  public static final String FEE = "Fee";

  /** Course Theme ID */
  public static final String COURSE_THEME_ID = "CourseThemeId"; 

  /** Attribute key for the course's associated BannerImageFile */
  public static final String BANNER_IMAGE_FILE = "BannerImageFile";
    
  /** ID representing the button style */
  public static final String BUTTON_STYLE_ID = "ButtonStyleId"; 
  
  /** Attribute key for the button style */
  public static final String BUTTON_STYLE = "ButtonStyle";

  /** Attribute key for the course's allow guests attribute */
  public static final String ALLOW_GUESTS = "AllowGuests";
  
  /** Attribute key for the course's allow observers flag */
  public static final String ALLOW_OBSERVERS = "AllowObservers";
  
  /**
   * Attribute key for retrieving a course's locked/unlocked status.
   */
  public static final String IS_LOCKED_OUT = "IsLockedOut";
  
  /** 
   * The course cartridge.
   */
  public static final String CARTRIDGE = "Cartridge";
  
  /** 
   * The course cartridge ID.
   */
  public static final String CARTRIDGE_ID = "CartridgeId";
  
  /**
   * <p>Determines whether the course is a parent cross-listed course</p>
   */
  public static final String READONLY_IS_PARENT = "IsParentCourseFlag";
  
  /**
   * Attribute key for the course's parent 
   */
  public static final String READONLY_PARENT_ID = "ParentCourseId";
  
  /**
   * <p>Attribute key for the source of the course's sourced id</p>
   */
  public static final String SOURCEDID_SOURCE = "SourcedidSource";
  
  /**
   * Attribute key for upgrades taking place for courses involving assessment object versioning
   */
  public static final String ASSESSMENT_UPGRADE_VERSION = "AsmtUpgradeVersion";

  /**
   * Attribute key for flags associated with assessment versioning upgrades
   */
  public static final String ASSESSMENT_UPGRADE_FLAGS = "AsmtUpgradeFlags";
  
  /**
   * Attribute key for the course enrollment type.
   */
  public static final String ENROLLMENT_TYPE = "EnrollmentType";
  
  /**
   * Attribute key for self-enrollment start date
   */
  public static final String ENROLLMENT_START_DATE = "EnrollmentStartDate";
  
  /**
   * Attribute key for self-enrollment end date
   */
  public static final String ENROLLMENT_END_DATE = "EnrollmentEndDate";
  
  /**
   * Attribute key for self-enrollment access code
   */
  public static final String ENROLLMENT_ACCESS_CODE = "EnrollmentAccessCode";
  
  /**
   * <p>
   * Attribute key for the number of days the course will be available.
   * </p>
   */
  public static final String NUM_DAYS_OF_USE = "NumDaysOfUse";
  
  /**
   * <p>
   * Attribute key for the pace type of the course.
   * </p>
   */
  public static final String PACE_TYPE = "PaceType";
  
  /**
   * Attribute key for UUID 
   */
  public static final String UUID = "Uuid";
  
  /**
   * <p>
   * Attribute key for the default course upload limit
   * </p>
   */
  public static final String UPLOAD_LIMIT = "UploadLimit";
  
  /**
   * This is the course upload soft limit key, a companion to UPLOAD_LIMIT.
   */
  public static final String SOFT_LIMIT = "SoftLimit";
  
  /**
   * This is the course upload absolute limit key, a companion to UPLOAD_LIMIT.
   */
  public static final String ABSOLUTE_LIMIT = "AbsoluteLimit";

  /** Attribute key for the batch uid */
  public static final String BATCH_UID = "BatchUid";

  /** Attribute key for the data source id */
  public static final String DATA_SOURCE_ID = "DataSourceId";

  /** Attribute key for the row status */
  public static final String ROW_STATUS = "RowStatus";
}
