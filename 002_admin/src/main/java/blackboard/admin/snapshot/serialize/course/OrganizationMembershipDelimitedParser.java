package blackboard.admin.snapshot.serialize.course;

import blackboard.admin.data.IAdminObject;
import blackboard.admin.data.course.OrganizationMembership;

import java.util.BitSet;

public class OrganizationMembershipDelimitedParser
	extends MembershipDelimitedParser
{
	public OrganizationMembershipDelimitedParser()
	{
	}

	@Override
	protected IAdminObject getObjectInstance()
	{
		IAdminObject obj = new OrganizationMembership();

		return obj;
	}

	/*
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
		// Bits 0 and 1 track the first two required fields from whichever list is being checked.
		BitSet b = new BitSet(2);
	
		// first check the legacy required field list

		for (int cnt = 0; cnt < _legacyRequiredFieldList.length; cnt++)
		{
			int pos = header.indexOf(_legacyRequiredFieldList[cnt]);
	
			int mrk = pos + _legacyRequiredFieldList[cnt].length();

			if ((pos > -1) && (
				(mrk == header.length()) ||
				(header.charAt(mrk) == _authority.getConfigurationManager().getDelimiter())))
			{
				b.set(cnt);
			}
		}
	
		// if we have found the two critical elements return true.
	
		if (b.get(0) && b.get(1))
		{
			return true;
		}
	
		// The same bits are reused, so a legacy field and an organization field at the same index
		// can together satisfy this check.
		for (int cnt = 0; cnt < _orgRequiredFieldList.length; cnt++)
		{
			int pos = header.indexOf(_orgRequiredFieldList[cnt]);
	
			int mrk = pos + _orgRequiredFieldList[cnt].length();

			if ((pos > -1) && (
				(mrk == header.length()) ||
				(header.charAt(mrk) == _authority.getConfigurationManager().getDelimiter())))
			{
				b.set(cnt);
			}
		}
	
		// if we have found the two critical elements return true.
	
		if (b.get(0) && b.get(1))
		{
			return true;
		}
	
		return false;
	}
}
