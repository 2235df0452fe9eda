/*
 * Models an approval step as an ordered list of participants, each with mandatory, review-only and
 * due-day settings, plus a parallel flag, instructions text and a substep index. Editors change
 * the list by position through the setters and the move and remove methods; that position is the
 * index every accessor uses. saveToXml and readFromXml convert the step to a com_bridelin_approval
 * element with one participant child per entry, and back. addWorkflowLogic expands the list
 * through a WorkflowBuilder into graph nodes: either a chain of task and decision nodes, or, when
 * parallel with two or more participants, a fork, one task per branch, a join and a single
 * decision node.
 */
package com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.webview.workflow.extensions.approval;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.CustomLog;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Principal;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.webui.docflow.DocflowDispatcher;
import com.bridelin.webui.workflow.WorkflowCalendarUtil;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.graph.exe.WorkflowUtils;
import com.bridelin.workflow.upgrade.migrate60to70.copy.MainCopiedSource;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.api.graph.data.ActorValue;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.api.graph.data.ValueFactory;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.api.graph.def.Node;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.api.graph.def.TaskNode;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.api.graph.def.XmlParsingTree;
import com.bridelin.workflow.upgrade.migrate60to70.copy.webview.workflow.extensibility.def.CustomStepBase;
import com.bridelin.workflow.upgrade.migrate60to70.copy.webview.workflow.extensibility.def.WorkflowBuilder;

import java.util.Calendar;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

/**
 * Workflow step in which a list of participants approve a document,
 * either one after another or in parallel.
 */
public class ApprovalStep extends CustomStepBase
    {
    static
    {
        // Registers the class identifier with ClassVersionCache once, at class load.
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/upgrade/migrate60to70/copy/com/bridelin/webview/workflow/extensions/approval/ApprovalStep.java#9 $");
    }

    /* 1. Public variables */

    // 1.1. Common step variables
    static public final String VARIABLE_APPROVAL_STATUS_BASE = "approvalStatus";
    /**
     * These are the values of a task's approval status variable; addWorkflowLogic starts every
     * task at APPROVAL_TASK_STATUS_NOT_APPROVED.
     */
    static public final String APPROVAL_TASK_STATUS_SKIPPED = "apptask_skipped";
    static public final String APPROVAL_TASK_STATUS_NOT_APPROVED = "apptask_not_approved";
    static public final String APPROVAL_TASK_STATUS_ABSTAINED = "apptask_abstained";
    static public final String APPROVAL_TASK_STATUS_APPROVED = "apptask_approved";
    /**
     * In the sequential layout, every decision node except the last leaves through a transition of
     * this name straight to the closing noop node, while DF_TRANS carries on to the next
     * participant.
     */
    static public final String NOTAPPROVED_TRANSITION_NAME = "NOT_APPROVED_TRANSITION";
    static public final String VARIABLE_APPROVAL_MANDATORY = "app_isMandatory";
    static public final String VARIABLE_APPROVAL_REVIEW = "app_isReview";
    static public final String VARIABLE_INSTRUCTIONS = "instructions";
    
    /**
     * Element names written by saveToXml and required by readFromXml; renaming them stops XML
     * written under the old names from being read.
     */
    private static final String TAG_PARTICIPANT = "participant";
    private static final String TAG_APPROVAL = "com_bridelin_approval";

    /**
     * Given as the due-day offset of generated fork, join and decision nodes;
     * getPrincipalCalendars likewise treats any negative due-day count as no due date.
     */
    private static final int OFFSET_UNSPECIFIED = -1;
    /* 
     * Nested classes
     */

    private static class SubstepData
        {
        /**
         * Settings for one participant; addParticipant is the only place an instance is created,
         * one per list entry.
         */
        public ActorValue m_participant;
        public boolean m_isMandatory;
        public boolean m_isReview;
        /**
         * Day offset for the due date, with -1 meaning none; it is passed to the generated task
         * node and to WorkflowCalendarUtil.
         */
        public int m_dueDays;
        }

    /* 
     * Public methods
     */

    /**
     * Adds a participant to the approval step.
     *
     * @param p_participant A value representing the user or the list that is supposed to participate
     *                    in the approval process of a given document
     * @param p_isMandatory "true" will actualize this participant as a mandatory one hence his/her
     *                    approval decision will be applied no matter of the rest participants' opinions.
     *                    "false" will not actualize this participant as a mandatory one
     * @param p_isReview If set to false, the participant will be able to
     *                  edit the document. If set to true it will be review-only
     * @param p_dueDays The number of day offsets from going live
     *                  (zero offsets means the same day) to set the due date/time.
     *                  Specify -1 if no offset needed.
     */
    public void addParticipant(ActorValue p_participant, boolean p_isMandatory, boolean p_isReview, int p_dueDays)
        {
        // The participant is not checked for null, yet getDisplayParticipant, saveToXml and
        // getParticipantsWhoNeedFileReadable call methods on it, so a null participant fails later
        // in those methods.
        SubstepData l_data = new SubstepData();
        l_data.m_dueDays = p_dueDays;
        l_data.m_isMandatory = p_isMandatory;
        l_data.m_isReview = p_isReview;
        l_data.m_participant = p_participant;
        // The entry is appended at the end, so the new participant's index equals the previous
        // count.
        m_substeps.add(l_data);
        }

    /**
     * The index-based setters and getters go straight to the list, so an index outside 0 to count
     * minus one throws IndexOutOfBoundsException.
     */
    public void setParticipant(int p_index, ActorValue p_participant)
        {
        getData(p_index).m_participant = p_participant;
        }

    public void setIsReview(int p_index, boolean p_isReview)
        {
        getData(p_index).m_isReview = p_isReview;
        }

    public void setIsMandatory(int p_index, boolean p_isMandatory)
        {
        getData(p_index).m_isMandatory = p_isMandatory;
        }

    public void setDueDays(int p_index, int p_days)
        {
        getData(p_index).m_dueDays = p_days;
        }

    public void setParallel(boolean p_isParallel)
        {
        m_parallel = p_isParallel;
        }

    public void setInstructions(String p_instructions)
        {
        m_instructions = p_instructions;
        }

    public String getInstructions()
        {
        return m_instructions;
        }

    public boolean isParallel()
        {
        return m_parallel;
        }

    public ActorValue getParticipant(int p_index)
        {
        return ((SubstepData)m_substeps.get(p_index)).m_participant;
        }

    public String getDisplayParticipant(int p_index)
        {
            // Three cases all end in the same translated unknown-user label rather than an
            // exception: a lookup that throws BridelinException, a principal that is not found,
            // and a display name that cannot be read.
            String l_princId = getParticipant(p_index).getPrincipalID();
            Principal l_principal;
            try
            {
                l_principal = PrincipalManager.findPrincipal(l_princId);
            }
            catch (BridelinException l_e)
            {
                CustomLog.swallowExceptionWithoutLogging("Historical reasons, should be once checked and corrected", l_e);
                l_principal = null;
            }
            if (l_principal != null) {
                    try {
                        return l_principal.getDisplayName();
                    } catch(BridelinException l_e) {
                        CustomLog.swallowExceptionWithoutLogging("Historical reasons, should be once checked and corrected", l_e);
                        return DocflowDispatcher.trans("XM_LABEL_WF_UNKNOWN_USER", getContext());
                    }
                }
                return DocflowDispatcher.trans("XM_LABEL_WF_UNKNOWN_USER", getContext());
            }

    public boolean getIsMandatory(int p_index)
        {
        return ((SubstepData)m_substeps.get(p_index)).m_isMandatory;
        }

    public boolean getIsReview(int p_index)
        {
        return ((SubstepData)m_substeps.get(p_index)).m_isReview;
        }

    public int getDueDays(int p_index)
        {
        return ((SubstepData)m_substeps.get(p_index)).m_dueDays;
        }

    public int getNumberOfParticipants()
        {
        return m_substeps.size();
        }

    public void addWorkflowLogic(WorkflowBuilder p_builder) throws WorkflowException
        {
        // This precondition matches isRuntimeDataComplete; an empty step produces no nodes at all.
        if (getNumberOfParticipants() == 0)
            throw new WorkflowException("Cannot generate workflow for approval step with no participants");

        // The returned name is the node the first new node attaches to; the generation is closed
        // by finishAddingCustomStepLogic with the closing noop node.
        String l_lastNode = p_builder.startAddingCustomStepLogic(this);
        // The instructions become a step-level string variable, taken from getInstructions at
        // generation time.
        p_builder.addStepVariable(getStepID(),
                VARIABLE_INSTRUCTIONS,
                "com.bridelin.workflow.api.graph.data.StringValue",
                ValueFactory.createStringValue(getInstructions()));

        Node l_fork = null;
        // A fork is created only with the parallel flag and at least two participants, and
        // l_lastNode then names it so every task below hangs directly off it. With one participant
        // the flag is ignored and the sequential shape is built.
        if (isEffectivelyParallel())
        {
            // Fork node
            l_fork = p_builder.addNode(2, l_lastNode, "", null, null, null, OFFSET_UNSPECIFIED, false);
            l_lastNode = l_fork.getName();
        }
        // l_decNodes collects the sequential decision nodes for the final wiring. l_statusVars
        // collects status variable names, seeded with "__NOVAR" so a decision argument is never
        // empty. Because it is a HashSet, the order of names in the '#'-joined argument is not
        // fixed.
        HashSet l_decNodes = new HashSet();
        HashSet l_statusVars = new HashSet();
        l_statusVars.add("__NOVAR");
        for (int i = 0; i < getNumberOfParticipants(); i++)
        {
            // Create new task
            Node l_task = p_builder.addNode(8,
                                                l_lastNode,
                                                "DF_TRANS_" + i,
                                                MainCopiedSource.NAME_ApprovalTaskRuntimeData,
                                                MainCopiedSource.NAME_ApprovalAction,
                                                getParticipant(i),
                                                getDueDays(i), false);

            p_builder.addNodeVariable(l_task.getName(),
                                    VARIABLE_APPROVAL_STATUS_BASE,
                                    "com.bridelin.workflow.api.graph.data.StringValue",
                                    ValueFactory.createStringValue(APPROVAL_TASK_STATUS_NOT_APPROVED));

            // The name stored in the graph comes from getRealVariableName applied to this task's
            // node name and the base name; that derived name, not the base, is what the decision
            // nodes receive.
            String l_realName = WorkflowBuilder.getRealVariableName(l_task.getName(), VARIABLE_APPROVAL_STATUS_BASE);
            l_statusVars.add(l_realName);

            p_builder.addNodeVariable(l_task.getName(),
                                    VARIABLE_APPROVAL_REVIEW,
                                    "com.bridelin.workflow.api.graph.data.BooleanValue",
                                    ValueFactory.createBooleanValue(getIsReview(i)));

            p_builder.addNodeVariable(l_task.getName(),
                                    VARIABLE_APPROVAL_MANDATORY,
                                    "com.bridelin.workflow.api.graph.data.BooleanValue",
                                    ValueFactory.createBooleanValue(getIsMandatory(i)));

            // In sequential mode a decision node follows each task, and the next task then
            // attaches to that decision node.
            if (!isEffectivelyParallel())
            {
                // Add the decision task
                l_lastNode = l_task.getName();
                // The argument is cumulative: the decision after participant i lists "__NOVAR" and
                // the status variables of tasks 0 to i. With three participants, the second
                // decision sees two task variables and the last sees all three.
                Node l_decision = p_builder.addNode(8,
                                                    l_lastNode,
                                                    "DF_TRANS",
                                                    "",
                                                    MainCopiedSource.NAME_ApprovalStatusDecisionAction,
                                                    null,
                                                    OFFSET_UNSPECIFIED, false);
                ((TaskNode)l_decision).setTaskActionArgument(MainCopiedSource.constructArgument((String[])l_statusVars.toArray(new String[0])));
                l_decNodes.add(l_decision);
                l_lastNode = l_decision.getName();
            }
        }

        if (isParallel() && getNumberOfParticipants() == 0)
            p_builder.addNoopNode();

        // Join the branches, if parallel
        if (isEffectivelyParallel())
        {
            // Join back with the original nodes, which are now successor to the fork
            Node[] l_succ;
            l_succ = l_fork.getSuccessorNodes();
            // The join is added after the first fork successor, and every other successor is
            // connected to it with an unnamed transition, so all branches meet there. A single
            // decision node taking every status variable then follows the join.
            Node l_join = p_builder.addNode(4, l_succ[0].getName(), "", null, null, null, OFFSET_UNSPECIFIED, false);
            l_lastNode = l_join.getName();
            for (int i = 1; i < l_succ.length; i++)
            {
                p_builder.connectNodesWithTransition(l_succ[i].getName(), l_lastNode, "");
            }

            // Call the decision step
            Node l_decTask = p_builder.addNode(8,
                                               l_lastNode,
                                               "",
                                               "",
                                               MainCopiedSource.NAME_ApprovalStatusDecisionAction, 
                                               null,
                                               OFFSET_UNSPECIFIED, false);
            ((TaskNode)l_decTask).setTaskActionArgument(MainCopiedSource.constructArgument((String[])l_statusVars.toArray(new String[0])));
            l_lastNode = l_decTask.getName();
        }

        // Add Noop step, where will we stop talking about this step and control our deeds upon it
        Node l_lastNoop = p_builder.addNoopNode();
        // In parallel mode the one decision node reaches the closing noop through DF_TRANS.
        if (isEffectivelyParallel())
            p_builder.connectNodesWithTransition(l_lastNode, l_lastNoop.getName(), "DF_TRANS");
        else
        {
            // Join decision nodes
            Node[] l_nodes = (Node[])l_decNodes.toArray(new Node[l_decNodes.size()]);
            // Trace with three participants and decisions d0, d1, d2: d2 equals l_lastNode, so it
            // reaches the noop through DF_TRANS. d0 and d1 get NOT_APPROVED_TRANSITION to the
            // noop, alongside the DF_TRANS that already leads each of them to the next task. One
            // participant yields one decision node, wired only by DF_TRANS.
            for (int i = 0; i< l_nodes.length; i++)
            {
                String l_transitionName = "";
                if (l_nodes[i].getName().equals(l_lastNode))
                    l_transitionName = "DF_TRANS";
                else
                    l_transitionName = NOTAPPROVED_TRANSITION_NAME;

                p_builder.connectNodesWithTransition(l_nodes[i].getName(), l_lastNoop.getName(), l_transitionName);
            }
        }

        p_builder.finishAddingCustomStepLogic(l_lastNoop.getName());
        }

    public Calendar[] getPrincipalCalendars(String p_userTimeZoneCode) throws WorkflowException
	{
        Calendar[] l_cal = new Calendar[getNumberOfParticipants()];

        // The array is aligned with participant indexes, and entries with a negative due-day count
        // stay null. Example: due days {2, -1} give an offsetToCalendar result for offset 2 at
        // index 0 and null at index 1.
        for (int i = 0; i < l_cal.length; i++)
            if (getDueDays(i) > -1)
                l_cal[i] = WorkflowCalendarUtil.offsetToCalendar(null, getDueDays(i), p_userTimeZoneCode);
        return l_cal;
	}


    public String getStepUserLabel() {
        return DocflowDispatcher.trans("XM_LABEL_WF_FILE_APPROVAL_DECISION",
            getContext());
    }


    public boolean isDesignTimeDataComplete() {
        return true;
    }


    /**
     * This matches the precondition of addWorkflowLogic, which throws when there are no
     * participants.
     */
    public boolean isRuntimeDataComplete() {
        return getNumberOfParticipants() > 0;
    }


    /**
     * The XML is assembled by hand with single-quoted attributes, and each text value is escaped
     * through WorkflowUtils.escapeXml. Two participants give one com_bridelin_approval element
     * holding two self-closing participant elements, each followed by a newline.
     */
    public String saveToXml(boolean p_forPersist)
        {
        StringBuffer l_buf = new StringBuffer();
        l_buf.append("<");
        l_buf.append(TAG_APPROVAL);
        l_buf.append(" parallel=");
        if (isParallel())
            l_buf.append("'true'");
        else
            l_buf.append("'false'");

        // Only the non-persisted form carries substepIndex, so XML saved with p_forPersist true
        // reads back with index 0.
        if (!p_forPersist) {
                l_buf.append(" substepIndex='");
                l_buf.append(m_substepIndex);
                l_buf.append("'");
        }
        l_buf.append(" instructions='");
        l_buf.append(WorkflowUtils.escapeXml(m_instructions));
        l_buf.append("'");
        l_buf.append(">");
        for (int i = 0; i < getNumberOfParticipants(); i++)
            {
            SubstepData l_data = (SubstepData)m_substeps.get(i);
            l_buf.append("<");
            l_buf.append(TAG_PARTICIPANT);
            l_buf.append(" user='");
            l_buf.append(WorkflowUtils.escapeXml(l_data.m_participant.getPrincipalID()));
            l_buf.append("' usertype='");
            l_buf.append(WorkflowUtils.escapeXml(l_data.m_participant.getPrincipalType()));
            l_buf.append("' mandatory=");
            if (getIsMandatory(i))
                l_buf.append("'true'");
            else
                l_buf.append("'false'");
            l_buf.append(" review=");
            if (getIsReview(i))
                l_buf.append("'true'");
            else
                l_buf.append("'false'");
            l_buf.append(" duedays='");
            l_buf.append(l_data.m_dueDays);
            l_buf.append("'/>\n");
            }
        l_buf.append("</");
        l_buf.append(TAG_APPROVAL);
        l_buf.append(">\n");
        return l_buf.toString();
        }


    public void readFromXml(XmlParsingTree p_tree) throws WorkflowException {
        // Parses what saveToXml writes. Participants are appended through addParticipant without
        // clearing the list, so reading into a step that already has participants keeps them ahead
        // of the ones read.
        if (!TAG_APPROVAL.equals(p_tree.getElementName()))
            throw new WorkflowException("<" + TAG_APPROVAL + "> expected");
        // Only the exact value "true" turns parallel on; any other value, including a missing
        // attribute, leaves it off.
        if ("true".equals(p_tree.getAttribute("parallel")))
            m_parallel = true;
        else
            m_parallel = false;

        try {
            // Any value that Integer.parseInt rejects falls back to index 0.
            m_substepIndex = Integer.parseInt(
                WorkflowUtils.unescapeXml(p_tree.getAttribute("substepIndex")));
        } catch (NumberFormatException e) {
            m_substepIndex = 0; // this is the old case where there was no substep index
        }
        m_instructions = WorkflowUtils.unescapeXml(p_tree.getAttribute(
                "instructions"));
        // Each child must be a participant element with all five attributes. The cursor walks the
        // siblings, and moveToParent then returns it to the approval element, so the caller finds
        // the tree positioned where it started.
        if (p_tree.moveToFirstChild())
            {
            do
                {
                if (!p_tree.getElementName().equals(TAG_PARTICIPANT))
                    throw new WorkflowException("<" + TAG_PARTICIPANT + "> exected");
                // hasAttributes reports the missing names as a string, and any non-empty result
                // rejects the element.
                String l_missing = p_tree.hasAttributes(new String[]{"user", "mandatory", "review", "duedays", "usertype"});
                if (l_missing.length() > 0)
                    throw new WorkflowException("<" + TAG_PARTICIPANT + "> is missing mandatory attribute " + l_missing);

                // A non-integer duedays throws NumberFormatException, which is not a
                // WorkflowException and leaves this method unwrapped.
                int l_dueDays = new Integer(p_tree.getAttribute("duedays"));
                // mandatory and review become true only for the exact string "true".
                addParticipant(ValueFactory.createActorValue(WorkflowUtils.unescapeXml(p_tree.getAttribute("user")), WorkflowUtils.unescapeXml(p_tree.getAttribute("usertype"))),
                    p_tree.getAttribute("mandatory").equals("true"),
                    p_tree.getAttribute("review").equals("true"),
                    l_dueDays);
                } while(p_tree.moveToNextSibling());
            p_tree.moveToParent();
            }
        }


    public String getCollapsedStepText() {
        // The participant count is passed as the argument of the translated label.
        if (getNumberOfParticipants() > 0)
            return DocflowDispatcher.trans("XM_LABEL_WF_FILE_APPROVED_BY",
                new Object[]{Integer.valueOf(m_substeps.size())}, getContext());

        return DocflowDispatcher.trans("XM_LABEL_WF_FILE_APPROVED",
            getContext());
    }

    public boolean isPredicate() {
        return true;
        }

    /**
     * @return the index of the sub-step where one would insert a new sub-step
     */
    public int getUiSubstepIndex(){
    	// The package setter writes this value, and readFromXml restores it from the substepIndex
    	// attribute.
    	return m_substepIndex;
    }
    
    public void moveStepDown(int p_index)
        {
        // Swaps the entry with the next one; the last index or an out-of-range index changes
        // nothing. Example: [A, B, C] with index 0 becomes [B, A, C].
        if (p_index >= 0 && p_index < getNumberOfParticipants() - 1)
            {
            SubstepData l_data = getData(p_index+1);
            m_substeps.set(p_index+1, getData(p_index));
            m_substeps.set(p_index, l_data);
            }
        }

    public void moveStepUp(int p_index)
        {
        // Index 0 and negative indexes change nothing, while an index at or past the count reaches
        // getData and throws IndexOutOfBoundsException. Example: [A, B, C] with index 2 becomes
        // [A, C, B].
        if (p_index > 0)
            {
            SubstepData l_data = getData(p_index-1);
            m_substeps.set(p_index-1, getData(p_index));
            m_substeps.set(p_index, l_data);
            }
        }

    public void removeParticipant(int p_index)
        {
        // Out-of-range indexes are ignored, and entries after the removed one shift down by one
        // index.
        if (p_index >= 0 && p_index < getNumberOfParticipants())
            m_substeps.remove(p_index);
        }

    public boolean allowsParameterCollection(){
        return true;
    }

    public Set<String> getParticipantsWhoNeedFileReadable() {
        Set<String> l_users = new HashSet<String>();

        int l_numOfParticipants = getNumberOfParticipants();

        // Collects each participant's principal ID; repeated IDs collapse into one entry, and list
        // order is not kept.
        for (int i = 0; i < l_numOfParticipants; i++)
        	l_users.add(getParticipant(i).getPrincipalID());

        return l_users;
    }

    
	public String getDefaultRuntimeParameterInstructions() {
		return "XM_LABEL_WF_DEFAULT_APPR_RT_PAR_INSTRS";
	}

    /**
     * Replaces the empty instructions default from the field initializer with a label key.
     */
    protected void initialize() {
        m_instructions = "XM_LABEL_WF_DEFAULT_APPROVAL_INSTR";
    }

    /* 
     * Package methods
     */

    void setSubstepIndex(int p_index){
        // Called from within the package to set the value that saveToXml writes when not
        // persisting.
        m_substepIndex = p_index;
    }

    int getSubstepIndex(){
        return m_substepIndex;
    }

    /* 
     * Private methods
     */

    private SubstepData getData(int p_index)
        {
        // m_substeps is a raw LinkedList holding only SubstepData, so every read casts, and each
        // get walks the list to the index.
        return (SubstepData)m_substeps.get(p_index);
        }

    private boolean isEffectivelyParallel()
        {
        // One participant with the parallel flag set counts as sequential, so addWorkflowLogic
        // never builds a fork with a single branch.
        return m_parallel && getNumberOfParticipants() > 1;
        }

    /* 
     * Private members
     */

    private LinkedList m_substeps = new LinkedList();
    private boolean m_parallel;
    private String m_instructions = "";
    private int m_substepIndex = 0; //useful for parameter collection step
    }
