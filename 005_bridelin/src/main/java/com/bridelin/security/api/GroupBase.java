/*
 * Builds the property list a group returns for a principal property search, with subclasses
 * supplying the members. A property is added only when the request's selection is absent or names
 * it. The member-set value is each member's URL wrapped in an href element, one per line, and the
 * alternate URI set and group membership are always empty.
 */
package com.bridelin.security.api;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.Xml;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.properties.PropertyID;
import com.bridelin.security.PropertyImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Vector;

/**
*GroupBase implements {@link Group}
*
*/

public abstract class GroupBase
	extends PrincipalBase
	implements Group
{
	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/releases/7.2.134/wfs/src/com/bridelin/security/api/GroupBase.java#1 $");
	}


	public abstract Principal[] getMembers()
		throws BridelinException;

	/**
	 * {@inheritDoc}
	 */
	public Property[] getProperties(BridelinServletContext p_context)
		throws BridelinException
	{
		Collection<Property> l_props = new ArrayList<Property>();

		// A missing selection means that every property is returned.
		List<PropertyID> l_selectedProps = (Vector)p_context.getProperties().get("principal-property-search");

		setPrincipalProp(PrincipalManagerBase.m_displayNamePropID, getDisplayName(), l_props, l_selectedProps);

		// Marks a group as both a principal and a collection.
		String l_resType = "<D:principal/><D:collection/>";
		setPrincipalProp(PrincipalManagerBase.m_resourceTypePropID, l_resType, l_props, l_selectedProps);
		setPrincipalProp(PrincipalManagerBase.m_principalPropID, Xml.DavElement( "href", getPrincipalURL(p_context)), l_props, l_selectedProps);
		setPrincipalProp(PrincipalManagerBase.m_userPropID, getID(), l_props, l_selectedProps);
		setPrincipalProp(PrincipalManagerBase.m_alternateURIsetPropID, "", l_props, l_selectedProps);

		// if they didn't specifically ask for member-set - or if they didn't ask for
		// any at all - then do the default behavior
		if ( (l_selectedProps == null) || (l_selectedProps.contains(PrincipalManagerBase.m_groupMemberSetID)) )
		{
			Principal []l_members = getMembers();
			String l_children = "";
			// A null member array yields an empty member-set value instead of failing.
			for (int i=0; l_members != null && i<l_members.length; i++)
			{
				l_children += Xml.DavElement( "href", l_members[i].getPrincipalURL(p_context)) +"\n";
			}
			l_props.add(new PropertyImpl(PrincipalManagerBase.m_groupMemberSetID, l_children));
		}

		setPrincipalProp(PrincipalManagerBase.m_groupMembershipID, "", l_props, l_selectedProps);
		return l_props.toArray(new Property[0]);
	}

	protected void setPrincipalProp(PropertyID p_propID, String p_value,
									Collection<Property> p_props,
									List<PropertyID> p_selectedProps)
	{
		// Properties are appended in the order of the calls, so the output order is fixed.
		if ( (p_selectedProps == null) || (p_selectedProps.contains(p_propID)) )
		{
			p_props.add(new PropertyImpl(p_propID, p_value));
		}
	}
}
