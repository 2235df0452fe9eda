/*
 * Collects step-group renderers, a submit-step renderer and extra body markup, passes them to the
 * dataCollection template, and queues page-load JavaScript that moves keyboard focus to the first
 * visible field inside the step content.
 */
package blackboard.servlet.renderer.ngui.datacollection;

import blackboard.platform.servlet.JspResourceIncludeUtil;
import blackboard.servlet.renderer.BaseRenderer;
import blackboard.servlet.renderer.external.RendererTemplate;
import blackboard.servlet.renderer.external.RendererTemplateFactory;

import java.io.Writer;
import java.util.List;

/**
 * Renders the data collection framework onto the page.
 */
public class DataCollectionRenderer extends BaseRenderer
{

  private final List<StepGroupRenderer> _stepGroupRenderers;
  private final SubmitStepRenderer _submitStepRenderer;
  private final String _otherBodyContent;
  private final boolean _showSubmitButtons;
  /**
   * Null means focus is chosen only from the built-in step content selectors; otherwise this
   * selector is tried alongside them.
   */
  private String _overrideFocusSelector;

  public DataCollectionRenderer(List<StepGroupRenderer> groupRenderers, SubmitStepRenderer submitRenderer, String otherBodyContent, boolean showSubmitButtons, String overrideFocusSelector)
  {
    _stepGroupRenderers = groupRenderers;
    _submitStepRenderer = submitRenderer;
    _otherBodyContent = otherBodyContent;
    _showSubmitButtons = showSubmitButtons;
    _overrideFocusSelector = overrideFocusSelector;
  }

  /**
   * Renders out the data collection object and all its children.
   *
   * @param w
   */
  @Override
  public void render(Writer w)
  {
    // The override selector, when present, is placed first and followed by ", ", so "#title" gives
    // "#title, div.stepcontent input:visible[type!=hidden], ..."; the first element of the
    // returned array receives focus, and nothing happens when the array is empty.
    JspResourceIncludeUtil.getThreadInstance().addOnLoadJsSnippet("function dataCollRendererInit() {" +
      "var dccform=$$('" +
      (_overrideFocusSelector == null ? "" : _overrideFocusSelector + ", ") +
      "div.stepcontent input:visible[type!=hidden], " +
      "div.stepcontent textarea:visible, " +
      "div.stepcontent select:visible, " +
      "div.stepcontent a:visible, " +
      "div.stepcontent button:visible');" +
      "if(dccform && dccform.length > 0){dccform[0].focus();}}");

    // This snippet is queued after the one defining dataCollRendererInit, and it calls that
    // function from a 100 ms timeout rather than immediately.
    JspResourceIncludeUtil.getThreadInstance().addOnLoadJsSnippet("setTimeout(function(){dataCollRendererInit();},100); ");

    RendererTemplate template = RendererTemplateFactory.getInstance().loadTemplate("data-collection/dataCollection.vm");

    template.setParameter("submitRenderer", _submitStepRenderer);
    template.setParameter("groupRenderers", _stepGroupRenderers);
    // The group count is read from the list size, so the group list must not be null when render
    // runs.
    template.setParameter("groupCount",_stepGroupRenderers.size());
    template.setParameter("otherBodyContent", _otherBodyContent);
    template.setParameter("showSubmitButtons", _showSubmitButtons);
    template.evaluate(w);
  }
}
