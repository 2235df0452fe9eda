package com.bridelin.storageServer.properties.api;

/**
 * A property holding one short string. Marker type with no accessors of its own; callers read and
 * write its value through the inherited Property members.
 */
public interface ShortStringProperty extends Property
{
    // no methods of its own
}
