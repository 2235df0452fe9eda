/*
 * Runs a configured external command-line tool as a synchronous workflow step and turns its
 * outcome into either a true/false step result or a task error. prepare calls execute, which looks
 * up the step configuration by extensibility id and reads the node's XML data variable into
 * ExternalToolStepData. It then loads a message bundle for the selected tool, picks a destination
 * folder and runs ExternalToolCall. A null return means success; any other return is a message key
 * or translated text, which prepare hands to setError. The static helpers getRuntimeConfigData,
 * loadToolBundle and loadMessageBundle are public and take all their inputs as parameters.
 */
package com.bridelin.webview.workflow.extensions.externaltool;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.MessageBundle;
import com.bridelin.common.api.MessageBundleFactory;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.UserBase;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.util.XSSLog;
import com.bridelin.webui.MessageUtil;
import com.bridelin.webui.docflow.DocflowDispatcher;
import com.bridelin.webui.docflow.WorkflowWebuiCommon;
import com.bridelin.webview.workflow.extensibility.def.WorkflowBuilder;
import com.bridelin.webview.workflow.extensibility.exe.ExtensibleFlowInstance;
import com.bridelin.webview.workflow.extensibility.exe.ExtensibleTaskInstance;
import com.bridelin.webview.workflow.extensibility.exe.PredicateTaskAction;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.graph.data.LongStringValue;
import com.bridelin.workflow.api.graph.def.DefinitionFactory;
import com.bridelin.workflow.api.graph.def.XmlParsingTree;

/**
 * Task state is reached only through inherited methods (getDocflowTaskInstance,
 * getExecutionContext, rollbackExecContext, setStepResult, setTaskIntoError, getErrorAssignee);
 * this class keeps no instance fields of its own.
 */
public class ExternalToolAction extends PredicateTaskAction {

    /**
        This variable is used internally by the Tool synchronous step to store the needed data
        for running, modifying, and viewing the configuration of the step.

     */
    public static final String TOOL_DATA_VARIABLE_NAME =  "exttooldata";

    /** The name of a variable that stores the status of the step. */
    public static final String STATUS_VARIABLE = "exttoolstatus";

    /** The name of a variable that will store the status code for the latest executed step: the exit code of the command line program */
    public static final String EXITCODE_VARIABLE = "exttoolexcode";

    /**
     * Sentinel compared with the call's exit code in execute; when they are equal the runtime
     * data's exit code is not written.
     */
    public static final int DEFAULT_EXITCODE = -9999;

    /**
     * Ends with a dot so a plain bundle name can be appended directly; it is also quoted in the
     * load-failure message.
     */
    private static final String BUNDLE_PATH = "com.bridelin.webview.workflow.extensions.externaltool.";

    static {
        // Registers this class's identifier string with ClassVersionCache once, when the class is
        // initialized.
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/releases/7.2.96/wfs/src/com/bridelin/webview/workflow/extensions/externaltool/ExternalToolAction.java#2 $");
    }

    /**
        This is the entry point. It runs the configured external tool and puts the task
        into error if the run fails.
     @param p_argument The extensibility id of the custom step
     @return "ERROR_TRANS" if an error occurred, otherwise "DF_TRANS"
     */
    @Override
    public String prepare(String p_argument) throws WorkflowException {
        // The superclass preparation runs before execute, which reads the task and context through
        // inherited getters.
        super.prepare( p_argument );

        String l_res = execute(p_argument);
        // Both a message key and already translated text count as failure here; setError passes
        // either through DocflowDispatcher.trans, so "XM_MESSAGE_WF_EXT_TOOL_ERR_TIMEOUT" is
        // translated and then wrapped in the generic task-error notification.
        if (l_res != null && l_res.length() != 0) {
            setError(l_res);
            return "ERROR_TRANS";
        }
        return "DF_TRANS";
    }

    public static ExternalToolStepData getRuntimeConfigData(ExtensibleTaskInstance p_task, ExternalToolStepConfig p_stepConfig) throws WorkflowException {
        // The variable name is derived from the task's node name, so each step node reads its own
        // copy of the tool data.
        String l_varName = WorkflowBuilder.getRealVariableName(p_task.getNodeName(), TOOL_DATA_VARIABLE_NAME);
        String l_dataXml = ((LongStringValue)p_task.getVariableContext().getVariable(l_varName)).getStringVal();
        // The data object starts from the step configuration, and readFromXml then fills in the
        // per-node choices from the parsed XML.
        ExternalToolStepData l_data = new ExternalToolStepData(p_stepConfig);
        XmlParsingTree l_tree = DefinitionFactory.getParsingTree(l_dataXml);
        l_data.readFromXml(l_tree);
        return l_data;
    }

    
    public static MessageBundle loadToolBundle(String p_toolId, ExternalToolStepConfig p_stepConfig, UserBase p_currentUser) throws WorkflowException {
        // Bundle name precedence: the tool-specific bundle first, then the step's main bundle, and
        // only if both are null or empty the user's or the default bundle.
        String l_bundleName = p_stepConfig.getMessageBundleNameForSubactivityId(p_toolId);
        if (l_bundleName == null || l_bundleName.length() == 0) {
            l_bundleName = p_stepConfig.getMainBundleName();
        }
        MessageBundle l_bundle = null;
        if (l_bundleName != null && l_bundleName.length() != 0) {
            try {
                String l_languageCode;
                // Without a user only the default language is used; unlike the null-language case
                // in loadMessageBundle, no country is appended here.
                if (p_currentUser == null){
                   l_languageCode = Parameters.getDefaultLanguage();
                }else{
                    l_languageCode = p_currentUser.getLanguageCode();
                }
                l_bundle = loadMessageBundle(l_bundleName, l_languageCode, p_stepConfig.getExtensibilityId());
            } catch (BridelinException e) {
                // A configured custom bundle that fails to load is a hard error rather than a
                // fallback to the default bundle.
                throw new WorkflowException(e);
            }
        } else {
            if (p_currentUser != null) {
                try {
                    l_bundle = MessageUtil.getUserMessageBundle(p_currentUser);
                } catch (BridelinException e) {
                    // A failure to get the user's bundle is logged and then falls through to the
                    // default bundle below.
                    XSSLog.logException(53, "ExternalToolAction:81@" + Thread.currentThread().getName(), e);
                    l_bundle = null;
                }
            }
            if (l_bundle == null) {
                l_bundle = MessageUtil.getDefaultMessageBundle();
            }
        }
        return l_bundle;
    }
    
    /**
     * p_name is resolved relative to BUNDLE_PATH, so "tool" becomes
     * "com.bridelin.webview.workflow.extensions.externaltool.tool". A null language code becomes the
     * default language plus "_" and the country when one is set, for example "en_US".
     */
    public static MessageBundle loadMessageBundle(String p_name, String p_languageCode, String p_customStepId) throws WorkflowException {
        String l_name = BUNDLE_PATH + p_name;
        String l_languageCode = p_languageCode;
        if (p_languageCode == null) {
            String l_javaLang = Parameters.getDefaultLanguage();
            String l_javaCountry = Parameters.getDefaultCountry();
            l_languageCode = l_javaLang;
            // An empty or null country leaves only the language, so "en" with no country stays
            // "en".
            if (l_javaCountry != null && ! "".equals(l_javaCountry)) {
                l_languageCode += "_" + l_javaCountry;
            }
        }
            
        // Do not let exceptions from requesting this bundle escape;
        // we'll throw a different message

        try {
            MessageBundle l_bundle = MessageBundleFactory.getMessageBundle(l_name, l_languageCode);
            // DO NOT DELETE THIS CALL to getBundleLocale(). It
            // will force an exception if the package or bundle wasn't found!
            l_bundle.getBundleLocale();
            return l_bundle;
        } catch (Exception e) {
            // Any failure, including runtime exceptions from the factory, is logged and replaced
            // by a WorkflowException naming the step id, bundle name, package and language code;
            // the original exception is not chained.
            XSSLog.logException(53, "ExternalToolAction:134@" + Thread.currentThread().getName(), e);
            throw new WorkflowException(
                    "The custom message bundle configured for custom workflow activity " +
                    p_customStepId + " named " + p_name + " could not be loaded in the package " +
                    BUNDLE_PATH + " with the language code " + l_languageCode );

        }
    }
    
    /**
     * Runs the selected external tool and stores its results in the task.
     *
     * @param p_argument The extensibility id of the custom step
     * @return A message key or translated error message, or null on success
     */
    private String execute(String p_argument) throws WorkflowException {
        String l_extensibilityId = p_argument;
        ExtensibleTaskInstance l_task = getDocflowTaskInstance();
        ExternalToolRuntimeData l_runtimeData = (ExternalToolRuntimeData)l_task.getExtRuntimeData();
        Context l_context = getExecutionContext();
        ExtensibleFlowInstance l_flow = l_task.getFlowInstance();

        // A null configuration means the step id no longer resolves in the cache; the missing id
        // and workflow instance are logged and a message key is returned, which prepare turns into
        // a task error.
        ExternalToolStepConfig l_config = ToolsConfigCache.getInstance().getStepConfig(l_extensibilityId);
        
        if (l_config == null) {
            XSSLog.log(53, "ExternalToolAction:37@" + Thread.currentThread().getName(), "Custom step '" + l_extensibilityId + "' was not "
                    + "found in the system. It is needed for the workflow ID " + l_flow.getWorkflowInstanceID());
            return "XM_MESSAGE_WF_EXT_TOOL_STEP_NO_MORE_EXISTS";
        }
        
        ExternalToolStepData l_data = getRuntimeConfigData(l_task, l_config);
        // The tool chosen for this node decides which bundle is loaded, because its id is the
        // subactivity id used for the bundle lookup.
        ExternalToolCallConf l_toolConfig = l_data.getSelectedTool();
        MessageBundle l_bundle = loadToolBundle(l_toolConfig.getId(), l_config, l_context.getContextUser());
        // loadToolBundle falls back to the default bundle, so this check only fires if that
        // fallback itself yields null.
        if (l_bundle == null) {
            return "XM_MESSAGE_WF_EXT_TOOL_ERR_NO_BUNDLE";
        }

        // The boolean argument is true only when the step continues on a transformed file.
        ExternalToolCall l_call = new ExternalToolCall(l_toolConfig, l_data.getContinueWorkflowOn() == ExternalToolStepConfig.ContinueOn.TRANSFORMED_FILE);

        String l_destinationFolder = null;
        // For the originating choice the folder is the parent of the workflow target's name;
        // without a target a path is used that cannot exist in storage.
        if (l_data.getDestinationFolderType() == ExternalToolStepData.DestinationFolder.ORIGINATING) {

            FileSystemEntry l_entry = l_flow.getWorkflowTarget();
            if (l_entry == null) {
                // Be sure that this location does not exist in the SAN!
                l_destinationFolder = "///nonexistantdir";
            } else {
                l_destinationFolder = l_entry.getName();
                l_destinationFolder = FileSystemUtil.getParentFullName(l_destinationFolder);
            }

        } else {
            // Any other destination type uses the folder typed into the step data.
            l_destinationFolder = l_data.getCustomDestinationFolder();
        }

        ExternalToolCall.Result l_result = l_call.callTransformation(getDocflowTaskInstance(), l_destinationFolder, getExecutionContext());
        // On failure, roll back the execution context and obtain the task object again.
        if(l_result != ExternalToolCall.Result.CALL_OK_FALSE && l_result != ExternalToolCall.Result.CALL_OK_TRUE) {
            // After a rollback the earlier task and runtime-data references are replaced, so the
            // exit code below is written to the task object obtained after the rollback.
            rollbackExecContext();
            l_task = getDocflowTaskInstance();
            l_runtimeData = (ExternalToolRuntimeData)l_task.getExtRuntimeData();
        }

        // The exit code is recorded for successful and failed calls alike, as long as the call set
        // one.
        if (l_call.getExitCode() != DEFAULT_EXITCODE) {
            l_runtimeData.setExitCode(l_call.getExitCode());
        }

        if (l_result == ExternalToolCall.Result.CALL_OK_TRUE || l_result == ExternalToolCall.Result.CALL_OK_FALSE) {
            // Store the status produced by the call

            String l_status = l_call.getResultStatusString();
            // The tool's status string is translated with the tool bundle; a null or empty status
            // leaves the stored specific status untouched.
            if (l_status != null && l_status.length() > 0) {
                l_status = DocflowDispatcher.customTrans(l_bundle, l_status, null);
                l_runtimeData.setSpecificStatus(l_status);
            }

            // CALL_OK_TRUE and CALL_OK_FALSE differ only in the boolean step result stored here.
            if (l_result ==  ExternalToolCall.Result.CALL_OK_TRUE) {
                setStepResult(true);
            } else {
                setStepResult(false);
            }
            return null;
        }
        
        // Most failures return a bare message key that setError translates later; EXIT_CODE_ERROR,
        // PARAMETER_RESOLVING_ERROR and PERMISSION_DENIED_UPLOADING_FILE return text already
        // translated with the tool's own error string or user details.
        if (l_result == ExternalToolCall.Result.CALL_ERROR) {
            return "XM_MESSAGE_WF_EXT_TOOL_ERR_OS_ERROR";
        } else if (l_result == ExternalToolCall.Result.EXIT_CODE_ERROR) {
            String l_errorMsg = DocflowDispatcher.customTrans(l_bundle, l_call.getTransformationErrorString(), null);
            // The literal placeholder is replaced with the exit code, so "tool failed with
            // %exitcode%" and exit code 3 become "tool failed with 3".
            l_errorMsg = l_errorMsg.replaceAll("%exitcode%", Integer.valueOf(l_call.getExitCode()).toString());
            return DocflowDispatcher.trans("XM_MESSAGE_WF_EXT_TOOL_ERR_EXIT_CODE", new Object[] { l_errorMsg }, l_context);
        } else if (l_result == ExternalToolCall.Result.FILE_NOT_PRODUCED) {
            return "XM_MESSAGE_WF_EXT_TOOL_ERR_NO_FILE_PRODUCED";
        } else if (l_result == ExternalToolCall.Result.GENERAL_WFS_FILE_ERROR) {
            return "XM_MESSAGE_WF_EXT_TOOL_ERR_NO_FILE_ERROR";
        } else if (l_result == ExternalToolCall.Result.KILLED_BY_TIMEOUT) {
            return "XM_MESSAGE_WF_EXT_TOOL_ERR_TIMEOUT";
        } else if (l_result == ExternalToolCall.Result.NEW_FILE_CREATION_ERROR) {
            return "XM_MESSAGE_WF_EXT_TOOL_ERR_CREATE_NEW_FILE";
        } else if (l_result == ExternalToolCall.Result.NEW_FILE_DIRECTORY_NOT_FOUND) {
            return "XM_MESSAGE_WF_EXT_TOOL_ERR_NO_NEW_WFS_FOLDER";
        } else if (l_result == ExternalToolCall.Result.NEW_FILE_INVALID_NAME) {
            return "XM_MESSAGE_WF_EXT_TOOL_ERR_INVALID_NEW_NAME";
        } else if (l_result == ExternalToolCall.Result.NEW_FILE_INVALID_CONTENT_TYPE) {
            return "XM_MESSAGE_WF_EXT_TOOL_ERR_INVALID_CONTENT_TYPE";
        } else if (l_result == ExternalToolCall.Result.NEW_FILE_LOCKED) {
            return "XM_MESSAGE_WF_EXT_TOOL_ERR_NEW_FILE_LOCKED";
        } else if (l_result == ExternalToolCall.Result.NOT_ALLOWED_OVERWRITE) {
            return "XM_MESSAGE_WF_EXT_TOOL_ERR_OVERWRITE_DISABLED";
        } else if (l_result == ExternalToolCall.Result.OLD_FILE_CREATION_ERROR) {
            return "XM_MESSAGE_WF_EXT_TOOL_ERR_CREATE_OLD_FILE";
        } else if (l_result == ExternalToolCall.Result.PARAMETER_RESOLVING_ERROR) {
            return DocflowDispatcher.trans("XM_MESSAGE_WF_EXT_TOOL_ERR_PARAMETER",
                    new Object[] { DocflowDispatcher.customTrans(l_bundle, l_call.getTransformationErrorString(), null) },
                    l_context);
        } else if(l_result == ExternalToolCall.Result.PERMISSION_DENIED_UPLOADING_FILE) {
            // A missing user display name or output path is replaced by a translated "unknown"
            // label so the message always has both arguments.
            String l_userName = WorkflowWebuiCommon.getExecutionUserDisplayName(l_task, l_context);
            if(l_userName == null) {
                l_userName = DocflowDispatcher.trans("XM_MESSAGE_WF_UNKNOWN_DISPLAY_NAME", l_context);
            }
            String l_path = l_call.getOutputFileWfsFullName();
            if(l_path == null || l_path.length() == 0) {
                l_path = DocflowDispatcher.trans("XM_LABEL_WF_UNKNOWN", l_context);
            }
            return DocflowDispatcher.trans("XM_MESSAGE_WF_EXT_TOOL_ERR_UPLOAD_NO_PERMISSION",
                    new Object[] {l_userName, l_path},
                    l_context);               
        } else if (l_result == ExternalToolCall.Result.QUOTA_EXCEEDED) {
            return "XM_MESSAGE_WF_EXT_TOOL_ERR_QUOTA";
        } else if (l_result == ExternalToolCall.Result.TEMP_DIR_NOT_CREATED) {
            return "XM_MESSAGE_WF_EXT_TOOL_ERR_CREATE_TEMP_DIR";
        } else if (l_result == ExternalToolCall.Result.WFS_OLD_FILE_IS_DIRECTORY) {
            return "XM_MESSAGE_WF_EXT_TOOL_ERR_FOLDER_DISALLOWED";
        } else if (l_result == ExternalToolCall.Result.WFS_OLD_FILE_NOT_FOUND) {
            return "XM_MESSAGE_WF_EXT_TOOL_ERR_OLD_FILE_NA";
        } else if (l_result == ExternalToolCall.Result.WORKING_DIR_NOT_FOUND) {
            return "XM_MESSAGE_WF_EXT_TOOL_ERR_WORKING_DIR_NA";
        } else if (l_result == ExternalToolCall.Result.OLD_FILE_INVALID_NAME) {
            return "XM_MESSAGE_WF_EXT_TOOL_ERR_INVALID_NAME";
        } else {
            // A Result not handled above throws instead of returning, so prepare never reaches
            // setError and the exception propagates to the caller.
            throw new WorkflowException("Internal error - missing Result code " + l_result);
        }
    }

    /**
     * <p>this will translate the message and put the task into error for the error assignee.</p>
     *
     * @param p_messageKey
     * @throws WorkflowException
     */
    private void setError(String p_messageKey) throws WorkflowException {
        // The translated status is used both on its own and inside the notification text, and both
        // go to the error assignee.
        String l_errorStatus = DocflowDispatcher.trans(p_messageKey, getExecutionContext());

        String l_notification = DocflowDispatcher.trans("XM_MESSAGE_WF_ERROR_DURING_TASK_EXECUTION", new Object[] { l_errorStatus },
                getExecutionContext());
        setTaskIntoError(getErrorAssignee(), l_errorStatus, l_notification);
    }
}
