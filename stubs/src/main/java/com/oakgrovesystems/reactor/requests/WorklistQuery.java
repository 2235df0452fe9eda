/*
 * Stand-in for the com.oakgrovesystems process-mediation library, which no registry serves.
 * Written from the calling project's use of it; it is not the library's own code.
 */
package com.oakgrovesystems.reactor.requests;

import com.oakgrovesystems.reactor.processMediation.ACE;

/**
 * Finds the running process instances assigned to any of the entries. The definition label,
 * definition id and title flags ask for extras this reactor does not add.
 */
public class WorklistQuery extends ReactorRequest
{
    private ACE[] m_aces = new ACE[0];
    private boolean m_expandUser, m_includeDefLabels, m_includeDefIds, m_includeTitles;
    private int m_maxItems = Integer.MAX_VALUE;
    private int m_populationSpec;

    public ACE[] getACEs() { return m_aces.clone(); }
    public void setACEs(ACE[] p_aces) { m_aces = p_aces == null ? new ACE[0] : p_aces.clone(); }
    public boolean getExpandUser() { return m_expandUser; }
    public void setExpandUser(boolean p_expand) { m_expandUser = p_expand; }
    public boolean getIncludeDefLabels() { return m_includeDefLabels; }
    public void setIncludeDefLabels(boolean p_include) { m_includeDefLabels = p_include; }
    public boolean getIncludeDefIds() { return m_includeDefIds; }
    public void setIncludeDefIds(boolean p_include) { m_includeDefIds = p_include; }
    public boolean getIncludeTitles() { return m_includeTitles; }
    public void setIncludeTitles(boolean p_include) { m_includeTitles = p_include; }
    public int getMaxItems() { return m_maxItems; }
    public void setMaxItems(int p_max) { m_maxItems = p_max; }
    public int getPopulationSpec() { return m_populationSpec; }
    public void setPopulationSpec(int p_spec) { m_populationSpec = p_spec; }

    public String getRequestType()
    {
        return "process_query_worklist";
    }
}
