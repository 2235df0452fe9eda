/*
 * Maps one row of a legacy delimited course or organization feed onto an AdminCourse, one column
 * at a time. parameterMappingInitialization copies the legacy column names and the subclass's
 * Blackboard listing into two position lists, where index i in either list means the same column,
 * and creates the override bit set. controlMaskInitialization then sets bits in that set from a
 * comma-separated configuration value, so it needs the mapping to be initialized first.
 * validateHeaderLabel accepts a header label found in either list. handleAttributeMapping converts
 * the value at a given position and marks the matching attribute's dirty state from the caller's
 * flag.
 */
package blackboard.admin.snapshot.serialize.course;

import blackboard.admin.data.IAdminObject;
import blackboard.admin.data.course.AdminCourse;
import blackboard.admin.snapshot.config.OverriddenSetting;
import blackboard.admin.snapshot.config.OverriddenSnapshotSettingsHelper;
import blackboard.admin.snapshot.serialize.Parser;
import blackboard.admin.snapshot.util.ConversionUtility;
import blackboard.data.BbAttributes;
import blackboard.data.ValidationException;
import blackboard.data.course.Course;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.StringUtil;
import blackboard.util.TextFormat;
import blackboard.xml.XmlUtil;

import java.util.BitSet;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.StringTokenizer;

/**
 * Provides marshalling implementation for course data for delimited file (legacy) format
 * using delimited file parser API.
 */

public abstract class CourseDelimitedParser extends Parser
{
  /**
   * The system property that contains white list of fields that can be overridden
   */
  static final String CONTROLLED_SETTINGS = "group.bb.controlled.fields";

  /**
   * List of strings that map to the data receiving from the legacy client.
   */
  static String[] _eeDataColumnList = { "abbreviated_title",     "course_section_key", "title",              "course_description", "start_date", "end_date",
                                                           "",                    "",          "",                    "",                    "",           "",
                                                           "",                    "",          "",                 "",                  "",        "",
                                                        "",                    "",          "",                 "",                  "",        "",
                                                     "",         "",
                                                           "",          "new_course_section_key", "template_key",       "",
                                                           "",                    "",          "excludediscussionstarterposts"
                                      };

  /**
   * List of strings that map to the data translated for Blackboard system (course).
   */
  static String[] _bbCrsDataColumnList = { "course_id",        "external_course_key",  "course_name",        "description",
                                                            "start_date",       "end_date",             "classification_key", "new_data_source_key",
                                                            "row_status",       "enroll_option",        "available_ind",      "catalog_ind",
                                                            "desc_page",        "duration",             "lockout_ind",        "pace",
                                                            "service_level",    "abs_limit",            "soft_limit", "upload_limit",
                                                            "enroll_start",     "enroll_end",           "days_of_use",        "institution_name",
                                                            "fee",              "allow_guest_ind",      "enroll_access_code", "new_external_course_key",
                                                            "template_course_key", "allow_observer_ind", "locale", "locale_enforced",
                                                            "discussion.board.topics.exclude"
                                         };

  /**
   * List of strings that map to the data translated for Blackboard system (organization).
   */
  static String[] _bbOrgDataColumnList = { "organization_id",        "external_organization_key", "organization_name", "description",
                                                                    "start_date",       "end_date",             "classification_key",         "new_data_source_key",
                                                                    "row_status",       "enroll_option",        "available_ind",              "catalog_ind",
                                                                    "desc_page",        "duration",             "lockout_ind",                "pace",
                                                                    "service_level",    "abs_limit",            "soft_limit",                 "upload_limit",
                                                                    "enroll_start",     "enroll_end",           "days_of_use",                "institution_name",
                                                                    "fee",              "allow_guest_ind",      "enroll_access_code",         "new_external_organization_key",
                                                                    "template_organization_key", "allow_observer_ind", "locale",                "locale_enforced",
                                                                    "discussion.board.topics.exclude", "discussion.board.topics.exclude"
                                         };

  /**
   * Required labels for the course listing; the course-site subclass accepts a header when any one
   * of these labels occurs followed by the delimiter or by the end of the header.
   */
  static String[] _crsRequiredFieldList = { "external_course_key","course_section_key"};

  /**
   * Organization counterpart of the course list above, with the organization key in place of the
   * course key.
   */
  static String[] _orgRequiredFieldList = { "external_organization_key","course_section_key"};
  
  /**
   * Overriden implemtation to validate individual label in the list of columns from delimited file.
   */
  @Override
  protected boolean validateHeaderLabel(String line)
  {
    // Stays false unless a match is found, so an unknown label is rejected after both lists have
    // been searched.
    boolean bStatus = false;

    // Legacy names are checked first; a header written entirely in the legacy vocabulary never
    // reaches the subclass listing.
    for (String element : _eeDataColumnList)
    {
      if (element.equals(line) == true)
      {
        bStatus = true;
        break;
      }
    }

    if (bStatus == true)
    {
      return bStatus;
    }

    // Falls back to the subclass's Blackboard listing, so headers may use either naming scheme,
    // e.g. "title" matches the legacy list and "course_name" matches the course listing.
    String[] list = getBbListing();

    for (String element : list)
    {
      if (element.equals(line) == true)
      {
        bStatus = true;
        break;
      }
    }

    return bStatus;
  }

  /**
   * Overriden implementation to handle attribute mapping.
   */
  @Override
  protected void handleAttributeMapping(IAdminObject obj,
                                        int          absolutePos,
                                        String       tmp,
                                        boolean      bFlagNotDirty) throws ValidationException
  {
    // The cast requires every subclass's getObjectInstance to return an AdminCourse or a subtype;
    // any other object fails here with a ClassCastException.
    AdminCourse objToReturn = (AdminCourse)obj;
    BbAttributes attribs    = objToReturn.getBbAttributes();

    // Positions follow the shared column order, so case 27 handles both the legacy
    // "new_course_section_key" and the Blackboard "new_external_course_key".
    switch(absolutePos)
    {
      case 0:
          objToReturn.setCourseId(formatString(bFlagNotDirty, tmp, -1));
          // The dirty state of each attribute is set directly from bFlagNotDirty after its value
          // has been assigned.
          attribs.getBbAttribute("CourseId").setIsDirty(bFlagNotDirty);
          break;
      case 1:
        // Unlike the other mapped columns, the batch UID marks no attribute dirty.
        objToReturn.setBatchUid(formatString(bFlagNotDirty, tmp, -1));
        break;
      case 2:
        objToReturn.setTitle(formatString(bFlagNotDirty, tmp, 255));
        attribs.getBbAttribute("Title").setIsDirty(bFlagNotDirty);
        break;
      case 3:
        objToReturn.setDescription(formatString(bFlagNotDirty, tmp, -1));
        attribs.getBbAttribute("Description").setIsDirty(bFlagNotDirty);
        break;
      case 4:
        // Uses trimString rather than formatString, so the value is parsed the same way whatever
        // the flag is.
        objToReturn.setStartDate(_conversionUtil.stringToCalendar(TextFormat.trimString(tmp, -1)));
        attribs.getBbAttribute("StartDate").setIsDirty(bFlagNotDirty);
          // need to set duration
          objToReturn.setDurationType(Course.Duration.DATE_RANGE);
          // Supplying a start date also switches the course to a date-range duration. Because
          // cases 4, 5, 13 and 22 all write the duration type, whichever of them runs last decides
          // the stored value.
          attribs.getBbAttribute("DurationType").setIsDirty(bFlagNotDirty);
          break;
        // End date, moved to the last second of the day
      case 5:
        // A date-only value such as a day's midnight becomes 23:59:59 of that same day, so the
        // course stays open through its final day; milliseconds keep whatever the parser produced.
        Calendar endDate = _conversionUtil.stringToCalendar(TextFormat.trimString(tmp, -1));
        endDate.set(Calendar.HOUR_OF_DAY, 23);
        endDate.set(Calendar.MINUTE, 59);
        endDate.set(Calendar.SECOND, 59); 
        objToReturn.setEndDate(endDate);
        attribs.getBbAttribute("EndDate").setIsDirty(bFlagNotDirty);
          // need to set duration
          objToReturn.setDurationType(Course.Duration.DATE_RANGE);
          attribs.getBbAttribute("DurationType").setIsDirty(bFlagNotDirty);
          break;
      case 6:
        // Columns 6 and 7 have no empty-value guard, so an empty field still reaches the setter
        // and the dirty update.
        objToReturn.setClassificationBatchUid(formatString(bFlagNotDirty, tmp, -1));
        attribs.getBbAttribute("ClassificationBatchUid").setIsDirty(bFlagNotDirty);
        break;
      case 7:
        objToReturn.setDataSourceBatchUid(formatString(bFlagNotDirty, tmp, -1));
        attribs.getBbAttribute("DataSourceBatchUid").setIsDirty(bFlagNotDirty);
        break;
        // Case 8 is for row_status.
      case 8:
        // For the guarded columns, an empty value returns before the setter and the dirty update
        // run, leaving the object's existing value and dirty state unchanged.
        if (isTagEmpty(tmp) == true)
        {
          return;
        }

        // The raw, untrimmed value goes to the conversion helper; the boolean columns below trim
        // the value first.
        objToReturn.setRowStatus(_conversionUtil.stringToRowStatus(tmp));
        attribs.getBbAttribute("RowStatus").setIsDirty(bFlagNotDirty);
        break;
      case 9:
        if (isTagEmpty(tmp) == true)
        {
          return;
        }

        objToReturn.setEnrollmentType(_conversionUtil.stringToEnrollment(tmp));
        attribs.getBbAttribute("EnrollmentType").setIsDirty(bFlagNotDirty);
        break;
      case 10:
        if (isTagEmpty(tmp) == true)
        {
          return;
        }

        objToReturn.setIsAvailable(ConversionUtility.getBoolean(TextFormat.trimString(tmp, -1)));
        attribs.getBbAttribute("IsAvailable").setIsDirty(bFlagNotDirty);
        break;
      case 11:
        if (isTagEmpty(tmp) == true)
        {
          return;
        }

        objToReturn.setShowInCatalog(ConversionUtility.getBoolean(TextFormat.trimString(tmp, -1)));
        attribs.getBbAttribute("ShowInCatalog").setIsDirty(bFlagNotDirty);
        break;
      case 12:
        if (isTagEmpty(tmp) == true)
        {
          return;
        }

        objToReturn.setHasDescriptionPage(ConversionUtility.getBoolean(TextFormat.trimString(tmp, -1)));
        attribs.getBbAttribute("HasDescriptionPage").setIsDirty(bFlagNotDirty);
        break;
      case 13:
        if (isTagEmpty(tmp) == true)
        {
          return;
        }

        // An explicit duration column overrides or is overridden by the types implied by dates
        // (case 4/5) or days of use (case 22), depending on processing order.
        objToReturn.setDurationType(_conversionUtil.stringToDuration(tmp));
        attribs.getBbAttribute("DurationType").setIsDirty(bFlagNotDirty);
        break;
      case 14:
        if (isTagEmpty(tmp) == true)
        {
          return;
        }

        objToReturn.setIsLockedOut(ConversionUtility.getBoolean(TextFormat.trimString(tmp, -1)));
        attribs.getBbAttribute("IsLockedOut").setIsDirty(bFlagNotDirty);
        break;
      case 15:
        if (isTagEmpty(tmp) == true)
        {
          return;
        }

        objToReturn.setPaceType(_conversionUtil.stringToPace(tmp));
        attribs.getBbAttribute("PaceType").setIsDirty(bFlagNotDirty);
        break;
      case 16:
        if (isTagEmpty(tmp) == true)
        {
          return;
        }

        objToReturn.setServiceLevelType(_conversionUtil.stringToServiceLevel(tmp));
        attribs.getBbAttribute("ServiceLevelType").setIsDirty(bFlagNotDirty);
        break;
      case 17:
        if (isTagEmpty(tmp) == true)
        {
          return;
        }

        // The numeric limit columns are parsed as longs from the formatted string.
        objToReturn.setAbsoluteLimit(XmlUtil.parseLong(formatString(bFlagNotDirty, tmp, -1)));
        attribs.getBbAttribute("AbsoluteLimit").setIsDirty(bFlagNotDirty);
        break;
      case 18:
        if (isTagEmpty(tmp) == true)
        {
          return;
        }

        objToReturn.setSoftLimit(XmlUtil.parseLong(formatString(bFlagNotDirty, tmp, -1)));
        attribs.getBbAttribute("SoftLimit").setIsDirty(bFlagNotDirty);
        break;
      case 19:
        if (isTagEmpty(tmp) == true)
        {
          return;
        }

        objToReturn.setUploadLimit(XmlUtil.parseLong(formatString(bFlagNotDirty, tmp, -1)));
        attribs.getBbAttribute("UploadLimit").setIsDirty(bFlagNotDirty);
        break;
      case 20:
        // Neither enrollment date is guarded against empty values. The start date goes through
        // formatString, while the end date uses trimString, and no end-of-day adjustment is made.
        objToReturn.setEnrollmentStartDate(_conversionUtil.stringToCalendar(formatString(bFlagNotDirty, tmp, -1)));
        attribs.getBbAttribute("EnrollmentStartDate").setIsDirty(bFlagNotDirty);
        break;
      case 21:
        objToReturn.setEnrollmentEndDate(_conversionUtil.stringToCalendar(TextFormat.trimString(tmp, -1)));
        attribs.getBbAttribute("EnrollmentEndDate").setIsDirty(bFlagNotDirty);
        break;
      case 22:
        if (isTagEmpty(tmp) == true)
        {
          return;
        }

        // Setting a number of days of use switches the duration to a fixed number of days.
        objToReturn.setNumDaysOfUse(XmlUtil.parseInteger(TextFormat.trimString(tmp, -1)));
        attribs.getBbAttribute("NumDaysOfUse").setIsDirty(bFlagNotDirty);
        // need to set duration
        objToReturn.setDurationType(Course.Duration.FIXED_NUM_DAYS);
        attribs.getBbAttribute("DurationType").setIsDirty(bFlagNotDirty);
        break;
      case 23:
        // Title and institution name pass 255 as the third argument to formatString, where the
        // other string columns pass -1.
        objToReturn.setInstitutionName(formatString(bFlagNotDirty, tmp, 255));
        attribs.getBbAttribute("InstitutionName").setIsDirty(bFlagNotDirty);
        break;
      case 24:
        // Fee is parsed as a float and has no empty-value guard.
        objToReturn.setFee(XmlUtil.parseFloat(formatString(bFlagNotDirty, tmp, -1)));
        attribs.getBbAttribute("Fee").setIsDirty(bFlagNotDirty);
        break;
      case 25:
        if (isTagEmpty(tmp) == true)
        {
          return;
        }

        objToReturn.setAllowGuests(ConversionUtility.getBoolean(TextFormat.trimString(tmp, -1)));
        attribs.getBbAttribute("AllowGuests").setIsDirty(bFlagNotDirty);
        break;
      case 26:
        objToReturn.setEnrollmentAccessCode(formatString(bFlagNotDirty, tmp, -1));
        attribs.getBbAttribute("EnrollmentAccessCode").setIsDirty(bFlagNotDirty);
        break;
      case 27:
        objToReturn.setReplacementBatchUid(formatString(bFlagNotDirty, tmp, -1));
        attribs.getBbAttribute("ReplacementBatchUid").setIsDirty(bFlagNotDirty);
        break;
      case 28:
        objToReturn.setTemplateBatchUid(formatString(bFlagNotDirty, tmp, -1));
        attribs.getBbAttribute("TemplateBatchUid").setIsDirty(bFlagNotDirty);
        break;
      case 29:
        if (isTagEmpty(tmp) == true)
        {
          return;
        }
        objToReturn.setAllowObservers(ConversionUtility.getBoolean(TextFormat.trimString(tmp, -1)));
        attribs.getBbAttribute("AllowObservers").setIsDirty(bFlagNotDirty);
        break;
      case 30:
        // Locale is stored as formatted text without an empty-value guard, while the neighbouring
        // locale_enforced column does skip empty values.
        objToReturn.setLocale(formatString(bFlagNotDirty, tmp, -1));
        attribs.getBbAttribute("Locale").setIsDirty(bFlagNotDirty);
        break;
      case 31:
        if (isTagEmpty(tmp) == true)
        {
          return;
        }
        objToReturn.setIsLocaleEnforced(ConversionUtility.getBoolean(TextFormat.trimString(tmp, -1)));
        attribs.getBbAttribute("IsLocaleEnforced").setIsDirty(bFlagNotDirty);
        break;
      case 32:
        // Unlike the other cases, this column sets no dirty flag and writes nothing onto the
        // course itself. It stores an overridden boolean setting inside the attributes instead.
        if (isTagEmpty(tmp) == true)
          return;
        // Boolean.valueOf is true only for "true" in any letter case, with no trimming, so " true"
        // or "Y" store false.
        OverriddenSnapshotSettingsHelper.saveOverriddenBooleanSetting(
                attribs,
                OverriddenSetting.excludeDiscussionStarterPosts,
                Boolean.valueOf(tmp));
        break;
      // Positions with no case, such as index 33 from the organization listing's repeated last
      // entry, are ignored silently.
      default:
        break;
    }
  }

  /**
   * Overridden implementation to parse the white listed settings via system property and initialize
   * the control mask for this parser to use.
   */
  @Override
  protected void controlMaskInitialization()
  {
    // The setting is a comma-separated list of column names, in either the legacy or the
    // Blackboard form, whose bits are switched on in _overrides.
    String tmp = _authority.getConfigurationManager().getSetting(CONTROLLED_SETTINGS);

    // With no setting, _overrides stays as parameterMappingInitialization created it, with no bits
    // set.
    if (StringUtil.isEmpty(tmp) == true)
    {
      return;
    }

    StringTokenizer tkn = new StringTokenizer(tmp, ",");

    while (tkn.hasMoreElements() == true)
    {
      // Each token is lower-cased and trimmed before lookup, so " Title" matches "title".
      String txt = (String)tkn.nextElement();
      try
      {
        // indexOf returns -1 for a name absent from the legacy list, and BitSet.set(-1) throws
        // IndexOutOfBoundsException, which routes control to the Blackboard-listing lookup. For
        // example, "course_name" gives -1 here, then index 2 below, which sets bit 2.
        _overrides.set(getLegacyPositionMapping().indexOf(txt.toLowerCase().trim()));
      }
      catch (IndexOutOfBoundsException io1)
      {
        try
        {
          // A name found in neither list raises the exception again; it is logged at debug level
          // and skipped, so an unknown name never stops initialization.
          _overrides.set(getPositionMapping().indexOf(txt.toLowerCase().trim()));
        }
        catch (IndexOutOfBoundsException io2)
        {
          LogServiceFactory.getInstance().logDebug("In controlMaskInitialization, IndexOutOfBoundsException occurred. txt is " + txt, io2);
        }
      }
    }
  }

  /**
   * Overridden implentation to initialize the parameter mapping for the parser.
   */
  @Override
  protected void parameterMappingInitialization()
  {
    // The legacy list is copied in array order, keeping its positions aligned with the Blackboard
    // listing built below.
    _legacyPosMapping = new LinkedList<String>();

    for (String element : _eeDataColumnList)
    {
      _legacyPosMapping.addLast(element);
    }

    _posMapping = new LinkedList<String>();

    // Uses the subclass listing, so course and organization parsers share this initialization.
    String[] dataList = getBbListing();

    for (String element : dataList)
    {
      _posMapping.addLast(element);
    }

    // The listing length is only the initial size; BitSet grows if a higher bit is set later.
    _overrides = new BitSet(dataList.length);
  }
}
