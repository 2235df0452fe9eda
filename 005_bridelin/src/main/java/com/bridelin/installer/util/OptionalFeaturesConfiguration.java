/*
 * Runs a console menu that turns on optional features by setting global parameters to "TRUE".
 * askQuestions reads numbered choices and hands each valid nonzero one to enableFeature.
 * enableFeature reads the feature's message keys, parameter id and dependencies from the
 * m_features table by row number. A feature's dependencies are enabled first, all within one
 * Context from getContext, which is committed once at the end. The RM entry is shown and accepted
 * only when the rmEnabled runtime property is true.
 */
package com.bridelin.installer.util;

import com.bridelin.common.ParameterMaster;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.ContextFactory;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.security.api.UserBase;
import com.bridelin.security.api.BridelinCorePrincipalManager;
import com.bridelin.storageServer.admin.api.Parameter;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.installer.InstallModel;
import com.bridelin.storageServer.api.installer.InstallModelException;
import com.bridelin.util.RuntimeProperties;
import com.bridelin.workflow.WorkflowSubsystemInitializer;

import java.io.IOException;
import java.util.Properties;

/**
 * UI for enabling optional features
 */
public class OptionalFeaturesConfiguration {

    public OptionalFeaturesConfiguration(InstallModel p_model, ClassLoaderUtil p_loaderUtil) {
        m_model = p_model;
        m_loaderUtil = p_loaderUtil;
        // m_invalidOption is the first number past the menu. The table's 4 rows give 4 with RM
        // enabled, allowing choices 0 to 3. Without RM it is 3, allowing 0 to 2, so RM cannot be
        // picked.
        m_rmEnabled = isRMEnabled();
        m_invalidOption = (m_features.length) - (m_rmEnabled ? 0 : 1);
    }

    public void askQuestions(SafeBufferedReader p_reader) throws IOException, BridelinException {

        int l_choice;

        do {
            printMenu();

            String l_num = InstallerUtil.trimString(p_reader.readLine());
            // Empty or null input exits.
            if (l_num == null || l_num.length() == 0) {
                l_choice = EXIT;
            }
            else {
                try {
                    l_choice = Integer.parseInt(l_num);
                } catch (NumberFormatException l_nfe) {
                    // Unparsable input is mapped onto m_invalidOption so the range test below
                    // skips it.
                    l_choice = m_invalidOption;
                    InstallerUtil.println("INVALID_CHOICE");
                }
            }

            // continue in a do-while jumps to the loop condition. Rejected input, including
            // out-of-range numbers that print no message, therefore just redisplays the menu
            // unless the reader is closed.
            if (l_choice >= m_invalidOption || l_choice < 0) {
                continue;
            }
            // Only accepted choices are logged, 0 included.
            InstallerUtil.logResponse(Integer.toString(l_choice), false);

            if (l_choice != EXIT) {
                enableFeature(l_choice);
            }

        } while (l_choice != EXIT && !p_reader.isClosed());
    }

    /**
     * The indent printed before the RM check serves whichever line follows it, and the indent
     * inside the branch serves the exit line. Every entry thus gets four spaces whether RM is
     * listed or not.
     */
    private void printMenu() throws IOException, InstallModelException {
        InstallerUtil.println();
        InstallerUtil.println("CONFIGURE_OPTIONAL_FEATURES");

        InstallerUtil.print("    ");
        InstallerUtil.println("ENABLE_OPTIONAL_CLASSIFICATION");
        InstallerUtil.print("    ");
        InstallerUtil.println("ENABLE_OPTIONAL_WORKFLOW");
        InstallerUtil.print("    ");
        if (m_rmEnabled) {
            InstallerUtil.println("ENABLE_OPTIONAL_RM");
            InstallerUtil.print("    ");
        }
        InstallerUtil.println("EXIT_OPTIONAL_FEATURES");
        InstallerUtil.print("[0]: ");
    }

    // Variable storage of Optional Feature configuration
    // Index 0 is never used or referenced and we leave indexes intact
    // so as to be able to easily refer to optional features by integer ID
    private static Object[][] m_features = {
        {}, {"CLASSIFICATION_PREAMBLE", "ENABLING_CLASSIFICATION", "CLASSIFICATION_INSTALL_SUCCESS",
         Parameters.CLASSIFICATION_ENABLED_FLAG, new Integer[] {}},
        {"WORKFLOW_PREAMBLE", "ENABLING_WORKFLOW", "WORKFLOW_INSTALL_SUCCESS",
         Parameters.WORKFLOW_ENABLED_FLAG, new Integer[] {}},
        {"RM_PREAMBLE", "ENABLING_RM", "RM_INSTALL_SUCCESS",
         Parameters.RM_ENABLED_FLAG, new Integer[] {1, 2}}
    };

    private static final int EXIT = 0;
    /**
     * Feature number of the workflow row. It needs enableWorkflowIfNotEnabled before its parameter
     * is set, including when it is enabled as a dependency.
     */
    private static final int ENABLE_WORKFLOW = 2;

    /**
     * Both are fixed at construction, so printMenu and askQuestions agree on whether RM is
     * offered.
     */
    private final boolean m_rmEnabled;
    private final int m_invalidOption;

    private ClassLoaderUtil m_loaderUtil;
    private InstallModel m_model;

    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/installer/util/OptionalFeaturesConfiguration.java#24 $");
    }

    private static boolean isRMEnabled() {
        // Reads the runtime property on each construction, defaulting to false.
        return RuntimeProperties.getInstance().getBooleanValue("OptionalFeaturesConfiguration.rmEnabled", false);
    }

    private void enableFeature(int p_feature) throws IOException, BridelinException {
        // The driver check and the schema upgrade check run before any question. An outdated
        // schema aborts with UPGRADE_WFS_FIRST, so nothing is asked or changed.
        m_loaderUtil.ensureJDBCDriverInPath(m_model.getGlobalSchema());
        if (m_model.getGlobalSchema().needsUpgrade()) {
                InstallerUtil.println("UPGRADE_WFS_FIRST");
                return;
        }
        Question l_question = new Question((String) m_features[p_feature][0]);
        l_question.setDefault("1");
        // Only the answer "1" proceeds, and "1" is also the default offered.
        if (l_question.askOneTwo("YES_NO").equals("1")) {
            Context l_context = getContext();

            Parameter l_param = null;

            // Column 4 lists feature numbers to enable first. RM's {1, 2} enables classification
            // and then workflow, each with its own messages, before RM itself.
            Integer[] l_dependencies = (Integer[]) m_features[p_feature][4];
            if (l_dependencies != null && l_dependencies.length > 0) {
                int l_feature = 0;
                for (int i = 0; i < l_dependencies.length; i++) {
                    l_feature = l_dependencies[i];
                    InstallerUtil.println();
                    InstallerUtil.println();
                    InstallerUtil.println((String) m_features[l_feature][1]);

                    // Column 3 holds the global parameter id, cast to Integer.
                    l_param = ParameterMaster.getGlobalParameter((Integer) m_features[l_feature][3]);

                    if (l_feature == ENABLE_WORKFLOW) {
                        WorkflowSubsystemInitializer.enableWorkflowIfNotEnabled(l_context);
                    }
                    l_param.setParameterValue("TRUE", l_context);

                    InstallerUtil.println((String) m_features[l_feature][2]);
                }
            }

            InstallerUtil.println();
            InstallerUtil.println();
            InstallerUtil.println((String) m_features[p_feature][1]);

            if (p_feature == ENABLE_WORKFLOW) {
                WorkflowSubsystemInitializer.enableWorkflowIfNotEnabled(l_context);
            }
            l_param = ParameterMaster.getGlobalParameter((Integer) m_features[p_feature][3]);

            l_param.setParameterValue("TRUE", l_context);
            // A single commit covers every parameter set above, dependencies included. An
            // exception thrown before this line means the commit is never reached.
            l_context.commitContext();

            InstallerUtil.println((String) m_features[p_feature][2]);
        }
    }

    /**
     * Builds a context for the unauthenticated principal with empty properties, after
     * ensureServerCanLoad. One context serves the whole enableFeature call.
     */
    private Context getContext() throws BridelinException {
        m_loaderUtil.ensureServerCanLoad();

        BridelinCorePrincipalManager l_xyCoreInstance = PrincipalManager.getBridelinCorePrincipalManagerImpl();
        UserBase l_user = l_xyCoreInstance.getUnauthenticatedPrincipal();
        return ContextFactory.create(l_user, new Properties());
    }
}
