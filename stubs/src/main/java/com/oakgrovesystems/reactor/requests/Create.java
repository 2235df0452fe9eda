/*
 * Stand-in for the com.oakgrovesystems process-mediation library, which no registry serves.
 * Written from the calling project's use of it; it is not the library's own code.
 */
package com.oakgrovesystems.reactor.requests;

import com.oakgrovesystems.reactor.FailedRequestException;
import com.oakgrovesystems.reactor.ReactorEvent;
import com.oakgrovesystems.reactor.ReactorObjectId;
import com.oakgrovesystems.reactor.frontDesk.FrontDeskLabelPathToIdMapperAndCreator;
import com.oakgrovesystems.reactor.processMediation.ACE;
import com.oakgrovesystems.reactor.processMediation.Operand;
import com.oakgrovesystems.reactor.processMediation.OperandLengthException;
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
import com.oakgrovesystems.xml.XMLObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Creates objects. Objects keep their ids unless those are in use already, in which case the
 * batch is given new ones; each object is entered in its owning process's lists.
 */
public class Create extends ReactorRequest
{
    private final Set m_objects = new LinkedHashSet();

    public void setObjects(Set p_objects)
    {
        m_objects.clear();
        m_objects.addAll(p_objects);
    }

    public Set getObjects()
    {
        return m_objects;
    }

    /**
     * Takes the objects from a reactor_request document holding an objects element as
     * CombinedOutputter writes them; the mapper turns label paths into ids. With
     * definitions_only in the request, or set on the mapper, processes become definitions.
     */
    public void configureFromXML(XMLObject p_xml, FrontDeskLabelPathToIdMapperAndCreator p_mapper)
        throws FailedRequestException
    {
        try
        {
            Element l_root = p_xml.getDocument().getDocumentElement();
            Element l_type = find(l_root, "request_type");
            if (l_type != null && !getRequestType().equals(l_type.getTextContent().trim()))
                throw new IllegalArgumentException("A " + l_type.getTextContent().trim() + " request is no " + getRequestType());
            Element l_objects = find(l_root, "objects");
            if (l_objects == null)
                throw new IllegalArgumentException("No objects element");
            boolean l_definitions = p_mapper.isDefinitionsOnly() || find(l_root, "definitions_only") != null;
            Set l_result = new LinkedHashSet();
            for (Element l_el : children(l_objects))
                l_result.add(read(l_el, p_mapper, l_definitions));
            setObjects(l_result);
        }
        catch (RuntimeException | OperandLengthException l_e)
        {
            throw new FailedRequestException(400, "Malformed " + getRequestType() + " document",
                "The workflow definition could not be read", String.valueOf(l_e));
        }
    }

    private static ProcessMediationObject read(Element p_el, FrontDeskLabelPathToIdMapperAndCreator p_mapper, boolean p_definitions)
        throws OperandLengthException
    {
        String l_kind = name(p_el);
        ProcessMediationObject l_obj = "process".equals(l_kind) ? new Process() : "operand".equals(l_kind) ? new Operand()
            : "status".equals(l_kind) ? new Status() : "policy".equals(l_kind) ? new Policy() : null;
        if (l_obj == null)
            throw new IllegalArgumentException("Unknown object element " + l_kind);
        l_obj.setId(p_mapper.getId(p_el.getAttribute("path")).getId());
        for (Element l_part : children(p_el))
        {
            String l_text = l_part.getTextContent();
            switch (name(l_part))
            {
                case "label": l_obj.setLabel(l_text); break;
                case "description": l_obj.setDescription(l_text); break;
                case "attributes":
                    for (Element l_entry : children(l_part))
                        l_obj.putAttribute(find(l_entry, "key").getTextContent(), find(l_entry, "value").getTextContent());
                    break;
                case "metadata":
                    for (Element l_entry : children(l_part))
                        l_obj.putMetadata(find(l_entry, "key").getTextContent(), find(l_entry, "value").getTextContent());
                    break;
                case "definition": ((Process)l_obj).setIsDefinition(Boolean.parseBoolean(l_text.trim())); break;
                case "state": ((Process)l_obj).setState(Integer.parseInt(l_text.trim())); break;
                case "parent": ((Process)l_obj).setParent(ref(l_part, "path", p_mapper)); break;
                case "current_status": ((Process)l_obj).getCurrentStatuses().add(ref(l_part, "path", p_mapper)); break;
                case "acl":
                    for (Element l_ace : children(l_part))
                        ((Process)l_obj).getACL().add(new ACE(Integer.parseInt(l_ace.getAttribute("type")),
                            children(l_ace).get(0).getTextContent(), l_ace.hasAttribute("role") ? l_ace.getAttribute("role") : null));
                    break;
                case "precondition":
                    ((Process)l_obj).getPreconditions().add(new ProcessPrecondition(condition(children(l_part).get(0), p_mapper)));
                    break;
                case "change_condition":
                    ((Process)l_obj).getChangeConditions().add(new ProcessChangeCondition(condition(children(l_part).get(0), p_mapper),
                        change(children(l_part).get(1), p_mapper)));
                    break;
                case "timer":
                    TimerSpec l_timer = new TimerSpec();
                    if (l_part.hasAttribute("description"))
                        l_timer.setDescription(l_part.getAttribute("description"));
                    if (l_part.hasAttribute("date"))
                        l_timer.setScheduleDate(new Date(Long.parseLong(l_part.getAttribute("date"))));
                    if (l_part.hasAttribute("expression"))
                        l_timer.setScheduleExpression(l_part.getAttribute("expression"));
                    l_timer.setEvent(new ReactorEvent(l_part.getAttribute("event"), "TimerService", null, new ReactorObjectId(l_obj.getId())));
                    ((Process)l_obj).getTimers().add(l_timer);
                    break;
                case "process":
                    ReactorObjectId l_process = ref(l_part, "path", p_mapper);
                    if (l_obj instanceof Operand)
                        ((Operand)l_obj).setProcess(l_process);
                    else if (l_obj instanceof Status)
                        ((Status)l_obj).setProcess(l_process);
                    else
                        ((Policy)l_obj).setProcess(l_process);
                    break;
                case "index_value": ((Operand)l_obj).setIndexValue(l_text); break;
                case "large_value": ((Operand)l_obj).setLargeValue(l_text); break;
                case "scope": ((Status)l_obj).setScope(Boolean.parseBoolean(l_text.trim())); break;
                case "event_name": ((Policy)l_obj).setEventName(l_text); break;
                case "source_code": ((Policy)l_obj).setSourceCode(l_text); break;
                case "source_code_type": ((Policy)l_obj).setSourceCodeType(Integer.parseInt(l_text.trim())); break;
                default: throw new IllegalArgumentException("Unknown element " + name(l_part) + " in " + l_kind);
            }
        }
        if (p_definitions && l_obj instanceof Process)
        {
            ((Process)l_obj).setIsDefinition(true);
            ((Process)l_obj).setState(1);
        }
        return l_obj;
    }

    private static ProcessCondition condition(Element p_el, FrontDeskLabelPathToIdMapperAndCreator p_mapper)
    {
        switch (name(p_el))
        {
            case "not":
                return new ProcessConditionInversion(condition(children(p_el).get(0), p_mapper));
            case "and":
            case "or":
                Set<ProcessCondition> l_parts = new LinkedHashSet<>();
                for (Element l_part : children(p_el))
                    l_parts.add(condition(l_part, p_mapper));
                return "and".equals(name(p_el)) ? new ProcessConditionConjunction(l_parts) : new ProcessConditionDisjunction(l_parts);
            case "has_status":
                return new ProcessHasStatusCondition(ref(p_el, "process", p_mapper).getId(), ref(p_el, "status", p_mapper).getId());
            case "state_equals":
                return new ProcessStateEqualsCondition(ref(p_el, "process", p_mapper).getId(), Integer.parseInt(p_el.getAttribute("state")));
            default:
                throw new IllegalArgumentException("Unknown condition " + name(p_el));
        }
    }

    private static ProcessChange change(Element p_el, FrontDeskLabelPathToIdMapperAndCreator p_mapper)
    {
        switch (name(p_el))
        {
            case "add_status": return new ProcessStatusAddition(ref(p_el, "status", p_mapper));
            case "remove_status": return new ProcessStatusRemoval(ref(p_el, "status", p_mapper));
            case "set_state": return new ProcessStateChange(Integer.parseInt(p_el.getAttribute("state")));
            default: throw new IllegalArgumentException("Unknown change " + name(p_el));
        }
    }

    private static ReactorObjectId ref(Element p_el, String p_attribute, FrontDeskLabelPathToIdMapperAndCreator p_mapper)
    {
        if (!p_el.hasAttribute(p_attribute))
            throw new IllegalArgumentException(name(p_el) + " lacks " + p_attribute);
        return p_mapper.getId(p_el.getAttribute(p_attribute));
    }

    /** @return the element's name without namespace prefix */
    private static String name(Node p_node)
    {
        String l_name = p_node.getNodeName();
        return l_name.substring(l_name.indexOf(':') + 1);
    }

    private static List<Element> children(Element p_el)
    {
        List<Element> l_list = new ArrayList<>();
        for (Node l_node = p_el.getFirstChild(); l_node != null; l_node = l_node.getNextSibling())
            if (l_node instanceof Element)
                l_list.add((Element)l_node);
        return l_list;
    }

    /** @return the element itself or its first descendant with the name, or null */
    private static Element find(Element p_el, String p_name)
    {
        if (p_name.equals(name(p_el)))
            return p_el;
        for (Element l_child : children(p_el))
        {
            Element l_found = find(l_child, p_name);
            if (l_found != null)
                return l_found;
        }
        return null;
    }

    public String getRequestType()
    {
        return "process_command_create";
    }
}
