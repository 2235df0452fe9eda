package blackboard.servlet.tags.ngui;

import blackboard.platform.servlet.JspResourceIncludeUtil;
import blackboard.servlet.renderer.external.RendererTemplate;
import blackboard.servlet.renderer.external.RendererTemplateFactory;
import blackboard.util.StringUtil;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * A small form that flies out of the page (or, of type inline, sits in it) with its data elements
 * and its own submit action.
 */
public class FlyoutFormTag extends BodyTagSupport
{
  private static final long serialVersionUID = 1L;

  public enum Type
  {
    inline, flyout
  }

  private String _type = Type.flyout.name();
  private String _id;
  private String _action;
  private String _method = "post";
  private String _title;

  @Override
  public int doStartTag() throws JspException
  {
    // An empty id fails the tag before the body runs.
    if ( StringUtil.isEmpty( _id ) )
    {
      throw new JspException( "The flyout form needs an id" );
    }
    // Only checks the type: any value other than inline or flyout throws IllegalArgumentException,
    // and null throws NullPointerException. The string is passed on unchanged.
    Type.valueOf( _type );
    return EVAL_BODY_BUFFERED;
  }

  @Override
  public int doEndTag() throws JspException
  {
    try
    {
      BodyContent body = getBodyContent();
      JspResourceIncludeUtil.getThreadInstance().addJsFile( "/javascript/ngui/flyoutform.js" );
      RendererTemplate template = RendererTemplateFactory.getInstance().loadTemplate( "data-collection/flyoutForm.vm" );
      template.setParameter( "type", _type );
      template.setParameter( "id", _id );
      template.setParameter( "action", _action );
      template.setParameter( "method", _method );
      template.setParameter( "title", _title );
      // Without body content, the form gets an empty body.
      template.setParameter( "bodyHtml", body == null ? "" : body.getString() );
      template.evaluate( pageContext.getOut() );
    }
    catch ( RuntimeException e )
    {
      throw new JspException( e );
    }
    finally
    {
      // Defaults are restored even when rendering fails, so a reused instance starts again as
      // flyout with method post.
      _type = Type.flyout.name();
      _id = null;
      _action = null;
      _method = "post";
      _title = null;
    }
    return EVAL_PAGE;
  }

  public String getType()
  {
    return _type;
  }

  public void setType( String type )
  {
    _type = type;
  }

  @Override
  public void setId( String id )
  {
    _id = id;
  }

  @Override
  public String getId()
  {
    return _id;
  }

  public void setAction( String action )
  {
    _action = action;
  }

  public void setMethod( String method )
  {
    _method = method;
  }

  public void setTitle( String title )
  {
    _title = title;
  }
}
