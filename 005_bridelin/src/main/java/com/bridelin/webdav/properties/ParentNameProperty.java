package com.bridelin.webdav.properties;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.properties.Namespace;
import com.bridelin.common.properties.PropertyDefinitionImpl;
import com.bridelin.common.properties.PropertyID;
import com.bridelin.webdav.WebdavResource;

/**
 * WebDAV parentname property.
 */
public class ParentNameProperty extends WebdavPropertyImpl
{
	static { ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/webdav/properties/ParentNameProperty.java#12 $"); }

	// Property definition instance
	public static final PropertyDefinitionImpl PARENT_NAME = new ParentNameDefinition();

	/** WebDAV parent property always return empty */
	@Override
	public String getValue()
		{ return ""; }

	/** Constructor */
	protected ParentNameProperty(WebdavResource p_res)
		{ super(PARENT_NAME, p_res); }

	/**
	 * Definition object
	 */
	private static class ParentNameDefinition extends PropertyDefinitionImpl
	{
		/** Constructor */
		public ParentNameDefinition()
			{ super(new PropertyID(Namespace.findDavNamespace(), "parentname"), 0, true, false, false); }

	}
}
