package com.bridelin.webview.workflow.extensions.externaltool;

import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.graph.def.XmlParsingTree;

/**
 * The settings made for one external tool step of a workflow, stored as XML in the step's
 * ExternalToolAction.TOOL_DATA_VARIABLE_NAME variable:
 * <TT>&lt;exttooldata tool="TOOL_ID" continueon="TRANSFORMED_FILE" destination="CUSTOM" folder="/wfs/path"/&gt;</TT>.
 */
public class ExternalToolStepData
{
    /** Where the produced file is placed. */
    public enum DestinationFolder { ORIGINATING, CUSTOM }

    public ExternalToolStepData(ExternalToolStepConfig p_stepConfig)
    {
        m_stepConfig = p_stepConfig;
    }

    /** Reads the settings from the element the tree is positioned on. */
    public void readFromXml(XmlParsingTree p_tree) throws WorkflowException
    {
        m_toolId = p_tree.getAttribute("tool");
        m_continueOn = ExternalToolCallConf.toEnum(ExternalToolStepConfig.ContinueOn.class,
                p_tree.getAttribute("continueon"), ExternalToolStepConfig.ContinueOn.ORIGINAL_FILE);
        m_destinationType = ExternalToolCallConf.toEnum(DestinationFolder.class,
                p_tree.getAttribute("destination"), DestinationFolder.ORIGINATING);
        m_customFolder = p_tree.getAttribute("folder");
        // The check runs after all fields are assigned, so on failure the fields already hold the
        // values that were read.
        if (m_stepConfig.getTool(m_toolId) == null)
        {
            throw new WorkflowException("The tool '" + m_toolId + "' is not configured for the custom step "
                                        + m_stepConfig.getExtensibilityId());
        }
    }

    /** Configuration of the tool selected for the step. */
    public ExternalToolCallConf getSelectedTool()
    {
        // Before readFromXml the tool id is null, and this returns null.
        return m_stepConfig.getTool(m_toolId);
    }

    public ExternalToolStepConfig.ContinueOn getContinueWorkflowOn()
    {
        return m_continueOn;
    }

    public DestinationFolder getDestinationFolderType()
    {
        return m_destinationType;
    }

    /** The WFS folder for DestinationFolder.CUSTOM. */
    public String getCustomDestinationFolder()
    {
        // Null before readFromXml. The value matters only for DestinationFolder.CUSTOM.
        return m_customFolder;
    }

    private final ExternalToolStepConfig m_stepConfig;
    private String m_toolId;
    /**
     * These defaults match the fallbacks used in readFromXml and hold until it is called.
     */
    private ExternalToolStepConfig.ContinueOn m_continueOn = ExternalToolStepConfig.ContinueOn.ORIGINAL_FILE;
    private DestinationFolder m_destinationType = DestinationFolder.ORIGINATING;
    private String m_customFolder;
}
