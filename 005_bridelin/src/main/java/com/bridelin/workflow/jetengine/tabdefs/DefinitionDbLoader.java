/*
 * Builds an in-memory ProcessDefinitionImpl from definition rows stored in database tables, found
 * by an external id. The static entry point creates a loader whose fields hold the state of one
 * load: the definition's internal id and the object being built. The loader fills that object in a
 * fixed order: definition row, variable definitions, nodes, transitions, then timers. Nodes are
 * kept in a map by row id so that transitions and timers can resolve node ids, and transitions are
 * kept by row id so that timers can find a transition name. Each step takes the base connection
 * from the context, calls the SQL helper class looked up under this class name, and wraps library
 * exceptions in JetEngineException.
 */
package com.bridelin.workflow.jetengine.tabdefs;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.workflow.api.graph.data.VariableValue;
import com.bridelin.workflow.api.graph.def.Node;
import com.bridelin.workflow.api.graph.def.TaskNode;
import com.bridelin.workflow.api.graph.def.TimerDefinition;
import com.bridelin.workflow.graph.data.StringValueImpl;
import com.bridelin.workflow.graph.data.VariableValueImpl;
import com.bridelin.workflow.graph.def.ProcessDefinitionImpl;
import com.bridelin.workflow.jetengine.JetEngineException;
import com.bridelin.workflow.jetengine.tabdefs.DbTypes.NodeType;
import com.bridelin.workflow.jetengine.tabdefs.DbTypes.TimerDefType;
import com.bridelin.workflow.jetengine.tabdefs.DbTypes.VariableDefType;
import com.bridelin.workflow.jetengine.tabdefs.sql.DefinitionDbLoaderSql;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Process Definition loader from tables in DB: contains the logic for converting table definition rows
 * into the process definition entity.
 */
public class DefinitionDbLoader{
	
	// --- static constructor
    /**
     * Static constructor for creating the DefinitionLoader, that load entity data,
     * create ProcessDefinition object and returns it.
     * @param p_externalId - definition external ID.
     * @param p_context
     * @throws JetEngineException
     */
    public static ProcessDefinitionImpl loadDefinition(String p_externalId, Context p_context)throws JetEngineException{

    	// A fresh loader is made on each call, so no state carries over between loads.
    	DefinitionDbLoader l_loader = new DefinitionDbLoader(p_externalId, p_context);
    	l_loader.loadDefinitionFromDb();
        
        // Returns null when no definition row matches the external id, because m_definition keeps
        // its initial null and the loading steps are skipped.
        return l_loader.getProcessDefinition();
    }
    
    
    // --- constructor and private methods
    private DefinitionDbLoader(String p_externalId, Context p_Context){
        m_externalId = p_externalId;
        m_context = p_Context;
    }
    
    private ProcessDefinitionImpl getProcessDefinition(){
        return m_definition;
    }
    
    private void loadDefinitionFromDb() throws JetEngineException{
    	// step1: check if there is definition row create definition object
    	if (createDefinition()){
		   	// Runs only when a definition row exists; every later step reads the m_definitionId
		   	// and m_definition that createDefinition has set.
		   	loadVariableDefinitions();
		   	// Nodes must be loaded before transitions and timers, because both look up nodes in
		   	// m_nodes by row id.
		   	loadNodes();
			loadTransitions();
			// Runs last, because timers need both m_nodes and m_transitions to be filled.
			loadTimerDefinitions();
    	}
    }
    
    private boolean createDefinition() throws JetEngineException{
    	JDBCConnection l_dbcon = null;
    	DefinitionDbLoaderSql l_sqlClass = null;
        JDBCResultSetWrapper l_rset = null;
        try{
        	// The context is cast to ContextImpl to reach the base connection, so a Context of any
        	// other class makes this cast fail.
        	l_dbcon = ((ContextImpl) m_context).getBaseDBConnection();
        	l_sqlClass = (DefinitionDbLoaderSql)l_dbcon.sqlClassLookup(DefinitionDbLoader.class.getName());
        	l_rset = l_sqlClass.loadDefinitionByExternalId(m_externalId, l_dbcon);
        	// Only the first matching row is read; a null result set or an empty one gives false
        	// and leaves m_definition null.
        	if (l_rset != null && l_rset.next()){
	    		// This internal id is the key for all the child-table queries that follow.
	    		m_definitionId = l_rset.getInt("ID");
	        	m_definition = new ProcessDefinitionImpl(l_rset.getString("NAME"));
	    		return true;
        	}
        	else
        		return false;
        }
        catch(JetEngineException l_jee){
        	// Passed through unchanged; any other BridelinException is wrapped below.
        	throw l_jee;
        }
        catch(BridelinException l_xe){
        	throw new JetEngineException(l_xe);
        }finally{
            try {
        		// Runs on every exit path, including both returns; a failure to close becomes a
        		// JetEngineException, and that exception replaces the result or exception of the
        		// try block.
        		if (l_rset != null) l_rset.close();
        	} catch (InternalException l_ie) {
        		throw new JetEngineException(l_ie);
        	}
        }
    }
    
    /**
     * Adds one variable definition per variable row of the definition. Long-string values are
     * stored elsewhere: rows of that type carry an id in VAL2, and their values are fetched with
     * one call after the result set is closed.
     */
    private void loadVariableDefinitions() throws JetEngineException{
    	JDBCConnection l_dbcon = null;
    	DefinitionDbLoaderSql l_sqlClass = null;
        JDBCResultSetWrapper l_rset = null;
        try {
          try {
        	l_dbcon = ((ContextImpl) m_context).getBaseDBConnection();
        	l_sqlClass = (DefinitionDbLoaderSql)l_dbcon.sqlClassLookup(DefinitionDbLoader.class.getName());
        	l_rset = l_sqlClass.loadVariablesByDefinitionId(m_definitionId, l_dbcon);
            
            // Map that will contain the long strings that have to be fetched from the special table, the long string id is the key, the variable name is the value
            Map<String, String> l_longStringVariables = new HashMap<String, String>();
            // Cache the type string of the long string variables
            String l_longStringType = VariableDefType.LONG_STRING.getTypeString();
            
		    while (l_rset.next()){
		    	String l_name = l_rset.getString("NAME");
		    	VariableDefType l_type = VariableDefType.getValueOf(l_rset.getInt("TYPE"));
		    	
		    	// VAL2 holds the value as text or, for long strings, the id of the stored value.
		    	String l_value = l_rset.getString("VAL2");
		    	
		    	if (VariableDefType.LONG_STRING.equals(l_type)){
		    		// wasNull refers to the last column read, VAL2; a null or empty id means there
		    		// is no stored value, so the variable is added with a null value.
		    		if (l_rset.wasNull() || "".equals(l_value)){
		    			// It can be if long string is null or empty
		    			// For this case add variable without value
		    			m_definition.addVariableDefinition(l_name, l_longStringType, null);
			    	}
			    	else{
			    		// Keyed by long-string id; if two rows share an id, the later variable
			    		// name replaces the earlier one, and only that name receives the value.
			    		l_longStringVariables.put(l_value, l_name);
			    	}
		    	}
		    	else{
			    	// Stays null when VAL2 is SQL NULL, so the variable is defined without a
			    	// value.
			    	VariableValue l_variableValue = null;
			    	// If value is not null, then add the variable with value
			    	if (! l_rset.wasNull()){
			    		// Docflow string variables get a plain StringValueImpl.
			    		// The reference workflows are like:
			    		// docflowStepVar_VMS_1_forkinstructions
			    		// docflowVar_e2249395fd4ee1160f73c57173d547a0c6448085_comments
			    		// templateMetaXml
			    		// So the var start/end with and check for them that they are string typed
				    	if (VariableDefType.STRING.equals(l_type)
				    		&& (l_name.startsWith("docflowVar_") && l_name.endsWith("comments")
				    			// docflowStepVar_... and end with instructions
				    			|| l_name.startsWith("docflowStepVar_") && l_name.endsWith("instructions")
							// templateMetaXml
							|| "templateMetaXml".equals(l_name))) {
				    		// For example, a STRING variable named templateMetaXml, or one that
				    		// starts with docflowVar_ and ends with comments, gets a
				    		// StringValueImpl built directly with false, bypassing the generic
				    		// factory.
				    		l_variableValue = new StringValueImpl(l_value, false);
				    	}
				    	else{
					    	// Every other type is parsed from the text by the factory, using the
					    	// type's type string.
					    	l_variableValue = VariableValueImpl.createValueFromString(l_type.getTypeString(), l_value);
				    	}
			    	}
			    	// Reached for every row that is not a long string, whether or not it has a
			    	// value.
			    	m_definition.addVariableDefinition(l_name, l_type.getTypeString(), l_variableValue);
		    	}
		    }
		    
		    // Close the result set
		    l_rset.close();
		    // Set to null so the finally block does not close the result set a second time.
		    l_rset = null;
		    
		    // After closing the result set, retrieve the long strings
		    Map<String, String> l_multValValues = l_sqlClass.getMultVariableValues(l_longStringVariables.keySet(), l_dbcon);
		    for (String l_multValId: l_multValValues.keySet()){
		    	String l_longValue = l_multValValues.get(l_multValId);
		    	// An id that is in the map but has a null value stops the load with an exception.
		    	if (l_longValue == null)
	    			throw new JetEngineException("Missing long string value in the map of values for variable: " 
	    					+ l_multValId);
		    	
	    		// The variable name is found again through the id, and the value is parsed with
	    		// the long-string type string.
	    		m_definition.addVariableDefinition(l_longStringVariables.get(l_multValId), l_longStringType, VariableValueImpl.createValueFromString(l_longStringType, l_longValue));
		    }
          }finally{
        	// Closes the result set only when an exception left it open, because the normal path
        	// has set it to null.
        	if (l_rset != null) l_rset.close();
          }
        } catch (JetEngineException l_jee){
            throw l_jee;
        } catch(BridelinException l_xe){
            throw new JetEngineException(l_xe);
        }
		
    }
    
    /**
     * Creates one node per row and records it in m_nodes under the row's ID. Start and end rows
     * reuse the definition's own start and end nodes instead of adding new ones, and exactly one
     * of each must be present or the load fails.
     */
    private void loadNodes() throws JetEngineException{
        JDBCConnection l_dbcon = null;
        DefinitionDbLoaderSql l_sqlClass = null;
        JDBCResultSetWrapper l_rset = null;
        
        // init nodes map to store internal id with node object
        m_nodes = new HashMap<Integer, Node>();
        
        try{
          try{
            l_dbcon = ((ContextImpl) m_context).getBaseDBConnection();
            l_sqlClass = (DefinitionDbLoaderSql)l_dbcon.sqlClassLookup(DefinitionDbLoader.class.getName());
            l_rset = l_sqlClass.loadNodesByDefinitionId(m_definitionId, l_dbcon);
            
            // These flags enforce one start node and one end node: a second one throws inside the
            // loop, and a missing one throws after it.
            boolean l_startNodeExist = false;
            boolean l_endNodeExist = false;
            
            while (l_rset != null && l_rset.next()) {
                int l_internalId = l_rset.getInt("ID");
                String l_name = l_rset.getString("NAME");
                NodeType l_type = NodeType.getValueOf(l_rset.getInt("TYPE"));

                Node l_node = null;
                
                switch(l_type){
                case START:
                    if (l_startNodeExist)
                        throw new JetEngineException("Data model definition can not contain 2 start nodes: " + m_definitionId);
                    // START rows do not create a node, and their NAME is not used; END rows below
                    // work the same way.
                    l_node = m_definition.getStartNode();
                    l_startNodeExist = true;
                    break;
                case TASK:
                	l_node =  m_definition.addTaskNode(l_name);
                    // adding details for task node 
                    // actor variable
        			String l_actorVariable = l_rset.getString("ACTVAR");
        			// ACTVAR is optional; SQL NULL leaves the task node without an actor variable.
        			if (!l_rset.wasNull())
        				((TaskNode)l_node).setActorVariable(l_actorVariable);
        			
        			String l_actionClass = l_rset.getString("ACTCLASS");
        			// A task action is set only when ACTCLASS is not NULL; its argument is then
        			// read and passed as null when ACTARGUMENT is NULL.
        			if(! l_rset.wasNull()){
        			    String l_actionArgument = l_rset.getString("ACTARGUMENT");
        			    if (l_rset.wasNull())
        			        l_actionArgument = null;
        			    
        			    ((TaskNode)l_node).setTaskAction(l_actionClass, l_actionArgument);
        			}
        			
                    break;
                case FORK:
                    l_node = m_definition.addForkNode(l_name);
                    break;
                case JOIN:
                    l_node = m_definition.addJoinNode(l_name);
                    break;
                case END:
                    if (l_endNodeExist)
                        throw new JetEngineException("Data model definition can not contain 2 end nodes: " + m_definitionId);
                    l_node = m_definition.getEndNode();
                    l_endNodeExist = true;
                    break;
                default:
                    throw new JetEngineException("Unknown node type: " + l_type);
                }
                
                // A repeated row ID replaces the earlier entry, so only the later node can be
                // reached from transitions and timers.
                m_nodes.put(l_internalId, l_node);
            }
            
            // Also throws for a definition with no node rows at all.
            if(! (l_startNodeExist && l_endNodeExist) ){
                throw new JetEngineException("Data model definition have to contain 1 start node and end node: " + m_definitionId);
            }
          }finally{
            if (l_rset != null)
                l_rset.close();
          }
        }catch (JetEngineException l_jee){
            throw l_jee;
        } catch(BridelinException l_xe){
        	throw new JetEngineException(l_xe);
        }
    }

	/**
	 * Connects nodes already held in m_nodes. Each row names its from and to nodes by their row
	 * IDs, and the transition name is stored in m_transitions under the transition's row ID for
	 * use when timers are loaded.
	 */
	private void loadTransitions() throws JetEngineException {
        JDBCConnection l_dbcon = null;
        DefinitionDbLoaderSql l_sqlClass = null;
        JDBCResultSetWrapper l_rset = null;

        // init map to store transition names by internal ids
        m_transitions = new HashMap<Integer, String>();
        
        try {
          try {
            l_dbcon = ((ContextImpl) m_context).getBaseDBConnection();
            l_sqlClass = (DefinitionDbLoaderSql) l_dbcon.sqlClassLookup(DefinitionDbLoader.class.getName());
            l_rset = l_sqlClass.loadTransitionsByDefinitionId(m_definitionId, l_dbcon);
            
            while (l_rset != null && l_rset.next()) {
                int l_internalId = l_rset.getInt("ID");
                String l_name = l_rset.getString("NAME");
                
                // A node id that loadNodes did not load gives null here, which the check below
                // rejects.
                Node l_fromNode = m_nodes.get(l_rset.getInt("FROM_NODE_ID"));
                Node l_toNode = m_nodes.get(l_rset.getInt("TO_NODE_ID"));
                
                // Example: a FROM_NODE_ID of 7 with no node row 7, or an empty NAME, aborts the
                // whole load, and the message carries the ids.
                if (l_fromNode == null || l_toNode == null || l_name == null || l_name.equals("")){
                    throw new JetEngineException("Transition in data model definition conneting unexisted nodes or the name is empty: "
                            + "fromNode: " + l_rset.getInt("FROM_NODE_ID")
                            + "; toNode: " + l_rset.getInt("TO_NODE_ID") 
                            + "; transitionId: " + l_internalId + "; transitionName: " + l_name);
                }

                // The transition is created on the from node, pointing at the to node under this
                // name.
                l_fromNode.makeTransitionToNode(l_toNode, l_name);
                
                m_transitions.put(l_internalId, l_name);
            }
          }finally{
            if (l_rset != null)
                l_rset.close();
          }
        }catch (JetEngineException l_jee){
            throw l_jee;
        }catch (BridelinException l_xe){
        	throw new JetEngineException(l_xe);
        }
    }
    
    /**
     * Internal id of loading definition
     */
    private int m_definitionId;
    
    /**
     * Internal id <-> node map. It will be updated under the calling <code>loadNodes</code> method
     */
    private Map<Integer,Node> m_nodes;
    
    /**
     * Transition internal id <-> transition name map. It will be updated under the calling <code>loadTransitions</code> method
     */
    private Map<Integer, String> m_transitions;
    
    /**
     * Definition external id
     */
    private String m_externalId;
    
    /**
     * Definition resultant ProcessDefinition object
     */
    private ProcessDefinitionImpl m_definition = null;
    
    /**
     * Context object
     */
    private Context m_context = null;
    
    /**
     * Attaches timers to task nodes. Each row's NODE_ID must resolve through m_nodes to a
     * TaskNode. TYPE selects either an absolute timer, for which TIME_VALUE is read as
     * milliseconds since the epoch for a Date, or a relative timer, which receives the long
     * unchanged.
     */
    private void loadTimerDefinitions() throws JetEngineException{
        JDBCConnection l_dbcon = null;
        DefinitionDbLoaderSql l_sqlClass = null;
        JDBCResultSetWrapper l_rset = null;
        
        try {
          try {
            l_dbcon = ((ContextImpl) m_context).getBaseDBConnection();
            l_sqlClass = (DefinitionDbLoaderSql) l_dbcon.sqlClassLookup(DefinitionDbLoader.class.getName());
            l_rset = l_sqlClass.loadTimersByDefinitionId(m_definitionId, l_dbcon);
            
            while (l_rset != null && l_rset.next()) {
                int l_internalId = l_rset.getInt("ID");
                String l_name = l_rset.getString("NAME");
                TimerDefType l_type = TimerDefType.getValueOf(l_rset.getInt("TYPE"));
                Node l_node = m_nodes.get(l_rset.getInt("NODE_ID"));
                long l_time = l_rset.getLong("TIME_VALUE");
                
                // These checks run before the type switch, so a bad node or an empty name fails
                // even when the timer type is known.
                if (l_node == null || l_name == null || l_name.equals("")){
                    throw new JetEngineException("Timer definition in data model definition is connected " + 
                    		"with unexested node or the name is empty:; Node: " + l_rset.getInt("NODE_ID") 
                    		+ "; TimerId: " + l_internalId + "; TimerName: " + l_name); 
                }
                else if (!(l_node instanceof TaskNode)){
                    throw new JetEngineException("Timer can be added only to the TaskNode:" +
                    		"; NodeId: " + l_rset.getInt("NODE_ID") 
                    		+ "; TimerId: " + l_internalId);
                }
                
                TimerDefinition l_timer;
                switch(l_type){
                case ABSOLUTE:
                    // For example, a TIME_VALUE of 0 gives the Date at the start of the epoch.
                    l_timer = ((TaskNode)l_node).addAbsoluteTimer(l_name, new Date(l_time));
                    break;
                case RELAVITE:
                    l_timer = ((TaskNode)l_node).addRelativeTimer(l_name, l_time);
                    break;
                default:
                    throw new JetEngineException("Unknown timer definition type: " + l_type
                    		+ "; Node: " + l_rset.getInt("NODE_ID") 
                    		+ "; TimerId: " + l_internalId + "; TimerName: " + l_name);
                }
                
                // adding execution user name
                String l_execUser = l_rset.getString("EXEC_USER");
                // EXEC_USER is optional; NULL leaves the timer's execution user unset.
                if (! l_rset.wasNull()){
                    l_timer.setExecutionUser(l_execUser);
                }
                
                // adding the transition name
                String l_transitionName = m_transitions.get(l_rset.getInt("TRANSITION_ID"));
                // wasNull tests TRANSITION_ID, the last column read, not the name that was looked
                // up. A NULL id leaves the transition name unset, and an id found in m_transitions
                // supplies that transition's name.
                if (! l_rset.wasNull()){
                    l_timer.setTansitionName(l_transitionName);
                }
            }
          }finally{
        	if (l_rset != null)
                l_rset.close();
          }
        }catch (JetEngineException l_jee){
            throw l_jee;
        }catch(BridelinException l_xe){
        	throw new JetEngineException(l_xe);
        }
    }
    
    static{
        // Registers this class's identifier string with ClassVersionCache when the class is
        // initialized.
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/jetengine/tabdefs/DefinitionDbLoader.java#6 $");
    }
}
