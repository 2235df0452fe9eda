/*
 * Collects JLAN debug output and sends it to XSSLog as whole lines under the "SMBServer" source,
 * but only while admin tracing is on. Text from debugPrint waits in a buffer until debugPrintln
 * flushes it.
 */
package com.bridelin.storageServer.smb;

import com.starla.debug.Debug;
import com.starla.util.NameValueList;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.util.XSSLog;

/**
 * Debug logger for routing JLAN log messages into the Bridelin logging mechanism.
 * 
 */
public class JLanDebug implements Debug
{
	/**
	 * Ending the line with empty text flushes any buffered fragments.
	 */
	public void close()
	{
		debugPrintln( "" );
	}
	
	public void debugPrint( String p_str ) 
	{ 
		if( XSSLog.m_bAdminTrace && p_str != null && p_str.length() > 0 )
			m_buffer.append( p_str );
	}
	public void debugPrintln( String p_str ) 
	{ 
		if( !XSSLog.m_bAdminTrace )
			return;
		
		if( m_buffer.length() <= 0 )
		{
			XSSLog.log( 35, "SMBServer", p_str );
		}
		else
		{
			m_buffer.append( p_str );
			XSSLog.log( 35, "SMBServer", m_buffer.toString() );
			// A fresh buffer is started so the flushed text is not logged again with the next
			// line.
			m_buffer = new StringBuffer();
		}
	}
	
	public void initialize( NameValueList p_nvl ) throws Exception
	{
		
	}
	
	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/smb/JLanDebug.java#15 $");
	}
	
	private StringBuffer m_buffer = new StringBuffer();
}
