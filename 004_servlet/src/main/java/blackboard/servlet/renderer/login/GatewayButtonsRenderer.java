/*
 * Renders the gateway area of the login page from one template, passing three entry points (guest
 * access, account creation and course catalog), each as an allow flag with its label text and URL,
 * plus a title and instructions text. All values are fixed at construction and the same parameters
 * are set on every render.
 */
package blackboard.servlet.renderer.login;

import blackboard.servlet.renderer.BaseRenderer;
import blackboard.servlet.renderer.external.RendererTemplate;
import blackboard.servlet.renderer.external.RendererTemplateFactory;

import java.io.Writer;

public class GatewayButtonsRenderer extends BaseRenderer
{
  /**
   * Each allow flag travels with its text and URL; render passes the text and URL regardless of
   * the flag, leaving it to the template to act on the flag.
   */
  private final boolean _allowGuestAccess;
  private final String _guestAccessText;
  private final String _guestAccessUrl;

  private final boolean _allowCreateAccount;
  private final String _createAccountText;
  private final String _createAccountUrl;

  private final boolean _allowCourseCatalog;
  private final String _courseCatalogText;
  private final String _courseCatalogUrl;

  private final String _titleText;
  private final String _instructionsText;

  public GatewayButtonsRenderer(
      boolean allowGuestAccess,
      String guestAccessText,
      String guestAccessUrl,
      boolean allowCreateAccount,
      String createAccountText,
      String createAccountUrl,
      boolean allowCourseCatalog,
      String courseCatalogText,
      String courseCatalogUrl,
      String titleText,
      String instructionsText)
  {
    _allowGuestAccess = allowGuestAccess;
    _guestAccessText = guestAccessText;
    _guestAccessUrl = guestAccessUrl;
    _allowCreateAccount = allowCreateAccount;
    _createAccountText = createAccountText;
    _createAccountUrl = createAccountUrl;
    _allowCourseCatalog = allowCourseCatalog;
    _courseCatalogText = courseCatalogText;
    _courseCatalogUrl = courseCatalogUrl;
    _titleText = titleText;
    _instructionsText = instructionsText;
  }

  @Override
  public void render(Writer w)
  {
    // The template is loaded anew on every call rather than held in a field.
    RendererTemplate tagTemplate = RendererTemplateFactory.getInstance().loadTemplate("login/gatewayButtons.vm");
    tagTemplate.setParameter("allowGuestAccess", _allowGuestAccess);
    tagTemplate.setParameter("guestAccessText", _guestAccessText);
    tagTemplate.setParameter("guestAccessUrl", _guestAccessUrl);

    tagTemplate.setParameter("allowCreateAccount", _allowCreateAccount);
    tagTemplate.setParameter("createAccountText", _createAccountText);
    tagTemplate.setParameter("createAccountUrl", _createAccountUrl);

    tagTemplate.setParameter("allowCourseCatalog", _allowCourseCatalog);
    tagTemplate.setParameter("courseCatalogText", _courseCatalogText);
    tagTemplate.setParameter("courseCatalogUrl", _courseCatalogUrl);

    // Title and instructions are not tied to any flag and are passed unconditionally.
    tagTemplate.setParameter("titleText", _titleText);
    tagTemplate.setParameter("instructionsText", _instructionsText);
    tagTemplate.evaluate(w);
  }
}
