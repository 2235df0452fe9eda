/*
 * Handles admin messages that servers in a group send to each other over the internal admin port,
 * and supplies the Base64 object-serialization helpers that carry task IDs and task filters inside
 * those messages. doGet parses the request body into an AdminMessage. It rejects the message when
 * parsing fails or when the sender's IP and port equal this server's own. It streams raw log files
 * for the log-file action, and otherwise passes the message to makeResponse, whose reply is
 * buffered as UTF-8 and sent with an exact content length. makeResponse dispatches on the action
 * name to task-manager, statistics, cache-reload, logging and server-state handlers, most of which
 * turn their checked exceptions into an ERROR response. Log export pauses log-file renaming in
 * LogFileManager for the whole copy and resumes it afterwards.
 */
package com.bridelin.storageServer.admin.servlet;

import com.bridelin.common.InternalException;
import com.bridelin.common.ParameterMaster;
import com.bridelin.common.PrintUTF8Writer;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.CustomLog;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.api.BridelinHttpServlet;
import com.bridelin.common.caches.CacheMaster;
import com.bridelin.fileSystem.events.StorageServerEventBrokerImpl;
import com.bridelin.storageServer.admin.AdminMessage;
import com.bridelin.storageServer.admin.IndexingStatistics;
import com.bridelin.storageServer.admin.InternalAdminUtil;
import com.bridelin.storageServer.admin.ServerGroupImpl;
import com.bridelin.storageServer.admin.ServerResponse;
import com.bridelin.storageServer.admin.Statistics;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.admin.api.LogicalServerTask;
import com.bridelin.storageServer.admin.api.ServerGroup;
import com.bridelin.storageServer.admin.api.TaskSearchFilter;
import com.bridelin.storageServer.admin.taskmanager.InternalServerTaskManager;
import com.bridelin.storageServer.admin.taskmanager.ServerTaskLocalProxy;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.util.LogFileManager;
import com.bridelin.util.XSSLog;
import com.bridelin.util.eventDump.EventDumpThread;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.PrintWriter;
import java.io.SequenceInputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.xml.sax.InputSource;

/**
 * Servlet with no per-instance state of its own; request handling runs through the static helpers
 * below, and the public constants are the action names and attribute keys an incoming message must
 * use.
 */
public class RemoteAdminServlet extends BridelinHttpServlet {

    static {ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/admin/servlet/RemoteAdminServlet.java#57 $");}

	/**
	 * Action names are compared with AdminMessage.getAction() using case-sensitive equals, so a
	 * sender must use exactly these strings.
	 */
	public static final String ACTION_TM_GET_TASK_IDS = "getAllServerTaskIDs";
    public static final String ACTION_TM_KILL_TASK = "killServerTask";
    public static final String ACTION_TM_GET_DETAILDATA = "getServerTaskDetailData";
    public static final String ACTION_TM_GET_RUNNINGDATA = "getServerTaskRunningData";
    public static final String ACTION_TM_GET_BASICDATA = "getServerTaskBasicData";
    public static final String ACTION_GET_NUMBER_OF_ASYNC_EVENTS = "getNumberOfAsyncEvents";
    /**
     * This action is handled directly in doGet rather than in makeResponse, because its reply is
     * raw log text and not a ServerResponse.
     */
    public static final String ACTION_GET_LOG_FILES = "getServerLogFiles";

    /**
     * Key of the attribute that gives the log export limit in megabytes; doGet requires its value
     * to be a String that parses as an int, and answers 500 otherwise.
     */
    public static final String MAX_FILE_SIZE_TO_SEND_MB = "maxFileSizeToSend";
	/**
 * This attribute holds the IP address of the server that sent a request
 */
    public static final String SERVER_IP_ADDRESS_ATTRIBUTE = "localIpAddress";
	/**
 * This attribute holds the port number of the server that sent a request
 */
    public static final String SERVER_INTERNAL_PORT_ATTRIBUTE = "localAdminPort";
    /**
 * This attribute holds the task ID of the server task on the remote server that should be affected
 */
	public static final String SERVER_TM_TASK_ID_ATTRIBUTE = "serverTaskIDAttribute";
    /**
 * This attribute holds whether the remote server could not find the specified task
 */
	public static final String TM_TASK_NOT_FOUND_ATTRIBUTE = "taskNotFoundAttribute";
    /**
 * This attribute holds the serialized filter for serverTasks
 */
	public static final String TM_TASK_SEARCH_FILTER_ATTRIBUTE = "taskSearchFilter";

	/**
	The action for shutting down the server.
	*/
	public static final String ACTION_SHUTDOWN_SERVER = "shutdownServer";

	/**
	The action for getting the current server state.
	*/
	public static final String ACTION_GET_SERVER_STATUS = "getServerStatus";

	/**
	The action for retrieving the current time.
	*/
	public static final String ACTION_GET_SERVER_TIME = "getServerTime";

	/**
	The action for retrieving the current server run id.
	*/
	public static final String ACTION_GET_SERVER_RUN_ID = "getServerRunId";


	/**The name of this Servlet. */
	private static String m_servletName = "xythosremoteadmin";

    /**
     * Handles an internal admin message and writes the response.
     *
     * @param req
     * @param res
     * @exception ServletException
     * @exception IOException
     */
    public void doGet(HttpServletRequest req, HttpServletResponse res)
            throws ServletException, IOException
    {
        // Only a server instance answers admin messages; otherwise the request is refused with 403
        // before the body is read, and the refusal is logged only when admin tracing is on.
        if (!ParameterMaster.SERVER_INSTANCE)
        {
            //for no-op, not error, return bad (403) http code instead of error and log error
            res.sendError(403);
            if (XSSLog.m_bAdminTrace)
            {
                XSSLog.log(35, "RemoteAdminServlet:138", "Running in APIRUN mode! Ignoring admin request and sending response with Forbidden Error (403).");
            }
            return;
        }

		//pick out the parameters from the request
        AdminMessage l_message = AdminMessage.parse(new InputSource(req.getInputStream()));
        if (l_message == null)
        {
            //if l_message is null the parsing failed; the message was not
            //encoded by one of our servers, so it is rejected
            res.sendError(HttpServletResponse.SC_FORBIDDEN);
        }
        else
        {
            if (XSSLog.m_bAdminTrace)
            {
                // The trace names the action before any validation, so rejected self-sent messages
                // are logged here as well.
                XSSLog.log(35, "RemoteAdminServlet:64", "Received '" + l_message.getAction() + "' message on internal admin port.");
            }

            // Sender address and port are read as plain strings; StringUtils.equals is null-safe,
            // so a message without these attributes causes no exception in the self check below.
            String l_senderLocalIpAdress = (String) l_message.getNameValuePairs().get(SERVER_IP_ADDRESS_ATTRIBUTE);
            String l_senderLocalInternalAdminPort = (String) l_message.getNameValuePairs().get(SERVER_INTERNAL_PORT_ATTRIBUTE);
            String l_myLocalIpAdress = ParameterMaster.getServerIPAddress();
            // The port is turned into text so it can be compared with the sender's attribute, e.g.
            // port 8081 becomes "8081"; a sender value of "08081" would not match.
            String l_myLocalInternalAdminPort = String.valueOf(ParameterMaster.getServerInternalAdminPort());

			//protect against remote server calling reload server with its own local IP and message.  That way we only call remote servers and not ourself
			if (StringUtils.equals(l_myLocalIpAdress, l_senderLocalIpAdress) && StringUtils.equals(l_myLocalInternalAdminPort, l_senderLocalInternalAdminPort))
			{
					// Received message belongs to this server, ignoring it
					res.sendError(HttpServletResponse.SC_GONE);
			}
			else if (l_message.getAction().equals(ACTION_GET_LOG_FILES))
			{
				//this action writes the log stream directly into the response
				//instead of going through makeResponse.

				if (!(l_message.getNameValuePairs().get(MAX_FILE_SIZE_TO_SEND_MB) instanceof String))
				{
					// The instanceof test also catches a missing attribute, since null is not an
					// instance of String.
					XSSLog.log(0, "RemoteAdminServlet:164", "Total log size not received for action " + ACTION_GET_LOG_FILES);
					res.sendError(javax.servlet.http.HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
					return;
				}
				String l_maxLogSizeString = (String) l_message.getNameValuePairs().get(MAX_FILE_SIZE_TO_SEND_MB);
				int l_maxLogSize = 0;
				//convert message parameter to required content, fail otherwise
				try
				{
					// new Integer parses decimal text: "10" gives 10, while "10MB" or an empty
					// string throws NumberFormatException and the request ends with 500.
					l_maxLogSize = (new Integer(l_maxLogSizeString)).intValue();
				}
				catch (NumberFormatException l_ex)
				{
					XSSLog.logException(0, "Invalid file size sent: "+l_maxLogSizeString, l_ex);
					res.sendError(javax.servlet.http.HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
					return;
				}

				// A limit of zero or less yields no stream, which still counts as success here, so
				// the caller gets a reply with no log text.
				if (writeLogFileStreamIntoResponse(res, l_maxLogSize))
				{
					res.setStatus(HttpServletResponse.SC_OK);
				}
				else
				{
					res.sendError(javax.servlet.http.HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				}
				//when we are done, flush and exit.
				res.flushBuffer();
			}
			else
			{
				//get the response from the messages
				ServerResponse l_response = makeResponse(l_message);
				//create the Stream forcing UTF-8 as the output encoding and send the response
				try
				{
					// The reply is rendered into memory first so that its byte length is known
					// before anything is sent, since the content length has to be set before the
					// body is written.
					try (ByteArrayOutputStream l_bos = new ByteArrayOutputStream(1024);
							PrintWriter l_out = new PrintUTF8Writer(l_bos, true))
					{
						l_response.writeMessage(l_out);
						// The length is the byte count of the encoded text, not its character
						// count; for example, a reply containing 'é' counts that character as two
						// bytes in UTF-8.
						res.setContentLength(l_bos.size());
						l_bos.writeTo(res.getOutputStream());
						res.setStatus(HttpServletResponse.SC_OK);
						res.flushBuffer();
					}

				}
				catch (InternalException l_sse)
				{
					// Only InternalException from writeMessage is turned into 500 here; an
					// IOException from the output stream propagates out of doGet to the container.
					XSSLog.logException(0, "InternalAdminServlet:1010", "Catch internal exception", l_sse);
					res.sendError(javax.servlet.http.HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				}
			}
        }
    }

	/**
	 * Deal with the POST request by delegating to doGet.
     * @param req
     * @param res
     * @exception ServletException
     * @exception IOException
     */
    public void doPost(HttpServletRequest req, HttpServletResponse res)
        throws ServletException, IOException
    {
        //delegate to doGet
        doGet(req, res);
    }

    /**
     * makeResponse - depending on the message create a proper response
     * This method handles the actions that the server tries to execute
     *
     * @param p_message - the received admin message
     * @return - the response to send back
     */
    public static ServerResponse makeResponse(AdminMessage p_message)
    {
        // Every branch below assigns a response, and unknown actions get ERROR, so the method
        // either returns a non-null response or lets an unchecked exception escape.
        String l_action = p_message.getAction();
        // Handlers read their own keys from these attributes and cast the values to String.
        Properties l_valuePairs = p_message.getNameValuePairs();

        ServerResponse l_response = null;

		//handle the actual request
        if (l_action.equals(ACTION_TM_GET_TASK_IDS))
        {
            // The response starts as NO_ERROR and is replaced by an ERROR response if filtering
            // fails; the isErrored check further down relies on that replacement.
            l_response = new ServerResponse(ServerResponse.NO_ERROR);
            try
            {
                String l_searchCriteriaString = (String)l_valuePairs.get(TM_TASK_SEARCH_FILTER_ATTRIBUTE);
                Set<String> l_taskIDs = null;
				// With a filter, running and archived tasks are each filtered and their IDs are
				// merged into one set, so an ID found in both lists appears once; without a
				// filter, all running and archived IDs are returned.
				if (StringUtils.isNotBlank(l_searchCriteriaString))
				{
					// A filter string that does not deserialize to a TaskSearchFilter makes
					// deserializeSearchCriteria throw InternalException, which the outer catch
					// turns into ERROR.
					TaskSearchFilter l_searchCriteria = deserializeSearchCriteria(l_searchCriteriaString);
					try
					{
						Collection< ? extends LogicalServerTask> l_runningFilteredTasks =  l_searchCriteria.filterTasks(InternalServerTaskManager.getInstance().getTasks());
						Collection< ? extends LogicalServerTask> l_archivedFilteredTasks =  l_searchCriteria.filterTasks(InternalServerTaskManager.getInstance().getArchivedTasks());
						l_taskIDs = new HashSet<String>(l_runningFilteredTasks.size() + l_archivedFilteredTasks.size());
						for (LogicalServerTask l_task : l_runningFilteredTasks)
						{
							l_taskIDs.add(l_task.getTaskId());
						}
						for (LogicalServerTask l_task : l_archivedFilteredTasks)
						{
							l_taskIDs.add(l_task.getTaskId());
						}
					}
					catch (BridelinException l_xe)
					{
						XSSLog.logException(37, "Error when filtering tasks" , l_xe);
						// On a filter failure l_taskIDs stays null, which is why the ID array is
						// only built when the response is not errored.
						l_response = new ServerResponse(ServerResponse.ERROR);
					}
				}
				else
				{
					// Archived IDs are added into the set returned for running tasks, so IDs
					// present in both collapse into one entry.
					l_taskIDs = InternalServerTaskManager.getInstance().getRunningTaskIDs();
					l_taskIDs.addAll(InternalServerTaskManager.getInstance().getArchivedTaskIDs());
				}

				if (!l_response.isErrored())
				{
					String[] l_stringArray = new String[l_taskIDs.size()];
					// The IDs travel as Base64 text of a serialized String[], which
					// deserializeStringArray turns back into an array; the array passed to toArray
					// has exactly the set's size, so toArray fills it instead of allocating a new
					// one.
					l_response.setNameValuePair(ACTION_TM_GET_TASK_IDS, serializeStringArray(l_taskIDs.toArray(l_stringArray)));
				}
            }
            catch (InternalException l_ie)
            {
                XSSLog.logException(37, "RemoteAdminServlet:142", l_ie);
                l_response = new ServerResponse(ServerResponse.ERROR);
            }
        }
        else if (l_action.equals(ACTION_TM_KILL_TASK))
        {
            // All four task actions read the ID from SERVER_TM_TASK_ID_ATTRIBUTE; a missing or
            // blank ID makes getTaskFromStringID throw, and the helper answers ERROR.
            l_response = getKillTaskResponse(getTaskIDAsString(l_valuePairs));
        }
        else if (l_action.equals(ACTION_TM_GET_DETAILDATA))
        {
            // ACTION_TM_GET_DETAILDATA is answered from the task's archived data, and
            // ACTION_TM_GET_RUNNINGDATA below from its live detail data.
            l_response = getTaskArchivedDataResponse(getTaskIDAsString(l_valuePairs));
        }
        else if (l_action.equals(ACTION_TM_GET_RUNNINGDATA))
        {
            l_response = getTaskDetailDataResponse(getTaskIDAsString(l_valuePairs));
        }
        else if (l_action.equals(ACTION_TM_GET_BASICDATA))
        {
            l_response = getTaskBasicDataResponse(getTaskIDAsString(l_valuePairs));
        }
        else if (l_action.equals("statistics"))
        {
            try
            {
                l_response = new ServerResponse(ServerResponse.NO_ERROR);
                // Each statistics action takes an optional language code and falls back to the
                // server's default language when it is absent.
                String l_languageCode = (String)l_valuePairs.get("language");
                if (l_languageCode == null)
                {
                    l_languageCode = Parameters.getDefaultLanguage();
                }
                l_response.setNameValuePair("statistics", Statistics.getStatistics(l_languageCode));
            }
            catch (StorageServerException p_sse)
            {
                XSSLog.logException(37, "RemoteAdminServlet:x1", p_sse);
                l_response = new ServerResponse(ServerResponse.ERROR);
            }
            catch (InternalException p_ie)
            {
                XSSLog.logException(37, "RemoteAdminServlet:x2", p_ie);
                l_response = new ServerResponse(ServerResponse.ERROR);
            }

        }
        else if (l_action.equals("syspropstatistics"))
        {
            l_response = new ServerResponse(ServerResponse.NO_ERROR);
            String l_languageCode = (String)l_valuePairs.get("language");
            if (l_languageCode == null)
            {
                l_languageCode = Parameters.getDefaultLanguage();
            }
            // Unlike the other statistics actions, this call is not wrapped in a try block, so any
            // unchecked exception it raises leaves makeResponse.
            l_response.setNameValuePair("syspropstatistics", Statistics.getSystemPropertyStatistics(l_languageCode));

        }
        else if (l_action.equals("alertstatistics"))
        {
			//statistics can possibly throw an BridelinException
            try
            {
                l_response = new ServerResponse(ServerResponse.NO_ERROR);
                String l_languageCode = (String)l_valuePairs.get("language");
                if (l_languageCode == null)
                {
                    l_languageCode = Parameters.getDefaultLanguage();
                }
                l_response.setNameValuePair("alertstatistics", Statistics.getServerAlerts(l_languageCode));
            }
            catch (BridelinException p_ie)
            {
                XSSLog.logException(37, "RemoteAdminServlet:284", p_ie);
                l_response = new ServerResponse(ServerResponse.ERROR);
            }
        }
        else if (l_action.equals("indexingstatistics"))
        {
			//statistics can possibly throw an BridelinException
            try
            {
                l_response = new ServerResponse(ServerResponse.NO_ERROR);
                String l_languageCode = (String)l_valuePairs.get("language");
                if (l_languageCode == null)
                {
                    l_languageCode = Parameters.getDefaultLanguage();
                }
                l_response.setNameValuePair("indexingstatistics", IndexingStatistics.getStatistics(l_languageCode));
            }
            catch (StorageServerException p_sse)
            {
                XSSLog.logException(37, "RemoteAdminServlet:x1", p_sse);
                    l_response = new ServerResponse(ServerResponse.ERROR);
            }
            catch (BridelinException p_ie)
            {
                XSSLog.logException(37, "RemoteAdminServlet:x2", p_ie);
                l_response = new ServerResponse(ServerResponse.ERROR);
            }
        }
		else if (l_action.equals("reload-all"))
		{
			//reload can possibly throw an InternalException
			try
			{
				if (XSSLog.m_bAdminTrace)
				{
					// getIsLocal only changes the trace text here; reload-all performs the same
					// forced reload whether the message came from this server or from another one.
					XSSLog.log(35, "RemoteAdminServlet:117", "Reloading all caches & parameters based on message from " + (p_message.getIsLocal() ? "self." : "remote server."));
				}
				CacheMaster.forceReloadAll();
				l_response = new ServerResponse(ServerResponse.NO_ERROR);
			}
			catch (InternalException p_ie)
			{
				XSSLog.logException(37, "RemoteAdminServlet:x3", p_ie);
				l_response = new ServerResponse(ServerResponse.ERROR);
			}
		}
        else if (l_action.equals("reload"))
        {
            //reload can possibly throw an InternalException
            try
            {
                // A message this server sent to itself goes to the local variant, and one from
                // another server goes to CacheMaster.reload; both receive the full attribute set.
                if (p_message.getIsLocal())
                {
                    CacheMaster.reloadLocal(l_valuePairs);
                }
                else
                {
                    CacheMaster.reload(l_valuePairs);
                }

                if (XSSLog.m_bAdminTrace)
                {
                    XSSLog.log(35, "RemoteAdminServlet:135", "Reloading local caches & parameters based on message from " + (p_message.getIsLocal() ? "self." : "remote server."));
                }
                l_response = new ServerResponse(ServerResponse.NO_ERROR);
            }
            catch (InternalException p_ie)
            {
                XSSLog.logException(37, "RemoteAdminServlet:x4", p_ie);
                l_response = new ServerResponse(ServerResponse.ERROR);
            }
        }
        else if (l_action.equals("update-entries"))
        {
            //update-entries can possibly throw an exception
            try
            {
                if (p_message.getIsLocal())
                {
                    // Same local/remote split as reload; unlike most handlers, a failure here is
                    // reported as ERROR without being logged.
                    CacheMaster.updateEntriesLocal(l_valuePairs);
                }
                else
                {
                    CacheMaster.updateEntries(l_valuePairs);
                }

                if (XSSLog.m_bAdminTrace)
                {
                    XSSLog.log(35, "RemoteAdminServlet:151", "Updating certain caches based on message from " + (p_message.getIsLocal() ? "self." : "remote server."));
                }
                l_response = new ServerResponse(ServerResponse.NO_ERROR);
            }
            catch (InternalException p_sse)
            {
                l_response = new ServerResponse(ServerResponse.ERROR);
            }
        }
        else if (l_action.equals("log-tag"))
        {
            //add logging tag
            try
            {
                String l_tag = (String)l_valuePairs.get("tag");
                // The numeric attributes are parsed with new Integer; a missing or non-numeric id,
                // hours or minutes raises NumberFormatException, which is unchecked and is not
                // caught by this block.
                int l_id = new Integer((String)l_valuePairs.get("id")).intValue();
                String l_comment = (String)l_valuePairs.get("comment");
                int l_hours = new Integer((String)l_valuePairs.get("hours")).intValue();
                int l_minutes = new Integer((String)l_valuePairs.get("minutes")).intValue();

                InternalAdminUtil.insertLoggingTagIntoLocalLogFile(l_tag, l_id, l_comment, l_hours, l_minutes);
                l_response = new ServerResponse(ServerResponse.NO_ERROR);
            }
            catch (BridelinException l_e)
            {
				CustomLog.swallowExceptionWithoutLogging("Historical reasons, should be once checked and corrected", l_e);
                l_response = new ServerResponse(ServerResponse.ERROR);
            }
        }
        else if (l_action.equals("event-dump"))
        {
            // Dumps event tables
            try
            {
                // The dump runs on its own thread, so NO_ERROR only reports that the thread was
                // started, not that the dump finished.
                if (ParameterMaster.SERVER_INSTANCE)
                {
                    EventDumpThread l_edt = new EventDumpThread();
                    l_edt.start();
                }
                l_response = new ServerResponse(ServerResponse.NO_ERROR);
            }
            catch (Exception l_e)
            {
                XSSLog.logException(37, "RemoteAdminServlet:x5", l_e);
                l_response = new ServerResponse(ServerResponse.ERROR);
            }
        }
		else if (l_action.equals(ACTION_GET_SERVER_STATUS))
		{
			//the status depends on whether the server is ready (1) or not (4)
			int l_status = ParameterMaster.isReady() ? 1 : 4;
			l_response = new ServerResponse(ServerResponse.NO_ERROR);
			l_response.setNameValuePair(ACTION_GET_SERVER_STATUS, Integer.toString(l_status));
		}
		else if (l_action.equals("dumpthreads"))
		{
			String l_languageCode = (String) l_valuePairs.get("language");
			if (l_languageCode == null)
				l_languageCode = Parameters.getDefaultLanguage();

			l_response = new ServerResponse(ServerResponse.NO_ERROR);
			l_response.setNameValuePair("dumpthreads", Statistics.getThreadDump(l_languageCode));
		}
		else if (l_action.equals(ACTION_GET_NUMBER_OF_ASYNC_EVENTS))
		{
			l_response = new ServerResponse(ServerResponse.NO_ERROR);
			l_response.setNameValuePair(ACTION_GET_NUMBER_OF_ASYNC_EVENTS, Integer.toString(StorageServerEventBrokerImpl.getNumberOfAsyncEvents()));
		}
		else if (l_action.equals(ACTION_SHUTDOWN_SERVER))
		{
			l_response = new ServerResponse(ServerResponse.NO_ERROR);
			try
			{
				// ERROR is returned only if shutdownServer throws; otherwise NO_ERROR is returned
				// once the call comes back.
				AdminUtil.shutdownServer();
			}
			catch (Exception l_ie)
			{
				XSSLog.logException(37, "RemoteAdminServlet:429", l_ie);
				l_response = new ServerResponse(ServerResponse.ERROR);
			}
		}
		else if (l_action.equals(ACTION_GET_SERVER_TIME))
		{
			l_response = new ServerResponse(ServerResponse.NO_ERROR);
			// Milliseconds since the epoch, sent as decimal text.
			l_response.setNameValuePair(ACTION_GET_SERVER_TIME, Long.toString(System.currentTimeMillis()));
		}
		else if (l_action.equals(ACTION_GET_SERVER_RUN_ID))
		{
			l_response = new ServerResponse(ServerResponse.NO_ERROR);
			l_response.setNameValuePair(ACTION_GET_SERVER_RUN_ID, String.valueOf(ParameterMaster.getServerRunId()));
		}
        else
        {
            // Unrecognised action names, including different-case spellings of known ones, get a
            // plain ERROR response.
            l_response = new ServerResponse(ServerResponse.ERROR);
        }
        return l_response;
    }

    /**
     * Returns stream with all necessary log files inside recreated in file name order,
     * oldest first, limited to the given size.
     * 
     * The stream is closed inside writeLogFileStreamIntoResponse.
     * 
     * @param p_maxLogSizeMb max megabytes to return; nothing is returned if not positive.
     * @throws java.io.IOException 
     * @return Input stream for all logs files starting from older, or null if log files not found for some reason.
     */
    public static InputStream getStreamOfLogFiles(int p_maxLogSizeMb) throws IOException
    {
        // A limit of zero or less means there is nothing to export, and the method returns null,
        // which writeLogFileStreamIntoResponse treats as no log found.
        if (p_maxLogSizeMb <= 0)
        {
            return null;
        }
        ServerGroup l_oneServerGroup = ServerGroup.getCurrentServerGroup();
        // The current log path and the number of rotated versions come from the current server
        // group's settings, read through the ServerGroupImpl cast.
        String l_logFileName = ((ServerGroupImpl) l_oneServerGroup).LOG_FILE_NAME.getValue();
        int l_fileVersions = ((ServerGroupImpl) l_oneServerGroup).LOG_FILE_VERSIONS.getIntValue();
        List<InputStream> l_inputStreams = new ArrayList<>();
        try
        {
            if (StringUtils.isNotBlank(l_logFileName))
            {
                // Megabytes are widened to long before multiplying, so a limit of 4096 MB gives
                // 4294967296 bytes instead of overflowing int.
                long l_maxLogSizeToExportBytes = ((long) p_maxLogSizeMb) * 1024 * 1024;
                LinkedList<File> l_filesToExport = new LinkedList<File>();
                // Number of bytes to drop from the start of the first file in the list, so that
                // the exported total matches the limit.
                long l_skipInLastFile = 0;
                //add latest file
                File l_logFileLatest = new File(l_logFileName);
                if (l_logFileLatest.isFile())
                {
                    //add all possible old files, keep internal state to be able to skip in last file
                    long l_usedSizeBytes = 0;
                    // The current log is always included, even when it alone exceeds the limit; in
                    // that case only its tail is kept.
                    l_filesToExport.add(l_logFileLatest);
                    // Example for the else branch: with a 1 MB limit and a 1572864-byte current
                    // log, no rotated file is added and the first 524288 bytes of the current log
                    // are skipped.
                    if (l_logFileLatest.length() <= l_maxLogSizeToExportBytes)
                    {
                        l_usedSizeBytes = l_logFileLatest.length();
                        // we have space for some old files, fill with them
                        for (int i = 1; i <= l_fileVersions; i++)
                        {
                            // Each rotated version is put in front of the list, so after reading
                            // log.1 and then log.2 the list is [log.2, log.1, log].
                            File l_logFileOldVersion = new File(l_logFileName + "." + i);
                            // The scan stops at the first missing suffix, so if log.1 and log.3
                            // exist but log.2 does not, only log.1 is considered.
                            if (!l_logFileOldVersion.isFile())
                            {
                                break;
                            }
                            l_filesToExport.addFirst(l_logFileOldVersion);
                            // Example: limit 2 MB (2097152 bytes), current log 1572864 bytes,
                            // log.1 1048576 bytes; their sum of 2621440 exceeds the limit, so
                            // log.1 is still added, but 524288 bytes are skipped at its start and
                            // the scan ends.
                            if (l_usedSizeBytes + l_logFileOldVersion.length() > l_maxLogSizeToExportBytes)
                            {
                                l_skipInLastFile = l_usedSizeBytes + l_logFileOldVersion.length() - l_maxLogSizeToExportBytes;
                                break;
                            }
                            l_usedSizeBytes += l_logFileOldVersion.length();
                        }
                    }
                    else
                    {
                        // the latest log alone exceeds the limit, add nothing else
                        l_skipInLastFile = l_logFileLatest.length() - l_maxLogSizeToExportBytes;
                    }
                }

                // Only the first file actually opened gets the skip; if the first listed file is
                // no longer a file, the flag stays set and the skip is applied to the next file
                // that exists.
                boolean l_processingOldestLog = true;
                for (File l_logFileOld : l_filesToExport)
                {
                    if (l_logFileOld.isFile())
                    {
                        if (l_processingOldestLog)
                        {
                            l_processingOldestLog = false;
                            // skip start of the last log if defined
                            InputStream l_fileStream = Files.newInputStream(l_logFileOld.toPath());
                            l_fileStream.skip(l_skipInLastFile);
                            l_inputStreams.add(l_fileStream);
                        }
                        else
                        {
                            l_inputStreams.add(new FileInputStream(l_logFileOld));
                        }
                    }
                }
            }
            // SequenceInputStream reads the files one after another as a single stream and closes
            // each one when it reaches its end; null is returned when no file could be opened.
            return l_inputStreams.size() > 0 ? new SequenceInputStream(Collections.enumeration(l_inputStreams)) : null;
        }
        catch (Exception l_ex)
        {
            // On a failure, every stream opened so far is closed before the original exception is
            // rethrown. Rethrowing the caught Exception compiles with only IOException declared
            // because of precise rethrow: the try block can throw only IOException and unchecked
            // exceptions.
            try
            {
                for (InputStream l_inputStream : l_inputStreams)
                {
                    l_inputStream.close();
                }
            }
            catch (Exception l_exInner)
            {
				CustomLog.swallowExceptionWithoutLogging("Historical reasons, should be once checked and corrected", l_exInner);
                //must silently catch this, we are finishing with exception anyway an inner exception is not interesting
            }
            //re throw original.
            throw l_ex;
        }
    }

    /**
     * Returns the name of this servlet.
     */
    public static String getBridelinServletName()
    {
        return m_servletName;
    }

    /**
     * Produces Base64 text that can sit in a message attribute; deserializeStringArray is the
     * reverse.
     */
    public static String serializeStringArray(String[] p_array) throws InternalException
    {
        return serializeObject(p_array);
    }

    public static String[] deserializeStringArray(String p_arrayAsString) throws InternalException
    {
        Object l_object = deserializeObject(p_arrayAsString);
        String[] l_taskIDs = null;
        try
        {
            // A serialized null passes this cast and is returned as null; any other object that is
            // not a String[] ends in InternalException.
            l_taskIDs = (String[]) l_object;
        }
        catch (ClassCastException l_ex)
        {
            throw new InternalException("Parameter for deserialization was not array" , l_ex);
        }
        return l_taskIDs;
    }

    public static String serializeSearchCriteria(TaskSearchFilter p_searchCriteria) throws InternalException
    {
        return serializeObject(p_searchCriteria);
    }

    public static TaskSearchFilter deserializeSearchCriteria(String p_searchCriteriaAsString) throws InternalException
    {
        Object l_object = deserializeObject(p_searchCriteriaAsString);
        TaskSearchFilter l_searchCriteria = null;
        try
        {
            // The package check in deserializeObject accepts many classes, so this cast is what
            // makes sure the caller receives a TaskSearchFilter; any other accepted object ends in
            // InternalException.
            l_searchCriteria = (TaskSearchFilter) l_object;
        }
        catch (ClassCastException l_ex)
        {
            throw new InternalException("Parameter for deserialization was not Search Criteria object" , l_ex);
        }
        return l_searchCriteria;
    }

    /**
     * Diagnostic method, writes the log files into the output stream of the response.
     *
     * @param p_res response to add data into.
     * @param p_maxLogSizeMb what is max allowed size for log returned.
     * @return false if renaming of log files could not be disabled or re-enabled, true otherwise.
     * @throws java.io.IOException
     */
    private boolean writeLogFileStreamIntoResponse(HttpServletResponse p_res, int p_maxLogSizeMb) throws IOException
    {
        // By doing this we dont have problems with concurrent logs writings, which cause exceptions e.g. recreating files
        // and copying while writing works.
        try
        {
            // If renaming cannot be paused, nothing is sent and no resume is attempted; once the
            // pause succeeds, the finally block always tries to resume renaming, whatever happens
            // while copying.
            LogFileManager.getInstance().temporarilyDisableRenamingFiles();
        }
        catch (InternalException l_e)
        {
            XSSLog.logException(0, "DiagnoseBase:408", l_e);
            return false;
        }
        InputStream l_input = null;
        try
        {
            l_input = getStreamOfLogFiles(p_maxLogSizeMb);
            if (l_input != null)
            {
                // reset clears any buffered data, headers and status, so the response carries only
                // the log bytes; it also leaves the body empty, which setBufferSize requires
                // before it can be called.
                p_res.reset();
                p_res.setBufferSize(DEFAULT_BUFFER_SIZE);
                p_res.setContentType("text/plain");
                // copy stream content into one HTMLResponse
                try (BufferedInputStream input = new BufferedInputStream(l_input, DEFAULT_BUFFER_SIZE))
                {
                    try (BufferedOutputStream output = new BufferedOutputStream(p_res.getOutputStream(), DEFAULT_BUFFER_SIZE))
                    {
                        byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
                        int length;
                        // read returns -1 at the end of the stream; a read into this non-empty
                        // buffer returns at least one byte or -1, so the > 0 test ends the loop
                        // only at the end.
                        while ((length = input.read(buffer)) > 0)
                        {
                            output.write(buffer, 0, length);
                        }
                    }
                }
            }
            else if (XSSLog.m_bInfo)
            {
                XSSLog.log(1, "RemoteAdminServlet:396", "Log file not found for diagnostic purpose on " + ParameterMaster.getServerIPAddress() + ":" + ParameterMaster.getServerInternalAdminPort());
            }
        }
        finally
        {
            if (l_input != null)
            {
                // Closing the sequence stream also closes any file streams that were not read to
                // the end.
                l_input.close();
            }
            try
            {
                // A failure to resume renaming turns the result into false even after a complete
                // copy; a return inside finally also discards any IOException raised while
                // copying.
                LogFileManager.getInstance().enableRenamingFilesAfterTemporaryStop();
            }
            catch (InternalException l_e)
            {
                XSSLog.logException(0, "DiagnoseBase:427", l_e);
                return false;
            }
        }
        return true;
    }

    private static String serializeObject(Serializable p_object) throws InternalException
    {
        ByteArrayOutputStream l_baos = new ByteArrayOutputStream();
        ObjectOutputStream l_oos = null;
        try
        {
            try
            {
                // The object stream is closed in finally before the byte array is read, which
                // flushes all buffered serialization data into l_baos.
                l_oos = new ObjectOutputStream(l_baos);
                l_oos.writeObject(p_object);
            }
            finally
            {
                if (l_oos != null)
                {
                    l_oos.close();
                }
            }
        }
        catch (IOException l_ioe)
        {
            throw new InternalException(l_ioe);
        }
        // Base64 output is ASCII, so turning it into a String as UTF-8 keeps the same characters;
        // every 3 serialized bytes become 4 Base64 characters.
        return new String(Base64.encodeBase64(l_baos.toByteArray()), StandardCharsets.UTF_8);
    }

    private static Object deserializeObject(String p_objectAsString) throws InternalException
    {
        // Null, empty or whitespace-only input is refused before any decoding.
        if (StringUtils.isBlank(p_objectAsString))
        {
            throw new InternalException("Received empty object for deserialization" );
        }

        byte[] l_data = Base64.decodeBase64(p_objectAsString.getBytes(StandardCharsets.UTF_8));
        ObjectInputStream l_ois = null;
        Object l_object = null;

        try
        {
            try
            {
                // resolveClass runs for each class descriptor in the stream before an object of
                // that class is built, so rejecting a class stops the whole read with
                // InvalidClassException, which the IOException catch below wraps in
                // InternalException.
                l_ois = new ObjectInputStream(new ByteArrayInputStream(l_data))
                {
                    @Override
                    protected Class<?> resolveClass(ObjectStreamClass p_desc) throws IOException, ClassNotFoundException
                    {
                        // super.resolveClass loads the class first, so an unknown class name fails
                        // with ClassNotFoundException before the package check runs.
                        Class<?> l_class = super.resolveClass(p_desc);
                        if (!isDeserializableClass(l_class))
                        {
                            throw new InvalidClassException(p_desc.getName(), "Class not accepted for deserialization");
                        }
                        return l_class;
                    }
                };
                l_object = l_ois.readObject();
            }
            finally
            {
                if (l_ois != null)
                {
                    l_ois.close();
                }
            }
        }
        catch (ClassNotFoundException l_cnfex)
        {
            throw new InternalException(l_cnfex);
        }
        catch (IOException l_ioex)
        {
            throw new InternalException(l_ioex);
        }
        return l_object;
    }

    private static boolean isDeserializableClass(Class<?> p_class)
    {
        Class<?> l_class = p_class;
        // Array types are unwrapped to their element type, so String[][] is checked as String and
        // int[] as int.
        while (l_class.isArray())
        {
            l_class = l_class.getComponentType();
        }
        // Primitive element types, such as the int of an int[], are accepted without a name check.
        if (l_class.isPrimitive())
        {
            return true;
        }
        String l_name = l_class.getName();
        // Classes are accepted by package prefix alone: java.util.HashSet or any com.bridelin type
        // passes, while java.io.File is refused.
        return l_name.startsWith("java.lang.") || l_name.startsWith("java.util.") || l_name.startsWith("java.math.")
                || l_name.startsWith("java.time.") || l_name.startsWith("com.bridelin.");
    }

    private static ServerResponse getKillTaskResponse(String p_taskIDString)
    {
        // A kill request answers NO_ERROR even when no task has the given ID; only a blank ID or
        // another BridelinException produces ERROR.
        ServerResponse l_response = new ServerResponse(ServerResponse.NO_ERROR);
        try
        {
            ServerTaskLocalProxy l_task = getTaskFromStringID(p_taskIDString);
            if (l_task != null)
            {
                // requestKill returns false when the task has already finished; that only changes
                // the trace message, not the response.
                boolean l_killOrderReceived = l_task.requestKill();
                String l_logMessage = "Requested kill for task ID " + p_taskIDString;
                if (!l_killOrderReceived)
                {
                    l_logMessage += " but task already finished.";
                }
                if (XSSLog.m_bAdminTrace)
                {
                    XSSLog.log(35, "RemoteAdminServlet:281", l_logMessage);
                }
            }

        }
        catch (BridelinException l_ie)
        {
            XSSLog.logException(37, "RemoteAdminServlet:142", l_ie);
            l_response = new ServerResponse(ServerResponse.ERROR);
        }
        return l_response;
    }

    private static ServerResponse getTaskArchivedDataResponse(String p_taskIDString)
    {
        ServerResponse l_response = new ServerResponse(ServerResponse.NO_ERROR);
        try
        {
            ServerTaskLocalProxy l_task = getTaskFromStringID(p_taskIDString);
            if (l_task != null)
            {
                l_response.setNameValuePair(ACTION_TM_GET_DETAILDATA, l_task.getEncodedArchivedData());
            }
            else
            {
                // A missing task still yields NO_ERROR; it is marked by the not-found attribute,
                // whose value is its own key.
                l_response.setNameValuePair(TM_TASK_NOT_FOUND_ATTRIBUTE, TM_TASK_NOT_FOUND_ATTRIBUTE);
            }
        }
        catch (BridelinException l_ie)
        {
            XSSLog.logException(37, "RemoteAdminServlet:337", l_ie);
            l_response = new ServerResponse(ServerResponse.ERROR);
        }
        return l_response;
    }

    private static ServerResponse getTaskDetailDataResponse(String p_taskIDString)
    {
        ServerResponse l_response = new ServerResponse(ServerResponse.NO_ERROR);
        try
        {
            ServerTaskLocalProxy l_task = getTaskFromStringID(p_taskIDString);
            if (l_task != null)
            {
                l_response.setNameValuePair(ACTION_TM_GET_RUNNINGDATA, l_task.getDetailTaskData().encode());
            }
            else
            {
                l_response.setNameValuePair(TM_TASK_NOT_FOUND_ATTRIBUTE, TM_TASK_NOT_FOUND_ATTRIBUTE);
            }
        }
        catch (BridelinException l_ie)
        {
            XSSLog.logException(37, "RemoteAdminServlet:337", l_ie);
            l_response = new ServerResponse(ServerResponse.ERROR);
        }
        return l_response;
    }

    private static ServerResponse getTaskBasicDataResponse(String p_taskIDString)
    {
        ServerResponse l_response = new ServerResponse(ServerResponse.NO_ERROR);
        try
        {
            ServerTaskLocalProxy l_task = getTaskFromStringID(p_taskIDString);
            if (l_task != null)
            {

                l_response.setNameValuePair(ACTION_TM_GET_BASICDATA, l_task.getEncodedBasicData());
            }
            else
            {
                l_response.setNameValuePair(TM_TASK_NOT_FOUND_ATTRIBUTE, TM_TASK_NOT_FOUND_ATTRIBUTE);
            }
        }
        catch (BridelinException l_ie)
        {
            XSSLog.logException(37, "RemoteAdminServlet:400", l_ie);
            l_response = new ServerResponse(ServerResponse.ERROR);
        }
        return l_response;
    }

    private static ServerTaskLocalProxy getTaskFromStringID(String p_taskIDString) throws InternalException
    {
        if (StringUtils.isBlank(p_taskIDString))
        {
            throw new InternalException("The task ID was not specified in the request" );
        }

        // Returns whatever the task manager gives for the ID; callers treat null as meaning there
        // is no such task.
        ServerTaskLocalProxy l_task = InternalServerTaskManager.getInstance().getTask(p_taskIDString);
        return l_task;
    }

    private static String getTaskIDAsString(Properties p_prop)
    {
        // Null when the attribute is absent, which getTaskFromStringID then rejects as a blank ID.
        return (String)p_prop.get(SERVER_TM_TASK_ID_ATTRIBUTE);
    }

    /** Size of the buffer used when streaming the file */
    private static int DEFAULT_BUFFER_SIZE = 65536;
}
