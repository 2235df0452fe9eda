package com.bridelin.workflow.upgrade.migrate60to70.copy.webview.workflow.extensibility.def;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;
import com.bridelin.util.XSSLog;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.api.graph.def.XmlParsingTree;

/**
 * Supports if - then - else support for flow definition extensibility.
 */
public class IfStep extends StepGroup
{

  /**
   * Constant string used for XML tags in if ... then ... else steps.
   */
  static final String TAG_IF = "if";

  /**
   * Constructs an object representing the <code>If</code> step.
   * Its three substeps - conditions, <code>then</code> and <code>else</code> -
   * are created when the step obtains its ID.
   */
  public IfStep(Context p_context)
  {
    super(p_context);
  }

  /**
   * Return the predicate (<code>if</code>) segment of the step for
   * adding and updating steps.
   * @return The step group containing contditions of an explicit step.
   * @throws WorkflowException If the step has not been inserted into a template
   */
  public StepGroup getConditions() throws WorkflowException
  {
    checkInserted();
    // The substeps are stored in a fixed order: 0 is the conditions, 1 is then, and 2 is else.
    // Changing the order in obtainNewId breaks these casts.
    return (StepGroup) getStep(0);
  }

  /**
   * Return the step group corresponding to the <code>then</code> segment
   * of the step
   * @return The step group corresponding to the <code>then</code> segment
   * of the step.
   * @throws WorkflowException If the step has not been inserted into a template
   */
  public ThenElseStep getThen() throws WorkflowException
  {
    checkInserted();
    return (ThenElseStep) getStep(1);
  }

  /**
   * Return the step group corresponding to the <code>else</code> segment
   * of the step
   * @return The step group corresponding to the <code>else</code> segment
   * of the step.
   * @throws WorkflowException If the step has not been inserted into a template 
   */
  public ThenElseStep getElse() throws WorkflowException
  {
    checkInserted();
    return (ThenElseStep) getStep(2);
  }

  /**
   * Save the <code>IfStep</code> segment of the template to an XML string.
   * @return The XML string representation of the step
   * @param p_forPersist If the XML is to be persisted, otherwise it is not
   */
  public String saveToXml(boolean p_forPersist)
  {
    StringBuffer l_buf = new StringBuffer();
    l_buf.append("<").append(TAG_IF).append(">\n");
    l_buf.append(super.saveToXml(p_forPersist));
    l_buf.append("</").append(TAG_IF).append(">\n");
    return (l_buf.toString());
  }

  /**
   * Restore <code>IfStep</code> segment from an XML tree object. Assumes that current
   * element is <code>&lt;if&gt;</code>
   * @param p_tree The XML parse tree object
   * @param p_fromPersist Whether the XML was read from persistent storage
   * @throws WorkflowException Thrown when the element is not a non-empty if element or the parsing tree throws it
   */
  public void readFromXml(XmlParsingTree p_tree, boolean p_fromPersist) throws WorkflowException
  {
    // The order of this check matters: the tree moves into the first child only after the tag
    // matches, and an <if> element with no children is rejected.
    if (!p_tree.getElementName().equals(TAG_IF) || !p_tree.moveToFirstChild())
    {
      throw new WorkflowException("Unempty <" + TAG_IF + "> element expected.");
    }
    super.readFromXml(p_tree, p_fromPersist);
    // After reading, the tree returns to the <if> element, so the caller can continue with its
    // siblings.
    p_tree.moveToParent();
  }

  /**
   * Utility method for determining if a step is in a conditional 'if' step.
   * A <code>StepBase</code> is a conditional step if its grandparent
   * is an <code>IfStep</code> whose conditions contain it.
   * @return Whether the parameter is in the predicate part of 'if' step.
   * @throws WorkflowException Thrown when getConditions throws it
   */
  public static boolean isConditionalStep(StepBase p_step) throws WorkflowException
  {
    if (p_step.getParent() == null)
    {
      return false;
    }
    if (p_step.getParent().getParent() == null)
    {
      return false;
    }
    if (p_step.getParent().getParent() instanceof IfStep)
    {
      IfStep l_step = (IfStep) p_step.getParent().getParent();
      // Only the step's grandparent is checked, so a step nested more deeply inside the conditions
      // group is not reported as conditional.
      if (l_step.getConditions().findStep(p_step.getID()) != null)
      {
        return true;
      }
    }
    return false;
  }

  /**
   * This step assigns the new ID to object and creates three substeps:
   * the conditions step group, the <code>then</code> step and
   * the <code>else</code> step.
   */
  void obtainNewId()
  {
    // The ID is assigned before the three substeps are appended. If appending fails, the error is
    // only logged, and the step may end up with fewer than three substeps.
    super.obtainNewId();
    try
    {
      appendStep(new StepGroup(getContext()));
      appendStep(new ThenElseStep(true, getContext()));
      appendStep(new ThenElseStep(false, getContext()));
    }
    catch (WorkflowException e)
    {
      XSSLog.log(53, "IfStep:63",
          "Exception occured during adding IF, THEN, ELSE: " + e.getMessage());
    }
  }

  /**
   * Verifies if object was already inserted into step group and its children are 
   * accessible.
   * @throws WorkflowException Thrown when the step has no substeps yet.
   */
  private void checkInserted() throws WorkflowException
  {
    // This only checks for zero substeps, so a step left with one or two substeps after a failed
    // append still passes this check.
    if (getNumberOfSubsteps() == 0)
    {
      throw new WorkflowException("You cannot use this object before it gets inserted into template");
    }
  }

  static
  {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/upgrade/migrate60to70/copy/webview/workflow/extensibility/def/IfStep.java#7 $");
  }
}
