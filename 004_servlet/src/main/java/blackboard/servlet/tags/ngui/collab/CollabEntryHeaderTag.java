/*
 * A JSP body tag whose end tag builds a CollabEntryHeaderRenderer from its name, anchor, buffered
 * body and an optional button, and hands it to the enclosing CollabEntryTag instead of writing the
 * header itself.
 */
package blackboard.servlet.tags.ngui.collab;

import blackboard.servlet.renderer.ngui.ButtonRenderer;
import blackboard.servlet.renderer.ngui.collab.CollabEntryHeaderRenderer;
import blackboard.servlet.tags.ngui.ButtonTag;
import blackboard.util.StringUtil;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class CollabEntryHeaderTag extends BodyTagSupport
{
	private static final long serialVersionUID = 1L;
@Override
  public int doEndTag()
    throws JspException
  {
	// Starts empty so the renderer gets a non-null string when the tag has no body content.
	String body = "";
	
	if (null != getBodyContent())
	{
		body = getBodyContent().getString();
	}
	
	// A header only makes sense inside a collabEntry; without that ancestor the page fails with a
	// JspException before any renderer is built.
	CollabEntryTag parentTag = (CollabEntryTag)findAncestorWithClass(this, CollabEntryTag.class);
	
	if (null == parentTag)
	{
		throw new JspException("CollabEntryHeaderTag:21 - collabEntryHeader tags must be defined within collabEntry tags");
	}
	
	// Stays null when either button attribute is missing or empty, so the renderer then receives
	// no button.
	ButtonRenderer button = null;
	
	// If both a button url and a button label are specified, create a ButtonRenderer object
	if(StringUtil.notEmpty(_buttonUrl) && StringUtil.notEmpty(_buttonLabel))
	{
		button = new ButtonRenderer(_buttonUrl, null, null, _buttonLabel, null, null, ButtonTag.Type.ComponentLevel);
	}
	
	CollabEntryHeaderRenderer renderer = new CollabEntryHeaderRenderer(_name, _nameAnchor, body, button);
    // The parent keeps the renderer for its own output; this tag writes nothing of its own.
    parentTag.setEntryHeaderRenderer(renderer);
    
    return super.doEndTag();
  }

  public void setName(String name)
  {
	_name = name;
  }

  public void setNameAnchor(String nameAnchor)
  {
	_nameAnchor = nameAnchor;
  }

  public void setButtonUrl(String buttonUrl)
  {
	  _buttonUrl = buttonUrl;
  }
  
  public void setButtonLabel(String buttonLabel)
  {
	  _buttonLabel = buttonLabel;
  }
  
  private String _name;
  private String _nameAnchor;
  private String _buttonUrl;
  private String _buttonLabel;
}
