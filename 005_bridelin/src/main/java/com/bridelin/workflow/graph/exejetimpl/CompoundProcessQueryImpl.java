package com.bridelin.workflow.graph.exejetimpl;

import com.bridelin.common.PrincipalIDCache;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.UserBase;
import com.bridelin.util.InternalUsersUtil;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.graph.data.ActorValue;
import com.bridelin.workflow.api.graph.data.VariableValue;
import com.bridelin.workflow.graph.exe.ComplexProcessQuery;
import com.bridelin.workflow.graph.exe.CompoundProcessQuery;
import com.bridelin.workflow.graph.exe.ProcessQuery;
import com.bridelin.workflow.graph.exe.ProcessQueryCriterion;
import com.bridelin.workflow.jetengine.JetEngineException;
import com.bridelin.workflow.jetengine.VariableStorage;
import com.bridelin.workflow.jetengine.instances.ProcessBase;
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

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * A query is either a criterion query wrapping one ProcessQuery or an AND/OR node over subqueries;
 * the last setter called decides which, and the other field is left as it was rather than cleared.
 */
public class CompoundProcessQueryImpl implements CompoundProcessQuery
{
	public CompoundProcessQueryImpl() {
	}
	/**
	 * This property determines how many elements might be returned, when this query is used. The assumption that 
	 * the maximal number of returned elements is specified is a preformance consideration. If it is free, the underlying 
	 * engine might use it to prevent finding all elements, when only few are needed.<br><br>
	 * Value -1 means that there is NO defined Quota for this queries returned object number. 
	 * */
	public int getMaxItems()
	{
		return m_maxItems;
	}
	public boolean isEmpty()
	{
		// A criterion query counts as empty when it has no ProcessQuery, a null criteria array or
		// zero criteria.
		if( m_type==QueryType.CRITERION_QUERY )
		{
			if( m_query==null || m_query.getCriteria()==null || m_query.getCriteria().length==0 )
			{
				return true;
			}
			else
				return false;
		}
		else
		{
			// A composite is empty only if every subquery is empty, so an AND or OR over an empty
			// list, or over only empty children, is empty too.
			if( m_subqueries==null ) return true;
			for( Iterator<CompoundProcessQuery> iter = m_subqueries.iterator(); iter.hasNext(); )
			{
				CompoundProcessQuery l_search = iter.next();
				if( ! l_search.isEmpty() ) return false;
			}
			return true;
		}
	}
	/**
	 * This method defines this {@link CompoundProcessQuery} to perform conjunction of its subqueriers in a query. 
	 */
	public void setAndQuery( List<CompoundProcessQuery> p_subqueries )
	{
		// The caller's list is stored as given, so later changes to it change this query.
		m_subqueries = p_subqueries;
		m_type = QueryType.AND_QUERY;
	}
	/**
	 * This method defines this {@link CompoundProcessQuery} to perform search operation according to the given {@link ProcessQuery}. 
	 */
	public void setCriterionQuery( ProcessQuery p_query )
	{
		m_query = p_query;
		m_type = QueryType.CRITERION_QUERY;
	}
	/**
	 * This property determines how many elements might be returned, when this query is used. The assumption that 
	 * the maximal number of returned elements is specified is a preformance consideration. If it is free, the underlying 
	 * engine might use it to prevent finding all elements, when only few are needed.<br><br>
	 * Value -1 means that there is NO defined Quota for this queries returned object number. 
	 * */
	public void setMaxItems( int p_items )
	{
		m_maxItems = p_items;
	}
	/**
	 * This method defines this {@link CompoundProcessQuery} to perform disjunction of its subqueriers in a query. 
	 */
	public void setOrQuery( List<CompoundProcessQuery> p_subqueries )
	{
		m_subqueries = p_subqueries;
		m_type = QueryType.OR_QUERY;
	}
	/**
	 * This method serves for retrieving the type of this {@link CompoundProcessQuery}.
	 */
	public QueryType getType()
	{
		return m_type;
	}
	/**
	 * If this {@link CompoundProcessQuery} is defined to perform search operation 
	 * according to the given {@link ProcessQuery} this method returns the defined {@link ProcessQuery}.
	 * May be null. 
	 */
	public ProcessQuery getCriteria()
	{
		return m_query;
	}
	/**
	 * If the conjunction or disjunction is defined, then this method returns all subquerires.
	 */
	public List<CompoundProcessQuery> getSubqueries()
	{
		return m_subqueries;
	}
	/**
	 * Create from the given {@link ComplexProcessQuery} a new {@link CompoundProcessQueryImpl}, which is the disjunction
	 * of the subqueries of the given query.
	 * */	 
	public static CompoundProcessQueryImpl createFromComplexQuery( ComplexProcessQuery p_query ) throws WorkflowException
	{
		// Each ProcessQuery becomes its own criterion leaf, and the leaves are ORed; the max item
		// count is carried over unchanged, including -1 for no limit.
		CompoundProcessQueryImpl l_result = new CompoundProcessQueryImpl();
		List<CompoundProcessQuery> l_criteria = new ArrayList<CompoundProcessQuery>();
		for( ProcessQuery l_query : p_query.getSubqueries() )
		{
			CompoundProcessQuery l_compound = new CompoundProcessQueryImpl();
			l_compound.setCriterionQuery(l_query);
			l_criteria.add( l_compound );
		}
		l_result.setOrQuery(l_criteria);
		l_result.setMaxItems( p_query.getMaxItems() );
		return l_result;
	}
	private int m_maxItems = -1;
	/**
	 * New instances are AND queries over an empty list, so isEmpty() is true until a setter is
	 * called.
	 */
	private QueryType m_type = QueryType.AND_QUERY;
	private ProcessQuery m_query;
	private List<CompoundProcessQuery> m_subqueries = new ArrayList<CompoundProcessQuery>();
	/**
	* @return new empty instance of the {@link ProcessQuery} object.
	*/
	public ProcessQuery createEmptyProcessQuery() {
		return new ProcessQueryImpl();
	}
	/** Building the search for the JET layer from this query **/
	public CompoundSearch buildJetQuery( Context p_context ) throws WorkflowException 
	{
		// Builds the JET search tree recursively: criterion queries become a simple join of their
		// conditions, composite queries become AND or OR nodes over the converted children.
		CompoundSearch l_search = new CompoundSearch();
		if (getType() == QueryType.CRITERION_QUERY)
		{ //build CriterionQueryImpl
			ProcessQuery l_subQuery = getCriteria();
			List<SearchCriterionBase> l_andConditions = new ArrayList<SearchCriterionBase>();
			// Every criterion is cast to ProcessQueryCriterionImpl, so a criterion from any other
			// implementation fails here with a ClassCastException.
			for (ProcessQueryCriterion l_criterion : l_subQuery.getCriteria())
			{
				SearchCriterionBase l_andCondition = null;
				// Search type 1 is an actor search; a null first value means no actor was given,
				// and the criterion is built for ID 0 without actor expansion.
				if( ((ProcessQueryCriterionImpl)l_criterion).m_searchType==1)
				{
					ActorValue l_actor = (ActorValue) ((ProcessQueryCriterionImpl)l_criterion).m_values[0];
					if( l_actor==null )
					{ //no actor given
						l_andCondition = new UserActorCriterion( 0, false );
					}
					else
					{
						// Only user principals are accepted; any other principal type aborts the
						// whole build.
						if( ! "USER".equals( l_actor.getPrincipalType()) )
							throw new JetEngineException("In the current implementation the ActorSearch in ProcessQueryCriterion is limited to searching of users only. You cannot search for groups or abilities.");
						String l_principalID = l_actor.getPrincipalID();
						// The ID stays 0 when the user cannot be found, so an unknown user still
						// produces a criterion rather than an error.
						int l_searchFor = 0;
						try {
							UserBase l_user = InternalUsersUtil.findUserCached( l_principalID );
							if( l_user!=null )
							{
								l_searchFor = com.bridelin.common.PrincipalIDCache.getInternalPrincipalIDNoPrincipal("BRIDELIN_POOL",l_principalID, p_context);
							}
							l_andCondition = new UserActorCriterion(l_searchFor, ((ProcessQueryCriterionImpl)l_criterion).m_expand_actors );
						} catch (BridelinException e) {
							// Lookup failures are rethrown as JetEngineException so callers see
							// only workflow exceptions.
							throw new JetEngineException(e);
						}
					}
				}
				else if( ((ProcessQueryCriterionImpl)l_criterion).m_searchType==9 )
				{
					// Type 9 filters on the end date and type 3 on the start date, both with the
					// same start/end bounds from the criterion.
					l_andCondition = new StartEndCriterion( 
						StartEndCriterion.Field.END_DATE,
						((ProcessQueryCriterionImpl)l_criterion).m_dateStart,
						((ProcessQueryCriterionImpl)l_criterion).m_dateEnd			
					);
				}
				else if( ((ProcessQueryCriterionImpl)l_criterion).m_searchType==3 )
				{
					l_andCondition = new StartEndCriterion( 
						StartEndCriterion.Field.START_DATE,
						((ProcessQueryCriterionImpl)l_criterion).m_dateStart,
						((ProcessQueryCriterionImpl)l_criterion).m_dateEnd			
					);
				}
				else if( ((ProcessQueryCriterionImpl)l_criterion).m_searchType==5 )
				{
					l_andCondition = new CustomCodeExecutingCriterion();
				}
				else if( ((ProcessQueryCriterionImpl)l_criterion).m_searchType==4 )
				{
					// Type 4 tests only for the variable, with no value or bounds; the flag
					// argument is always true in this branch.
					l_andCondition = new SimpleVariableCriterion(
						((ProcessQueryCriterionImpl)l_criterion).m_varName,
						VariableStorage.Scope.WORKFLOW_GLOBAL,
						((ProcessQueryCriterionImpl)l_criterion).m_publicVisibility ? VariableStorage.Visibility.PUBLIC :  VariableStorage.Visibility.INTERNAL,
						null, //no value
						((ProcessQueryCriterionImpl)l_criterion).m_searchType==4,
						null, null
					);
				}
				else if( ((ProcessQueryCriterionImpl)l_criterion).m_searchType==10 )
				{
					//SIMPLE RANGE SEARCH
					VariableValue l_minValue =((ProcessQueryCriterionImpl)l_criterion).m_values[0];
					// Type 10 is a range search; the value type comes from the lower bound only,
					// so both bounds are expected to share a type.
					VariableValue l_maxValue =((ProcessQueryCriterionImpl)l_criterion).m_values[1];
					VariableStorage.ValueType l_valueType = ProcessBase.convertVariableValue2ValueType( l_minValue );
					String l_min = ProcessBase.convertVariableValue2JetEngineValue( l_minValue );
					String l_max = ProcessBase.convertVariableValue2JetEngineValue( l_maxValue );
					VariableStorage.Scope l_scope;
					if( ! ((ProcessQueryCriterionImpl)l_criterion).m_localVarSearch )
						l_scope=VariableStorage.Scope.WORKFLOW_GLOBAL;
					else
						l_scope=VariableStorage.Scope.TASK_LOCAL;
					l_andCondition = new SimpleVariableCriterion(
						((ProcessQueryCriterionImpl)l_criterion).m_varName,
						l_scope,
						((ProcessQueryCriterionImpl)l_criterion).m_publicVisibility ? VariableStorage.Visibility.PUBLIC :  VariableStorage.Visibility.INTERNAL,
						l_valueType,
						false,
						l_min,
						l_max		
					);
					// Alias handling is applied after construction, on the VariableCriterion view
					// of the condition.
					if(((ProcessQueryCriterionImpl)l_criterion).m_searchForAlias)
						((VariableCriterion)l_andCondition).treatNameAsAlias();
				}
				else if( ((ProcessQueryCriterionImpl)l_criterion).m_searchType==2 )
				{
					//SIMPLE VARIABLE
					VariableValue l_varValue = ((ProcessQueryCriterionImpl)l_criterion).m_values[0];
					// An exact match is expressed as a range whose lower and upper bounds are the
					// same string.
					String l_strValue = ProcessBase.convertVariableValue2JetEngineValue( l_varValue );
					VariableStorage.Scope l_scope;
					if( ! ((ProcessQueryCriterionImpl)l_criterion).m_localVarSearch )
						l_scope=VariableStorage.Scope.WORKFLOW_GLOBAL;
					else
						l_scope=VariableStorage.Scope.TASK_LOCAL;
					l_andCondition = new SimpleVariableCriterion(
						((ProcessQueryCriterionImpl)l_criterion).m_varName,
						l_scope,
						((ProcessQueryCriterionImpl)l_criterion).m_publicVisibility ? VariableStorage.Visibility.PUBLIC :  VariableStorage.Visibility.INTERNAL,
						ProcessBase.convertVariableValue2ValueType( l_varValue ),
						((ProcessQueryCriterionImpl)l_criterion).m_searchType==4,
						l_strValue, l_strValue
					);
					if(((ProcessQueryCriterionImpl)l_criterion).m_searchForAlias)
						((VariableCriterion)l_andCondition).treatNameAsAlias();
				} else if( ((ProcessQueryCriterionImpl)l_criterion).m_searchType==8 ) {
					//SIMPLE MULTIPLE VARIABLE
					VariableValue[] l_varValues = ((ProcessQueryCriterionImpl)l_criterion).m_values;
					// Duplicate values collapse in the set, and the value type is taken from the
					// first element; an empty array leaves the type null.
					Set<String> l_strValues = new HashSet<String>( l_varValues.length );
					VariableStorage.ValueType l_valueType = null;
					for( VariableValue l_varValue : l_varValues ) {
						if( l_valueType==null )
							l_valueType = ProcessBase.convertVariableValue2ValueType( l_varValue );
						l_strValues.add( ProcessBase.convertVariableValue2JetEngineValue( l_varValue ) );
					}
					VariableStorage.Scope l_scope;
					if( ! ((ProcessQueryCriterionImpl)l_criterion).m_localVarSearch )
						l_scope=VariableStorage.Scope.WORKFLOW_GLOBAL;
					else
						l_scope=VariableStorage.Scope.TASK_LOCAL;
					l_andCondition = new MultivaluedVariableCriterion(
						((ProcessQueryCriterionImpl)l_criterion).m_varName,
						l_scope,
						((ProcessQueryCriterionImpl)l_criterion).m_publicVisibility ? VariableStorage.Visibility.PUBLIC :  VariableStorage.Visibility.INTERNAL,
						l_valueType,
						l_strValues
					);
					if(((ProcessQueryCriterionImpl)l_criterion).m_searchForAlias)
						((VariableCriterion)l_andCondition).treatNameAsAlias();
				}
				else if( ((ProcessQueryCriterionImpl)l_criterion).m_searchType==6 ||	
						 ((ProcessQueryCriterionImpl)l_criterion).m_searchType==12)
				{
					
					// Types 6 and 12 search template privileges; unlike type 1, a null actor here
					// is not handled and fails on getPrincipalType().
					ActorValue l_actor = (ActorValue) ((ProcessQueryCriterionImpl)l_criterion).m_values[0];
					if( ! "USER".equals( l_actor.getPrincipalType()) )
						throw new JetEngineException("In the current implementation the TemplatePrivilegeSearch in ProcessQueryCriterion is limited to searching of users only. You cannot search for groups or abilities.");
					String l_principalID = l_actor.getPrincipalID();
					int l_searchFor = 0;
					try {
						UserBase l_user = InternalUsersUtil.findUserCached( l_principalID );
						if( l_user!=null )
						{
							l_searchFor = com.bridelin.common.PrincipalIDCache.getInternalPrincipalIDNoPrincipal("BRIDELIN_POOL",l_principalID, p_context);
						}
						// The privilege defaults to TEMPLATE_USER; type 6 raises it to
						// TEMPLATE_ADMIN only when m_canAdminTemplate is set, and type 12 always
						// uses TEMPLATE_OWNER.
						TemplatePrivilegeCriterion.TemplatePrivilege l_privilege = TemplatePrivilegeCriterion.TemplatePrivilege.TEMPLATE_USER;
						switch( ((ProcessQueryCriterionImpl)l_criterion).m_searchType )
						{
							case 6:
								if( ((ProcessQueryCriterionImpl)l_criterion).m_canAdminTemplate )
									l_privilege = TemplatePrivilegeCriterion.TemplatePrivilege.TEMPLATE_ADMIN;
								break;
							case 12:
								l_privilege = TemplatePrivilegeCriterion.TemplatePrivilege.TEMPLATE_OWNER;
						}
						l_andCondition = new TemplatePrivilegeCriterion(l_searchFor,l_privilege,((ProcessQueryCriterionImpl)l_criterion).m_templateVariable);
					} catch (BridelinException e) {
						throw new JetEngineException(e);
					}
					
				} else if(  ((ProcessQueryCriterionImpl)l_criterion).m_searchType==7 ) {
					// Type 7 matches finished processes: completed when m_completedAsNormally is
					// set, aborted otherwise.
					HashSet<ProcessBase.Status> l_statuses = new HashSet<ProcessBase.Status>();
					if( ((ProcessQueryCriterionImpl)l_criterion).m_completedAsNormally )
						l_statuses.add( ProcessBase.Status.COMPLETED );
					else
						l_statuses.add( ProcessBase.Status.ABORTED );
					l_andCondition = new StatusCriterion( l_statuses );
				} else if(  ((ProcessQueryCriterionImpl)l_criterion).m_searchType==11 ) {
					// Type 11 matches running processes, or else any ended one, meaning completed
					// or aborted.
					HashSet<ProcessBase.Status> l_statuses = new HashSet<ProcessBase.Status>();	
					if( ((ProcessQueryCriterionImpl)l_criterion).m_isRunning )
						l_statuses.add( ProcessBase.Status.RUNNING );
					else {
						l_statuses.add( ProcessBase.Status.COMPLETED );
						l_statuses.add( ProcessBase.Status.ABORTED );
					}
					l_andCondition = new StatusCriterion( l_statuses );
				} else if(  ((ProcessQueryCriterionImpl)l_criterion).m_searchType==0 ) {
					//leave null -> no criterion
				}
				else {//if we miss one of the wellknown types of searches, we should break, because the assumption of simplicity are then broken 
					// Unknown types fail the build instead of being dropped, since silently
					// ignoring a condition would widen the results.
					throw new JetEngineException("Unknown criterion m_searchType = "+((ProcessQueryCriterionImpl)l_criterion).m_searchType);
				}
				//only non null conditions are allowed
				if( l_andCondition!=null ) {
					// The second-level flag is applied only to conditions that were built; type 0
					// adds nothing.
					if( ((ProcessQueryCriterionImpl)l_criterion).m_secondLevelSearch )
						l_andCondition.setSecondLevelSearch();
					l_andConditions.add( l_andCondition );
				}
			}
			// The conditions are ANDed; when the list is empty, as with only type-0 criteria, the
			// join has no conditions.
			l_search.createSimpleJoin(l_andConditions);
		} 
		else
		{ //build complex Query
			List<CompoundSearch> l_newSubqueries = new ArrayList<CompoundSearch>();
			for( Iterator<CompoundProcessQuery> iterator=getSubqueries().iterator(); iterator.hasNext();)
			{
				// Subqueries must be CompoundProcessQueryImpl; any other implementation fails with
				// a ClassCastException.
				CompoundProcessQueryImpl l_subq = (CompoundProcessQueryImpl) iterator.next();
				l_newSubqueries.add(l_subq.buildJetQuery(p_context));
			}
			if (getType() == QueryType.AND_QUERY)
			{
				l_search.createAndCondition(l_newSubqueries);				
			}
			else if (getType() == QueryType.OR_QUERY) 
			{
				l_search.createOrCondition(l_newSubqueries);				
			}
			else
			{
				// Reached only if the type is neither AND nor OR, which the setters here never
				// produce.
				throw new WorkflowException("Unknown query type " + getType());
			}
		}
		// Every node, including nested subqueries, carries its own max item count; -1 means no
		// limit.
		l_search.setMaxNumberOfItems(getMaxItems());
		return l_search;
	}

	static { ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/graph/exejetimpl/CompoundProcessQueryImpl.java#7 $"); }
}
