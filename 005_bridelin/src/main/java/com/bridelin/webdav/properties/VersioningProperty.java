package com.bridelin.webdav.properties;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.CustomLog;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.properties.Namespace;
import com.bridelin.common.properties.PropertyDefinitionImpl;
import com.bridelin.common.properties.PropertyID;
import com.bridelin.common.properties.sql.DaslSql;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.properties.api.InvalidPropertyValueException;
import com.bridelin.storageServer.properties.api.PropertyException;
import com.bridelin.storageServer.properties.api.PropertyValueFormatException;
import com.bridelin.storageServer.properties.api.PropertyWriteException;
import com.bridelin.webdav.FileResource;
import com.bridelin.webdav.dasl.DaslSqlConstructor;

import java.text.ParseException;
import java.util.Set;

/**
 * The WebDAV Versioning (Bridelin extension) Property implementation
 *
 * @see com.bridelin.webdav.properties.BooleanProperty
 *
 */
public class VersioningProperty extends BooleanProperty
{
	static
	{
	    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/webdav/properties/VersioningProperty.java#27 $");
	}
	public static final PropertyDefinitionImpl VERSIONING = new VersioningDefinition();
	
	public static final boolean DEFAULT_VALUE = false;
	
	//***************************** Constructors *****************************
	
	/**
	 * Constructor of this property for the given FileResource
	 */
    public VersioningProperty (FileResource p_resource)
    {
		super (VERSIONING /*prop definition*/, p_resource);
    } //VersioningProperty (entry)

    //************************ WebdavPropertyImpl methods **************************

	/**
	 * Gets the versioning property value for this resource.
	 *
	 * @return  The versioning property value for this resource
	 */	
	public String getValue ()
	{
		// Versioning is reported as the string "1" or "0", matching what internalSetPropertyValue
		// accepts.
		return (((FileResource)m_resource).isVersioningEnabled()) ? "1" : "0";
	} //getValue ()

	/**
	 * Sets the value of this property. Uses FileResource methods to set the versioning property value.
	 *
	 * @param   p_value    	See @see com.bridelin.webdav.properties.WebdavPropertyImpl#setPropertyValue
	 * @param   p_valueLanguage    	See @see com.bridelin.webdav.properties.WebdavPropertyImpl#setPropertyValue
	 * @param   p_valueNamespaces    	See @see com.bridelin.webdav.properties.WebdavPropertyImpl#setPropertyValue
	 * @exception   PropertyException If there is a general error setting the property.
	 * @exception   PropertyWriteException If this property cannot be written.
	 * @exception   InvalidPropertyValueException If the new value is invalid.
	 * @exception   PropertyValueFormatException If the new value is invalid.
	 * @exception   StorageServerException If an unexpected error occurs.
	 */
	protected void internalSetPropertyValue(String p_value, String p_valueLanguage, Set<Namespace> p_valueNamespaces)
		throws InvalidPropertyValueException, PropertyException, StorageServerException,
	   	PropertyValueFormatException,PropertyWriteException
	{
		// Only the exact string "1" turns versioning on. Any other value, such as "true" or "0",
		// turns it off. A null value throws NullPointerException before the resource is touched.
		try 
		{
			((FileResource)m_resource).setFileVersioning(p_value.equals("1"));
		} catch (BridelinException l_e) 
		{
			// the original exception is swallowed and reported as a write failure
			CustomLog.swallowExceptionWithoutLogging("Historical reasons, should be once checked and corrected", l_e);
			// The caller sees only a generic write failure. The BridelinException's detail is not
			// passed on or logged.
			throw new PropertyWriteException(this, m_resource.getContext());
		}
	} //internalSetPropertyValue()

	/**
	 * Internal versioning property definition.
	 */
	private static class VersioningDefinition extends PropertyDefinitionImpl
	{
		/**
		 * Default constructor that creates a VersioningDefinition
		 */
	    public VersioningDefinition ()
	    {
			// Registers the property under the Bridelin namespace with the local name "versioning".
			super (new PropertyID(Namespace.findBridelinNamespace(), "versioning"),
					1,
					true,
					true,
					false);
	    } //VersioningDefinition ()

	    /**
	     * Version of orderBySQL that only supports orderbys on this property for files.
	     */
	    public Integer orderBySql(DaslSql p_daslSql, DaslSqlConstructor p_sqlConstr, boolean p_isCaseless, Integer p_operatorId)	throws ParseException,
																																					InternalException
																																		{
		// Ordering on this property is generated only for files, as this definition's comment
		// states.
		p_daslSql.webdavPropertyFileOnlyOrderBySql(p_sqlConstr, p_isCaseless, getPropertyID());
		// The operator id is returned unchanged, because this property adds no operator state of
		// its own.
		return p_operatorId;
	    } // orderBySql
		    
		   /**
		    * Boolean version of the where generator
		    */
		   public Integer whereSql(DaslSql p_daslSql, DaslSqlConstructor p_sqlConstr, String p_value, int p_operator, boolean p_isCaseSensitive,
			   boolean p_isNot, Integer p_operatorId) throws ParseException,
			   									InternalException
			   {
		   	 	// The value is matched as a boolean, so the where clause compares it using the
		   	 	// same "1"/"0" form that getValue produces.
		   	 	p_daslSql.webdavPropertyBooleanWhereSql(	p_sqlConstr, p_value, p_operator, p_isCaseSensitive,
		   	 											1, getPropertyID(), p_isNot);	
					return p_operatorId;
			   }
		   

	} //class VersioningDefinition

} //class VersioningProperty
