package com.bridelin.webdav.properties;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.properties.Namespace;
import com.bridelin.common.properties.PropertyDefinitionImpl;
import com.bridelin.common.properties.PropertyID;
import com.bridelin.common.properties.sql.DaslSql;
import com.bridelin.webdav.WebdavResource;
import com.bridelin.webdav.api.BadRequestException;
import com.bridelin.webdav.dasl.DaslSqlConstructor;

import java.text.ParseException;

/**
 * The WebDAV X-Get-Content-Type (Bridelin extension) Property implementation
 *
 * @see com.bridelin.webdav.properties.WebdavPropertyImpl
 *
 */
public class XGetContentTypeProperty extends WebdavPropertyImpl
{
	static
	{
	    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/webdav/properties/XGetContentTypeProperty.java#7 $");
	}
	public static final PropertyDefinitionImpl X_GET_CONTENT_TYPE				= new XGetContentTypeDefinition();
	
	//***************************** Constructors *****************************
	
	/**
	 * Constructor of this property for the given WebdavResource
	 */
	public XGetContentTypeProperty (WebdavResource p_resource)
    {
		super (X_GET_CONTENT_TYPE, p_resource);
    } //XGetContentTypeProperty (entry)

    //************************ WebdavPropertyImpl methods **************************

	/**
	 * Gets the XGetContentType property value for this resource
	 *
	 * @return  The X-Get-Content-Type property value for this resource
	 */
	public String getValue ()
	{
		// The content type is read from the resource on every call. Writes fail through the
		// inherited internalSetPropertyValue.
		return m_resource.getContentType();
	} //getValue ()

	/**
	 * Internal XGetContentType property definition.
	 */
	private static class XGetContentTypeDefinition extends PropertyDefinitionImpl
	{
		/**
		 * Default constructor that creates A XGetContentTypeDefinition
		 */
	    public XGetContentTypeDefinition ()
	    {
			// Registers the property under the Bridelin namespace with the local name
			// "xgetcontenttype".
			super (new PropertyID(Namespace.findBridelinNamespace(), "xgetcontenttype"),
					1,
					true,
					false,
					true);
	    } //XGetContentTypeDefinition ()

	    /** String version of the where generator */
	    public Integer whereSql(DaslSql p_daslSql, DaslSqlConstructor p_sqlConstr, String p_value, int p_operator, boolean p_isCaseSensitive,
		    boolean p_isNot, Integer p_operatorId) throws InternalException,
			    BadRequestException, ParseException {
		// The value is matched as a string, and p_isCaseSensitive controls whether case is
		// significant.
		p_daslSql.webdavPropertyStringWhereSql(p_sqlConstr, p_value,
			p_operator, p_isCaseSensitive, 0,
			getPropertyID(), p_isNot);
		// The operator id is returned unchanged, so the caller's operator numbering is not
		// advanced.
		return p_operatorId;
	    } // whereSql

	    /**
	     * Sql only matches files for orderby
	     */
	    public Integer orderBySql(DaslSql p_daslSql, DaslSqlConstructor p_sqlConstr, boolean p_isCaseless, Integer p_operatorId)	throws ParseException,
																																					InternalException,
																																					BadRequestException
	    {
		    // Ordering is generated only for files, so other entries get no sort value from this
		    // property.
		    p_daslSql.webdavPropertyFileOnlyOrderBySql(p_sqlConstr, p_isCaseless, getPropertyID());
			return p_operatorId;
	    } // orderBySql
		
	} //class XGetContentTypeDefinition

} //class XGetContentTypeProperty
