/*
 * Turns a list of sub-queries into one engine search in disjunctive form. Each sub-query added
 * through addSubquery becomes a list of criteria that are ANDed, and those lists are ORed together
 * in a ComplexSearch. buildJetQuery walks every criterion of every sub-query and maps its numeric
 * search type and fields to one engine criterion class, resolving user principals to internal IDs
 * through the user and principal caches. The sub-query list and the item limit are instance state
 * shared by these methods. Sub-queries and their criteria must be filled in before buildJetQuery
 * runs, since it reads them only at that point.
 */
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
import com.bridelin.workflow.graph.exe.ProcessQuery;
import com.bridelin.workflow.graph.exe.ProcessQueryCriterion;
import com.bridelin.workflow.jetengine.JetEngineException;
import com.bridelin.workflow.jetengine.VariableStorage;
import com.bridelin.workflow.jetengine.instances.ProcessBase;
import com.bridelin.workflow.jetengine.search.ComplexSearch;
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
import java.util.List;
import java.util.Set;

/**
 * Complex search query, consists of a set of ors.
 *
 */
public class ComplexProcessQueryImpl
    implements ComplexProcessQuery
{
    /**
     * Adds a sub query.
     *
     * @return newly created query object
     */
    @Override
    public ProcessQuery addSubquery()
        throws WorkflowException
    {
        // Only ProcessQueryImpl instances ever enter the list, and buildJetQuery relies on that.
        // The list keeps the same reference that is returned, so criteria the caller adds
        // afterwards still reach the search.
        ProcessQueryImpl l_subQuery = new ProcessQueryImpl();
        m_subQueries.add(l_subQuery);
        return l_subQuery;
    }

    @Override
    public ProcessQuery[] getSubqueries()
        throws WorkflowException
    {
        // The array is sized to the list so toArray fills it instead of allocating another. The
        // result is a snapshot, so changing the array does not change the list.
        ProcessQuery[] l_subQueries = new ProcessQuery[m_subQueries.size()];
        return m_subQueries.toArray(l_subQueries);
    }

    /**
     * Builds a jet engine query.
     *
     * @param p_context the EDM context
     * @return the combined search
     */
    public ComplexSearch buildJetQuery(Context p_context)
        throws JetEngineException
    {
        // The outer list is the OR level, with one entry per sub-query in insertion order. With no
        // sub-queries it stays empty and the search is built with no alternatives.
        List<List<SearchCriterionBase>> l_orConditions = new ArrayList<List<SearchCriterionBase>>();
        for(ProcessQuery l_subQuery : m_subQueries)
        {
            // The inner list is the AND level for one sub-query. It is added even when empty, for
            // example when every criterion is type 0.
            List<SearchCriterionBase> l_andConditions = new ArrayList<SearchCriterionBase>();
            for(ProcessQueryCriterion l_criterion : l_subQuery.getCriteria())
            {
                // This stays null only for type 0, which then contributes nothing; every other
                // recognised type either sets it or throws.
                SearchCriterionBase l_andCondition = null;
                // Each criterion is cast to ProcessQueryCriterionImpl to read its fields, so a
                // criterion of any other ProcessQueryCriterion class fails with
                // ClassCastException. Type 1 is an actor search and expects an ActorValue in value
                // slot 0.
                if(((ProcessQueryCriterionImpl)l_criterion).m_searchType == 1)
                {
                    ActorValue l_actor = (ActorValue)((ProcessQueryCriterionImpl)l_criterion).m_values[0];
                    if("USER".equals(l_actor.getPrincipalType()))
                    {
                        String l_principalID = l_actor.getPrincipalID();
                        // This stays 0 when the user lookup returns null, so an unknown user still
                        // yields a criterion that searches for ID 0.
                        int l_searchFor = 0;
                        try
                        {
                            // Only principals of type "USER" get this far. A user lookup that
                            // throws BridelinException is wrapped in a JetEngineException at 100.
                            UserBase l_user = InternalUsersUtil.findUserCached(l_principalID);
                            if (l_user != null)
                            {
                                // Maps the external principal ID to the internal integer ID in the
                                // "BRIDELIN_POOL" pool for the given context. A BridelinException
                                // from this resolution is wrapped the same way as one from the
                                // lookup.
                                l_searchFor = PrincipalIDCache.getInternalPrincipalIDNoPrincipal("BRIDELIN_POOL",
                                                                                                 l_principalID, p_context);
                            }
                            // m_expand_actors is passed through unchanged to the engine criterion.
                            l_andCondition = new UserActorCriterion(l_searchFor,
                                ((ProcessQueryCriterionImpl)l_criterion).m_expand_actors);
                        }
                        catch(BridelinException e)
                        {
                            throw new JetEngineException(e);
                        }
                    }
                    else
                    {
                        // Any principal type other than "USER" aborts the whole build, so no
                        // partial search is returned.
                        throw new JetEngineException("In the current implementation the ActorSearch in ProcessQueryCriterion is limited to searching of users only. You cannot search for groups or abilities.");
                    }
                }
                else if(((ProcessQueryCriterionImpl)l_criterion).m_searchType == 9)
                {
                    // Type 9 filters on the end date between m_dateStart and m_dateEnd. Type 3
                    // below uses the same two bounds against the start date instead.
                    l_andCondition = new StartEndCriterion( StartEndCriterion.Field.END_DATE,
                                                            ((ProcessQueryCriterionImpl)l_criterion).m_dateStart,
                                                            ((ProcessQueryCriterionImpl)l_criterion).m_dateEnd );
                }
                else if(((ProcessQueryCriterionImpl)l_criterion).m_searchType == 3)
                {
                    l_andCondition = new StartEndCriterion( StartEndCriterion.Field.START_DATE,
                                                            ((ProcessQueryCriterionImpl)l_criterion).m_dateStart,
                                                            ((ProcessQueryCriterionImpl)l_criterion).m_dateEnd );
                }
                else if(((ProcessQueryCriterionImpl)l_criterion).m_searchType == 5)
                {
                    // Type 5 takes no fields from the criterion, and the engine criterion is built
                    // with no arguments.
                    l_andCondition = new CustomCodeExecutingCriterion();
                }
                else if(((ProcessQueryCriterionImpl)l_criterion).m_searchType == 4)
                {
                    // Type 4 looks up a workflow-global public variable by name only, with no
                    // value type and null min and max. The boolean argument is true, because this
                    // branch is entered only for type 4.
                    l_andCondition = new SimpleVariableCriterion( ((ProcessQueryCriterionImpl)l_criterion).m_varName,
                                                                  VariableStorage.Scope.WORKFLOW_GLOBAL,
                                                                  VariableStorage.Visibility.PUBLIC,
                                                                  null,
                                                                  ((ProcessQueryCriterionImpl)l_criterion).m_searchType == 4,
                                                                  null,
                                                                  null );
                }
                else if(((ProcessQueryCriterionImpl)l_criterion).m_searchType == 10)
                {
                    // Type 10 is a range search. Slot 0 holds the lower bound and slot 1 the
                    // upper, so m_values needs at least two entries. The value type is taken from
                    // the lower bound alone.
                    VariableValue l_minValue = ((ProcessQueryCriterionImpl)l_criterion).m_values[0];
                    VariableValue l_maxValue = ((ProcessQueryCriterionImpl)l_criterion).m_values[1];
                    VariableStorage.ValueType l_valueType = ProcessBase.convertVariableValue2ValueType(l_minValue);
                    String l_min = ProcessBase.convertVariableValue2JetEngineValue(l_minValue);
                    String l_max = ProcessBase.convertVariableValue2JetEngineValue(l_maxValue);

                    // When m_localVarSearch is set the variable is searched in task-local scope,
                    // otherwise in workflow-global scope. Types 2 and 8 make the same choice.
                    VariableStorage.Scope l_scope;
                    if(false == ((ProcessQueryCriterionImpl)l_criterion).m_localVarSearch)
                        l_scope = VariableStorage.Scope.WORKFLOW_GLOBAL;
                    else
                        l_scope = VariableStorage.Scope.TASK_LOCAL;

                    l_andCondition = new SimpleVariableCriterion( ((ProcessQueryCriterionImpl)l_criterion).m_varName,
                                                                  l_scope,
                                                                  VariableStorage.Visibility.PUBLIC,
                                                                  l_valueType,
                                                                  false,
                                                                  l_min,
                                                                  l_max );
                    // The cast to VariableCriterion holds because a SimpleVariableCriterion was
                    // just built. With m_searchForAlias set, m_varName is matched as an alias
                    // instead of as the variable name.
                    if(((ProcessQueryCriterionImpl)l_criterion).m_searchForAlias)
                        ((VariableCriterion)l_andCondition).treatNameAsAlias();
                }
                else if(((ProcessQueryCriterionImpl)l_criterion).m_searchType == 2)
                {
                    // Type 2 is an exact match, expressed as a range whose min and max are the
                    // same converted string. For example, a value that converts to "42" gives min
                    // "42" and max "42".
                    VariableValue l_varValue = ((ProcessQueryCriterionImpl)l_criterion).m_values[0];
                    String l_strValue = ProcessBase.convertVariableValue2JetEngineValue(l_varValue);

                    VariableStorage.Scope l_scope;
                    if(false == ((ProcessQueryCriterionImpl)l_criterion).m_localVarSearch)
                        l_scope = VariableStorage.Scope.WORKFLOW_GLOBAL;
                    else
                        l_scope = VariableStorage.Scope.TASK_LOCAL;

                    // The m_searchType == 4 argument always evaluates to false in this branch,
                    // since the branch is entered only for type 2.
                    l_andCondition = new SimpleVariableCriterion( ((ProcessQueryCriterionImpl)l_criterion).m_varName,
                                                                  l_scope,
                                                                  VariableStorage.Visibility.PUBLIC,
                                                                  ProcessBase.convertVariableValue2ValueType(l_varValue),
                                                                  ((ProcessQueryCriterionImpl)l_criterion).m_searchType == 4,
                                                                  l_strValue,
                                                                  l_strValue );
                    if(((ProcessQueryCriterionImpl)l_criterion).m_searchForAlias)
                        ((VariableCriterion)l_andCondition).treatNameAsAlias();
                }
                else if(((ProcessQueryCriterionImpl)l_criterion).m_searchType == 8)
                {
                    // Type 8 matches a variable equal to any one of several values.
                    VariableValue[] l_varValues = ((ProcessQueryCriterionImpl)l_criterion).m_values;
                    // The HashSet drops duplicate converted strings, so two values that both
                    // convert to the same string leave a single entry.
                    Set<String> l_strValues = new HashSet<String>(l_varValues.length);
                    VariableStorage.ValueType l_valueType = null;
                    for(VariableValue l_varValue : l_varValues)
                    {
                        // The value type comes from the first value only. If m_values is empty,
                        // the type stays null and the set stays empty.
                        if(null == l_valueType)
                            l_valueType = ProcessBase.convertVariableValue2ValueType(l_varValue);
                        l_strValues.add(ProcessBase.convertVariableValue2JetEngineValue(l_varValue));
                    }
                    VariableStorage.Scope l_scope;
                    if(false == ((ProcessQueryCriterionImpl)l_criterion).m_localVarSearch)
                        l_scope = VariableStorage.Scope.WORKFLOW_GLOBAL;
                    else
                        l_scope = VariableStorage.Scope.TASK_LOCAL;

                    l_andCondition = new MultivaluedVariableCriterion(  ((ProcessQueryCriterionImpl)l_criterion).m_varName,
                                                                        l_scope,
                                                                        VariableStorage.Visibility.PUBLIC,
                                                                        l_valueType,
                                                                        l_strValues );
                    if(((ProcessQueryCriterionImpl)l_criterion).m_searchForAlias)
                        ((VariableCriterion)l_andCondition).treatNameAsAlias();

                }
                else if(((ProcessQueryCriterionImpl)l_criterion).m_searchType == 6 ||
                        ((ProcessQueryCriterionImpl)l_criterion).m_searchType == 12)
                {
                    // Types 6 and 12 search by a user's privilege on the template. User resolution
                    // works as in type 1, including ID 0 for a user the lookup does not find.
                    ActorValue l_actor = (ActorValue)((ProcessQueryCriterionImpl)l_criterion).m_values[0];
                    if("USER".equals(l_actor.getPrincipalType()))
                    {
                        String l_principalID = l_actor.getPrincipalID();
                        int l_searchFor = 0;
                        try
                        {
                            UserBase l_user = InternalUsersUtil.findUserCached(l_principalID);
                            if (l_user != null)
                            {
                                l_searchFor = PrincipalIDCache.getInternalPrincipalIDNoPrincipal("BRIDELIN_POOL",
                                                                                                 l_principalID, p_context);
                            }
                            // TEMPLATE_USER is the default, and the switch below only raises it.
                            TemplatePrivilegeCriterion.TemplatePrivilege l_privilege = TemplatePrivilegeCriterion.TemplatePrivilege.TEMPLATE_USER;

                            switch(((ProcessQueryCriterionImpl)l_criterion).m_searchType)
                            {
                            case 6:
                                // Type 6 becomes TEMPLATE_ADMIN when m_canAdminTemplate is set;
                                // otherwise it stays TEMPLATE_USER.
                                if(((ProcessQueryCriterionImpl)l_criterion).m_canAdminTemplate)
                                    l_privilege = TemplatePrivilegeCriterion.TemplatePrivilege.TEMPLATE_ADMIN;
                                break;
                            case 12:
                            {
                                // Type 12 always yields TEMPLATE_OWNER, whatever
                                // m_canAdminTemplate holds.
                                l_privilege = TemplatePrivilegeCriterion.TemplatePrivilege.TEMPLATE_OWNER;
                                break;
                            }
                            }
                            // m_templateVariable is passed through unchanged with the resolved
                            // user ID and the privilege.
                            l_andCondition = new TemplatePrivilegeCriterion(l_searchFor, l_privilege,
                                                                            ((ProcessQueryCriterionImpl)l_criterion).m_templateVariable);
                        }
                        catch(BridelinException e)
                        {
                            throw new JetEngineException(e);
                        }
                    }
                    else
                    {
                        // Groups and every other non-"USER" principal type abort the whole build,
                        // as in type 1.
                        throw new JetEngineException("In the current implementation the TemplatePrivilegeSearch in ProcessQueryCriterion is limited to searching of users only. You cannot search for groups or abilities.");
                    }
                }
                else if(((ProcessQueryCriterionImpl)l_criterion).m_searchType == 7)
                {
                    // Type 7 selects finished processes by outcome. A true m_completedAsNormally
                    // gives COMPLETED alone, and false gives ABORTED alone.
                    HashSet<ProcessBase.Status> l_statuses = new HashSet<ProcessBase.Status>();
                    if(((ProcessQueryCriterionImpl)l_criterion).m_completedAsNormally)
                        l_statuses.add(ProcessBase.Status.COMPLETED);
                    else
                        l_statuses.add(ProcessBase.Status.ABORTED);
                    l_andCondition = new StatusCriterion(l_statuses);
                }
                else if(((ProcessQueryCriterionImpl)l_criterion).m_searchType == 11)
                {
                    HashSet<ProcessBase.Status> l_statuses = new HashSet<ProcessBase.Status>();
                    // Type 11 splits on running versus finished. A true m_isRunning gives RUNNING
                    // only; otherwise both COMPLETED and ABORTED are accepted, which is broader
                    // than type 7.
                    if(((ProcessQueryCriterionImpl)l_criterion).m_isRunning)
                    {
                        l_statuses.add(ProcessBase.Status.RUNNING);
                    }
                    else
                    {
                        l_statuses.add(ProcessBase.Status.COMPLETED);
                        l_statuses.add(ProcessBase.Status.ABORTED);
                    }
                    l_andCondition = new StatusCriterion(l_statuses);
                }
                else if(((ProcessQueryCriterionImpl)l_criterion).m_searchType == 0)
                {
                    // Do nothing, nothing is to be added.
                }
                else
                {
                    // Any other value, including negatives, aborts the build, and criteria already
                    // collected are discarded.
                    throw new JetEngineException("Unknown criterion m_searchType = " + ((ProcessQueryCriterionImpl)l_criterion).m_searchType);
                }
                // The null check skips type 0, so it never places a null entry in the AND list.
                if(null != l_andCondition)
                    l_andConditions.add(l_andCondition);
            }
            l_orConditions.add(l_andConditions);
        }

        // The limit comes from getMaxItems, which is -1 unless setMaxItems was called first.
        ComplexSearch l_search = new ComplexSearch(l_orConditions, getMaxItems());
        return l_search;
    }

    @Override
    public void setMaxItems(int p_items)
    {
        // The value is stored without checks, so 0 and negative values are kept as given.
        p_maxItems = p_items;
    }

    @Override
    public int getMaxItems()
    {
        return p_maxItems;
    }

    /**
     * Holds the sub-queries in the order addSubquery created them. It is never cleared, so
     * repeated buildJetQuery calls see every sub-query added so far.
     */
    private List<ProcessQuery> m_subQueries = new ArrayList<ProcessQuery>();
    /**
     * Starts at -1 and is read only through getMaxItems when the search is built.
     */
    private int p_maxItems = -1;

    static
    {
        // Runs once when the class loads and registers this identifier string with
        // ClassVersionCache.
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/graph/exejetimpl/ComplexProcessQueryImpl.java#11 $");
    }

}
