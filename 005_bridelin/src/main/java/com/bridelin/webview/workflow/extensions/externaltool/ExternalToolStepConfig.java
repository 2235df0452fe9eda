package com.bridelin.webview.workflow.extensions.externaltool;

import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.graph.def.XmlParsingTree;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Configuration of one external tool step (custom workflow step), read from a
 * <TT>&lt;step id="EXTENSIBILITY_ID" bundle="mainBundle"&gt;</TT> element of the tools
 * configuration; its <TT>&lt;tool&gt;</TT> children are the tools the step can run
 * (see ExternalToolCallConf).
 */
public class ExternalToolStepConfig
{
    /** On which file the workflow continues after the tool has run. */
    public enum ContinueOn { ORIGINAL_FILE, TRANSFORMED_FILE }

    /** Reads the step from the <TT>step</TT> element the tree is positioned on; the tree is left there. */
    public ExternalToolStepConfig(XmlParsingTree p_tree) throws WorkflowException
    {
        m_extensibilityId = p_tree.getAttribute("id");
        m_mainBundleName = p_tree.getAttribute("bundle");
        // The tree moves back to the parent only when it moved down. Either way the caller finds
        // it on the step element and can go on with its siblings.
        if (p_tree.moveToFirstChild())
        {
            do
            {
                // Children other than tool are skipped.
                if ("tool".equals(p_tree.getElementName()))
                {
                    ExternalToolCallConf l_tool = new ExternalToolCallConf(p_tree);
                    // A repeated tool id replaces the earlier entry. The map keeps the position
                    // where that id was first inserted.
                    m_tools.put(l_tool.getId(), l_tool);
                }
            }
            while (p_tree.moveToNextSibling());
            p_tree.moveToParent();
        }
    }

    public String getExtensibilityId()
    {
        return m_extensibilityId;
    }

    /** Name of the step's message bundle, or an empty string. */
    public String getMainBundleName()
    {
        return m_mainBundleName;
    }

    /** Name of the message bundle of the tool with the id, or null when the tool has none. */
    public String getMessageBundleNameForSubactivityId(String p_toolId)
    {
        ExternalToolCallConf l_tool = m_tools.get(p_toolId);
        // An unknown tool id also gives null.
        return (l_tool == null) ? null : l_tool.getBundleName();
    }

    /** The tool with the id, or null. */
    public ExternalToolCallConf getTool(String p_toolId)
    {
        return m_tools.get(p_toolId);
    }

    private final String m_extensibilityId;
    private final String m_mainBundleName;
    private final Map<String, ExternalToolCallConf> m_tools = new LinkedHashMap<String, ExternalToolCallConf>();
}
