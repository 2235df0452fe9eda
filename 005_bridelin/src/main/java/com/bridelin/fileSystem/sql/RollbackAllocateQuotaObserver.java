package com.bridelin.fileSystem.sql;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.ContextImpl;
import com.bridelin.util.XSSLog;

import java.util.Observable;
import java.util.Observer;

/**
 * Deallocates previously allocated quota when the observed context is rolled back.
 *
 */

public class RollbackAllocateQuotaObserver implements Observer {

	/**
	 * @param p_direntSql the DirectoryEntrySql object used to deallocate the quota
	 * @param p_connectionPoolName connection pool name
	 * @param p_startingOffsetID starting offsetID
	 * @param p_numOffsetID number of offset rows to use
	 */
	public RollbackAllocateQuotaObserver(DirectoryEntrySql p_direntSql, String p_connectionPoolName, int p_startingOffsetID, int p_numOffsetID)
	{
		m_direntSql=p_direntSql;
		m_connectionPoolName=p_connectionPoolName;
		m_startingOffsetID=p_startingOffsetID;
		m_numOffsetID=p_numOffsetID;
	}

	private DirectoryEntrySql m_direntSql;

	private String m_connectionPoolName;

	private int m_startingOffsetID;

	private int m_numOffsetID;


	@Override
	public void update(Observable o, Object arg)
	{
		// The observable is assumed to be a ContextImpl; any other Observable fails here with a
		// ClassCastException before the observer is removed.
		ContextImpl l_context=(ContextImpl)o;
		Integer l_observing=(Integer)arg;

		if(l_observing.equals(ContextImpl.OBSERVERED_COMMIT))
		{
			//do nothing - the allocated quota stays on commit
		}
		else if(l_observing==ContextImpl.OBSERVERED_ROLLBACK)
		{
			try
			{
				m_direntSql.deallocateQuota(m_connectionPoolName, m_startingOffsetID, m_numOffsetID);
			}
			catch(InternalException l_ie)
			{
				XSSLog.logException(0, "RollbackAllocateQuotaObserver:62", l_ie);
			}
		}
		else
		{
			// Any notice other than commit or rollback throws before deleteObserver, so this
			// observer stays registered.
			throw new IllegalStateException();
		}
		// Removing the observer after handling makes it act once per context, so a later notice
		// cannot deallocate the same quota twice.
		l_context.deleteObserver(this);
	}

	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/fileSystem/sql/RollbackAllocateQuotaObserver.java#15 $");
	}

}
