/*
 * Renders one step of a data collection, or a numbered sub-step inside another step. doStartTag
 * checks the title and the enclosing renderer delegate, records how many steps a collection or
 * group already holds, and buffers the body. In doEndTag a StepRenderer is built from the
 * attributes and body. A top-level step hands it to the delegate, while a sub-step takes a number
 * from its parent StepTag and is written immediately into the parent's buffered body.
 */
package blackboard.servlet.tags.ngui.datacollection;

import blackboard.platform.servlet.JspResourceIncludeUtil;
import blackboard.servlet.renderer.RendererDelegateHelper;
import blackboard.servlet.renderer.ngui.datacollection.DataCollectionComponentRendererDelegate;
import blackboard.servlet.renderer.ngui.datacollection.StepRenderer;
import blackboard.util.StringUtil;

import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * New NGUI step that can be used in the Data Collection construct.
 */
public class StepTag extends BodyTagSupport
{
  
  /**
   * Describes whether this step is for data collection or just information
   */
  public enum Type
  {
    data_collection, information
  }

  private static final long serialVersionUID = 61926752342597067L;

  private String _id;
  private String _title;
  private String _instructions;
  private String _oppositeSideHtml;
  private String _hideNumber;
  private String _optionalClass;
  private String _noFieldSet;
  private Type _type = Type.data_collection;
  private boolean _enableExpandCollapse = false;
  private boolean _defaultStateExpanded = true;
  private boolean _subStep = false;
  /**
   * Sub-steps numbered so far under this step; advanced by incrementSubSetCount.
   */
  private int _subStepCount = 0;
  /**
   * Step count of the enclosing collection or group when this step started, kept as text because
   * it is concatenated into sub-step numbers.
   */
  private String _currentStep = "0";

  /*
   * (non-Javadoc)
   *
   * @see javax.servlet.jsp.tagext.TagSupport#doStartTag()
   */
  @Override
  public int doStartTag()
  {
    // The title is checked before the delegate lookup, so a missing title fails first even outside
    // a collection.
    if (StringUtil.isEmpty(_title))
    {
      throw new IllegalArgumentException("The title attribute is required for a Step tag.");
    }

    DataCollectionComponentRendererDelegate delegate =
        RendererDelegateHelper.findRendererDelegate(this,
        DataCollectionComponentRendererDelegate.class, false);
    if (delegate == null)
    {
      throw new IllegalArgumentException("Step tags must be used within a DataCollection tag");
    }
    else
    {
      // Records the step count of the collection or step group at start time. It becomes the prefix
      // of the numbers given to this step's sub-steps.
      if ( delegate instanceof DataCollectionTag )
      {
        _currentStep = "" + ((DataCollectionTag)delegate).getStepCount();
      }
      else if ( delegate instanceof StepGroupTag )
      {
        // For the third step in a group, two steps are already added, so this becomes "2".
        _currentStep = "" + ((StepGroupTag)delegate).getStepCount();
      }
      return EVAL_BODY_BUFFERED;
    }

  }

  /*
   * (non-Javadoc)
   *
   * @see javax.servlet.jsp.tagext.TagSupport#doEndTag()
   */
  @Override
  public int doEndTag()
  {
    if (_enableExpandCollapse)
    {
      JspResourceIncludeUtil resourceIncludeUtil =
            JspResourceIncludeUtil.getThreadInstance();
      // Registered under one fixed key, so every collapsible step on the page asks for the same
      // onload script.
      resourceIncludeUtil.addOnLoadUniqueJsSnippet("enableExpandCollapse",
            "page.steps.initCollapsibleStep();");
    }

    StepRenderer renderer =
        new StepRenderer(_id, getBodyContentAsString(), _title, _instructions, _type.toString(),
        _oppositeSideHtml, _hideNumber, _optionalClass, _noFieldSet, _enableExpandCollapse,
        _defaultStateExpanded, _subStep);

    if ( _subStep )
    {
      StepTag parentStep =
        RendererDelegateHelper.findRendererDelegate(this, StepTag.class, false);
      if ( parentStep == null )
      {
        throw new IllegalArgumentException("Sub Step should be part of Step Tag");
      }
      else
      {
        // Builds the number by string concatenation: with the parent's _currentStep "2", the first
        // sub-step gets "20" (20) and the second "21" (21).
        renderer.setNumber(Integer.parseInt(parentStep.incrementSubSetCount()));
      }
    }
    if ( _subStep )
    {
      // Sub-steps are written out now, which puts them into the parent step's buffered body,
      // instead of being registered with the delegate.
      renderer.render( pageContext.getOut());
    }
    else
    {
      DataCollectionComponentRendererDelegate delegate =
        RendererDelegateHelper.findRendererDelegate(this, DataCollectionComponentRendererDelegate.class, false);
      if (delegate == null)
      {
        throw new IllegalArgumentException("Step tags must be used within a DataCollection tag");
      }
      else
      {
        // The delegate, a collection or a step group, keeps the renderer; a step group renumbers
        // its steps from 1 when it ends.
        delegate.addStepRenderer(renderer);
      }
    }
    // Clears per-use state, including the sub-step counter, since the container may reuse this
    // handler for the next step tag.
    reset();
    return EVAL_PAGE;
  }

  private String getBodyContentAsString()
  {
    BodyContent bc = getBodyContent();
    if (bc == null)
    {
      return StringUtil.EMPTY_STRING;
    }
    else
    {
      return bc.getString();
    }
  }

  /**
   * Nullify all the reset params.
   */
  private void reset()
  {
    _id = null;
    _title = null;
    _instructions = null;
    _type = Type.data_collection;
    _oppositeSideHtml = null;
    _optionalClass = null;
    _noFieldSet = null;
    _enableExpandCollapse = false;
    _defaultStateExpanded = true;
    _subStep = false;
    _subStepCount = 0;
    _currentStep = "0";
  }

  public void setEnableExpandCollapse(boolean enableExpandCollapse)
  {
    _enableExpandCollapse = enableExpandCollapse;
  }

  public void setDefaultStateExpanded(boolean defaultStateExpanded)
  {
    _defaultStateExpanded = defaultStateExpanded;
  }

  public void setSubStep(boolean subStep)
  {
    _subStep = subStep;
  }

  public void setTitle(String title)
  {
    _title = title;
  }

  public void setInstructions(String instructions)
  {
    _instructions = instructions;
  }

  public void setType(String type)
  {
    _type = Type.valueOf(type);
  }

  public void setId(String id)
  {
    _id = id;
  }

  public String getOppositeSideHtml()
  {
    return _oppositeSideHtml;
  }

  public void setOppositeSideHtml(String sideHtml)
  {
    _oppositeSideHtml = sideHtml;
  }

  /**
   * @return indicates step number should hidden or not
   */
  public String getHideNumber()
  {
    return _hideNumber;
  }

  /**
   * @param number
   *          indicates whether number should be hidden
   */
  public void setHideNumber(String number)
  {
    _hideNumber = number;
  }

  /**
   * @return the _optionalClass
   */
  public String getOptionalClass()
  {
    return _optionalClass;
  }

  /**
   * @param optionalClass
   *          the _optionalClass to set
   */
  public void setOptionalClass(String optionalClass)
  {
    _optionalClass = optionalClass;
  }

  /**
   * @return the _noFieldSet
   */
  public String getNoFieldSet()
  {
    return _noFieldSet;
  }

  /**
   * @param noFieldSet
   *          the _noFieldSet to set
   */
  public void setNoFieldSet(String noFieldSet)
  {
    _noFieldSet = noFieldSet;
  }

  /**
   * Returns the parent step count followed by the current sub-step count, then advances the
   * counter; callers parse the result as an int.
   */
  protected String incrementSubSetCount()
  {
    return _currentStep + _subStepCount++;
  }
}
