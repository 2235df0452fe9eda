package com.bridelin.util;

import com.bridelin.common.api.ClassVersionCache;

import java.util.ConcurrentModificationException;
import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * This class is very similar to <code>Hashtable</code>, but it operates on
 * <code>int</code>s as the key.
 */

public class IntHashMap<T>
{
	/**
	 * 
	 * @param p_initialCapacity initial size of this hash table
	 * @param p_loadFactor fill ratio at which the table is rehashed
	 */
	public IntHashMap(int p_initialCapacity, float p_loadFactor)
	{
		if ( p_initialCapacity < 0 )
			throw new IllegalArgumentException( "Illegal Initial Capacity: "+ p_initialCapacity );

		// The NaN check is needed because NaN fails every comparison and would otherwise pass the
		// test above.
		if ( (p_loadFactor <= 0) || Float.isNaN( p_loadFactor ) )
			throw new IllegalArgumentException( "Illegal Load factor: "+ p_loadFactor );

		// A capacity of 0 becomes 1 so the modulo on the table length never divides by zero.
		if ( p_initialCapacity == 0 )
			p_initialCapacity = 1;

		m_loadFactor = p_loadFactor;

		m_table = new IntHashMap.Entry[p_initialCapacity];

		// For the default 11 slots at 0.75 the threshold is 8; the table grows when a ninth new
		// key is added.
		m_threshold = (int) (p_initialCapacity * p_loadFactor);
	}

	/**
	 * 
	 * @param p_initialCapacity initial size of this hash table
	 */
	public IntHashMap(int p_initialCapacity)
	{
		this( p_initialCapacity, 0.75f );
	}

	public IntHashMap()
	{
		this( 11, 0.75f );
	}

	/**
	 * 
	 * @return number of elements in this <code>Hashtable</code>
	 */
	public int size()
	{
		return m_count;
	}

	/**
	 * 
	 * @return <code>true</code> if this <code>Hashtable</code> contains
	 *         no elements
	 */
	public boolean isEmpty()
	{
		return m_count == 0;
	}

	/**
	 * 
	 * @param p_value value to search for
	 * @return <code>true</code> if some key maps to this value
	 */
	public boolean containsValue(T p_value)
	{
		IntHashMap<T>.Entry[] l_tab = m_table;

		if ( p_value == null )
		{
			for ( int i = l_tab.length; i-- > 0; )
			{
				for ( Entry e = l_tab[i]; e != null; e = e.m_next )
					if ( e.m_value == null )

						return true;
			}
		}
		else
		{
			for ( int i = l_tab.length; i-- > 0; )
			{
				for ( Entry e = l_tab[i]; e != null; e = e.m_next )
					if ( p_value.equals( e.m_value ) )
						return true;
			}
		}

		return false;
	}

	/**
	 * 
	 * @param p_key key to search for
	 * @return <code>true</code> if the key is in the hash table
	 */
	public boolean containsKey(int p_key)
	{
		IntHashMap<T>.Entry[] l_tab = m_table;
		// Masking the sign bit keeps the bucket index non-negative for negative keys; -1 becomes
		// 2147483647 before the modulo.
		int l_index = (p_key & 0x7FFFFFFF) % l_tab.length;

		for ( Entry e = l_tab[l_index]; e != null; e = e.m_next )
		{
			if ( e.m_key == p_key )
				return true;
		}

		return false;
	}

	/**
	 * 
	 * @param p_key key to look up
	 * @return the value to which the key is mapped in this hashtable, or <code>null</code>
	 */
	public T get(int p_key)
	{
		IntHashMap<T>.Entry[] l_tab = m_table;
		int l_index = (p_key & 0x7FFFFFFF) % l_tab.length;

		for ( Entry e = l_tab[l_index]; e != null; e = e.m_next )
		{
			if ( p_key == e.m_key )
				return e.m_value;
		}

		return null;
	}

	/**
	 * 
	 * @param p_key key
	 * @param p_value value
	 * @return the previous value of the specified key in this hashtable
	 */
	public T put(int p_key, T p_value)
	{
		// Replace the value if the key is already in the hashtable.
		IntHashMap<T>.Entry[] l_tab = m_table;
		int l_index = 0;
		l_index = (p_key & 0x7FFFFFFF) % l_tab.length;

		for ( Entry e = l_tab[l_index]; e != null; e = e.m_next )
		{
			if ( p_key == e.m_key )
			{
				T l_old = e.m_value;
				e.m_value = p_value;
				return l_old;
			}
		}

		m_modCount++;
		// The check runs before the new entry is added, so the count may reach the threshold and
		// the next new key triggers the growth.
		if ( m_count >= m_threshold )
		{
			// Rehash the table if the threshold is exceeded
			rehash();

			l_tab = m_table;
			l_index = (p_key & 0x7FFFFFFF) % l_tab.length;
		}

		// Create a new entry
		Entry e = new Entry( p_key, p_value, l_tab[l_index] );
		// New entries go to the head of their bucket's chain.
		l_tab[l_index] = e;
		m_count++;
		return null;
	}

	/**
	 * 
	 * @param p_key key to remove
	 * @return the value to which the key was mapped in this hashtable, or <code>null</code>
	 */
	public T remove(int p_key)
	{
		IntHashMap<T>.Entry[] l_tab = m_table;
		int l_index = (p_key & 0x7FFFFFFF) % l_tab.length;
		Entry e = l_tab[l_index];
		Entry l_prev = null;

		for ( ; e != null; e = e.m_next )
		{
			if ( p_key == e.m_key )
			{
				m_modCount++;

				if ( l_prev != null )
					l_prev.m_next = e.m_next;
				else
					l_tab[l_index] = e.m_next;

				m_count--;
				T l_oldValue = e.m_value;
				// The value is cleared so a removed entry no longer holds a reference to it.
				e.m_value = null;

				return l_oldValue;
			}

			l_prev = e;
		}

		return null;
	}

	public void clear()
	{
		IntHashMap<T>.Entry tab[] = m_table;
		m_modCount++;

		for ( int index = tab.length; --index >= 0; )
			tab[index] = null;

		m_count = 0;
	}

	/**
	 * 
	 * @return an enumeration of the values in the hash table
	 */
	public Enumeration<T> elements()
	{
		return new HashValueEnumeration();
	}

	/**
	 * 
	 * @return an enumeration of the keys in the hash table
	 */
	public IntEnumeration keys()
	{
		return new HashKeyEnumeration();
	}

	// Private helpers

	private int m_modCount = 0;

	private void rehash()
	{
		int l_oldCapacity = m_table.length;
		Entry[] l_oldMap = m_table;

		// Capacity grows as 2n+1, for example 11, 23, 47, keeping the size odd for the modulo
		// spread.
		int l_newCapacity = (l_oldCapacity * 2) + 1;
		Entry[] l_newMap = new IntHashMap.Entry[l_newCapacity];

		m_modCount++;
		m_threshold = (int) (l_newCapacity * m_loadFactor);
		m_table = l_newMap;

		for ( int i = l_oldCapacity; i-- > 0; )
		{
			for ( Entry l_old = l_oldMap[i]; l_old != null; )
			{
				Entry e = l_old;
				l_old = l_old.m_next;

				// Every key is rehashed against the new capacity, since its bucket usually
				// changes.
				int l_index = (e.m_key & 0x7FFFFFFF) % l_newCapacity;
				e.m_next = l_newMap[l_index];
				l_newMap[l_index] = e;
			}
		}
	}

	private class HashValueEnumeration implements Enumeration<T>
	{
		HashValueEnumeration()
		{
			this.table = m_table;
			this.index = table.length;
		}

		public boolean hasMoreElements()
		{
			// Reads the live count, so clearing the map ends the walk even though the enumeration
			// keeps the old table.
			if ( m_count == 0 )
				return false;

			Entry e = entry;
			int i = index;
			Entry[] t = table;

			while ( (e == null) && (i > 0) )
			{
				e = t[--i];
			}

			entry = e;
			index = i;

			return e != null;
		}

		public T nextElement()
		{
			// Any put of a new key, remove, clear or rehash after the enumeration was created
			// makes the next call fail; hasMoreElements does not check this.
			if ( m_modCount != expectedModCount )
				throw new ConcurrentModificationException();

			if ( m_count == 0 )
				throw new NoSuchElementException();

			Entry et = entry;
			int i = index;
			Entry[] t = table;

			// Buckets are visited from the last index down to 0 and each chain from head to tail.
			while ( (et == null) && (i > 0) )
			{
				et = t[--i];
			}

			entry = et;
			index = i;

			if ( et != null )
			{
				Entry e = entry;
				entry = e.m_next;
				return e.m_value;
			}
			else
				throw new NoSuchElementException();
		}

		IntHashMap<T>.Entry[] table;
		int index;
		Entry entry = null;

		private int expectedModCount = IntHashMap.this.m_modCount;
	}

	private class HashKeyEnumeration implements IntEnumeration
	{
		HashKeyEnumeration()
		{
			this.table = m_table;
			this.index = table.length;
		}

		public boolean hasMoreElements()
		{
			if ( m_count == 0 )
				return false;

			Entry e = entry;
			int i = index;
			Entry[] t = table;

			while ( (e == null) && (i > 0) )
			{
				e = t[--i];
			}

			entry = e;
			index = i;

			return e != null;
		}

		public int nextElement()
		{
			if ( m_modCount != expectedModCount )
				throw new ConcurrentModificationException();

			if ( m_count == 0 )
				throw new NoSuchElementException();

			Entry et = entry;
			int i = index;
			Entry[] t = table;

			while ( (et == null) && (i > 0) )
			{
				et = t[--i];
			}

			entry = et;
			index = i;

			if ( et != null )
			{
				Entry e = entry;
				entry = e.m_next;
				return e.m_key;
			}
			else
				throw new NoSuchElementException();
		}

		IntHashMap<T>.Entry table[];
		int index;
		Entry entry = null;

		private int expectedModCount = IntHashMap.this.m_modCount;
	}

	private class Entry implements Cloneable
	{
		Entry(int p_key, T p_value, Entry p_next)
		{
			this.m_key = p_key;
			this.m_value = p_value;
			this.m_next = p_next;
		}

		protected Object clone()
		{
			return new Entry( m_key, m_value, (m_next == null ? null : (Entry) m_next.clone()) );
		}

		public int getKey()
		{
			return m_key;
		}

		public T getValue()
		{
			return m_value;
		}

		public boolean equals(Object p_o)
		{
			// Equality uses the key and the value; hashCode returns the key alone, consistent with
			// that.
			if ( !(p_o instanceof IntHashMap.Entry) )
				return false;
			Entry l_e = (Entry) p_o;

			return (m_key == l_e.getKey())
					&& (m_value == null ? l_e.getValue() == null : m_value.equals( l_e.getValue() ));
		}

		public int hashCode()
		{
			return m_key;
		}

		public String toString()
		{
			return m_key + "=" + m_value;
		}

		int m_key;
		T m_value;
		IntHashMap<T>.Entry m_next;
	}

	static
	{
		ClassVersionCache.addClass( "$Id: //BRIDELIN/EDM/releases/7.2.134/wfs/src/com/bridelin/util/IntHashMap.java#1 $" );
	}

	private float m_loadFactor;
	private int m_count;
	private int m_threshold;
	private IntHashMap<T>.Entry[] m_table;
}
