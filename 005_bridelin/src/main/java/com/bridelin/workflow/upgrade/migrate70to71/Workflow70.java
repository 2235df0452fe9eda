/*
 * Rebuilds one workflow stored in the old XWF_PROCESS and XWF_OPERAND tables, identified by its
 * numeric real id. The result is a Workflow70 holding the parsed process definition, typed
 * variables, child tasks, state, and start and end dates. load first stores the connection and
 * database info in static fields that every private loader reads. It then loads variables,
 * definition, string id and tasks in that order, since Task70.load receives the variable map and
 * the definition decides which rows become tasks. Only drop-box workflows and workflows with a
 * templateXml variable are returned; any other workflow raises InvalidDataException, and after
 * loading removeTask is the only method that changes the object.
 */
package com.bridelin.workflow.upgrade.migrate70to71;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.NoValueException;
import com.bridelin.installer.databases.DatabaseInfoImpl;
import com.bridelin.storageServer.api.installer.InstallModelException;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.api.graph.data.ValueFactory;
import com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.api.graph.data.VariableValue;
import com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.api.graph.def.Node;
import com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.api.graph.def.ProcessDefinition;
import com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.api.graph.def.TaskNode;
import com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.graph.data.PackedStringMapImpl;
import com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.graph.data.VariableValueImpl;
import com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.graph.def.ProcessDefinitionImpl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

	/**
	 * The class represents a workflow loaded from the old workflow tables
	 * together with its definition, tasks and variables.
	 * 
	 */
public	class	Workflow70
	{
    static
        {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/upgrade/migrate70to71/Workflow70.java#14 $"); 
        }

	  
	    //-----------------------------------------------------------------------
	    //PUBLIC METHODS - static
	    //-----------------------------------------------------------------------
		static public Workflow70 load(long p_realId,Connection p_dbcon,DatabaseInfoImpl p_dbInfo) throws WorkflowException, NoValueException, InstallModelException
            {
	    	// These are set before anything else because loadProcessDefinition, loadTasks,
	    	// loadState and the variable loaders read the static fields instead of taking
	    	// parameters.
	    	m_dbcon = p_dbcon;
	    	m_dbInfo = p_dbInfo;
	        HashMap<String, VariableValue> l_variables = loadVariables(p_realId);
	        ProcessDefinition l_definition = loadProcessDefinition(p_realId);        
	        String l_id = MigrationUtil.getIdFromRealId(p_realId, p_dbcon);

    		// The string id is registered both as a definition variable and in the value map
    		// before the tasks load, so the tasks receive it among the variables they are given.
    		l_definition.addVariableDefinition("workflowReactorobjectId","com.bridelin.workflow.api.graph.data.StringValue",ValueFactory.createStringValue(l_id));
    		l_variables.put("workflowReactorobjectId", ValueFactory.createStringValue(l_id));
    		boolean l_isWorkflowDropBox=false;
	           
            Task70[] l_tasks = loadTasks( p_realId, l_variables, l_definition );

            // A single task on the dropBoxAutomationTaskNode node is enough to mark the whole
            // workflow as a drop box; the loop does not stop at the first match.
            for( Task70 l_task : l_tasks )
            	if(DROP_BOX_AUTOMATION_TASK_NODE.equals(l_task.getTaskNodeName()))
            		{
            			l_isWorkflowDropBox=true;
            		}

// A system-level workflow (other than dropbox) that we're migrating is a workflow with templateXML variable
            if (l_isWorkflowDropBox || l_variables.containsKey("templateXml"))
            	{
	            	// State and dates are loaded only for workflows that pass the check above.
	            	return new Workflow70( l_definition,  l_tasks, loadState(p_realId), 
	                    l_variables, MigrationUtil.loadDate("STARTDATE",p_realId,p_dbcon), 
	                    MigrationUtil.loadDate("ENDDATE",p_realId,p_dbcon), p_realId,l_id,l_isWorkflowDropBox );            	
            	}
            else
            	{
            		throw new InvalidDataException("Special system-level workflow was not migrated");
            	}

            }
	    
	    
		//-----------------------------------------------------------------------
		//PUBLIC METHODS
		//-----------------------------------------------------------------------
	    
	    public ProcessDefinition getDefinition()
                {
			return m_definition;
                }
	    
	    public Task70[] getTasks()
	        {
	        return m_tasks;
	        }

	    
	    /**
	     * Rebuilds the array without the first element equal to p_task. A task that is not present
	     * gives index -1, and remove then throws IndexOutOfBoundsException.
	     */
	    public void removeTask(Task70 p_task)
	        {
	        List<Task70> l_tasks = new ArrayList<Task70>( Arrays.asList(m_tasks) );
	        l_tasks.remove( l_tasks.indexOf( p_task ) );
	        m_tasks = l_tasks.toArray( new Task70[l_tasks.size()] );
	        }
	    
	    /**
	     * Linear search that returns the first task whose node name matches exactly, or null when
	     * none does.
	     */
	    public Task70 getTaskByNodeName(String p_nodeName)
	        {
	        for(Task70 l_task : m_tasks)
	            {
	            if(l_task.getTaskNodeName().equals(p_nodeName))
	                {
	                return l_task;
	                }
	            }
	        return null;
	        }
	    
	    public State getState()
                {
			return m_state;
                }
	    
		/**
		 * Names come back in HashMap order, which is not specified.
		 */
		public String[]	getVariableNames()
	        {
	        return	m_variables.keySet().toArray( new String[ m_variables.size() ] );
	        }
	    
	    /**
	     * Returns null both for unknown names and for variables loaded with a null value, so the
	     * result alone does not tell these two cases apart.
	     */
	    public VariableValue getVariableValue( String p_name )
	        {
	        if ( m_variables.containsKey(p_name) )
	        	{
	            return m_variables.get(p_name);
	        	}
	        else
	        	{
	            return null;
	        	}
	        }
	    
	    
	   public Timestamp getStartDate(){
	        return m_startDate;
	    }
	    
	    public Timestamp getEndDate(){
	        return m_endDate;
	    }
	    
	    public long getRealId(){
	        return m_realId;
	    }
	    
	    public String getId(){
	        return m_id;
	    }
	    
	    
	     public boolean isDropBox(){
	        return m_isDropBox;
	    }
	    
	    
		//-----------------------------------------------------------------------
		//PRIVATE METHODS
		//-----------------------------------------------------------------------
	    private Workflow70( ProcessDefinition p_definition,Task70[] p_tasks, 
	            State p_state, HashMap<String,VariableValue> p_variables, 
	            Timestamp p_startDate, Timestamp p_endDate, long p_realId, String p_id,boolean p_isDropBox )
	    	{
	    	m_definition = p_definition;
	    	m_tasks = p_tasks;
	    	m_variables = p_variables;
	    	m_state = p_state;
	    	m_startDate = p_startDate;
	    	m_endDate = p_endDate;
	        m_realId = p_realId;
	        m_id = p_id;
	        m_isDropBox = p_isDropBox;
	    	}
	    
	        
		//-----------------------------------------------------------------------
		//PRIVATE METHODS - static
		//-----------------------------------------------------------------------

	    
	    private static ProcessDefinition loadProcessDefinition( long p_realId )throws WorkflowException, NoValueException, InstallModelException
            {
            try
                {
                PreparedStatement l_stmt = null;
                ResultSet l_rset = null;
        		
                try
                	{
                    // The definition XML is held in LARGEVALUE3 of the operand labelled
                    // WFOP.DEFINITION_XML for this process, and only the first matching row is
                    // read.
                    l_stmt=m_dbcon.prepareStatement("SELECT LARGEVALUE3 FROM XWF_OPERAND WHERE LABEL=? AND PROCESS=?");
                    l_stmt.setString(1, "WFOP." + OP_DEFINITION_XML);
                    l_stmt.setLong(2, p_realId);
                    l_rset = l_stmt.executeQuery();
                    if(l_rset.next())
                        {
                        // The stored text is decoded by MigrationUtil before ProcessDefinitionImpl
                        // parses it.
                        String l_processDef = MigrationUtil.decodeLongValue(l_rset.getString(1));
                        return ProcessDefinitionImpl.parseFromXml( l_processDef );
                        }
                    else
                        {
                        throw new InvalidDataException("Process definition for the workflow("+p_realId+") was not found in XWF_OPERAND table.");
                        }
                	}
        		finally
        			{
        			if(l_rset!=null)
        				l_rset.close();
        			if(l_stmt!=null)
        				l_stmt.close();
        			}
                }
            catch(SQLException l_ex)
                {
                throw new WorkflowException( l_ex);
                }
    	    }

	    /**
	     * Builds one Task70 for each child process row whose LABEL matches a node of the
	     * definition: a node named Review in definition Approve matches the label
	     * NWFD_Approve_Review. Task nodes load with comesFromTasks true and every other node kind
	     * with false, and rows that match no node are skipped. The finished list must pass
	     * isWfValid before it is returned as an array.
	     */
	    private static Task70[] loadTasks(long p_realId, HashMap<String,VariableValue> p_variables, ProcessDefinition p_definition ) throws WorkflowException, NoValueException, InstallModelException
            {

            List<Task70> l_tasks = new ArrayList<Task70>();
            PreparedStatement l_stmt = null;
    		ResultSet l_rs = null;
    		
    		try 
    			{
    			// The child tasks are the XWF_PROCESS rows whose PARENT is this workflow's real
    			// id.
    			l_stmt  = m_dbcon.prepareStatement( "SELECT REALID, LABEL FROM XWF_PROCESS WHERE PARENT = ?" );
    			try
    			    {
    			    l_stmt.setLong(1 , p_realId );

    			    l_rs = l_stmt.executeQuery();
    			    while(l_rs.next())
    			        {
    			        long l_realId = l_rs.getLong(1);
    			        
    			        String l_activityName = l_rs.getString(2);
    			        
    			        // The labelled break stops at the first matching node, so each row yields
    			        // at most one task.
    			        forp:
    			        for( Node l_node : p_definition.getNodes())
    			            {
    			            if( l_activityName.equals("NWFD_" + p_definition.getName()+"_"+l_node.getName() ) )
    			                {
    			                // The node's kind alone decides the comesFromTasks flag passed to
    			                // Task70.load.
    			                if( l_node instanceof TaskNode )
    			                    {
    			                    l_tasks.add( Task70.load( l_realId, p_variables, true/*comesFromTasks*/, m_dbcon , m_dbInfo) );
    	                            break forp;
    			                    }
    			                else
    			                    {
    			                    l_tasks.add( Task70.load( l_realId, p_variables, false/*comesFromTasks*/, m_dbcon , m_dbInfo) );
    	                            break forp;
    			                    }
    			                }
    			            }
    			        }
    			    }
    			finally
    				{
    				if(l_rs!=null)
    					l_rs.close();
    				if(l_stmt!=null)
    					l_stmt.close();
    				}
    			}
    		catch ( SQLException l_ex )
    			{
    			throw new WorkflowException(l_ex);
    			}
    		
    		// This is checked only after all child rows have been read, because the rule concerns
    		// the combination of task states.
    		if( isWfValid(l_tasks) == false )
    		    {
                throw new InvalidDataException("Workflow is invalid: execution is in error task and in common task in one time.");
    		    }
    		
		    return l_tasks.toArray( new Task70[ l_tasks.size() ] );
            }

	    /**
	     * Reads the integer STATE of the process row and maps it through State.valueOf. A missing
	     * row raises WorkflowException, and an unknown code raises InvalidDataException.
	     */
	    private static State loadState(long p_realId) throws WorkflowException, NoValueException, InstallModelException
            {
            PreparedStatement l_stmt = null;
	    	ResultSet l_rset = null;

	    	try
	    		{
		    	try
	    	    	{
	    	        	l_stmt = m_dbcon.prepareStatement( "SELECT STATE FROM XWF_PROCESS WHERE REALID=?" );
	    	        	l_stmt.setLong( 1, p_realId );

	    	        	l_rset = l_stmt.executeQuery();
	    	            if(l_rset.next())
	    	            	{
	    	            	return State.valueOf(l_rset.getInt(1));
	    	            	}
	    	            else
	    	                {
	    	                throw new WorkflowException(Workflow70.class.getName()+":154 State can not be loaded for workflow("+p_realId+")");
	    	                }
	    	    	}
		    	finally
					{
					if(l_stmt!=null)
						l_stmt.close();
					if(l_rset!=null)
						l_rset.close();
					}
	    		}
	    	catch(SQLException l_ex)
	    		{
	    		throw new WorkflowException(l_ex);
	    		}
            }
        
	    
	   

    	/**
    	 * The type map is loaded first because both value loaders need it to build typed values.
    	 * Values from individual operand rows are added after the packed ones and replace them
    	 * when names clash: a packed x=1 and an operand row x=2 leave x=2.
    	 */
    	private static HashMap<String,VariableValue> loadVariables( long p_realId ) throws WorkflowException, NoValueException, InstallModelException
            {
            PackedStringMapImpl l_typesMap = loadPackedStringMap("WFOP." + OP_TYPES, p_realId);
            
            HashMap<String,VariableValue> l_variables = loadPackedVariables(l_typesMap, p_realId);
            
            l_variables.putAll(loadSearchableAndLongStringVariables(l_typesMap, p_realId));
            
            return l_variables;
            }
        
        
    	/**
    	 * Scans every operand row of the process, removes GLOBVAL. from the label, and turns each
    	 * row whose name has an entry in the type map into a typed value keyed by that name.
    	 */
    	private static HashMap<String, VariableValue> loadSearchableAndLongStringVariables(PackedStringMapImpl p_typesMap, long p_realId) throws WorkflowException, NoValueException, InstallModelException
    	    {
    		HashMap<String, VariableValue> l_variables = new HashMap<String,VariableValue>();
    		try
    			{
    			PreparedStatement l_stmt = null;
    			ResultSet l_rset = null;
        		try
            		{
    				l_stmt=m_dbcon.prepareStatement("SELECT LABEL, INDEXVALUE, LARGEVALUE3 FROM XWF_OPERAND WHERE PROCESS=? ");
    				l_stmt.setLong(1, p_realId);
    				l_rset = l_stmt.executeQuery();
    				while(l_rset.next())
    					{
    	                String l_name = l_rset.getString(1);
    	                String l_value = "";
    	                
    	                if(l_name!=null)
    	                    {
    	                    if (l_name.startsWith("GLOBVAL."))
    	                        {
    	                        l_name = l_name.replaceAll("GLOBVAL.", "");
    	                        }
    	                    }
    	                
    	                if(p_typesMap.getValue(l_name)!=null)//protect from variables which are stored via PackedStringMapImpl only
    	                    {
        	                if(p_typesMap.getValue(l_name).equals("com.bridelin.workflow.api.graph.data.LongStringValue"))
        	                    {
        	                    // Long string values are stored encoded in LARGEVALUE3 and are
        	                    // decoded the same way as the definition and the packed maps.
        	                    l_value =  MigrationUtil.decodeLongValue(l_rset.getString(3));
        	                    }
        	                else
        	                    {
        	                    // All other types keep their text in INDEXVALUE, which is handed
        	                    // to createValueFromString together with the type name.
        	                    l_value =  l_rset.getString(2);
        	                    }
        	                
        	                l_variables.put( l_name.replaceFirst("GLOBVAL.", ""), VariableValueImpl.createValueFromString( p_typesMap.getValue(l_name), l_value ) );
    	                    }
    					}
    			} 
            	finally
            		{
    				if(l_rset!=null)
    					l_rset.close();
    				if(l_stmt!=null)
    					l_stmt.close();
            		}
    			
        		return l_variables;
    			} 
        	catch (SQLException l_ex) 
        		{
        		throw new WorkflowException(l_ex);
        		}
    	    }

    	/**
    	 * Builds typed values from the packed WFOP.UNSEARCH_VARS map, taking each key's type from
    	 * the type map. An empty string becomes a null entry except for StringValue and
    	 * LongStringValue: a StringValue key holding "" gets an empty string value, while a key of
    	 * any other type holding "" maps to null.
    	 */
    	private static HashMap<String, VariableValue> loadPackedVariables(PackedStringMapImpl p_typesMap, long p_realId) throws WorkflowException, NoValueException, InstallModelException
    	    {
    		HashMap<String, VariableValue> l_variables = new HashMap<String,VariableValue>();
    		PackedStringMapImpl l_valuesMap = loadPackedStringMap("WFOP." + OP_UNSEARCHABLE_VARS, p_realId);
    		
            for( String l_varName : l_valuesMap.getKeys())
                {
                String l_varType = p_typesMap.getValue( l_varName );
                String l_varValue = l_valuesMap.getValue( l_varName );
                
                if(("".equals(l_varValue))&&  
                        !"com.bridelin.workflow.api.graph.data.StringValue".equals(l_varType) && !"com.bridelin.workflow.api.graph.data.LongStringValue".equals(l_varType))
                    {
                    l_variables.put( l_varName, null );
                    }
                else
                    {
                    l_variables.put( l_varName, VariableValueImpl.createValueFromString( l_varType, l_varValue ) );
                    }
                }
    		
    		return l_variables;
    	    }

        /**
         * Reads the operand row with the given label for the process, decodes its LARGEVALUE3 text
         * and parses it with fromString. A missing row raises InvalidDataException.
         */
        private static PackedStringMapImpl loadPackedStringMap(String p_packedMapOperandLabel, long p_realId ) throws WorkflowException, NoValueException, InstallModelException
            {
            try 
				{
            	PreparedStatement l_stmt = null;
				ResultSet l_rset = null;
				try
					{
					l_stmt = m_dbcon.prepareStatement("SELECT LARGEVALUE3 FROM XWF_OPERAND WHERE LABEL=? AND PROCESS=? ");
					l_stmt.setString(1, p_packedMapOperandLabel);
					l_stmt.setLong(2, p_realId);
					l_rset = l_stmt.executeQuery();
					if(l_rset.next())
						{
						String l_longVar =  MigrationUtil.decodeLongValue(l_rset.getString(1));        
						PackedStringMapImpl l_map = new PackedStringMapImpl();
						l_map.fromString(l_longVar);
      				
						return l_map;
						}
					else
						{
						throw new InvalidDataException("Packed string map ("+p_packedMapOperandLabel+") for the process ("+p_realId+") was not found in XWF_OPERAND table.");
						}
					}
				finally
					{
					if(l_rset!=null)
						l_rset.close();
					if(l_stmt!=null)
						l_stmt.close();
					}
				} 
			catch (SQLException l_ex) 
				{
				throw new WorkflowException(l_ex);
				}
            }

    	/**
    	 * Returns false only when a task on node XYT_EXERRNODE___ and some other task are both
    	 * STARTED. Tasks in other states are ignored, so one started error task alone, or only
    	 * started common tasks, give true.
    	 */
    	private static boolean isWfValid(List<Task70> p_tasks)
    	{
    		boolean l_commonTaskStarted = false;
    		boolean l_errorTaskStarted = false;
    		
    		for(Task70 l_task : p_tasks)
    		{
    			if("XYT_EXERRNODE___".equals(l_task.getTaskNodeName()) && l_task.getState() == State.STARTED)
    				l_errorTaskStarted = true;
    			else
    				{
    					if(l_task.getState() == State.STARTED)
    						l_commonTaskStarted = true;
    				}
    		}
    		
    		return !(l_commonTaskStarted && l_errorTaskStarted);
    	}

    	//-----------------------------------------------------------------------
	    //FIELDS - private
	    //-----------------------------------------------------------------------
    	private Task70[] m_tasks;	
    	/**
    	 * The initial empty map is replaced by the constructor's argument.
    	 */
    	private HashMap<String,VariableValue> m_variables = new HashMap<String,VariableValue>();
    	private ProcessDefinition m_definition;
    		private State m_state;
    		private Timestamp	m_startDate;
    		private Timestamp	m_endDate;
    		private long m_realId;
    		private String m_id;
    		private boolean m_isDropBox=false;
    		
    		/**
    		 * Shared by all loads; load overwrites both fields before the private loaders use
    		 * them.
    		 */
    		private static Connection m_dbcon;
    		private static DatabaseInfoImpl m_dbInfo;
    		
    	//-----------------------------------------------------------------------
        //CONST
        //-----------------------------------------------------------------------
    		
    	private static final String OP_UNSEARCHABLE_VARS = "UNSEARCH_VARS";
    	private static final String OP_DEFINITION_XML = "DEFINITION_XML";
    	private static final String OP_TYPES = "NODE_VAR_TYPES";
    	
    	/**
    	 * Node name that load uses to mark a workflow as a drop box.
    	 */
    	private static final String DROP_BOX_AUTOMATION_TASK_NODE = "dropBoxAutomationTaskNode";

    	
    	    	
	    /**
		 * state of workflow
		 * 
		 */
		public enum State
	    	{
			UNSTARTED,STARTED,FINISHED,ABORTED;
			/**
			 * Maps the integer codes stored in XWF_PROCESS.STATE to constants: 1 UNSTARTED, 2
			 * STARTED, 3 FINISHED, 4 ABORTED. Any other code, such as 0, throws
			 * InvalidDataException. This overloads the enum's built-in valueOf(String) rather than
			 * replacing it.
			 */
			static public State valueOf(int p_state) throws InvalidDataException
				{
				switch(p_state)
	    			{
	    			case 1: return UNSTARTED;
	    			case 2: return STARTED;
	    			case 3: return FINISHED;
	    			case 4: return ABORTED;
					default: throw new InvalidDataException(Workflow70.class.getName()+":71 Unknown state");
	    			}
				}
	    	}


	    }
