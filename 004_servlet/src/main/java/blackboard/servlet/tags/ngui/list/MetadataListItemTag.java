package blackboard.servlet.tags.ngui.list;

import blackboard.servlet.data.ngui.ItemDetail;
import blackboard.util.StringUtil;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * Helps generate an item for a {@link MetadataListTag}.
 */
public class MetadataListItemTag extends BodyTagSupport
{
  // tag attributes
  private String _label;
  private String _labelFor;
  private String _value;
  private String _body;
  private String _id;
  private String _tdClassName;
  private String _thClassName;

  /**
   * Builds the item from the tag attributes; the displayed value is the value attribute followed by the tag body.
   */
  public ItemDetail getItem()
  {
    // A null value or body counts as empty, so a value of "a" with body "b" displays "ab" and with
    // neither displays "".
    return(new ItemDetail(_label, (_value != null ? _value : "") + (_body != null ? _body : ""), _id, _labelFor, _tdClassName, _thClassName));
  }

  /**
   * {@inheritDoc}
   */
  public int doStartTag() throws JspException
  {
    // The parent is looked up only to fail early; doEndTag looks it up again and relies on this
    // check having passed.
    MetadataListTag parent = (MetadataListTag) BodyTagSupport.findAncestorWithClass(this, MetadataListTag.class);
    if(parent == null)
    {
      throw new JspException("Metadata List item must be in a Metadata list");
    }

    // Buffering lets doEndTag read the body as a string and append it after the value instead of
    // writing it to the page.
    return(EVAL_BODY_BUFFERED);
  }

  /**
   * {@inheritDoc}
   */
  public int doEndTag()
  {
    MetadataListTag parent = (MetadataListTag) BodyTagSupport.findAncestorWithClass(this, MetadataListTag.class);
    BodyContent body = getBodyContent();
    if(body != null)
    {
      _body = getBodyContent().getString();
    }

    // The label is checked only after the body is read, so an item with a body but no label still
    // fails here.
    if(StringUtil.isEmpty(_label))
    {
      throw new IllegalArgumentException("Metadata List item title is required.");
    }

    parent.addItem(getItem());
    // Clears every attribute after handing the item to the parent so a reused tag instance does
    // not carry values into the next item.
    reset();

    return(EVAL_PAGE);
  }

  /**
   * Resets the attribute values.
   */
  public void reset()
  {
    _label = null;
    _labelFor = null;
    _value = null;
    _body = null;
    _id = null;
    _tdClassName = null;
    _thClassName = null;
  }

  /**
   * Sets the label of the table row
   *
   * @param label The text to display for the the table row header
   */
  public void setLabel(String label)
  {
    _label = label;
  }

  /**
   * Used to make the label a &lt;label for="fooId"&gt; point to the form element with id of "fooId".
   */
  public void setLabelFor(String fieldLabelFor)
  {
    _labelFor = fieldLabelFor;
  }

  /**
   * Sets the value of the table cell
   *
   * @param value The text to display for the the table row cell
   */
  public void setValue(String value)
  {
    _value = value;
  }

  /**
   * Sets the row or row cell dom id
   *
   * @param id
   */
  public void setId(String id)
  {
    _id = id;
  }

  /**
   * The optional class that will get set on the &lt;td&gt; for the value.
   *
   */
  public void setTdClassName(String tdClassName)
  {
    _tdClassName = tdClassName;
  }

  /**
   * The optional class that will get set on the &lt;th&gt; for the label.
   *
   */
  public void setThClassName(String thClassName)
  {
    _thClassName = thClassName;
  }
}
