package blackboard.servlet.tags;

import blackboard.platform.intl.JsResource;

import java.io.IOException;
import java.util.Map;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * Two select boxes side by side: the options still available on the left, the selected options
 * on the right, with buttons moving the marked options between them. Nested tags (such as
 * CopyRolesFromUserTag) add table rows below the boxes through addBodyHtml. On submit the right box
 * has all its options selected, so its values are posted under its name.
 */
public class MultiSelectTag extends BodyTagSupport
{
  private static final long serialVersionUID = 1L;

  private String _name;
  private String _leftLabel;
  private String _rightLabel;
  private Map<String, String> _leftOptions;
  private Map<String, String> _rightOptions;
  private int _size = 8;
  private StringBuilder _bodyHtml = new StringBuilder();

  @Override
  public int doStartTag()
  {
    // Clears HTML that nested tags added during an earlier use.
    _bodyHtml = new StringBuilder();
    return EVAL_BODY_INCLUDE;
  }

  @Override
  public int doEndTag() throws JspException
  {
    // The left box gets the name with "_left" appended, and only the right box carries the name
    // itself. Example: name "roles" gives the boxes "roles_left" and "roles".
    String left = _name + "_left";
    StringBuilder html = new StringBuilder();
    html.append( "<table class=\"multiSelect\"><tr><td><label for=\"" ).append( left ).append( "\">" )
        .append( encode( _leftLabel ) ).append( "</label><br/>" );
    appendSelect( html, left, _leftOptions );
    html.append( "</td><td style=\"vertical-align:middle\">" );
    // '>' moves the marked options from left to right and '<' moves them back. The labels are
    // entities because they sit inside an attribute value.
    appendMoveButton( html, "&gt;", left, _name );
    html.append( "<br/>" );
    appendMoveButton( html, "&lt;", _name, left );
    html.append( "</td><td><label for=\"" ).append( _name ).append( "\">" ).append( encode( _rightLabel ) )
        .append( "</label><br/>" );
    appendSelect( html, _name, _rightOptions );
    // Wraps the form's existing onsubmit. Every option of the right box is selected first, then
    // the earlier handler runs and its result decides the submit. If the right box or its form is
    // absent, nothing is hooked.
    html.append( "<script type=\"text/javascript\">(function(){var s=document.getElementById('" ).append( _name )
        .append( "');if(s&&s.form){var f=s.form,o=f.onsubmit;f.onsubmit=function(){for(var i=0;i<s.options.length;i++)"
                 + "{s.options[i].selected=true;}return o?o.apply(f,arguments):true;};}})();</script>" );
    // Rows added by nested tags go after the row holding the boxes, inside the same table.
    html.append( "</td></tr>" ).append( _bodyHtml ).append( "</table>" );
    try
    {
      pageContext.getOut().write( html.toString() );
    }
    catch ( IOException e )
    {
      throw new JspException( e );
    }
    // Fields go back to their defaults after writing (size 8, no options, no labels), so a reused
    // instance starts clean.
    _name = null;
    _leftLabel = null;
    _rightLabel = null;
    _leftOptions = null;
    _rightOptions = null;
    _size = 8;
    _bodyHtml = new StringBuilder();
    return EVAL_PAGE;
  }

  private void appendSelect( StringBuilder html, String name, Map<String, String> options )
  {
    html.append( "<select multiple=\"multiple\" name=\"" ).append( name ).append( "\" id=\"" ).append( name )
        .append( "\" size=\"" ).append( _size ).append( "\">" );
    // Null options give an empty box.
    if ( options != null )
    {
      for ( Map.Entry<String, String> option : options.entrySet() )
      {
        html.append( "<option value=\"" ).append( encode( option.getKey() ) ).append( "\">" )
            .append( encode( option.getValue() ) ).append( "</option>" );
      }
    }
    html.append( "</select>" );
  }

  private static void appendMoveButton( StringBuilder html, String label, String from, String to )
  {
    // The script walks the options from the end because appendChild removes each moved option from
    // the source box, which would shift the indexes still to be visited.
    html.append( "<input type=\"button\" class=\"inputTypeButton\" value=\"" ).append( label )
        .append( "\" onclick=\"var a=document.getElementById('" ).append( from )
        .append( "'),b=document.getElementById('" ).append( to )
        .append( "');for(var i=a.options.length-1;i>=0;i--){if(a.options[i].selected){b.appendChild(a.options[i]);}}\"/>" );
  }

  private static String encode( String s )
  {
    // Null is written as an empty string.
    return s == null ? "" : JsResource.encodeHTML( s );
  }

  /**
   * Adds HTML (table rows) below the select boxes.
   */
  public void addBodyHtml( String html )
  {
    _bodyHtml.append( html );
  }

  public void setName( String name )
  {
    _name = name;
  }

  public void setLeftLabel( String leftLabel )
  {
    _leftLabel = leftLabel;
  }

  public void setRightLabel( String rightLabel )
  {
    _rightLabel = rightLabel;
  }

  public void setLeftOptions( Map<String, String> leftOptions )
  {
    _leftOptions = leftOptions;
  }

  public void setRightOptions( Map<String, String> rightOptions )
  {
    _rightOptions = rightOptions;
  }

  public void setSize( int size )
  {
    _size = size;
  }
}
