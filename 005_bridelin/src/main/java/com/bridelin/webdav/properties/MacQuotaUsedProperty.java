/*
 * Reports a collection's used size as a count of 512-byte blocks under the DAV quotaused name. The
 * size is read from the collection each time the value is requested, so nothing is cached here.
 */
package com.bridelin.webdav.properties;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.properties.Namespace;
import com.bridelin.common.properties.PropertyDefinitionImpl;
import com.bridelin.common.properties.PropertyID;
import com.bridelin.webdav.Collection;

public class MacQuotaUsedProperty extends WebdavPropertyImpl
{
	static { ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/webdav/properties/MacQuotaUsedProperty.java#20 $"); }

	public static final PropertyDefinitionImpl MAC_QUOTA_USED = new MacQuotaUsedDefinition();

	/** Contructor */
	public MacQuotaUsedProperty(Collection p_collection)
		{ super(MAC_QUOTA_USED, p_collection); }

	/**
	 * Get the property's value as a string.
	 */
	public String getValue()
	{
		// used size in 512-byte blocks, rounded up
		long quotaUsedInBytes = ((Collection)m_resource).getSize();
		long quotaUsedForMac = quotaUsedInBytes / 512;
		// A partial block counts as a whole one. For example, 1000 bytes gives 1000/512 = 1, plus
		// one for the 488-byte remainder, so 2. Exactly 1024 bytes gives 2 with no increment, and
		// 0 bytes gives 0.
		if ((quotaUsedInBytes % 512) != 0)
			quotaUsedForMac++;

		return (int)quotaUsedForMac + "";
	}

	private static class MacQuotaUsedDefinition extends PropertyDefinitionImpl
	{
		/** constructor */
		public MacQuotaUsedDefinition()
			{ super(new PropertyID(Namespace.findDavNamespace(), "quotaused"), 1, true, false, false); }

	}
}
