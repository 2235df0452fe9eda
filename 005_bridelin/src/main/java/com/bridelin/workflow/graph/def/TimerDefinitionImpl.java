package com.bridelin.workflow.graph.def;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.graph.def.TimerDefinition;
import com.bridelin.workflow.api.graph.def.XmlParsingTree;
import com.bridelin.workflow.api.graph.exe.WorkflowUtils;
import com.bridelin.workflow.graph.util.XmlParsingTreeImpl;

/**
 * Timer is defined on the task node.
 */
public abstract class TimerDefinitionImpl extends GraphElementImpl implements TimerDefinition {
    public TimerDefinitionImpl(String p_name) throws WorkflowException {
        super(p_name);
    }

    // implements TimerDefinition
    public String getTransitionName() {
        return m_transition;
    }

    // implements TimerDefinition
    public void setTansitionName(String p_transitionName) {
        // An empty name is stored as null, so "no transition" has a single form.
        if ((p_transitionName == null) || p_transitionName.equals("")) {
            m_transition = null;
        } else {
            m_transition = p_transitionName;
        }
    }

    // implements TimerDefinition
    public String getExecutionUser() {
        return m_executionUser;
    }

    // implements TimerDefinition
    public void setExecutionUser(String p_principalID) {
        if ((p_principalID == null) || "".equals(p_principalID)) {
            m_executionUser = null;
        } else {
            m_executionUser = p_principalID;
        }
    }

    /**
     * Leaves the <timer tag open. Subclasses append their own attributes and close it.
     */
    public String saveToXmlString(String p_type) {
        StringBuffer l_xml = new StringBuffer();
        l_xml.append("        ");
        l_xml.append("<");
        l_xml.append("timer");
        l_xml.append(XmlParsingTreeImpl.constructAttribute("name", WorkflowUtils.escapeXml(getName())));
        l_xml.append(XmlParsingTreeImpl.constructAttribute("type", WorkflowUtils.escapeXml(p_type)));
        l_xml.append(XmlParsingTreeImpl.constructAttribute("transition", WorkflowUtils.escapeXml(m_transition)));
        l_xml.append(XmlParsingTreeImpl.constructAttribute("exec_user", WorkflowUtils.escapeXml(m_executionUser)));
        return l_xml.toString();
    }

    /**
     * Reads the transition and execution user of this timer from the <timer> element.
     *
     * @param p_tree should be positioned at the <timer> element
     * @throws WorkflowException if the current element is not <timer>
     */
    // called from TaskNodeImpl when reading definition from XML
    public void readFromXml(XmlParsingTree p_tree) throws WorkflowException {
        // The tree must already be positioned on a <timer> element.
        if (!p_tree.getElementName().equals("timer")) {
            throw new WorkflowException("Error parsing timer, <timer> expected, <" + p_tree.getElementName() + "> encountered.");
        }
        // An absent or empty attribute becomes null, matching the setters.
        m_transition = p_tree.getAttribute("transition");
        if (m_transition.equals("")) {
            m_transition = null;
        }
        m_executionUser = p_tree.getAttribute("exec_user");
        if (m_executionUser.equals("")) {
            m_executionUser = null;
        }
    }

    private String m_transition = null; // transition taken when this timer expires
    private String m_executionUser = null; // user on whose behalf the timer is executed

    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/graph/def/TimerDefinitionImpl.java#8 $");
    }
}
