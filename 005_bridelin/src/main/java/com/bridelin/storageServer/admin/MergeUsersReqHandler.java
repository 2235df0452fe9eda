/*
 * Handles admin requests to merge or unmerge two user accounts. actionDispatch gets an admin
 * context, routes the "Merge" or "Unmerge" action, commits, and then shows the target page with
 * the message held in m_returnMsg. A merge is checked right away against the users' implementation
 * names and then runs on a daemon MergeUsersThread, so the page reports that the merge started
 * rather than how it ended. An unmerge runs inline through UnmergeUsers and reports success or
 * failure. Both write progress to an appended log file when getLogFile accepts the requested path.
 */
package com.bridelin.storageServer.admin;

import com.bridelin.common.PrincipalIDCache;
import com.bridelin.common.PrincipalIDData;
import com.bridelin.common.StringUtil;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.security.api.UserBase;
import com.bridelin.security.api.WFSSecurityException;
import com.bridelin.storageServer.admin.api.AdminInputException;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.api.DuplicateEntryException;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ServletUtil;
import com.bridelin.util.output.CharsetPrintWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.HttpJspPage;

public class MergeUsersReqHandler
{
	public void actionDispatch(AdminRequest p_adminReq, HttpServletResponse p_resp, HttpJspPage p_servlet) throws Exception
	{
		HttpServletRequest l_req = p_adminReq.getRequest();
		Context l_context = null;

		String l_action = null;

		try
		{
			try
			{
				// The context is set to null right after the commit, so the finally block rolls
				// back only when dispatching or committing threw.
				l_context = AdminUtil.getContextForAdmin(l_req.getRemoteAddr());

				l_action = p_adminReq.getAction();

				if( XSSLog.m_bAdminTrace )
					XSSLog.log(35, "MergeUsersReqHandler:77", "Action=" + l_action);

				// An empty action fails with StorageServerException, and any value other than
				// "Merge" or "Unmerge" fails with WFSSecurityException; both are logged and
				// rethrown below.
				if(l_action.equals(""))
					throw new StorageServerException("MergeUsersReqHandler:89 - No action specified in request", l_context);
				else if(l_action.equals("Merge"))
					mergeUsers(l_req, p_resp, l_context);
				else if( l_action.equals("Unmerge"))
					unmergeUsers( l_req, p_resp, l_context );
				else
					throw new WFSSecurityException("MergeUsersReqHandler:99 - Action not recognized: " + l_action);

				l_context.commitContext();
				l_context = null;
	
			}
			finally
			{
				if (l_context!=null) { l_context.rollbackContext(); }
			}
		}
		catch (AdminInputException l_aie)
		{
			// Input and duplicate-entry errors are rethrown without being logged, while every
			// other exception is logged first and then rethrown.
			throw l_aie;
		}
		catch (DuplicateEntryException l_dee)
		{
			throw l_dee;
		}	
		catch(Exception l_e)
		{
			XSSLog.logException(37, "MergeUsersReqHandler:105", l_e);
			throw l_e;
		}
		// Reached only when no exception escaped. An unmerge failure is caught inside
		// unmergeUsers, so it still ends here with a failure message.
		doTarget( p_adminReq, p_resp, m_returnMsg );
	}

	protected static void doTarget( AdminRequest p_adminReq, HttpServletResponse p_res, String p_msg )
	{
		// The "target" parameter names the page to render and defaults to "index.html"; the
		// message reaches that page as its "msg" parameter.
		String l_target = p_adminReq.getStringParameter("target", "index.html");
		HashMap l_fullParameters = new HashMap();
		l_fullParameters.put("msg", p_msg );

		InternalAdminUtil.showPage( p_res, l_fullParameters, l_target );
	}

	/**
	* Returns the log file for the given name if it lies inside the merge user log folder, otherwise null.<br>
	*/
	private static File getLogFile( String p_fileName ) throws IOException
	{
		// Both paths are made canonical, so relative names and ".." segments resolve against the
		// working directory before they are compared.
		File l_base = new File( "mergeuserlogs" ).getCanonicalFile();
		File l_file = new File( p_fileName ).getCanonicalFile();
		File l_parent = l_file.getParentFile();
		// For example, "mergeuserlogs/mergeusers_5_9.log" has the base as its direct parent and is
		// returned, while "other/x.log" climbs to the root, ends with null and is rejected.
		while( l_parent != null && !l_parent.equals( l_base ) )
			l_parent = l_parent.getParentFile();
		return ( l_parent != null ) ? l_file : null;
	}

	/**
	* Method to unmerge two previously merged users.<br>
	*/
	private void unmergeUsers( HttpServletRequest p_req, HttpServletResponse p_resp, Context p_context ) throws BridelinException
	{
		String l_primaryPrincipalId        = ServletUtil.getStringParameter( p_req, "primaryPrincipalId", "" );
		// The secondary user is picked indirectly: with secondaryUser=1 the id is read from the
		// "principalid1" parameter, and a missing value reads "principalid".
		String l_secondaryParamName        = "principalid" + ServletUtil.getStringParameter( p_req, "secondaryUser", "" );
		String l_secondaryPrincipalId      = ServletUtil.getStringParameter( p_req, l_secondaryParamName, "" );
		UserBase l_primaryUser             = PrincipalManager.findUser( l_primaryPrincipalId );
		UserBase l_secondaryUser           = PrincipalManager.findUser( l_secondaryPrincipalId );

		if( l_primaryUser == null )
			throw new AdminInputException("MergeUsersReqHandler:145","XM_USER_NOT_FOUND",p_context);
		if( l_secondaryUser == null )
			throw new AdminInputException("MergeUsersReqHandler:149","XM_USER_NOT_FOUND",p_context);

		// The request may name the log file; the default puts both user IDs into a name such as
		// "unmergeusers_<primary>_<secondary>.log" inside the log folder.
		String l_fileName = ServletUtil.getStringParameter( p_req, "logfilename",
				"mergeuserlogs" +   File.separator + "unmergeusers" + 
				"_" + l_primaryUser.getID() + 
				"_" + l_secondaryUser.getID() + ".log");
			
		CharsetPrintWriter l_logger = null;
		File l_file = null;

		try
		{
			// A rejected path, or any error creating the folder or the stream, leaves l_logger
			// null. The unmerge still goes ahead, and the message then says that no log exists.
			l_file = getLogFile( l_fileName );
			if( l_file != null )
			{
				if( !l_file.getParentFile().exists() )
					l_file.getParentFile().mkdirs();
				l_logger = new CharsetPrintWriter(new FileOutputStream(l_file, true));
			}
		}
		catch(Exception l_e){}

		UnmergeUsers l_unmerge = new UnmergeUsers( l_logger );
		try
		{
			// Runs in this request thread, and any exception becomes a failure message, so
			// actionDispatch still commits its own context.
			l_unmerge.unmergeUsers( l_primaryUser, l_secondaryUser );
			m_returnMsg = InternalAdminUtil.translateAdminString(p_req, "XM_UNLINK_USERS_SUCCESS");
		}
		catch( Exception l_e )
		{
			if( l_logger != null )
				m_returnMsg = InternalAdminUtil.translateAdminString(p_req, "XM_UNLINK_USERS_FAIL_WITH_LOG", l_fileName);
			else
				m_returnMsg = InternalAdminUtil.translateAdminString(p_req, "XM_UNLINK_USERS_FAIL_NO_LOG");
		}
	}

	/**
	* Method called for merging two <code>UserBase</code> objects. The merge runs in a separate thread,
	* since it can take a while to process and the client request would otherwise time out.<br>
	*/
	private void mergeUsers( HttpServletRequest p_req, HttpServletResponse p_res, Context p_context ) throws StorageServerException, AdminInputException, BridelinException
	{
		// "isprimary" set to "0" makes principalid0 the primary and "1" makes principalid1 the
		// primary; any other value is rejected only after both users are found.
		boolean l_user0primary        = ServletUtil.getStringParameter( p_req, "isprimary", "" ).equals("0");
		boolean l_user1primary        = ServletUtil.getStringParameter( p_req, "isprimary", "" ).equals("1");
		String l_principalId0         = ServletUtil.getStringParameter( p_req, "principalid0", "" );
		String l_principalId1         = ServletUtil.getStringParameter( p_req, "principalid1", "" );

		UserBase l_user0 = PrincipalManager.findUser( l_principalId0 );
		UserBase l_user1 = PrincipalManager.findUser( l_principalId1 );		

		if( l_user0 == null )
			throw new AdminInputException("MergeUsersReqHandler:138","XM_USER_NOT_FOUND",p_context);
		if( l_user1 == null )
			throw new AdminInputException("MergeUsersReqHandler:142","XM_USER_NOT_FOUND",p_context);

		UserBase l_primaryUser = null;
		UserBase l_secondaryUser = null;
		if( l_user0primary )
		{
			l_primaryUser = l_user0;
			l_secondaryUser = l_user1;
		}
		else if( l_user1primary )
		{
			l_primaryUser = l_user1;
			l_secondaryUser = l_user0;
		}
		else
		{
			throw new AdminInputException("MergeUsersReqHandler:150", "XM_NO_PRIMARY_USER", p_context);
		}

		// Runs before any log is opened or thread started, so a refused pair leaves no log file
		// behind.
		checkUsers( l_primaryUser, l_secondaryUser, p_context );

		String l_fileName = ServletUtil.getStringParameter( p_req, "logfilename",
			 						"mergeuserlogs" +   File.separator + "mergeusers" + 
																   "_" + l_primaryUser.getID() + 
																   "_" + l_secondaryUser.getID() + ".log");

		CharsetPrintWriter l_logger = null;
		File l_file = null;
		try
		{
			l_file = getLogFile( l_fileName );
			if( l_file != null )
			{
				if( !l_file.getParentFile().exists() )
					l_file.getParentFile().mkdirs();
				l_logger = new CharsetPrintWriter(new FileOutputStream(l_file, true));
			}
		}
		catch(Exception l_e){}
		
		// From here on the thread owns the logger and closes it. As a daemon it does not keep the
		// JVM alive, and the request returns before the merge finishes.
		MergeUsersThread l_thread = new MergeUsersThread(l_primaryUser, l_secondaryUser, l_logger);
		l_thread.setDaemon( true );
		l_thread.start();

		// The message names the log file only when one was opened; otherwise it points to the
		// standard-output message instead.
		if( l_logger != null )
			m_returnMsg = InternalAdminUtil.translateAdminString(p_req, "XM_MERGE_USERS_THREAD_MSG", l_fileName);
		else
			m_returnMsg = InternalAdminUtil.translateAdminString(p_req, "XM_MERGE_USERS_THREAD_SYTSEMOUT_MSG" );
	}

	private void checkUsers( UserBase p_primaryUser, UserBase p_secondaryUser, Context p_context ) throws BridelinException
	{
		if (p_primaryUser==null || p_secondaryUser==null)
			throw new AdminInputException("MergeUsers:56","USER_NOT_FOUND",p_context);

		// The cast requires the context to be a ContextImpl, and both users' principal ID data are
		// read over its base connection.
		JDBCConnection l_dbCon = ((com.bridelin.security.ContextImpl)p_context).getBaseDBConnection();
		PrincipalIDData[] l_primarydata = PrincipalIDCache.getPrincipalIDDataSet(p_primaryUser, l_dbCon);
		PrincipalIDData[] l_secondarydata = PrincipalIDCache.getPrincipalIDDataSet(p_secondaryUser, l_dbCon);

		// collect the implementation names of the primary user and compare them with the secondary user's
		HashSet l_hash = new HashSet();
		// For example, primary implementations {A, B} and secondary {C, A} share A, so the merge
		// is refused; a single shared name is enough.
		for (PrincipalIDData l_d : l_primarydata)
		{
			l_hash.add(l_d.getPrincipalImplName());
		}
		for (PrincipalIDData l_d : l_secondarydata)
		{
			if (l_hash.contains(l_d.getPrincipalImplName()))
			{
				// can't merge two users from the same implementation
				throw new AdminInputException("MergeUsers:56", "XM_CANNOT_MERGE_SAME_TYPE", p_context);
			}
		}
	}


	/**
	* Thread that runs the merge process and writes its outcome to the log.<br>
	*/
	private static class MergeUsersThread extends Thread
	{
		public MergeUsersThread( UserBase p_primaryUser, UserBase p_secondaryUser, CharsetPrintWriter p_logger )
		{
			m_primaryUser = p_primaryUser;
			m_secondaryUser = p_secondaryUser;
			m_logger = p_logger;
		}

		/**
		 * The outcome line is written only when a log exists. The finally block flushes and closes
		 * the log, or flushes System.out, whether the merge succeeded or threw.
		 */
		public void run()
		{
			try
			{
				MergeUsers l_merge = new MergeUsers( m_logger );
				l_merge.mergeUsers( m_primaryUser, m_secondaryUser);
				if( m_logger != null )
					m_logger.write("The users were merged successfully.");
			}
			catch(Exception l_xe)
			{
				if( m_logger != null )
					m_logger.write("The users could not be merged. The exception was " + StringUtil.getExceptionStackTrace(l_xe) );
			}
			finally
			{
				if( m_logger != null )
				{
					m_logger.flush();
					m_logger.close();
				}
				else
					System.out.flush();
			}
		}

		private CharsetPrintWriter        m_logger                 = null;
		private UserBase                  m_primaryUser            = null;
		private UserBase                  m_secondaryUser          = null;
	}
	
	static
    {
      // Registers this class's version identifier string with ClassVersionCache when the class
      // loads.
      ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/releases/7.2.119/wfs/src/com/bridelin/storageServer/admin/MergeUsersReqHandler.java#1 $");
    }
    /**
     * Set by mergeUsers or unmergeUsers during a request and read by doTarget afterwards; because
     * it is an instance field, every call on the same handler object shares it.
     */
    private String m_returnMsg = "";
}
