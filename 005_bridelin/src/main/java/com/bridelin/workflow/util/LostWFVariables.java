package com.bridelin.workflow.util;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.DateFormatCode;
import com.bridelin.common.api.Language;
import com.bridelin.common.api.MessageBundle;
import com.bridelin.common.api.Timezone;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.util.MessageBundleImpl;
import com.bridelin.util.output.CharsetPrintWriter;
import com.bridelin.webui.docflow.SafePrincipal;
import com.bridelin.webview.workflow.extensibility.def.ErrorTaskRuntimeData;
import com.bridelin.webview.workflow.extensions.approval.ApprovalTaskRuntimeData;
import com.bridelin.webview.workflow.extensions.control.RestartOrAbortTaskRuntimeData;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.graph.util.XmlParsingTreeImpl;
import com.bridelin.workflow.jetengine.VariableStorage;
import com.bridelin.workflow.jetengine.instances.ProcessBase.Status;
import com.bridelin.workflow.jetengine.sql.VariableStorageSql;
import com.bridelin.workflow.util.sql.LostWFVariablesSql;
import com.bridelin.workflow.util.sql.LostWFVariablesSql.BrokenVariableInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;

/**
 * Utility to scan workflow variable table for variables that are in "REQUESTING_INFO" 
 * state, but don't have any value stored in its device. This usually means some database
 * consistency problem due to variables being left by deleted process instances.
 * 
 */
public class LostWFVariables
{
	// value put to fixed variables if you are using {@link Operation#AUTO} operation
	public static final String BROKEN_STEP_VARIABLE = "...XS-16161...";
	
	/**
	 * Operations supported by LostWFVariables utility.
	 */
	public static enum Operation {
		
		/** List basic Information about missing variables and exit. */
		LIST,
		/** List basic Information about missing variables with USER SPECIFIED missing variable name and exit. */
		CUSTOM_LIST,
		/** Use default values for repairing all repairable missing workflow variables.*/
		AUTO,
		/** Use custom defined defaults for repairing selected missing workflow variables.*/
		BATCH,
		/** Repair single workflow variable identified by its ID column in the wf_var_multrow_string_value table .*/
		SINGLE;
	}
	
	/**
	 * Constructor for operations LIST and AUTO.
	 * 
	 * @param p_operation - operation type, can be {@link Operation#AUTO} or {@link Operation#LIST}
	 * @param p_languageCode - language code to be used to translate "FIXED" values, if you are using {@link Operation#AUTO} operation. i.e. en_us
	 * @param p_logFile - file to log to logging output, or null to be logged to stdout
	 * 
	 * @throws WorkflowException - if language code is invalid, or operation is different form {@link Operation#AUTO} or {@link Operation#LIST}
	 */
	public LostWFVariables(Operation p_operation, String p_languageCode, File p_logFile) throws WorkflowException
	{
		// Delegates to the common constructor with every filter argument null, so its
		// per-operation check rejects BATCH, SINGLE and CUSTOM_LIST here, since each of them needs
		// a name or an ID.
		this(p_operation, p_languageCode, p_logFile, null, null, null, null);
	}
	
	/**
	 * Use this constructor if you want to set default values per runtime class and variable name. This can be used only
	 * if operation is different form {@link Operation#AUTO} or {@link Operation#LIST}
	 * <br>
	 * <br>
	 * <b>Note:</b> use full qualified runtime class name i.e. com.bridelin.webview.workflow.extensions.util.ReleaseLock
	 * 
	 * @param p_operation - operation type, can be {@link Operation#BATCH} or {@link Operation#CUSTOM_LIST}. {@link #Constructor(Operation, String, File)} for {@link Operation#LIST} or {@link Operation#AUTO} 
	 * @param p_languageCode - language code to translate date using .i.e. en_us
	 * @param p_logFile - file to log to logging output, or null to be logged to stdout
	 * @param p_varName - variable name to be used to filter variables to repair (i.e. groups)
	 * @param p_runtimeClass - runtime class of action to be fixed i.e. com.bridelin.webview.workflow.extensions.util.ReleaseLock
	 * @param p_defValue - default value to be applied to all variables fulfilling p_varName and p_runtimeClass condition.
	 * 
	 * @throws WorkflowException - if language code, variable name, runtime class or default value is invalid
	 */
	public LostWFVariables(Operation p_operation, String p_languageCode, 
							File p_logFile, String p_varName, String p_runtimeClass, String p_defValue) 
			throws WorkflowException
	{
		// The variable ID is passed as null, so the common constructor accepts only BATCH (all
		// three filters set) or CUSTOM_LIST (only the variable name set, default value empty).
		this(p_operation, p_languageCode, p_logFile, p_varName, p_runtimeClass, null, p_defValue);
	}
	
	/**
	 * This constructor is for {@link Operation#SINGLE}
	 * 
	 * @param p_languageCode - language code to translate date using, i.e. en_us
	 * @param p_logFile - file to log to logging output, or null to be logged to stdout
	 * @param p_variableId - id of the variable to repair i.e. "b4d6ff47-22c7-49b1-9767-9834480c0126"
	 * @param p_defValue - default value to be inserted to repair workflow variable
	 * @param p_overwrite - set true if you can override workflow variable with previous non-null value
	 * 
	 * @throws WorkflowException - if language code or default value is null or empty
	 */
	public LostWFVariables(String p_languageCode, File p_logFile, 
							String p_variableId, String p_defValue, boolean p_overwrite)
			throws WorkflowException
	{
		// The overwrite flag is set after the delegate call because the common constructor always
		// resets m_overwrite to false.
		this(Operation.SINGLE, p_languageCode, p_logFile, null, null, p_variableId, p_defValue);
		
		m_overwrite = p_overwrite;
	}
	
	/**
	 * Start variables repair process.
	 * 
	 * @throws WorkflowException 
	 */
	public void proceed() throws WorkflowException
	{
		initLogFile(m_logFile);
		try
		{
			// Each branch logs its own header row; LIST and CUSTOM_LIST only read data, while
			// AUTO, BATCH and SINGLE write rows.
			if (m_operation == Operation.LIST)
				logBrokenVariables(getBrokenVariables(), false);
			else if (m_operation == Operation.CUSTOM_LIST)
				logBrokenVariables(getBrokenVariablesWithName(), true);
			else if (m_operation == Operation.AUTO)
			{
				// The header carries the runtime class column because fixBrokenVariables logs rows
				// with getFields(true, ...), and INSERTED_VALUE matches the value appended to each
				// row.
				List<String> l_head = getHeads(true);
				l_head.add("INSERTED_VALUE");
				log(l_head);
				
				int l_inserted = 0;
	   
				// Each call commits its own transactions, so the total adds up rows that are
				// already saved; a failure in a later call leaves the earlier repairs in place.
				l_inserted += fixBrokenVariables(
						"comments", RestartOrAbortTaskRuntimeData.class.getName(), 
						getComment(getTranslatedText("XM_WF_LOST_VAR_RESTART_COMMENT")), false, null);
				l_inserted += fixBrokenVariables(
						"comments", ApprovalTaskRuntimeData.class.getName(), 
						getComment(getTranslatedText("XM_WF_LOST_VAR_APPROVAL_COMMENT")), false, null);
				// A null runtime class selects by name only, so every
				// docflowVar_..._taskErrorReason row is repaired whatever its action class.
				l_inserted += fixBrokenVariables("taskErrorReason", null,
						getTranslatedText("XM_WF_LOST_VAR_ERROR_REASON"), false, null);
				l_inserted += fixBrokenVariables(
						"taskErrorNotification", ErrorTaskRuntimeData.class.getName(), 
						getTranslatedText("XM_WF_LOST_VAR_ERROR_REASON_NOTIFICATION"), false, null);
				
				// Step variables are matched only for ABORTED processes; the marker value takes
				// the place of a translated message.
				l_inserted += fixBrokenVariables(
						"classificationData", null, BROKEN_STEP_VARIABLE, true, Status.ABORTED);
				l_inserted += fixBrokenVariables("email_data", null, BROKEN_STEP_VARIABLE, true, Status.ABORTED);
				
				log("Fixed " + l_inserted + " workflow variables.");
			}
			else if (m_operation == Operation.BATCH)
			{
				// The comments variable stores XML, so the plain default value is wrapped in a
				// comments element before it is inserted.
				if ("comments".equals(m_variableTaskName))
					m_defaultValue = getComment(m_defaultValue);
				List<String> l_head = getHeads(true);
				l_head.add("INSERTED_VALUE");
				log(l_head);
				
				int l_inserted = fixBrokenVariables(m_variableTaskName, m_runtimeClassToRepair, m_defaultValue, false, null);
				log("Fixed " + l_inserted + " workflow variables.");
			}
			else if (m_operation == Operation.SINGLE)
			{
				if (fixBrokenVariable())
					log("Fixed workflow variable with ID=" + m_variableId + " .");
				else
					log("Variable was not found.");
			}
		}
		catch (SQLException l_se)
		{
			throw new WorkflowException(l_se);
		}
		catch(StorageServerException l_se)
		{
			throw new WorkflowException(l_se);
		}
		catch (WorkflowException l_wfe)
		{
			// Rethrown as is so that the BridelinException branch below does not wrap it a second
			// time.
			throw l_wfe;
		}
		catch (BridelinException l_xe)
		{
			throw new WorkflowException(l_xe);
		}
		finally
		{
			// Runs on both success and failure so that the appended log file is flushed and
			// closed.
			closeLogFile();
		}
	}
	
	
	
	/**
	 * The common one single constructor.
	 * 
	 * @param p_operation
	 * @param p_languageCode
	 * @param p_logFile
	 * @param p_varName
	 * @param p_runtimeClass
	 * @param p_defValue
	 * @throws WorkflowException
	 */
	private LostWFVariables(Operation p_operation, String p_languageCode, 
							File p_logFile, String p_varName, String p_runtimeClass, 
							String p_variableId, String p_defValue)
			throws WorkflowException
	{
		if (p_operation == Operation.SINGLE)
		{
			// For SINGLE, ID and value must both be non-empty and the class and name must both be
			// empty; one non-empty filter is enough to reject the call.
			if (isEmpty(new String[] {p_variableId, p_defValue}) || StringUtils.isNotEmpty(p_runtimeClass) || StringUtils.isNotEmpty(p_varName))
				throw new WorkflowException("Operation " + Operation.SINGLE + " requires only Variable ID and New value");
		}
		else if (p_operation == Operation.BATCH)
		{
			if (isEmpty(new String[] {p_runtimeClass, p_varName, p_defValue}) || !isEmpty(new String[] {p_variableId}))
				throw new WorkflowException("Operation " + Operation.BATCH + " requires only " +
											"Runtime class, Variable name and New value");
		}
		else if (p_operation == Operation.AUTO)
		{
			// AUTO takes its values from built-in defaults, so any supplied filter is rejected,
			// and it needs a language code because it translates messages.
			if (StringUtils.isNotEmpty(p_runtimeClass) || StringUtils.isNotEmpty(p_varName) || StringUtils.isNotEmpty(p_variableId)
					|| StringUtils.isNotEmpty(p_defValue) || isEmpty(new String[] {p_languageCode}))
				throw new WorkflowException("Operation " + Operation.AUTO + " requires only " +
											"Runtime class, Variable name and New value");
		}
		else if (p_operation == Operation.CUSTOM_LIST)
		{
			if (isEmpty(new String[] {p_varName}) || StringUtils.isNotEmpty(p_runtimeClass) || StringUtils.isNotEmpty(p_variableId)
					|| StringUtils.isNotEmpty(p_defValue))
				throw new WorkflowException("Operation "+Operation.CUSTOM_LIST+" requires Variable name.");
		}
		else if (p_operation == Operation.LIST)
		{
			if (StringUtils.isNotEmpty(p_runtimeClass) || StringUtils.isNotEmpty(p_varName) || StringUtils.isNotEmpty(p_variableId)
					|| StringUtils.isNotEmpty(p_defValue))
				throw new WorkflowException("Operation " + Operation.LIST + " does not need other options.");
		}
		
		m_operation = p_operation;
		// An empty language code falls back to the server default and skips the check; a non-empty
		// one must be known to Language.find.
		if (StringUtils.isEmpty(p_languageCode))
			m_languageCode = Parameters.getDefaultLanguage();
		else
		{
			if (!checkLanguage(p_languageCode))
				throw new WorkflowException("Languace code \"" + p_languageCode + "\" was not recognized.");
			m_languageCode = p_languageCode;
		}
		m_logFile = p_logFile;
		m_runtimeClassToRepair = p_runtimeClass;
		m_variableTaskName = p_varName;
		m_variableId = p_variableId;
		m_defaultValue = p_defValue;
		// Reset for every operation; only the SINGLE constructor sets it afterwards.
		m_overwrite = false;
	}
	
	/**
	 * Main method, that does the hard work. The algorithm is something like this:
	 * 1) get workflow variables, that have "FIXED" value and are in the state "REQUESTING_INFO" - this means they suppose to have some value, however they don't have it
	 * 2) get all workflow variables, that match p_variableTaskName and p_runtimeClass, but have more than one row in wf_var_multrow_string_table.
	 * 3) insert p_defaultValue into multi row table in the rows that matches the first resultset
	 * 
	 * @param p_variableName - value of context.variable file that has BRIDELIN_FIXED="true" attribute. Can be one of: comments, taskErrorNotification, taskErrorReason or manual ones
	 * @param p_runtimeClass - first column in outer table is usually simple name of class, i.e. BridelinRestartOrAbortTask, however in wf_var table it is full classname, i.e. com.bridelin.webview.workflow.extensions.control.RestartOrAbortTask
	 * @param p_defaultValue - value to be inserted to the variables on the multi row table
	 * @param p_stepVariable - whether to search for workflow steps variables
	 * @param p_status - if we search for step variables, this one will identify their wf status
	 * 
	 * @return number of inserted records
	 * 
	 * @throws SQLException
	 * @throws BridelinException
	 * @throws BridelinException
	 */
	private int fixBrokenVariables(
				String p_variableName, String p_runtimeClass, 
				String p_defaultValue, boolean p_stepVariable, Status p_status) 
		throws SQLException, BridelinException
	{
		// The name is used in endsWith checks below, which would fail with a NullPointerException
		// on null.
		if (p_variableName == null)
			throw new WorkflowException("var name parameter null:204");
		
		Context l_context = null;
		try
		{
			l_context = AdminUtil.getContextForAdmin("FixDropboxInternalPIDs");
			JDBCConnection l_dbConn = ((ContextImpl)l_context).getBaseDBConnection();
			
			List<BrokenVariableInfo> l_brokenVariables;
			LostWFVariablesSql l_sql = getLostWFVariablesSql(l_dbConn);
			
			if (p_runtimeClass != null)
				l_brokenVariables = l_sql.getBrokenVariablesWithNameAndClass(l_dbConn, p_variableName, p_runtimeClass);
			else
				l_brokenVariables = l_sql.getBrokenVariablesWithName(l_dbConn, p_variableName, p_stepVariable, false);
			
			// The read transaction is ended before any writes, and the connection is fetched again
			// because the old one is not reused after a rollback.
			l_context.rollbackContext();
			l_dbConn = null;
		
			l_dbConn = ((ContextImpl)l_context).getBaseDBConnection();
			int l_inserted = 0;
			DateFormat l_dateFormat = getDateFormat(m_languageCode);
			
			for (BrokenVariableInfo l_brokenVar : l_brokenVariables)
			{
				String l_multValueId = null;
				// each variable row returned by this query should have name like:
				// docflowStepVar_2_comments or docflowVar_com.bridelin.webview.workflow.extensions.control.RestartOrAbortTask_comments"
				// or some of the obsolete ones, e.g. erichtest1_FillReaders0_classificationData
				
				String l_name = l_brokenVar.getName();
				// Matching relies on prefix and suffix checks, so an empty name can be neither
				// matched nor skipped, and the whole run stops instead.
				if (l_name == null || l_name.length() == 0)
					throw new WorkflowException("Found broken var empty name " + l_brokenVar.getId() + " " + l_brokenVar.getWFId() + " " + l_brokenVar.getMultValId());

				// Step variables are matched on the docflowStepVar_ prefix and an optional process
				// status; action variables are matched on the docflowVar_ prefix, the name suffix
				// and the runtime class.
				if (p_stepVariable)
				{
					// check for correct status and variable name, to distinguish e.g. classificationData variable for the main process and calltag
					if (l_name.startsWith("docflowStepVar_") && l_name.endsWith(p_variableName) &&
						(p_status == null || p_status.getDbCode() == l_brokenVar.getWFStatus()))
							l_multValueId = l_brokenVar.getMultValId();
				}
				// check for correct runtime class in case of docflow action vars
				else if ((p_runtimeClass == null || p_runtimeClass.equals(l_brokenVar.getRuntimeClass())) 
					&& l_name.startsWith("docflowVar_")
					&& l_name.endsWith("_" + p_variableName))
				{
					l_multValueId = l_brokenVar.getMultValId();
				}
				if (l_multValueId != null)
				{
					insertMultirowStringValue(l_dbConn, l_multValueId, p_defaultValue);
					List<String> l_info = l_brokenVar.getFields(true, l_dateFormat);
					l_info.add(p_defaultValue);
					log(l_info);
					l_inserted++;

					// commit transaction each TRANSACTION_MAX_COUNT rows
					if (l_inserted % TRANSACTION_MAX_COUNT == 0)
					{
						l_context.commitContext();
						l_dbConn = null;
						// A fresh connection is taken after each commit because the previous one
						// is not used again.
						l_dbConn = ((ContextImpl)l_context).getBaseDBConnection();
					}
				}
			}
			
			// comit remaining records
			if (l_inserted % TRANSACTION_MAX_COUNT != 0)
			{
				l_context.commitContext();
				l_dbConn = null;
			}
			
			return l_inserted;
		}
		finally { if (l_context != null) l_context.rollbackContext(); }
	}

	
	private boolean fixBrokenVariable() throws SQLException, BridelinException
	{
		Context l_context = null;
		try
		{
			l_context = AdminUtil.getContextForAdmin("FixDropboxInternalPIDs");
			JDBCConnection l_dbConn = ((ContextImpl)l_context).getBaseDBConnection();
			
			LostWFVariablesSql l_sqlClass = getLostWFVariablesSql(l_dbConn);
			// The overwrite flag is passed to the query, so whether a variable that already has a
			// value is returned is decided in SQL.
			BrokenVariableInfo l_brokenVariable = l_sqlClass.getBrokenVariable(l_dbConn, m_variableId, m_overwrite);
			
			l_context.rollbackContext();
			l_dbConn = null;
			l_dbConn = ((ContextImpl)l_context).getBaseDBConnection();
			
			List<String> l_head = getHeads(false);
			l_head.add("NEW_VALUE");
			log(l_head);
			
			// Any existing rows are deleted before the insert, so the variable ends up holding
			// exactly the one new value.
			if (l_brokenVariable != null && m_defaultValue != null)
			{
				deleteMultirowStringValue(l_dbConn, l_brokenVariable.getMultValId());
				insertMultirowStringValue(l_dbConn, l_brokenVariable.getMultValId(), m_defaultValue);
				List<String> l_info = l_brokenVariable.getFields(false, getDateFormat(m_languageCode));
				l_info.add(m_defaultValue);
				log(l_info);
				
				// The delete and the insert are committed together, so the variable is never left
				// with no value.
				l_context.commitContext();
				l_dbConn = null;
				l_dbConn = ((ContextImpl)l_context).getBaseDBConnection();
				
				return true;
			}
			else
				return false;
		}
		finally { if (l_context != null) l_context.rollbackContext(); }
	}
	
	private void deleteMultirowStringValue(JDBCConnection p_dbConn, String p_multValId) throws WorkflowException
	{
		try
		{
			VariableStorageSql l_sqlClass = (VariableStorageSql)p_dbConn.sqlClassLookup(VariableStorage.class.getName());
			l_sqlClass.deleteMultiRowStringValue(p_multValId, p_dbConn);
		}
		catch (BridelinException l_ex)
		{
			throw new WorkflowException(l_ex);
		}
	}
	
	private String insertMultirowStringValue(JDBCConnection p_dbConn, String p_multValId, String p_value) throws WorkflowException
	{
		try
		{
			VariableStorageSql l_sqlClass = (VariableStorageSql)p_dbConn.sqlClassLookup(VariableStorage.class.getName());
			// create row with the value, get unique ID of the inserted ob
			return l_sqlClass.saveMultipleRowStringValue(p_value, p_multValId, p_dbConn);
		}
		catch (BridelinException l_ex)
		{
			throw new WorkflowException(l_ex);
		}
	}
	
	/** 
	 * Scans the database for workflow tables for variables
	 * that are in the REQUESTING_INFO state, but don't have any 
	 * value stored.
	 * 
	 * @return list of broken variables, or empty managed list, if there are no issues
	 * 
	 * @throws SQLException
	 * @throws BridelinException
	 * @throws BridelinException
	 */
	private List<BrokenVariableInfo> getBrokenVariables() throws SQLException, BridelinException
	{
		Context l_context = null;
		try
		{
			l_context = AdminUtil.getContextForAdmin("FixDropboxInternalPIDs");
			JDBCConnection l_dbConn = ((ContextImpl)l_context).getBaseDBConnection();
			
			LostWFVariablesSql l_sqlClass = getLostWFVariablesSql(l_dbConn);
			List<BrokenVariableInfo> l_brokenVariables = l_sqlClass.getBrokenVariables(l_dbConn);
			
			return l_brokenVariables;
		}
		finally { if (l_context != null) l_context.rollbackContext(); }
	}
	
	private List<BrokenVariableInfo> getBrokenVariablesWithName() throws SQLException, BridelinException
	{
		Context l_context = null;
		try
		{
			l_context = AdminUtil.getContextForAdmin("FixDropboxInternalPIDs");
			JDBCConnection l_dbConn = ((ContextImpl)l_context).getBaseDBConnection();
			
			LostWFVariablesSql l_sqlClass = getLostWFVariablesSql(l_dbConn);
			List<BrokenVariableInfo> l_brokenVariables = 
				l_sqlClass.getBrokenVariablesWithName(l_dbConn, m_variableTaskName, false, true); 
			
			return l_brokenVariables;
		}
		finally 
		{
			if (l_context != null)
				l_context.rollbackContext();
		}
	}
	
	
	/**
	 * Gets object that can run SQL for this utility class
	 * 
	 * @param p_dbcon - db connection to run the statement upon
	 * 
	 * @return object that can run SQL for this utility class
	 * 
	 * @throws WorkflowException - if target {@link LostWFVariablesSql} class cannot be found
	 */
	private LostWFVariablesSql getLostWFVariablesSql(JDBCConnection p_dbcon)
		throws WorkflowException
	{
		try
		{
			// The SQL helper is looked up by this class's name, so the lookup key has to match how
			// it was registered.
			return (LostWFVariablesSql) p_dbcon.sqlClassLookup(LostWFVariables.class.getName());
		}
		catch (InternalException l_ie)
		{
			throw new WorkflowException("Can't get LostWFVariableSql instance: " +
										l_ie.getMessage());
		}
	}

   /**
    * Inits the file p_logFile to be used for storing long of the program's execution.
    * If the file is null, logger will print onto std out.
    */
   private void initLogFile(File p_logFile)
   {
      if (p_logFile == null)
         m_logWriter = null;
      else
      {
         try
         {
            // Opens in append mode, so repeated runs add to the same log; a file that cannot be
            // opened silently falls back to stdout.
            m_logWriter = new CharsetPrintWriter(new FileOutputStream(p_logFile, true));
         }
         catch (FileNotFoundException l_fnfe)
         {
            m_logWriter = null;
         }
      }
   }
   
   /**
    * Closes stream onto log file.
    */
   private void closeLogFile()
   {
      if (m_logWriter != null)
      {
         m_logWriter.flush();
         m_logWriter.close();
      }
   }
   
   /**
    * Logs message to log file, or to stdout
    */
   private void log(List<String> p_fields)
   {
	   StringBuffer l_sb = new StringBuffer();
	   for (String l_field : p_fields)
	   {
		   // Every field is followed by the separator, including the last one, so each line ends
		   // with a tab and a bar.
		   l_sb.append(l_field).append("\t| ");
	   }
	   log(l_sb.toString());
   }
   
   /**
    * Logs message to log file, or to stdout
    */
   private void log(String p_msg)
   {
      if (m_logWriter != null)
      {
         m_logWriter.print(p_msg);
         m_logWriter.println();
      }
      else
      {
         System.out.print(p_msg);
         System.out.println();
      }
   }
   
   /**
    * Builds the list of column headers for the log output,
    * optionally including the action runtime class column.
    */
   private List<String> getHeads(boolean p_runtimeClass)
   {
	   List<String> l_head = new ArrayList<String>();
	   l_head.add("WF_ID");
	   l_head.add("WF_STATUS");
	   l_head.add("CREATION_DATE");
	   l_head.add("VAR_ID");
	   l_head.add("VARIABLE_NAME");
	   if (p_runtimeClass) l_head.add("ACTION_RUNTIME_CLASS");
	   
	   return l_head;
   }
   
   /**
    * Prints list of broken variables to the log file, or to the standard output
    * (if no log file was specified).
    * @throws BridelinException 
    */
   private void logBrokenVariables(List<BrokenVariableInfo> p_brokenVariables, boolean p_runtimeClasses) 
   		throws BridelinException
   {   
	   log("CAUTION! If you run the utility to repair the data on a production system\n" +
	   		"make sure to create and safely store the output log to be able to see what\n" +
	   		"data was changed.\n");
	   log(getHeads(p_runtimeClasses));
	   
	   DateFormat l_dateFormat = getDateFormat(m_languageCode);
	   
	   for (BrokenVariableInfo l_brokenVar : p_brokenVariables)
	   {
		   log(l_brokenVar.getFields(p_runtimeClasses, l_dateFormat));
	   }
   }
   
   /**
    * Creates XML string for workflow comment.
    * 
    * @param p_msg - message to put to the comment
    * 
    * @return XML string to be put to repaired workflow variable.
    */
   private String getComment(String p_msg)
   {
	   SafePrincipal l_systemPrincipal = new SafePrincipal();
	   // The US locale keeps day and month names in English whatever the default locale is.
	   DateFormat l_dft = new SimpleDateFormat(XML_DATE_FORMAT, Locale.US);
	   StringBuffer l_buf = new StringBuffer();
	   
	   l_buf.append("<comments>")
	        .append("<comment user='").append(l_systemPrincipal.getRawPrincipalId()).append("'")
	        .append(" date='")        .append(l_dft.format(new Date())).append("'")
	        .append(" userName='").append("not_supported_now").append("'>")
	        .append(XmlParsingTreeImpl.escapeXml(p_msg))
	        .append("</comment>")
	   		.append("</comments>");
		   
	   return l_buf.toString();
   }
   
   /** 
    * Gets message for language specified in the m_languageCode from component storage server bundle
    * 
    * @param p_msg - message to translate
    * 
    * @return translated message
    * 
    * @throws WorkflowException - when p_msg is null or empty
    */
   private String getTranslatedText(String p_msg)
   		throws WorkflowException
   {
       if (StringUtils.isEmpty(m_languageCode) || StringUtils.isEmpty(p_msg))
       		throw new WorkflowException("LostWFVariables:466 - Language Code or message key cannot be empty.");
    	
       MessageBundle l_msgBundle = MessageBundleImpl.getStorageServerMessageBundle(m_languageCode);
       if (l_msgBundle == null)
           throw new WorkflowException("LostWFVariables:470 - Message bundle getting was unsuccessful.");
       
       String l_translatedMsg = l_msgBundle.getString(p_msg);

       // A lookup that returns the key unchanged is treated as missing, so AUTO refuses to write
       // untranslated keys into the data.
       if (p_msg.equals(l_translatedMsg))
    	   throw new WorkflowException("LostWFVariables:475 - WFS does not contain localized messages for your language code. Please contact suport to get correct message files.");
       return l_translatedMsg;
   }
   
   /**
    * Checks whether there is some empty string in the array p_strArray
    * 
    * @param p_strArray - array to be checked
    * 
    * @return whether there is some empty string in the array
    */
   private boolean isEmpty(String[] p_strArray)
   {
	   for (String l_str : p_strArray)
	   {
		   // True if any entry is null or empty, so one blank filter is enough to make the
		   // constructor checks fail.
		   if (StringUtils.isEmpty(l_str))
			   return true;
	   }
	   return false;
   }
   
   /**
    * Get date format to translate date values to the selected locale
    * @param p_languageCode - code to determine locale
    * @return date format used to get textual representation of dates from database.
    * @throws BridelinException
    */
   private DateFormat getDateFormat(String p_languageCode) throws BridelinException
   {
	   DateFormatCode l_dateFormatCode = new DateFormatCode(1);
 	   return l_dateFormatCode.getDateFormat(p_languageCode, Timezone.DEFAULT_TIMEZONE_CODE);
   }
   
   /**
    * Checks if user entered valid language code
    * 
    * @param p_languageCode - language code entered by the user, i.e. en_us
    * 
    * @return whether language code is valid
    * 
    * @throws WorkflowException
    */
   private boolean checkLanguage(String p_languageCode) throws WorkflowException
   {
	   try
	   {
		   // Any non-null Language match counts as valid.
		   return Language.find(p_languageCode, 
				   AdminUtil.getContextForAdmin("FixDropboxInternalPIDs")) != null;
	   }
	   catch (BridelinException l_xe)
	   {
		   throw new WorkflowException(l_xe);
	   }
   }
   
   /**
    * What we are going to execute
    */
   private Operation m_operation = Operation.LIST;
   
   /**
    * Language code of Date values
    */
   private String m_languageCode = null;
   
   /**
    * Path to log file
    */
   private File m_logFile = null;
   
   /**
    * Stream onto log file or stdout
    */
   private CharsetPrintWriter m_logWriter = null;
   
   /**
    * Full runtime class name
    */
   private String m_runtimeClassToRepair = null;
   
   /**
    * Name of the action variable
    */
   private String m_variableTaskName = null;
   
   /**
    * Value to set as new value for workflow variable.
    */
   private String m_defaultValue = null;

   /**
    * ID of the workflow variable.
    */
   private String m_variableId = null;

   /**
    *  To overwrite with non-null value or not.
    */
   private boolean m_overwrite = false;
   
   /** Format of dates in workflow XML files */
   private static final String XML_DATE_FORMAT = "EEE MMM dd HH:mm:ss zzz yyyy";
   /**
    * Number of repaired rows committed per transaction in fixBrokenVariables.
    */
   private static final int TRANSACTION_MAX_COUNT = 50000;



   static
   {
      ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/util/LostWFVariables.java#2 $");
   }
}
