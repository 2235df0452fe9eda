package blackboard.servlet.tags.ngui.datacollection.fields;

import blackboard.servlet.renderer.external.RendererTemplate;
import blackboard.servlet.renderer.external.RendererTemplateFactory;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.SimpleTagSupport;

/**
 * Instructions shown below a field of a data element.
 */
public class ElementInstructionsTag extends SimpleTagSupport
{
  private String _text;

  @Override
  public void doTag() throws JspException
  {
    try
    {
      // A null text is passed to the template as is.
      RendererTemplate template = RendererTemplateFactory.getInstance().loadTemplate( "data-collection/elementInstructions.vm" );
      template.setParameter( "text", _text );
      template.evaluate( getJspContext().getOut() );
    }
    finally
    {
      // Cleared even when the template fails.
      _text = null;
    }
  }

  public void setText( String text )
  {
    _text = text;
  }
}
