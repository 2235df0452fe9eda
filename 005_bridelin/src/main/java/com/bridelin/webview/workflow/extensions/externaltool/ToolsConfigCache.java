package com.bridelin.webview.workflow.extensions.externaltool;

import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.graph.def.DefinitionFactory;
import com.bridelin.workflow.api.graph.def.XmlParsingTree;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds the configuration of the external tool steps. It is read once from the class path
 * resource {@link #CONFIG_RESOURCE}, next to the tool message bundles, in the form
 * <TT>&lt;exttools&gt;&lt;step ...&gt;...&lt;/step&gt;...&lt;/exttools&gt;</TT> (see
 * ExternalToolStepConfig). Without the resource no tool steps are configured.
 */
public class ToolsConfigCache
{
    /** Class path resource with the tools configuration. */
    public static final String CONFIG_RESOURCE = "com/bridelin/webview/workflow/extensions/externaltool/exttools.xml";

    /**
     * Lazy creation under the class lock yields one instance. If the constructor throws,
     * s_instance stays null and the next call tries again.
     */
    public static synchronized ToolsConfigCache getInstance() throws WorkflowException
    {
        if (s_instance == null)
        {
            s_instance = new ToolsConfigCache();
        }
        return s_instance;
    }

    /** The configuration of the tool step with the extensibility id, or null when there is none. */
    public ExternalToolStepConfig getStepConfig(String p_extensibilityId)
    {
        return m_steps.get(p_extensibilityId);
    }

    /** All configured tool steps. */
    public Collection<ExternalToolStepConfig> getStepConfigs()
    {
        // This is a read-only view over the map, which is filled only in the constructor.
        return Collections.unmodifiableCollection(m_steps.values());
    }

    private ToolsConfigCache() throws WorkflowException
    {
        String l_xml;
        try (InputStream l_in = ToolsConfigCache.class.getClassLoader().getResourceAsStream(CONFIG_RESOURCE))
        {
            if (l_in == null)
            {
                // A missing resource is not an error: the cache stays empty and every lookup
                // returns null.
                return;
            }
            // The whole resource is read as UTF-8 before parsing. Try-with-resources closes the
            // stream, including on the early return.
            l_xml = new String(l_in.readAllBytes(), StandardCharsets.UTF_8);
        }
        catch (IOException l_ex)
        {
            throw new WorkflowException(l_ex);
        }
        XmlParsingTree l_tree = DefinitionFactory.getParsingTree(l_xml);
        // Anything other than an exttools root is rejected rather than yielding an empty
        // configuration.
        if (!"exttools".equals(l_tree.getElementName()))
        {
            throw new WorkflowException("<exttools> expected in " + CONFIG_RESOURCE);
        }
        if (l_tree.moveToFirstChild())
        {
            do
            {
                // Non-step children are skipped. A repeated step id replaces the earlier step.
                if ("step".equals(l_tree.getElementName()))
                {
                    ExternalToolStepConfig l_step = new ExternalToolStepConfig(l_tree);
                    m_steps.put(l_step.getExtensibilityId(), l_step);
                }
            }
            while (l_tree.moveToNextSibling());
        }
    }

    private static ToolsConfigCache s_instance;

    private final Map<String, ExternalToolStepConfig> m_steps = new LinkedHashMap<String, ExternalToolStepConfig>();
}
