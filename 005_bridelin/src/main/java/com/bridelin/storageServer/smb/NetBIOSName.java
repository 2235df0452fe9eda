package com.bridelin.storageServer.smb;

import com.bridelin.common.StringUtil;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.util.XSSLog;

import java.util.Collection;

/*
 * This class provides utility functions for generating NetBIOS names for a given label.
 */

public class NetBIOSName
{
	/*
	 * Generates a unique NetBIOS name based on the given label and a given array of unavailable names. 
	 * @param labels The array of names that are unavailable
	 * @param label The label name to generate the NetBIOS name from
	 */
	public static String generateNetBIOSName( String[] labels, String label )
	{
		// Salt 0 adds no suffix, so the bare name is tried first, then NAME1, NAME2 and so on.
		// When all 1000 candidates are taken, the result is an empty string, which callers must
		// check for.
		int lo = 0 ;
		while( lo < MAX_ATTEMPTS ){
			String netBIOSName = generateSaltedNetBIOSName( label, lo++ );
			if( StringUtil.stringArrayIndexOf( labels, netBIOSName ) == -1 ){
				return netBIOSName;
			}
		}
		XSSLog.log( 37, "NetBIOSName:43", "Unable to generate unique NetBIOS name for " + label );
		return "";
	}
	
	/*
	 * Generates a unique NetBIOS name based on the given label and a given list of unavailable names. 
	 * @param labels The list of names that are unavailable
	 * @param label The label name to generate the NetBIOS name from
	 */
	public static String generateNetBIOSName( Collection labels, String label )
	{
		// Same search as the array form, tested with contains(); labels must be non-null.
		int lo = 0 ;
		while( lo < MAX_ATTEMPTS ){
			String netBIOSName = generateSaltedNetBIOSName( label, lo++ );
			if( ! labels.contains( netBIOSName ) ){
				return netBIOSName;
			}
		}
		XSSLog.log( 37, "NetBIOSName:58", "Unable to generate unique NetBIOS name for " + label );
		return "";
	}
	
	/*
	 * Given a label name and a salt value, generates a NetBIOS name that fits within the NetBIOS
	 * naming constraints. 
	 * @param label The name to base the NetBIOS name on
	 * @param salt The salt value to add to the NetBIOS name. Names are truncated so that the
	 * 							resulting salt is guaranteed present after truncation.
	 */
	private static String generateSaltedNetBIOSName( String label, int salt )
	{
	//first, chop off anything at or after the first '.'
		String validName = label;
		// label must be non-null. Since the name is cut at the first '.', the '.' in m_validChars
		// can never be appended.
		int dotPosition = validName.indexOf( "." );
		if( dotPosition > -1 ){
			validName = validName.substring( 0, dotPosition );
		}
		
	//salt
		String saltStr = (( salt == 0 ) ? "" : Integer.toString( salt ) );
		// Room is kept for the suffix. With salt 12, 13 characters remain, so
		// "accounting-dept.example" becomes "ACCOUNTING-DE12", which is 15 characters.
		int maxLength	= NETBIOS_LEN - saltStr.length();
		
		validName = validName.toUpperCase();			//uppercase everything
		StringBuffer netBIOSName = new StringBuffer( maxLength );
		int charPosition = 0;
		// Rejected characters are skipped without using up length, so scanning continues past them
		// until maxLength valid characters are taken or the label ends.
		while( ( netBIOSName.length() < maxLength ) && ( charPosition < validName.length() ) ){
			char currentChar = validName.charAt( charPosition );
			if( ! ( currentChar == '*' && charPosition == 0 ) ){		//remove a leading '*' char
				if( Character.isLetterOrDigit( currentChar ) || validateNonAlphanumeric( currentChar ) ){
					netBIOSName.append( currentChar );
				}
			}
			charPosition++;
		}
		
	//add salt
		netBIOSName.append( saltStr );
		return netBIOSName.toString();
	}
	
	private static boolean validateNonAlphanumeric( char c )
	{
		for( int lo=0; lo<m_validChars.length; lo++ ){
			if( c ==m_validChars[lo] ){
				return true;
			}
		}
		return false;
	}
	
	private static final char[] m_validChars = ( "!#$%&'()-.@^_{}~" ).toCharArray();
	private static final int NETBIOS_LEN 		= 15;
	private static final int MAX_ATTEMPTS		= 1000;
	
	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/smb/NetBIOSName.java#15 $");
	}
}
