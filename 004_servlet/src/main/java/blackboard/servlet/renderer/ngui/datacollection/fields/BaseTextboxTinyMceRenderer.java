package blackboard.servlet.renderer.ngui.datacollection.fields;

import blackboard.platform.tinymce.TinyMceServiceFactory;
import blackboard.servlet.renderer.BaseMenuRenderer;
import blackboard.servlet.tags.TextboxParameters;
import blackboard.servlet.util.TextboxTinyMceUtil.TextboxTinyMceProperty;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Renders a text box with the TinyMCE editor: passes the text box settings, help text and display
 * options to the editor's text box page (as request attributes) and includes that page.
 */
public class BaseTextboxTinyMceRenderer extends BaseMenuRenderer
{
  private final TextboxParameters _textboxParam;
  private final String _helpText;
  private final boolean _isDisplayOnly;
  private final boolean _isLegacy;

  /**
   * @param textboxParam the settings of the text box
   * @param helpText help text shown with the text box
   * @param isDisplayOnly true to show the text without editing it
   * @param isLegacy true for the plain (spellcheck only) text box rather than the visual editor
   */
  public BaseTextboxTinyMceRenderer( TextboxParameters textboxParam, HttpServletRequest request,
                                     HttpServletResponse response, ServletContext context, String helpText,
                                     boolean isDisplayOnly, boolean isLegacy )
  {
    super( request, response, context );
    _textboxParam = textboxParam;
    _helpText = helpText;
    _isDisplayOnly = isDisplayOnly;
    _isLegacy = isLegacy;
  }

  @Override
  public void initialRender( HttpServletRequest request, HttpServletResponse response, ServletContext context )
  {
    // The included text box page reads these request attributes under the names
    // TextboxTinyMceProperty gives, so the names must stay in step with that page.
    request.setAttribute( TextboxTinyMceProperty.textboxParam.getValue(), _textboxParam );
    request.setAttribute( TextboxTinyMceProperty.helpText.getValue(), _helpText );
    request.setAttribute( TextboxTinyMceProperty.isDisplayOnly.getValue(), _isDisplayOnly );
    request.setAttribute( TextboxTinyMceProperty.isLegacy.getValue(), _isLegacy );
  }

  @Override
  public RequestDispatcher getRenderDispatcher( ServletContext context )
  {
    String baseTinyMceUrl = TinyMceServiceFactory.getInstance().getBaseUrl();
    // Only one trailing slash is removed, so that the base url can be used as a context path. For
    // example, "/editor/" becomes "/editor".
    if ( baseTinyMceUrl.endsWith( "/" ) )
    {
      baseTinyMceUrl = baseTinyMceUrl.substring( 0, baseTinyMceUrl.length() - 1 );
    }
    // getContext looks up another web application in the same container by its context path; the
    // dispatcher then targets the text box page inside it.
    return context.getContext( baseTinyMceUrl ).getRequestDispatcher( "/execute/textbox/textbox" );
  }
}
