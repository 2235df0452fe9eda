package com.bridelin.storageServer.properties.api;

/**
 * Describes a well-known property holding a boolean; its default is "true" or "false".
 */
public interface BooleanPropertyInfo extends PropertyInfo
{
	// no methods of its own
}
