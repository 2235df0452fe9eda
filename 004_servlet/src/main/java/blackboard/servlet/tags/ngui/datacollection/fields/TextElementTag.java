package blackboard.servlet.tags.ngui.datacollection.fields;

import blackboard.servlet.renderer.external.RendererTemplate;
import blackboard.servlet.renderer.external.RendererTemplateFactory;

import java.io.IOException;

import javax.servlet.jsp.JspException;

/**
 * A text input field of a data element.
 */
public class TextElementTag extends BaseFormElementTag
{
  private static final long serialVersionUID = 1L;

  private String _value;
  private String _size;
  private String _maxLength;
  private String _title;

  @Override
  public int doStartTag() throws JspException
  {
    checkParentTag( this );
    // The body of the tag is never evaluated.
    return SKIP_BODY;
  }

  @Override
  public int doEndTag() throws JspException
  {
    try
    {
      RendererTemplate template = RendererTemplateFactory.getInstance().loadTemplate( "data-collection/textElement.vm" );
      template.setParameter( "name", _name );
      // Without an id the name serves as id too.
      template.setParameter( "id", getId() == null ? _name : getId() );
      template.setParameter( "value", _value == null ? "" : _value );
      template.setParameter( "size", _size );
      template.setParameter( "maxLength", _maxLength );
      // Without a title the label of the data element is used, or the empty string when there is
      // none.
      template.setParameter( "title", _title == null ? getDataElementLabel() : _title );
      template.setParameter( "isRequired", _isRequired );
      template.setParameter( "displayOnly", _displayOnly );
      template.setParameter( "helpText", getRenderedHelpTextString() );
      template.evaluate( pageContext.getOut() );
    }
    catch ( RuntimeException | IOException e )
    {
      // Runtime failures of the template are wrapped as well, so the page always gets a
      // JspException.
      throw new JspException( e );
    }
    return endTag();
  }

  @Override
  protected int endTag()
  {
    _value = null;
    _size = null;
    _maxLength = null;
    _title = null;
    // Own attributes are cleared first, then the shared ones in super.endTag, which also gives
    // EVAL_PAGE.
    setId( null );
    return super.endTag();
  }

  public void setValue( String value )
  {
    _value = value;
  }

  public void setSize( String size )
  {
    _size = size;
  }

  public void setMaxLength( String maxLength )
  {
    _maxLength = maxLength;
  }

  public void setTitle( String title )
  {
    _title = title;
  }
}
