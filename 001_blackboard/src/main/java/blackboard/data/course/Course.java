package blackboard.data.course;

import blackboard.base.BbEnum;
import blackboard.base.GenericFieldFilter;
import blackboard.base.ListFilter;
import blackboard.data.Available;
import blackboard.data.BbFile;
import blackboard.data.BbObject;
import blackboard.data.ValidationException;
import blackboard.data.ValidationWarning;
import blackboard.data.datasource.BbDataSource;
import blackboard.data.registry.Registry;
import blackboard.data.role.RoleUtil;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.course.CourseCourseDbLoader;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.course.CourseDbPersisterEx;
import blackboard.persist.course.CourseMembershipDbLoader;
import blackboard.persist.user.impl.ObserverUtil;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.integration.service.CourseIntegrationManagerFactory;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.security.CourseRole;
import blackboard.platform.security.persist.CourseRoleDbLoader;
import blackboard.platform.term.Term;
import blackboard.platform.term.TermManagerFactory;
import blackboard.platform.validation.ConstraintViolation;
import blackboard.platform.validation.constraints.Length;
import blackboard.platform.validation.service.ValidatorFactory;
import blackboard.util.CollectionUtils;
import blackboard.util.StringUtil;
import blackboard.util.UuidFactory;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Matcher;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Represents an individual course in Blackboard Learn.
 */
@PublicAPI
public class Course extends BbObject implements Available
{
  /**
   * Changing this value makes previously serialized courses unreadable.
   */
  private static final long serialVersionUID = -5265995288343913659L;

  /**
   * Const for type.
   */
  public static final DataType DATA_TYPE = new DataType(Course.class);

  /**
   * Transient caches. null means "not yet computed", and they are filled on demand by isChild and
   * isParent.
   */
  private transient Boolean _isChildCourseFlag;

  private transient Boolean _isParentCourseFlag;
  public Course()
  {
    // Id attributes start as Id.UNSET_ID, the same value the object setters use for "none".
    // AllowGuests, IsAvailable and AllowObservers start as null, not false, until set.
    _bbAttributes.setId("ButtonStyleId",     Id.UNSET_ID);
    _bbAttributes.setId("CartridgeId",       Id.UNSET_ID);
    _bbAttributes.setId("ClassificationId",  Id.UNSET_ID);
    _bbAttributes.setId("CourseThemeId",     Id.UNSET_ID);
    _bbAttributes.setId("DataSourceId",      Id.UNSET_ID);
    _bbAttributes.setString("Title",         null);
    _bbAttributes.setString("CourseId",      null);
    _bbAttributes.setString("Description",   null);
    _bbAttributes.setBoolean("IsLocaleEnforced",false);  
    _bbAttributes.setString("Locale",        null);
    _bbAttributes.setInteger("RowStatus",    0);
    _bbAttributes.setString("BatchUid",      null);
    _bbAttributes.setBbEnum("EnrollmentType",  null);
    _bbAttributes.setBbEnum("DurationType",  null);
    _bbAttributes.setBbEnum("PaceType",      Pace.DEFAULT);
    _bbAttributes.setBbEnum("ServiceLevelType", ServiceLevel.DEFAULT);
    _bbAttributes.setLong("AbsoluteLimit",   (long) 0);
    _bbAttributes.setLong("SoftLimit",       (long) 0);
    _bbAttributes.setLong("UploadLimit",     (long) 0);
    _bbAttributes.setCalendar("StartDate",   null);
    _bbAttributes.setCalendar("EndDate",     null);
    _bbAttributes.setCalendar("EnrollmentStartDate", null);
    _bbAttributes.setCalendar("EnrollmentEndDate", null);
    _bbAttributes.setInteger("NumDaysOfUse", null);
    _bbAttributes.setFloat("Fee",            0f);
    _bbAttributes.setString("EnrollmentAccessCode",   null);
    _bbAttributes.setObject("BannerImageFile",   BbFile.UNSET_FILE);
    _bbAttributes.setString("InstitutionName",   null);
    _bbAttributes.setBbEnum("NavStyle",      NavStyle.DEFAULT);
    _bbAttributes.setString("NavColorFg",    null);
    _bbAttributes.setString("NavColorBg",    null);
    _bbAttributes.setBoolean("IsNavCollapsible", true);
    _bbAttributes.setBoolean("AllowGuests",  null);
    _bbAttributes.setBoolean("ShowInCatalog", true);
    _bbAttributes.setBoolean("IsLockedOut",   false);
    _bbAttributes.setBoolean("HasDescriptionPage", false);
    _bbAttributes.setBoolean("IsAvailable",   null);  
    _bbAttributes.setBoolean("AllowObservers", null);   
    _bbAttributes.setBbEnum("DefaultContentView", ContentView.DEFAULT);
    _bbAttributes.setBbObject("ButtonStyle");
    _bbAttributes.setBbObject("Cartridge");
    _bbAttributes.setBbObject("Classification");
    _bbAttributes.setObject("Registry");
    // Each instance gets its own list, so instructor lists are never shared between courses.
    _bbAttributes.setObject("Instructors", new ArrayList());
    _bbAttributes.setString("SourcedidSource", null);
    _bbAttributes.setLong("AsmtUpgradeVersion", 3L);
    _bbAttributes.setLong("AsmtUpgradeFlags", 1L);
    _bbAttributes.setBoolean("HonorTermAvailablity", false);
    _bbAttributes.setId("ImportTaskId", Id.UNSET_ID);
    _bbAttributes.setString("Uuid", null);
  }

  /**
   * Gets ID of the button style
   *
   * @return Button style ID
   */
  public Id getButtonStyleId()
  {
    return _bbAttributes.getSafeId("ButtonStyleId");
  }

  /**
   * Sets ID of the button style
   *        
   * @param iButtonStyleId Button style ID
   */
  public void setButtonStyleId(Id iButtonStyleId)
  {
    _bbAttributes.setId("ButtonStyleId", iButtonStyleId);
  }
 
  /**
   * Gets course theme ID
   *
   * @return Course Theme ID
   */
  public Id getCourseThemeId() 
  {
    return _bbAttributes.getSafeId("CourseThemeId");
  }
  
  /**
   * Sets course theme ID
   *
   * @param iCourseThemeId Course Theme ID
   */
  public void setCourseThemeId(Id iCourseThemeId) 
  {
    _bbAttributes.setId("CourseThemeId", iCourseThemeId);
  }

  /**
   * Gets ID of "cartridge"
   *
   * @return "Cartridge" ID
   */
  public Id getCartridgeId()
  {
    return _bbAttributes.getSafeId("CartridgeId");
  }

  /**
   * Sets ID of "cartridge"
   *                                                          
   * @param iCartridgeId "Cartridge" ID
   */
  public void setCartridgeId(Id iCartridgeId)
  {
    _bbAttributes.setId("CartridgeId", iCartridgeId);
  }

  /**
   * Get the course classification ID.
   *
   * @return The course classification ID.
   */
  public Id getClassificationId()
  {
    return _bbAttributes.getSafeId("ClassificationId");
  }

  /**
   * Sets the course classification ID.
   *
   * @param  iClassificationId classification ID
   */
  public void setClassificationId(Id iClassificationId)
  {
    _bbAttributes.setId("ClassificationId", iClassificationId);
  }

  /**
   * Gets the data source ID
   *
   * @return The data source ID.
   */
  public Id getDataSourceId()
  {
    return _bbAttributes.getSafeId("DataSourceId");
  }

  /**
   * Sets the data source ID
   *
   * @param iDataSourceId data source ID.
   */
  public void setDataSourceId(Id iDataSourceId)
  {
    _bbAttributes.setId("DataSourceId", iDataSourceId);
  }

  /**
   * Get the batch ID associated with the course.
   * @return The batch ID the course is associated with.
   */
  @Length(max = 256, message = "course.validation.column.batchuid.length")
  public String getBatchUid()
  {
    return _bbAttributes.getSafeString("BatchUid");
  }

  /**
   * Set a batch ID to associate this course with.
   * @param strBatchUid The batch ID to associate the course with.
   */
  public void setBatchUid(String strBatchUid)
  {
    _bbAttributes.setString("BatchUid", strBatchUid);
  }

  /**
   * Get the enrollment type of this course
   * @return The enrollment type of this course
   */
  public Enrollment getEnrollmentType()
  {
    return (Enrollment)_bbAttributes.getBbEnum("EnrollmentType");
  }

  /**
   * Set the enrollment type of this course
   * @param eEnrollmentType The enrollment type of this course
   */
  public void setEnrollmentType(Enrollment eEnrollmentType)
  {
    _bbAttributes.setBbEnum("EnrollmentType", eEnrollmentType);
  }

  @Override
  public boolean getIsAvailable()
  {
    // The no-argument form honours the term. It is also the method the availability ListFilter
    // names, so filtered results include the term override.
    return getIsAvailable(true);
  }
  
  /**
   * Returns a flag which indicates whether this course is available
   * or not.
   * @param considerHonorTermAvailability consider honor term availability 
   * @return Flag to indicate if this course is available or not
   */  
  
  public boolean getIsAvailable(boolean considerHonorTermAvailability)
  {
    Term term = null;
    // The term's availability overrides the course flag only when all three hold: the caller asks
    // for it, HonorTermAvailablity is set, and a term is found. In every other case the course's
    // own IsAvailable attribute decides.
    if (considerHonorTermAvailability 
      && getHonorTermAvailability() 
      && null != (term = _getAssociatedTerm()))
    {
        return term.getIsAvailable();
    }
    
    // By default return course availability 
    return _bbAttributes.getSafeBoolean("IsAvailable");
  }
  
  /**
   * Returns associated term 
   * @return Term
   */
  private Term _getAssociatedTerm()
  {
      return TermManagerFactory.getInstance().loadTermByCourseId(getId());
  }
    
  /**
   * Sets a flag which indicates whether this course is available
   * or not.
   * @param bIsAvailable Availability flag
   */
  @Override
  public void setIsAvailable(boolean bIsAvailable)
  {
    _bbAttributes.setBoolean("IsAvailable", bIsAvailable);
  }

  /**
   * Gets a flag indicates whether this course is available on the Course Catalog page
   */
  public boolean getShowInCatalog()
  {
    return _bbAttributes.getSafeBoolean("ShowInCatalog");
  }

  /**
   * Sets the flag that indicates whether this course is available on the Course Catalog page
   */
  public void setShowInCatalog(boolean bShowInCatalog)
  {
    _bbAttributes.setBoolean("ShowInCatalog", bShowInCatalog);
  }

  /**
   * Gets a flag which indicates whether this course has a Course Description
   * page or not.
   * @see #setHasDescriptionPage(boolean)
   */
  public boolean getHasDescriptionPage()
  {
    return _bbAttributes.getSafeBoolean("HasDescriptionPage");
  }

  /**
   * Sets a flag which indicates whether this course
   * has a Course Description page or not.
   * @see #getHasDescriptionPage()
   */
  public void setHasDescriptionPage(boolean bHasDescriptionPage)
  {
    _bbAttributes.setBoolean("HasDescriptionPage", bHasDescriptionPage);
  }

  /** 
   * Gets the duration type of this course.
   *
   * @return <code>Duration</code>
   */
  public Duration getDurationType()
  {
    return this.getDurationType(true);
  }
  
  /** 
   * Gets the duration type of this course with option to consider term duration.
   * @param considerTermDuration consider term duration
   * @return <code>Duration</code>
   */
  public Duration getDurationType(boolean considerTermDuration)
  {
    return getDurationType(considerTermDuration, false);
  }

  /** 
   * Gets the duration type of this course with option to consider term duration.
   * @param considerTermDuration consider term duration
   * @param ignoreRowStatus ignore entity status
   * @return <code>Duration</code>
   */
  private Duration getDurationType(boolean considerTermDuration, boolean ignoreRowStatus)
  {    
    // The stored type is read first and a null becomes Duration.DEFAULT (CONTINUOUS). Callers ask
    // for one of three views: the term-resolved type (true, false), the raw stored type (false,
    // true), and the term type only when the term's row status is non-zero (false, false).
    Duration durationType = (Duration)_bbAttributes.getBbEnum("DurationType");
    if (null == durationType)
    {
      durationType = Duration.DEFAULT;
    }
    
    Term term = null;
    // The term is only loaded when the stored type is USE_TERM. For any other stored type, term
    // stays null and the stored type is returned unchanged, with no database access.
    if (durationType.equals(Duration.USE_TERM))
    {
        term = _getAssociatedTerm();
    }
    
    // Assess whether one of these conditions is true:
    // 1) Term entity is supposed to be considered and valid term exists with the course 
    // 2) Entity status is not supposed to be ignored and Term entity is not supposed to be considered and a term exists with the course whose row status is non-zero
    if ((considerTermDuration 
           && null != term)
      || (!ignoreRowStatus 
           && !considerTermDuration
           && null != term
           && term.getRowStatus() != 0))
    {      
      // This maps the term's duration onto the course enum. Example: stored USE_TERM with a
      // DATE_RANGE term gives DATE_RANGE, and a term duration outside the three known values gives
      // DEFAULT.
      if (term.getDuration().equals(Term.TermDuration.CONTINUOUS))
      {
        return Duration.CONTINUOUS;
      }
      else if (term.getDuration().equals(Term.TermDuration.DATE_RANGE))
      {
        return Duration.DATE_RANGE;
      }
      else if (term.getDuration().equals(Term.TermDuration.FIXED_NUM_DAYS))
      {
        return Duration.FIXED_NUM_DAYS;
      }
      else
      {
        return Duration.DEFAULT;
      }           
    }
    else if (considerTermDuration 
              && durationType.equals(Duration.USE_TERM) )
    {
        // If the caller wants the term view but the stored type is USE_TERM and no term is found,
        // the result is DEFAULT (CONTINUOUS). USE_TERM itself is never returned in this mode.
        return Duration.DEFAULT;
    }
    else
    {
     // Reached with the stored type. With considerTermDuration false this can be USE_TERM: for
     // example, ignoreRowStatus true, or a term whose row status is 0.
     return durationType;
    }
  }
  
  /** 
   * Sets the duration type of this course.
   *
   * @param eDurationType Duration
   */
  public void setDurationType(Duration eDurationType)
  {
    _bbAttributes.setBbEnum("DurationType", eDurationType);
  }

  public boolean getIsLockedOut()
  {
    return _bbAttributes.getSafeBoolean("IsLockedOut");
  }

  /**
   * Sets the locked out state of this course.
   *
   * @param bIsLockedOut whether the course is locked out
   */
  public void setIsLockedOut(boolean bIsLockedOut)
  {
    _bbAttributes.setBoolean("IsLockedOut", bIsLockedOut);
  }

  /**
   * Gets the pace type.
   *
   * @return <code>Pace</code>
   */
  public Pace getPaceType()
  {
    return (Pace)_bbAttributes.getBbEnum("PaceType");
  }

  /**
   * Sets the pace type.
   *
   * @param ePaceType Pace
   */
  public void setPaceType(Pace ePaceType)
  {
    _bbAttributes.setBbEnum("PaceType", ePaceType);
  }

  /**
   * Gets the ServiceLevelType
   *
   * @return <code>ServiceLevel</code>
   */
  public ServiceLevel getServiceLevelType()
  {
    ServiceLevel serviceLevel =
      (ServiceLevel)_bbAttributes.getBbEnum("ServiceLevelType");
    // An unset level reads as ServiceLevel.DEFAULT (FULL), never null.
    if (null == serviceLevel)
    {
      serviceLevel = ServiceLevel.DEFAULT;
    }
    return serviceLevel;
  }

  /**
   * Sets the ServiceLevelType
   *
   * @param eServiceLevelType ServiceLevel
   */
  public void setServiceLevelType(ServiceLevel eServiceLevelType)
  {
    _bbAttributes.setBbEnum("ServiceLevelType", eServiceLevelType);
  }

  public boolean isOrganization() {
    // True only for COMMUNITY. Because an unset level reads as FULL, a course with no level set is
    // never an organization.
    ServiceLevel serviceLevel = getServiceLevelType();
    return serviceLevel == ServiceLevel.COMMUNITY;
  }
  /**
   * Gets the flag which determines if this course will
   * grant the GUEST role to website users.  If true, anyone
   * who accesses the course link for this course (the link
   * on the course catalog) will be granted a GUEST role.
   *
   * @return whether guests are allowed
   */
  public boolean getAllowGuests()
  {
    return _bbAttributes.getSafeBoolean("AllowGuests");
  }

  /**
   * Sets the flag which determines if this course will
   * grant the GUEST role to website users.  If true, anyone
   * who accesses the course link for this course (the link
   * on the course catalog) will be granted a GUEST role.
   *
   * @see #getAllowGuests()
   */
  public void setAllowGuests(boolean bAllowGuests)
  {
    _bbAttributes.setBoolean("AllowGuests", bAllowGuests);
  }

  /**
   * Gets the "absolute limit"
   *
   * @return Absolute limit
   */
  public long getAbsoluteLimit()
  {
    return _bbAttributes.getSafeLong("AbsoluteLimit");
  }

  /**
   * Sets the "absolute limit"
   *
   * @param lAbsoluteLimit Absolute limit
   */
  public void setAbsoluteLimit(long lAbsoluteLimit)
  {
    _bbAttributes.setLong("AbsoluteLimit", lAbsoluteLimit);
  }

  /**
   * Gets the "soft limit"
   *
   * @return Soft limit
   */
  public long getSoftLimit()
  {
    return _bbAttributes.getSafeLong("SoftLimit");
  }

  /**
   * Sets the "soft limit"
   *
   * @param lSoftLimit Soft limit
   */
  public void setSoftLimit(long lSoftLimit)
  {
    _bbAttributes.setLong("SoftLimit", lSoftLimit);
  }

  /**
   * Gets the upload limit
   *
   * @return upload limit
   */
  public long getUploadLimit()
  {
    return _bbAttributes.getLong("UploadLimit");
  }

  /**
   * Sets the upload limit
   *
   * @param lUploadLimit upload limit
   */
  public void setUploadLimit(long lUploadLimit)
  {
    _bbAttributes.setLong("UploadLimit", lUploadLimit);
  }

  /**
   * Gets a text representation of the course ID
   * (not the value assigned when created.)
   *
   * @return Course ID
   */
  @Length(max = 100, message = "course.validation.column.courseid.length")
  public String getCourseId()
  {
    return _bbAttributes.getSafeString("CourseId");
  }

  /**
   * Sets a text representation of the course ID
   * (not the value assigned when created.)
   *
   * @param strCourseId Course ID
   */
  public void setCourseId(String strCourseId)
  {
    _bbAttributes.setString("CourseId", strCourseId);
  }

  /**
   * Gets a text representation of the course name
   *
   * @return Course name
   */
  @Length(max = 333, message = "course.validation.column.title.length")
  public String getTitle()
  {
    return _bbAttributes.getSafeString("Title");
  }

  /**
   * Sets a text representation of the course name
   *
   * @param strTitle Course name
   */
  public void setTitle(String strTitle)
  {
    _bbAttributes.setString("Title", strTitle);
  }

  /**
   * Gets the start date
   *
   * @return start date
   */
  public Calendar getStartDate()
  {
      return this.getStartDate(true);
  }
  
  /**
   * Gets the start date with the option to consider term start date.
   * @param considerTermDuration consider term duration
   * @return start date
   */
  public Calendar getStartDate(boolean considerTermDuration)
  {
    Term term = null;
    // getDurationType(false, true) yields the course's own stored type, not the term's. So the
    // term's start date is used only when the course itself is set to USE_TERM and a term is
    // actually found. Otherwise the stored StartDate is returned, which may be null.
    if (considerTermDuration 
          && getDurationType(false, true).equals(Duration.USE_TERM)
          && null != (term = _getAssociatedTerm()))
    {
      return term.getStartDate();
    }
    
    return _bbAttributes.getCalendar("StartDate");
  }
  
  
  /**
   * Sets the start date
   *
   * @param cStartDate The start date
   */
  public void setStartDate(Calendar cStartDate)
  {
    _bbAttributes.setCalendar("StartDate", cStartDate);
  }

  /**
   * Get the created date (not the start date)
   * @return created date
   */
  @Override
  public Calendar getCreatedDate()
  {
    return _bbAttributes.getCalendar("createdDate");
  }

  /**
   * Set the created date
   * @param cDate created date
   */
  @Override
  public void setCreatedDate(Calendar cDate)
  {
    _bbAttributes.setCalendar("createdDate", cDate);
  }

  /**
   * Gets the end date
   *
   * @return The end date
   */
  public Calendar getEndDate()
  {
      return this.getEndDate(true);
  }

  /**
   * Gets the end date
   *
   * @return The end date
   */
  public Calendar getEndDate(boolean considerTermDuration)
  {
      Term term = null;
      // Same rule as getStartDate: the term's end date replaces the stored one only for a stored
      // USE_TERM course that has a term.
      if (considerTermDuration 
            && getDurationType(false, true).equals(Duration.USE_TERM)
            && null != (term = _getAssociatedTerm()))
      {
        return term.getEndDate();
      }
      
      return _bbAttributes.getCalendar("EndDate");
  }

  /**
   * Sets the end date
   *
   * @param cEndDate The end date
   */
  public void setEndDate(Calendar cEndDate)
  {
    _bbAttributes.setCalendar("EndDate", cEndDate);
  }

  /**
   * Get the enrollment start date
   *
   * @return enrollment start date
   */
  public Calendar getEnrollmentStartDate()
  {
    return _bbAttributes.getCalendar("EnrollmentStartDate");
  }

  /**
   * Set the enrollment start date
   * @param cEnrollmentStartDate enrollment start date
   */
  public void setEnrollmentStartDate(Calendar cEnrollmentStartDate)
  {
    _bbAttributes.setCalendar("EnrollmentStartDate",cEnrollmentStartDate);
  }

  /**
   * Get the enrollment end date
   *
   * @return enrollment end date
   */
  public Calendar getEnrollmentEndDate()
  {
    return _bbAttributes.getCalendar("EnrollmentEndDate");
  }

  /**
   * Set the enrollment end date
   * @param cEnrollmentEndDate enrollment end date
   */
  public void setEnrollmentEndDate(Calendar cEnrollmentEndDate)
  {
    _bbAttributes.setCalendar("EnrollmentEndDate",cEnrollmentEndDate);
  }

  /**
   * Gets the number of days of use value.
   *
   * @return number of days use determines course end date
   */
  public int getNumDaysOfUse()
  {
    return this.getNumDaysOfUse(true);
  }

  /**
   * Gets the number of days of use value.
   * @param considerTermDuration consider term duration
   * @return number of days use determines course end date
   */
  public int getNumDaysOfUse(boolean considerTermDuration)
  {
    Term term = null;
    // Same rule as getStartDate: the term's days of use replace the stored value only for a stored
    // USE_TERM course that has a term.
    if (considerTermDuration 
          && getDurationType(false, true).equals(Duration.USE_TERM)
          && null != (term = _getAssociatedTerm()))
    {
      return term.getDaysOfUse();
    }
    
    return _bbAttributes.getSafeInteger("NumDaysOfUse");
  }
  
  /**
   * Sets the number of days of use value.
   *
   * @param nNumDaysOfUse number of days use determines course end date
   */
  public void setNumDaysOfUse(int nNumDaysOfUse)
  {
    _bbAttributes.setInteger("NumDaysOfUse",nNumDaysOfUse);
  }

  /**
   * Gets the enrollment fee
   *
   * @return The enrollment fee
   */
  public float getFee()
  {
    return _bbAttributes.getSafeFloat("Fee");
  }

  /**
   * Sets the enrollment fee
   *
   * @param fFee The enrollment fee
   */
  public void setFee(float fFee)
  {
    _bbAttributes.setFloat("Fee", fFee);
  }

  /**
   * Gets the enrollment access code
   *
   * @return The enrollment access code
   */
  @Length(max = 50, message = "course.validation.column.enrollment.access.code.length")
  public String getEnrollmentAccessCode()
  {
    return _bbAttributes.getSafeString("EnrollmentAccessCode");
  }

  /**
   * Sets the enrollment access code
   *
   * @param strEnrollmentAccessCode The enrollment access code
   */
  public void setEnrollmentAccessCode(String strEnrollmentAccessCode)
  {
    _bbAttributes.setString("EnrollmentAccessCode", strEnrollmentAccessCode);
  }

  /**
   * Gets the banner image file
   *
   * @return The image file
   */
  @Length(max = 100, message = "course.validation.column.banner.image.file.length")
  public BbFile getBannerImageFile()
  {
    return (BbFile)_bbAttributes.getObject("BannerImageFile");
  }

  /**
   * Sets the banner image file
   *
   * @param bannerImageFile The image file
   */
  public void setBannerImageFile(BbFile bannerImageFile)
  {
    _bbAttributes.setObject("BannerImageFile",bannerImageFile);
  }

  @Length(max = 255, message = "course.validation.column.institution.name.length")
  public String getInstitutionName()
  {
    return _bbAttributes.getSafeString("InstitutionName");
  }

  public void setInstitutionName(String strInstitutionName)
  {
    _bbAttributes.setString("InstitutionName", strInstitutionName);
  }

  /**
   * Gets the course description
   *
   * @return The course description
   */
  public String getDescription()
  {
    return _bbAttributes.getSafeString("Description");
  }

  /**
   * Sets the course description
   *
   * @param strDescription The course description
   */
  public void setDescription(String strDescription)
  {
    _bbAttributes.setString("Description", strDescription);
  }

  /**
   * Gets the locale
   *
   * @return The locale
   */
  @Length(max = 20, message = "course.validation.column.locale.length")
  public String getLocale()
  {
    return _bbAttributes.getString("Locale");
  }

  /**
   * Sets the locale
   *
   * @param strLocale Locale
   */
  public void setLocale(String strLocale)
  {
    if (strLocale != null && strLocale.indexOf("_") >= 0)
    {
      // This normalizes the case of a locale that has an underscore. Language is lowercased and
      // country uppercased; for example, "EN_us" is stored as "en_US". A value without an
      // underscore, or a null, is stored exactly as given.
      StringTokenizer tkn = new StringTokenizer(strLocale, "_");
      String lang = tkn.nextToken().toLowerCase();
      String country = tkn.nextToken().toUpperCase();
      String subTag = null;
      int subTagIndex = -1;

      if (tkn.hasMoreTokens())
      {
        // Anything after the second underscore is kept verbatim as a single tail, case unchanged,
        // taken from where the third token first occurs in the input. For example, "fr_ca_x_y"
        // becomes "fr_CA_x_y".
        subTag = tkn.nextToken();
        subTagIndex = strLocale.indexOf(subTag);
        subTag = strLocale.substring(subTagIndex, strLocale.length());
      }

      //overwrite possible invalid input with proper format
      strLocale = lang + "_" + country;
      if (subTag != null)
      {
        strLocale += "_" + subTag;
      }
    }
    _bbAttributes.setString("Locale", strLocale);
  }

  /**
   * Gets the flag which indicates if the user will
   * be forced into the system locale
   * @return IsLocaleEnforced
   */
  public boolean getIsLocaleEnforced()
  {
    return _bbAttributes.getSafeBoolean("IsLocaleEnforced");
  }

  /**
   * Sets the flag which indicates if the user will
   * be forced into the system locale
   * @param bIsEnforced whether the user will be forced into the system locale.
   */
  public void setIsLocaleEnforced(boolean bIsEnforced)
  {
    _bbAttributes.setBoolean("IsLocaleEnforced", bIsEnforced);
  }

  /**
   * Get the flag which indicates if observers are
   * allowed in the course
   * @return whether observers are allowed.
   */
  public boolean getAllowObservers()
  {
    return _bbAttributes.getSafeBoolean("AllowObservers");
  }

  /**
   * Sets the flag which indicates if observers are allowed in this course
   * @param bAllowObservers indicates if observers are allowed in the course.
   */
  public void setAllowObservers(boolean bAllowObservers)
  {
    _bbAttributes.setBoolean("AllowObservers", bAllowObservers);
  }

  /**
   * Gets the default content display view
   *
   * @return the default content view
   */
  public ContentView getDefaultViewContent()
  {
    return (ContentView) _bbAttributes.
      getBbEnum("DefaultContentView");
  }

  /**
   * Sets the default content display view
   *
   * @param eViewContent the default content view
   */
  public void setDefaultViewContent(ContentView eViewContent)
  {
    _bbAttributes.setBbEnum("DefaultContentView", eViewContent);
  }

  /**
   * Get the style of the navigation links.
   *
   * @return the style of the navigation links
   * @see #setNavStyle(blackboard.data.course.Course.NavStyle)
   * @see #getNavColorFg()
   * @see #getNavColorBg()
   */
  public NavStyle getNavStyle()
  {
    return (NavStyle) _bbAttributes.getBbEnum("NavStyle");
  }

  /**
   * Set the style of the navigation links.
   *
   * @param eNavStyle the new style of the navigation links
   * @see #getNavStyle()
   * @see #setNavColorFg(String)
   * @see #setNavColorBg(String)
   */
  public void setNavStyle(NavStyle eNavStyle)
  {
    _bbAttributes.setBbEnum("NavStyle", eNavStyle);
  }

  /**
   * Get the color of the foreground (text) items in the navigation area.
   *
   * @return the foreground (text) color of the navigation area
   * @see #setNavColorFg(String)
   * @see #getNavColorBg()
   * @see #getNavStyle()
   */
  @Length(max = 20, message = "course.validation.column.fgcolor.length")
  public String getNavColorFg()
  {
    return _bbAttributes.getSafeString("NavColorFg");
  }

  /**
   * Set the color of the foreground (text) items in the navigation area.
   *
   * @param strNavColorFg the new color of the foreground (text) items in
   * the navigation area
   * @see #getNavColorFg()
   * @see #setNavColorBg(String)
   * @see #setNavStyle(blackboard.data.course.Course.NavStyle)
   */
  public void setNavColorFg(String strNavColorFg)
  {
    _bbAttributes.setString("NavColorFg", strNavColorFg);
  }

  /**
   * Get the color of the background items in the navigation area.
   *
   * @return the background color of the navigation area
   * @see #setNavColorBg(String)
   * @see #getNavColorFg()
   * @see #getNavStyle()
   */
  @Length(max = 20, message = "course.validation.column.bgcolor.length")
  public String getNavColorBg()
  {
    return _bbAttributes.getSafeString("NavColorBg");
  }

  /**
   * Set the color of the background items in the navigation area.
   *
   * @param strNavColorBg the new color of the background items in
   * the navigation area
   * @see #getNavColorBg()
   * @see #setNavColorFg(String)
   * @see #setNavStyle(blackboard.data.course.Course.NavStyle)
   */
  public void setNavColorBg(String strNavColorBg)
  {
    _bbAttributes.setString("NavColorBg", strNavColorBg);
  }

  /**
   * Gets a flag indicating whether course navigation
   * area is collapsible by user.
   *
   * @see #setIsNavCollapsible(boolean)
   * @return whether the course navigation area is collapsible
   */
  public boolean getIsNavCollapsible()
  {
    return _bbAttributes.getSafeBoolean("IsNavCollapsible");
  }

  /**
   * Set whether navigation area is collapsible by user.
   *
   * @param bIsNavCollapsible whether the course navigation
   * area is collapsible
   * @see #getIsNavCollapsible()
   */
  public void setIsNavCollapsible(boolean bIsNavCollapsible)
  {
    _bbAttributes.setBoolean("IsNavCollapsible", bIsNavCollapsible);
  }

  /**
   * Gets the style of the navigation buttons.
   *
   * @return button style object
   * @see #setButtonStyle(blackboard.data.course.ButtonStyle)
   */
  public ButtonStyle getButtonStyle()
  {
    return (ButtonStyle)_bbAttributes.getBbObject("ButtonStyle");
  }

  /**
   * Sets the style of the navigation buttons.
   *
   * @param bstyle button style object to set
   * @see #getButtonStyle()
   */
  public void setButtonStyle(ButtonStyle bstyle)
  {
    // The stored id is kept in step with the object. A null resets the id to Id.UNSET_ID, so the
    // id never refers to a style that was cleared. Calling setButtonStyleId alone does not change
    // the stored object.
    if(bstyle != null)
      setButtonStyleId(bstyle.getId());
    else
      setButtonStyleId(Id.UNSET_ID);
    _bbAttributes.setBbObject("ButtonStyle",bstyle);
  }

  /**
  * Gets the cartridge in which to display the course.
  *
  * @return a cartridge object or a null, indicating that the cartridge for the college is not overridden
  * @see #setCartridge(Cartridge cartridge)
  */
  public Cartridge getCartridge()
  {
    return (Cartridge)_bbAttributes.getBbObject("Cartridge");
  }

  /*
   * Sets a cartridge to override the cartridge at the college level for this course or a null, in which case the college level cartridge is used.
   *
   * @param cartridge cartridge to be set
   * @see #getCartridge()
   */
  public void setCartridge(Cartridge cartridge)
  {
    // Same pairing as setButtonStyle. A null clears the override and resets CartridgeId to
    // Id.UNSET_ID.
    if(cartridge != null)
      setCartridgeId(cartridge.getId());
    else
      setCartridgeId(Id.UNSET_ID);
    _bbAttributes.setBbObject("Cartridge", cartridge);
  }

  /**
   * Get the classification applied to this course.
   *
   * @return Classification applied to this course.
   */
  public Classification getClassification()
  {
    return (Classification)_bbAttributes.getBbObject("Classification");
  }

  /**
  * Sets the course classification.
  *
  * @param classif the classification which applies to this course
  */
  public void setClassification(Classification classif)
  {
    // Same pairing as setButtonStyle. A null resets ClassificationId to Id.UNSET_ID.
    if(classif != null)
      setClassificationId(classif.getId());
    else
      setClassificationId(Id.UNSET_ID);
    _bbAttributes.setBbObject("Classification",classif);
  }

  /**
   * Get the registry from the BbObject. If the populated registry returned is not empty,
   * it contains the possible registry item( key/value pairs).
   *
   * @return registry
   */
  public Registry getRegistry()
  {
    return (Registry)_bbAttributes.getObject("Registry");
  }

  /**
  * Sets the registry for the BbObject.
  *
  * @param reg Populated registry for the course.
  */
  public void setRegistry(Registry reg)
  {
    _bbAttributes.setObject("Registry",reg);
  }

  /**
   * Returns the DataType of this object
   *
   * @return DataType  The type of the object
   */
  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  /**
   * Get assessment upgrade version
   */
  public long getAssessmentUpgradeVersion()
  {
    return _bbAttributes.getSafeLong("AsmtUpgradeVersion");
  }

  /**
   * Get assessment upgrade flags
   */
  public long getAssessmentUpgradeFlags()
  {
    return _bbAttributes.getSafeLong("AsmtUpgradeFlags");
  }

  /**
   * Checks if the current course object is a parent course (there is at least one child course)
   *
   * @return true if it is a parent course
   */
  public boolean isParent() {
    // The result is computed on first use and then reused for the life of this instance. A failed
    // load is logged and cached as false. The field is transient, so a deserialized copy loads it
    // again.
    if (_isParentCourseFlag == null) {
      _isParentCourseFlag = hasChildCourse();
    }
    return _isParentCourseFlag;
  }

  private boolean hasChildCourse() {
    try
    {
      List<CourseCourse> children = CourseCourseDbLoader.Default.getInstance().loadByParentId(getId());
      return CollectionUtils.notEmpty(children);
    }
    catch (PersistenceException e)
    {
      LogServiceFactory.getInstance().logError("Failed checking if course " + getId() + " has children", e);
    }
    return false;
  }

  /**
   * Checks if the current course object is a child course (has a parent)
   *
   * @return true if it is a child course
   */
  public boolean isChild() {
    // Cached the same way as isParent. A missing parent row (KeyNotFoundException), a load
    // failure, or a parent link without a valid id all cache false.
    if (_isChildCourseFlag == null) {
      CourseCourse courseCourse = loadParentCourse();
      _isChildCourseFlag = courseCourse != null && Id.isValid(courseCourse.getId());
    }
    return _isChildCourseFlag;
  }

  private CourseCourse loadParentCourse() {
    try
    {
      return CourseCourseDbLoader.Default.getInstance().loadParent(getId());
    }
    catch (KeyNotFoundException e)
    {
      return null;
    }
    catch (PersistenceException e)
    {
      LogServiceFactory.getInstance().logError("Failed to load parent course for " + getId(), e);
    }
    return null;
  }

  /**
  * Set assessment upgrade version
  */
  public void setAssessmentUpgradeVersion(long version)
  {
    _bbAttributes.setLong("AsmtUpgradeVersion", version);
  }

  /**
   * Set assessment upgrade flags
   */
  public void setAssessmentUpgradeFlags(long flags)
  {
    _bbAttributes.setLong("AsmtUpgradeFlags", flags);
  }

  /**
   * Validates fields
   */
  @Override
  public void validate() throws blackboard.data.ValidationException
  {
    ValidationException ve = new ValidationException();

    // length of values constraint
    ConstraintViolation [] violations = ValidatorFactory.getInstance().validate(this);
    BbResourceBundle dvb = getDataValidationBundle();
    ve.addConstraintViolations("maxlength",violations,dvb);

    // validate course id
    String strCourseId = getCourseId();
    if (strCourseId == null || strCourseId.length() == 0)
    {
      ve.addWarning(new ValidationWarning("Required field not set", "CourseId value must be set."));
    }
    else
    {
      // Any match of the pattern rejects the id, so the pattern describes a disallowed character,
      // not the whole allowed form.
      Matcher matcher = CourseManagerEx.COURSE_ID_PATTERN.matcher(strCourseId);
      if ( matcher.find() )
      {
        ve.addWarning(new ValidationWarning("Invalid value provided",
            "CourseId can only contain the characters a-z, A-Z, 0-9, dot (\".\"), dash (\"-\"), and underscore (\"_\")."));
      }
    }

    // Set the course data source id to default value if it isn't set
    Id dsId = getDataSourceId();
    // A course without a valid data source is given the data source with key 2. This happens
    // before the warnings are checked, so the object is changed even when validate then throws.
    if(!Id.isValid(dsId))
    {
      // Id.toId builds the id from the data source DATA_TYPE and a fixed key of 2.
      setDataSourceId(Id.toId(BbDataSource.DATA_TYPE, 2L));
    }

    // throw the exception if we have warnings
    if(ve.getWarnings().size() > 0)
    {
      throw ve;
    }

  }

  private BbResourceBundle getDataValidationBundle()
  {
    return BundleManagerFactory.getInstance().getBundle("course");
  }

  /**
   * Get the flag that indicates whether term availability should be honored
   * @return boolean
   */
  public boolean getHonorTermAvailability()
  {
    return _bbAttributes.getSafeBoolean("HonorTermAvailablity");
  }

  /**
   * Get course title based on the membership
   * @return course title
   */
  public String getDisplayTitle()
  {
    String courseTitle = getTitle();
    Context ctx = ContextManagerFactory.getInstance().getContext();
    // The title is only personalized when this course is the course of the current context. For
    // any other course, the stored title is returned without loading anything.
    if (!getId().equals(ctx.getCourseId()))
    {
      return courseTitle;
    }
    CourseMembership cm = ctx.getCourseMembership();
    try
    {
      // The membership comes from the context when present. Otherwise it is loaded for the context
      // user, which may yield null for users who are not enrolled.
      if (cm == null)
      {
        cm = CourseMembershipDbLoader.Default.getInstance().loadByCourseAndUserId(getId(), ctx.getUserId());
      }

      if (cm != null)
      {
        Id childCourseId = cm.getChildCourseId();
        // An enrolled user sees the child course's title only if the membership points at a valid
        // child course and the role rule allows it.
        if (Id.isValid(childCourseId) && RoleUtil.shouldSeeActualEnrolledCourseName(cm.getRole()))
        {
          Course childCourse = CourseDbLoader.Default.getInstance().loadById(childCourseId);
          courseTitle = childCourse.getTitle();
        }
      }
      else if (ObserverUtil.isObserver(ctx.getUser()) && CourseCourseManagerFactory.getInstance().isCourseCrossListed(getId()))
      {
        CourseMembership cMember = ObserverUtil.loadObservedUserMembershipInContext();
        if (cMember != null)
        {
          Id childCourseId = cMember.getChildCourseId();
          if (Id.isValid(childCourseId))
          {
            Course childCourse = CourseDbLoader.Default.getInstance().loadById(childCourseId);
            courseTitle = childCourse.getTitle();
          }
        }
      }
    }
    catch (Exception e)
    {
      // Any failure while loading memberships or child courses falls back to this course's own
      // title, so the method never throws because of them.
      courseTitle = getTitle();
    }

    return courseTitle;
  }
  
  /**
   * Set the flag that indicates whether term availability should be honored
   */
  public void setHonorTermAvailability( boolean bHonorTermAvailability )
  {
    _bbAttributes.setBoolean("HonorTermAvailablity", bHonorTermAvailability );
  }
  
  /**
   * Returns the import task to which the course belongs
   * @return
   */
  public Id getImportTaskId()
  {
    return _bbAttributes.getSafeId("ImportTaskId");
  }  
  
  /**
   * Sets the import task to which the course belongs
   * @param importTaskId
   */
  public void setImportTaskId(Id importTaskId)
  {
    _bbAttributes.setId("ImportTaskId", importTaskId);
  }
  
  /**
   * Get the uuid column without checking for an existing value
   */
  public String getRawUuid()
  {
    // Returns the stored value as is, possibly null or empty, without triggering generation.
    // setUuid and getUuid rely on this.
    return _bbAttributes.getString("Uuid");
  }
  
  /**
   * Gets the uuid. If the uuid currently does not exist, it is generated and persisted before being returned.
   * @return
   */
  public String getUuid()
  {
    // A getter with a side effect: an empty uuid is generated and persisted on first read, and
    // then read back. A persistence failure surfaces as an unchecked PersistenceRuntimeException.
    String uuid = getRawUuid();
    if (StringUtil.isEmpty(uuid))
    {
      try
      {
        CourseDbPersisterEx.Default_2.getInstance().generateAndPersistUuid(this);
      }
      catch (PersistenceException e)
      {
        throw new PersistenceRuntimeException(e);
      }
      uuid = getRawUuid();
    }
    return uuid;
  }
  
  /**
   * Sets the uuid field. If the uuid currently does not exist, the specified uuid is set. If the uuid already exists, this method does nothing.
   * @param strUuid
   */
  public void setUuid(String strUuid)
  {
    String curUuid = getRawUuid();
    // The uuid is write-once. The format is checked only while the current value is empty; once a
    // uuid exists, later calls are ignored without any check or error.
    if (StringUtil.isEmpty(curUuid))
    {
      if (!UuidFactory.isPotentiallyValidUuid(strUuid))
      {
        throw new IllegalArgumentException(strUuid + " is not in a valid UUID format");
      }
      _bbAttributes.setString("Uuid", strUuid);
    }
  }

  /**
   * Gets a ListFilter that filters Courses on Availability
   *
   * @param targetAvailability value to match
   * @return A ListFilter
   */
  public static final ListFilter createAvailabilityFilter(boolean targetAvailability)
  {
    // The method is named by a string, so renaming getIsAvailable, getAllowObservers or
    // getServiceLevelType is not caught by the compiler here.
    return new GenericFieldFilter("getIsAvailable", Course.class, targetAvailability, ListFilter.Comparison.EQUALS);
  }

  /**
   * Gets a ListFilter that filters Courses on observer access allowance
   *
   * @param targetAllow value to match
   * @return A ListFilter
   */
  public static final ListFilter createObserverAccessFilter(boolean targetAllow)
  {
    return new GenericFieldFilter("getAllowObservers", Course.class, targetAllow, ListFilter.Comparison.EQUALS);
  }

  /**
   * Gets a ListFilter that filters Courses on service level
   *
   * @param targetServiceLevel value to match
   * @return A ListFilter
   */
  public static final ListFilter createServiceLevelFilter(ServiceLevel targetServiceLevel)
  {
    return new GenericFieldFilter("getServiceLevelType", Course.class, targetServiceLevel, ListFilter.Comparison.EQUALS);
  }

  /**
   * Gets a ListFilter that filters Courses on Membership Status
   *
   * @param membershipList the courses for which the filter will apply
   * @param targetRole value to match
   * @return A ListFilter
   */
  public static final ListFilter createMembershipRoleFilter(List<CourseMembership> membershipList,
                                                            final CourseMembership.Role targetRole)
  {
    // An anonymous class can only capture final or effectively final locals, hence these copies.
    // The list is referenced, not copied, so later changes to it affect the filter.
    final List<CourseMembership> _membershipList = membershipList;
    final CourseMembership.Role _targetRole     = targetRole;

    return new ListFilter()
    {
      @Override
      public boolean passesFilter(Object obj)
      {
        final Course course     = (Course)obj;
        CourseMembership member = null;

        // look through the membership set and compare the Role of this Course
        for (int i = 0; i < _membershipList.size(); i++)
        {
          member = _membershipList.get(i);
          if (course.getId().equals(member.getCourseId()))
          {
            // Roles are compared by their identifier strings.
            return StringUtil.isEqual(member.getRole().getIdentifier(), _targetRole.getIdentifier());
          }
        }

        return false;
      }
    };
  }

  /**
   * Gets a ListFilter that filters Courses on excluded Membership Roles
   *
   * @param membershipList - the courses for which the filter will apply
   * @param targetRoles - roles to exclude
   * @return A ListFilter
   */
  public static final ListFilter createMembershipRoleFilter(List<CourseMembership> membershipList,
                                                            final CourseMembership.Role[] targetRoles)
  {
    final List<CourseMembership> _membershipList = membershipList;
    final CourseMembership.Role[] _targetRoles = targetRoles;

    return new ListFilter()
    {
      @Override
      public boolean passesFilter(Object obj)
      {
        final Course course = (Course)obj;
        CourseMembership member = null;

        // look through the membership set for memberships of this Course
        for (int i = 0; i < _membershipList.size(); i++)
        {
          member = _membershipList.get(i);
          if (course.getId().equals(member.getCourseId()))
          {
            // now test also the role that it doesnt equal any of the targetRoles
            for (CourseMembership.Role role : _targetRoles)
            {
              if (StringUtil.isEqual(member.getRole().getIdentifier(), role.getIdentifier()))
                return false;
            }
          }
        }

        return true;
      }
    };
  }

  public static final ListFilter createMembershipAvailabilityFilter(List<CourseMembership> membershipList)
  {
    final List<CourseMembership> _membershipList = membershipList;

    return new ListFilter()
    {
      @Override
      public boolean passesFilter(Object obj)
      {
        final Course course = (Course)obj;
        CourseMembership member = null;

        // look through the membership set for the membership of this Course
        for (int i = 0; i < _membershipList.size(); i++)
        {
          member = _membershipList.get(i);
          if (course.getId().equals(member.getCourseId()))
          {
            // the course passes if this membership is available
            return member.getIsAvailable();
          }
        }

        return false;
      }
    };

  }

  /**
   * Gets a ListFilter that filters Courses on Membership Status and availability of
   * that membership.
   *
   * @param membershipList the courses for which the filter will apply
   * @param targetRole value to match
   * @param bIsAvailable value to match
   * @return A ListFilter
   */
  public static final ListFilter createMembershipRoleFilter(final List<CourseMembership> membershipList,
                                                     final CourseMembership.Role targetRole,
                                                     final boolean bIsAvailable)
  {
    final List<CourseMembership> _membershipList = membershipList;
    final CourseMembership.Role _targetRole = targetRole;
    final boolean _bIsAvailable = bIsAvailable;

    return new ListFilter()
    {
      @Override
      public boolean passesFilter(Object obj)
      {
        final Course course = (Course)obj;
        CourseMembership member = null;

        // look through the membership list
        for (int i = 0; i < _membershipList.size(); i++)
        {
          member = _membershipList.get(i);
          if (course.getId().equals(member.getCourseId()))
          {
            return (StringUtil.isEqual(member.getRole().getIdentifier(), _targetRole.getIdentifier()) &&
                    (_bIsAvailable == member.getIsAvailable()));
          }
        }

        return false;
      }
    };
  }

  /**
   * Gets a ListFilter that filters Courses where user in Act as instructor role
   *
   * @param membershipList the courses for which the filter will apply
   * @param bIsAvailable value to match
   * @return A ListFilter
   */
  public static final ListFilter createActAsInstructorRoleFilter(List<CourseMembership> membershipList,
                                                                 boolean bIsAvailable)
  {
    List<CourseMembership> _membershipList = membershipList;
    final boolean _bIsAvailable = bIsAvailable;

    return new ListFilter()
    {
      @Override
      public boolean passesFilter(Object obj)
      {
        final Course course = (Course)obj;

        // look through the membership list
        for ( CourseMembership member : _membershipList)
        {
          if ( course.getId().equals(member.getCourseId()))
          {
            try
            {
              // Get based on the role of this membership
              final CourseRole role = CourseRoleDbLoader.Default.getInstance().loadByCourseRole(member.getRole());
              return role.isActAsInstructor() && (_bIsAvailable == member.getIsAvailable());
            }
            catch(Exception persistExcp)
            {
              return false;
            }
          }
        }
        return false;
      }
    };
  }

  /**
   * Gets a ListFilter that filters Courses where the user had a direct enrollment.  Meaning,
   * there is no child course association, or one exists and the course is not owned by
   * an integration.
   *
   * @param membershipList the courses for which the filter will apply
   * @return A ListFilter
   */
  public static final ListFilter createDirectEnrollmentFilter(final List<CourseMembership> membershipList)
  {
    final List<CourseMembership> _membershipList = membershipList;

    return new ListFilter()
    {
      @Override
      public boolean passesFilter(Object obj)
      {
        final Course course = (Course)obj;
        CourseMembership member = null;

        // look through the membership list
        for (int i = 0; i < _membershipList.size(); i++)
        {
          member = _membershipList.get(i);
          // if we have matched the course we want
          if (course.getId().equals(member.getCourseId()))
          {
            // if there is no child course
            if (member.getChildCourseId().equals(Id.UNSET_ID))
            {
              return true;
            }
            if (!CourseIntegrationManagerFactory.getInstance().isCourseOwnedByIntegration(course.getId()))
            {
              return true;
            }
          }
        }

        return false;
      }
    };
  }

  /**
   * Gets a ListFilter that filters Courses on course duration logic as well as the
   * specified membership list.
   *
   * @param checkEntitlement check to see if the user is entitled or not
   * @param availDate value to match
   * @param membershipList the courses for which the filter will apply
   * @return A ListFilter
   */
  public static final ListFilter createDurationFilter(final boolean checkEntitlement,
                                                      final Date availDate,
                                                      final List<CourseMembership> membershipList)
  {
    final boolean _checkEntitlement = checkEntitlement;
    final Date _availDate = availDate;
    final List<CourseMembership> _membershipList = membershipList;

    return new ListFilter()
    {
      @Override
      public boolean passesFilter(Object obj)
      {
        // Passes null as the last argument. Availability by duration is decided entirely in
        // CourseUtil.
        return CourseUtil.courseIsAvailableByDuration(_checkEntitlement,
                                                      (Course)obj,
                                                      _availDate,
                                                      _membershipList,
                                                      null);
      }
    };
  }

  /**
   * Gets a ListFilter that filters Courses on course duration logic as well as the
   * specified membership list.
   *
   * @param availDate value to match
   * @param membershipList the courses for which the filter will apply
   * @return A ListFilter
   */
  public static final ListFilter createDurationFilter(final Date availDate, final List<CourseMembership> membershipList)
  {
    // The two-argument form does not check entitlement.
    return createDurationFilter(false, availDate, membershipList);
  }

  /**
   * Creates a ListFilter that filters Courses based on course and membership last access dates.
   * @param startDate The start date in the access range
   * @param endDate The end date in the access range
   * @param membershipList the courses for which the filter will apply
   * @return A ListFilter
   */
  public static final ListFilter createMyPlacesFilter(final Date startDate, final Date endDate,
                                                      final List<CourseMembership> membershipList)
  {
    final Date _startDate = startDate;
    final Date _endDate = endDate;
    final List<CourseMembership> _membershipList = membershipList;

    return new ListFilter()
    {
      @Override
      public boolean passesFilter(Object obj)
      {
        final Course course = (Course)obj;

        for (int i = 0; i < _membershipList.size(); i++)
        {
          final CourseMembership member = _membershipList.get(i);
          if (course.getId().equals(member.getCourseId()))
          {
            final Calendar  _lastAccess = member.getLastAccessDate();
            // A membership that has never been accessed passes regardless of the range.
            if (_lastAccess == null)
              return true;

            final Date _lastAccessDate = member.getLastAccessDate().getTime();
            // Check dates within of the times provided range.
            if((_lastAccessDate.compareTo(_startDate) >= 0) && (_lastAccessDate.compareTo(_endDate) <= 0))
            {
              return true;
            }
          }
        }

        return false;
      }
    };
  }

  public static final ListFilter createChangeCourseNameFilter(List<CourseMembership> membershipList)
  {
    final List<CourseMembership> _membershipList = membershipList;

    return new ListFilter()
    {
      @Override
      public boolean passesFilter(Object obj)
      {
        final Course course = (Course)obj;
        CourseMembership member = null;

        // look throught the membership set
        for (int i = 0;i < _membershipList.size(); i++)
        {
          member = _membershipList.get(i);
          if (course.getId().equals(member.getCourseId()))
          {
            Id childId = member.getChildCourseId();
            // This filter never rejects a course. Its effect is to overwrite the title and course
            // id of the passed Course with the child course's values when the role rule allows. A
            // failed load leaves them unchanged.
            if(!childId.equals(Id.UNSET_ID) && RoleUtil.shouldSeeActualEnrolledCourseName(member.getRole()))
            {
              try{
                Course child = CourseDbLoader.Default.getInstance().loadById(childId);
                course.setTitle(child.getTitle());
                course.setCourseId(child.getCourseId());
              } catch(KeyNotFoundException knf) {
                knf.printStackTrace();
              }catch(PersistenceException pe){
                pe.printStackTrace();
              }
            }
            return true;
          }
        }

        return true;
      }
    };
  }
  
  
  /**
   * Enumeration class for Enrollment
   */
  public static final class Enrollment extends BbEnum
  {
    /**
     * The constructor is private, so the constants below are the complete set. DEFAULT must name
     * one of them.
     */
    private Enrollment(String enumFieldName)
    {
      super(enumFieldName);
    }
    /**
     * Course enrollment is done by an instructor.
     */
    public static final Enrollment INSTRUCTOR_LED = new Enrollment("INSTRUCTOR_LED");
    /**
     * Course enrollemnt is done by the student.
     */
    public static final Enrollment SELF_ENROLLMENT = new Enrollment("SELF_ENROLLMENT");
    /**
     * Course enrollment is done when the student responds to an email
     */
    public static final Enrollment EMAIL_ENROLLMENT = new Enrollment("EMAIL_ENROLLMENT");
    /**
     * Returns {@link #INSTRUCTOR_LED}
     */
    public static final Enrollment DEFAULT = (Enrollment)defineDefault(INSTRUCTOR_LED);
    public static Enrollment [] getValues()
    {
      return (Enrollment [])getValues(Enrollment.class);
    }
    public static Enrollment fromExternalString(final String externalString) throws IllegalArgumentException
    {
      return (Enrollment)fromExternalString(externalString,Enrollment.class);
    }
  }
  /**
   * Enumeration class for duration.
   */
  public static final class Duration extends BbEnum
  {
    private Duration(String enumFieldName)
    {
      super(enumFieldName);
    }
    /**
     * The course is open indefinitely.
     */
    public static final Duration CONTINUOUS = new Duration("CONTINUOUS");
    /**
     * The course is open over a range of dates.
     */
    public static final Duration DATE_RANGE = new Duration("DATE_RANGE");
    /**
     * Specifies the days of use and the course opens once upon receipt of first access code
     * and end once the days of use time span has elapsed (regardless of system clock)
     */
    public static final Duration FIXED_NUM_DAYS = new Duration("FIXED_NUM_DAYS");
    /**
     * The course term is applied for course availability
     */
    public static final Duration USE_TERM = new Duration("USE_TERM");
    /**
     * Returns {@link #CONTINUOUS}
     */
    public static final Duration DEFAULT = (Duration)defineDefault(CONTINUOUS);
    public static Duration [] getValues()
    {
      return (Duration [])getValues(Duration.class);
    }
    public static Duration fromExternalString(final String externalString) throws IllegalArgumentException
    {
      return (Duration)fromExternalString(externalString,Duration.class);
    }
  }
  /**
   * Enumeration class for Pace.
   */
  public static final class Pace extends BbEnum
  {
    private Pace(String enumFieldName)
    {
      super(enumFieldName);
    }
    /**
     * The course is instructor paced.
     */
    public static final Pace INSTRUCTOR_LED = new Pace("INSTRUCTOR_LED");
    /**
     * The course is self-paced.
     */
    public static final Pace SELF_PACED = new Pace("SELF_PACED");
    /**
     * Returns {@link #INSTRUCTOR_LED}
     */
    public static final Pace DEFAULT = (Pace)defineDefault(INSTRUCTOR_LED);
    public static Pace [] getValues()
    {
      return (Pace [])getValues(Pace.class);
    }
    public static Pace fromExternalString(final String externalString) throws IllegalArgumentException
    {
      return (Pace)fromExternalString(externalString,Pace.class);
    }
  }
  /**
   * Enumeration class for Service Level.
   */
  public static final class ServiceLevel extends BbEnum
  {
    private ServiceLevel(String enumFieldName)
    {
      super(enumFieldName);
    }
    /**
     * The Community service lock out level
     */
    public static final ServiceLevel COMMUNITY = new ServiceLevel("COMMUNITY");

    /**
     * The full service lock out level which describes that the course is fully operational
     */
    public static final ServiceLevel FULL = new ServiceLevel("FULL");

    /**
     * The user has not full activated the course yet(e.g. logged in before account activation) and cannot perform full actions.
     */
    public static final ServiceLevel REGISTERED = new ServiceLevel("REGISTERED");

    /**
     * The user is using the test drive course (only valid for test drive profiles)
     */
    public static final ServiceLevel TEST_DRIVE = new ServiceLevel("TEST_DRIVE");

    /**
     * Indicates a system level course which can never be deleted since it is used to store system level data.
     */
    public static final ServiceLevel SYSTEM = new ServiceLevel("SYSTEM");

    public static final ServiceLevel DEFAULT = (ServiceLevel)defineDefault(FULL);

    public static ServiceLevel [] getValues()
    {
      return (ServiceLevel [])getValues(ServiceLevel.class);
    }
    public static ServiceLevel fromExternalString(final String externalString) throws IllegalArgumentException
    {
      return (ServiceLevel)fromExternalString(externalString,ServiceLevel.class);
    }
  }
  /**
   * Enumeration class for Nav Style.
   */
  public static final class NavStyle extends BbEnum
  {
    private NavStyle(String enumFieldName)
    {
      super(enumFieldName);
    }
    /**
     * The style of the button items in the course navigation area.
     */
    public static final NavStyle BUTTON = new NavStyle("BUTTON");
    /**
     * The style of the text items in the navigation area.
     */
    public static final NavStyle TEXT = new NavStyle("TEXT");
    /**
     * An unset-style value is represented by TEXT through DEFAULT, which the constructor stores
     * for new courses.
     */
    public static final NavStyle DEFAULT = (NavStyle)defineDefault(TEXT);
    public static NavStyle [] getValues()
    {
      return (NavStyle [])getValues(NavStyle.class);
    }
    public static NavStyle fromExternalString(final String externalString) throws IllegalArgumentException
    {
      return (NavStyle)fromExternalString(externalString,NavStyle.class);
    }
  }
  /**
   * Enumeration class for Content View.
   */
  public static final class ContentView extends BbEnum
  {
    private ContentView(String enumContentView)
    {
      super(enumContentView);
    }
    /**
     * The View content method icon only.
     */
    public static final ContentView ICON_ONLY = new ContentView("ICON_ONLY");
    /**
     * The View content method text only, no icon.
     */
    public static final ContentView TEXT_ONLY = new ContentView("TEXT_ONLY");
    /**
     * The View content method text with icon.
     */
    public static final ContentView TEXT_ICON_ONLY = new ContentView("TEXT_ICON_ONLY");
    public static final ContentView DEFAULT = (ContentView)defineDefault(TEXT_ICON_ONLY);
    public static ContentView [] getValues()
    {
      return (ContentView [])getValues(ContentView.class);
    }
    public static ContentView fromExternalString(final String externalString) throws IllegalArgumentException
    {
      return (ContentView)fromExternalString(externalString,ContentView.class);
    }
  }

  /**
   * Enumeration class for Assessment Upgrade Version
   */
  @Deprecated
  public enum AssessmentUpgradeVersion 
  {
      KEYWORDS_TO_CATEGORY_UPGRADE(1L),
      MAXIMUM_UPGRADE_VALUE(0L) {
        @Override
        public long getValue() {
          // This returns the value of the constant just before MAXIMUM_UPGRADE_VALUE, so that
          // constant must stay declared last. With the current two constants: length 2, index 0,
          // value 1.
          int totalEnums = AssessmentUpgradeVersion.values().length-1;
          AssessmentUpgradeVersion[] values = AssessmentUpgradeVersion.values();
          return values[totalEnums-1].getValue();
        }
      }
      ;
      private final long _value;
      private AssessmentUpgradeVersion(long value) {
        _value = value;
      }
      public long getValue() {
        return _value;
      }
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o)
    {
      return true;
    }
    // The exact class is compared, so an instance of a subclass is never equal to a Course.
    if (o == null || getClass() != o.getClass())
    {
      return false;
    }

    Course that = (Course)o;

    // Equality uses id, course id and title. hashCode must use the same three fields. Changing the
    // title or course id while the object is in a hash-based collection changes its hash code.
    return
      new EqualsBuilder().
        append(getId(), that.getId()).
        append(getCourseId(), that.getCourseId()).
        append(getTitle(), that.getTitle()).
        isEquals();
  }

  @Override
  public int hashCode()
  {
    return
      new HashCodeBuilder().
        append(getId()).
        append(getCourseId()).
        append(getTitle()).
        toHashCode();
  }
}
