/*
 * Wraps one custom step of a workflow definition, holding its class name and the CustomStepBase
 * object that carries the step-specific data. It reads and writes the <step> element around that
 * object's own XML. The constructor remaps pre-7.0 class names before creating empty step data,
 * which readFromXml then fills, so construction must come before reading. A parameters-enabled
 * flag and instruction text drive the parametrizable and parametrized step lists and the
 * design-time completeness check.
 */
package com.bridelin.workflow.upgrade.migrate60to70.copy.webview.workflow.extensibility.def;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;
import com.bridelin.webui.RequestData;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.graph.exe.WorkflowUtils;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.webview.workflow.extensions.approval.ApprovalStep;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.webview.workflow.extensions.control.RestartOrAbortStep;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.api.graph.def.DefinitionFactory;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.api.graph.def.XmlParsingTree;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class Step extends StepBase {

    public Step(String p_stepClass, Context p_context) throws WorkflowException {
        super(p_context);
        // The original name is kept here and written back as the customstep attribute; only the
        // name used to instantiate the step data is remapped below.
        m_stepClass = p_stepClass;
        String l_stepClass = m_stepClass;
        // Map pre-7.0 step class names to their migration copies
        if (l_stepClass.equals("com.bridelin.webview.workflow.extensions.approval.ApprovalStep")) {
            l_stepClass = ApprovalStep.class.getName();
        } else if (l_stepClass.equals("com.bridelin.webview.workflow.extensions.control.RestartOrAbortStep")) {
            l_stepClass = RestartOrAbortStep.class.getName();
        } else if (l_stepClass.equals("com.bridelin.webview.workflow.extensibility.def.NoopStep")) {
            l_stepClass = NoopStep.class.getName();
        }
        // A class name not listed above is passed on unchanged.
        m_stepData = CustomStepBase.createEmptyStep(l_stepClass, p_context);
        // The default instructions come from the step data; readFromXml later overwrites them with
        // the stored attribute.
        setParameterInstructions(m_stepData.getDefaultRuntimeParameterInstructions());
    }

    public Step(String p_stepClass, String p_xml, boolean p_fromPersist, Context p_context) throws WorkflowException {
        this(p_stepClass, p_context);

        // Parses the XML string and loads it through readFromXml, after the other constructor has
        // created the empty step data.
        XmlParsingTree l_tree = DefinitionFactory.getParsingTree(p_xml);
        readFromXml(l_tree, p_fromPersist);
    }

    @Override
    public void readFromXml(XmlParsingTree p_tree, boolean p_fromPersist) throws WorkflowException {
        if (!p_tree.getElementName().equals(TAG_STEP)) {
            throw new WorkflowException("<" + TAG_STEP + "> expected");
        }

        // The base reads expanded and id, and the id check below depends on that value.
        super.readFromXml(p_tree, p_fromPersist);

        // pre-parameters parsing attributes
        if ("true".equals(p_tree.getAttribute(ATTRIB_PARAMS_ENABLED))) {
            // Only the exact string "true" enables parameters; any other value, or none, disables
            // them.
            m_paramsEnabled = true;
        } else {
            m_paramsEnabled = false;
        }

        m_paramInstructions = p_tree.getAttribute(ATTRIB_PARAM_INSTRUCTIONS);

        // step type-specific logic
        if (p_tree.moveToFirstChild()) {
            // The first child element holds the step-type data and goes to the step data object,
            // which must leave the cursor on that child so moveToParent returns to <step>.
            m_stepData.readFromXml(p_tree);
            // ugly way to check whether the subclass moved the parsing tree back to its start
            p_tree.moveToParent();
        }

        String l_msg = "The method " + m_stepClass + ".readFromXml does not return the parser current "
                + "element to the element where it was called from." + "Use XmlParsingTree.moveToParent appropriately.";
        // After parsing, the cursor must be back on this <step> element with the same id;
        // otherwise the step data's readFromXml left it elsewhere, and the error names the step
        // class.
        if (!p_tree.getElementName().equals(TAG_STEP)) {
            throw new WorkflowException(l_msg);
        }
        if (!(new Integer(getID()).toString().equals(p_tree.getAttribute("id")))) {
            throw new WorkflowException(l_msg);
        }

        // post-parameters parsing logic
        m_stepData.setStepId(getID());
    }

    public boolean isParametersSet() {
        return m_paramsEnabled;
    }

    @Override
    public Set<String> getParticipantsWhoNeedFileReadable() {
        return m_stepData.getParticipantsWhoNeedFileReadable();
    }

    public void setParameters(boolean p_enabled) {
        m_paramsEnabled = p_enabled;
    }

    public String getParameterInstructions() {
        return m_paramInstructions;
    }

    @Override
    public List<Step> getParametrizableSteps() {
        List<Step> l_steps = new ArrayList<Step>();
        // Returns a one-element list when the step data allows parameter collection, else an empty
        // list, so StepGroup can concatenate its children's results.
        if (getStepData().allowsParameterCollection()) {
            l_steps.add(this);
        }
        return l_steps;
    }

    @Override
    public List<Step> getParametrizedSteps() {
        List<Step> l_steps = new ArrayList<Step>();
        // Unlike getParametrizableSteps, this also requires parameters to be enabled.
        if (getStepData().allowsParameterCollection() && isParametersSet()) {
            l_steps.add(this);
        }
        return l_steps;
    }

    public void setParameterInstructions(String p_instructions) {
        m_paramInstructions = p_instructions;
    }

    public String getPluggableJspPath() throws WorkflowException {
        // The name is always empty here, so the path check never fires and the result is always
        // "docflowext/com_bridelin_plugtemplate.jsp".
        String l_name = "";
        if (l_name.indexOf("/") != -1) {
            throw new WorkflowException("The method " + m_stepClass + ":" + "getJSPToInclude "
                    + "should return the JSP name only, not a path.");
        }
        if (l_name == null || l_name.length() == 0) {
            l_name = "com_bridelin_plugtemplate.jsp";
        }
        return "docflowext/" + l_name;
    }

    @Override
    public String saveToXml(boolean p_forPersist) {
        // Builds <step expanded=... id=... customstep=... params_enabled=... params_instr=...>,
        // then the step data's XML and </step>; with p_forPersist the base leaves out expanded.
        return "<" + TAG_STEP + " " + super.saveToXml(p_forPersist) + " " + ATTRIB_CUSTOM_STEP + "='" + m_stepClass + "'"
                + " " + ATTRIB_PARAMS_ENABLED + "=" + (m_paramsEnabled ? "'true'" : "'false'") + " "
                + ATTRIB_PARAM_INSTRUCTIONS + "='" + WorkflowUtils.escapeXml(m_paramInstructions) + "'" + ">\n" + m_stepData.saveToXml(p_forPersist) + "</"
                + TAG_STEP + ">\n";
    }

    public CustomStepBase getStepData() {
        return m_stepData;
    }

    /**
     * Returns null, so StepGroup never picks a plain step as the JSP to redirect to.
     */
    @Override
    public String applyParametersFromHTTP(RequestData p_rd, Set<Integer> p_dedicatedToSteps) throws WorkflowException {
        // nothing for normal steps
        return null;
    }

    @Override
    public boolean isDesignTimeDataComplete() {
        // Evaluated as (design-time complete and parameters set) or runtime complete, so complete
        // runtime data suffices on its own.
        return m_stepData.isDesignTimeDataComplete() && isParametersSet() || m_stepData.isRuntimeDataComplete();
    }

    @Override
    public boolean isRuntimeDataComplete() {
        return m_stepData.isRuntimeDataComplete();
    }

    @Override
    public int getCustomJspRedirectStep() {
        // A step is its own redirect target; StepGroup reads this after a child returns a JSP.
        return getID();
    }

    /**
     * Set from the params_enabled attribute or setParameters; it gates getParametrizedSteps and
     * design-time completeness.
     */
    private boolean m_paramsEnabled = false;
    private String m_paramInstructions = null;

    // properties
    private String m_stepClass;

    /**
     * Created in the constructor. It receives the step's id after parsing and whenever a StepGroup
     * adds the step.
     */
    private CustomStepBase m_stepData;

    /**
     * StepGroup also uses these element and attribute names to recognise and construct child
     * steps.
     */
    static final String TAG_STEP = "step";
    static final String ATTRIB_CUSTOM_STEP = "customstep";

    static final String ATTRIB_PARAMS_ENABLED = "params_enabled";
    static final String ATTRIB_PARAM_INSTRUCTIONS = "params_instr";

    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/upgrade/migrate60to70/copy/webview/workflow/extensibility/def/Step.java#7 $");
    }
}
