/*
 * Shared base for timer definitions kept by a task node: it stores the transition name and
 * execution user, turning empty strings into null in both the setters and readFromXml. Subclasses
 * call saveToXmlString(type) to get an unclosed <timer ...> start tag, then append their own
 * attributes and close it. readFromXml fills only these two fields, after a subclass instance has
 * been created with its name.
 */
package com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.graph.def;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.graph.exe.WorkflowUtils;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.api.graph.def.TimerDefinition;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.api.graph.def.XmlParsingTree;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.graph.util.XmlParsingTreeImpl;

/**
 * Common part of a timer description: the transition to take and the user to execute as.
 * Concrete kinds are the absolute, relative and yearly timer definitions.
 */
public abstract class TimerDefinitionImpl
         extends GraphElementImpl
         implements TimerDefinition
{
  public TimerDefinitionImpl(String p_name)
                      throws WorkflowException
  {
    super(p_name);
  }

  public String getTransitionName()
  {
    return m_transition;
  }

  /**
   * Empty and null both clear the transition, so this setter never stores an empty string.
   */
  public void setTansitionName(String p_transitionName)
  {
    if (p_transitionName == null || p_transitionName.equals( "" ) )
      m_transition = null;
    else
      m_transition = p_transitionName;
  }

  public String getExecutionUser()
  {
    return m_executionUser;
  }

  public void setExecutionUser(String p_principalID)
  {
    if ( p_principalID == null || "".equals( p_principalID ) )
      m_executionUser = null;
    else
      m_executionUser = p_principalID;
  }

  /**
   * Returns an open start tag indented eight spaces to sit inside a <timers> element; the caller
   * must append further attributes and '/>'.
   */
  public String saveToXmlString (String p_type)
  {
    StringBuffer l_xml = new StringBuffer();
    l_xml.append( "        " );
    l_xml.append( "<" ); l_xml.append( "timer" );
    l_xml.append( XmlParsingTreeImpl.constructAttribute( "name", WorkflowUtils.escapeXml(getName()) ) );
    l_xml.append( XmlParsingTreeImpl.constructAttribute( "type", WorkflowUtils.escapeXml(p_type) ) );
    l_xml.append( XmlParsingTreeImpl.constructAttribute( "transition", WorkflowUtils.escapeXml(m_transition) ) );
    l_xml.append( XmlParsingTreeImpl.constructAttribute( "exec_user", WorkflowUtils.escapeXml(m_executionUser) ) );
    return l_xml.toString();
  }

  public void readFromXml(XmlParsingTree p_tree)
             throws WorkflowException
  {
    // The cursor must sit on a <timer> element; name and type are not read here.
    if ( !p_tree.getElementName().equals( "timer" ) )
      throw new WorkflowException( "Error parsing timer, <timer> expected, <" +
          p_tree.getElementName() + "> encountered." );
    m_transition = p_tree.getAttribute( "transition" );
    // Empty attribute values become null, matching the setters.
    if( m_transition.equals( "" ) )
      m_transition = null;
    m_executionUser = p_tree.getAttribute( "exec_user" );
    if( m_executionUser.equals( "" ) )
      m_executionUser = null;
  }

  private String m_transition = null;
  private String m_executionUser = null;

    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/upgrade/migrate60to70/copy/com/bridelin/workflow/graph/def/TimerDefinitionImpl.java#3 $");
    }    
}
