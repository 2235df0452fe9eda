package com.bridelin.security.api;

/**
 * A URL together with the properties of the resource it names.
 */
public interface URLMap
{
	public String getURL();

	/**
	 * All properties. getProperty finds one by namespace and name.
	 */
	public Property[] getProperties();

	/**
	 * @return the property with the given namespace and name, or null when there is none
	 */
	public Property getProperty(String p_namespaceName, String p_propertyName);
}
