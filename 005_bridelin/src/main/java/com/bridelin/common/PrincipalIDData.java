package com.bridelin.common;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.ManagerCache;

/**
 * This class is not part of the public com.bridelin.common.api package. It is for internal use only because it is <b>unstable</b>. Use the
 * {@link com.bridelin.security.api.Principal} interface instead.
 * 
 * <br />
 * <br />
 * 
 * PrincipalIDData is a utility class that contains the fields that identify a principal.  It has a concept
 * of the PrincipalImplID, which refers to the Manager that stores the entry.
 */
public class PrincipalIDData{

	static{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/PrincipalIDData.java#5 $");
	}
	
	/** get the PrincipalID field **/
	public  String getPrincipalID()
	{
		return m_principalID;
	}

	/** get the PrincipalImplID field **/
	public int getPrincipalImplID()
	{
		return m_principalImplID;
	}

	/** get the name of the PrincipalImpl class that issued this ID **/
	public String getPrincipalImplName() throws InternalException
	{
		// Looks the class name up by the impl id on every call; nothing is cached here.
		return ManagerCache.getPrincipalImplClassName(m_principalImplID);
	}
// PROTECTED PACKAGE INTERNAL
	protected PrincipalIDData(String p_principalID,int p_principalImplID)
	{
		m_principalID=p_principalID;
		m_principalImplID=p_principalImplID;
	}

	private String m_principalID;
	/**
	 * -1 means no PrincipalImpl; the constructor always overwrites it.
	 */
	private int m_principalImplID=-1;		//ID which refers to the associated PrincipalImpl class
}
