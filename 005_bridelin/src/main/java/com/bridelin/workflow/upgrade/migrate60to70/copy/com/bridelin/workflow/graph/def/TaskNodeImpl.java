/*
 * Task node of a process definition: it carries an action class name with its argument, an actor
 * variable name and a set of named timers, and reads and writes them as XML. The XML constructor
 * reads the attributes and walks the <timers>/<timer> children. It passes each timer to the add
 * method matching its type attribute, then to TimerDefinitionImpl.readFromXml for the shared
 * fields. Timers live in a map keyed by name, and names must be unique. getTimers returns them
 * sorted, and saveToXmlString writes them in that order inside the node element.
 */
package com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.graph.def;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.graph.exe.WorkflowUtils;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.api.graph.def.AbsoluteTimerDefinition;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.api.graph.def.ProcessDefinition;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.api.graph.def.RelativeTimerDefinition;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.api.graph.def.TaskNode;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.api.graph.def.TimerDefinition;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.graph.util.XmlParsingTreeImpl;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * In Agreement with the interface contract for TaskNode.
 */
public class TaskNodeImpl
    extends NodeImpl
    implements TaskNode
{

  public TaskNodeImpl(String p_name, ProcessDefinition p_definition)
              throws WorkflowException
  {
    super( p_name, p_definition );
  }

  public TaskNodeImpl( XmlParsingTreeImpl p_xmlTree, ProcessDefinition p_def )
    throws WorkflowException
  {
    super( p_xmlTree, p_def );

    //get action and argument
    String l_taskAction = WorkflowUtils.unescapeXml(p_xmlTree.getAttribute( "action" ));
    String l_taskActionArgument = WorkflowUtils.unescapeXml(p_xmlTree.getAttribute( "action_argument" ));
    // An action is set if either attribute is non-empty, so an argument without an action fails
    // because setTaskAction rejects an empty class name: action "" with action_argument "x"
    // throws.
    if ( !"".equals( l_taskAction ) || !"".equals( l_taskActionArgument ) )
      setTaskAction( l_taskAction, l_taskActionArgument );

    //get actor variable
    String l_actorVariable = WorkflowUtils.unescapeXml(p_xmlTree.getAttribute( "actor_variable" ));
    // Only non-empty values are passed on, so an absent actor variable stays null instead of
    // tripping setActorVariable's empty check.
    if ( !"".equals( l_actorVariable ) )
      setActorVariable( l_actorVariable );

    // Both moves must succeed for the loop to run; the cursor then sits on the first <timer>, and
    // the do-while visits each sibling timer in document order.
    if ( p_xmlTree.moveToFirstChild( "timers" ) && p_xmlTree.moveToFirstChild( "timer" ) )
    {
      do
      {
        String l_type = p_xmlTree.getAttribute( "type" );
        // Unlike the other attributes, type is not unescaped, and any value other than the three
        // known ones is passed over without error.
        if ( l_type.equals( "" ) )
        {
          throw new WorkflowException( "Attribute 'type' is not present or is empty string for <timer>" );
        }
        else if ( l_type.equals( "ABSOLUTE_TIMER" ) )
        {
          String l_dueDateStr = p_xmlTree.getAttribute( "due_date" );
          try
          {
            // The pattern with the US locale is the layout Date.toString() produces; an empty or
            // differently formatted due_date raises ParseException, which is reported as a
            // WorkflowException.
            DateFormat l_dft = new SimpleDateFormat( "EEE MMM dd HH:mm:ss zzz yyyy", Locale.US );
            Date l_dueDate = l_dft.parse( l_dueDateStr );
            // The timer is created and registered first; readFromXml then copies transition and
            // exec_user from the same <timer> element.
            TimerDefinition l_timerDef = addAbsoluteTimer( p_xmlTree.getAttribute( "name" ), l_dueDate );
            ((TimerDefinitionImpl)l_timerDef).readFromXml( p_xmlTree );
          }
          catch (ParseException e)
          {
            throw new WorkflowException( "Inapropriate format of dueDate or dueDate was not set in XML definition of timer '"
              + getName() + "' : " + e.getMessage() );
          }
        }
        else if ( l_type.equals( "RELATIVE_TIMER" ) )
        {
          String l_intervalStr = p_xmlTree.getAttribute( "interval" );
          try
          {
            // Parsed as an int, so the seconds must lie within the int range; text such as
            // "3000000000" throws NumberFormatException just like non-numeric text.
            long l_interval = Integer.valueOf( l_intervalStr ).longValue();
            TimerDefinition l_timerDef = addRelativeTimer( p_xmlTree.getAttribute( "name" ), l_interval );
            ((TimerDefinitionImpl)l_timerDef).readFromXml( p_xmlTree );
          }
          catch (NumberFormatException e)
          {
            throw new WorkflowException( "Interval for timer " + getName() +
                " is not properly set in XML defintion file " +
                "or has wrong format" );
          }
        }
        else if ( l_type.equals( "YEARLY_TIMER" ) )
        {
          String l_monthStr = p_xmlTree.getAttribute( "month" );
          String l_dayStr = p_xmlTree.getAttribute( "day" );
          try
          {
            int l_day = Integer.valueOf( l_dayStr );
            int l_month = Integer.valueOf( l_monthStr );
            TimerDefinition l_timerDef = addYearlyTimer( p_xmlTree.getAttribute( "name" ), l_month, l_day );
            ((TimerDefinitionImpl)l_timerDef).readFromXml( p_xmlTree );
          }
          catch (NumberFormatException e)
          {
            // In a do-while, continue jumps to the loop condition, so a yearly timer with a
            // non-numeric month or day is skipped and parsing goes on with the next <timer>.
            continue;
          }
        }
      }
      while ( p_xmlTree.moveToNextSibling( "timer" ) );
      // Two steps up lead from the last <timer> through <timers> back to the node element.
      p_xmlTree.moveToParent();
      p_xmlTree.moveToParent();
    }
  }

  public RelativeTimerDefinition addRelativeTimer(String p_timerName, long p_seconds)
                               throws WorkflowException
  {
    // Uniqueness is checked by scanning names; a duplicate throws before anything is stored, so
    // the existing timer is kept.
    TimerDefinition[] l_timers = getTimers();
    for (int i = 0; i < l_timers.length; i++)
      if (l_timers[i].getName().equals( p_timerName ) )
        throw new WorkflowException( "Name of timer (" + p_timerName + ") is not unique" );

    RelativeTimerDefinitionImpl l_relativeTimer = new RelativeTimerDefinitionImpl( p_timerName );
    l_relativeTimer.setInterval( p_seconds );
    // Keyed by name, which getTimer and removeTimer rely on.
    m_timers.put( p_timerName, l_relativeTimer );
    return l_relativeTimer;
  }


  public AbsoluteTimerDefinition addAbsoluteTimer(String p_timerName, Date p_dueDate)
                               throws WorkflowException
  {
    TimerDefinition[] l_timers = getTimers();
    for (int i = 0; i < l_timers.length; i++)
      if (l_timers[i].getName().equals( p_timerName ) )
        throw new WorkflowException( "Name of timer (" + p_timerName + ") is not unique" );

    AbsoluteTimerDefinitionImpl l_absoluteTimer = new AbsoluteTimerDefinitionImpl( p_timerName, p_dueDate );
    m_timers.put( p_timerName, l_absoluteTimer );
    return l_absoluteTimer;
  }

  public YearlyTimerDefinition addYearlyTimer(String p_timerName, int p_month, int p_day)
                               throws WorkflowException
  {
    TimerDefinition[] l_timers = getTimers();
    for (int i = 0; i < l_timers.length; i++)
      if (l_timers[i].getName().equals( p_timerName ) )
        throw new WorkflowException( "Name of timer (" + p_timerName + ") is not unique" );

    // The constructor takes day before month, the reverse of this method's parameters.
    YearlyTimerDefinitionImpl l_yearlyTimer = new YearlyTimerDefinitionImpl( p_timerName, p_day, p_month );
    m_timers.put( p_timerName, l_yearlyTimer );
    return l_yearlyTimer;

  }

  public String getActorVariable()
  {
    return m_actor;
  }

  public TimerDefinition getTimer(String p_name)
  {
    return (TimerDefinition)m_timers.get( p_name );
  }

  public TimerDefinition[] getTimers()
  {
    // Starts as an empty array so a missing map yields zero timers rather than null.
    TimerDefinition[] l_timers = new TimerDefinition[0];
    if (m_timers != null)
    {
      l_timers = new TimerDefinition[m_timers.size()];
      l_timers = (TimerDefinition[]) m_timers.values().toArray( l_timers );
      // Arrays.sort uses the timers' natural ordering, so every timer must be Comparable with the
      // others; the result fixes the order of <timer> elements in saveToXmlString.
      Arrays.sort( l_timers );
    }
    return l_timers;
  }

  public void removeTimer(TimerDefinition p_timer)
  {
    // Removes whatever timer is stored under that name, whether or not it is the same object.
    m_timers.remove( p_timer.getName() );
  }

  public void setActorVariable(String p_variableName)
                        throws WorkflowException
  {
    // Null is accepted and clears the variable; only the empty string is refused.
    if ( "".equals(p_variableName) )
    {
      throw new WorkflowException( "Actor variable can't have empty value in node " + getName() +
                                                ". Instead of empty value use " + "null." );
    }
    m_actor = p_variableName;
  }

  public void setTaskAction(String p_className, String p_argument)
                     throws WorkflowException
  {
    // Only the class name is checked; the argument is stored unchanged, even an empty string,
    // which setTaskActionArgument would reject.
    if ( "".equals(p_className) )
    {
    throw new WorkflowException( "Action can't have empty value in node " + getName() +
                                                ". Instead of empty value use " + "null." );
    }
    m_taskAction = p_className;
    m_taskActionArgument = p_argument;
  }

  public String saveToXmlString()
  {
    StringBuffer l_xml = new StringBuffer();

    // Passes false and then completes the element itself: optional attributes, '>', an optional
    // <timers> block and a closing </node>.
    l_xml.append( super.saveToXmlString( "TASK_N", false ) );

    String l_taskAction = getTaskAction();
    String l_taskActionArgument = getTaskActionArgument();
    String l_actorVariable = getActorVariable();

    // A null value leaves its attribute out rather than writing an empty one.
    if (l_taskAction != null)
      l_xml.append( XmlParsingTreeImpl.constructAttribute( "action", WorkflowUtils.escapeXml(l_taskAction) ));
    if (l_taskActionArgument != null)
      l_xml.append( XmlParsingTreeImpl.constructAttribute( "action_argument",
          WorkflowUtils.escapeXml( l_taskActionArgument ) ) );
    if (l_actorVariable != null)
      l_xml.append( XmlParsingTreeImpl.constructAttribute( "actor_variable", WorkflowUtils.escapeXml(l_actorVariable) ) );
    l_xml.append( ">\n" );

    TimerDefinition[] l_timers = getTimers();
    // The <timers> wrapper is written only when at least one timer exists, matching the
    // constructor, which treats a missing wrapper as no timers.
    if (l_timers != null && l_timers.length > 0)
    {
      l_xml.append( "      " );
      l_xml.append( "<" ); l_xml.append( "timers" ); l_xml.append( ">\n" );
      for (int i = 0; i < l_timers.length; i++)
      {
        // The checks run in this order; a timer of any other class is left out of the output.
        if (l_timers[i] instanceof YearlyTimerDefinitionImpl)
          l_xml.append( ((YearlyTimerDefinitionImpl)l_timers[i]).saveToXmlString() );
        else if (l_timers[i] instanceof AbsoluteTimerDefinitionImpl)
          l_xml.append( ((AbsoluteTimerDefinitionImpl)l_timers[i]).saveToXmlString() );
        else if (l_timers[i] instanceof RelativeTimerDefinitionImpl)
          l_xml.append( ((RelativeTimerDefinitionImpl)l_timers[i]).saveToXmlString() );
      }
      l_xml.append( "      " );
      l_xml.append( "</" ); l_xml.append( "timers" ); l_xml.append( ">\n" );
    }
    l_xml.append( "    " );
    l_xml.append( "</" ); l_xml.append( "node" ); l_xml.append( ">\n" );
    return l_xml.toString();
  }

  public String getTaskAction()
  {
    return m_taskAction;
  }

  public String getTaskActionArgument()
  {
    return m_taskActionArgument;
  }

  public void setTaskActionArgument(String p_argument)
                             throws WorkflowException
  {
    // Null is allowed; only an empty string is refused.
    if ( "".equals(p_argument) )
    {
      throw new WorkflowException( "Argument of action can't have empty value in node " + getName() +
                                                    ". Instead of empty value use " + "null." );
    }
    m_taskActionArgument = p_argument;
  }

  private String m_taskAction = null;
  private String m_taskActionArgument = null;
  private String m_actor = null;
  /**
   * Maps each timer name to its definition; it is a raw HashMap, hence the casts in getTimer and
   * getTimers.
   */
  private HashMap m_timers = new HashMap();

    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/upgrade/migrate60to70/copy/com/bridelin/workflow/graph/def/TaskNodeImpl.java#3 $");
    }
}
