/*
 * Stand-in for the com.oakgrovesystems process-mediation library, which no registry serves.
 * Written from the calling project's use of it; it is not the library's own code.
 */
package com.oakgrovesystems.reactor.requests;

import com.oakgrovesystems.reactor.LabelPath;
import com.oakgrovesystems.reactor.ReactorObjectId;
import com.oakgrovesystems.reactor.processMediation.ACE;

/**
 * Finds processes: the one given by id or label path, else all processes (only roots while
 * mustBeRoot holds, the default). Each match comes with its subprocesses down to the depth
 * (0 none, -1 all) and, if asked, their operands, statuses and policies and its parent.
 * Label, value, actor and status tests pass when any process of that subtree passes them.
 * Objects are always returned fully populated, whatever the population spec.
 */
public class QueryGeneral extends ReactorRequest
{
    private ReactorObjectId m_processId;
    private LabelPath m_processLabelPath;
    private int m_depth;
    private boolean m_includeOperands, m_includeStatuses, m_includePolicies, m_includeParent;
    private boolean m_mustBeInstance, m_mustBeDefinition, m_mustBeRoot = true, m_expandUser;
    private int m_maxItems = Integer.MAX_VALUE;
    private int m_populationSpec;
    private Integer m_stateEquals;
    private ACE m_ace;
    private String m_hasStatusLabel, m_hasAssociatedStatusLabel, m_hasAssociatedOperandLabel, m_hasAssociatedOperandValue;
    private String m_hasAssociatedPolicyLabel, m_hasAssociatedSubprocessLabel, m_hasParentLabel;

    public ReactorObjectId getProcessId() { return m_processId; }
    public void setProcessId(ReactorObjectId p_id) { m_processId = p_id; }
    public LabelPath getProcessLabelPath() { return m_processLabelPath; }
    public void setProcessLabelPath(LabelPath p_path) { m_processLabelPath = p_path; }
    public int getDepth() { return m_depth; }
    public void setDepth(int p_depth) { m_depth = p_depth; }
    public boolean getIncludeOperands() { return m_includeOperands; }
    public void setIncludeOperands(boolean p_include) { m_includeOperands = p_include; }
    public boolean getIncludeStatuses() { return m_includeStatuses; }
    public void setIncludeStatuses(boolean p_include) { m_includeStatuses = p_include; }
    public boolean getIncludePolicies() { return m_includePolicies; }
    public void setIncludePolicies(boolean p_include) { m_includePolicies = p_include; }
    public boolean getIncludeParent() { return m_includeParent; }
    public void setIncludeParent(boolean p_include) { m_includeParent = p_include; }
    public boolean getMustBeInstance() { return m_mustBeInstance; }
    public void setMustBeInstance(boolean p_must) { m_mustBeInstance = p_must; }
    public boolean getMustBeDefinition() { return m_mustBeDefinition; }
    public void setMustBeDefinition(boolean p_must) { m_mustBeDefinition = p_must; }
    public boolean getMustBeRoot() { return m_mustBeRoot; }
    public void setMustBeRoot(boolean p_must) { m_mustBeRoot = p_must; }
    /** Asks to match a user also through groups and abilities; this reactor has no such directory. */
    public boolean getExpandUser() { return m_expandUser; }
    public void setExpandUser(boolean p_expand) { m_expandUser = p_expand; }
    public int getMaxItems() { return m_maxItems; }
    public void setMaxItems(int p_max) { m_maxItems = p_max; }
    public int getPopulationSpec() { return m_populationSpec; }
    public void setPopulationSpec(int p_spec) { m_populationSpec = p_spec; }
    public Integer getStateEquals() { return m_stateEquals; }
    public void setStateEquals(int p_state) { m_stateEquals = p_state; }
    public ACE getACE() { return m_ace; }
    public void setACE(ACE p_ace) { m_ace = p_ace; }
    /** Label of a current status. */
    public String getHasStatusLabel() { return m_hasStatusLabel; }
    public void setHasStatusLabel(String p_label) { m_hasStatusLabel = p_label; }
    public String getHasAssociatedStatusLabel() { return m_hasAssociatedStatusLabel; }
    public void setHasAssociatedStatusLabel(String p_label) { m_hasAssociatedStatusLabel = p_label; }
    public String getHasAssociatedOperandLabel() { return m_hasAssociatedOperandLabel; }
    public void setHasAssociatedOperandLabel(String p_label) { m_hasAssociatedOperandLabel = p_label; }
    /** Index value of an operand; with an operand label, of that same operand. */
    public String getHasAssociatedOperandValue() { return m_hasAssociatedOperandValue; }
    public void setHasAssociatedOperandValue(String p_value) { m_hasAssociatedOperandValue = p_value; }
    public String getHasAssociatedPolicyLabel() { return m_hasAssociatedPolicyLabel; }
    public void setHasAssociatedPolicyLabel(String p_label) { m_hasAssociatedPolicyLabel = p_label; }
    public String getHasAssociatedSubprocessLabel() { return m_hasAssociatedSubprocessLabel; }
    public void setHasAssociatedSubprocessLabel(String p_label) { m_hasAssociatedSubprocessLabel = p_label; }
    /** Label of the parent or of any process further up. */
    public String getHasParentLabel() { return m_hasParentLabel; }
    public void setHasParentLabel(String p_label) { m_hasParentLabel = p_label; }

    public String getRequestType()
    {
        return "process_query_general";
    }
}
