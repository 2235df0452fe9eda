/*
 * Renders a login error message by loading its template on each call and passing the message given
 * at construction; the text is handed over as is, with no formatting in this class.
 */
package blackboard.servlet.renderer.login;

import blackboard.servlet.renderer.BaseRenderer;
import blackboard.servlet.renderer.external.RendererTemplate;
import blackboard.servlet.renderer.external.RendererTemplateFactory;

import java.io.Writer;

public class LoginErrorMessageRenderer extends BaseRenderer
{
  private final String _errorMessage;

  public LoginErrorMessageRenderer(String errorMessage) {
    _errorMessage = errorMessage;
  }

  @Override
  public void render(Writer w) {
    RendererTemplate tagTemplate = RendererTemplateFactory.getInstance().loadTemplate("login/loginErrorMessage.vm");
    tagTemplate.setParameter("errorMessage", _errorMessage);
    tagTemplate.evaluate(w);
  }
}
