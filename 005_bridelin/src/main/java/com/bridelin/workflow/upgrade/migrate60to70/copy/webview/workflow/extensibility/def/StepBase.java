/*
 * The common base of definition steps. It holds the expanded flag, the numeric id, the parent
 * group and the security context, and it reads and writes the shared expanded and id attributes
 * that subclasses embed in their own elements. When a StepGroup adds a step, the step gets its
 * parent and, if its id is not yet positive, a fresh id from the topmost group, so setParent must
 * precede obtainNewId.
 */
package com.bridelin.workflow.upgrade.migrate60to70.copy.webview.workflow.extensibility.def;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;
import com.bridelin.webui.RequestData;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.api.graph.def.XmlParsingTree;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class StepBase {

    public StepBase(Context p_context) {
        m_context = p_context;
    }

    public void readFromXml(XmlParsingTree p_tree, boolean p_fromPersist) throws WorkflowException {
        if ("true".equals(p_tree.getAttribute("expanded"))) {
            m_expanded = true;
        } else {
            m_expanded = false;
        }

        // A missing id attribute yields -1, which obtainNewId treats as unassigned; a non-numeric
        // value makes new Integer throw NumberFormatException.
        String l_strId = p_tree.getAttribute("id");
        if (l_strId != null) {
            m_id = new Integer(l_strId).intValue();
        } else {
            m_id = -1;
        }
    }

    public String saveToXml(boolean p_forPersist) {
        String l_ret = "";
        // Returns an attribute fragment such as "expanded='true' id='3'", or " id='3'" when
        // persisting.
        if (!p_forPersist) {
            l_ret = "expanded=" + (m_expanded ? "'true'" : "'false'");
        }
        l_ret = l_ret + " id='" + m_id + "'";
        return l_ret;
    }

    public boolean isExpanded() {
        return m_expanded;
    }

    public boolean isCompletelyExpanded() {
        return m_expanded;
    }

    public Set<String> getParticipantsWhoNeedFileReadable() {
        return new HashSet<String>();
    }

    public void setExpanded(boolean p_toExpanded) {
        m_expanded = p_toExpanded;
    }

    public StepBase findStep(int p_id) {
        if (m_id == p_id) {
            return this;
        } else {
            return null;
        }
    }

    /** The ID within the entire definition */
    public int getID() {
        return m_id;
    }

    public StepGroup getParent() {
        return m_parent;
    }

    public void expandCollapseAll(boolean p_expand) {
        setExpanded(p_expand);
    }

    public abstract String applyParametersFromHTTP(RequestData p_rd, Set<Integer> p_dedicatedToSteps) throws WorkflowException;

    public abstract int getCustomJspRedirectStep();

    public int getIndexInsideParent() {
        // A step without a parent counts as index 0 of 1 sibling, matching getNumberOfSiblings.
        if (getParent() == null) {
            return 0;
        }
        return getParent().getIndexOf(this);
    }

    public int getNumberOfSiblings() {
        if (getParent() == null) {
            return 1;
        }
        return getParent().getNumberOfSubsteps();
    }

    public int getDepth() {
        // Counts ancestors, so the root has depth 0 and its direct children have depth 1.
        int l_depth = 0;
        StepGroup l_par = getParent();
        while (l_par != null) {
            l_depth++;
            l_par = l_par.getParent();
        }
        return l_depth;
    }

    public abstract List<Step> getParametrizableSteps();

    public abstract List<Step> getParametrizedSteps();

    public abstract boolean isDesignTimeDataComplete();

    public abstract boolean isRuntimeDataComplete();

    public boolean checkIDsUnique(Set<Integer> p_usedIDs) {
        // Set.add returns false when the id is already present, so one shared set detects
        // duplicates across the whole tree.
        return p_usedIDs.add(getID());
    }

    protected Context getContext() {
        return m_context;
    }

    /** This method is used by the last ID fixing methods only. */
    protected int getRealLastId() {
        return m_id;
    }

    void obtainNewId() {
        // Ids 0 (the field default) and -1 (no id attribute) count as unassigned. m_parent must
        // already be set, as StepGroup.afterAdded ensures.
        if (m_id <= 0) {
            m_id = m_parent.getNextFreeId();
        }
    }

    void setParent(StepGroup p_parent) {
        m_parent = p_parent;
    }

    /**
     * Steps start expanded; an m_id of 0 means no id has been assigned yet.
     */
    private boolean m_expanded = true;

    private int m_id = 0;
    private StepGroup m_parent = null;

    private Context m_context = null;

    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/upgrade/migrate60to70/copy/webview/workflow/extensibility/def/StepBase.java#6 $");
    }
}
