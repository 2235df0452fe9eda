package com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.api.graph.def;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.graph.def.ProcessDefinitionImpl;
import com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.graph.util.XmlParsingTreeImpl;

/**
 * Creates process definitions and XML parsing trees of the earlier version, for reading and
 * converting stored workflows during an upgrade.
 */
public class DefinitionFactory
{
    static
    {
        // Loading the class records this $Id string in ClassVersionCache.
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/upgrade/migrate70to71/copy/com/bridelin/workflow/api/graph/def/DefinitionFactory.java#1 $");
    }

    /**
     * Creates a new, empty process definition with the given name.
     */
    public static ProcessDefinition createDefinition(String p_name) throws WorkflowException
    {
        // A new, empty definition on every call; nothing is registered or stored here.
        return new ProcessDefinitionImpl(p_name);
    }

    /**
     * Returns a parsing tree over the given process definition (or template) XML.
     */
    public static XmlParsingTree getParsingTree(String p_xmlString) throws WorkflowException
    {
        // A new tree on every call, so cursors from separate calls never share a position.
        return new XmlParsingTreeImpl(p_xmlString);
    }
}
