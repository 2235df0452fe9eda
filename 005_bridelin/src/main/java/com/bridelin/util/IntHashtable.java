package com.bridelin.util;

import com.bridelin.common.api.ClassVersionCache;

/**
 * This class is synchronized wrapper around IntHashMap
 * 
 */
public class IntHashtable<T> extends IntHashMap<T>
{
	public IntHashtable(int p_initialCapacity, float p_loadFactor)
	{
		super( p_initialCapacity, p_loadFactor );
	}

	public IntHashtable(int p_initialCapacity)
	{
		super( p_initialCapacity );
	}

	/**
	 * Constructs new IntHashtable with default intial capacity and load factor.
	 */
	public IntHashtable()
	{
		super();
	}

	/**
	 * @see IntHashMap#containsValue
	 */
	public boolean containsValue(T p_value)
	{
		// Each call locks only for its own duration; enumerations from elements() and keys() are
		// not locked and a concurrent change makes them throw.
		synchronized ( this )
		{
			return super.containsValue( p_value );
		}
	}

	/**
	 * @see IntHashMap#containsKey
	 */
	public boolean containsKey(int p_key)
	{
		synchronized ( this )
		{
			return super.containsKey( p_key );
		}
	}

	/**
	 * @see IntHashMap#get
	 */
	public T get(int p_key)
	{
		synchronized ( this )
		{
			return super.get( p_key );
		}
	}

	/**
	 * @see IntHashMap#put
	 */
	public T put(int p_key, T p_value)
	{
		// Locking on this instance lets callers group several calls under one synchronized block
		// on the same table.
		synchronized ( this )
		{
			return super.put( p_key, p_value );
		}
	}

	/**
	 * @see IntHashMap#remove
	 */
	public T remove(int p_key)
	{
		synchronized ( this )
		{
			return super.remove( p_key );
		}
	}

	/**
	 * @see IntHashMap#clear
	 */
	public void clear()
	{
		synchronized ( this )
		{
			super.clear();
		}
	}

	static
	{
		ClassVersionCache.addClass( "$Id: //BRIDELIN/EDM/releases/7.2.134/wfs/src/com/bridelin/util/IntHashtable.java#1 $" );
	}
}
