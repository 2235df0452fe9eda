/*
 * Upgrades workflow search variables in three stages, all through one admin context whose
 * transaction is committed or rolled back after each unit of work. First, each of seven task
 * variable names is sent to the SQL layer in batches capped at TRANSACTION_MAX_COUNT, repeating
 * while a batch comes back full. Next, special task node variables matching a name pattern are
 * updated, with a translated error task label for taskType and the integer 1 for xtsk_isIntrctv.
 * Last, workflows still holding placeholder values are loaded, locked and filled in from their
 * tasks or reset, and names that cannot be handled are collected and reported. Every SQL call goes
 * through a SearchUpgradeSql looked up from the context's base connection.
 */
package com.bridelin.workflow.upgrade.migrate71to72;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.installer.upgrade.CoreGlobalSchema72Upgrader;
import com.bridelin.installer.util.InstallerUtil;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.webui.docflow.DocflowDispatcher;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.docflow.WorkflowInstance;
import com.bridelin.workflow.api.docflow.WorkflowManager;
import com.bridelin.workflow.api.docflow.WorkflowTaskInstance;
import com.bridelin.workflow.api.graph.data.IntegerValue;
import com.bridelin.workflow.api.graph.data.StringValue;
import com.bridelin.workflow.api.graph.data.ValueFactory;
import com.bridelin.workflow.api.graph.data.VariableValue;
import com.bridelin.workflow.docflowjet.WorkflowInstanceImpl;
import com.bridelin.workflow.graph.exejetimpl.VariableContextInstanceImpl;
import com.bridelin.workflow.upgrade.migrate71to72.sql.SearchUpgradeSql;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Migrates workflow search related variables to their new format.<br>
 */

public class SearchUpgrade
{
   private static final String m_self = "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/upgrade/migrate71to72/SearchUpgrade.java#5 $";
   static { ClassVersionCache.addClass(m_self); }

   /**
    * Limit passed to every SQL call; a batch that returns exactly this count makes the caller loop
    * again. For example, 120000 rows come back as 50000, 50000 and 20000, and the loop stops after
    * the third.
    */
   private static final int TRANSACTION_MAX_COUNT = 50000;
   /**
    * Progress is printed after every 1000th workflow processed, whether or not that workflow was
    * modified.
    */
   private static final int WORKFLOW_COUNT_TO_LOG = 1000;

   /**
    * The arguments are ignored, and any WorkflowException from the upgrade propagates out of main.
    */
   public static void main(String[] l_args) throws WorkflowException
   {
      SearchUpgrade l_upgrader = new SearchUpgrade();
      InstallerUtil.println("Starting workflow search upgrade...");
      l_upgrader.updateSearchVariables();
   }

   public void updateSearchVariables() throws WorkflowException
   {
      Context l_context = null;
      try
      {
         l_context = AdminUtil.getContextForAdmin("UpdateSearchVariables");
        
         // Update the task info
         String[] l_toInterconnect = new String[] { "taskStatus", "isTaskLate",
               "dueDate", "taskOutcome", "taskType",
               "isVisible", "xtsk_isIntrctv" };
         // Each name is repeated until a batch returns fewer than TRANSACTION_MAX_COUNT rows, and
         // each batch is committed on its own, so a later failure keeps the earlier batches;
         // l_variableCounter is the running total printed after each batch.
         for (String l_variableToInterconnect : l_toInterconnect)
         {
             int l_updated = 0;
             int l_variableCounter = 0;
             do
             {
                 l_updated = interconnect(l_variableToInterconnect, l_context);
                 l_context.commitContext();
                 l_variableCounter += l_updated;
                 InstallerUtil.println("XM_WF_SEARCH_UPG_INTERCONNECT", new Object[] { l_variableCounter, l_variableToInterconnect });
             }
             while(l_updated == TRANSACTION_MAX_COUNT);
             l_context.rollbackContext();
         }
             
        
         // Update the special task nodes
         updateSpecialTaskNodePlaceHolders("taskType", DocflowDispatcher.trans("XM_OBJECT_WF_ERROR_TASK", l_context), 0, l_context);
         l_context.rollbackContext();
         // A null string value makes updatePlaceHolders choose the integer overload, so these
         // placeholders get 1; the taskType call above passes a string, so its 0 is not used.
         updateSpecialTaskNodePlaceHolders("xtsk_isIntrctv", null, 1, l_context);
         l_context.rollbackContext();

         
         // Now update the workflow variables based on what tasks we got above
         Map<String,Set<String>> l_wfIdsAndPlaceHolders = null;
         // Collects "workflowId:variableName" entries that this pass cannot upgrade, for the final
         // report.
         List<String> l_otherVariables = new ArrayList<String>();
         int l_modifiedWorkflows = 0;
         int l_workflowCounter = 0;
         // Runs until the query finds no workflows that still hold placeholders, or until a pass
         // modifies no workflow, since the placeholders left then cannot be resolved here.
         while(!(l_wfIdsAndPlaceHolders = getWorkflowsToUpgradeAndPlaceHolders(l_context)).isEmpty())
         {
        	 // Snapshot of the modified count, used after the pass to see whether any workflow
        	 // changed.
        	 int l_modifiedBeforePass = l_modifiedWorkflows;
        	 // Ends the transaction used by the query before each workflow gets its own commit or
        	 // rollback below.
        	 l_context.rollbackContext();
			 for(String l_wfId : l_wfIdsAndPlaceHolders.keySet())
			 {
				WorkflowInstance l_wf = WorkflowManager.getWorkflowInstanceByID(l_wfId, l_context);
				((WorkflowInstanceImpl)l_wf).lock();
				Set<String> l_placeholderedVariables = l_wfIdsAndPlaceHolders.get(l_wfId);
				boolean l_wfModified = false;
				// For each task, four names of the form docflowVar_<node>_<variable> are checked;
				// a name found in the placeholder set gets the task's real value and is removed
				// from the set, so the global-context loop below does not handle it again.
				WorkflowTaskInstance[] l_tasks = l_wf.getTasks(true);
			    for (WorkflowTaskInstance l_task : l_tasks)
				{
					VariableContextInstanceImpl l_varContext = (VariableContextInstanceImpl)l_task.getVariableContext();
					// For a task node named Review this gives docflowVar_Review_taskType.
					String l_varName = getRealVariableName(l_task.getNodeName(), "taskType");
					if(l_placeholderedVariables.contains(l_varName))
					{
						replacePlaceholderValue(l_varContext, l_varName, l_task.getTaskTypeName());
						l_wfModified = true;
						l_placeholderedVariables.remove(l_varName);
					}
					l_varName = getRealVariableName(l_task.getNodeName(), "taskOutcome");
					if(l_placeholderedVariables.contains(l_varName))
					{
						replacePlaceholderValue(l_varContext, l_varName, l_task.getSpecificTaskStatus());
						l_wfModified = true;
						l_placeholderedVariables.remove(l_varName);
					}
					l_varName = getRealVariableName(l_task.getNodeName(), "isVisible");
					if(l_placeholderedVariables.contains(l_varName))
					{
						replacePlaceholderIntValue(l_varContext, l_varName, l_task.isVisible() ? 1 : 0);
						l_wfModified = true;
						l_placeholderedVariables.remove(l_varName);
					}
					l_varName = getRealVariableName(l_task.getNodeName(), "xtsk_isIntrctv");
					if(l_placeholderedVariables.contains(l_varName))
					{
						replacePlaceholderIntValue(l_varContext, l_varName, l_task.isInteractive() ? 1 : 0);
						l_wfModified = true;
						l_placeholderedVariables.remove(l_varName);
					}
				}
				// Names still in the set after the task loop matched no task of this workflow, so
				// they are checked in the workflow's global variable context.
				VariableContextInstanceImpl l_varContext = (VariableContextInstanceImpl)l_wf.getGlobalVariableContext();
				for(String l_variableName : l_placeholderedVariables)
				{
					// The check is by substring: any name lacking all four task variable names is
					// not handled here and goes to the report.
					if(!l_variableName.contains("taskType") && 
							!l_variableName.contains("taskOutcome")	&&
							!l_variableName.contains("isVisible") &&
							!l_variableName.contains("xtsk_isIntrctv"))
					{
						l_otherVariables.add(l_wfId + ":" + l_variableName);
					}
					else
					{
						VariableValue l_value = l_varContext.getVariable(l_variableName);
						if(isPlaceholderValue(l_value))
						{
							// A placeholder integer is reset to 0 and a placeholder string is
							// cleared by storing null; any other value type goes to the report.
							if(l_value instanceof IntegerValue)
							{
								((IntegerValue)l_value).setIntVal(0);
								l_varContext.setVariableInternally(l_variableName, l_value);
								l_wfModified = true;
							}
							else if(l_value instanceof StringValue)
							{
								l_varContext.setVariableInternally(l_variableName, null);
								l_wfModified = true;
							}
							else
							{
								l_otherVariables.add(l_wfId + ":" + l_variableName);
							}
						}
					}
				}
				// A workflow is committed only when at least one of its variables changed;
				// otherwise its transaction is rolled back.
				if(l_wfModified)
				{
					l_modifiedWorkflows++;
					l_context.commitContext();
				}
				else
				{
					l_context.rollbackContext();
				}
				l_workflowCounter++;
				if(l_workflowCounter % WORKFLOW_COUNT_TO_LOG == 0)
				{
					InstallerUtil.println("XM_WF_SEARCH_UPG_VARIABLES", new Object[] { l_modifiedWorkflows });
				}
			}
			if(l_modifiedWorkflows == l_modifiedBeforePass)
			{
				break;
			}
         }
         if(l_modifiedWorkflows > 0)
         {
        	 InstallerUtil.println("XM_WF_SEARCH_UPG_VARIABLES_FINISHED", new Object[] { l_modifiedWorkflows });
         }
         if(l_otherVariables.size() > 0)
         {
        	 // The message gets the whole list plus the first three entries, with empty strings
        	 // standing in when fewer than three exist.
        	 InstallerUtil.println("XM_WF_SEARCH_UPG_VARIABLES_NOT_UPGRADED", new Object[] { l_otherVariables, l_otherVariables.get(0), l_otherVariables.size() > 1 ? l_otherVariables.get(1) : "", l_otherVariables.size() > 2 ? l_otherVariables.get(2) : "" });
         }
      }
      catch (WorkflowException l_ex)
      {
         // Rethrown unchanged; other BridelinExceptions are wrapped in a WorkflowException by the
         // next clause.
         throw l_ex;
      }
      catch (BridelinException l_xe)
      {
         throw new WorkflowException(l_xe);
      }
	  finally
	  {
		  // The rollback discards any uncommitted work on every exit path; if it fails, its
		  // wrapped exception replaces any exception already on its way out.
		  try
		  {
			  if (l_context != null)
				  l_context.rollbackContext();
		  }
		  catch(BridelinException l_xe)
		  {
			  throw new WorkflowException(l_xe);
		  }
	  }
   }
   
   /**
    * Runs one batch for the given variable name and returns the row count reported by the SQL
    * layer; committing is left to the caller, and SQLException and BridelinException are both
    * wrapped in WorkflowException.
    */
   private int interconnect(String p_variableName, Context p_context) throws WorkflowException
   {
       try
       {
           JDBCConnection l_dbConn = ((ContextImpl)p_context).getBaseDBConnection();
           SearchUpgradeSql l_sql = getSearchUpgradeSql(l_dbConn);
           return l_sql.interconnectTasks(p_variableName, TRANSACTION_MAX_COUNT, l_dbConn);
       }
       catch (SQLException l_se)
       {
           throw new WorkflowException(l_se);
       }
       catch (BridelinException l_ex)
       {
           throw new WorkflowException(l_ex);
       }
   }
   
   /**
    * Wraps the new text in a string value and stores it with setVariableInternally in place of the
    * placeholder.
    */
   private void replacePlaceholderValue(VariableContextInstanceImpl p_context, String p_varName, String p_newValue) throws WorkflowException
   {
	   VariableContextInstanceImpl l_varContext = p_context;
	   String l_varName = p_varName;
	   VariableValue l_taskTypeVar = ValueFactory.createStringValue(p_newValue);
	   l_varContext.setVariableInternally(l_varName, l_taskTypeVar);
   }

   /**
    * Integer counterpart of replacePlaceholderValue, used for the 0 or 1 flags isVisible and
    * xtsk_isIntrctv.
    */
   private void replacePlaceholderIntValue(VariableContextInstanceImpl p_context, String p_varName, int p_newValue) throws WorkflowException
   {
	   VariableContextInstanceImpl l_varContext = p_context;
	   String l_varName = p_varName;
	   VariableValue l_taskTypeVar = ValueFactory.createIntegerValue(p_newValue);
	   l_varContext.setVariableInternally(l_varName, l_taskTypeVar);
   }
   
   /**
    * Maps workflow ids to the names of variables that still hold placeholders, passing
    * TRANSACTION_MAX_COUNT as the limit; the caller keeps calling until the map is empty.
    */
   private Map<String,Set<String>>  getWorkflowsToUpgradeAndPlaceHolders(Context p_context) throws WorkflowException
   {
       try
       {
           JDBCConnection l_dbConn = ((ContextImpl)p_context).getBaseDBConnection();
           SearchUpgradeSql l_sql = getSearchUpgradeSql(l_dbConn);
           Map<String,Set<String>> l_res = l_sql.getWorkflowsToUpgradeAndPlaceHolders(TRANSACTION_MAX_COUNT, l_dbConn);
           return l_res;
       }
       catch (SQLException l_se)
       {
           throw new WorkflowException(l_se);
       }
       catch (BridelinException l_ex)
       {
           throw new WorkflowException(l_ex);
       }
   }

   /**
    * Builds a name pattern such as docflowVar_specialTaskNode__%_taskType and updates matching
    * placeholders in batches, committing each one and repeating while a batch returns
    * TRANSACTION_MAX_COUNT rows.
    */
   private void updateSpecialTaskNodePlaceHolders(String p_variable, String p_stringValue, int p_intValue, Context p_context) throws BridelinException
   {
	   String l_specialTaskNodeVarName = "docflowVar_specialTaskNode__%_" + p_variable;
       int l_updated = 0;
       int l_variableCounter = 0;
       do
       {
    	   l_updated = updatePlaceHolders(l_specialTaskNodeVarName, p_stringValue, p_intValue, p_context);
           p_context.commitContext();
           l_variableCounter += l_updated;
           InstallerUtil.println("XM_WF_SEARCH_UPG_SPECIAL_TASK_NODE", new Object[] { l_variableCounter, p_variable });
       }
       while(l_updated == TRANSACTION_MAX_COUNT);
   }
   
   /**
    * A null p_stringValue selects the integer overload of updatePlaceHolders; otherwise the string
    * overload is used and p_intValue is not used.
    */
   private int updatePlaceHolders(String p_nameLike, String p_stringValue, int p_intValue, Context p_context) throws WorkflowException
   {
       try
       {
           JDBCConnection l_dbConn = ((ContextImpl)p_context).getBaseDBConnection();
           SearchUpgradeSql l_sql = getSearchUpgradeSql(l_dbConn);
           if(p_stringValue == null)
           {
        	   return l_sql.updatePlaceHolders(p_nameLike, p_intValue, TRANSACTION_MAX_COUNT, l_dbConn);
           }
           else
           {
        	   return l_sql.updatePlaceHolders(p_nameLike, p_stringValue, TRANSACTION_MAX_COUNT, l_dbConn);
           }
       }
       catch (SQLException l_se)
       {
           throw new WorkflowException(l_se);
       }
       catch (BridelinException l_ex)
       {
           throw new WorkflowException(l_ex);
       }
   }
   
   /**
    * Asks the connection for the SQL class registered under m_className and casts it to
    * SearchUpgradeSql; a lookup failure becomes a WorkflowException carrying the lookup message.
    */
   private static SearchUpgradeSql getSearchUpgradeSql(JDBCConnection p_dbcon) throws WorkflowException
   {
       SearchUpgradeSql l_searchUpgradeSql = null;
       try
       {
          l_searchUpgradeSql = (SearchUpgradeSql)p_dbcon.sqlClassLookup(m_className);
          return l_searchUpgradeSql;
       }
       catch (InternalException l_ie)
       {
          throw new WorkflowException("Can't get SearchUpgradeSql instance: "+l_ie.getMessage());
       }
   }
   
   /**
    * String values are compared with WF_SEARCH_VAR_PLACEHOLDER, and integer values with
    * WF_SEARCH_VAR_PLACEHOLDER_INT, parsed on each call; any other type counts as not a
    * placeholder.
    */
   private boolean isPlaceholderValue(VariableValue p_variableValue)
   {
	   if(VariableValue.STRING_VALUE_TYPE.equals(p_variableValue.getType()))
	   {
		   return CoreGlobalSchema72Upgrader.WF_SEARCH_VAR_PLACEHOLDER.equals(((StringValue)p_variableValue).getStringVal());
	   }
	   else if(VariableValue.INTEGER_VALUE_TYPE.equals(p_variableValue.getType()))
	   {
		   return Integer.parseInt(CoreGlobalSchema72Upgrader.WF_SEARCH_VAR_PLACEHOLDER_INT) == ((IntegerValue)p_variableValue).getIntVal();
	   }
	   else
	   {
		   // Don't know how to handle it
		   return false;
	   }
   }
   
   private String getRealVariableName(String p_taskName, String p_variableName)
   {
	   return "docflowVar_" + p_taskName + "_" + p_variableName;
   }
   
   /**
    * Lookup key for sqlClassLookup: the fully qualified name of SearchUpgrade.
    */
   private static final String m_className = SearchUpgrade.class.getName();
}
