package blackboard.servlet.tags.ngui;

import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.servlet.data.ngui.GenericSubmitButton;
import blackboard.servlet.renderer.ngui.GenericSubmitRenderer;
import blackboard.util.StringUtil;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.JspFragment;
import javax.servlet.jsp.tagext.SimpleTagSupport;

/**
 * Submit and cancel buttons of a form. The primary (submit) button and the cancel button come from
 * the attributes; the body may add further secondary buttons through addSecondaryButton.
 */
public class GenericSubmitTag extends SimpleTagSupport
{
  protected GenericSubmitButton _primaryButton;
  protected List<GenericSubmitButton> _secondaryButtons = new ArrayList<GenericSubmitButton>();
  protected String _bodyHtml;

  private String _submitLabel;
  private String _onClick;
  private String _cancelUrl;
  private String _cancelOnClick;
  private boolean _showCancelButton = true;

  @Override
  public void doTag() throws JspException, IOException
  {
    // The body runs first so its tags can add secondary buttons before anything is rendered.
    startInitTag();
    if ( StringUtil.notEmpty( _bodyHtml ) )
    {
      getJspContext().getOut().write( _bodyHtml );
    }
    new GenericSubmitRenderer( _primaryButton, _secondaryButtons ).render( getJspContext().getOut() );
    // Fields are reset after rendering so a reused instance does not keep earlier buttons or
    // attributes.
    reset();
  }

  /**
   * Evaluates the body (keeping its output) and creates the submit and cancel buttons.
   */
  protected void startInitTag() throws JspException, IOException
  {
    BbResourceBundle tagsBundle = BundleManagerFactory.getInstance().getBundle( "tags" );
    StringWriter body = new StringWriter();
    JspFragment fragment = getJspBody();
    if ( fragment != null )
    {
      // The body is written to a buffer, not to the page. doTag writes it out just before the
      // buttons.
      fragment.invoke( body );
    }
    _bodyHtml = body.toString();

    // An empty or null label falls back to the localized submit label.
    String label = StringUtil.isEmpty( _submitLabel ) ? tagsBundle.getString( "button.label.submit" ) : _submitLabel;
    _primaryButton = new GenericSubmitButton( label, null, _onClick, true );
    if ( _showCancelButton )
    {
      String cancelOnClick = _cancelOnClick;
      if ( StringUtil.isEmpty( _cancelUrl ) && StringUtil.isEmpty( cancelOnClick ) )
      {
        // Without a cancel url or a cancel script, cancel goes back one page in the history.
        cancelOnClick = "history.go(-1);";
      }
      // Cancel goes first among the secondary buttons, ahead of those added by the body.
      _secondaryButtons.add( 0, new GenericSubmitButton( tagsBundle.getString( "button.label.cancel" ), _cancelUrl,
                                                         cancelOnClick, false ) );
    }
  }

  public void addSecondaryButton( GenericSubmitButton button )
  {
    _secondaryButtons.add( button );
  }

  protected void reset()
  {
    _primaryButton = null;
    _secondaryButtons = new ArrayList<GenericSubmitButton>();
    _bodyHtml = null;
    _submitLabel = null;
    _onClick = null;
    _cancelUrl = null;
    _cancelOnClick = null;
    _showCancelButton = true;
  }

  public void setSubmitLabel( String submitLabel )
  {
    _submitLabel = submitLabel;
  }

  public void setOnClick( String onClick )
  {
    _onClick = onClick;
  }

  public void setCancelUrl( String cancelUrl )
  {
    _cancelUrl = cancelUrl;
  }

  public void setCancelOnClick( String cancelOnClick )
  {
    _cancelOnClick = cancelOnClick;
  }

  public void setShowCancelButton( boolean showCancelButton )
  {
    _showCancelButton = showCancelButton;
  }
}
