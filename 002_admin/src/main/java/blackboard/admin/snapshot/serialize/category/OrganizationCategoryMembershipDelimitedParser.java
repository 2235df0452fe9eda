package blackboard.admin.snapshot.serialize.category;

import blackboard.admin.data.IAdminObject;
import blackboard.admin.data.category.OrganizationCategoryMembership;

import java.util.BitSet;

/**
 * Delimited parser for organization category memberships; it checks the header against the
 * organization required columns.
 */
public class OrganizationCategoryMembershipDelimitedParser extends CategoryMembershipDelimitedParser
{
  /**
   * Used to get the proper type of object for the current parsing routine.
   *
   * @return An object that implements the IAdminObject interface.
   */
  @Override
  protected IAdminObject getObjectInstance()
  {
    return new OrganizationCategoryMembership();
  }

  /**
   * Returns the current listing of column names that we want for the output file.
   *
   * @return A string array containing the column labels.
   */
  @Override
  protected String[] getBbListing()
  {
    // Organization memberships use their own column list, not the course one.
    return _bbOrgDataColumnList;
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

    for (int cnt = 0; cnt < _orgRequiredFieldList.length; cnt++)
    {
      // Only the first occurrence is checked, so a required name that also appears inside an
      // earlier column can lead to rejection.
      int pos = header.indexOf(_orgRequiredFieldList[cnt]);
      int mrk = pos + _orgRequiredFieldList[cnt].length();

      // The name must be followed by the configured delimiter or the end of the header to count as
      // a full column.
      if ((pos > -1) && ((mrk == header.length()) || (header.charAt(mrk) == _authority.getConfigurationManager().getDelimiter())))
      {
        b.set(cnt);
      }
    }

    // Only positions 0 and 1 of the required list decide whether the header is accepted.
    if (b.get(0) && b.get(1))
    {
      return true;
    }

    return false;
  }

}
