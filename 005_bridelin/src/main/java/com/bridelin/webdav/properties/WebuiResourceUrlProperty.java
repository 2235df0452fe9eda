package com.bridelin.webdav.properties;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.properties.Namespace;
import com.bridelin.common.properties.PropertyDefinitionImpl;
import com.bridelin.common.properties.PropertyID;
import com.bridelin.webdav.WebdavResource;

/**
 * The WebDAV WebUI Resource URL (Bridelin extension) Property implementation
 *
 * @see com.bridelin.webdav.properties.WebdavPropertyImpl
 *
 */
public class WebuiResourceUrlProperty extends WebdavPropertyImpl
{
	static
	{
	    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/webdav/properties/WebuiResourceUrlProperty.java#18 $");
	}
	/**
	 * A single shared definition is used by every instance of this property.
	 */
	public static final PropertyDefinitionImpl WEBUI_RESOURCE_URL				= new WebuiResourceUrlDefinition();
	
	//***************************** Constructors *****************************
	
	/**
	 * Constructor of this property for the given WebdavResource
	 */
    public WebuiResourceUrlProperty (WebdavResource p_resource)
    {
		super (WEBUI_RESOURCE_URL, p_resource);
    } //WebuiResourceUrlProperty (entry)

    //************************ WebdavPropertyImpl methods **************************


	/**
	 * Gets the WebUI ResourceURL property value for this resource
	 *
	 * @return  The WebUI ResourceURL property value for this resource
	 */
	public String getValue ()
	{
		// The value comes straight from the resource. Setting it always fails, because
		// internalSetPropertyValue is not overridden.
		return m_resource.getWebuiResourceUrl();
	} //getValue ()

	/**
	 * Internal WebUI ResourceURL property definition.
	 */
	private static class WebuiResourceUrlDefinition extends PropertyDefinitionImpl
	{
		/**
		 * Default constructor that creates a WebuiResourceUrlDefinition
		 */
	    public WebuiResourceUrlDefinition ()
	    {

			// Registers the property under the Bridelin namespace with the local name
			// "webuiresourceurl".
			super (new PropertyID(Namespace.findBridelinNamespace(), "webuiresourceurl"),
					0,
					true,
					false,
					false);
	    } //WebuiResourceUrlDefinition ()

	} //class WebuiResourceUrlDefinition

} //class WebuiResourceUrlProperty
