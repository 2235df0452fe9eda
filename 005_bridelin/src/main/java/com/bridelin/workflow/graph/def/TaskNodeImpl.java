/*
 * Holds a task node's action class name, action argument, actor variable and a set of named
 * timers, and converts them to and from XML. The XML constructor reads the attributes, then walks
 * an optional <timers> child. It builds each absolute, relative or yearly timer through the
 * matching add method and then lets the timer read its transition and execution user. The three
 * add methods share the same name-uniqueness check against m_timers, which is keyed by timer name.
 * saveToXmlString writes the attributes and timers back in the form the constructor reads, and
 * setReadOnly passes the read-only state on to each timer.
 */
package com.bridelin.workflow.graph.def;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.graph.def.AbsoluteTimerDefinition;
import com.bridelin.workflow.api.graph.def.ProcessDefinition;
import com.bridelin.workflow.api.graph.def.RelativeTimerDefinition;
import com.bridelin.workflow.api.graph.def.TaskNode;
import com.bridelin.workflow.api.graph.def.TimerDefinition;
import com.bridelin.workflow.api.graph.exe.WorkflowUtils;
import com.bridelin.workflow.graph.util.XmlParsingTreeImpl;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Represents manual human activities in a Process Definition.
 * <p/>
 * A TaskNode is also the node where timers (absolute, relative and yearly)
 * can be defined.
 */
public class TaskNodeImpl extends NodeImpl implements TaskNode {
    public TaskNodeImpl(String p_name, ProcessDefinition p_definition) throws WorkflowException {
        super(p_name, p_definition);
    }

    /**
     * The tree must sit on the node element; on normal return the cursor is back on that element
     * whether there were zero timers, an empty <timers>, or several timers.
     */
    public TaskNodeImpl(XmlParsingTreeImpl p_xmlTree, ProcessDefinition p_def) throws WorkflowException {
        super(p_xmlTree, p_def);
        String l_taskAction = WorkflowUtils.unescapeXml(p_xmlTree.getAttribute("action"));
        String l_taskActionArgument = WorkflowUtils.unescapeXml(p_xmlTree.getAttribute("action_argument"));
        // Either attribute being non-empty calls setTaskAction, so an argument given with an empty
        // action makes setTaskAction throw.
        if (!"".equals(l_taskAction) || !"".equals(l_taskActionArgument)) {
            setTaskAction(l_taskAction, l_taskActionArgument);
        }
        String l_actorVariable = WorkflowUtils.unescapeXml(p_xmlTree.getAttribute("actor_variable"));
        // An empty actor_variable is left as null, because setActorVariable rejects an empty
        // string.
        if (!"".equals(l_actorVariable)) {
            setActorVariable(l_actorVariable);
        }
        //////////////////////////// import timers ///////////////////////////
        boolean l_hasTimers = p_xmlTree.moveToFirstChild("timers");
        // The short-circuit means the search for <timer> happens only once <timers> was found; the
        // cursor then sits on <timers>, so one moveToParent reaches the node again.
        if (l_hasTimers && !p_xmlTree.moveToFirstChild("timer")) {
            p_xmlTree.moveToParent(); // from a <timers> without <timer> to node again
        } else if (l_hasTimers) {
            do // iterate on timers
            {
                String l_type = p_xmlTree.getAttribute("type");
                if (l_type.equals("")) {
                    throw new WorkflowException("Attribute 'type' is not present or is empty string for <timer>");
                }
                // A type other than the three known values matches no branch, and the loop moves
                // on without creating a timer.
                if (l_type.equals("ABSOLUTE_TIMER")) {
                    String l_dueDateStr = p_xmlTree.getAttribute("due_date");
                    try {
                        // The pattern matches the form Date.toString() produces, e.g. "Mon Jan 05
                        // 14:30:00 UTC 2015", with US English day and month names.
                        DateFormat l_dft = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);
                        Date l_dueDate = l_dft.parse(l_dueDateStr);
                        // The timer is stored before readFromXml fills in its transition and
                        // exec_user; a duplicate name throws before anything is stored.
                        TimerDefinition l_timerDef = addAbsoluteTimer(p_xmlTree.getAttribute("name"), l_dueDate);
                        ((TimerDefinitionImpl) l_timerDef).readFromXml(p_xmlTree);
                    } catch (ParseException e) {
                        // A missing due_date reads as empty and fails to parse, so it also lands
                        // here; the message names the node, not the timer.
                        throw new WorkflowException("Inapropriate format of dueDate or dueDate was not set in XML definition of timer '" + getName() + "' : " + e.getMessage());
                    }
                } else if (l_type.equals("RELATIVE_TIMER")) {
                    String l_intervalStr = p_xmlTree.getAttribute("interval");
                    try {
                        // Integer.valueOf limits the value to int range although it is stored as a
                        // long: "3600" gives 3600L, while "3000000000" throws and becomes the
                        // WorkflowException below.
                        long l_interval = Integer.valueOf(l_intervalStr).longValue();
                        TimerDefinition l_timerDef = addRelativeTimer(p_xmlTree.getAttribute("name"), l_interval);
                        ((TimerDefinitionImpl) l_timerDef).readFromXml(p_xmlTree);
                    } catch (NumberFormatException e) {
                        throw new WorkflowException("Interval for timer " + getName() + " is not properly set in XML defintion file " +
                                "or has wrong format");
                    }
                } else if (l_type.equals("YEARLY_TIMER")) {
                    String l_monthStr = p_xmlTree.getAttribute("month");
                    String l_dayStr = p_xmlTree.getAttribute("day");
                    try {
                        // A non-numeric day or month skips this timer because the catch is empty,
                        // e.g. month="Jan" leaves no yearly timer and no error.
                        int l_day = Integer.valueOf(l_dayStr).intValue();
                        int l_month = Integer.valueOf(l_monthStr).intValue();
                        TimerDefinition l_timerDef = addYearlyTimer(p_xmlTree.getAttribute("name"), l_month, l_day);
                        ((TimerDefinitionImpl) l_timerDef).readFromXml(p_xmlTree);
                    } catch (NumberFormatException e) {
                        // silently ignore all wrong values of month and day of
                        // yearly definition
                    }
                }
            } while (p_xmlTree.moveToNextSibling("timer"));
            p_xmlTree.moveToParent(); // from the last timer back to <timers>
            p_xmlTree.moveToParent(); // from <timers> to node again
        }
    } // constructor

    // implements TaskNode
    public RelativeTimerDefinition addRelativeTimer(String p_timerName, long p_seconds) throws WorkflowException {
        // The duplicate check is needed because HashMap.put would otherwise silently replace a
        // stored timer that has the same name.
        TimerDefinition[] l_timers = getTimers();
        for (int i = 0; i < l_timers.length; i++) {
            if (l_timers[i].getName().equals(p_timerName)) {
                throw new WorkflowException("Name of timer (" + p_timerName + ") is not unique");
            }
        }
        RelativeTimerDefinitionImpl l_relativeTimer = new RelativeTimerDefinitionImpl(p_timerName);
        l_relativeTimer.setInterval(p_seconds);
        m_timers.put(p_timerName, l_relativeTimer);
        return l_relativeTimer;
    }

    // implements TaskNode
    public AbsoluteTimerDefinition addAbsoluteTimer(String p_timerName, Date p_dueDate) throws WorkflowException {
        TimerDefinition[] l_timers = getTimers();
        for (int i = 0; i < l_timers.length; i++) {
            if (l_timers[i].getName().equals(p_timerName)) {
                throw new WorkflowException("Name of timer (" + p_timerName + ") is not unique");
            }
        }
        AbsoluteTimerDefinitionImpl l_absoluteTimer = new AbsoluteTimerDefinitionImpl(p_timerName, p_dueDate);
        m_timers.put(p_timerName, l_absoluteTimer);
        return l_absoluteTimer;
    }

    public YearlyTimerDefinition addYearlyTimer(String p_timerName, int p_month, int p_day) throws WorkflowException {
        TimerDefinition[] l_timers = getTimers();
        for (int i = 0; i < l_timers.length; i++) {
            if (l_timers[i].getName().equals(p_timerName)) {
                throw new WorkflowException("Name of timer (" + p_timerName + ") is not unique");
            }
        }
        // The constructor receives the day before the month, the reverse of this method's
        // parameter order.
        YearlyTimerDefinitionImpl l_yearlyTimer = new YearlyTimerDefinitionImpl(p_timerName, p_day, p_month);
        m_timers.put(p_timerName, l_yearlyTimer);
        return l_yearlyTimer;
    }

    // implements TaskNode
    public String getActorVariable() {
        return m_actor;
    }

    // implements TaskNode
    public TimerDefinition getTimer(String p_name) {
        // Returns null for a name with no timer.
        return m_timers.get(p_name);
    }

    // implements TaskNode
    public TimerDefinition[] getTimers() {
        Collection<TimerDefinition> l_timersColl = m_timers.values();
        TimerDefinition[] l_timers = l_timersColl.toArray(new TimerDefinition[l_timersColl.size()]);
        // Sorting requires the stored timers to be mutually Comparable; their compareTo sets the
        // order in which saveToXmlString writes them.
        Arrays.sort(l_timers);
        return l_timers;
    }

    // implements TaskNode
    public void removeTimer(TimerDefinition p_timer) {
        // Removal is by name only, so any timer object carrying the same name removes the stored
        // one.
        m_timers.remove(p_timer.getName());
    }

    // implements TaskNode
    public void setActorVariable(String p_variableName) throws WorkflowException {
        // Null is accepted and clears the actor variable; only the empty string is rejected.
        if ("".equals(p_variableName)) {
            throw new WorkflowException("Actor variable can't have empty value in node " + getName() + ". Instead of empty value use "
                    + "null.");
        }
        m_actor = p_variableName;
    }

    // implements TaskNode
    public void setTaskAction(String p_className, String p_argument) throws WorkflowException {
        // Only the class name is checked; the argument is stored as given, including an empty
        // string or null.
        if ("".equals(p_className)) {
            throw new WorkflowException("Action can't have empty value in node " + getName() + ". Instead of empty value use "
                    + "null.");
        }
        m_taskAction = p_className;
        m_taskActionArgument = p_argument;
    }

    public String saveToXmlString() {
        StringBuffer l_xml = new StringBuffer();
        // With false, the parent leaves the node tag open so the attributes below can follow; this
        // method writes the closing ">" and the </node> end tag.
        l_xml.append(super.saveToXmlString("TASK_N", false));
        String l_taskAction = getTaskAction();
        String l_taskActionArgument = getTaskActionArgument();
        String l_actorVariable = getActorVariable();
        // Null fields are left out; when read back they come in as empty attributes, which the
        // constructor leaves as null.
        if (l_taskAction != null) {
            l_xml.append(XmlParsingTreeImpl.constructAttribute("action", WorkflowUtils.escapeXml(l_taskAction)));
        }
        if (l_taskActionArgument != null) {
            l_xml.append(XmlParsingTreeImpl.constructAttribute("action_argument", WorkflowUtils.escapeXml(l_taskActionArgument)));
        }
        if (l_actorVariable != null) {
            l_xml.append(XmlParsingTreeImpl.constructAttribute("actor_variable", WorkflowUtils.escapeXml(l_actorVariable)));
        }
        l_xml.append(">\n");
        // export timers
        TimerDefinition[] l_timers = getTimers();
        // getTimers never returns null; with no timers the <timers> element is omitted, and the
        // constructor treats that case as having no timers.
        if ((l_timers != null) && (l_timers.length > 0)) {
            l_xml.append("      ");
            l_xml.append("<");
            l_xml.append("timers");
            l_xml.append(">\n");
            for (int i = 0; i < l_timers.length; i++) {
                // A timer that is none of these three classes is not written.
                if (l_timers[i] instanceof YearlyTimerDefinitionImpl) {
                    l_xml.append(((YearlyTimerDefinitionImpl) l_timers[i]).saveToXmlString());
                } else if (l_timers[i] instanceof AbsoluteTimerDefinitionImpl) {
                    l_xml.append(((AbsoluteTimerDefinitionImpl) l_timers[i]).saveToXmlString());
                } else if (l_timers[i] instanceof RelativeTimerDefinitionImpl) {
                    l_xml.append(((RelativeTimerDefinitionImpl) l_timers[i]).saveToXmlString());
                }
            }
            l_xml.append("      ");
            l_xml.append("</");
            l_xml.append("timers");
            l_xml.append(">\n");
        }
        l_xml.append("    ");
        l_xml.append("</");
        l_xml.append("node");
        l_xml.append(">\n");
        return l_xml.toString();
    }

    // implements TaskNode
    public String getTaskAction() {
        return m_taskAction;
    }

    // implements TaskNode
    public String getTaskActionArgument() {
        return m_taskActionArgument;
    }

    // implements TaskNode
    public void setTaskActionArgument(String p_argument) throws WorkflowException {
        if ("".equals(p_argument)) {
            throw new WorkflowException("Argument of action can't have empty value in node " + getName() + ". Instead of empty value " +
                    "use " + "null.");
        }
        m_taskActionArgument = p_argument;
    }

    // overrides NodeImpl
    public void setReadOnly(String p_exceptionMessage) {
        super.setReadOnly(p_exceptionMessage);
        // Each entry in m_timers comes from one of the add methods and is cast so that its
        // read-only state matches the node.
        for (String l_key : m_timers.keySet()) {
            ((TimerDefinitionImpl) m_timers.get(l_key)).setReadOnly(p_exceptionMessage);
        }
    }

    /**
     * Null means unset; saveToXmlString omits the matching attribute.
     */
    private String m_taskAction = null;
    private String m_taskActionArgument = null;
    private String m_actor = null;
    // store for all timers
    private HashMap<String, TimerDefinition> m_timers = new HashMap<String, TimerDefinition>();

    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/graph/def/TaskNodeImpl.java#15 $");
    }
} // class TaskNodeImpl
