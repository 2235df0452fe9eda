package com.bridelin.webview.workflow.extensions.externaltool;

import com.bridelin.security.api.Context;
import com.bridelin.webview.workflow.extensibility.exe.ExtensibleTaskInstance;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.graph.data.ReadOnlyStringValue;
import com.bridelin.workflow.api.graph.data.VariableValue;
import com.bridelin.workflow.api.graph.def.XmlParsingTree;

/**
 * One command line parameter of an external tool, read from a <TT>&lt;param&gt;</TT> element:
 * <TT>predefined="OLD_FILE_OS_NAME"</TT> takes a value the call works out itself,
 * <TT>value="-x"</TT> a fixed value, <TT>variable="name"</TT> the value of a workflow variable.
 * <TT>quote="&quot;"</TT> encloses the value in that character (inner ones get a backslash);
 * <TT>id</TT> names the parameter in error messages.
 */
public class ExternalToolParameter
{
    /** Values the call works out itself; NONE means the value comes from the configuration. */
    public enum Predefined
    {
        NONE,
        NEW_FILE_WFS_NAME,
        NEW_FILE_FULL_WFS_PATH,
        NEW_FILE_OS_NAME,
        OLD_FILE_WFS_NAME,
        OLD_FILE_FULL_WFS_PATH,
        OLD_FILE_OS_NAME,
        OLD_FILE_ID,
        TEMP_DIR_PATH
    }

    /** Reads the parameter from the <TT>param</TT> element the tree is positioned on. */
    public ExternalToolParameter(XmlParsingTree p_tree) throws WorkflowException
    {
        m_id = p_tree.getAttribute("id");
        // NONE is the default passed in, so a param without a predefined attribute takes its value
        // from the configuration.
        m_predefined = ExternalToolCallConf.toEnum(Predefined.class, p_tree.getAttribute("predefined"), Predefined.NONE);
        m_value = p_tree.getAttribute("value");
        m_variable = p_tree.getAttribute("variable");
        m_quote = p_tree.getAttribute("quote");
    }

    public Predefined getPredefinedType()
    {
        return m_predefined;
    }

    /**
     * Returns the configured value: the fixed value, or the value of the configured variable of the
     * task's workflow.
     *
     * @throws ResolveParameterException when the variable does not exist in the workflow
     */
    public String getUnescapedValueFromTask(ExtensibleTaskInstance p_task, Context p_context) throws WorkflowException
    {
        // No variable configured, so the fixed value is returned as is and the workflow is not
        // consulted.
        if (m_variable.length() == 0)
        {
            return m_value;
        }
        // Checked first so that a missing variable fails with a ResolveParameterException that
        // carries the parameter id.
        if (!p_task.getVariableContext().hasVariable(m_variable))
        {
            throw new ResolveParameterException(getParameterId(), "The workflow variable " + m_variable + " does not exist");
        }
        VariableValue l_value = p_task.getVariableContext().getVariable(m_variable);
        // String values are returned through getStringVal; any other kind goes through toString,
        // and a null value gives an empty string.
        if (l_value instanceof ReadOnlyStringValue)
        {
            return ((ReadOnlyStringValue) l_value).getStringVal();
        }
        return (l_value == null) ? "" : l_value.toString();
    }

    /** Prepares the value for the command line: a null value becomes empty, and the configured quote is applied. */
    public String escapeValue(String p_value)
    {
        String l_value = (p_value == null) ? "" : p_value;
        if (m_quote.length() == 0)
        {
            return l_value;
        }
        // Only the quote character itself is escaped. With quote " and value a"b the result is
        // "a\"b".
        return m_quote + l_value.replace(m_quote, "\\" + m_quote) + m_quote;
    }

    /** The configured id, or the variable name or fixed value when no id is set. */
    private String getParameterId()
    {
        if (m_id.length() > 0)
            return m_id;
        // The fallback order is id, then variable, then fixed value. The result is empty when all
        // three are empty.
        return (m_variable.length() > 0) ? m_variable : m_value;
    }

    private final String m_id;
    private final Predefined m_predefined;
    private final String m_value;
    private final String m_variable;
    private final String m_quote;
}
