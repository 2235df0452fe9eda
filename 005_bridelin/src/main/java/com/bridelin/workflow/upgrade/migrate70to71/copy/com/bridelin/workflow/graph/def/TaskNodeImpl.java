/*
 * A task node in a workflow process definition: it reads its action, action argument, actor
 * variable and timers from an XML parsing tree, keeps the timers in a map keyed by timer name, and
 * writes the same data back as XML. The XML constructor lets the superclass read the common node
 * data. It then creates each timer through the add methods, which reject a name already in use,
 * and hands the tree to the new timer's readFromXml for its own attributes. saveToXmlString writes
 * the superclass text, the task attributes and a timers block in the order getTimers sorts them.
 * setReadOnly passes the same message to the superclass and to each stored timer.
 */
package com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.graph.def;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.graph.exe.WorkflowUtils;
import com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.api.graph.def.AbsoluteTimerDefinition;
import com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.api.graph.def.ProcessDefinition;
import com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.api.graph.def.RelativeTimerDefinition;
import com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.api.graph.def.TaskNode;
import com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.api.graph.def.TimerDefinition;
import com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.graph.util.XmlParsingTreeImpl;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Default implementation of TaskNode interface of Workflow Engine.
 */
public class TaskNodeImpl extends NodeImpl implements TaskNode{

    static { ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/upgrade/migrate70to71/copy/com/bridelin/workflow/graph/def/TaskNodeImpl.java#3 $"); }


    public TaskNodeImpl (String p_name, ProcessDefinition p_definition) throws WorkflowException
    {
        super (p_name, p_definition);
    }

    public TaskNodeImpl (XmlParsingTreeImpl p_xmlTree, ProcessDefinition p_def) throws  WorkflowException
    {
        super (p_xmlTree, p_def);
        // Reads task action
        String l_taskAction = WorkflowUtils.unescapeXml(p_xmlTree.getAttribute ("action"));
        String l_taskActionArgument = WorkflowUtils.unescapeXml(p_xmlTree.getAttribute ("action_argument"));
        // setTaskAction is skipped only when both attributes are empty. With action "" and
        // action_argument "x", setTaskAction is still called and throws because the class name is
        // empty. With action "A" and an empty argument, the argument is stored as "", because
        // setTaskAction does not check it.
        if (!("".equals(l_taskAction) && "".equals(l_taskActionArgument)))
            setTaskAction (l_taskAction , l_taskActionArgument);

        // Reads actor variable
        String l_actorVariable = WorkflowUtils.unescapeXml(p_xmlTree.getAttribute ("actor_variable"));
        // An empty attribute leaves m_actor null, because setActorVariable would reject "".
        if (! "".equals(l_actorVariable))
            setActorVariable (l_actorVariable);

        // The cursor steps down two levels, into <timers> and then the first <timer>; the two
        // moveToParent calls at the end climb back out. If <timers> has no <timer> child, the
        // cursor is moved back out of <timers> at once.
        if (p_xmlTree.moveToFirstChild ("timers"))
        if (!p_xmlTree.moveToFirstChild("timer"))
            p_xmlTree.moveToParent();
        else
        {
            //parsing of XML definition of timer
            do
            {
                // An empty type aborts the whole construction. A non-empty type other than the
                // three handled below adds no timer and is passed over silently.
                String l_type = p_xmlTree.getAttribute ("type");

                if (l_type.equals(""))
                    throw new WorkflowException ("Attribute 'type' is not present "
                                                 + "or is empty string for <timer>");

                // absolute timer
                if (l_type.equals("ABSOLUTE_TIMER")) {
                   String l_dueDateStr = p_xmlTree.getAttribute("due_date");

                   try{
                       // The pattern is the form produced by Date.toString. Locale.US fixes the
                       // day and month names, so parsing does not depend on the default locale.
                       DateFormat l_dft = new SimpleDateFormat ("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);
                       // An empty or malformed due_date throws ParseException, which is rethrown
                       // below as WorkflowException. A duplicate timer name from addAbsoluteTimer
                       // is not caught here and propagates unchanged.
                       java.util.Date l_dueDate = l_dft.parse (l_dueDateStr);
                       // readFromXml runs after the timer is stored, while the cursor is still on
                       // this <timer>. The transition and exec_user attributes therefore come from
                       // the same element.
                       TimerDefinition l_timerDef = addAbsoluteTimer (
                           p_xmlTree.getAttribute ("name"),
                           l_dueDate);

                       ((TimerDefinitionImpl)l_timerDef).readFromXml (p_xmlTree);
                   }
                   catch (ParseException e){
                       throw new WorkflowException ("Inapropriate format of dueDate or dueDate was not set "
                                                       + "in XML definition of timer '" + getName ()
                                                       + "' : " + e.getMessage());
                   }
                }

                // relative timer
                else if (l_type.equals("RELATIVE_TIMER"))
                {
                    String l_intervalStr = p_xmlTree.getAttribute ("interval");

                    try{
                        // Integer.valueOf limits the text to the int range before the value is
                        // widened to long. A value above Integer.MAX_VALUE, or an empty string,
                        // raises NumberFormatException, which becomes a WorkflowException.
                        long l_interval =  Integer.valueOf (l_intervalStr).longValue();

                        TimerDefinition l_timerDef = addRelativeTimer(
                            p_xmlTree.getAttribute ("name"),
                            l_interval);

                        ((TimerDefinitionImpl)l_timerDef).readFromXml (p_xmlTree);
                    }
                    catch (NumberFormatException e){
                       throw new WorkflowException ("Interval for timer " + getName ()
                                                    + " is not properly set in XML defintion file "
                                                    + "or has wrong format");
                    }
                }

                // yearly timer
                else if (l_type.equals("YEARLY_TIMER")) {
                    String l_monthStr = p_xmlTree.getAttribute("month");
                    String l_dayStr = p_xmlTree.getAttribute("day");

                    try {
                        // A non-numeric day or month is swallowed by the empty catch, so that
                        // timer is dropped and parsing goes on with the next sibling. No range
                        // check is made on month or day here.
                        int l_day = Integer.valueOf(l_dayStr).intValue();
                        int l_month = Integer.valueOf(l_monthStr).intValue();

                        TimerDefinition l_timerDef = addYearlyTimer(
                                p_xmlTree.getAttribute ("name"),
                                l_month,
                                l_day);

                        ((TimerDefinitionImpl)l_timerDef).readFromXml (p_xmlTree);
                    }
                    catch (NumberFormatException e){
                       // ignore
                    }
                }

            }while (p_xmlTree.moveToNextSibling ("timer"));
            p_xmlTree.moveToParent();
            p_xmlTree.moveToParent();
        }
    }

    public RelativeTimerDefinition addRelativeTimer (String p_timerName, long p_seconds) throws WorkflowException
    {
        // The duplicate check runs before anything is stored. Without it, put would silently
        // replace an existing timer of the same name, because the map is keyed by name.
        TimerDefinition[] l_timers = getTimers ();
        for (int i = 0; i < l_timers.length; i++)
        {
            if (l_timers[i].getName ().equals(p_timerName))
                throw new WorkflowException ("Name of timer (" + p_timerName + ") is not unique");
        }
        RelativeTimerDefinitionImpl l_relativeTimer = new RelativeTimerDefinitionImpl (p_timerName);
        l_relativeTimer.setInterval (p_seconds);
        m_timers.put (p_timerName, l_relativeTimer);
        return l_relativeTimer;
    }

    public AbsoluteTimerDefinition addAbsoluteTimer (String p_timerName, Date p_dueDate) throws WorkflowException
    {
        TimerDefinition[] l_timers = getTimers ();
        for (int i = 0; i < l_timers.length; i++)
        {
            if (l_timers[i].getName ().equals(p_timerName))
                throw new WorkflowException ("Name of timer (" + p_timerName + ") is not unique");
        }
        AbsoluteTimerDefinitionImpl l_absoluteTimer = new AbsoluteTimerDefinitionImpl (p_timerName, p_dueDate);
        m_timers.put (p_timerName, l_absoluteTimer);
        return l_absoluteTimer;
    }

    public YearlyTimerDefinition addYearlyTimer(String p_timerName, int p_month, int p_day) throws WorkflowException{
        TimerDefinition[] l_timers = getTimers ();
        for (int i = 0; i < l_timers.length; i++)
        {
            if (l_timers[i].getName ().equals(p_timerName))
                throw new WorkflowException ("Name of timer (" + p_timerName + ") is not unique");
        }
        // The constructor takes day before month, the reverse of this method's parameter order.
        YearlyTimerDefinitionImpl l_yearlyTimer = new YearlyTimerDefinitionImpl(p_timerName, p_day, p_month);
        m_timers.put(p_timerName, l_yearlyTimer);
        return l_yearlyTimer;
    }

    public String getActorVariable () {
        return m_actor;
    }

    public TimerDefinition getTimer (String p_name)
    {
        return m_timers.get (p_name);
    }

    public TimerDefinition[] getTimers ()
    {
        // The array is a snapshot, so changes to it do not alter m_timers.
        Collection<TimerDefinition> l_timersColl = m_timers.values ();
        TimerDefinition[] l_timers = l_timersColl.toArray (new TimerDefinition[l_timersColl.size()]);
        // Arrays.sort on an Object array uses natural ordering, so every stored timer must be
        // Comparable or a ClassCastException follows. This order also decides the order of timers
        // in the saved XML.
        Arrays.sort (l_timers);
        return l_timers;
    }

    public void removeTimer (TimerDefinition p_timer)
    {
        // Removal goes by name, so any stored timer with that name is removed, even if it is a
        // different object from p_timer.
        m_timers.remove (p_timer.getName ());
    }

    public void setActorVariable (String p_variableName) throws WorkflowException
    {
        // null is accepted and clears the actor variable. Only the empty string is rejected, so
        // "no value" keeps a single representation.
        if ("".equals(p_variableName))
            throw new WorkflowException("Actor variable can't have empty value in node " + getName () + ". Instead of empty value use " + "null.");
        m_actor = p_variableName;
    }

    public void setTaskAction (String p_className, String p_argument) throws WorkflowException
    {
        if ("".equals(p_className))
            throw new WorkflowException("Action can't have empty value in node " + getName () + ". Instead of empty value use " + "null.");
        m_taskAction = p_className;
        m_taskActionArgument = p_argument;
    }

    /**
     * Constructs XML string representing this task node, including its timers
     */
    public String saveToXmlString ()
    {
        StringBuffer l_xml = new StringBuffer();
        // The task attributes are appended straight after this text, and the start tag is closed
        // with ">" further down. The superclass text must therefore end inside an open start tag.
        l_xml.append (super.saveToXmlString ("TASK_N",false));
        // add parameters of task action and actor variable
        String l_taskAction = getTaskAction ();
        String l_taskActionArgument = getTaskActionArgument ();
        String l_actorVariable = getActorVariable ();

        //construct attributes for task element
        if (l_taskAction != null)
            l_xml.append (XmlParsingTreeImpl.constructAttribute ("action", WorkflowUtils.escapeXml(l_taskAction)));
        // A null field is left out entirely. On reading, an absent attribute goes through the same
        // empty checks as in the constructor, so a null value stays null after a save and reload.
        if (l_taskActionArgument != null)
            l_xml.append (XmlParsingTreeImpl.constructAttribute ("action_argument", WorkflowUtils.escapeXml(l_taskActionArgument)));
        if (l_actorVariable != null)
            l_xml.append (XmlParsingTreeImpl.constructAttribute ("actor_variable", WorkflowUtils.escapeXml(l_actorVariable)));
        l_xml.append (">\n");

        //construct timer elements
        TimerDefinition[] l_timers = getTimers ();
        // getTimers never returns null here, so only the length matters. With no timers the
        // <timers> element is not written, which the constructor accepts because the block is
        // optional.
        if (l_timers!= null && l_timers.length > 0)
        {
            l_xml.append ("      ").append ("<").append ("timers").append (">\n");
            for (int i = 0; i < l_timers.length; i++)
            {
              // Yearly timers are tested first. A timer of any class other than these three is not
              // written at all.
              if (l_timers[i] instanceof YearlyTimerDefinitionImpl)
                l_xml.append (((YearlyTimerDefinitionImpl) l_timers[i]).saveToXmlString ());
              else if (l_timers[i] instanceof AbsoluteTimerDefinitionImpl)
                l_xml.append (((AbsoluteTimerDefinitionImpl)l_timers[i]).saveToXmlString ());
              else if (l_timers[i] instanceof RelativeTimerDefinitionImpl)
                l_xml.append (((RelativeTimerDefinitionImpl)l_timers[i]).saveToXmlString ());
            }

            l_xml.append ("      ").append ("</").append ("timers").append (">\n");
        }

        //finish writing of node
        l_xml.append ("    ").append ("</").append ("node").append (">\n");
        return l_xml.toString();
    }


    public String getTaskAction ()
    {
        return m_taskAction;
    }

    public String getTaskActionArgument ()
    {
        return m_taskActionArgument;
    }

    public void setTaskActionArgument (String p_argument)  throws WorkflowException
    {
        // Only "" is rejected. null clears the argument, which matches how saveToXmlString omits
        // null attributes.
        if ("".equals(p_argument))
            throw new WorkflowException("Argument of action can't have empty value in node " + getName () + ". Instead of empty value use " + "null.");
        m_taskActionArgument = p_argument;
    }

    /**
     * Sets the object to readOnly state. Atrtempts to change properties of this object will raise exception
     * with message equal to p_exceptionMessage
     * @param p_exceptionMessage message to be included in the exception that will be thrown when attepmts are made to change
     * properties of this object
     */
    public void setReadOnly(String p_exceptionMessage)
    {
        // The node itself is locked first, then each timer, so the timers carry the same exception
        // message as the node.
        super.setReadOnly(p_exceptionMessage);

        // here, sets timers to read-only state
        for (String l_key : m_timers.keySet()) {
            TimerDefinitionImpl l_timer = (TimerDefinitionImpl) m_timers.get(l_key);
            l_timer.setReadOnly(p_exceptionMessage);
        }
    }



    private String m_taskAction                 = null;
    private String m_taskActionArgument         = null;
    private String m_actor                      = null;
    /**
     * Keyed by timer name. Within this class the three add methods are the only writers, and each
     * one keeps the keys unique.
     */
    private HashMap<String, TimerDefinition> m_timers   = new HashMap<String, TimerDefinition>();
}
