/*
 * Reports a request that names an unsupported property ID and keeps that ID so callers can read it
 * back with getUnsupportedProperty.
 */
package com.bridelin.common.properties;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.InvalidRequestException;

public class UnsupportedPropertyException extends InvalidRequestException
{
	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/properties/UnsupportedPropertyException.java#11 $");
	}
	
	private PropertyID m_qName;

	public UnsupportedPropertyException( PropertyID p_qName, Context p_context )
	{
		// The ID enters the message through string concatenation, so a null ID appears as null.
		super("Property ID "  + p_qName + " not supported", p_context);
		m_qName = p_qName;
	}
	
	public PropertyID getUnsupportedProperty()
	{
		return m_qName;
	}
}
