package com.bridelin.util;

/**
 * An Enumeration of primitive int values, e.g. the keys of an IntHashMap.
 */
public interface IntEnumeration
{
	/**
	 * Check this before each nextElement, which throws past the end.
	 */
	public boolean hasMoreElements();

	/**
	 * @throws java.util.NoSuchElementException when no more elements exist
	 */
	public int nextElement();
}
