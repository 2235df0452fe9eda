package com.bridelin.common.dbConnect;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.util.PeriodicDaemonThread;
import com.bridelin.util.XSSLog;

/**
  * <p>This thread is to be launched once per vm.  It  wakes up every now and then
  * to maintain the number of connections in the pools.  It assumes that 
  * JDBCConnectionPool objects have already been initialized elsewhere.</p>
  */
public class JDBCConnectionPoolThread extends PeriodicDaemonThread
{
	private static JDBCConnectionPoolThread m_singleton;
	
	static
	{
		//SVN $Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/dbConnect/JDBCConnectionPoolThread.java#26 $
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/dbConnect/JDBCConnectionPoolThread.java#26 $");		
		// The instance is created during class initialization, so getInstance returns null only if
		// it is reached while that initialization is still running.
		m_singleton = new JDBCConnectionPoolThread();
	}	
	
	public static JDBCConnectionPoolThread getInstance()
	{
		if (m_singleton == null)
		{
			// A null here means class initialization re-entered getInstance before the singleton
			// was assigned.
			throw new NullPointerException("probable circular dependency");
		}
		
		return m_singleton;
	}

	protected void performAction()
	{
		XSSLog.registerThreadForLogging("xyConnPool");

		// Every pool loaded in this VM is maintained on each run; a failure in one pool is caught
		// in keepHouse and does not stop the rest.
		JDBCConnectionPool[] l_pools = JDBCConnectionPool.getAllLoadedConnectionPools();

		for(int i = 0; i < l_pools.length; i++)
		{
			keepHouse(l_pools[i]);
		}
	}

	protected long getInitialPeriodicRunIntervalMillis()
	{
		// The thread first runs every 10000 ms, that is every 10 seconds.
		return 10000L;
	}

	protected void logError(String p_strLoc, String p_strMsg)
	{
		XSSLog.log(16, p_strLoc, p_strMsg);
	}

	protected void logError(String p_strLoc, String p_strMsg, Throwable p_e)
	{
		XSSLog.logException(16, p_strLoc, p_strMsg, p_e);
	}

	protected void logInfo(String p_strLoc, String p_strMsg)
	{
		if (XSSLog.m_bInfo)
		{
			XSSLog.log(15, p_strLoc, p_strMsg);
		}
	}

	protected void logTrace(String p_strLoc, String p_strMsg)
	{
		if (XSSLog.m_bJdbcConnPoolTrace)
		{
			XSSLog.log(14, p_strLoc, p_strMsg);
		}
	}

	private void keepHouse(JDBCConnectionPool p_pool)
	{
		try
		{
			// Dropping a dead connection first lets ensureMinConnections count only usable ones
			// when it refills the pool.
			p_pool.removeOldestConnectionIfDead();

			// explanatory notes:
			//   1. we ensure that there are at least the min number of connections
			//   2. after that, we ensure that there are not too many
			//   3. notifyNextInLine moves things forward
			p_pool.ensureMinConnections();
			p_pool.ensureNotTooManyConnections();
			// Runs after the pool size is settled so a waiting requester can take a freed or new
			// connection.
			p_pool.notifyNextInLine(false);
		}
		catch(Exception l_e)
		{
			// Exceptions are caught and logged so one bad pool does not end the periodic thread.
			logError("JDBCConnectionPoolThread:477", "Unexpected failure", l_e);
		}
	}

	private JDBCConnectionPoolThread()
	{
		super("JDBCConnectionPoolThread");
	}
}
