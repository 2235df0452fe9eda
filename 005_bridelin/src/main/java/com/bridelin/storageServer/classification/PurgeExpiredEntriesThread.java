package com.bridelin.storageServer.classification;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.ContextFactory;
import com.bridelin.security.api.UserBase;
import com.bridelin.storageServer.api.EntryPermissionDeniedException;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.api.QuotaExceededException;
import com.bridelin.storageServer.api.RecursiveDeleteException;
import com.bridelin.storageServer.api.classification.ExpiredEntriesReport;
import com.bridelin.storageServer.api.classification.ExpiredEntry;
import com.bridelin.storageServer.classification.sql.ExpiredEntriesReportSql;
import com.bridelin.util.XSSLog;

/**
 * Daemon thread that deletes the entries of a finished report, recording per entry whether it was
 * purged or failed.
 */
public class PurgeExpiredEntriesThread extends Thread
	{
	static {ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/classification/PurgeExpiredEntriesThread.java#15 $");}

	//fields:
	private Context m_context;				//the context used to run the thread
	private ExpiredEntriesReport m_report;											//the report we are purging
	private UserBase m_reportUser;			//the user passed to the report thread


	public static void startRunning(ExpiredEntriesReport p_report, UserBase p_reportUser) throws BridelinException
		{
		PurgeExpiredEntriesThread l_thread=new PurgeExpiredEntriesThread("PurgeExpiredEntriesThread", p_report, p_reportUser);
		l_thread.setDaemon(true);
		l_thread.start();
		}

	@Override
	public void run()
		{
		try
			{
			try
				{
				//create a main context for our thread to use:
				m_context = ContextFactory.create(m_reportUser, null);

				//grab the base connection of the context; a new one is grabbed after each commit or rollback:
				JDBCConnection l_dbcon=((ContextImpl)m_context).getBaseDBConnection();
				ExpiredEntriesReportSql l_eerSql=(ExpiredEntriesReportSql)l_dbcon.sqlClassLookup(ExpiredEntriesReportImpl.m_className);

				// These are the in-memory entries; the database lock below decides which of them
				// this thread actually handles.
				ExpiredEntry[] l_entries=m_report.getExpiredEntries();

				int l_vServerID=m_report.getVirtualServer().getID();
				int l_reportID=((ExpiredEntriesReportImpl)m_report).getID();

				//number of entries that could not be purged:
				int l_errors=0;

				//assume all time in this purge is constant:
				long l_now = System.currentTimeMillis();

				//Go through every entry of the report:
				for(int i=0; i<l_entries.length; i++)
					{
					ExpiredEntry l_entry=l_entries[i];

					// A zero count means the row was not locked here, so the entry is skipped and
					// not counted as an error.
					int l_entriesLocked=0;

					//try to grab the report entry: if this returns 0, that presumably means another thread grabbed it:
					l_entriesLocked=l_eerSql.lockExpiredEntryForPurge(l_dbcon, l_reportID, l_entry.getFullPathName(), l_vServerID);
					// Committing right after the lock makes the claim visible to other purge
					// threads before the slow delete starts; the context then gives out a new
					// connection.
					m_context.commitContext();		// need to commit after updating db above in order to access DB again below
					l_dbcon=null;
					l_dbcon=((ContextImpl)m_context).getBaseDBConnection();

					if (l_entriesLocked!=0)
						{
						//set status for the UI:
						((ExpiredEntryImpl)l_entry).setStatus(21);

						//first instantiate the parent:
						FileSystem.findEntry(m_report.getVirtualServer(), FileSystemUtil.getParentFullName(l_entry.getFullPathName()), true, m_context);

						//Now, get this entry:
						FileSystemEntry l_fileSystemEntry=FileSystem.findEntry(m_report.getVirtualServer(), l_entry.getFullPathName(), true, m_context);

						String l_errorMessage=null;
						boolean l_hasException=false;
						if (l_fileSystemEntry == null)
							{
							l_errorMessage=ExpiredEntryImpl.ENTRY_NOT_FOUND_ERROR;
							l_errors++;
							}
						else if (l_fileSystemEntry instanceof FileSystemFile && ((FileSystemFile)l_fileSystemEntry).isPermanent()==true)
							{
							//permanent files are never purged:
							l_errorMessage=ExpiredEntryImpl.ENTRY_IS_PERMANENT_ERROR;
							l_errors++;
							}
						else if (l_fileSystemEntry instanceof FileSystemFile && (((FileSystemFile)l_fileSystemEntry).getExpirationTimestamp() == null || ((FileSystemFile)l_fileSystemEntry).getExpirationTimestamp().getTime() > l_now))
							{
							l_errorMessage=ExpiredEntryImpl.ENTRY_IS_NOT_YET_EXPIRED_ERROR;
							l_errors++;
							}
						else
							{
							//Proceed to delete the entry now, recording the exceptions we know how to handle:
							try
								{
								l_fileSystemEntry.delete(true);
								}
							catch(BridelinException l_xe)
								{
								if (l_xe instanceof RecursiveDeleteException)
									{
									l_errorMessage=ExpiredEntryImpl.RECURSIVE_DELETE_ERROR;
									l_hasException=true;
									l_errors++;
									}
								else if (l_xe instanceof QuotaExceededException)
									{
									l_errorMessage=ExpiredEntryImpl.QUOTA_EXCEEDED_ERROR;
									l_hasException=true;
									l_errors++;
									}
								else if (l_xe instanceof EntryPermissionDeniedException)
									{
									l_errorMessage=ExpiredEntryImpl.ENTRY_PERMISSION_DENIED_ERROR;
									l_hasException=true;
									l_errors++;
									}
								else
									throw l_xe;		//rethrow the exception if we don't recognize it!
								}
							}

						if (l_hasException == true)
							{
							//undo the failed delete, then record the error on a fresh connection:
							m_context.rollbackContext();
							l_dbcon=null;
							l_dbcon=((ContextImpl)m_context).getBaseDBConnection();

							l_eerSql.updateExpiredEntryToErrored(l_dbcon, l_reportID, l_entry.getFullPathName(), l_vServerID, l_errorMessage);
							}
						else
							{
							//entry was not deleted because of a check above, update the status:
							if (l_errorMessage != null)
								{
								l_eerSql.updateExpiredEntryToErrored(l_dbcon, l_reportID, l_entry.getFullPathName(), l_vServerID, l_errorMessage);
								}
							else
								{
								//update the status as being deleted now
								l_eerSql.updateExpiredEntryToPurged(l_dbcon, l_reportID, l_entry.getFullPathName(), l_vServerID);
								}
							}

						//commit the work for this entry before going on to the next one:
						m_context.commitContext();
						l_dbcon=null;
						l_dbcon=((ContextImpl)m_context).getBaseDBConnection();

						//set the final status and any error for the UI:
						((ExpiredEntryImpl)l_entry).setStatus(l_errorMessage != null ? 22 : 25);
						((ExpiredEntryImpl)l_entry).setMessageCode(l_errorMessage);
						}
					}

				//done with everything for a purge operation, mark the report purge complete:
				if (l_errors > 0)
					{
					l_eerSql.updateReportHeaderToPurgeCompleteWithErrors(l_dbcon, l_reportID, m_report.getReportPath(), l_vServerID);
					((ExpiredEntriesReportImpl)m_report).setStatus(13);
					}
				else
					{
					l_eerSql.updateReportHeaderToPurgeComplete(l_dbcon, l_reportID, m_report.getReportPath(), l_vServerID);
					((ExpiredEntriesReportImpl)m_report).setStatus(14);
					}

				//all done:
				m_context.commitContext();
				m_context=null;
				}
			finally
				{
				//Always rollback in finally:
				if ( m_context != null && true )/*keeping eclipse quiet*/
					m_context.rollbackContext();
				}
			}
		catch(Exception l_e)
			{
			// The log tag is the same as the report thread's, so log lines from the two threads
			// cannot be told apart by tag.
			XSSLog.logException(13, "ExpiredEntriesReportThread:60", l_e.getMessage(), l_e);
			}
		}

	private PurgeExpiredEntriesThread(String p_threadName,  ExpiredEntriesReport p_report, UserBase p_reportUser)  throws  BridelinException
		{
		super(p_threadName);
		m_report=p_report;
		m_reportUser=p_reportUser;
		}
	}
