package com.bridelin.installer.util;

import com.bridelin.common.InputStreamUTF8Reader;
import com.bridelin.common.api.ClassVersionCache;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;

/**
* A wrapper class around a BufferedReader to handle all null cases and detect end of stream
*/
public class SafeBufferedReader
{
	/**
	* the BufferedReader this wraps
	*/
	private BufferedReader m_in;

	/**
	* Wraps a BufferedReader
	*/
	public SafeBufferedReader( BufferedReader p_in )
	{
		m_in = p_in;
	}

	/**
	* Gets a new reader in UTF-8 format from an InputStream
	*/
	public SafeBufferedReader( InputStream l_is )
	{
		// Input from the stream is always decoded as UTF-8, whatever the platform default is.
		m_in = new BufferedReader(new InputStreamUTF8Reader( l_is ) );
	}

	/**
	* Read a line and sets a flag if the end of the stream was reached
	*/
	public String readLine() throws IOException
	{
		// get the next line from the stream
		String l_line = m_in.readLine();

		// set a flag if we've reached the end of the stream
		if ( l_line == null )
		{
			// Once set, the flag is never cleared, so isClosed stays true for good after the first
			// end of stream.
			m_closed = true;
		}

		// if the line is null, then return an empty string instead
		return ( l_line == null ) ? "" : l_line;

	}// readLine

	/**
	* Whether the stream is closed yet
	*/
	public boolean isClosed()
	{
		// This becomes true only after a readLine call has hit end of stream, not ahead of time.
		return m_closed;
	}

	/**
	* has the end of the stream been reached?
	*/
	private boolean m_closed = false;

	static {
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/installer/util/SafeBufferedReader.java#18 $");
	}

}
