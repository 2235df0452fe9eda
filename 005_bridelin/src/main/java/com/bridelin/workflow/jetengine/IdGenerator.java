package com.bridelin.workflow.jetengine;

import com.bridelin.common.InternalException;
import com.bridelin.common.SequenceGenerator;
import com.bridelin.common.api.ClassVersionCache;

/**
* The JET Engine unique identifier generator.
* <p>
* This class generates unique identifiers for various types of JBPM entities. The
* structure of the generated ID depends on the type of entity for which the id is to be generated.
* The <em>entity ID</em> consists of a one character <em>prefix</em> followed by a numeric ID.
* Unless the workflow id is <code>UNKNOWN_WORKFLOW_ID</code>, the ID consists of two parts separated
* by an underscore: <em>owner ID</em> and <em>entity ID</em>.
* The <em>owner ID</em> is the ID of the owner entity (e.g. a bounded process).
* The numeric ID is taken from the unique sequence generator 'xwf_unique_identifier'.
* The possible id types and their respective <em>prefix</em> characters are listed below:
* <ul><li>WORKFLOW_ID - "W", unbounded</li></ul>
* <ul><li>TASK_ID - "T", <em>owner ID</em> is WORKFLOW_ID</li></ul>
* <ul><li>VARIABLE_ID - "V", <em>owner ID</em> is WORKFLOW_ID</li></ul>
* <ul><li>TIMER_ID - "M", <em>owner ID</em> is WORKFLOW_ID</li></ul>
* <ul><li>DEFINITION_ID - "D", unbounded</li></ul>
* <ul><li>MULT_VAR_ID - "L", unbounded</li></ul> 
* <ul><li>EXEC_POINTER_ID - "E", <em>owner ID</em> is WORKFLOW_ID</li></ul>
*/
public class IdGenerator 
{
    // CVS version id: "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/jetengine/IdGenerator.java#6 $"
    static { ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/jetengine/IdGenerator.java#6 $"); }

	
	public static  String UNKNOWN_WORKFLOW_ID = "UN";
	public static final  String XWF_SEQUENCE = "xwf_unique_identifier";
		
	// unbounded IDs
	private static final String WORKFLOW_PREFIX = "W";
	private static final String DEFINITION_PREFIX = "D";
	
	// bounded IDs
	private static final String TASK_PREFIX = "T";		 	// bounded to JBPM Workflow
	private static final String VARIABLE_PREFIX = "V"; 		// bounded to JBPM Workflow
	private static final String TIMER_PREFIX = "M"; 		// bounded to JBPM Workflow
	private static final String MULT_VAR_PREFIX = "L"; 		// bounded to JBPM Workflow
	private static final String EXEC_POINTER_PREFIX = "E";	// bounded to JBPM Workflow
	
	private static final String SEPARATOR = "_";
	
	public static enum IdType
	{
		WORKFLOW_ID,
		TASK_ID,
		VARIABLE_ID,
		TIMER_ID,
		DEFINITION_ID,
		MULT_VAR_ID,
		EXEC_POINTER_ID
	}
	
	/**
	* Generates the unique identifier. 
	*
	* @param p_type		The type of id to be generated.
	* @param p_workflowId	The id of the workflow instance for which id is generated.
	* @return 				Unique identifier in the form: &lt;workflow_id&gt;_&lt;id_prefix&gt;&lt;value&gt;.
	* @exception JetEngineException	Thrown if the p_workflowId is UNKNOWN_WORKFLOW_ID and the generator is generating JBPM Workflow dependend id (see the class description for details).
	* @exception JetEngineException	Tehrown if the sequence generator cannot obtain new value.
	*/
	public static String getUniqueId(IdType p_type, String p_workflowId) throws JetEngineException 
	{
		// The sequence value is drawn before the workflow id is checked, so a rejected request
		// still consumes one number.
		int l_id = getNextUniqueInt ();
		
		String l_prefix = "";
		String l_stringId = "";
		
		switch (p_type)
		{
			case WORKFLOW_ID :
				l_prefix = WORKFLOW_PREFIX;
				break;
			case TASK_ID :
				l_prefix = TASK_PREFIX;
				break;
			case VARIABLE_ID :
				l_prefix = VARIABLE_PREFIX;
				break;
			case TIMER_ID :
				l_prefix = TIMER_PREFIX;
				break;
			case DEFINITION_ID :
				l_prefix = DEFINITION_PREFIX;
				break;
			case MULT_VAR_ID :
				l_prefix = MULT_VAR_PREFIX;
				break;				
			// Falls through into the empty default; harmless, but a case added after this one
			// would no longer be separated by a break.
			case EXEC_POINTER_ID :
				l_prefix = EXEC_POINTER_PREFIX;
			default :
				;	
		}
		
		// With no owner the id is just prefix and number, e.g. "D1042"; otherwise it is owner,
		// underscore, prefix, number, e.g. "W17_T1042".
		if (UNKNOWN_WORKFLOW_ID.equals(p_workflowId)) 
		{
			// These four types are only meaningful inside a workflow, so they are refused without
			// an owner id; MULT_VAR_ID is allowed unbounded here.
			if (IdType.TASK_ID == p_type ||
			    IdType.VARIABLE_ID == p_type || 
			    IdType.TIMER_ID == p_type ||
			    IdType.EXEC_POINTER_ID == p_type) 
			{
				throw new JetEngineException ("IdGenerator:66 A task, variable, timer and execution pointer must be provided with unique workflow id to which they belong.");
			}
			l_stringId = l_prefix+String.valueOf(l_id);
		}
		else 
		{
			// A null workflow id is not treated as unknown and produces a string starting with
			// "null_".
			l_stringId = p_workflowId+SEPARATOR+l_prefix+String.valueOf(l_id);
		}
		
		return l_stringId;
	}
	
	/**
	* Generates an integer number to be used as a sequence number. The generator implementation
	* may differ for different types of RDBMSs.
	*/	
	public static int getNextUniqueInt () throws JetEngineException 
	{
		try 
		{	
			// Uses the literal sequence name, which must stay equal to XWF_SEQUENCE.
			return SequenceGenerator.getNextval ("xwf_unique_identifier");
		} 
		catch (InternalException e) 
		{
			throw new JetEngineException ("Could not generate unique ID: " + e.getMessage());
		}
	}

}
