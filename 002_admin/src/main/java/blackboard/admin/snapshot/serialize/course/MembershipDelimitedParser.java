/*
 * Parses rows of a delimited membership snapshot and fills a Membership from them. A header label
 * is accepted if it appears in the three-column legacy list or in the 22-column listing from
 * getBbListing(). handleAttributeMapping turns a column position into a setter call and a
 * dirty-flag update. parameterMappingInitialization builds the two position lists and the override
 * BitSet. controlMaskInitialization then sets a bit in that BitSet for each field named in the
 * configuration.
 */
package blackboard.admin.snapshot.serialize.course;

import blackboard.admin.data.IAdminObject;
import blackboard.admin.data.course.Membership;
import blackboard.admin.snapshot.serialize.Parser;
import blackboard.admin.snapshot.util.ConversionUtility;
import blackboard.data.BbAttributes;
import blackboard.data.BbLink;
import blackboard.data.ValidationException;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.StringUtil;
import blackboard.util.TextFormat;

import java.util.BitSet;
import java.util.LinkedList;
import java.util.StringTokenizer;

public abstract class MembershipDelimitedParser extends Parser
{
	/**
	 * Configuration key whose value is a comma-separated list of column names, read by
	 * controlMaskInitialization.
	 */
	final static String CONTROLLED_SETTINGS = "membership.bb.controlled.fields";

	/**
	 * Legacy column names; indexes 0 to 2 line up with the same positions in the course and
	 * organization lists (section key to group, user key to person, role to role).
	 */
	static String[] _eeDataColumnList = { "course_section_key", "campus_user_key", "course_role" };
  /**
   * Index in this array is the absolutePos handled by handleAttributeMapping, so reordering
   * entries changes which setter each column reaches.
   */
  static String[] _bbCrsDataColumnList = { "external_course_key", "external_person_key", "role", "row_status", "available_ind",
                                           "link_name_1", "link_url_1", "link_desc_1", "link_name_2", "link_url_2", "link_desc_2",
                                           "link_name_3", "link_url_3", "link_desc_3", "intro", "pinfo", "new_data_source_key",
                                           "note", "cartridge_ind", "last_access_date", "receive_email_ind", "roster_ind" };
  /**
   * Same layout as the course list except the first key, so both share the handleAttributeMapping
   * positions.
   */
  static String[] _bbOrgDataColumnList = { "external_organization_key", "external_person_key", "role", "row_status", "available_ind",
                                           "link_name_1", "link_url_1", "link_desc_1", "link_name_2", "link_url_2", "link_desc_2",
                                           "link_name_3", "link_url_3", "link_desc_3", "intro", "pinfo", "new_data_source_key",
                                           "note", "cartridge_ind", "last_access_date", "receive_email_ind", "roster_ind" };

  /**
   * Required-column lists for the legacy, course and organization layouts; no method here reads
   * them.
   */
  static String[] _legacyRequiredFieldList = { "course_section_key", "campus_user_key" };
  static String[] _crsRequiredFieldList = { "external_course_key", "external_person_key" };
  static String[] _orgRequiredFieldList = { "external_organization_key", "external_person_key" };

	/**
	 * Determines if the string contains a valid header label
	 */
	protected boolean validateHeaderLabel(String line)
	{
		// Matching is exact and case-sensitive; a label with stray spaces or capitals is rejected.
		boolean bStatus = false;

		for (String element : _eeDataColumnList)
		{
			if (element.equals(line))
			{
				bStatus = true;

				break;
			}
		}

    // The legacy list is checked first, so getBbListing() is only called when the legacy names
    // miss.
    if (bStatus)
    {
      return bStatus;
    }

    String[] dataList = getBbListing();

    for (String element : dataList)
    {
      if (element.equals(line))
      {
        bStatus = true;

        break;
      }
    }

    return bStatus;
	}

	/**
	 * Sets the override bits for the controlled fields named in the configuration
	 */
	protected void controlMaskInitialization()
	{
		// An empty or missing setting leaves every override bit clear.
		String tmp = _authority.getConfigurationManager().getSetting (CONTROLLED_SETTINGS);

		if ( StringUtil.isEmpty ( tmp ) )
		{
			return;
		}

		StringTokenizer tkn = new StringTokenizer ( tmp, "," );

		while ( tkn.hasMoreElements() )
		{
			String txt = (String) tkn.nextElement();

			try
			{
				// Names are lower-cased and trimmed first, so " Role" still matches role. An
				// unknown name gives indexOf -1, and BitSet.set(-1) throws
				// IndexOutOfBoundsException, which moves the lookup to the other list. Example:
				// "course_section_key" hits legacy index 0 and sets bit 0, the same bit that
				// "external_course_key" would set.
				_overrides.set( getLegacyPositionMapping().indexOf( txt.toLowerCase().trim() ) );
			}
			catch (IndexOutOfBoundsException io1)
			{
				try
				{
					_overrides.set( getPositionMapping().indexOf( txt.toLowerCase().trim() ) );
				}
				catch (IndexOutOfBoundsException io2)
				{
					// A name missing from both lists is only logged and skipped, so later names
					// are still processed.
					LogServiceFactory.getInstance().logDebug("IndexOutOfBoundsException occurred. txt is " + txt, io2);
				}
			}
		}
	}

	/**
	 * Initializes the Order of instance elements
	 */
	protected void parameterMappingInitialization()
	{
		// New lists are built on each call, so earlier mappings are replaced rather than appended
		// to.
		_legacyPosMapping = new LinkedList<String>();

		for (String element : _eeDataColumnList)
		{
			_legacyPosMapping.addLast( element );
		}

		_posMapping = new LinkedList<String>();

    String[] dataList = getBbListing();

    for (String element : dataList)
    {
      _posMapping.addLast( element );
    }

    // The size is only an initial capacity; set() grows the BitSet if a larger index is used.
    _overrides = new BitSet( dataList.length );
	}

	/**
	 * Process an absolute position attribute
	 */
	protected void handleAttributeMapping(IAdminObject obj, int absolutePos, String tmp, boolean bFlagNotDirty) throws ValidationException
	{
		// The cast throws ClassCastException if the caller passes anything other than a
		// Membership.
		Membership objToReturn = (Membership)obj;
		BbAttributes attribs = objToReturn.getBbAttributes();

		// Example: for a course row, absolutePos 6 is link_url_1. It reaches setLinkUrl1 with a
		// limit of 100 and marks the Url attribute of link 1.
		switch ( absolutePos )
		{
			case 0:
				// The group key is written into the attribute map rather than through a setter,
				// and no dirty flag is touched here or for the person key.
				objToReturn.getBbAttributes().setString("GroupBatchUid", formatString( bFlagNotDirty, tmp, -1 ));
				break;
      case 1:
        objToReturn.setPersonBatchUid(formatString( bFlagNotDirty, tmp, -1 ));
        break;
      case 2:
        // For role, status, flags and date, a blank field returns early, so the existing value and
        // its dirty state stay unchanged.
        if (isTagEmpty(tmp)) { return; }
        objToReturn.setRole(_conversionUtil.stringToCourseRole(tmp));
        attribs.getBbAttribute("Role").setIsDirty(bFlagNotDirty);
        break;
      case 3:
        if (isTagEmpty(tmp)) { return; }
        objToReturn.setRowStatus(_conversionUtil.stringToRowStatus(tmp));
        attribs.getBbAttribute("RowStatus").setIsDirty(bFlagNotDirty);
        break;
      case 4:
        if (isTagEmpty(tmp)) { return; }
        // The text is trimmed before ConversionUtility.getBoolean reads it, so surrounding spaces
        // do not change the result.
        objToReturn.setIsAvailable(ConversionUtility.getBoolean(TextFormat.trimString(tmp, -1)));
        attribs.getBbAttribute("IsAvailable").setIsDirty(bFlagNotDirty);
        break;
      case 5:
        // Link names and URLs pass a limit of 100 to formatString; descriptions pass 255.
        objToReturn.setLinkName1(formatString( bFlagNotDirty, tmp, 100 ));
        resetLinkAttribute(objToReturn, "Name", 1, bFlagNotDirty);
        break;
      case 6:
        objToReturn.setLinkUrl1(formatString( bFlagNotDirty, tmp, 100 ));
        resetLinkAttribute(objToReturn, "Url", 1, bFlagNotDirty);
        break;
      case 7:
        objToReturn.setLinkDescription1(formatString( bFlagNotDirty, tmp, 255 ));
        resetLinkAttribute(objToReturn, "Description", 1, bFlagNotDirty);
        break;
      case 8:
        objToReturn.setLinkName2(formatString( bFlagNotDirty, tmp, 100 ));
        resetLinkAttribute(objToReturn, "Name", 2, bFlagNotDirty);
        break;
      case 9:
        objToReturn.setLinkUrl2(formatString( bFlagNotDirty, tmp, 100 ));
        resetLinkAttribute(objToReturn, "Url", 2, bFlagNotDirty);
        break;
      case 10:
        objToReturn.setLinkDescription2(formatString( bFlagNotDirty, tmp, 255 ));
        resetLinkAttribute(objToReturn, "Description", 2, bFlagNotDirty);
        break;
      case 11:
        objToReturn.setLinkName3(formatString( bFlagNotDirty, tmp, 100 ));
        resetLinkAttribute(objToReturn, "Name", 3, bFlagNotDirty);
        break;
      case 12:
        objToReturn.setLinkUrl3(formatString( bFlagNotDirty, tmp, 100 ));
        resetLinkAttribute(objToReturn, "Url", 3, bFlagNotDirty);
        break;
      case 13:
        objToReturn.setLinkDescription3(formatString( bFlagNotDirty, tmp, 255 ));
        resetLinkAttribute(objToReturn, "Description", 3, bFlagNotDirty);
        break;
      case 14:
        // The introduction passes the largest limit, 4000.
        objToReturn.setIntroduction(formatString( bFlagNotDirty, tmp, 4000 ));
        attribs.getBbAttribute("Introduction").setIsDirty(bFlagNotDirty);
        break;
      case 15:
        objToReturn.setPersonalInfo(formatString( bFlagNotDirty, tmp, -1 ));
        attribs.getBbAttribute("PersonalInfo").setIsDirty(bFlagNotDirty);
        break;
      case 16:
        objToReturn.setDataSourceBatchUid(formatString( bFlagNotDirty, tmp, -1 ));
        attribs.getBbAttribute("DataSourceBatchUid").setIsDirty(bFlagNotDirty);
        break;
      case 17:
        objToReturn.setNotes(formatString( bFlagNotDirty, tmp, -1 ));
        attribs.getBbAttribute("Notes").setIsDirty(bFlagNotDirty);
        break;
      case 18:
        if (isTagEmpty(tmp)) { return; }
        objToReturn.setHasCartridgeAccess(ConversionUtility.getBoolean(TextFormat.trimString(tmp, -1)));
        attribs.getBbAttribute("HasCartridgeAccess").setIsDirty(bFlagNotDirty);
        break;
      case 19:
        if (isTagEmpty(tmp)) { return; }
        // The date is parsed by _conversionUtil.stringToCalendar after trimming; any
        // ValidationException it throws leaves the dirty flag unset.
        objToReturn.setLastAccessDate(_conversionUtil.stringToCalendar(TextFormat.trimString(tmp, -1)));
        attribs.getBbAttribute("LastAccessDate").setIsDirty(bFlagNotDirty);
        break;
      case 20:
        if (isTagEmpty(tmp)) { return; }
        objToReturn.setReceiveEmail(ConversionUtility.getBoolean(TextFormat.trimString(tmp, -1)));
        attribs.getBbAttribute("ReceiveEmail").setIsDirty(bFlagNotDirty);
        break;
      case 21:
        if (isTagEmpty(tmp)) { return; }
        objToReturn.setIncludedInRoster(ConversionUtility.getBoolean(TextFormat.trimString(tmp, -1)));
        attribs.getBbAttribute("IncludedInRoster").setIsDirty(bFlagNotDirty);
        break;
      // Positions beyond 21, or negative ones, are ignored.
      default:
        break;
		}
	}

  /**
   * The dirty flag is set on the link's own attribute set (Name, Url or Description of link 1 to
   * 3), not on the membership's attributes.
   */
  private void resetLinkAttribute(Membership objToReturn, String name, int pos, boolean bFlagNotDirty)
  {
    BbLink link = objToReturn.getBbLinkAtPos(pos);
    BbAttributes attribs = link.getBbAttributes();
    attribs.getBbAttribute(name).setIsDirty(bFlagNotDirty);
  }

}
