package com.bridelin.webview.workflow.extensions.externaltool;

import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.graph.def.XmlParsingTree;

import java.util.ArrayList;
import java.util.List;

/**
 * Configuration of one external tool that a tool step can call. It is read from a
 * <TT>&lt;tool&gt;</TT> element of the tools configuration (see {@link ToolsConfigCache}):
 * <pre>
 * &lt;tool id="topdf" bundle="" executable="/opt/conv/topdf" workingdir="/var/tmp/wf/" timeout="60"
 *       timeoutok="false" deletetemp="ONSUCCESS" noexport="false" olddir="false"
 *       transform="REPLACE_EXTENSION" extension="pdf" newnameos="" oldnameos="" contenttype="application/pdf"
 *       newoptional="false" overwrite="ERROR" logonerror="true"&gt;
 *   &lt;param .../&gt;   (see ExternalToolParameter, in command line order)
 *   &lt;result code="0" type="CORRECT_TRUE" status="KEY" message="KEY"/&gt;
 * &lt;/tool&gt;
 * </pre>
 * Missing attributes take the defaults of the fields below; enum attributes hold the constant names.
 */
public class ExternalToolCallConf
{
    /** When the temporary directory of a call is removed. */
    public enum DeleteTempDirectory { ALWAYS, ONSUCCESS, NEVER }

    /** Meaning of an exit code of the tool. */
    public enum ResultCodes { CORRECT_TRUE, CORRECT_FALSE, ERROR }

    /** How the name of the produced file is derived from the name of the workflow target. */
    public enum FilenameTransformation { IDENTICAL, ADD_POSTFIX, REPLACE_EXTENSION, REMOVE_POSTFIX, NONE }

    /** What happens when the produced file already exists in the destination folder. */
    public enum OverwriteMode { OVERWRITE, SKIP, ERROR }

    /** One configured exit code. */
    private static class ResultDef
    {
        /**
         * Filled only from result elements in the constructor and never changed afterwards.
         */
        int m_code;
        ResultCodes m_type;
        String m_status;
        String m_message;
    }

    /**
     * Reads the configuration from the <TT>tool</TT> element the tree is positioned on; the tree
     * is left on that element.
     */
    public ExternalToolCallConf(XmlParsingTree p_tree) throws WorkflowException
    {
        // Plain string attributes are stored as the tree returns them. Only newnameos, oldnameos
        // and contenttype turn empty into null.
        m_id = p_tree.getAttribute("id");
        m_bundleName = p_tree.getAttribute("bundle");
        m_executable = p_tree.getAttribute("executable");
        m_workingDirectory = p_tree.getAttribute("workingdir");
        // Absent or empty gives -1, meaning no timeout. The value is trimmed, so " 60 " reads as
        // 60.
        m_timeout = toInt(p_tree.getAttribute("timeout"), -1);
        // Flags are true only for the exact lowercase "true". "TRUE" or "yes" read as false.
        m_timeoutIsCorrect = "true".equals(p_tree.getAttribute("timeoutok"));
        // Enum names are case-sensitive. An unknown name such as "onsuccess" throws
        // WorkflowException instead of taking the default.
        m_deleteTempDir = toEnum(DeleteTempDirectory.class, p_tree.getAttribute("deletetemp"), DeleteTempDirectory.ALWAYS);
        m_doNotExportOldFile = "true".equals(p_tree.getAttribute("noexport"));
        m_oldDirAllowed = "true".equals(p_tree.getAttribute("olddir"));
        m_transformation = toEnum(FilenameTransformation.class, p_tree.getAttribute("transform"), FilenameTransformation.IDENTICAL);
        m_extension = p_tree.getAttribute("extension");
        m_newNameInOs = emptyToNull(p_tree.getAttribute("newnameos"));
        m_oldNameInOs = emptyToNull(p_tree.getAttribute("oldnameos"));
        m_newFileContentType = emptyToNull(p_tree.getAttribute("contenttype"));
        m_newFileNeedNotExist = "true".equals(p_tree.getAttribute("newoptional"));
        m_overwriteMode = toEnum(OverwriteMode.class, p_tree.getAttribute("overwrite"), OverwriteMode.ERROR);
        m_logOutputOnError = "true".equals(p_tree.getAttribute("logonerror"));

        // The parent is restored only after moving down, so the tree ends on the tool element with
        // or without children.
        if (p_tree.moveToFirstChild())
        {
            do
            {
                // Children other than param and result are skipped. Params keep document order,
                // which is the command line order.
                if ("param".equals(p_tree.getElementName()))
                {
                    m_parameters.add(new ExternalToolParameter(p_tree));
                }
                else if ("result".equals(p_tree.getElementName()))
                {
                    ResultDef l_result = new ResultDef();
                    // A result without a code matches exit code 0. A result without a type means
                    // ERROR.
                    l_result.m_code = toInt(p_tree.getAttribute("code"), 0);
                    l_result.m_type = toEnum(ResultCodes.class, p_tree.getAttribute("type"), ResultCodes.ERROR);
                    l_result.m_status = p_tree.getAttribute("status");
                    l_result.m_message = p_tree.getAttribute("message");
                    m_results.add(l_result);
                }
            }
            while (p_tree.moveToNextSibling());
            p_tree.moveToParent();
        }
    }

    public String getId() { return m_id; }

    /** Name of the message bundle of this tool, or an empty string when the step's bundle is used. */
    public String getBundleName() { return m_bundleName; }

    public String getExecutable() { return m_executable; }

    /** OS directory (ending with a separator) under which the temporary directories are made. */
    public String getWorkingDirectory() { return m_workingDirectory; }

    /** Timeout of the call in seconds; negative means no timeout. */
    public int getTimeout() { return m_timeout; }

    public boolean getTimeoutIsCorrect() { return m_timeoutIsCorrect; }

    public DeleteTempDirectory getDeleteTempDir() { return m_deleteTempDir; }

    public boolean getDoNotExportOldFile() { return m_doNotExportOldFile; }

    public boolean getOldDirAllowed() { return m_oldDirAllowed; }

    public FilenameTransformation getFilenameTransformation() { return m_transformation; }

    /** The postfix or extension used by the filename transformation. */
    public String getNewFilenameExtension() { return m_extension; }

    /** Fixed name of the produced file in the temporary directory, or null. */
    public String getNewNameInOs() { return m_newNameInOs; }

    /** Fixed name of the exported workflow target in the temporary directory, or null. */
    public String getOldNameInOs() { return m_oldNameInOs; }

    public String getNewFileContentType() { return m_newFileContentType; }

    public boolean getNewFileNeedNotExist() { return m_newFileNeedNotExist; }

    public OverwriteMode getOverwriteMode() { return m_overwriteMode; }

    public boolean getLogOutputOnError() { return m_logOutputOnError; }

    /** The command line parameters (ExternalToolParameter) in their order. */
    public List<ExternalToolParameter> getParameters() { return m_parameters; }

    /** Meaning of the first result configured for the exit code; ERROR when none is configured. */
    public ResultCodes getFirstResultFor(int p_exitCode)
    {
        // The first result with the code wins. Example: results (0, CORRECT_TRUE) then (0, ERROR)
        // make exit code 0 CORRECT_TRUE, and an unlisted code such as 3 gives ERROR.
        ResultDef l_result = findResult(p_exitCode);
        return (l_result == null) ? ResultCodes.ERROR : l_result.m_type;
    }

    /** Error message (key) of the first result configured for the exit code, or an empty string. */
    public String getErrorResultMessage(int p_exitCode)
    {
        ResultDef l_result = findResult(p_exitCode);
        return (l_result == null) ? "" : l_result.m_message;
    }

    /** Status (key) of the first result configured for the exit code, or an empty string. */
    public String getResultingStatus(int p_exitCode)
    {
        // Uses the same first match as getFirstResultFor, so type, status and message always come
        // from one result.
        ResultDef l_result = findResult(p_exitCode);
        return (l_result == null) ? "" : l_result.m_status;
    }

    private ResultDef findResult(int p_exitCode)
    {
        for (ResultDef l_result : m_results)
        {
            if (l_result.m_code == p_exitCode)
                return l_result;
        }
        return null;
    }

    static int toInt(String p_value, int p_default) throws WorkflowException
    {
        // Only null or empty take the default. "  " is not empty, trims to "" and throws.
        if (p_value == null || p_value.length() == 0)
            return p_default;
        try
        {
            // Overflowing values such as "99999999999" also fail parsing and become
            // WorkflowException.
            return Integer.parseInt(p_value.trim());
        }
        catch (NumberFormatException l_ex)
        {
            // The message quotes the value untrimmed, as configured.
            throw new WorkflowException("Invalid number '" + p_value + "' in the external tool configuration");
        }
    }

    static <E extends Enum<E>> E toEnum(Class<E> p_class, String p_value, E p_default) throws WorkflowException
    {
        // As in toInt, only null or empty give the default, and a blank value fails.
        if (p_value == null || p_value.length() == 0)
            return p_default;
        try
        {
            // valueOf needs the exact constant name after trimming, e.g. "ONSUCCESS", not
            // "OnSuccess".
            return Enum.valueOf(p_class, p_value.trim());
        }
        catch (IllegalArgumentException l_ex)
        {
            throw new WorkflowException("Invalid value '" + p_value + "' for " + p_class.getSimpleName()
                                        + " in the external tool configuration");
        }
    }

    private static String emptyToNull(String p_value)
    {
        return (p_value == null || p_value.length() == 0) ? null : p_value;
    }

    private String m_id;
    private String m_bundleName;
    private String m_executable;
    private String m_workingDirectory;
    private int m_timeout;
    private boolean m_timeoutIsCorrect;
    private DeleteTempDirectory m_deleteTempDir;
    private boolean m_doNotExportOldFile;
    private boolean m_oldDirAllowed;
    private FilenameTransformation m_transformation;
    private String m_extension;
    private String m_newNameInOs;
    private String m_oldNameInOs;
    private String m_newFileContentType;
    private boolean m_newFileNeedNotExist;
    private OverwriteMode m_overwriteMode;
    private boolean m_logOutputOnError;
    /**
     * Filled only by the constructor. getParameters hands out this list itself, so changes made by
     * callers show here.
     */
    private final List<ExternalToolParameter> m_parameters = new ArrayList<ExternalToolParameter>();
    private final List<ResultDef> m_results = new ArrayList<ResultDef>();
}
