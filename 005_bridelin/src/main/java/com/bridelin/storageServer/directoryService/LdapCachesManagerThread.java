/*
 * Supplies a PeriodicDaemonThread subclass with its interval, its action and its logging hooks,
 * which route messages to XSSLog. Info and trace output is written only when the matching XSSLog
 * flag is set. The single instance is created in the static initializer and handed out by
 * getInstance. Each action run reloads the LdapCaches principal caches unless the LDAP type is 0.
 */
package com.bridelin.storageServer.directoryService;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.util.PeriodicDaemonThread;
import com.bridelin.util.RuntimeProperties;
import com.bridelin.util.XSSLog;

/** 
 *  Periodically reloads the principal caches of LdapCaches.
 */
public class LdapCachesManagerThread extends PeriodicDaemonThread
{
	public static LdapCachesManagerThread getInstance()
	{
		// m_singleton is null only while the static initializer is still running, for example when
		// code it triggers calls back here; an exception is thrown instead of returning null.
		if( m_singleton == null )throw new NullPointerException( "probable circular dependency" );
		return m_singleton;
	}

	@Override
	protected long getInitialPeriodicRunIntervalMillis()
	{
		return SLEEP_TIME;
	}

	@Override
	protected void logError( String p_strLoc, String p_strMsg )
	{
		XSSLog.log( 25, p_strLoc, p_strMsg );
	}

	@Override
	protected void logError( String p_strLoc, String p_strMsg, Throwable p_e )
	{
		XSSLog.logException( 25, p_strLoc, p_strMsg, p_e );
	}

	@Override
	protected void logInfo( String p_strLoc, String p_strMsg )
	{
		if( XSSLog.m_bInfo )
			XSSLog.log( 24, p_strLoc, p_strMsg );
	}

	@Override
	protected void logTrace( String p_strLoc, String p_strMsg )
	{
		if( XSSLog.m_bBridelinUserTrace )
			XSSLog.log( 23, p_strLoc, p_strMsg );
	}


	@Override
	protected void performAction(){
		XSSLog.registerThreadForLogging( "xyLdapCchMng" );
		// Exceptions are caught and logged so a failed reload does not escape performAction.
		try{
			// the ldap caches' time to live feature is never used when this is a ldap-less server
			if ( Parameters.getLdapType() != 0 ){
				logTrace( "LdapCachesManagerThread:82", "Reloading principal cache." );
				LdapCaches.reloadPrincipalCache();
			}
		} catch ( final Exception l_e ){
			XSSLog.logException( 4, "FileSystemManagerThread:116", l_e );
		}
	}

	private LdapCachesManagerThread(String p_strThreadName)
	{
		super(p_strThreadName);
	}
	
	// 7200000 ms = 2 hr
	private static final long SLEEP_TIME = RuntimeProperties.getInstance().getLongValue( "LdapCachesManagerThread.sleepTime", 7200000 );									
	private static LdapCachesManagerThread m_singleton;
	
	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/directoryService/LdapCachesManagerThread.java#14 $");
		// SLEEP_TIME is declared above this block, so it is already read from the properties when
		// the instance is built; it is read once, and later property changes do not alter it.
		m_singleton = new LdapCachesManagerThread("LdapCachesManagerThread");
	}
}
