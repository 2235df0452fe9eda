package blackboard.servlet.tags.ngui.datacollection;

import blackboard.servlet.renderer.ngui.datacollection.DataCollectionComponentRendererDelegate;
import blackboard.servlet.renderer.ngui.datacollection.DataCollectionRenderer;
import blackboard.servlet.renderer.ngui.datacollection.StepGroupRenderer;
import blackboard.servlet.renderer.ngui.datacollection.StepRenderer;
import blackboard.servlet.renderer.ngui.datacollection.SubmitStepRenderer;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * Data collection page: collects the steps (alone or in step groups) and the submit step of its
 * body and renders them, numbered, with the rest of the body content.
 */
public class DataCollectionTag extends BodyTagSupport implements DataCollectionComponentRendererDelegate
{
  private static final long serialVersionUID = 1L;

  private List<StepRenderer> _stepRenderers = new ArrayList<StepRenderer>();
  private List<StepGroupRenderer> _stepGroupRenderers = new ArrayList<StepGroupRenderer>();
  private SubmitStepRenderer _submitStepRenderer;
  private boolean _hasRequiredFields = false;
  private boolean _showSubmitButtons = true;
  private boolean _markUnsavedChanges = false;
  private String _overrideFocusSelector;

  @Override
  public int doStartTag()
  {
    return EVAL_BODY_BUFFERED;
  }

  @Override
  public int doEndTag() throws JspException
  {
    try
    {
      // Steps outside any step group form one group of their own, numbered from 1.
      if ( !_stepRenderers.isEmpty() )
      {
        // Example: three loose steps are numbered 1, 2, 3 and form a group put in front of all
        // declared groups.
        int i = 1;
        for ( StepRenderer sr : _stepRenderers )
        {
          sr.setNumber( i++ );
        }
        // The list is handed over as is; reset replaces it with a new one instead of clearing it,
        // so the group keeps its steps.
        _stepGroupRenderers.add( 0, new StepGroupRenderer( null, true, _stepRenderers ) );
      }
      // Groups are numbered from 1 (their tabs name them by number); each group numbers its steps from 1, so the
      // submit step is numbered after the last step of the last group.
      int groupNumber = 1;
      for ( StepGroupRenderer group : _stepGroupRenderers )
      {
        group.setNumber( groupNumber++ );
      }
      // With no groups at all the submit step keeps whatever number it had.
      if ( _submitStepRenderer != null && !_stepGroupRenderers.isEmpty() )
      {
        // Example: a last group of 4 steps makes the submit step number 5; steps of earlier groups
        // do not count.
        _submitStepRenderer.setNumber( _stepGroupRenderers.get( _stepGroupRenderers.size() - 1 ).getStepRenderers().size() + 1 );
      }
      if ( _submitStepRenderer != null )
      {
        // The submit step only learns these flags here, after every field of the body has had its
        // chance to call setIsRequired.
        _submitStepRenderer.setHasRequiredFields( _hasRequiredFields );
        _submitStepRenderer.setMarkUnsavedChanges( _markUnsavedChanges );
      }
      BodyContent body = getBodyContent();
      String otherBodyContent = body == null ? "" : body.getString();
      DataCollectionRenderer renderer = new DataCollectionRenderer( _stepGroupRenderers, _submitStepRenderer,
                                                                    otherBodyContent, _showSubmitButtons,
                                                                    _overrideFocusSelector );
      renderer.render( pageContext.getOut() );
    }
    catch ( Exception e )
    {
      throw new JspException( e );
    }
    finally
    {
      // Reset even when rendering fails, so a reused handler never sees the steps or flags of an
      // earlier page.
      reset();
    }
    return EVAL_PAGE;
  }

  private void reset()
  {
    _stepRenderers = new ArrayList<StepRenderer>();
    _stepGroupRenderers = new ArrayList<StepGroupRenderer>();
    _submitStepRenderer = null;
    _hasRequiredFields = false;
    _showSubmitButtons = true;
    _markUnsavedChanges = false;
    _overrideFocusSelector = null;
  }

  @Override
  public void addStepRenderer( StepRenderer stepRenderer )
  {
    _stepRenderers.add( stepRenderer );
  }

  @Override
  public void addStepGroupRenderer( StepGroupRenderer stepGroupRenderer )
  {
    _stepGroupRenderers.add( stepGroupRenderer );
  }

  @Override
  public void setSubmitStepRenderer( SubmitStepRenderer submitStepRenderer )
  {
    _submitStepRenderer = submitStepRenderer;
  }

  @Override
  public void setIsRequired()
  {
    _hasRequiredFields = true;
  }

  public boolean hasRequiredFields()
  {
    return _hasRequiredFields;
  }

  /**
   * @return the number of steps added so far outside step groups
   */
  public int getStepCount()
  {
    return _stepRenderers.size();
  }

  public boolean showUnsavedChanges()
  {
    return _markUnsavedChanges;
  }

  public void setMarkUnsavedChanges( boolean markUnsavedChanges )
  {
    _markUnsavedChanges = markUnsavedChanges;
  }

  public void setShowSubmitButtons( boolean showSubmitButtons )
  {
    _showSubmitButtons = showSubmitButtons;
  }

  public void setOverrideFocusSelector( String overrideFocusSelector )
  {
    _overrideFocusSelector = overrideFocusSelector;
  }
}
