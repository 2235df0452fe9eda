package com.bridelin.common.dbConnect;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.webdav.api.BadRequestException;

import org.apache.commons.lang.StringUtils;

public class JDBCUtil
{
	static
	{
		//SVN $Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/dbConnect/JDBCUtil.java#19 $
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/dbConnect/JDBCUtil.java#19 $");		
	}
	
	/**
	  * This method takes a string and returns a version with any special characters 
	  * ("\", "_", and "%") for a LIKE clause escaped.  This is similar to 
	  * escapeDavLikeString except this method does not do wildcard transformations or 
	  * throw any exceptions. 
	  */
	public static String escapeStandardLikeString(String p_string)
	{
		// A null argument throws NullPointerException here.
		char[] l_chars = p_string.toCharArray();
		
		StringBuffer l_return = new StringBuffer();
		
		for (int i=0; i<l_chars.length; i++)
		{
			// Each of the three special characters gets a backslash before it, e.g. a_b%c becomes
			// a\_b\%c; the caller must declare backslash as the LIKE escape character.
			if (l_chars[i]=='%') 
			{
				l_return.append("\\%");
			}
			else
			if (l_chars[i]=='_') 
			{
				l_return.append("\\_");
			}
			else
			if (l_chars[i]=='\\') 
			{
					l_return.append("\\\\");
			}
			else
			{
				l_return.append(l_chars[i]);
			}
		}
		
		return l_return.toString();
	}
	
	
	/**
	  * Escapes the characters that have a special meaning in an MS SQL LIKE pattern
	  * ("%", "_", "[", "]", "^" and "\") so that they are matched literally.
	  */
	public static String escapeMsSqlLikeString(String p_like)
	{
		// Backslash is escaped in the same single pass as the other characters, so the escapes
		// added for them are not escaped a second time.
		return StringUtils.replaceEach(p_like, new String[]{ "%", "_", "[", "]", "^", "\\" }, new String[]{ "\\%", "\\_", "\\[", "\\]", "\\^", "\\\\" });
	}
	
	
	/**
	  * This method takes a Dav query string and returns a version with any special 
	  * characters converted to SQL wildcard characters.  It is meant for Dav queries 
	  * that filter using the LIKE operator.
	  * Walks the string looking for characters to replace.  Sadly, in the presence of 
	  * escape characters, it's not possible to simply do a search and replace so we walk
	  * through the string one char at a time.
	  * A backslash must escape "?", "\" or "%"; any other use of it throws a
	  * BadRequestException.
	  */
	public static String escapeDavLikeString(String p_string) throws BadRequestException
	{
		char[] l_chars = p_string.toCharArray();
		
		StringBuffer l_return = new StringBuffer();
		
		for (int i=0; i<l_chars.length; i++)
		{
			// The DAV single-character wildcard "?" becomes SQL "_". "%" passes through unchanged
			// and stays a wildcard.
			if (l_chars[i]=='?') 
			{
				// translate wildcard
				l_return.append('_');
			}
			else
			if (l_chars[i]=='_') 
			{
				// A literal underscore would be a SQL wildcard, so it is escaped.
				l_return.append("\\_");
			}
			else
			if (l_chars[i]=='\\') 
			{
				// A backslash must be followed by another character; a trailing one is rejected.
				if (l_chars.length > i+1)
				{
					if (l_chars[i+1]=='?') 
					{
						// An escaped "?" is a literal question mark, which has no special meaning
						// in SQL LIKE.
						l_return.append('?');
					}
					else
					if (l_chars[i+1]=='\\') 
					{
						l_return.append("\\\\");
					}
					else
					if (l_chars[i+1]=='%') 
					{
						l_return.append("\\%");
					}
					else
					{
						throw new BadRequestException("JDBCUtil:82 Backslash character must be escaped in DASL search queries ("+p_string+")");
					}
					// Skips the character just consumed as the escaped character. For example a\?b
					// gives a?b, and a?b gives a_b.
					i++;
				}
				else
				{
					throw new BadRequestException("JDBCUtil:86 Backslash character must be escaped in DASL search queries ("+p_string+")");
				}
			}
			else
			{
				l_return.append(l_chars[i]);
			}
		}
		
		return l_return.toString();
	}
	
	public static String getPostgresLikeEscapeClause()
	{
		// Returns no ESCAPE clause for Postgres; the code still relies on backslash being the
		// escape character there.
		return "";
	}
	
	
	public static String getOracleLikeEscapeClause()
	{
		//the escape character carries the N prefix so it matches unicode parameters
		return " ESCAPE N'\\' ";
	}

	public static String getMssqlLikeEscapeClause()
	{
		//backslash is the escape character used by escapeMsSqlLikeString
		return " ESCAPE '\\' ";
	}
	
}
