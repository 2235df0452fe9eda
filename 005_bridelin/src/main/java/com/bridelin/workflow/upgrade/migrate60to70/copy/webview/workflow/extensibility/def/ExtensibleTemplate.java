package com.bridelin.workflow.upgrade.migrate60to70.copy.webview.workflow.extensibility.def;

import com.bridelin.HotfixVersion;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;
import com.bridelin.webui.RequestData;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.graph.exe.WorkflowUtils;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.api.graph.def.DefinitionFactory;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.api.graph.def.ProcessDefinition;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.api.graph.def.XmlParsingTree;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A workflow template built from a tree of steps, with notification settings.
 * It can be serialized to and read from XML and turned into workflow logic.
 */
public class ExtensibleTemplate
{
  /**
   * Creates an empty <TT>ExtensibleTemplate</TT> object.
   * @param p_context An arbitrary context object which should be provided by corresponding instance of WorkflowService
   */
  public ExtensibleTemplate(Context p_context)
  {
    m_rootGroup = new RootStep(p_context);
  }

  /**
   * Constructor for obtaining a template from its XML representation.
   * @param p_xmlString The template XML definition
   * @param p_fromPersistent Whether the XML string was retrieved from 
   * the persistent storage
   * @param p_context An arbitrary context object which should be provided by corresponding instance of WorkflowService
   * @throws WorkflowException When we can't get parsing tree for p_xmlString or the main element
   * is not a template element.
   */
  public ExtensibleTemplate(String p_xmlString, boolean p_fromPersistent, Context p_context) throws WorkflowException
  {
    // The attribute reads below assume the tree is positioned on the root element when
    // getParsingTree returns it.
    XmlParsingTree l_tree = DefinitionFactory.getParsingTree(p_xmlString);
    if (!TAG_DOCFLOW_TEMPLATE.equals(l_tree.getElementName()))
    {
      throw new WorkflowException("Main XML tag invalid in XML template definition");
    }
    String notify = l_tree.getAttribute(ATTR_NOTIFICATION_FLAG);
    // Any value other than the exact string "true", including a missing attribute (read as ""),
    // turns the flag off.
    if ("true".equals(notify))
    {
      m_notifications = true;
    }
    else
    {
      m_notifications = false;
    }

    notify = l_tree.getAttribute(ATTR_SUBMITTER_FLAG);
    if ("true".equals(notify))
    {
      m_submitterAdmins = true;
    }
    else
    {
      m_submitterAdmins = false;
    }

    String l_notifyFlag = l_tree.getAttribute(ATTR_NOTIFYWHO_FLAG);
    // Any unrecognized or missing value falls back to TEMPLATE_OWNER.
    if (OwnerType.PROCESS_SUBMITTER.toString().equals(l_notifyFlag))
    {
      m_notificationsTo = OwnerType.PROCESS_SUBMITTER;
    }
    else
    {
      m_notificationsTo = OwnerType.TEMPLATE_OWNER;
    }
    // The return value is ignored. For a template element with no children, the tree stays on the
    // root element and the RootStep reads from there.
    l_tree.moveToFirstChild();
    m_rootGroup = new RootStep(p_context);
    m_rootGroup.readFromXml(l_tree, p_fromPersistent);
  }

  /**
  * Returns the top-level/root step in a structure of steps.
  */
  public StepGroup getRoot()
  {
    return m_rootGroup;
  }

  /**
   * Applies parameter values from HTTP.
   * @return Textual identification of the step for which the operation was not possible, or empty string
   *         indicating success of applying all values.
   */
  public String applyParametersFromHTTP(RequestData p_rd, Set<Integer> p_dedicatedToSteps) throws WorkflowException
  {
    return getRoot().applyParametersFromHTTP(p_rd, p_dedicatedToSteps);
  }

  /** 
   * Returns an API object representing extensible template as
   * complete workflow logic.
   * @param p_label Name of the workflow that is to be displayed to users.
   * @return API object representing template
   * @throws WorkflowException if the runtime data of the template are not complete.
   */
  public ProcessDefinition createWorkflowLogic(String p_label) throws WorkflowException
  {
    if (!isRuntimeDataComplete())
    {
      throw new WorkflowException("Cannot generate workflow for this template. There are custom steps with uncomplete data. See the method CustomStepBase.isRuntimeDataComplete");
    }
    WorkflowBuilder l_builder = new WorkflowBuilder();
    l_builder.generateWorkflow(this, p_label);
    return l_builder.getProcessDefinition();
  }

  /**
   * Returns the XML representation of the template, escaped.
   * @param forPersistent If true then the XML is for persistent storage operation, otherwise
   *                       it is not.
   * @return The safe version of template string.
   */
  public String saveToSafeXml(boolean forPersistent)
  {
    // The whole document is escaped after it is built, so the resulting string is no longer XML
    // that can be parsed directly.
    return WorkflowUtils.escapeXml(saveToXml(forPersistent));
  }

  /** 
   * Returns the XML representation of the template.
   * @param p_forPersistent If true then the XML is for persistent storage operation, otherwise
   *                       it is not.
   */
  public String saveToXml(boolean p_forPersistent)
  {
    StringBuilder l_builder = new StringBuilder();
    // The attribute values are written without escaping, but booleans, enum names and the patch
    // version are the only values written here.
    l_builder.append("<").append(TAG_DOCFLOW_TEMPLATE);
    l_builder.append(" ").append(ATTR_NOTIFICATION_FLAG).append("='");
    l_builder.append(m_notifications ? "true" : "false");
    l_builder.append("' ");
    l_builder.append(ATTR_SUBMITTER_FLAG).append("='");
    l_builder.append(m_submitterAdmins ? "true" : "false");
    l_builder.append("' ");
    l_builder.append(ATTR_NOTIFYWHO_FLAG).append("='");
    l_builder.append(m_notificationsTo.toString());
    l_builder.append("' ");
    // The version attribute is written on save but never read back by the parsing constructor.
    l_builder.append("version").append("='").append(HotfixVersion.getPatchVersion());
    l_builder.append("'>\n");
    l_builder.append(m_rootGroup.saveToXml(p_forPersistent));
    l_builder.append("</").append(TAG_DOCFLOW_TEMPLATE).append(">");
    return l_builder.toString();
  }

  /**
   * Finds a step in the template, or returns null when the step is not found.
   * @param p_id Step ID
   * @return Step, or null when no step was found.
   */
  public StepBase findStep(int p_id)
  {
    return m_rootGroup.findStep(p_id);
  }

  /**
   * Expands or collapses all steps in the step group.
   * @param p_expand Whether to expand the steps, or collapse them
   */
  public void expandCollapseAll(boolean p_expand)
  {
    m_rootGroup.expandCollapseAll(p_expand);
  }

  /**
   * Verifies whether the template is completely expanded,
   * so that the Expand/Collapse All button can be drawn appropriately.
   * @return true or false
   */
  public boolean isCompletelyExpanded()
  {
    return m_rootGroup.isCompletelyExpanded();
  }

  /**
   * Confirms whether a certain step can be moved up or down among its siblings.
   * The first step can not be moved up and the last step can not be moved down.
   * @param p_stepID The step that is to be moved 
   * @param p_up A step is moved up or down
   * @return whether the operation is valid
   */
  public boolean isStepMovable(int p_stepID, boolean p_up)
  {
    StepBase l_step = findStep(p_stepID);
    if (l_step == null)
    {
      return false;
    }
    if (p_up)
    {
      // Moving up requires an index above zero, and moving down requires an index below siblings
      // minus one. For example, with 3 siblings, the step at index 2 cannot move down.
      return l_step.getIndexInsideParent() > 0;
    }
    return l_step.getIndexInsideParent() < (l_step.getNumberOfSiblings() - 1);
  }

  /**
   * Moves a step up or down in its parent's step group,
   * if isStepMovable() allows it.
   * @param p_stepID The step that is to be moved 
   * @param p_up A step is moved up or down
   */
  public void moveStep(int p_stepID, boolean p_up)
  {
    if (!isStepMovable(p_stepID, p_up)) // verify the operation
    {
      return;
    }
    StepBase l_step = findStep(p_stepID);
    if (l_step == null) // just to be sure
    {
      return;
    }
    // Only the root has no parent, so the root is never moved or removed.
    if (l_step.getParent() == null) // if there is an error in algorithm
    {
      return;
    }
    l_step.getParent().moveSubstep(l_step, p_up);
  }

  /**
   * Removes a step from its parent.
   * @param p_stepID The step that is to be removed 
   */
  public void removeStep(int p_stepID)
  {
    StepBase l_step = findStep(p_stepID);
    if (l_step == null)
    {
      return;
    }
    if (l_step.getParent() == null)
    {
      return;
    }
    l_step.getParent().removeStep(p_stepID);

  }

  /**
   * A setter of the submitter admins variable
   */
  public void setSubmitterAdmins(boolean p_setTo)
  {
    m_submitterAdmins = p_setTo;
  }

  /**
   * A setter of the notification variable
   */
  public void setNotificationsFlag(boolean p_setTo)
  {
    m_notifications = p_setTo;
  }

  /**
   * A getter of the submitter admins variable
   */
  public boolean getSubmitterAdmins()
  {
    return m_submitterAdmins;
  }

  /**
   * A getter of the notification variable
   */
  public boolean getNotificationsFlag()
  {
    return m_notifications;
  }

  /**
   * Returns who the notifications are sent to.
   */
  public OwnerType getNotificationsTo()
  {
    return m_notificationsTo;
  }

  /**
   * Sets who the notifications are sent to.
   */
  public void setNotificationsTo(OwnerType p_whoToSend)
  {
    m_notificationsTo = p_whoToSend;
  }

  /**
   * Whether the design time data of the template are complete.
   */
  public boolean isReadyToSave()
  {
    return getRoot().isDesignTimeDataComplete();
  }

  /**
   * Whether the runtime data of the template are complete.
   */
  public boolean isRuntimeDataComplete()
  {
    return getRoot().isRuntimeDataComplete();
  }

  /** 
   * Returns the steps of the template which can be parametrized.
   * @return The parametrizable steps
   */
  public Step[] getParametrizableSteps()
  {
    List<Step> l_steps = getRoot().getParametrizableSteps();
    return l_steps.toArray(new Step[]
    {
    });
  }

  /** 
   * Returns the steps of the template which are parametrized.
   * @return The parametrized steps
   */
  public Step[] getParametrizedSteps()
  {
    List<Step> l_steps = getRoot().getParametrizedSteps();
    return l_steps.toArray(new Step[]
    {
    });
  }

  /**
   * Returns the users who should have Read privileges on the file
   * to execute the workflow steps of this template.
   * @return Set of user names
   */
  public Set<String> getUsersWhoNeedFileReadable()
  {
    return m_rootGroup.getParticipantsWhoNeedFileReadable();
  }

  /**
   * Validates whether the IDs assigned to the steps are unique.
   * @return True if the IDs are unique.
   */
  public boolean validateIDs()
  {
    // The set starts empty for each check, so IDs are compared only within this one pass over the
    // template.
    return getRoot().checkIDsUnique(new HashSet<Integer>());
  }

  /**
   * Whether notifications are sent.
   */
  private boolean m_notifications = false;

  private boolean m_submitterAdmins = false;
  private OwnerType m_notificationsTo = OwnerType.TEMPLATE_OWNER;

  /**
   * Top-level group element.
   */
  private RootStep m_rootGroup;

  /**
   * Constant to use to encode the start of the docflow template
   * section.
   */
  private static final String TAG_DOCFLOW_TEMPLATE = "docflow_template";
  /**
   * Constant to use to encode the notification flag.
   */
  private static final String ATTR_NOTIFICATION_FLAG = "notify";
  /**
   * Constant to use to encode the submitter admin flag.
   */
  private static final String ATTR_SUBMITTER_FLAG = "submitteradmin";
  /**
   * Constant to use to encode who the notifications are sent to.
   */
  private static final String ATTR_NOTIFYWHO_FLAG = "notifywho";

  /** <p>Who the notifications are sent to.
   */
  public static enum OwnerType
  {
    TEMPLATE_OWNER,
    PROCESS_SUBMITTER
  }

  static
  {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/upgrade/migrate60to70/copy/webview/workflow/extensibility/def/ExtensibleTemplate.java#7 $");
  }
}
