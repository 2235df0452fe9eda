package com.bridelin.storageServer;

import com.bridelin.common.api.ClassVersionCache;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Wraps a stream and keeps a running total of the bytes read through it, available from
 * getCounterValue().
 */
public class CountingFilterInputStream extends FilterInputStream
	{
	/**
	*
	* version string
	*/
	static { ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/CountingFilterInputStream.java#17 $"); }
	/**
	*
	*  Constructor
	*/
	public CountingFilterInputStream(InputStream p_in)
		{
		super(p_in);
		}

	/**
	*
	* Returns value if success else throws IOException
	*/
	public int read() throws IOException
		{
		int l_return = in.read();
		if (l_return != -1)
			{
			m_counter++;
			}
		return l_return;
		}

	/**
	*
	* Reads b.length bytes from this input stream
	* and stores them in the byte array b.
	*
	* Returns the number of bytes to be read if success
	* else throws IOException.
	*/	
	public int read(byte[] b) throws IOException
		{
		int l_return = in.read(b);
		// Only positive results are added, so the -1 returned at end of stream and a 0-byte read
		// leave the total unchanged.
		if (l_return > 0)
			{
			m_counter+= l_return;
			}
		return l_return;
		}

	/**
	*
	* Reads up to len bytes of data from the input stream into an array of bytes.
	*
	* Returns num of bytes read else throws IOException.
	*/
	public int read(byte[] b, int off, int len) throws IOException
		{
		int l_return = in.read(b, off, len);
		if (l_return > 0)
			{
			m_counter+=l_return;
			}
		return l_return;
		}

	/**
	*
	* Returns bytes read.
	*/
	public int getCounterValue()
		{
		return m_counter;
		}

	/**
	 * This is an int, so the total wraps negative after 2^31-1 bytes.
	 */
	int m_counter = 0;
	}
