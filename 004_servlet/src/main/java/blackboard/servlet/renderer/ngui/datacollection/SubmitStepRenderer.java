/*
 * Renders the submit step of a data collection form on top of the button rendering it inherits.
 * The bottom section, from render(Writer) or render(boolean), holds the title, instructions,
 * number, body HTML and buttons rendered with a bottom_ prefix. renderTopSubmitArea renders a top
 * bar with the required and unsaved-changes notices and the buttons again with a top_ prefix, and
 * it writes nothing when there is nothing to show. The number and the required-field and unsaved
 * flags can be changed after construction and are read at render time.
 */
package blackboard.servlet.renderer.ngui.datacollection;

import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.servlet.data.ngui.GenericSubmitButton;
import blackboard.servlet.renderer.external.RendererTemplate;
import blackboard.servlet.renderer.external.RendererTemplateFactory;
import blackboard.servlet.renderer.ngui.GenericSubmitRenderer;
import blackboard.util.StringUtil;

import java.io.StringWriter;
import java.io.Writer;
import java.util.List;

/**
 * Renders out the form submission step.
 * All DataElements /GenericDataElements must be nested inside the SubmitStep tag
 * in order to correctly render the end step DIV output by this class.
 */
public class SubmitStepRenderer extends GenericSubmitRenderer
{

  private final String _title;
  private final String _instructions;
  private final String _bodyHtml;
  /**
   * Stays 0 until setNumber is called.
   */
  private int _number;
  private boolean _hasRequiredFields;
  private final String _hideNumber;
  private boolean _markUnsavedChanges;

  public SubmitStepRenderer(String title, String instructions, String bodyHtml, GenericSubmitButton primaryButton, List<GenericSubmitButton> secondaryButtons, boolean hasRequiredFields, String hideNumber, boolean markUnsavedChanges)
  {
    // The primary and secondary buttons go to the parent class, which produces their markup
    // through renderButtons and render.
    super(primaryButton, secondaryButtons);
    _title = title;
    _instructions = instructions;
    _hasRequiredFields = hasRequiredFields;
    _markUnsavedChanges = markUnsavedChanges;
    _bodyHtml = bodyHtml;
    _hideNumber = hideNumber;
  }

  public void setHasRequiredFields(boolean hasRequiredFields)
  {
    _hasRequiredFields = hasRequiredFields;
  }

  public void setNumber(int number)
  {
    _number = number;
  }

  public void setMarkUnsavedChanges(boolean markUnsavedChanges)
  {
    _markUnsavedChanges = markUnsavedChanges;
  }

  /**
   * Renders out the button submission section and overall div.stepcontent.
   *
   * @param w
   */
  @Override
  public void render(Writer w)
  {
    // Same output as render(true), written to the given writer instead of returned as a string.
    RendererTemplate template = RendererTemplateFactory.getInstance().loadTemplate("/data-collection/submitStepBottom.vm");
    setTemplateAttributes(template, true);
    template.evaluate(w);
  }

  /**
   * Renders out the submit step section, which contains the submit buttons.
   *
   * @param showTitle
   * @return the rendered markup
   */
  public String render(boolean showTitle)
  {
    RendererTemplate template = RendererTemplateFactory.getInstance().loadTemplate("/data-collection/submitStepBottom.vm");
    setTemplateAttributes(template, showTitle);
    StringWriter w = new StringWriter();
    template.evaluate(w);
    return w.toString();          
  }

  private void setTemplateAttributes(RendererTemplate template, boolean showTitle)
  {
    template.setParameter("title", _title);
    if(StringUtil.notEmpty(_instructions))
    {
      template.setParameter("instructions", _instructions);
    }
    StringWriter sw = new StringWriter();
    // The same buttons are rendered once per section, with bottom_ here and top_ in
    // renderTopSubmitArea as the prefix argument.
    renderButtons(sw, "bottom_");
    template.setParameter("submitButtonsHtml", sw.toString());
    template.setParameter("number", _number);
    if(StringUtil.notEmpty(_hideNumber))
    {
      template.setParameter("hideNumber", _hideNumber);
    }
    template.setParameter("bodyHtml", _bodyHtml);
    template.setParameter("showTitle", showTitle);
  }


  public void renderTopSubmitArea(Writer w)
  {
    BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("tags");
    String requiredStr = bundle.getString("stepsubmit.required.alt");
    // The icon markup is passed as the message argument, with alt text taken from the bundle key
    // read just above; the unsaved indicator below is built the same way.
    String requiredIndicator = bundle.getString("stepsubmit.required.message", "<img src=\"/images/ci/icons/required.gif\" alt=\"" + requiredStr + "\">");

    String unsavedStr = bundle.getString("dataelement.unsaved");
    String unsavedIndicator = bundle.getString("stepsubmit.unsaved.message", "<img src=\"/images/ci/ng/unsaved_changes.gif\" alt=\"" + unsavedStr + "\">");

    StringWriter sw = new StringWriter();
    renderButtons(sw, "top_");
    String buttons = sw.toString();

    // Skips the top area entirely when it would be empty: with no required fields, no unsaved
    // marking and buttons that render to an empty string, nothing is written and
    // renderTopSubmitArea() returns an empty string.
    if (!_hasRequiredFields && !_markUnsavedChanges && buttons.length() == 0)
    {
      return;
    }

    RendererTemplate template = RendererTemplateFactory.getInstance().loadTemplate("/data-collection/submitStepTop.vm");
    template.setParameter("hasRequiredFields", _hasRequiredFields);
    template.setParameter("requiredStr", requiredIndicator);
    template.setParameter("markUnsavedChanges", _markUnsavedChanges);
    template.setParameter("unsavedStr", unsavedIndicator);
    template.setParameter("submitButtonsHtml", buttons);
    template.evaluate(w);
  }

  /**
   * Captures the output of the Writer version as a string, including the empty case.
   */
  public String renderTopSubmitArea()
  {
    StringWriter w = new StringWriter();
    renderTopSubmitArea(w);
    return w.toString();
  }
  /**
   * Renders out the legacy submit step section, including the required content marker.
   *
   * @param w
   */
  public void renderLegacy(Writer w)
  {
    // Only the required-field notice is built here; this template receives no unsaved-changes
    // notice, body HTML or hideNumber.
    BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("tags");
    String requiredStr = bundle.getString("stepsubmit.required.alt");
    String requiredIndicator = bundle.getString("stepsubmit.required.message", "<img src=\"/images/ci/icons/required.gif\" alt=\"" + requiredStr + "\">");
    RendererTemplate template = RendererTemplateFactory.getInstance().loadTemplate("/data-collection/submitStepLegacy.vm");
    template.setParameter("hasRequiredFields", _hasRequiredFields);
    template.setParameter("requiredStr", requiredIndicator);
    template.setParameter("title", _title);
    if(StringUtil.notEmpty(_instructions))
    {
      template.setParameter("instructions", _instructions);
    }
    // Button markup comes from the parent's no-argument render() rather than from renderButtons
    // with a prefix.
    template.setParameter("submitButtonsHtml", super.render());
    template.setParameter("number", _number);
    template.evaluate(w);
  }
}
