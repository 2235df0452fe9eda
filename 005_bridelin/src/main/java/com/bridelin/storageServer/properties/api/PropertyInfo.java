package com.bridelin.storageServer.properties.api;

/**
 * Describes a well-known property: its namespace, its name and its default value in string form.
 */
public interface PropertyInfo
{
	/**
	 * Namespace and name together identify the well-known property.
	 */
	public String getPropertyNamespaceName();

	public String getPropertyName();

	/** The default value in string form. */
	public String getDefaultValue();
}
