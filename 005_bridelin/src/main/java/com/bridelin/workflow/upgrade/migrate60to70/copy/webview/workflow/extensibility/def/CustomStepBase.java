package com.bridelin.workflow.upgrade.migrate60to70.copy.webview.workflow.extensibility.def;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.api.graph.def.DefinitionFactory;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.api.graph.def.XmlParsingTree;

import java.util.HashSet;
import java.util.Set;

/** 
 * An abstract class which is responsible for:
 * <ul>
 * <li>Maintaining custom step variables
 * <li>Transforming the variables to and from XML.
 * <li>Creating Workflow API logic which represents the custom steps at execution-time.
 * </ul>
 */
public abstract class CustomStepBase
{

  /** 
   * Transform the variable values from XML.
   */
  public abstract void readFromXml(XmlParsingTree p_tree) throws WorkflowException;

  /** 
   * Transform the variable values to XML.
   */
  public abstract String saveToXml(boolean p_forPersistent);

  /** 
   * Indicates whether parameter collection is possible for this custom step
   * @return True when parameter collection is possible
   */
  public boolean allowsParameterCollection()
  {
    return false;
  }

  /** 
   * Examines whether the runtime data required to create the runtime workflow logic are set.
   * When this method returns true, the step can be used as a part of a runtime-enabled template.
   */
  public abstract boolean isRuntimeDataComplete();

  /** 
   * Examines whether the design time data of the step are complete.
   * @return true if current values are valid.
   */
  public abstract boolean isDesignTimeDataComplete();

  /** 
   * Reveals whether the step describes a predicate or not.
   * @return true if the step is a predicate.
   */
  public abstract boolean isPredicate();

  /** 
   * Must return a user-readable text string for the step
   * for user information and error reporting.
   */
  public abstract String getStepUserLabel();

  /** 
   * Must return a user-readable text string shown for the collapsed step.
   */
  public abstract String getCollapsedStepText();

  /** 
   * Returns the resource key of the default instructions shown to the user
   * when runtime parameters are collected. Override to provide more meaningful instructions.
   */
  public String getDefaultRuntimeParameterInstructions()
  {
    return "XM_LABEL_WF_DEFAULT_RT_PAR_INSTRS";
  }

  /** 
   * Adds the runtime workflow logic representing this step.
   * @param p_builder The builder instance used for building workflow logic.
   * @throws WorkflowException Thrown if the workflow logic cannot be added.
   */
  public abstract void addWorkflowLogic(WorkflowBuilder p_builder) throws WorkflowException;

  /** 
   * Creates a step from XML. Calls createEmptyStep and then its readFromXml method.
   * @param p_stepClass Class to be created
   * @param p_xml The XML representation of the requested step
   * @param p_fromPersist Whether the template is read from persistent storage
   * @param p_context The template context
   * @return The step built
   * @throws WorkflowException thrown when the step cannot be created or the XML cannot be parsed
   */
  public static final CustomStepBase createStepFromXml(String p_stepClass, String p_xml,
      boolean p_fromPersist, Context p_context)
      throws WorkflowException
  {
    // The step is bound to its context, and its initialize() has run, before readFromXml is
    // called, so readFromXml can overwrite the initialized defaults.
    CustomStepBase l_step = createEmptyStep(p_stepClass, p_context);
    XmlParsingTree l_tree = DefinitionFactory.getParsingTree(p_xml);
    l_step.readFromXml(l_tree);
    return l_step;
  }

  /**
   * Creates an empty step instance of the class passed in <code>p_stepClass</code>
   * and binds it to the given context.
   * @param p_stepClass Class to be created
   * @param p_context The context used in template 
   * @return The step
   * @throws WorkflowException If the class could not be instantiated
   */
  public static final CustomStepBase createEmptyStep(String p_stepClass, Context p_context)
      throws WorkflowException
  {
    // Both a null result and a failed cast are rejected: a class that is not a CustomStepBase
    // throws either here or in instantiate.
    CustomStepBase l_stepData = (CustomStepBase) WorkflowBuilder.instantiate(p_stepClass,
        CustomStepBase.class);
    if (l_stepData == null)
    {
      throw new WorkflowException("Could not instantiate the class " + p_stepClass);
    }
    l_stepData.setContext(p_context);
    return l_stepData;
  }

  /**
   * The method to obtain the ID of this step.
   * @return The assigned ID, or -1 if none has been assigned
   */
  public final int getStepID()
  {
    return m_stepId;
  }

  /**
   * Returns the names of participants who must have read privileges to the file
   * associated with the workflow to successfully complete this step.
   * @return Set of participant names; empty by default
   */
  public Set<String> getParticipantsWhoNeedFileReadable()
  {
    return new HashSet<String>();
  }

  /**
   * Indicates whether this step is obsolete.
   * @return whether this step is obsolete
   */
  public boolean isDeprecated()
  {
    return false;
  }

  /**
   * Returns the context this step is bound to.
   */
  protected Context getContext()
  {
    return m_context;
  }

  /**
   * The constructor is protected and does not bind a context. Steps created through
   * createEmptyStep get their context, and run initialize(), right after construction.
   */
  protected CustomStepBase()
  {
  }

  /**
   * Called when the step gets bound to a context. Override to initialize
   * the step variables.
   */
  protected void initialize()
  {
  }

  /**
   * Sets the ID of this step.
   * @param p_stepId the new ID
   */
  void setStepId(int p_stepId)
  {
    m_stepId = p_stepId;
  }

  /**
   * Binds the step to the given context and initializes it.
   * @param p_context The context that this step will be bound to
   */
  private void setContext(Context p_context)
  {
    m_context = p_context;
    // initialize() runs each time a context is set, so subclasses see the context already assigned
    // when they initialize.
    initialize();
  }

  /**
   * The ID of the object in associated template. 
   * -1 means that it has not been assigned yet.
   */
  private int m_stepId = -1;

  private Context m_context = null;
  static
  {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/upgrade/migrate60to70/copy/webview/workflow/extensibility/def/CustomStepBase.java#7 $");
  }

}
