package blackboard.admin.snapshot.serialize.course;

import blackboard.admin.data.IAdminObject;
import blackboard.admin.data.course.StaffAssignment;

import java.util.BitSet;

/**
 * Class for matching fields in tab-delimited feed file with appropriate fields in StaffAssignment
 *
 *             
 */
public class StaffAssignmentDelimitedParser extends MembershipDelimitedParser
{
  /**
   * Returns an uninitialized instance of this admin object.
   * Implemented as required by a DelimitedFeedParser<br>
   *
   * @return a new StaffAssignment
   */
  protected IAdminObject getObjectInstance()
  {
    return new StaffAssignment();
  }

  /**
   * Returns the object listing for this parser as required by a DelimitedFeedParser<br>
   *
   * @return the course data column list of the delimited feed file
   */
  protected String[] getBbListing()
  {
    return _bbCrsDataColumnList;
  }

  /**
   * Examines the columns in the header row.  Looks for matches to summary column names
   * as defined in the preferences, which might vary from Bb default values.<br>
   * Implemented for validating feed file content to guarantee a minimum
   * set of fields required for processing the file.<br>
   *
   * @param header header identifiers in the header row of the delimited file
   * @return true if the required fields appear in the row
   */
  protected boolean validateHeaderForRequiredFields(String header)
  {
    // Bit cnt is set when required field cnt is found as a whole column name, that is, followed by
    // the delimiter or the end of the header.
    BitSet b = new BitSet(2);

    // first attempt to validate as a legacy LMS export snapshot
    //
    for (int cnt = 0; cnt < _legacyRequiredFieldList.length; cnt++)
    {
      int pos = header.indexOf(_legacyRequiredFieldList[cnt]);
      // mrk is the index just past the match; with "a\tb" and field "a", pos is 0 and mrk is 1,
      // which holds the tab.
      int mrk = pos + _legacyRequiredFieldList[cnt].length();
      if ((pos > -1) &&
          (mrk == header.length() || header.charAt(mrk) == _authority.getConfigurationManager().getDelimiter()))
        b.set(cnt);
    }

    // Both of the first two bits set means the legacy header is accepted; the CE field list is
    // tried only when this fails.
    if (b.get(0) && b.get(1)) return true;

    // assert: legacy LMS fields were not fully matched, check CE course
    // course fields
    //
    for (int cnt = 0; cnt < _crsRequiredFieldList.length; cnt++)
    {
      // Bits left set by the legacy loop stay set here, so one field from each list can together
      // pass the check below.
      int pos = header.indexOf(_crsRequiredFieldList[cnt]);
      int mrk = pos + _crsRequiredFieldList[cnt].length();
      if ((pos > -1) &&
          (mrk == header.length() || header.charAt(mrk) == _authority.getConfigurationManager().getDelimiter()))
        b.set(cnt);
    }

    if (b.get(0) && b.get(1)) return true;

    return false;
  }
}
