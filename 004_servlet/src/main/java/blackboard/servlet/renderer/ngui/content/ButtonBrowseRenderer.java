package blackboard.servlet.renderer.ngui.content;

import blackboard.servlet.renderer.BaseRenderer;
import blackboard.servlet.renderer.external.RendererTemplate;
import blackboard.servlet.renderer.external.RendererTemplateFactory;

import java.io.Writer;

/**
 * Renders the browse (and clear) controls next to a course id field.
 */
public class ButtonBrowseRenderer extends BaseRenderer
{
  /** Whether the browse control is shown at all */
  private final boolean _displayBrowseHtml;
  /** Name of the course id field */
  private final String _tfName;
  private final String _userId;
  private final String _formName;
  /** Whether browse is a button rather than a link */
  private final boolean _isButton;
  /** Script or URL the browse control opens */
  private final String _url;
  private final String _buttonBrowseHtml;
  /** Whether a clear control is shown */
  private final boolean _cleared;
  private final String _clearButtonBrowseHtml;

  /**
   * Values are stored as given. The browse and clear markup arrive already rendered and go to the
   * template unchanged.
   */
  public ButtonBrowseRenderer(boolean displayBrowseHtml, String tfName, String userId, String formName,
                              boolean isButton, String url, String buttonBrowseHtml, boolean cleared,
                              String clearButtonBrowseHtml)
  {
    _displayBrowseHtml = displayBrowseHtml;
    _tfName = tfName;
    _userId = userId;
    _formName = formName;
    _isButton = isButton;
    _url = url;
    _buttonBrowseHtml = buttonBrowseHtml;
    _cleared = cleared;
    _clearButtonBrowseHtml = clearButtonBrowseHtml;
  }

  @Override
  public void render(Writer w)
  {
    // The display flags only reach the template; whether each control shows is decided there.
    RendererTemplate template = RendererTemplateFactory.getInstance().loadTemplate("content/buttonBrowse.vm");
    template.setParameter("displayBrowseHtml", _displayBrowseHtml);
    template.setParameter("tfName", _tfName);
    template.setParameter("userId", _userId);
    template.setParameter("formName", _formName);
    template.setParameter("isButton", _isButton);
    template.setParameter("url", _url);
    template.setParameter("buttonBrowseHtml", _buttonBrowseHtml);
    template.setParameter("cleared", _cleared);
    template.setParameter("clearButtonBrowseHtml", _clearButtonBrowseHtml);
    template.evaluate(w);
  }
}

