package com.bridelin.workflow.graph.exe;

import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.graph.data.ActorValue;
import com.bridelin.workflow.api.graph.data.VariableValue;

import java.sql.Timestamp;

/**
 * One criterion of a process query. Exactly one of the methods is called to say what the
 * criterion matches.
 */
public interface ProcessQueryCriterion
{
    /** Value of p_searchForAlias: the variable is named by its searching alias */
    public static final boolean SEARCH_BY_ALIAS = true;

    /** Value of p_searchForAlias: the variable is named by its name */
    public static final boolean SEARCH_BY_NAME = false;

    /** Matches processes or tasks where the actor takes part; p_expand includes its groups */
    public void actorSearch(ActorValue p_value, boolean p_expand);

    /**
     * Per the class rule, call only one of these methods on a criterion; add more criteria to
     * combine conditions.
     */
    public void isRunning(boolean p_isRunning);

    /**
     * Pass SEARCH_BY_ALIAS or SEARCH_BY_NAME as p_searchForAlias to say how p_name is read.
     */
    public void varValueEquals(String p_name, VariableValue[] p_values, boolean p_searchForAlias)
        throws WorkflowException;

    public void localVarValueEquals(String p_name, VariableValue[] p_values, boolean p_searchForAlias)
        throws WorkflowException;

    /**
     * Range form of localVarValueEquals, bounded by p_low and p_high.
     */
    public void localVarValueInInterval(String p_name, VariableValue p_low, VariableValue p_high,
        boolean p_searchForAlias) throws WorkflowException;

    /**
     * Both bounds are java.sql.Timestamp, the type ProcessInstance uses for the retention time.
     */
    public void retentionTimeInInterval(Timestamp p_timeFrom, Timestamp p_timeTo) throws WorkflowException;

    public void templateOwner(ActorValue p_value, String p_templateVariable);

    public void templatePrivilege(ActorValue p_value, boolean p_canAdminTemplate, String p_templateVariable);

    public void endDateBetween(Timestamp p_begin, Timestamp p_end);

    public void startDateBetween(Timestamp p_begin, Timestamp p_end);

    public void executesCustomCode();

    public void variableExists(String p_name);

    public void completedAs(boolean p_normally);

    /** Marks the criterion as one of a second level subquery */
    public void setSecondLevelSearch();
}
