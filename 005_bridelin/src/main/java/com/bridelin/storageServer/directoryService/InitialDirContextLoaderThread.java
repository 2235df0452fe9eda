/*
 * Builds a JNDI InitialDirContext from the given environment on a separate named thread. run
 * records one of two outcomes: either the context plus the loaded flag, or the exception plus the
 * thrown flag. A caller starts the thread and then polls the two flags and getters to learn which
 * happened.
 */
package com.bridelin.storageServer.directoryService;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.util.XSSLog;

import java.util.Hashtable;

import javax.naming.directory.InitialDirContext;

public class InitialDirContextLoaderThread extends Thread
{

	public InitialDirContextLoaderThread(Hashtable p_env)
	{
		super("InitialDirContextLoaderThread");
		m_env = p_env;
	}

	@Override
	public void run() {
		try {
			if( XSSLog.m_bBridelinUserTrace ){
				XSSLog.log( 23, "InitialDirContextLoaderThread:35", "Trying to load the initialDirContext via InitialDirContextLoaderThread");
			}
			// Both flags stay false until this constructor returns or throws; after that exactly
			// one of them is true.
			m_initialDirContext = new InitialDirContext( m_env );
			m_hasContextLoaded = true;
		} catch ( Exception l_e ){
			m_hasThrownException = true;
			m_exception = l_e;
		}
	}

	public boolean hasContextLoaded(){
		return m_hasContextLoaded;
	}
	
	public InitialDirContext getLoadedDirContext(){
		return m_initialDirContext;
	}
	
	public boolean hasThrownException(){
		return m_hasThrownException;
	}
	
	public Exception getThrownException(){
		return m_exception;
	}
	
	boolean m_hasContextLoaded = false;
	boolean m_hasThrownException = false;
	Hashtable m_env;
	InitialDirContext m_initialDirContext = null;
	Exception m_exception = null;

	static {ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/directoryService/InitialDirContextLoaderThread.java#14 $");}
}
