/*
 * Defines four fixed boolean property descriptors that share one namespace, each with a name and a
 * default given as text, and answers whether a name and namespace pair matches one of them. The
 * Property overload reads the namespace and name from the property and hands them to the string
 * overload. That overload compares against each descriptor's own getters, so a new descriptor also
 * needs its own clause there.
 */
package com.bridelin.storageServer.properties.api;

import com.bridelin.common.api.ClassVersionCache;

public class PropertyInfos
	{

	/**
	 * Private so the class is never instantiated; it offers only static members.
	 */
	private PropertyInfos()
		{
		}

	/**
		Is this property is a special Bridelin property?
		@param p_property Property.
		@return true for a known Bridelin property, otherwise false.
	*/
	public static boolean isAPIProperty(Property p_property)
		{
		String l_propNamespace = p_property.getNamespaceName();
		String l_propName = p_property.getName();
		return(isAPIProperty(l_propName, l_propNamespace));
		}

	/**
		Is this property is a special Bridelin property?
		@param p_propName property name
		@param p_propNamespace property namespace name
		@return true for a known Bridelin property, otherwise false.
	*/
	public static boolean isAPIProperty(String p_propName, String p_propNamespace)
		{
		// Both namespace and name must match the same descriptor. The namespace is compared first
		// with equals, so a null namespace throws NullPointerException instead of returning false.
		return (p_propNamespace.equals(DEFAULT_ACCESS_LOGGING.getPropertyNamespaceName())
			&& p_propName.equals(DEFAULT_ACCESS_LOGGING.getPropertyName())) 

			|| (p_propNamespace.equals(DEFAULT_ACCESS_LOGGING_WRITEABLE.getPropertyNamespaceName())
			&& p_propName.equals(DEFAULT_ACCESS_LOGGING_WRITEABLE.getPropertyName())) 

			|| (p_propNamespace.equals(DEFAULT_VERSIONING.getPropertyNamespaceName())
			&& p_propName.equals(DEFAULT_VERSIONING.getPropertyName()))

			|| (p_propNamespace.equals(DEFAULT_VERSIONING_WRITEABLE.getPropertyNamespaceName())
			&& p_propName.equals(DEFAULT_VERSIONING_WRITEABLE.getPropertyName()));
		}

	/**
	 * Keeps the default as the raw string, such as "false", and does not parse it.
	 */
	private static class ApiPropertyInfo implements PropertyInfo
		{
		private String m_propertyName;
		private String m_propertyNamespaceName;
		private String m_defaultValue;

		public ApiPropertyInfo(String p_propertyNamespaceName, String p_propertyName, String p_defaultValue)
			{
			m_propertyName = p_propertyName;
			m_propertyNamespaceName = p_propertyNamespaceName;
			m_defaultValue = p_defaultValue;
			}

		public String getPropertyName()
			{
			return(m_propertyName);
			}
			
		public String getPropertyNamespaceName()
			{
			return(m_propertyNamespaceName);
			}
		
		public String getDefaultValue()
			{
			return(m_defaultValue);
			}
		}

	/**
	 * Adds no behaviour of its own; it only lets the shared holder be typed as a
	 * BooleanPropertyInfo.
	 */
	private static class ApiBooleanPropertyInfo extends ApiPropertyInfo implements BooleanPropertyInfo
		{
		public ApiBooleanPropertyInfo(String p_propertyNamespaceName, String p_propertyName, String p_defaultValue)
			{
			super(p_propertyNamespaceName, p_propertyName, p_defaultValue);
			}
		}

	public static final BooleanPropertyInfo DEFAULT_ACCESS_LOGGING =
		new ApiBooleanPropertyInfo("http://www.bridelin.com/namespaces/StorageServer", "default-access-logging", "false");

	/**
	 * Each writeable flag defaults to "true", while its base setting defaults to "false".
	 */
	public static final BooleanPropertyInfo DEFAULT_ACCESS_LOGGING_WRITEABLE =
		new ApiBooleanPropertyInfo("http://www.bridelin.com/namespaces/StorageServer", "default-access-logging-writeable", "true");

	public static final BooleanPropertyInfo DEFAULT_VERSIONING =
		new ApiBooleanPropertyInfo("http://www.bridelin.com/namespaces/StorageServer", "default-versioning", "false");

	public static final BooleanPropertyInfo DEFAULT_VERSIONING_WRITEABLE =
		new ApiBooleanPropertyInfo("http://www.bridelin.com/namespaces/StorageServer", "default-versioning-writeable", "true");

static 
  {
  // Registers this class's identifier string with ClassVersionCache when the class loads.
  ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/releases/7.2.134/wfs/src/com/bridelin/storageServer/properties/api/PropertyInfos.java#1 $");
  }
	}
