package com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.graph.def;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.graph.exe.WorkflowUtils;
import com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.api.graph.def.TimerDefinition;
import com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.api.graph.def.XmlParsingTree;
import com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.graph.util.XmlParsingTreeImpl;

/**
 * Shared name, transition and execution-user data for all timer kinds; subclasses supply the type
 * string and their own fields.
 */
public abstract class TimerDefinitionImpl extends GraphElementImpl implements TimerDefinition {

    static { ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/upgrade/migrate70to71/copy/com/bridelin/workflow/graph/def/TimerDefinitionImpl.java#2 $"); }


    /**
     * A default constructor for subclasses that can use the parsing from an XML file (defined below)
     * to initialize the timer definition
     * @param p_name the name of the timer
     */
    public TimerDefinitionImpl(String p_name)throws WorkflowException {
        super(p_name);
    }

    /**
     * Returns the name of the transition taken when the timer expires
     * @return the name of the transition taken when the timer expires
     */
    public String getTransitionName()
    {
        return m_transition;
    }

    /**
     * Sets the name of the transition taken when the timer expires
     * @param p_transitionName the name of the transition taken when the timer expires
     */
    public void setTansitionName( String p_transitionName)
    {
        // Null and the empty string both store null, so "no transition" has only one form.
        if( p_transitionName != null && ! p_transitionName.equals(""))
            m_transition = p_transitionName;
        else
            m_transition = null;
    }

    /**
     * Gets the user who is impersonated when the timer expires
     * @return the user who is impersonated when the timer expires
     */
    public String getExecutionUser()
    {
        return m_executionUser;
    }

    /**
     * Sets the user who is impersonated when the timer expires
     * @param p_principalID the user who is impersonated when the timer expires
     */
    public void setExecutionUser(String p_principalID)
    {
        // As with the transition, an empty id is stored as null.
        if ((p_principalID != null) && (!"".equals(p_principalID)))
        {
            m_executionUser = p_principalID;
        }
        else
        {
            m_executionUser = null;
        }
    }

    /**
     * Constructs XML string representing this timer
     * @param p_type type of the timer
     */
    public String saveToXmlString (String p_type)
    {
        StringBuffer l_xml = new StringBuffer();
        l_xml.append ("        ").append ("<").append ("timer");
        l_xml.append (XmlParsingTreeImpl.constructAttribute ("name", WorkflowUtils.escapeXml(getName ())));
        l_xml.append (XmlParsingTreeImpl.constructAttribute ("type", WorkflowUtils.escapeXml(p_type)));
        // Null fields are passed to escapeXml and constructAttribute as they stand; how they are
        // written depends on those helpers.
        l_xml.append (XmlParsingTreeImpl.constructAttribute ("transition", WorkflowUtils.escapeXml(m_transition)));
        l_xml.append (XmlParsingTreeImpl.constructAttribute ("exec_user", WorkflowUtils.escapeXml(m_executionUser)));
        return l_xml.toString();
    }

     /**
     * Method reading data from XML definition in XML tree and loading them into this element
     * @param p_tree XML tree with cursor at the timer tag
     * @throws WorkflowException when encounters inappriopirate data
     */
    public void readFromXml (XmlParsingTree p_tree) throws WorkflowException {
        // The cursor must already be on a <timer> element; this method reads attributes only and
        // does not move the cursor.
        if (!p_tree.getElementName ().equals("timer"))
            throw new WorkflowException("Error parsing timer, " + "<" + "timer" +
                                                                ">" + " expected, " + "<" +
                                                                p_tree.getElementName ()+ ">" + " encountered.");

        m_transition = p_tree.getAttribute ("transition");
        // getAttribute is expected to return "" for a missing attribute, which is mapped back to
        // null here.
        if( m_transition.equals(""))
            m_transition = null;
        m_executionUser = p_tree.getAttribute ("exec_user");
        if( m_executionUser.equals(""))
            m_executionUser = null;
    }

    private String m_transition = null;
    private String m_executionUser = null;

}
