package blackboard.servlet.tags.ngui.actioncontrol;

import blackboard.servlet.data.ngui.ActionPanelButtonBean;
import blackboard.servlet.renderer.RendererDelegateHelper;
import blackboard.servlet.renderer.ngui.ActionControlBarComponentRendererDelegate;
import blackboard.util.StringUtil;
import blackboard.util.UuidFactory;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * A button of the action control bar that opens a panel; the panel shows the body of the tag (or
 * what a subclass gives in getPanelContent). The button is handed to the enclosing action control
 * bar.
 */
public class ActionPanelButtonTag extends BodyTagSupport
{
  private static final long serialVersionUID = 1L;

  private String _type;
  private String _title;
  private String _altText;
  private boolean _alwaysOpen = false;
  private boolean _defaultOpen = false;
  private String _panelDivClassOverride;
  private String _persistId;

  @Override
  public int doStartTag() throws JspTagException
  {
    // Checked before the body runs, so a misplaced button fails at once rather than after its
    // panel content is buffered.
    if ( getDelegate() == null )
    {
      throw new JspTagException( "Action panel buttons must be inside an action control bar" );
    }
    // The body is buffered so that getPanelContent can read it as a string at the end of the tag.
    return EVAL_BODY_BUFFERED;
  }

  @Override
  public int doEndTag() throws JspTagException
  {
    // Without an id each button gets "panelButton" followed by a fresh UUID, so two buttons
    // without ids never share one.
    String id = StringUtil.isEmpty( getId() ) ? "panelButton" + UuidFactory.createUuid() : getId();
    ActionPanelButtonBean bean = new ActionPanelButtonBean( id, _type, _title, null, getPanelContent(), _alwaysOpen,
                                                            _defaultOpen, _panelDivClassOverride, _persistId,
                                                            _altText );
    // The button is only handed to the bar here; the bar renders it, not this tag.
    getDelegate().addActionPanelButtonBean( bean );
    // Cleared after handing over, so a reused handler does not carry this button's attributes into
    // the next.
    reset();
    return EVAL_PAGE;
  }

  private ActionControlBarComponentRendererDelegate getDelegate()
  {
    return RendererDelegateHelper.findRendererDelegate( this, ActionControlBarComponentRendererDelegate.class, false );
  }

  /**
   * @return the HTML of the panel: the body of the tag
   */
  protected String getPanelContent()
  {
    BodyContent body = getBodyContent();
    // A tag with an empty body may have no body content at all; the panel is then empty, not null.
    return body == null ? "" : body.getString();
  }

  protected void reset()
  {
    setId( null );
    _type = null;
    _title = null;
    _altText = null;
    _alwaysOpen = false;
    _defaultOpen = false;
    _panelDivClassOverride = null;
    _persistId = null;
  }

  public void setType( String type )
  {
    _type = type;
  }

  public void setTitle( String title )
  {
    _title = title;
  }

  public void setAltText( String altText )
  {
    _altText = altText;
  }

  public void setAlwaysOpen( boolean alwaysOpen )
  {
    _alwaysOpen = alwaysOpen;
  }

  public void setDefaultOpen( boolean defaultOpen )
  {
    _defaultOpen = defaultOpen;
  }

  public void setPanelDivClassOverride( String panelDivClassOverride )
  {
    _panelDivClassOverride = panelDivClassOverride;
  }

  public void setPersistId( String persistId )
  {
    _persistId = persistId;
  }
}
