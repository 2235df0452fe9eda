/*
 * Stores workflow and task variables in the database and runs searches over processes and tasks.
 * Each public method takes the base JDBC connection from the caller's Context, looks up a
 * VariableStorageSql helper under this class's name and hands the work to it. Long string values
 * live in a separate multirow table, and they can be written through a duplicated context whose
 * transaction is committed on its own. For searches, createCompoundSearchQuery nests parenthesised
 * AND/OR groups of "ID IN (subquery)", and createSearchQuery turns each list of criteria into
 * joins plus one WHERE clause. Its parameters go into the StatementBuilder in the same order as
 * their placeholders. removeUnusedMultValues works on its own admin context and commits its
 * deletions in batches.
 */
package com.bridelin.workflow.jetengine;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbAbstract.Column;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.ContextFactory;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.util.CleanlyStoppableThread;
import com.bridelin.workflow.jetengine.StatementBuilder.ParameterType;
import com.bridelin.workflow.jetengine.instances.ExecutionPointer;
import com.bridelin.workflow.jetengine.instances.ProcessBase.Status;
import com.bridelin.workflow.jetengine.instances.Task.TaskActorType;
import com.bridelin.workflow.jetengine.search.ComplexSearch;
import com.bridelin.workflow.jetengine.search.CompoundSearch;
import com.bridelin.workflow.jetengine.search.CustomCodeExecutingCriterion;
import com.bridelin.workflow.jetengine.search.MultivaluedVariableCriterion;
import com.bridelin.workflow.jetengine.search.SearchCriterionBase;
import com.bridelin.workflow.jetengine.search.SimpleVariableCriterion;
import com.bridelin.workflow.jetengine.search.StartEndCriterion;
import com.bridelin.workflow.jetengine.search.StatusCriterion;
import com.bridelin.workflow.jetengine.search.TemplatePrivilegeCriterion;
import com.bridelin.workflow.jetengine.search.UserActorCriterion;
import com.bridelin.workflow.jetengine.search.VariableCriterion;
import com.bridelin.workflow.jetengine.sql.VariableStorageSql;
import com.bridelin.workflow.tables.XWFN_VARIABLE;
import com.bridelin.workflow.tables.XWF_ACLS;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import static com.bridelin.workflow.jetengine.StatementBuilder.ParameterType.INTEGER;
import static com.bridelin.workflow.jetengine.StatementBuilder.ParameterType.LONG;
import static com.bridelin.workflow.jetengine.StatementBuilder.ParameterType.STRING;
import static com.bridelin.workflow.jetengine.StatementBuilder.ParameterType.UTF8STRING;
import static com.bridelin.workflow.tables.XWFN_VARIABLE.INT_VALUE;
import static com.bridelin.workflow.tables.XWFN_VARIABLE.STR_VALUE;

/**
   This class is encapsulating storage of flow and task variables to the underlying database.
*/
public class VariableStorage
{
    /** This is value that can be passed in various search callbacks as search type in order to
	tell that search should search for workflows */
    public static final boolean SEARCH_FOR_WORKFLOWS = true;
    /** This value can be passed to the searching callbacks in this class in order to tell that
	search should be performed against Bridelin tasks. */
    public static final boolean SEARCH_FOR_TASKS = false;
    /**
     * Sentinel for getMaxNumberOfItems(). When the limit equals -1, both search methods skip the
     * per-row cap, and the compound search never runs its extra COUNT query.
     */
    public static final int UNLIMITED_MAX_ITEMS_SEARCH = -1;
    
    /**
     * isStringValue maps STRING, LONG_STRING and the three actor types to the string column, and
     * INTEGER and TIMESTAMP to the numeric column. Constant names are written with toString() in
     * searches and read back with valueOf(), so renaming a constant stops stored rows from
     * matching.
     */
    public enum ValueType
    {
	STRING,
	LONG_STRING,
	INTEGER,
	TIMESTAMP,
	USER_ACTOR,
	GROUP_ACTOR,
	ABILITY_ACTOR;
    }

    /**
     * A WORKFLOW_GLOBAL variable has no task ID, and createVariable rejects a task ID given with
     * this scope. A workflow search refuses TASK_LOCAL criteria.
     */
    public enum Scope
    {
	TASK_LOCAL,
	WORKFLOW_GLOBAL;
    }

    /**
     * createSearchQuery binds the ordinal of this enum to IS_INTERNAL, so PUBLIC is 0 and INTERNAL
     * is 1. Reordering the constants changes what searches match.
     */
    public enum Visibility
    {
	PUBLIC,
	INTERNAL;
    }

    /**
     * Not final, so any code can change this limit. isValueValid reads the current value on each
     * call, but only for STRING.
     */
    public static int MAX_STRING_VARIABLE_VALUE_LENGTH = 255;
    /**
     * checkName reads this bound, so a name of exactly 200 characters is accepted and 201 is
     * rejected.
     */
    public static int MAX_VARIABLE_NAME_LENGTH = 200;
    /**
     * Number of deletions per commit in removeUnusedMultValues.
     */
    private static final int BATCHED_REMOVED_MULT_VALUES = 100;

    static
    {
	// Registers this class's identifier string with ClassVersionCache once, when the class is
	// loaded.
	ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/jetengine/VariableStorage.java#25 $");
    }

    /**
       Creates new flow variable with given name, given type , and given value. If one wants to set initial string values bigger
       than {@link #MAX_STRING_VARIABLE_VALUE_LENGTH} characters, then one should set type {@link ValueType#LONG_STRING}.
       
     * @param p_customType specific flow variable inside workflow. Can be NULL
       @param p_useSeparateContextForMultvals this value is usually FALSE, but if one wants to store values longer
                                              than {@link #MAX_STRING_VARIABLE_VALUE_LENGTH}, then such values will be 
                                              stored using separate context
    */
    public static void createVariable( String p_workflowId, String p_taskId, Scope p_scope, Visibility p_visibility, String p_name,
				       ValueType p_initialValueType, String p_customType, String p_value, Context p_context, 
				       boolean p_useSeparateContextForMultvals )
	throws JetEngineException
    {
	// l_dbcon is the caller's connection and is never committed here, because the caller owns that
	// transaction. l_dbcon2 receives the multirow writes.
	JDBCConnection l_dbcon = null;
	JDBCConnection l_dbcon2 = null;
	Context l_separateContext = null;
	try {
	    // With a separate context, the multirow rows go into another transaction that this method
	    // commits itself. They therefore stay even if the caller later rolls back.
	    if ( p_useSeparateContextForMultvals )
		l_separateContext = dupeContext( p_context );
	    l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
	    if ( l_separateContext != null )
		l_dbcon2 = ((ContextImpl)l_separateContext).getBaseDBConnection();
	    else
		l_dbcon2 = l_dbcon;
	    VariableStorageSql l_sqlClass = (VariableStorageSql) l_dbcon.sqlClassLookup( VariableStorage.class.getName() );
	    // Only this combination is rejected. A TASK_LOCAL variable with a null task ID gets
	    // through to the SQL class unchecked.
	    if ( p_taskId != null && p_scope == Scope.WORKFLOW_GLOBAL ) {
		throw new JetEngineException( VariableStorage.class.getName() + ":115 When inserting a global " +
					      "variable, it is not necessary to provide task ID" );
	    }
	    // checkName returns an empty string when the name is valid, and otherwise the text that is
	    // put into the exception.
	    String l_message = checkName( p_name );
	    if ( ! "".equals(l_message) )  // check if name is valid
		throw new JetEngineException( VariableStorage.class.getName() + ":162 " + l_message );
	    // The isStringValue flag tells the SQL class which value column to fill for the initial
	    // value.
	    l_sqlClass.createVariable( p_workflowId, p_taskId, p_visibility, p_name, p_initialValueType, p_customType, p_value, 
				       isStringValue( p_initialValueType ), l_dbcon, l_dbcon2 );
	    // The separate work must be committed here, before the finally block rolls that context
	    // back.
	    if ( l_separateContext != null )
		l_separateContext.commitContext();
	} catch( BridelinException l_ex ) {
	    throw new JetEngineException( l_ex );
	} finally {
	    // If an exception skipped the commit, this rollback throws away the separate writes. If
	    // the rollback itself fails, the new exception replaces whatever exception was already in
	    // flight, as Java does with exceptions thrown from finally.
	    try {
		if ( l_separateContext != null )
		    l_separateContext.rollbackContext();
	    } catch( BridelinException l_ex1 ) {
		throw new JetEngineException( l_ex1, p_workflowId );
	    }
	}
    }

    /**
       Sets variable value to passed value after checking that the value is valid for given type. Long-string
       values are stored using separate context.
       
     * @param p_value can be null
    */
    public static void setSimpleVariableValue( String p_containerId, Scope p_scope, Visibility p_visibility, 
					       String p_name, ValueType p_valueType, String p_customType,  String p_value, 
					       Context p_context )
	throws JetEngineException
    {
	JDBCConnection l_dbcon = null;
	JDBCConnection l_dbcon2 = null;
	Context l_separateContext = null;
	// Only LONG_STRING gets a separate context. For every other type l_dbcon2 stays null and is
	// passed to the SQL class as null.
	boolean l_isSeparateContextNeeded = p_valueType == ValueType.LONG_STRING;
	try{
	    if ( l_isSeparateContextNeeded )
		l_separateContext = dupeContext( p_context );
	    l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
	    if ( l_isSeparateContextNeeded )
		l_dbcon2 = ((ContextImpl)l_separateContext).getBaseDBConnection();
	    VariableStorageSql l_sqlClass = (VariableStorageSql) l_dbcon.sqlClassLookup( VariableStorage.class.getName() );
	    // A null value skips validation, so null is accepted for every type. isValueValid checks
	    // only STRING, INTEGER and TIMESTAMP; LONG_STRING and the actor types always pass.
	    if( p_value != null )
		if ( ! isValueValid( p_value, p_valueType ) ) 
		    throw new JetEngineException( "VariableStrage:174 Variable value of " + p_name + " is not " +
						  "of given type" );
	    // The argument order differs from the one used by createVariable: visibility, then scope,
	    // name and container ID.
	    l_sqlClass.setSimpleVariableValue( p_visibility, p_scope, p_name, p_containerId, p_valueType, p_customType, 
					       p_value, isStringValue(p_valueType), l_dbcon, l_dbcon2 );
	    if ( l_isSeparateContextNeeded )
		l_separateContext.commitContext();
	} catch ( BridelinException l_ex ) {
	    throw new JetEngineException( l_ex );
	} finally {
	    try {
		if ( l_separateContext != null )
		    l_separateContext.rollbackContext();
	    } catch( BridelinException l_ex1 ) {
		throw new JetEngineException( l_ex1 );
	    }
	}
    }

    /**
     * Writes the value into the multirow table on the caller's connection and returns whatever
     * saveMultipleRowStringValue returns. It passes null as that method's second argument and
     * commits nothing.
     */
    public static String storeNewMultirowStringValue( String p_value, Context p_context )
	throws JetEngineException
    {
	JDBCConnection l_dbcon = null;
	try{
	    l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
	    VariableStorageSql l_sqlClass = (VariableStorageSql) l_dbcon.sqlClassLookup( VariableStorage.class.getName() );
	    return l_sqlClass.saveMultipleRowStringValue( p_value, null, l_dbcon );
	} catch ( BridelinException l_ex ) {
	    throw new JetEngineException( l_ex );
	}
    }

    /**
     * Deletes on the caller's connection without committing. removeUnusedMultValues depends on
     * this and commits the deletions itself.
     */
    public static void deleteMultirowStringValue( String p_variableId, Context p_context )
	throws JetEngineException
    {
	JDBCConnection l_dbcon = null;
	try{
	    l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
	    VariableStorageSql l_sqlClass = (VariableStorageSql) l_dbcon.sqlClassLookup( VariableStorage.class.getName() );
	    l_sqlClass.deleteMultiRowStringValue( p_variableId, l_dbcon );
	} catch ( BridelinException l_ex ) {
	    throw new JetEngineException( l_ex );
	}
    }

    /**
     * Returns null when no row matches. Only the first row of the result is used.
     */
    public static SimpleVariableInfo getSimpleVariableValue( String p_containerId, Scope p_scope, Visibility p_visibility, 
							     String p_name, Context p_context )
	throws JetEngineException
    {
	SimpleVariableInfo l_var = null;
	JDBCConnection l_dbcon = null;
	JDBCResultSetWrapper l_rset = null;
	try{
	    try{
		l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
		VariableStorageSql l_sqlClass = (VariableStorageSql) l_dbcon.sqlClassLookup( VariableStorage.class.getName() );
		l_rset = l_sqlClass.getSimpleVariableValue( p_containerId, p_scope, p_visibility, p_name, l_dbcon );
		if ( l_rset.next() ) {
		    l_var = new SimpleVariableInfo();
		    l_var.m_id = l_rset.getString(1);
		    // A stored type name that matches no constant makes valueOf throw
		    // IllegalArgumentException, which the catch below does not wrap.
		    l_var.m_type = ValueType.valueOf(l_rset.getString(2));
		    l_var.m_customType = l_rset.getString(3);
		    // An empty custom type becomes null, so callers see null in both cases.
		    if ( l_var.m_customType == null || l_var.m_customType.length()==0 )
			l_var.m_customType = null;
		    // String-typed values come from column 4, and an empty string becomes null. For
		    // LONG_STRING this column holds the key that is passed to getMultVariableValue below.
		    if ( l_var.m_type == ValueType.STRING || l_var.m_type == ValueType.LONG_STRING
			 || l_var.m_type == ValueType.ABILITY_ACTOR || l_var.m_type == ValueType.GROUP_ACTOR
			 || l_var.m_type == ValueType.USER_ACTOR ) {
			l_var.m_value = l_rset.getString(4);
			if ( l_var.m_value==null || l_var.m_value.equals("") )
			    l_var.m_value = null;
		    } else {
			// In JDBC, getLong returns 0 for SQL NULL, so wasNull is what tells a stored 0 apart
			// from no value.
			l_var.m_value = String.valueOf(l_rset.getLong(5));
			if ( l_rset.wasNull() )
			    l_var.m_value = null;		   
		    }
		    // The first result set is closed before the second query. It is set to null so that
		    // the finally block cannot close it a second time.
		    l_rset.close();
		    l_rset = null;
		    if ( l_var.m_type == ValueType.LONG_STRING ) {
			// The pieces are joined in the order the query returns them, and a null piece counts
			// as "". For example, the rows "abc", null and "def" give "abcdef".
			l_rset = l_sqlClass.getMultVariableValue( l_var.m_value, l_dbcon );
			l_var.m_value = "";
			while ( l_rset.next() ) {
			    String l_dbStr = l_rset.getString(1);
			    if ( l_dbStr == null )
				l_dbStr = "";
			    l_var.m_value += l_dbStr;
			}
			// When every piece is empty, the joined value becomes null, the same as for short
			// strings.
			if ( l_var.m_value==null || l_var.m_value.equals("") )
			    l_var.m_value = null;
		    }
		}
	    } finally {
		if ( l_rset != null )
		    l_rset.close();
	    }
	} catch ( BridelinException l_ex ) {
	    throw new JetEngineException( l_ex );
	}
	return l_var;
    }

    public static void deleteAllFlowVariables( String p_workflowId, Context p_context )
	throws JetEngineException
    {
	JDBCConnection l_dbcon = null;
	try {
	    l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
	    VariableStorageSql l_sqlClass = (VariableStorageSql) l_dbcon.sqlClassLookup( VariableStorage.class.getName() );
	    // Uses the caller's connection and commits nothing. The workflow ID is attached to the
	    // wrapped exception.
	    l_sqlClass.deleteAllFlowVariables( p_workflowId, l_dbcon );
	} catch ( BridelinException l_ex ) {
	    throw new JetEngineException( l_ex, p_workflowId );
	}	
    }

    public static void setSearchingAliasForVariableName( String p_workflowId, String p_variableName, 
							 String p_alias, Context p_context )
	throws JetEngineException
    {
	JDBCConnection l_dbcon = null;
	try {
	    l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
	    VariableStorageSql l_sqlClass = (VariableStorageSql) l_dbcon.sqlClassLookup( VariableStorage.class.getName() );
	    // createSearchQuery matches against this alias, in the ALIAS column, when a criterion's
	    // getTreatNameAsAlias() is true.
	    l_sqlClass.setSearchingAliasForVariableName( p_workflowId, p_variableName, p_alias, l_dbcon );
	} catch ( BridelinException l_ex ) {
	    throw new JetEngineException( l_ex );
	}
    }

    public static void interconnectVariableWithTask( String p_workflowId, String p_variableName, 
						     String p_taskId, Context p_context )
	throws JetEngineException
    {
	JDBCConnection l_dbcon = null;
	try{
	    l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
	    VariableStorageSql l_sqlClass = (VariableStorageSql) l_dbcon.sqlClassLookup( VariableStorage.class.getName() );
	    // Runs on the caller's connection inside its transaction; nothing is committed here.
	    l_sqlClass.interconnectVariableWithTask( p_workflowId, p_variableName, p_taskId, l_dbcon );
	} catch ( BridelinException l_ex ) {
	    throw new JetEngineException( l_ex );
	}
    }

    /** If we want to be able to use variables in ad-hoc search, we must associate them with "abstract tags"
	and we do this by tagging them with so called "searching alias". So when we want to search by 
	"Invoice Number" but this Invoice Number is variable "ABC887966" inside one workflow and "InvoiceNo" in another
	workflow, we will associate those two distinguished variables with for example string "invoice_alias"
	and then perform the search for workflows based on this alias. 
	*/
    public static String getSearchingAliasForVariableName( String p_workflowId, String p_variableName, Context p_context )
	throws JetEngineException
    {
	JDBCConnection l_dbcon = null;
	JDBCResultSetWrapper l_rset = null;
	try {
	    try {
		String l_alias = null;
		l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
		VariableStorageSql l_sqlClass = (VariableStorageSql) l_dbcon.sqlClassLookup( VariableStorage.class.getName() );
		l_rset = l_sqlClass.getSearchingAliasForVariableName( p_workflowId, p_variableName, l_dbcon );
		// Only the first row is read. The method returns null when the variable has no alias or no
		// such row exists.
		if ( l_rset.next() )
		    l_alias = l_rset.getString(1);
		return l_alias;
	    } finally {
		if ( l_rset != null )
		    l_rset.close();
		l_rset = null;
	    }
	} catch ( BridelinException l_ex ) {
	    throw new JetEngineException( l_ex );
	}
    }

    /** This method searches the database using p_query.
    */
    public static SearchResult search( CompoundSearch p_query, boolean p_searchForWorkflows, boolean p_getCountOnly, 
				 Context p_context )
	throws JetEngineException
    {
	List<String> l_results = new ArrayList<String>();
	JDBCConnection l_dbcon = null;
	JDBCResultSetWrapper l_rset = null;
	// Holds either the number of IDs collected or the result of the COUNT query, whichever ran
	// last.
	int l_totalCount = 0;
	try {
	    try {
		l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();	
		VariableStorageSql l_sqlClass = (VariableStorageSql) l_dbcon.sqlClassLookup( VariableStorage.class.getName() );
		// Starts from an empty builder. The SQL class adds the opening and closing statement parts
		// around the compound condition and receives the item limit for both.
		StatementBuilder l_cstmt = new StatementBuilder( "" );
		// We execute the search now:
		if ( ! p_getCountOnly ) {
		    l_cstmt = l_sqlClass.addBeginStmtForCompoundQuery( l_cstmt, p_searchForWorkflows, p_query.getMaxNumberOfItems() );
		    l_cstmt = createCompoundSearchQuery( p_query, p_searchForWorkflows, l_cstmt, p_context );
		    l_cstmt = l_sqlClass.addEndStmtForCompoundQuery( l_cstmt, p_query.getMaxNumberOfItems() );
		    l_rset = l_sqlClass.executeSearchQuery( l_cstmt, l_dbcon );
		    // Once the cap is reached, rows are still read but skipped. With a limit of 50 and 80
		    // matching rows, 50 IDs are kept.
		    while( l_rset.next() ) {
			String l_id = l_rset.getString(1);
			if ( l_results.size() >= p_query.getMaxNumberOfItems() 
			     && p_query.getMaxNumberOfItems() != UNLIMITED_MAX_ITEMS_SEARCH )
			    continue;
			l_results.add( l_id );
		    }
		    if (l_rset != null) {
			l_rset.close();
			l_rset = null;
		    }
		    l_totalCount = l_results.size();
		}
		// If the result reached the maximal number of items, we need to perform another query
		// with COUNT() specifier to get the total count of items:	    
		if ( (l_results.size() >= p_query.getMaxNumberOfItems() && 
		      p_query.getMaxNumberOfItems() != UNLIMITED_MAX_ITEMS_SEARCH)
		     || p_getCountOnly ) {
		    l_cstmt = new StatementBuilder( "" );
		    // The compound condition starts with " ( ", so it joins directly onto the WHERE
		    // written here.
		    if ( p_searchForWorkflows )
			l_cstmt.appendSql( "SELECT COUNT(ID) FROM XWFN_PROCESS WHERE " );
		    else
			l_cstmt.appendSql( "SELECT COUNT(ID) FROM XWFN_TASK WHERE " );
		    l_cstmt = createCompoundSearchQuery( p_query, p_searchForWorkflows, l_cstmt, p_context );
		    l_rset = l_sqlClass.executeSearchQuery( l_cstmt, l_dbcon );
		    // If COUNT returns no row, the total keeps its earlier value: the number of IDs, or 0
		    // in count-only mode, where m_ids is an empty array.
		    if ( l_rset.next() )
			l_totalCount = l_rset.getInt(1);
		}
		if (l_rset != null) {
		    l_rset.close();
		    l_rset = null;
		}
	    } finally {
		// Closes the result set only on paths where an exception skipped the closes above.
		if (l_rset != null) {
		    l_rset.close();
		    l_rset = null;
		}
	    }
	} catch ( BridelinException l_ex ) {
	    throw new JetEngineException( l_ex );
	}
	SearchResult l_result = new SearchResult();
	l_result.m_ids = l_results.toArray( new String[l_results.size()] );
	l_result.m_totalCount = l_totalCount;
	return l_result;
    }

    /** This method searches the database using p_query. Results of all subqueries are merged without duplicates.
    */
    public static String[] search( ComplexSearch p_query, boolean p_searchForWorkflows, 
				 Context p_context )
	throws JetEngineException
    {
	List<String> l_results = new ArrayList<String>();
	JDBCConnection l_dbcon = null;
	JDBCResultSetWrapper l_rset = null;
	try {
	    try {
		l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();	
		VariableStorageSql l_sqlClass = (VariableStorageSql) l_dbcon.sqlClassLookup( VariableStorage.class.getName() );
		// Iterate over subqueries:
		List<List<SearchCriterionBase>> l_allCriterions = p_query.getCriterions();
		Iterator<List<SearchCriterionBase>> l_it = l_allCriterions.iterator();
		while( l_it.hasNext() ) {
		    StatementBuilder l_cstmt = new StatementBuilder( "" );
		    List<SearchCriterionBase> l_criterions = l_it.next();
		    l_cstmt = createSearchQuery( l_criterions, p_searchForWorkflows, l_cstmt, p_context );
		    l_rset = l_sqlClass.executeSearchQuery( l_cstmt, l_dbcon );
		    while( l_rset.next() ) {
			String l_id = l_rset.getString(1);
			// contains() scans the list one element at a time. The check for duplicates runs
			// before the cap, so repeated IDs never use up the limit.
			if ( l_results.contains( l_id ) )
			    continue;
			if ( l_results.size() >= p_query.getMaxNumberOfItems() && 
			     p_query.getMaxNumberOfItems()!=UNLIMITED_MAX_ITEMS_SEARCH )
			    continue;
			l_results.add( l_id );
		    }
		    if (l_rset != null) {
			l_rset.close();
			l_rset = null;
		    }
		}
	    } finally {
		if (l_rset != null) {
		    l_rset.close();
		    l_rset = null;
		}
	    }
	} catch ( BridelinException l_ex ) {
	    throw new JetEngineException( l_ex );
	}
	return l_results.toArray( new String[l_results.size()] );
    }

    /**
       This method is removing unused items from the multiple row values table. The removal is committed to the
       database in batches.
       @param p_maxCount maximum number of values that can be removed from the table
       @param p_stoppableThread if this stoppable thread is stopped, then we need to finish the removal. If this argument is NULL
                                then the removal is not stoppable.
       @return total number of removed items in the values table
    */
    public static int removeUnusedMultValues( int p_maxCount, CleanlyStoppableThread p_stoppableThread )
	throws JetEngineException
    {
	JDBCConnection l_dbcon = null;
	int l_removedValues = 0;
	Context l_context = null;
	JDBCResultSetWrapper l_rset = null;
	try {
	    try {
		// Uses its own admin context, not a caller's. The string only labels the context.
		l_context = AdminUtil.getContextForAdmin( "VariableStorage.removeUnusedMultValues:716" );
		l_dbcon = ((ContextImpl)l_context).getBaseDBConnection();
		VariableStorageSql l_sqlClass = (VariableStorageSql)l_dbcon.sqlClassLookup( VariableStorage.class.getName() );
		// Fetches at most p_maxCount IDs of unused values.
		l_rset = l_sqlClass.getUnusedMultValIDs( p_maxCount, l_dbcon );
		List<String> l_unusedIds = new ArrayList<String>();
		while ( l_rset.next() )
		    l_unusedIds.add( l_rset.getString(1) );
		// Ends the transaction used for the read, so the deletions below start in a fresh one.
		l_context.rollbackContext();
		for ( String l_id : l_unusedIds ) {
		    // The stop flag is checked before each deletion. Values already deleted stay deleted,
		    // and the commit after the loop keeps them.
		    if ( p_stoppableThread != null && !p_stoppableThread.isRunning() )
			break;
		    deleteMultirowStringValue( l_id, l_context );
		    l_removedValues++;
		    // commit in batches
		    if ( l_removedValues % BATCHED_REMOVED_MULT_VALUES == 0 )
			l_context.commitContext();
		}
		if ( l_removedValues % BATCHED_REMOVED_MULT_VALUES != 0 )
		    l_context.commitContext(); // last batch of records needs to be committed
	    } finally {
		if ( l_rset != null ) {
		    l_rset.close();
		    l_rset = null;
		}
		// If an exception interrupted the loop, this rollback discards the deletions made since
		// the last batch commit.
		if ( l_context != null ) {
		    l_context.rollbackContext();
		    l_context = null;
		}
	    }
	} catch ( BridelinException l_ex ) {
	    throw new JetEngineException( l_ex );
	}
	return l_removedValues;
    }

    /**
     * Filled by getSimpleVariableValue. m_value holds numbers as decimal text and long strings
     * fully joined, and m_customType is null when nothing is stored.
     */
    public static final class SimpleVariableInfo
    {
	public ValueType m_type;
	public String m_value;
        public String m_customType;
	public String m_id;
    }

    /**
     * m_ids is capped by the query's item limit, while m_totalCount can be larger when the COUNT
     * query ran.
     */
    public static final class SearchResult
    {
	public String[] m_ids;
	public int m_totalCount;
    }

    // -- private methods:

    private static boolean isValueValid( String p_value, ValueType p_type )
    {
	// INTEGER must parse with Integer.valueOf, so "3000000000" or " 5" (with a leading space)
	// fails. TIMESTAMP must parse as a long. Types not listed pass without a check.
	switch ( p_type ) {
	    case STRING:
		if ( p_value.length() > MAX_STRING_VARIABLE_VALUE_LENGTH )
		    return false;
		break;
	    case INTEGER:
		try {
		    Integer.valueOf( p_value );
		} catch ( NumberFormatException l_ex ) { 
		    return false;
		}
		break;
	    case TIMESTAMP:
		try {
		    Long.valueOf( p_value );
		} catch ( NumberFormatException l_ex ) { 
		    return false;
		}
		break;
	}
	return true;
    }

    private static StatementBuilder createCompoundSearchQuery( CompoundSearch p_query, boolean p_wfSearch,
							       StatementBuilder p_cstmt, Context p_context )
	throws JetEngineException
    {
	List<CompoundSearch> l_subconditions = p_query.getSubconditions();
	// Each call wraps everything it produces in its own parentheses.
	p_cstmt.appendSql( " ( " );
	// A SIMPLE_JOIN_SEARCH turns its own criteria into "ID IN (subquery)". An empty one becomes
	// the always-false "1 != 1".
	if ( p_query.getType() == CompoundSearch.Type.SIMPLE_JOIN_SEARCH ) {
	    if ( p_query.isEmpty() ) {
		p_cstmt.appendSql( " ( 1 != 1 ) " );
	    } else {
		p_cstmt.appendSql( " ID IN ( " );
		p_cstmt = createSearchQuery( p_query.getCriteria(), p_wfSearch, p_cstmt, p_context );
		p_cstmt.appendSql( " ) " );
	    }
	}
	// For an AND query with simple subconditions A and B, the output is " (  ID IN ( A )  AND  ID
	// IN ( B )  ) ".
	for ( CompoundSearch l_subcondition : l_subconditions ) {	    
	    switch( l_subcondition.getType() ) {		    
		case AND_CONDITION:
		case OR_CONDITION:
		    // TODO: we should not append parethesis when this is only one subcondition
		    p_cstmt.appendSql( " ( " );
		    // The return value is ignored because the recursive call appends to the same builder
		    // it receives.
		    createCompoundSearchQuery( l_subcondition, p_wfSearch, p_cstmt, p_context );
		    p_cstmt.appendSql( " ) " );
		    break;
		case SIMPLE_JOIN_SEARCH: 
		    // An empty branch becomes the neutral value of its parent: false under OR and true
		    // under AND, so it does not change the result. Any other parent type throws.
		    if ( l_subcondition.isEmpty() ) {
			switch( p_query.getType() ) {
			    case OR_CONDITION:
				p_cstmt.appendSql( " ( 1 != 1 ) ");
				break;
			    case AND_CONDITION:
				p_cstmt.appendSql( " ( 1 = 1 ) ");
				break;
			    default: throw new JetEngineException( "Should not happen" );
			}
		    } else {
			p_cstmt.appendSql( " ID IN ( " );
			p_cstmt = createSearchQuery( l_subcondition.getCriteria(), p_wfSearch, p_cstmt, p_context );
			p_cstmt.appendSql( " ) " );
		    }
		    break;
	    }
	    // indexOf finds the first equal element, so if the same subcondition object appears
	    // twice the connector may be misplaced.
	    if ( l_subconditions.indexOf( l_subcondition ) < l_subconditions.size() - 1 ) {
		switch( p_query.getType() ) {
		    case AND_CONDITION:
			p_cstmt.appendSql( " AND " );
			break;
		    case OR_CONDITION:
			p_cstmt.appendSql( " OR " );
			break;
		}
	    }
	}
	p_cstmt.appendSql( " ) " );
	return p_cstmt;
    }

    private static StatementBuilder createSearchQuery( List<SearchCriterionBase> p_criterions, boolean p_wfSearch,
							 StatementBuilder p_cstmt, Context p_context )
	throws JetEngineException
    {
	// The connection is used only to get placeholder text from getVarcharStmtParam.
	JDBCConnection l_dbcon = null;
	try{
	    l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
	} catch ( StorageServerException l_ex ) {
	    throw new JetEngineException( l_ex );
	}
	// One counter serves every criterion, so each joined table gets its own alias, such as V1,
	// then T2 and P3.
	int l_aliasNum = 1;
	boolean l_appendAnd = false;
	// The WHERE clause is built apart from the joins because all joins have to come before it.
	// Join text therefore contains no placeholders, and parameters are added in the order their
	// WHERE placeholders appear.
	StringBuffer l_whereClause = new StringBuffer( "WHERE " );
	// The aliases "P" and "T" are reserved for the main table. Criteria without a join condition
	// on it refer to these directly.
	if ( p_wfSearch )
	    p_cstmt.appendSql( "SELECT P.ID FROM XWFN_PROCESS P " );
	else
	    p_cstmt.appendSql( "SELECT T.ID FROM XWFN_TASK T " );
	boolean l_processTableAddedForVarSearch = false; // we have to add process table only once
	try {
	    for ( SearchCriterionBase l_criterion : p_criterions ) {
		if ( l_criterion == null )
		    throw new JetEngineException( "Null criterion in createSearchQuery" );		    
		if ( l_criterion instanceof VariableCriterion ) {
		    // -- BEGIN join part:
		    VariableCriterion l_varCriterion = (VariableCriterion)l_criterion;
		    Scope l_scope = l_varCriterion.getScope();
		    // In a workflow search with TASK_LOCAL, or with a null scope, no join is added here.
		    // The scope checks further down then throw.
		    String l_alias = "V" + l_aliasNum++;
		    if ( !p_wfSearch && l_scope == Scope.WORKFLOW_GLOBAL ) { 
			if ( !l_processTableAddedForVarSearch ) {
			    p_cstmt.appendSql( "JOIN XWFN_PROCESS P ON P.ID = T.PROCESS_ID " );
			    l_processTableAddedForVarSearch = true;
			}
			p_cstmt.appendSql( "JOIN XWFN_VARIABLE " + l_alias + " ON " + l_alias + ".PROCESS_ID = P.ID " );
		    } else if ( p_wfSearch && l_scope == Scope.WORKFLOW_GLOBAL ) {
			p_cstmt.appendSql( "JOIN XWFN_VARIABLE " + l_alias + " ON P.ID = " + l_alias + ".PROCESS_ID " );
		    } else if ( !p_wfSearch && l_scope == Scope.TASK_LOCAL ) {
			// A second-level search goes from T to its process and then to every task of that
			// process. The variable can therefore sit on any sibling task, T itself included.
			if ( l_criterion.isSecondLevelSearch() ) {
			    String l_taskAlias = "T" + l_aliasNum++;
			    String l_procAlias = "P" + l_aliasNum++;
			    addSecondLevelSearchJoins( l_taskAlias, l_procAlias, p_wfSearch, p_cstmt );			    
			    p_cstmt.appendSql( "JOIN XWFN_VARIABLE " + l_alias + " ON " + l_alias + ".TASK_ID = " + l_taskAlias 
					       + ".ID " );
			} else {
			    p_cstmt.appendSql( "JOIN XWFN_VARIABLE " + l_alias + " ON T.ID = " + l_alias + ".TASK_ID " ); 
			}
		    }
		    // -- BEGIN where clauseses part:
		    Visibility l_visibility = l_varCriterion.getVisibility();
		    ValueType l_valueType = l_varCriterion.getValueType();
		    ParameterType l_valueParameterType;
		    // String types compare STR_VALUE and are bound as UTF8STRING. All other types, and a
		    // null type, compare INT_VALUE, and their bounds are parsed with Long.valueOf. A
		    // non-numeric value there throws NumberFormatException without being wrapped.
		    if ( l_valueType != null )
			l_valueParameterType = !isStringValue( l_valueType ) ? LONG : UTF8STRING;
		    else
			l_valueParameterType = LONG; // default variable type is LONG, not string
		    String l_variableName = l_varCriterion.getVariableName();
		    // Matches either the variable's real name or, when getTreatNameAsAlias() is true, the
		    // alias set by setSearchingAliasForVariableName.
		    if ( l_variableName != null ) {
			String l_column = "NAME";
			if ( l_varCriterion.getTreatNameAsAlias() )
			    l_column = "ALIAS";
			l_appendAnd = appendAnd( l_appendAnd, l_whereClause );
			l_whereClause.append( l_alias + "." + l_column + " = " + l_dbcon.getVarcharStmtParam( XWFN_VARIABLE.NAME ) );
			p_cstmt.addParameter( STRING, l_variableName );
		    }
		    if ( l_valueType != null ) {
			l_appendAnd = appendAnd( l_appendAnd, l_whereClause );
			l_whereClause.append( l_alias + ".VAR_TYPE = " + l_dbcon.getVarcharStmtParam( XWFN_VARIABLE.VAR_TYPE ) );
			p_cstmt.addParameter( STRING, l_valueType.toString() );
		    }
		    if ( l_visibility != null ) {
			l_appendAnd = appendAnd( l_appendAnd, l_whereClause );
			l_whereClause.append( l_alias + ".IS_INTERNAL = ? " );
			// The ordinal is bound, so PUBLIC gives 0 and INTERNAL gives 1.
			p_cstmt.addParameter( INTEGER, l_visibility.ordinal() );
		    }
		    if ( l_scope != null ) {
			// handle special case when we are searching for workflows and want global scope:
			if ( l_scope == Scope.WORKFLOW_GLOBAL && p_wfSearch ) {
			    l_appendAnd = appendAnd( l_appendAnd, l_whereClause );
			    l_whereClause.append( l_alias + ".TASK_ID IS NULL " );
			} else if ( l_scope == Scope.TASK_LOCAL && p_wfSearch ) {
			    // TODO: we should implement handling of task local scope when searching for workflows.
			    throw new JetEngineException( "VariableStorageSql:372 " +
							  "Local scope is currently not supported in " +
							  "workflow search" );
			}
			String l_valueColumn = l_valueParameterType==LONG ? "INT_VALUE" : "STR_VALUE";
			Column l_valueColumnType = l_valueParameterType==LONG ? INT_VALUE : STR_VALUE;
			if ( l_varCriterion instanceof SimpleVariableCriterion ) {
			    SimpleVariableCriterion l_simpleVarCriterion = (SimpleVariableCriterion)l_varCriterion;
			    Object l_minValue;
			    if ( l_simpleVarCriterion.getMinValue() == null )
				l_minValue = null;
			    else
				l_minValue = l_valueParameterType==LONG ? 
				    Long.valueOf( l_simpleVarCriterion.getMinValue() ) : l_simpleVarCriterion.getMinValue();
			    Object l_maxValue;
			    if ( l_simpleVarCriterion.getMaxValue() == null )
				l_maxValue = null;
			    else
				l_maxValue = l_valueParameterType==LONG ? 
				    Long.valueOf( l_simpleVarCriterion.getMaxValue() ) : l_simpleVarCriterion.getMaxValue();
			    // With no bounds, the name, type and visibility conditions still apply, so the
			    // criterion only requires that such a variable exists.
			    if ( l_minValue == null && l_maxValue == null )
				continue;
			    // Equal bounds make an equality test. Otherwise the bounds are strict: min 10 and
			    // max 20 match values 11 to 19 in INT_VALUE.
			    if ( l_minValue != null && l_minValue.equals(l_maxValue) ) {
				// search for equality 
				l_appendAnd = appendAnd( l_appendAnd, l_whereClause );
				l_whereClause.append( l_alias + "." + l_valueColumn + " =" + l_dbcon.getVarcharStmtParam(
										      l_valueColumnType ) );
				p_cstmt.addParameter( l_valueParameterType, l_minValue );
			    } else {
				if ( l_minValue != null ) {
				    l_appendAnd = appendAnd( l_appendAnd, l_whereClause );
				    l_whereClause.append( l_alias + "." + l_valueColumn + " >" + l_dbcon.getVarcharStmtParam( 
												  l_valueColumnType ) );
				    p_cstmt.addParameter( l_valueParameterType, l_minValue );
				}
				if ( l_maxValue != null ) {
				    l_appendAnd = appendAnd( l_appendAnd, l_whereClause );
				    l_whereClause.append( l_alias + "." + l_valueColumn + " <" + l_dbcon.getVarcharStmtParam( 
												  l_valueColumnType ) );
				    p_cstmt.addParameter( l_valueParameterType, l_maxValue );
				}
			    }
			} else if ( l_varCriterion instanceof MultivaluedVariableCriterion ) {
			    MultivaluedVariableCriterion l_multiVarCriterion = (MultivaluedVariableCriterion)l_varCriterion;
			    // search for equality:
			    if ( l_multiVarCriterion.getValues().size() > 0 ) {
				l_appendAnd = appendAnd( l_appendAnd, l_whereClause );
				l_whereClause.append( l_alias + "." + l_valueColumn + " IN ( ");
				for ( String l_oneValue : l_multiVarCriterion.getValues() ) {
				    if ( l_oneValue == null )
					throw new JetEngineException( "VariableStorage:644 " +
								      "Multivalued variable criterion is not supposed " +
								      "to contain null value" );
				    Object l_sqlValue = l_valueParameterType==LONG ? Long.valueOf(l_oneValue) : l_oneValue;
				    l_whereClause.append( l_dbcon.getVarcharStmtParam(l_valueColumnType) + ", " );
				    p_cstmt.addParameter( l_valueParameterType, l_sqlValue );
				}
				l_whereClause.deleteCharAt( l_whereClause.lastIndexOf(",") );
				l_whereClause.append( " ) " );
			    } else {
				throw new JetEngineException( "VariableStorage:644 " +
							      "Multivalued variable criterion is not supposed " +
							      "to contain empty set of variable values" );
			    }
			} else 
			    throw new JetEngineException( "Unrecognized criterion " + l_varCriterion.getClass().getName() );
		    } else {
			throw new JetEngineException( "VarCriterion does not contain any scope: " +
						      ( l_varCriterion.getVariableName()==null ? 
							"" : l_varCriterion.getVariableName() ) );
		    }
		    // -- END where clauses part
		} else if ( l_criterion instanceof UserActorCriterion ) {
		    // In a workflow search a new Tn joins the tasks of the process. In a task search the
		    // alias is the main "T", except in a second-level search: with a counter of 2 that
		    // gives P2, then T3.
		    String l_alias = "T" + ( p_wfSearch ? l_aliasNum++ : "" );
		    UserActorCriterion l_actorCriterion = ((UserActorCriterion)l_criterion);
		    // -- BEGIN join part:
		    if ( p_wfSearch )
			p_cstmt.appendSql( "JOIN XWFN_TASK " + l_alias + " ON P.ID = " + l_alias + ".PROCESS_ID " );
		    else if ( l_criterion.isSecondLevelSearch() ) {
			String l_procAlias = "P" + l_aliasNum++;
			l_alias += l_aliasNum++;
			addSecondLevelSearchJoins( l_alias, l_procAlias, p_wfSearch, p_cstmt );
		    }
		    // -- BEGIN where clause part:
		    l_appendAnd = appendAnd( l_appendAnd, l_whereClause );
		    // The seven parameters follow the placeholders of constructUserExpandedQuery: USER and
		    // the actor, then USER and GROUP with the actor as principal, then ABILITY and the
		    // actor.
		    if ( l_actorCriterion.expandUser() ) {
			l_whereClause.append( constructUserExpandedQuery( l_alias ) );
			p_cstmt.addParameter( INTEGER, TaskActorType.USER.getDbCode() );
			p_cstmt.addParameter( INTEGER, l_actorCriterion.getUserActor() );
			p_cstmt.addParameter( INTEGER, TaskActorType.USER.getDbCode() );
			p_cstmt.addParameter( INTEGER, TaskActorType.GROUP.getDbCode() );
			p_cstmt.addParameter( INTEGER, l_actorCriterion.getUserActor() );			
			p_cstmt.addParameter( INTEGER, TaskActorType.ABILITY.getDbCode() );
			p_cstmt.addParameter( INTEGER, l_actorCriterion.getUserActor() );
		    } else {
			// in this case we only search by user actors
			l_whereClause.append( l_alias + ".ACTOR = ? AND " + l_alias + ".ACTOR_TYPE = ? ");
			p_cstmt.addParameter( INTEGER, l_actorCriterion.getUserActor() );
			p_cstmt.addParameter( INTEGER, TaskActorType.USER.getDbCode() );
		    }
		    // -- END where clause part
		} else if ( l_criterion instanceof CustomCodeExecutingCriterion ) {
		    // Only allowed when searching for workflows. A process with several matching execution
		    // pointers produces several rows; ID IN, and the duplicate check in
		    // search(ComplexSearch), absorb that.
		    if ( !p_wfSearch )
			throw new JetEngineException( VariableStorage.class.getName() + ":1007 " +
						      "CustomCodeExecutingCriterion does not support Task search " +
						      "(i.e. you can use it only for searching Workflows)" );
		    if ( l_criterion.isSecondLevelSearch() )
			throw new JetEngineException( VariableStorage.class.getName() + ":1010 Second Level Search " + 
						      "is not allowed for CustomCodeExecutingCriterion (regardless " +
						      "on search type)" );
		    String l_alias = "E" + l_aliasNum++;
		    p_cstmt.appendSql( "JOIN XWFN_EXEC_POINTER " + l_alias + " ON " + "P.ID = " + 
				       l_alias + ".PROCESS_ID " );
		    l_appendAnd = appendAnd( l_appendAnd, l_whereClause );
		    l_whereClause.append( " ( " + l_alias + ".STATUS = ? OR " + l_alias + ".STATUS = ? ) " );
		    p_cstmt.addParameter( INTEGER, ExecutionPointer.State.EXECUTE_AFTERFINISHED.getDbCode() );
		    p_cstmt.addParameter( INTEGER, ExecutionPointer.State.EXECUTE_PREPARE.getDbCode() );
		} else if ( l_criterion instanceof StartEndCriterion ) {
		    // Uses the main table's alias unless the search is second level. In a workflow search
		    // that joins tasks under Tn, and the process alias is passed as null.
		    StartEndCriterion l_startEndCriterion = (StartEndCriterion)l_criterion;
		    String l_alias = p_wfSearch ? "P" : "T";
		    // -- BEGIN join part:
		    if ( l_criterion.isSecondLevelSearch() ) {
			if ( p_wfSearch ) {
			    l_alias = "T" + l_aliasNum++;
			    addSecondLevelSearchJoins( l_alias, null, p_wfSearch, p_cstmt );
			} else {
			    String l_procAlias = "P" + l_aliasNum++;
			    l_alias += l_aliasNum++;
			    addSecondLevelSearchJoins( l_alias, l_procAlias, p_wfSearch, p_cstmt );
			}
		    }
		    // -- BEGIN where clause part:
		    String l_dateColumn = "START_DATE";
		    if ( l_startEndCriterion.getField()==StartEndCriterion.Field.END_DATE )
			l_dateColumn = "END_DATE";
		    // Both bounds are exclusive, and each is bound as the LONG value of getTime().
		    if ( l_startEndCriterion.getFrom() != null ) {
			l_appendAnd = appendAnd( l_appendAnd, l_whereClause );
			l_whereClause.append( l_alias + "." + l_dateColumn + " > ? " );
			p_cstmt.addParameter( LONG, l_startEndCriterion.getFrom().getTime() );
		    }
		    if ( l_startEndCriterion.getTo() != null ) {
			l_appendAnd = appendAnd( l_appendAnd, l_whereClause );
			l_whereClause.append( l_alias + "." + l_dateColumn + " < ? " );
			p_cstmt.addParameter( LONG, l_startEndCriterion.getTo().getTime() );
		    }
		} else if ( l_criterion instanceof StatusCriterion ) {
		    String l_alias = p_wfSearch ? "P" : "T";
		    // -- BEGIN join part:
		    if ( l_criterion.isSecondLevelSearch() ) {
			if ( p_wfSearch ) {
			    l_alias = "T" + l_aliasNum++;
			    addSecondLevelSearchJoins( l_alias, null, p_wfSearch, p_cstmt );
			} else {
			    String l_procAlias = "P" + l_aliasNum++;
			    l_alias += l_aliasNum++;
			    addSecondLevelSearchJoins( l_alias, l_procAlias, p_wfSearch, p_cstmt );
			}
		    }
		    // -- BEGIN where clause part:
		    Set<Status> l_statuses = ((StatusCriterion)l_criterion).getStatuses();
		    l_appendAnd = appendAnd( l_appendAnd, l_whereClause );
		    l_whereClause.append( " ( " );
		    boolean l_appendOr = false;
		    for ( Status l_status : l_statuses ) {
			l_appendOr = appendOr( l_appendOr, l_whereClause );
			l_whereClause.append( l_alias + ".STATUS = ? " );
			p_cstmt.addParameter( INTEGER, l_status.ordinal() );
		    }
		    l_whereClause.append( " ) " );
		} else if ( l_criterion instanceof TemplatePrivilegeCriterion ) {		    
		    // The variable named by getTemplateVariableName() holds a template ID in STR_VALUE,
		    // which is joined to the template header or to the ACL tables.
		    TemplatePrivilegeCriterion l_templCriterion = (TemplatePrivilegeCriterion)l_criterion;
		    String l_alias = "V" + l_aliasNum++;
		    // -- BEGIN join part:		
		    if ( l_templCriterion.getTemplatePrivilege() == 
			 TemplatePrivilegeCriterion.TemplatePrivilege.TEMPLATE_OWNER ) {   
			// TEMPLATE_OWNER requires the template's OWNER to equal the user actor; second-level
			// search is rejected in workflow searches.
			String l_templAlias = "T" + l_aliasNum++;
			if ( p_wfSearch ) {
			    if ( l_criterion.isSecondLevelSearch() )
				throw new JetEngineException( VariableStorage.class.getName() + ":1072 Second Level Search " + 
							      "is not allowed for TemplatePrivilegeCriterion when searching " +
							      "for Workflows." );
			    p_cstmt.appendSql( "JOIN XWFN_VARIABLE " + l_alias + " ON P.ID = " + l_alias + ".PROCESS_ID " +
					       "JOIN XWF_DOCFLOW_TEMPLATE_HEADER " + l_templAlias + " ON " + l_templAlias + ".TEMPLATE_ID = " +
					       l_alias + ".STR_VALUE " );
			} else {
			    String l_processAlias = "P" + l_aliasNum++;
			    p_cstmt.appendSql( "JOIN XWFN_PROCESS " + l_processAlias + " ON T.PROCESS_ID = " + 
					       l_processAlias + ".ID " +
					       "JOIN XWFN_VARIABLE " + l_alias + " ON " + l_processAlias + 
					       ".ID = " + l_alias + ".PROCESS_ID JOIN XWF_DOCFLOW_TEMPLATE_HEADER " + 
					       l_templAlias + " ON " + l_templAlias + ".TEMPLATE_ID = " + l_alias + ".STR_VALUE " );				
			}
			// -- BEGIN where clause part:
			l_appendAnd = appendAnd( l_appendAnd, l_whereClause );
			l_whereClause.append( " " + l_alias + ".NAME = " + 
					      l_dbcon.getVarcharStmtParam( XWFN_VARIABLE.NAME ) +
					      " AND " + l_templAlias + ".OWNER = ? ");
			p_cstmt.addParameter( STRING, l_templCriterion.getTemplateVariableName() );
			p_cstmt.addParameter( INTEGER, l_templCriterion.getUserActor() );
		    } else {
			// Checks ADMIN_PRIV, or PUBLISHED_PRIV for TEMPLATE_USER. Either column must equal
			// "Y", with the placeholder taken from the PUBLISHED_PRIV column definition.
			String l_aclsAlias = "A" + l_aliasNum++;
			String l_principalAlias = "C" + l_aliasNum++;
			String l_privilege = "ADMIN_PRIV";
			if ( l_templCriterion.getTemplatePrivilege() == 
			     TemplatePrivilegeCriterion.TemplatePrivilege.TEMPLATE_USER )   
			    l_privilege="PUBLISHED_PRIV";
			if ( p_wfSearch ) {
			    if ( l_criterion.isSecondLevelSearch() )
				throw new JetEngineException( VariableStorage.class.getName() + ":1072 Second Level Search " + 
							      "is not allowed for TemplatePrivilegeCriterion when searching " +
							      "for Workflows." );
			    p_cstmt.appendSql( "JOIN XWFN_VARIABLE " + l_alias + " ON P.ID = " + l_alias + ".PROCESS_ID " + 
					       "JOIN XWF_ACLS " + l_aclsAlias + " ON " + l_aclsAlias + ".TEMPLATE_ID = " +
					       l_alias + ".STR_VALUE " + "JOIN XY_CACHED_PRINCIPALS " +
					       l_principalAlias + " ON " + l_principalAlias + ".ALT_PRINCIPAL_ID = " +
					       l_aclsAlias + ".PRINCIPAL_ID " );
			} else {
			    String l_processAlias = "P" + l_aliasNum++;
			    p_cstmt.appendSql( "JOIN XWFN_PROCESS " + l_processAlias + " ON T.PROCESS_ID = " + 
					       l_processAlias + ".ID " +
					       "JOIN XWFN_VARIABLE " + l_alias + " ON " + l_processAlias + 
					       ".ID = " + l_alias + ".PROCESS_ID JOIN XWF_ACLS " + 
					       l_aclsAlias + " ON " + l_aclsAlias + ".TEMPLATE_ID = " + l_alias + ".STR_VALUE " +
					       "JOIN XY_CACHED_PRINCIPALS " + l_principalAlias + " ON " + l_principalAlias + 
					       ".ALT_PRINCIPAL_ID = " + l_aclsAlias + ".PRINCIPAL_ID " );		    
			}
			// -- BEGIN where clause part:
			l_appendAnd = appendAnd( l_appendAnd, l_whereClause );
			// The principal matches when it is the user itself or one of that user's cached
			// alternate principals. The parameters follow in order: variable name, user twice,
			// then "Y".
			l_whereClause.append( " " + l_alias + ".NAME = " + 
					      l_dbcon.getVarcharStmtParam( XWFN_VARIABLE.NAME ) +
					      " AND (" + l_principalAlias + ".ALT_PRINCIPAL_ID = ? " + 
					      "OR " + l_principalAlias + ".ALT_PRINCIPAL_ID " + 
					      "IN (SELECT CP.ALT_PRINCIPAL_ID FROM XY_CACHED_PRINCIPALS CP " +
					      "WHERE CP.PRINCIPAL_ID = ?)) AND " + 
					      l_aclsAlias + "." + l_privilege + " = " + 
					      l_dbcon.getVarcharStmtParam( XWF_ACLS.PUBLISHED_PRIV ) + " " );
			p_cstmt.addParameter( STRING, l_templCriterion.getTemplateVariableName() );
			p_cstmt.addParameter( INTEGER, l_templCriterion.getUserActor() );
			p_cstmt.addParameter( INTEGER, l_templCriterion.getUserActor() );
			p_cstmt.addParameter( STRING, "Y" );
		    }
		} else {
		    // Any criterion type not handled above makes the whole query fail.
		    throw new JetEngineException( VariableStorage.class.getName() + ":684 Unrecognized type of criterion " +
						  l_criterion.getClass().getName() );
		}
	    }
	} catch ( SQLException l_se ) {
	    // An SQLException from any call inside the loop is wrapped.
	    throw new JetEngineException( l_se );
	}
	// "WHERE " is 6 characters long, so the clause is appended only when at least one condition
	// was added. Otherwise the subquery is the SELECT with its joins alone.
	if ( l_whereClause.toString().length() > 6 ) {
	    p_cstmt.appendSql( " "  ); // in order to prevent interpretation of a string: XWFN_PROCESS" WHERE
	    p_cstmt.appendSql( l_whereClause ); // (there has to be space before WHERE)
	}
	return p_cstmt;
    }

    private static void addSecondLevelSearchJoins( String p_taskAlias, String p_procAlias, 
						   boolean p_wfSearch, StatementBuilder p_cstmt )
    {
	// In a workflow search only the task join is needed, and p_procAlias is not used.
	if ( p_wfSearch ) {
	    p_cstmt.appendSql( "JOIN XWFN_TASK " + p_taskAlias + " ON P.ID = " + p_taskAlias + ".PROCESS_ID " );
	} else {
	    // Going through the process reaches all tasks of the same process as T, T included.
	    p_cstmt.appendSql( "JOIN XWFN_PROCESS " + p_procAlias + " ON T.PROCESS_ID = " + 
			       p_procAlias + ".ID " );
	    p_cstmt.appendSql( "JOIN XWFN_TASK " + p_taskAlias + " ON " + p_procAlias + ".ID = " + 
			       p_taskAlias + ".PROCESS_ID " );
	}
    }

    private static String constructUserExpandedQuery( String l_alias )
    {
	// Three alternatives: a direct USER match; USER or GROUP actors among the user's cached
	// alternate principals; and abilities granted through roles held by those principals. Seven
	// placeholders, in the order createSearchQuery binds them.
	String l_query =
	    "((" + l_alias + ".ACTOR_TYPE = ? AND " + l_alias + ".ACTOR = ?) OR" +
	    "((" + l_alias + ".ACTOR_TYPE = ? OR " + l_alias + ".ACTOR_TYPE = ?) AND " +
	    l_alias + ".ACTOR IN (SELECT CP.ALT_PRINCIPAL_ID FROM XY_CACHED_PRINCIPALS " +
	    "CP WHERE CP.PRINCIPAL_ID = ?)) OR (" + l_alias + ".ACTOR_TYPE = ? AND " + l_alias + ".ACTOR " +
	    "IN (SELECT RA.ABILITY_ID FROM XY_ROLE_ABILITIES RA " +
	    "JOIN XY_ROLE_PRINCIPALS RP ON RA.ROLE_ID = RP.ROLE_ID " +
	    "JOIN XY_CACHED_PRINCIPALS CP ON RP.PRINCIPAL_ID = CP.ALT_PRINCIPAL_ID " +
	    "WHERE CP.PRINCIPAL_ID = ?))) ";
	return l_query;
    }

    private static boolean appendAnd( boolean p_appendAnd, StringBuffer p_sqlPart )
    {
	// The first call appends nothing and returns true, and each later call prefixes "AND ". The
	// caller must store the result, which gives "a AND b AND c" for three conditions.
	if ( p_appendAnd )
	    p_sqlPart.append( "AND " );
	else
	    p_appendAnd = true;
	return p_appendAnd;
    }

    private static boolean appendOr( boolean p_appendOr, StringBuffer p_sqlPart )
    {
	// Works like appendAnd, but with "OR "; it separates the status tests inside one group.
	if ( p_appendOr )
	    p_sqlPart.append( "OR " );
	else
	    p_appendOr = true;
	return p_appendOr;
    }

    private static String checkName( String p_name )
    {
	String l_message = "";
	// Checks run in order: length, then first character, then each character. The first failure
	// wins, and an empty string means the name is valid.
	if ( p_name.length() > MAX_VARIABLE_NAME_LENGTH ) {
	    l_message = "Variable name exceeded maximal length (" + MAX_VARIABLE_NAME_LENGTH 
		+ " characters)";
	    return l_message;
	}
	// A null name throws NullPointerException at the length check.
	if ( p_name.length() == 0 || !Character.isLetter( p_name.charAt(0) ) ) {
	    l_message = "Variable name does not have letter as a first character";
	    return l_message;
	}
	for( int i=0; i<p_name.length(); i++ ) {
	    // For "a-b" the message ends with the bad character, as in "...[A..Z,a..z,0..9,_]-".
	    if ( !Character.isLetterOrDigit( p_name.charAt(i) ) && p_name.charAt(i)!='_' ) {
		l_message = "Variable name contains other characters than " + "[A..Z,a..z,0..9,_]" +
		    p_name.charAt(i);
		return l_message;
	    }
	}
	return l_message;
    }

    private static boolean isStringValue( ValueType p_valueType )
    {
	boolean l_isStringValue;
	// A null type gives false, and so do INTEGER and TIMESTAMP.
	if ( p_valueType == ValueType.STRING || p_valueType == ValueType.LONG_STRING || 
	     p_valueType == ValueType.ABILITY_ACTOR || p_valueType == ValueType.GROUP_ACTOR 
	     || p_valueType == ValueType.USER_ACTOR )
	    l_isStringValue = true;
	else
	    l_isStringValue = false;
	return l_isStringValue;
    }

    private static Context dupeContext( Context p_context )
	throws JetEngineException
    {
	try {
	    // Makes a new context for the same user, passing null as the second argument. Its base
	    // connection gives the long-string writes a transaction apart from the caller's.
	    return ContextFactory.create( p_context.getContextUser(), null );
	} catch( BridelinException e ) {
	    throw new JetEngineException( e );
	}
    }
}
