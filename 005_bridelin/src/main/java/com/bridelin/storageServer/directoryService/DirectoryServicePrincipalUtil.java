package com.bridelin.storageServer.directoryService;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.Hex;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Group;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.security.api.WFSSecurityException;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.directoryService.DirectoryServiceGroup;
import com.bridelin.storageServer.api.directoryService.DirectoryServicePrincipalManager;
import com.bridelin.storageServer.api.directoryService.DirectoryServiceUser;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ServletUtil;

import java.util.Hashtable;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;

/**
* DirectoryServicePrincipalUtil
*  Provides utility methods for use by the DirectoryServicePrincipalManager 
* and it's related classes.
*
* @see com.bridelin.storageServer.api.directoryService.DirectoryServicePrincipalManager
*/

public class DirectoryServicePrincipalUtil
{
	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/directoryService/DirectoryServicePrincipalUtil.java#21 $");
	}

	/**
	* This method goes through an LDAPAttributes and builds a hashtable of the 
	* "extra" attributes that will be stored with the principal objects.  
	* Returns null if no extra attribute names are configured.
	*/
	public static Hashtable<String, Attribute> buildExtraAttributesHash(Attributes p_attributes)
	{
		Attribute l_extraAttr = null;
		String[] l_extraAttrNames = DirectoryServiceUser.getExtraAttributeNames();
		Hashtable<String, Attribute> l_extraLdapAttrs = null;

		// The table is created only when extra attribute names are configured, so with none
		// configured the method returns null rather than an empty table.
		if(l_extraAttrNames.length > 0)
		{
			l_extraLdapAttrs = new Hashtable<String, Attribute>(l_extraAttrNames.length);
		}

		for(int i = 0; i < l_extraAttrNames.length; i++)
		{
			//get the extra names that need to be put in and search their values
			l_extraAttr =  p_attributes.get(l_extraAttrNames[i]);
			if(l_extraAttr != null)
			{
				if(XSSLog.m_bBridelinUserTrace) XSSLog.log(23, "DirectoryServicePrincipalManager.buildExtraAttributesHash():2349"," Putting extra attr for name " + l_extraAttrNames[i] + " with value " + l_extraAttr);
				// Attributes absent from the entry are left out of the table rather than stored as
				// null, which Hashtable would reject.
				l_extraLdapAttrs.put(l_extraAttrNames[i], l_extraAttr);
			}
			else
			{
				if(XSSLog.m_bBridelinUserTrace) XSSLog.log(23, "DirectoryServicePrincipalManager.buildExtraAttributesHash():2361"," Unable to put extra attr for name " + l_extraAttrNames[i] + " becase value is NULL");
			}
		}

		return l_extraLdapAttrs;
	}

	/**
	* This method takes a dn and returns the Unique Group Attribute 
	* (Parameters.getLdapUniqueGroupValueAttributeName()) value for 
	* that group's XY_LDAP_GRP principal.
	*/
	//NOTE: When the Unique Attribute Name is set to 'dn', the principal ID
	// is built directly from the DN without an LDAP lookup.
	public static String getPrincipalIDForGroupDN(String p_groupDN) throws WFSSecurityException
	{
		String l_groupUniqueAttrName = Parameters.getLdapUniqueGroupValueAttributeName();
		String l_principalID = null;

		// With 'dn' as the unique attribute the ID comes straight from the DN: no directory lookup
		// is made and the result is upper-cased, so DNs differing only in case give the same ID.
		if ((p_groupDN != null) && (DirectoryServicePrincipalUtil.isUniqueAttributeDN(l_groupUniqueAttrName)))
		{
			//The DN itself is the unique attribute, so just convert it
			// into an XY_LDAP_GRP prinicpal value.
			l_principalID = (DirectoryServicePrincipalManagerHelper.getGroupPIDSegment()) + (ServletUtil.string2HttpSafe(p_groupDN).toUpperCase());
		}
		else
		{
			String l_attrsToGet[] = {l_groupUniqueAttrName};
			// Reached also when p_groupDN is null, since the DN shortcut is taken only for a
			// non-null DN.
			Attributes l_attrs = DirectoryServiceUtil.getObjectAttributes(p_groupDN, l_attrsToGet);

			if(l_attrs != null)
			{
				Attribute l_attr = l_attrs.get(l_groupUniqueAttrName);
				
				if(l_attr != null)
				{
					// make sure we deal with the binary string if it is one
					try
					{
						// Only objectGUID is treated as binary; its bytes are turned into hex text
						// so the principal ID stays a printable string.
						if(DirectoryServicePrincipalUtil.isAttributeBinary(l_groupUniqueAttrName))
						{
							l_principalID = Hex.bytesToHex((byte[])l_attr.get());
						}
						else
						{
							l_principalID = (String)l_attr.get();
						}
						//add the group identifier
						l_principalID = (DirectoryServicePrincipalManagerHelper.getGroupPIDSegment()) + l_principalID;
					}
					catch(NamingException l_ne)
					{
						throw new WFSSecurityException("Error getting Unique Attribute '" + l_groupUniqueAttrName + "' for Group DN '" + p_groupDN + "'", l_ne);
					}
				}
			}
			else
			{
				//No object returned, so discard this DN as a group member.
				if(XSSLog.m_bBridelinUserTrace) XSSLog.log(23, "DirectoryServicePrincipalUtil.getPrincipalIDForGroupDN():117"," Retrieving attributes returned null for uniqueID attribute: " + l_groupUniqueAttrName + ", and using DN: " + p_groupDN + ".  Discarding this DN from group members.");
			}
		}
		// Null when the directory returned no entry or the entry lacks the unique attribute;
		// callers treat that as a DN to discard.
		return l_principalID;
	}

	/**
	* Static method to get the Group DN from the group principal
	* Note: This method uses some generic static methods to get
	* to the proper group principal (based off the group principal 
	* ID).
	*/
	public static String getGroupDNFromPrincipal(String p_groupPrincipalID) throws BridelinException
	{
		if(p_groupPrincipalID != null)
		{
			// Reverses getPrincipalIDForGroupDN for the 'dn' case: the prefix is stripped and the
			// HTTP-safe encoding undone, with no principal lookup. The DN comes back upper-cased,
			// as it was stored in the ID.
			if((DirectoryServicePrincipalUtil.isUniqueAttributeDN(Parameters.getLdapUniqueGroupValueAttributeName())) && (p_groupPrincipalID.indexOf(DirectoryServicePrincipalManagerHelper.getGroupPIDSegment()) >= 0))
			{
				// Assumes the prefix sits at the start; indexOf only checks that it occurs
				// somewhere.
				String l_return = p_groupPrincipalID.substring(DirectoryServicePrincipalManagerHelper.getGroupPIDSegment().length());
				return (ServletUtil.httpURISafe2String(l_return));
			}

			// Other unique attributes need the group principal itself, and only a
			// DirectoryServiceGroup carries a DN; any other group type yields null.
			Group l_group = PrincipalManager.findGroup(p_groupPrincipalID);

			if(l_group != null)
			{
				if(l_group instanceof DirectoryServiceGroup)
				{
					return ((DirectoryServiceGroup)l_group).getGroupDN();
				}
			}
		}
		return null;
	}

	/**Encodes the passed search string for LDAP search.
	* Backslashes and parentheses in the given LDAP search 
	* string are escaped using the back slash escape character.
	* 
	* returns the encoded LDAP search string
	*/
	public static String encodeLDAPSearchStr(String p_searchStr)
	{

		String l_encodedSearchStr = p_searchStr;
		if(XSSLog.m_bBridelinUserTrace)
		{
			StringBuffer logmesg = new StringBuffer(50);
			logmesg.append("search string to be encoded is:").append(p_searchStr);
			XSSLog.log(23, "DirectoryServicePrincipalUtil.encodeLDAPSearchStr():151", logmesg.toString());
		}
	   
		if(l_encodedSearchStr != null)
		{
			//each backslash is replaced with two backslashes
			l_encodedSearchStr = l_encodedSearchStr.replaceAll("\\\\", "\\\\\\\\");

			//each left parenthesis is replaced with a backslash and a left parenthesis
			l_encodedSearchStr = l_encodedSearchStr.replaceAll("\\(", "\\\\(");

			//each right parenthesis is replaced with a backslash and a right parenthesis
			l_encodedSearchStr = l_encodedSearchStr.replaceAll("\\)", "\\\\)");  
		}
		if(XSSLog.m_bBridelinUserTrace)
		{
			StringBuffer logmesg = new StringBuffer(50);
			logmesg.append("Encoded search string is:").append(l_encodedSearchStr);
			XSSLog.log(23, "DirectoryServicePrincipalUtil.encodeLDAPSearchStr():173", logmesg.toString());
		}
		return l_encodedSearchStr;
	}

	/**
	* This method simply determines if a string attribute name
	* has a binary value or not.  
	*/
	public static boolean isAttributeBinary(String p_attributeName)
	{
		// Names are lower-cased before comparing, so "objectGUID" and "OBJECTGUID" both match.
		return p_attributeName.toLowerCase().equals(DirectoryServicePrincipalUtil.OBJECT_GUID_ATTR_NAME);
	}

	/**
	* Determines if the attribute is an integer
	*/
	public static boolean isAttributeInteger(String p_attributeName)
	{
		return p_attributeName.toLowerCase().equals(DirectoryServicePrincipalUtil.UID_NUMBER_ATTR_NAME);
	}

	/**
	* This method simply determines if the attribute used on the group object  
	* is actually the LDAP's DN value.
	*/
	public static boolean isUniqueAttributeDN(String p_attribute)
	{
		// Throws NullPointerException on a null name; callers pass the configured parameter value.
		return p_attribute.toLowerCase().equals(DirectoryServicePrincipalUtil.DN);
	}

	//helper class providing the group principal ID prefix
	private static class DirectoryServicePrincipalManagerHelper extends DirectoryServicePrincipalManager
	{
		public static String getGroupPIDSegment()
		{
			return "XY_LDAP_GRP:";
		}
	}

	private static final String OBJECT_GUID_ATTR_NAME = "objectguid";
	private static final String UID_NUMBER_ATTR_NAME = "uidnumber";
	private static final String DN = "dn";
}
