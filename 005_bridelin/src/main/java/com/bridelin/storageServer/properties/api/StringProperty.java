package com.bridelin.storageServer.properties.api;

/**
 * Marker type with no accessors of its own; callers read and write its value through the inherited
 * Property members.
 */
public interface StringProperty extends Property
{
   // no methods of its own
}
