package blackboard.admin.snapshot.serialize.category;

import blackboard.admin.data.IAdminObject;
import blackboard.admin.data.category.CourseCategoryMembership;

import java.util.BitSet;

/**
 * Delimited parser for course category memberships; it checks the header against the course
 * required columns.
 */
public class CourseCategoryMembershipDelimitedParser extends CategoryMembershipDelimitedParser
{
  /**
   * Used to get the proper type of object for the current parsing routine.
   *
   * @return An object that implements the IAdminObject interface.
   */
  @Override
  protected IAdminObject getObjectInstance()
  {
    return new CourseCategoryMembership();
  }

  /**
   * Returns the current listing of column names that we want for the output file.
   *
   * @return A string array containing the column labels.
   */
  @Override
  protected String[] getBbListing()
  {
    // The output columns for course memberships are different from the organization ones.
    return _bbCrsDataColumnList;
  }

  /**
   * Overriding this method will allow the category membership objects to handle the disjointed set of required header columns.
   *
   *
   * @param header The text string containing the raw column information for the header row.
   *
   * @return True if the header meets the requirements.
   */
  @Override
  protected boolean validateHeaderForRequiredFields(String header)
  {
    // mark each required field that appears in the header followed by a delimiter or the end of the header.
    BitSet b = new BitSet(2);

    for (int cnt = 0; cnt < _crsRequiredFieldList.length; cnt++)
    {
      // indexOf finds only the first occurrence, so a column name that shows up earlier inside a
      // longer name can cause a real match to be missed.
      int pos = header.indexOf(_crsRequiredFieldList[cnt]);
      int mrk = pos + _crsRequiredFieldList[cnt].length();

      // The match must end at a delimiter or at the end of the header, so a name that is only a
      // prefix of a longer column does not count.
      if ((pos > -1) && ((mrk == header.length()) || (header.charAt(mrk) == _authority.getConfigurationManager().getDelimiter())))
      {
        b.set(cnt);
      }
    }

    // Only the first two required fields are checked; any further entries are marked but not
    // needed.
    if (b.get(0) && b.get(1))
    {
      return true;
    }

    return false;
  }
}
