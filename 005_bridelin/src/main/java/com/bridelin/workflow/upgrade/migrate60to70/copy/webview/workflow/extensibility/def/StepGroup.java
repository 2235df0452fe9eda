/*
 * An ordered container of child steps that forms the tree of a workflow definition; nested groups,
 * if/then/else steps and custom Step objects are all StepBase children. readFromXml builds the
 * tree from a <steps> element, creating each child by tag name, appending it and then letting it
 * read its own XML; saveToXml writes the tree back with a lastId attribute. Ids come from the
 * topmost group's counter through getNextFreeId. Every insertion goes through afterAdded, which
 * links the parent, assigns an id and copies it to the custom step data.
 */
package com.bridelin.workflow.upgrade.migrate60to70.copy.webview.workflow.extensibility.def;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;
import com.bridelin.webui.RequestData;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.graph.exe.WorkflowUtils;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.api.graph.def.XmlParsingTree;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class StepGroup extends StepBase {
    private static final String TAG_STEPS = "steps";

    public StepGroup(Context p_context) {
        super(p_context);
    }

    public StepBase[] getSteps() {
        return (StepBase[]) m_steps.toArray(new StepBase[m_steps.size()]);
    }

    public StepBase getStep(int p_index) {
        return (StepBase) m_steps.get(p_index);
    }

    public StepBase getLastStep() {
        return (StepBase) m_steps.getLast();
    }

    @Override
    public StepBase findStep(int p_id) {
        // Searches the children depth-first in list order and returns the first match, then falls
        // back to this group's own id.
        StepBase[] l_steps = getSteps();
        for (int i = 0; i < l_steps.length; i++) {
            if (l_steps[i].findStep(p_id) != null) {
                return l_steps[i].findStep(p_id);
            }
        }
        return super.findStep(p_id);
    }

    public void removeStep(int p_id) {
        // If no step has the id, findStep returns null and the list is unchanged; a match found
        // deeper in the tree is not in this group's list, so it is not removed here.
        m_steps.remove(findStep(p_id));
    }

    public void replaceStep(int p_id, StepBase p_newStep) throws WorkflowException {
        // getIndexOf returns -1 when the step is not a direct child, and then nothing is replaced.
        int l_index = getIndexOf(findStep(p_id));
        if (l_index >= 0) {
            m_steps.set(l_index, p_newStep);
            afterAdded(p_newStep);
        }
    }

    public void insertStep(int p_position, StepBase p_step) throws WorkflowException {
        // LinkedList throws IndexOutOfBoundsException for a position outside 0..size, before
        // afterAdded runs.
        m_steps.add(p_position, p_step);
        afterAdded(p_step);
    }

    public void appendStep(StepBase p_step) throws WorkflowException {
        insertStep(getNumberOfSubsteps(), p_step);
    }

    public int getNumberOfSubsteps() {
        return m_steps.size();
    }

    @Override
    public List<Step> getParametrizableSteps() {
        List<Step> l_steps = new ArrayList<Step>();
        StepBase[] l_subSteps = getSteps();
        for (int i = 0; i < l_subSteps.length; i++) {
            l_steps.addAll(l_subSteps[i].getParametrizableSteps());
        }
        return l_steps;
    }

    @Override
    public Set<String> getParticipantsWhoNeedFileReadable() {
        Set<String> l_participants = new HashSet<String>();
        StepBase[] l_subSteps = getSteps();
        for (int i = 0; i < l_subSteps.length; i++) {
            l_participants.addAll(l_subSteps[i].getParticipantsWhoNeedFileReadable());
        }
        return l_participants;
    }

    @Override
    public List<Step> getParametrizedSteps() {
        List<Step> l_steps = new ArrayList<Step>();
        StepBase[] l_subSteps = getSteps();
        for (int i = 0; i < l_subSteps.length; i++) {
            l_steps.addAll(l_subSteps[i].getParametrizedSteps());
        }
        return l_steps;
    }

    @Override
    public void readFromXml(XmlParsingTree p_tree, boolean p_fromPersist) throws WorkflowException {
        if (!TAG_STEPS.equals(p_tree.getElementName())) {
            throw new WorkflowException("Template XML structure error - tag " + TAG_STEPS + " expected");
        }
        super.readFromXml(p_tree, p_fromPersist);

        // pre-children processing logic
        int l_storedLastId = new Integer(p_tree.getAttribute("lastId")).intValue();
        // The lastId attribute is required; if it is missing, new Integer throws
        // NumberFormatException.
        m_lastId = l_storedLastId;
        m_lastRedirectId = -1;

        // Any existing children are discarded.
        m_steps = new LinkedList<StepBase>();

        // children processing logic
        if (p_tree.moveToFirstChild()) {
            do {
                StepBase l_newStep;
                if (p_tree.getElementName().equals(TAG_STEPS)) {
                    l_newStep = new StepGroup(getContext());
                } else if (p_tree.getElementName().equals("if")) {
                    l_newStep = new IfStep(getContext());
                } else if (p_tree.getElementName().equals("then")) {
                    l_newStep = new ThenElseStep(true, getContext());
                } else if (p_tree.getElementName().equals("else")) {
                    l_newStep = new ThenElseStep(false, getContext());
                } else if (p_tree.getElementName().equals(Step.TAG_STEP)) {
                    // The customstep value is unescaped before use as the class name, and an empty
                    // or missing value is an error.
                    String l_custom = WorkflowUtils.unescapeXml(p_tree.getAttribute(Step.ATTRIB_CUSTOM_STEP));
                    if (l_custom == null || l_custom.length() == 0) {
                        throw new WorkflowException("<" + Step.TAG_STEP + ">: missing attribute " + Step.ATTRIB_CUSTOM_STEP);
                    }
                    l_newStep = new Step(l_custom, getContext());
                } else {
                    throw new WorkflowException("Unsupported tag member of <" + TAG_STEPS + ">: " + p_tree.getElementName());
                }

                // The child must be appended before it reads its XML, because a nested group reads
                // its own children through afterAdded, which needs that group to have a parent
                // already.
                appendStep(l_newStep);

                // appendStep gave the child an id from the root counter; reading the XML then
                // replaces it with the stored id.
                l_newStep.readFromXml(p_tree, p_fromPersist);
            } while (p_tree.moveToNextSibling());

            // post-children processing logic
            int l_lastId = getRealLastId();
            // Counter values used up while appending are discarded, and lastId is raised past the
            // highest id in the subtree when needed: stored 5 with highest 7 gives 8, stored 5
            // with highest 5 gives 6, and stored 9 with highest 7 keeps 9.
            m_lastId = l_storedLastId;
            if (l_lastId >= l_storedLastId) {
                m_lastId = l_lastId + 1;
            }

            // Returns the cursor to this <steps> element so the caller's moveToNextSibling loop
            // can continue from it.
            p_tree.moveToParent();
        }
    }

    @Override
    public String saveToXml(boolean p_forPersist) {
        StringBuffer l_buf = new StringBuffer();
        l_buf.append("<");
        l_buf.append(TAG_STEPS);
        l_buf.append(" " + super.saveToXml(p_forPersist));
        l_buf.append(" lastId='");
        l_buf.append(m_lastId);
        l_buf.append("'");
        l_buf.append(">");
        l_buf.append("\n");

        StepBase[] l_steps = getSteps();
        for (int i = 0; i < l_steps.length; i++) {
            l_buf.append(l_steps[i].saveToXml(p_forPersist));
        }
        l_buf.append("</");
        l_buf.append(TAG_STEPS);
        l_buf.append(">");
        l_buf.append("\n");

        return l_buf.toString();
    }

    public int getNextFreeId() {
        // Only the topmost group hands out ids, and the post-increment returns the current value,
        // so a root holding lastId 1 returns 1 and then holds 2.
        if (getParent() != null) {
            return getParent().getNextFreeId();
        } else {
            return m_lastId++;
        }
    }

    @Override
    public void expandCollapseAll(boolean p_expand) {
        super.expandCollapseAll(p_expand);
        StepBase[] l_steps = getSteps();
        for (int i = 0; i < l_steps.length; i++) {
            l_steps[i].expandCollapseAll(p_expand);
        }
    }

    @Override
    public boolean isCompletelyExpanded() {
        // True only if this group and every descendant are expanded; an empty group depends on its
        // own flag.
        boolean l_expanded = super.isExpanded();
        StepBase[] l_steps = getSteps();
        for (int i = 0; i < l_steps.length; i++) {
            l_expanded = l_expanded && l_steps[i].isCompletelyExpanded();
        }
        return l_expanded;
    }

    @Override
    public String applyParametersFromHTTP(RequestData p_rd, Set<Integer> p_dedicatedToSteps) throws WorkflowException {
        StepBase[] l_steps = getSteps();
        // The last child that returns a non-empty JSP wins, and its redirect step is remembered.
        // For example, children returning null, "a.jsp" and "" give "a.jsp" and the second child's
        // redirect step; with no JSP the results are "" and -1.
        String l_ret = "";
        m_lastRedirectId = -1;
        for (int i = 0; i < l_steps.length; i++) {
            String l_jsp = l_steps[i].applyParametersFromHTTP(p_rd, p_dedicatedToSteps);
            if (l_jsp != null && l_jsp.length() > 0) {
                l_ret = l_jsp;
                m_lastRedirectId = l_steps[i].getCustomJspRedirectStep();
            }
        }
        return l_ret;
    }

    @Override
    public int getCustomJspRedirectStep() {
        return m_lastRedirectId;
    }

    public void moveSubstep(StepBase p_step, boolean p_up) {
        int l_index = getIndexOf(p_step);
        int l_exIndex = -1;
        if (p_up) {
            l_exIndex = l_index - 1;
        } else {
            l_exIndex = l_index + 1;
        }
        // Swaps the step with its neighbour above or below; moving the first step up, the last
        // step down or a step not in this group does nothing.
        if (l_index >= 0 && l_exIndex >= 0 && l_index < getNumberOfSubsteps() && l_exIndex < getNumberOfSubsteps()) {
            StepBase l_step = getStep(l_index);
            m_steps.set(l_index, getStep(l_exIndex));
            m_steps.set(l_exIndex, l_step);
        }
    }

    @Override
    public boolean isDesignTimeDataComplete() {
        StepBase[] l_steps = getSteps();
        for (int i = 0; i < l_steps.length; i++) {
            if (!l_steps[i].isDesignTimeDataComplete()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean isRuntimeDataComplete() {
        StepBase[] l_steps = getSteps();
        for (int i = 0; i < l_steps.length; i++) {
            if (!l_steps[i].isRuntimeDataComplete()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean checkIDsUnique(Set<Integer> p_usedIDs) {
        // Checks this group's id before its children, in pre-order, and stops at the first
        // duplicate; ids added before that point stay in the set.
        if (super.checkIDsUnique(p_usedIDs)) {
            StepBase[] l_steps = getSteps();
            for (int i = 0; i < l_steps.length; i++) {
                if (!l_steps[i].checkIDsUnique(p_usedIDs)) {
                    return false;
                }
            }
        } else {
            return false;
        }
        return true;
    }

    int getIndexOf(StepBase p_step) {
        return m_steps.indexOf(p_step);
    }

    protected boolean canInsertSteps() {
        // A group accepts steps only once it has a parent, which is why readFromXml appends
        // children before they read; RootStep overrides this.
        return getParent() != null;
    }

    @Override
    protected int getRealLastId() {
        // Finds the highest id in this subtree, which readFromXml uses to raise lastId past every
        // stored id.
        int l_last = super.getRealLastId();
        StepBase[] l_steps = getSteps();
        for (StepBase l_step : l_steps) {
            int l_sublast = l_step.getRealLastId();
            if (l_sublast > l_last) {
                l_last = l_sublast;
            }
        }
        return l_last;
    }

    private void afterAdded(StepBase p_stepAdded) throws WorkflowException {
        // The parent must be set before obtainNewId, which asks the parent for the next free id;
        // the custom step data then receives the final id.
        if (!canInsertSteps()) {
            throw new WorkflowException("Cannot add steps into group which is self not inserted anywhere");
        }
        p_stepAdded.setParent(this);
        p_stepAdded.obtainNewId();
        if (p_stepAdded instanceof Step) {
            ((Step) p_stepAdded).getStepData().setStepId(p_stepAdded.getID());
        }
    }

    /**
     * Raw list of StepBase children in display order; getSteps copies it into a new array.
     */
    private LinkedList m_steps = new LinkedList();
    /**
     * The next id to hand out when this group is the root; it is saved as lastId.
     */
    private int m_lastId = 1;
    /**
     * Redirect step of the last child that returned a JSP in applyParametersFromHTTP, or -1 if
     * none did.
     */
    private int m_lastRedirectId = -1;

    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/upgrade/migrate60to70/copy/webview/workflow/extensibility/def/StepGroup.java#7 $");
    }
}
