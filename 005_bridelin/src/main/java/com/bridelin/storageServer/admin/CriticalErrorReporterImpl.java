package com.bridelin.storageServer.admin;

import com.bridelin.common.FormatString;
import com.bridelin.common.ParameterMaster;
import com.bridelin.common.StringUtil;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.MessageBundle;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.admin.sql.CriticalErrorSql;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.notification.Deliverer;
import com.bridelin.util.EmailMessager;
import com.bridelin.util.MessageBundleImpl;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ServletUtil;

import java.sql.Timestamp;

/**
 * Singleton object that manages reporting of critical errors to the administrator. Error messages and a stack trace
 * are logged, and are emailed to the administrator.
 *
 * <pre>
 * $RCSfile: CriticalErrorReporterImpl.java,v $ - $Revision: #27 $
 * </pre>
 */
public class CriticalErrorReporterImpl
{
	public static final int ERROR_THREAD_NOT_RUNNING = 0;
	public static final int ERROR_WORKFLOW_EXECUTOR_PAUSED = 1;
	public static final int ERROR_MISSING_SERVER_GROUP = 2;
	public static final int ERROR_MISSING_BLOB = 3;
	public static final int ERROR_RUNTIME_PROP_FORMAT = 4;
	public static final int ERROR_MULTIPLE_CLASSES = 5;
	public static final int ERROR_IP_ADDRESS_MISCONFIGURED = 6;
	public static final int ERROR_ORPHANED_WORKFLOWS = 7;
	public static final int ERROR_MISCONFIGURED_DOCSTORE = 8;
	public static final int ERROR_INTER_SERVER_COMMUNICATION = 9;
	public static final int ERROR_TRASH_PRUNING_REPEATED_ENTRIES = 10;
	public static final int ERROR_INCORRECT_TEMPORARY_STORAGE_LOCATION = 11;
	public static final int ERROR_INVALID_ENTRY_NAME = 12;
	public static final int ERROR_SERVER_TIME_SYNCHRONIZATION = 13;
	public static final int ERROR_ORPHANED_PROPERTIES = 14;
	public static final int ERROR_BADLY_NAMED_VIRTUAL_SERVER = 15;
	public static final int ERROR_ORPHANED_PARSE_FILES = 16;
	public static final int ERROR_INDEX_DIR_MISSING = 17;
	public static final int ERROR_INDEX_DIR_OFFSET = 18;
	public static final int ERROR_SECURITY_MANAGER_UNSAFE = 19;
	public static final int ERROR_IDX_QUEUE_THRESHOLD_EXCEEDED = 20;
	public static final int ERROR_INVALID_LDAP_OBJECT_DETECTED = 21;

	private static final String CRITICAL_ERROR_IDENTIFIER = "XAL-";

	private static final String LANG_EN  = "en";


	/**
	 * @return the singleton reporter instance
	 */
	public static CriticalErrorReporterImpl getInstance()
	{
		// m_singleton is assigned during static initialisation, so null here means getInstance was
		// called while this class was still initialising.
		if ( m_singleton == null )
			throw new NullPointerException("probable circular dependency");
		return m_singleton;
	}

	/**
	 * Method for reporting a critical error condition to the administrator.
	 * @param p_type the type of critical error from the enumeration defined above.
	 * @param p_details high-level details of the critical error that will be included both in the log file and the email.
	 */
	public void reportCriticalError(int p_type, String p_details)
	{
		reportCriticalError(p_type, p_details, null);
	}

	/**
	 * Method for reporting a critical error condition to the administrator with the additional throwable instance.
	 * @param p_type the type of critical error from the enumeration defined above.
	 * @param p_details high-level details of the critical error that will be included both in the log file and the email.
	 * @param p_throwable a throwable that represents the critical error to be reported to the administrator.
	 */
	public void reportCriticalError(int p_type, String p_details, Throwable p_throwable)
	{
		Context l_context = null;
		try
		{
			l_context = AdminUtil.getContextForAdmin("CriticalErrorReporterImpl:83");

			// English bundle for the log, default language bundle for the e-mail
			MessageBundle l_msgBundleEnglish = 	MessageBundleImpl.getStorageServerMessageBundle(LANG_EN);
			MessageBundle l_msgBundleDefault = 	MessageBundleImpl.getDefaultStorageServerMessageBundle();

			boolean l_mailWasSentFlag = false;  //whether mail was sent or not

			// Looked up before any formatting so the throttling decision and the
			// insert-versus-update choice below use the same value.
			Timestamp l_lastNotification = getLastNotificationDate(p_type, l_context);
			Timestamp l_now = ServletUtil.getGMT();

			// Every report gets a fresh identifier, whether or not mail is sent, so the log entry
			// and any e-mail for one report share the same reference.
			int l_identifier = Deliverer.getNextNumberInSequence();
			String l_issueIdentifier = CRITICAL_ERROR_IDENTIFIER+l_identifier;

			// Unknown types give a null key from getMessageKey; what the bundle does with a null
			// key decides whether this throws.
			String l_descLangEnglish = getFormattedMessage(getMessageKey(p_type), new Object[0],
				l_msgBundleEnglish);

			// prepare "common" details that go to the file log
			StringBuffer l_commonDetailsLangEnglish= new StringBuffer();
			l_commonDetailsLangEnglish.append(
					getFormattedMessage(
						"XM_CRITICAL_ERROR_BODY",
						new Object[] {l_issueIdentifier, l_descLangEnglish, p_details},
						l_msgBundleEnglish
					)
			);

			// Append the stack trace from the throwable
			if (p_throwable != null)
			{
				l_commonDetailsLangEnglish.append(
						getFormattedMessage(
							"XM_CRITICAL_ERROR_BODY_EXCEPTION",
							null,
							l_msgBundleEnglish
						)
				);
				// Only the frames of this throwable are appended; its message and any cause chain
				// are not included.
				StackTraceElement[] l_stack = p_throwable.getStackTrace();
				for (StackTraceElement l_elem : l_stack)
				{
					l_commonDetailsLangEnglish.append("     " + l_elem.toString() + "\n");
				}
			}

			// common details in default language
			String l_descLangDefault = getFormattedMessage(getMessageKey(p_type),new Object[0],
				l_msgBundleDefault);
			StringBuffer l_commonDetailsLangDefault = new StringBuffer();
			l_commonDetailsLangDefault.append(
					getFormattedMessage(
						"XM_CRITICAL_ERROR_BODY",
						new Object[] {l_issueIdentifier, l_descLangDefault, p_details},
						l_msgBundleDefault
					)
				);

			// Append the stack trace from the throwable
			if (p_throwable != null)
			{
				l_commonDetailsLangDefault.append(
					getFormattedMessage(
						"XM_CRITICAL_ERROR_BODY_EXCEPTION",
						null,
						l_msgBundleDefault
					)
				);
				StackTraceElement[] l_stack = p_throwable.getStackTrace();
				for (StackTraceElement l_elem : l_stack)
				{
					l_commonDetailsLangDefault.append("     " + l_elem.toString() + "\n");
				}
			}

			// Throttling window: a mail goes out only when no earlier notification is recorded for
			// this type or the last one is older than the configured period in minutes. For
			// example, a period of 60 gives 60 * 60 * 1000 = 3,600,000 ms. The leading 1L keeps
			// the product in long arithmetic so large periods cannot overflow int.
			if (l_lastNotification == null || (l_now.getTime() - l_lastNotification.getTime()) >
					(1L * Parameters.getCriticalErrorNotificationPeriod() * 60L * 1000L))
			{
				// mail is allowed to be sent

				if(Parameters.getCriticalErrorAdministratorsEmail() == null ||
						"".equals(Parameters.getCriticalErrorAdministratorsEmail()) ||
						Parameters.getNotificationSenderEmail() == null ||
						"".equals(Parameters.getNotificationSenderEmail()))
				{
					XSSLog.log(37,
						"CriticalErrorReporterImpl:80",
						"Critical error sender's or receiver's address is set to an empty"
						+ " or null string, could not send alert e-mail to the admin " + l_issueIdentifier);
				}
				else
				{
					//prepare email message, use already prepared details
					StringBuffer l_diagnosticMessage = new StringBuffer();


					String l_ipAddress = ParameterMaster.getServerIPAddress();
					// Same minutes-to-milliseconds conversion as the throttling check, but read
					// through ParameterMaster; it is only shown as text in the mail header.
					long      l_sendInterval = 1L * ParameterMaster.CRITICAL_ERROR_NOTIFICATION_PERIOD.getIntValue() * 60L * 1000L;
					String l_interval = FormatString.millisToLongDHMS(l_sendInterval, Parameters.getDefaultLanguage());

					// Add the header and datetime information to the mail message
					l_diagnosticMessage.append(
							getFormattedMessage(
									"XM_CRITICAL_ERROR_EMAIL_HEADER",
									new Object[] { l_ipAddress, ServletUtil.getGMT(), l_interval, l_issueIdentifier },
									l_msgBundleDefault));


					//Add the common detail information to the message
					l_diagnosticMessage.append(l_commonDetailsLangDefault);
						String l_subject = getFormattedMessage(
								"XM_CRITICAL_ERROR_EMAIL_SUBJECT",
								new Object[] {l_issueIdentifier},
								l_msgBundleDefault);

					// Action: send the e-mail
					try
					{
						EmailMessager.sendSimpleEmail(
							Parameters.getCriticalErrorAdministratorsEmail(),		// recipient
							Parameters.getNotificationSenderEmail(),	// sender
							l_subject,						// subject
							"text/plain",								// content type
							l_diagnosticMessage.toString());			// content
						l_mailWasSentFlag = true;
					}
					catch (Exception l_ex)
					{
						// don't rethrow; the failure is logged and the log entry reports the mail as not sent
						XSSLog.logException(37,
							"CriticalErrorReporterImpl:85",
							"Could not send alert email to the administrator " + l_issueIdentifier,
							l_ex);
					}

					// The notification timestamp is recorded only after a successful send, so a
					// failed mail does not start a new throttling window and the next report may
					// try again.
					if (l_mailWasSentFlag)
					{
						// we can only update the table if the mail was actually sent
			 			if (l_lastNotification == null)
							insertLastNotificationDate(p_type, l_context);
						else 	// table entry exist, update it
							updateLastNotificationDate(p_type, l_context);

						// Commit must follow the insert or update; the finally block always rolls
						// back, so without this commit the timestamp would be discarded and every
						// report would mail again.
						l_context.commitContext();
					}
				}
			}

			// Action: log to a file, only in English
			XSSLog.log(37, "CriticalErrorReporterImpl:97",
				l_commonDetailsLangEnglish.toString() + (
					l_mailWasSentFlag	?
						getFormattedMessage(
							"XM_CRITICAL_ERROR_EMAIL_SENT",
							new Object[0],
							l_msgBundleEnglish
						)	:
						getFormattedMessage(
							"XM_CRITICAL_ERROR_EMAIL_NOT_SENT",
							new Object[0],
							l_msgBundleEnglish
						)
				)
			);
		}
		catch (BridelinException l_xe)
		{
			// Fallback when message lookup, database access or commit fails: the raw type, details
			// and stack trace are still logged, without localisation.
			XSSLog.logException(37, "CriticalErrorReporter:211",
					"Exception occured when reporting critical error", l_xe);
			String l_stackTrace = "N/A (no exception provided)";
			if (p_throwable != null)
			{
				l_stackTrace = StringUtil.getExceptionStackTrace(p_throwable);
			}
			XSSLog.log(37, "CriticalErrorReporter:220",
					"Critical error, type: " + p_type + ", message: " + p_details + ", stacktrace: "
					+ l_stackTrace);
		}
		finally
		{
			if (l_context != null)
			{
				try
				{
					// Always runs, even after a commit, so a failure anywhere above leaves no
					// partial notification row behind.
					l_context.rollbackContext();
				}
				catch (BridelinException l_xe)
				{
					XSSLog.logException(37, "CriticalErrorReporter:227",
							"Unable to rollback context when reporting critical error", l_xe);
				}
			}
		}
	} // method reportCriticalError

	/**
	 * Maps a critical error type constant to its message bundle key. ERROR_MULTIPLE_CLASSES has no
	 * case and, like any out-of-range value, returns null.
	 */
	private String getMessageKey (int p_errorType)
	{
		switch(p_errorType)
		{
			case ERROR_THREAD_NOT_RUNNING:
				return "XM_THREAD_NOT_RUNNING_DESCRIPTION";
			case ERROR_WORKFLOW_EXECUTOR_PAUSED:
				return "XM_WORKFLOW_EXECUTOR_PAUSED_DESCRIPTION";
			case ERROR_MISSING_SERVER_GROUP:
				return "XM_MISSING_SERVER_GROUP_DESCRIPTION";
			case ERROR_MISSING_BLOB:
				return "XM_MESSAGE_MISSING_BLOB_ALERT";
			case ERROR_RUNTIME_PROP_FORMAT:
				return "XM_MESSAGE_RUNTIME_PROP_FORMAT_DESCRIPTION";
			case ERROR_IP_ADDRESS_MISCONFIGURED:
				return "XM_MESSAGE_IP_MISCONFIGURED_DESCRIPTION";
			case ERROR_ORPHANED_WORKFLOWS:
				return "XM_MESSAGE_ORPHANED_WORKFLOWS_ALERT";
			case ERROR_MISCONFIGURED_DOCSTORE:
				return "XM_MESSAGE_MISCONFIGURED_DOCSTORE_ALERT";
			case ERROR_INTER_SERVER_COMMUNICATION:
				return "XM_MESSAGE_INTER_SERVER_COMMUNICATION";
			case ERROR_TRASH_PRUNING_REPEATED_ENTRIES:
				return "XM_MESSAGE_TRASH_PRUNING_REPEATED_ENTRIES";
			case ERROR_INCORRECT_TEMPORARY_STORAGE_LOCATION:
				return "XM_ERROR_INCORRECT_TEMPORARY_STORAGE_LOCATION";
			case ERROR_INVALID_ENTRY_NAME:
				return "XM_ERROR_INVALID_ENTRY_NAME";
			case ERROR_SERVER_TIME_SYNCHRONIZATION:
				return "XM_ERROR_SERVER_TIME_SYNCHRONIZATION";
			case ERROR_ORPHANED_PROPERTIES:
				return "XM_ERROR_ORPHANED_PROPERTIES";
			case ERROR_BADLY_NAMED_VIRTUAL_SERVER:
				return "XM_ERROR_BADLY_NAMED_VIRTUAL_SERVER";
			case ERROR_ORPHANED_PARSE_FILES:
				return "XM_ERROR_ORPHANED_PARSE_FILES";
			case ERROR_INDEX_DIR_MISSING:
				return "XM_ERROR_INDEX_DIR_MISSING";
			case ERROR_INDEX_DIR_OFFSET:
				return "XM_ERROR_INDEX_DIR_OFFSET";
			case ERROR_SECURITY_MANAGER_UNSAFE:
				return "XM_MESSAGE_SECURITY_MGR_UNSAFE_ALERT";
			case ERROR_IDX_QUEUE_THRESHOLD_EXCEEDED:
				return "XM_MESSAGE_QUEUE_TOO_BIG_DESCRIPTION";
			case ERROR_INVALID_LDAP_OBJECT_DETECTED:
				return "XM_ERROR_INVALID_OBJECT_DETECTED";
			default:
				return null;
		}
	}

	private String getFormattedMessage(String p_messageKey, Object[] p_arguments, MessageBundle p_msgBundle) throws
			BridelinException
	{
		return p_msgBundle.getFormattedString(p_messageKey,
				p_arguments);
	}

	/**
	 * @param p_errorType critical error type
	 * @param p_context the security context
	 * @return last notifiation time
	 * @throws BridelinException
	 */
	private Timestamp getLastNotificationDate(int p_errorType, Context p_context) throws BridelinException
	{
		// Reads through the admin context's base connection, so the query runs in the same
		// transaction that is later committed or rolled back.
		JDBCConnection l_dbcon = ((com.bridelin.security.ContextImpl)p_context).getBaseDBConnection();
		CriticalErrorSql l_sql =
			(CriticalErrorSql)l_dbcon.sqlClassLookup(m_sqlClassLookup);
		return l_sql.getLastNotificationDate(p_errorType, l_dbcon);
	}

	/**
	 * @param p_errorType the error type
	 * @param p_context the security context
	 * @throws BridelinException
	 */
	private void insertLastNotificationDate(int p_errorType, Context p_context) throws BridelinException
	{
		JDBCConnection l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
		CriticalErrorSql l_sql =
			(CriticalErrorSql)l_dbcon.sqlClassLookup(m_sqlClassLookup);
		l_sql.insertLastNotificationDate(p_errorType, l_dbcon);
	}

	/**
	 * @param p_errorType the error type
	 * @param p_context p_context the security context
	 * @throws BridelinException
	 */
	private void updateLastNotificationDate(int p_errorType, Context p_context) throws BridelinException
	{
		JDBCConnection l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
		CriticalErrorSql l_sql =
			(CriticalErrorSql)l_dbcon.sqlClassLookup(m_sqlClassLookup);
		l_sql.updateLastNotificationDate(p_errorType, l_dbcon);
	}

	private static final String m_sqlClassLookup = CriticalErrorReporterImpl.class.getName();
	/**
	 * Declared after m_sqlClassLookup so that constant is set before the instance is built during
	 * static initialisation.
	 */
	private static CriticalErrorReporterImpl m_singleton = new CriticalErrorReporterImpl();

	static
	{
		ClassVersionCache.addClass(
			"$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/admin/CriticalErrorReporterImpl.java#27 $" // version
		);
	}
}
