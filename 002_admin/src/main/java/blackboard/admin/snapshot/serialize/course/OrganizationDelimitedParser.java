/*
 * Parses delimited organization records, supplying Organization objects and the organization
 * column list to the course parser, and accepts a header when any one organization required field
 * name appears in it.
 */
package blackboard.admin.snapshot.serialize.course;

import blackboard.admin.data.IAdminObject;
import blackboard.admin.data.course.Organization;

public class OrganizationDelimitedParser
	extends CourseDelimitedParser
{
    
    public OrganizationDelimitedParser()
    {
    }

    @Override
    protected IAdminObject getObjectInstance()
    {
        IAdminObject obj = new Organization();

        return obj;
    }

    /**
     * returns the Blackboard data source information, for validation and parsing
     */
    @Override
    protected String[] getBbListing()
    {
        return _bbOrgDataColumnList;
    }
    
	@Override
	protected boolean validateHeaderForRequiredFields(String header)
	{
		for (String element : _orgRequiredFieldList)
		{
			// A match counts only when the name is followed by the delimiter or ends the header,
			// so a name that is a prefix of a longer field does not pass.
			int pos = header.indexOf(element);

			int mrk = pos + element.length();
	
			if ((pos > -1) && (
				(mrk == header.length()) || 
				(header.charAt(mrk) == _authority.getConfigurationManager().getDelimiter())))
			{
			    return true;
			}
		}

		return false;
	}
}
