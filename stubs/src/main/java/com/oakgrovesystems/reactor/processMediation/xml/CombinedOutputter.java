/*
 * Stand-in for the com.oakgrovesystems process-mediation library, which no registry serves.
 * Written from the calling project's use of it; it is not the library's own code.
 */
package com.oakgrovesystems.reactor.processMediation.xml;

import com.oakgrovesystems.reactor.ReactorObjectId;
import com.oakgrovesystems.reactor.frontDesk.FrontDeskIdToLabelPathMapper;
import com.oakgrovesystems.reactor.processMediation.ACE;
import com.oakgrovesystems.reactor.processMediation.Operand;
import com.oakgrovesystems.reactor.processMediation.Policy;
import com.oakgrovesystems.reactor.processMediation.Process;
import com.oakgrovesystems.reactor.processMediation.ProcessChange;
import com.oakgrovesystems.reactor.processMediation.ProcessChangeCondition;
import com.oakgrovesystems.reactor.processMediation.ProcessCondition;
import com.oakgrovesystems.reactor.processMediation.ProcessConditionConjunction;
import com.oakgrovesystems.reactor.processMediation.ProcessConditionDisjunction;
import com.oakgrovesystems.reactor.processMediation.ProcessConditionInversion;
import com.oakgrovesystems.reactor.processMediation.ProcessHasStatusCondition;
import com.oakgrovesystems.reactor.processMediation.ProcessMediationObject;
import com.oakgrovesystems.reactor.processMediation.ProcessPrecondition;
import com.oakgrovesystems.reactor.processMediation.ProcessStateChange;
import com.oakgrovesystems.reactor.processMediation.ProcessStateEqualsCondition;
import com.oakgrovesystems.reactor.processMediation.ProcessStatusAddition;
import com.oakgrovesystems.reactor.processMediation.ProcessStatusRemoval;
import com.oakgrovesystems.reactor.processMediation.Status;
import com.oakgrovesystems.reactor.processMediation.TimerSpec;
import com.oakgrovesystems.util.ObjectDereferencingException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes reactor objects as XML elements in the "reactor_common.dtd" namespace (prefix
 * reactor_common), the form a process_command_create request reads back. References are written
 * as label paths from the mapper. An object element (process, operand, status or policy, with
 * attribute path) holds label, description, attributes and metadata (entries of key and value);
 * a process adds definition, state, parent, current_status, acl (ace elements holding a user or
 * principal), precondition, change_condition and timer; an operand adds process, index_value and
 * large_value; a status process and scope; a policy process, event_name, source_code and
 * source_code_type. Conditions are and, or, not, has_status and state_equals; changes are
 * add_status, remove_status and set_state.
 */
public class CombinedOutputter
{
    private static final String NAMESPACE = "reactor_common.dtd";
    private static final String PREFIX = "reactor_common:";
    /** ACE type of a single user; its name is written in a user element. */
    private static final int USER_ACE = 3;

    private FrontDeskIdToLabelPathMapper m_mapper = new FrontDeskIdToLabelPathMapper();
    private Document m_doc;

    public void setMapper(FrontDeskIdToLabelPathMapper p_mapper)
    {
        m_mapper = p_mapper;
    }

    /**
     * @return the object as a JDOM element, or as a W3C DOM element where JDOM is missing
     */
    @SuppressWarnings("unchecked")
    public <E> E outputElement(ProcessMediationObject p_object) throws ObjectDereferencingException
    {
        try
        {
            m_doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        }
        catch (ParserConfigurationException l_pce)
        {
            throw new IllegalStateException(l_pce);
        }
        Element l_element = write(p_object);
        try
        {
            Class<?> l_builder = Class.forName("org.jdom.input.DOMBuilder");
            Object l_jdom = l_builder.getMethod("build", Element.class).invoke(l_builder.getConstructor().newInstance(), l_element);
            // the builder leaves the element in a document of its own; callers add it to theirs
            return (E)l_jdom.getClass().getMethod("detach").invoke(l_jdom);
        }
        catch (ClassNotFoundException l_cnfe)
        {
            return (E)l_element;
        }
        catch (ReflectiveOperationException l_e)
        {
            throw new IllegalStateException(l_e);
        }
    }

    private Element write(ProcessMediationObject p_obj)
    {
        Element l_el = m_doc.createElementNS(NAMESPACE, PREFIX + (p_obj instanceof Process ? "process"
            : p_obj instanceof Operand ? "operand" : p_obj instanceof Status ? "status" : "policy"));
        l_el.setAttribute("path", path(p_obj.getId()));
        text(l_el, "label", p_obj.getLabel());
        text(l_el, "description", p_obj.getDescription());
        Element l_list = add(l_el, "attributes");
        for (Object l_key : p_obj.getAttributeKeys())
            entry(l_list, "attribute_element", (String)l_key, p_obj.getAttribute((String)l_key));
        l_list = add(l_el, "metadata");
        for (Object l_key : p_obj.getMetadataKeys())
            entry(l_list, "metadata_element", (String)l_key, p_obj.getMetadata((String)l_key));
        if (p_obj instanceof Process)
        {
            Process l_process = (Process)p_obj;
            text(l_el, "definition", l_process.isDefinition());
            text(l_el, "state", l_process.getState());
            ref(l_el, "parent", l_process.getParent());
            for (Object l_status : l_process.getCurrentStatuses())
                ref(l_el, "current_status", l_status instanceof ReactorObjectId ? (ReactorObjectId)l_status
                    : new ReactorObjectId(((ProcessMediationObject)l_status).getId()));
            Element l_acl = add(l_el, "acl");
            for (ACE l_ace : l_process.getACL())
            {
                Element l_entry = add(l_acl, "ace");
                l_entry.setAttribute("type", String.valueOf(l_ace.getType()));
                if (l_ace.getRole() != null)
                    l_entry.setAttribute("role", l_ace.getRole());
                text(l_entry, l_ace.getType() == USER_ACE ? "user" : "principal", l_ace.getName());
            }
            for (Object l_pre : l_process.getPreconditions())
                condition(add(l_el, "precondition"), ((ProcessPrecondition)l_pre).getCondition());
            for (Object l_rule : l_process.getChangeConditions())
            {
                Element l_entry = add(l_el, "change_condition");
                condition(l_entry, ((ProcessChangeCondition)l_rule).getCondition());
                change(l_entry, ((ProcessChangeCondition)l_rule).getResultingChange());
            }
            for (Object l_each : l_process.getTimers())
            {
                TimerSpec l_timer = (TimerSpec)l_each;
                Element l_entry = add(l_el, "timer");
                if (l_timer.getDescription() != null)
                    l_entry.setAttribute("description", l_timer.getDescription());
                if (l_timer.getScheduleDate() != null)
                    l_entry.setAttribute("date", String.valueOf(l_timer.getScheduleDate().getTime()));
                if (l_timer.getScheduleExpression() != null)
                    l_entry.setAttribute("expression", l_timer.getScheduleExpression());
                l_entry.setAttribute("event", l_timer.getEvent() == null ? "TimerExpired" : l_timer.getEvent().getEventName());
            }
        }
        else if (p_obj instanceof Operand)
        {
            ref(l_el, "process", ((Operand)p_obj).getProcess());
            text(l_el, "index_value", ((Operand)p_obj).getIndexValue());
            text(l_el, "large_value", ((Operand)p_obj).getLargeValue());
        }
        else if (p_obj instanceof Status)
        {
            ref(l_el, "process", ((Status)p_obj).getProcess());
            text(l_el, "scope", ((Status)p_obj).getScope());
        }
        else
        {
            Policy l_policy = (Policy)p_obj;
            ref(l_el, "process", l_policy.getProcess());
            text(l_el, "event_name", l_policy.getEventName());
            text(l_el, "source_code", l_policy.getSourceCode());
            text(l_el, "source_code_type", l_policy.getSourceCodeType());
        }
        return l_el;
    }

    private void condition(Element p_parent, ProcessCondition p_condition)
    {
        if (p_condition instanceof ProcessConditionInversion)
            condition(add(p_parent, "not"), ((ProcessConditionInversion)p_condition).getProcessCondition());
        else if (p_condition instanceof ProcessConditionConjunction || p_condition instanceof ProcessConditionDisjunction)
        {
            boolean l_and = p_condition instanceof ProcessConditionConjunction;
            Element l_el = add(p_parent, l_and ? "and" : "or");
            for (Object l_part : l_and ? ((ProcessConditionConjunction)p_condition).getConditions()
                : ((ProcessConditionDisjunction)p_condition).getConditions())
                condition(l_el, (ProcessCondition)l_part);
        }
        else if (p_condition instanceof ProcessHasStatusCondition)
        {
            Element l_el = add(p_parent, "has_status");
            l_el.setAttribute("process", path(((ProcessHasStatusCondition)p_condition).getProcessId().getId()));
            l_el.setAttribute("status", path(((ProcessHasStatusCondition)p_condition).getStatusId().getId()));
        }
        else if (p_condition instanceof ProcessStateEqualsCondition)
        {
            Element l_el = add(p_parent, "state_equals");
            l_el.setAttribute("process", path(((ProcessStateEqualsCondition)p_condition).getProcessId().getId()));
            l_el.setAttribute("state", String.valueOf(((ProcessStateEqualsCondition)p_condition).getState()));
        }
        else
            throw new IllegalArgumentException("Unknown condition " + p_condition);
    }

    private void change(Element p_parent, ProcessChange p_change)
    {
        if (p_change instanceof ProcessStatusAddition)
            add(p_parent, "add_status").setAttribute("status", path(((ProcessStatusAddition)p_change).getNewStatusId().getId()));
        else if (p_change instanceof ProcessStatusRemoval)
            add(p_parent, "remove_status").setAttribute("status", path(((ProcessStatusRemoval)p_change).getOldStatusId().getId()));
        else if (p_change instanceof ProcessStateChange)
            add(p_parent, "set_state").setAttribute("state", String.valueOf(((ProcessStateChange)p_change).getNewState()));
        else
            throw new IllegalArgumentException("Unknown change " + p_change);
    }

    private String path(String p_id)
    {
        return m_mapper.getLabelPath(new ReactorObjectId(p_id));
    }

    private Element add(Element p_parent, String p_name)
    {
        Element l_el = m_doc.createElementNS(NAMESPACE, PREFIX + p_name);
        p_parent.appendChild(l_el);
        return l_el;
    }

    private void text(Element p_parent, String p_name, Object p_value)
    {
        if (p_value != null)
            add(p_parent, p_name).appendChild(m_doc.createTextNode(String.valueOf(p_value)));
    }

    private void ref(Element p_parent, String p_name, ReactorObjectId p_id)
    {
        if (p_id != null)
            add(p_parent, p_name).setAttribute("path", path(p_id.getId()));
    }

    private void entry(Element p_list, String p_name, String p_key, String p_value)
    {
        Element l_entry = add(p_list, p_name);
        add(l_entry, "key").appendChild(m_doc.createCDATASection(p_key));
        add(l_entry, "value").appendChild(m_doc.createCDATASection(p_value == null ? "" : p_value));
    }
}
