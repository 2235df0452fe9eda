package com.bridelin.webdav.properties;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.properties.Namespace;
import com.bridelin.common.properties.PropertyDefinitionImpl;
import com.bridelin.common.properties.PropertyID;
import com.bridelin.webdav.WebdavResource;

/**
 * WebDAV name property.
 */
public class NameProperty extends WebdavPropertyImpl
{
	static { ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/webdav/properties/NameProperty.java#12 $"); }

	// Property definition instance
	public static final PropertyDefinitionImpl NAME = new NameDefinition();

	/** WebDAV name property always return empty */
	@Override
	public String getValue()
		{ return ""; }

	/** Constructor */
	protected NameProperty(WebdavResource p_res)
		{ super(NAME, p_res); }

	/**
	 * Definition object for webdav name property
	 */
	private static class NameDefinition extends PropertyDefinitionImpl
	{
		/** Constructor */
		public NameDefinition()
			{ super(new PropertyID(Namespace.findDavNamespace(), "name"), 0, true, false, false); }

	}
}
