package com.bridelin.installer.util;

import com.bridelin.common.api.ClassVersionCache;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;

/**
*	A Question object contains the message to display as well as annotations about the valid answers
*/
public class Question
{
	/**
	* an optional default answer
	*/
	private String m_default;

	/**
	* is this question asking for a password?
	*/
	private boolean m_isPassword = false;

	/**
	* the message to print out describing this question
	*/
	private String m_msg;
	/**
	 * All questions share one static reader, which reads System.in unless setReader replaces it.
	 */
	private static SafeBufferedReader m_reader = new SafeBufferedReader( System.in );

	/**
	* Set the message reader
	*/
	public static void setReader( SafeBufferedReader p_reader )
	{
		m_reader = p_reader;
	}// setReader

	/**
	* Construct with no arguments
	*/
	public Question( String p_msg )
	{
		// The message is translated once, when the question is built, so it cannot change per ask.
		m_msg = InstallerUtil.getTranslatedString( p_msg );
	}

	/**
	* Construct with one argument
	*/
	public Question( String p_msg, String p_arg )
	{
		m_msg = InstallerUtil.getTranslatedString( p_msg, p_arg );
	}

	/**
	* Construct with an array of arguments
	*/
	public Question( String p_msg, String[] p_arg )
	{
		m_msg = InstallerUtil.getTranslatedString( p_msg, p_arg );
	}

	/**
	* Set the default response
	*/
	public void setDefault( String p_default )
	{
		m_default = p_default;
	}

	/**
	* Get the default response
	*/
	public String getDefault()
	{
		return ( m_default == null ) ? "" : m_default;
	}

	/**
	* choose among two default answers (can handle nulls)
	*/
	public void chooseDefault( String p_default1, String p_default2 )
	{
		// The first non-null value wins; if both are null the default becomes null, which
		// getDefault shows as "".
		m_default = ( p_default1 == null ? p_default2 : p_default1 );
	}

	/**
	* choose among three default answers (can handle nulls)
	*/
	public void chooseDefault( String p_default1, String p_default2, String p_default3 )
	{
		if ( p_default1 != null )
		{
			m_default = p_default1;
		}
		else
		{
			chooseDefault( p_default2, p_default3 );
		}
	}

	/**
	* choose a default answer from an arbitrary collection of choices (nulls are acceptable)
	*/
	public void chooseDefault( Collection p_defaults )
	{
		// use first non- null Object in collection that is also a String as default

		Iterator l_it = p_defaults.iterator();
		while ( l_it.hasNext() )
		{
			Object l_default = l_it.next();
			// Non-String entries are skipped; if none qualifies, the existing default is left
			// unchanged.
			if ( l_default != null && ( l_default instanceof String ) )
			{
				m_default = (String)l_default;
				break;
			}

		}// while p_defaults

	} // chooseDefault

	/**
	* Set whether this question is requesting a password (the default isn't shown)
	*/
	public void setIsPassword( boolean p_isPassword )
	{
		m_isPassword = p_isPassword;
	}// setIsPassword

	/**
	* Ask the question (prints out the message and the default value)
	*/
	public String ask() throws IOException
	{
		InstallerUtil.println();
		InstallerUtil.println( m_msg );

		// show the default unless this is a password question
		if ( !m_isPassword )
		{
			InstallerUtil.print( "[" );
			if ( m_default != null )
			{
				InstallerUtil.print( m_default, false );
			}
			InstallerUtil.print( "]: " );
		}

		String l_new = "";
		// Asking after end of input throws rather than quietly returning the default again and
		// again.
		if ( m_reader.isClosed() )
		{
			throw new IOException( "end of stream reached" );
		}

		l_new = InstallerUtil.trimString( m_reader.readLine() );

		// if the response is empty, set to the default
		if ( l_new.length() == 0 )
		{
			// A blank answer, and the "" returned at end of stream, both mean "take the default".
			l_new = ( m_default == null ) ? "" : m_default;
		}

		// log the response
		InstallerUtil.logResponse( l_new, m_isPassword );

		return l_new;

	} // ask

	/**
	* Ask the question and make sure an integer was returned
	*/
	public int askInt( String p_errorMessage ) throws IOException
	{
		// if the response isn't an integer, re-ask

		while ( true )
		{
			String l_new = ask();
			try
			{
				// A blank answer with no numeric default fails to parse and is asked again, so a
				// missing default never ends the loop.
				return Integer.parseInt( l_new );
			}
			catch ( NumberFormatException l_nfe )
			{
				// just re-ask
				InstallerUtil.println( p_errorMessage, l_new );
			}
		}
	}// askInt

	/**
	* Ask the question and make sure the response is either 1 or 2
	*/
	public String askOneTwo( String p_errorMessage ) throws IOException
	{
		// if the response isn't 1 or 2, re-ask

		while ( true )
		{
			String l_new = ask();

			if ( l_new.equals( "1" ) || ( l_new.equals( "2" ) ) )
			{
				return l_new;
			}
			else
			{
				// just re-ask
				InstallerUtil.println( p_errorMessage );
			}

		}// while forever

	}// askOneTwo

	/**
	* Ask the question, which has an integer answer and choose from a list of answers
	*/
	public int askFromList( String p_errorMessage, String[] p_choices ) throws IOException
	{
		// a list of the choices is appended to the end of the question
		// e.g. What type would you like to install?
		//
		//    1: priority
		//    2: default
		//    3: low

		//    [1] ==>

		String l_nextChoice = "";
		for ( int i = 0; i < p_choices.length; i++ )
		{
			l_nextChoice = "" + ( i + 1 ) + ": " + p_choices[i];
			// This appends to m_msg for good, so calling this twice on one Question lists the
			// choices twice.
			m_msg += "\n" + l_nextChoice;
		}

		while ( true )
		{
			// just get one of the above numbers 1.. p_choices.length

			String l_response = ask();
			int l_responseNum = -1;
			try
			{
				// Converts the 1-based answer to an index, e.g. "3" becomes 2; a parse failure
				// leaves -1 and is asked again.
				l_responseNum = Integer.parseInt( l_response ) - 1;
			}
			catch ( NumberFormatException l_nfe )
			{
				; // just re-ask
			}

			if ( l_responseNum >= p_choices.length || l_responseNum < 0 )
			{
				// re-ask
				InstallerUtil.println( p_errorMessage );
			}
			else
			{
				return l_responseNum;
			}
		}

	} // askFromList

	/**
	* asks for a context root, which is either "/" or contains no '/'
	*/
	public String askContextRoot() throws IOException
	{
		// re-ask the question until it is correct

		while ( true )
		{
			String l_response = ask();

			// if it is just a '/'
			if ( l_response.equals( "/" ) )
			{
				return l_response;
			}
			else if ( l_response.indexOf( '/' ) == -1 )
			{
				// no slash in it, return it as is
				return l_response;
			}
			else
			{
				InstallerUtil.println( "INVALID_CONTEXT_NAME", new String[]{ l_response, "/" } );
			}

		} // while asking question

	} // askContextRoot

	/**
	* gets a valid file from the answer stream
	*/
	public File askFile() throws IOException
	{
		// Returns null for a missing or unreadable path instead of asking again; callers have to
		// handle null.
		File l_file = new File( ask() );
		if ( l_file != null && l_file.exists() && l_file.canRead() )
		{
			return ( l_file );
		}
		else
		{
			return ( null );
		}
	}// askFile

	static {
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/installer/util/Question.java#25 $");
	}

}
