package blackboard.servlet.tags.ngui.datacollection.fields;

import blackboard.servlet.form.NguiTagsHolder;
import blackboard.servlet.renderer.ngui.ElementHelpRenderer;
import blackboard.servlet.tags.ngui.datacollection.DataElementTag;
import blackboard.util.StringUtil;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;
import javax.servlet.jsp.tagext.JspTag;

/**
 * Base of the form field tags of a data element (text field, pickers): required, display-only and
 * help text attributes, the check that the field sits in a step or flyout form, and access to the
 * enclosing data element.
 */
public abstract class BaseFormElementTag extends BodyTagSupport
{
  private static final long serialVersionUID = 1L;

  protected String _name;
  protected boolean _isRequired = false;
  protected boolean _displayOnly = false;
  protected String _helpText;

  /**
   * Throws if the field is neither in a step nor in a flyout form.
   */
  protected void checkParentTag( JspTag tag ) throws JspException
  {
    // Delegates to DataElementTag so every field checks its parent the same way.
    DataElementTag.checkParentTag( tag );
  }

  /**
   * @return the data element the field belongs to: the enclosing one, or the one the tags holder
   *         of the thread names when the field is driven by hand
   */
  protected DataElementTag getDataElementTag()
  {
    // The enclosing tag wins; the thread holder only serves fields that are not nested in a data
    // element tag. Null when neither gives one.
    DataElementTag det = (DataElementTag) findAncestorWithClass( this, DataElementTag.class );
    if ( det == null && NguiTagsHolder.getThreadInstance() != null )
    {
      det = NguiTagsHolder.getThreadInstance().getCurrentDataElementTag();
    }
    return det;
  }

  /**
   * @return the label of the data element of the field, or the empty string
   */
  protected String getDataElementLabel()
  {
    DataElementTag det = getDataElementTag();
    // A missing element and a missing label both give the empty string, so callers can use it as a
    // title without a null check.
    return det == null || det.getLabel() == null ? "" : det.getLabel();
  }

  /**
   * @return the help text rendered as element help, or the empty string when there is none
   */
  protected String getRenderedHelpTextString() throws IOException
  {
    // Both null and empty help text render nothing, so no empty help element reaches the page.
    if ( StringUtil.isEmpty( _helpText ) )
    {
      return "";
    }
    return new ElementHelpRenderer( _helpText ).render();
  }

  /**
   * Resets the attributes once the tag is done.
   *
   * @return EVAL_PAGE
   */
  protected int endTag()
  {
    _name = null;
    _isRequired = false;
    _displayOnly = false;
    _helpText = null;
    return EVAL_PAGE;
  }

  public void setName( String name )
  {
    _name = name;
  }

  public String getName()
  {
    return _name;
  }

  public void setIsRequired( boolean isRequired )
  {
    _isRequired = isRequired;
  }

  public void setDisplayOnly( boolean displayOnly )
  {
    _displayOnly = displayOnly;
  }

  public void setHelpText( String helpText )
  {
    _helpText = helpText;
  }
}
