package blackboard.servlet.tags.ngui.collab;

import blackboard.servlet.renderer.Renderer;
import blackboard.servlet.renderer.ngui.collab.CollabEntryRenderer;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * Tag for a collab entry: the header, date, content and footer renderers handed up by nested tags
 * are rendered together as one entry when the tag ends.
 */
public class CollabEntryTag extends BodyTagSupport
{
  private static final long serialVersionUID = 1L;

  private String _cssClass;
  private transient Renderer _entryHeaderRenderer;
  private transient Renderer _entryDateRenderer;
  private transient Renderer _entryContentRenderer;
  private transient Renderer _entryFooterRenderer;

  public void setCssClass(String cssClass)
  {
    _cssClass = cssClass;
  }

  public void setEntryHeaderRenderer(Renderer entryHeaderRenderer)
  {
    _entryHeaderRenderer = entryHeaderRenderer;
  }

  public void setEntryDateRenderer(Renderer entryDateRenderer)
  {
    _entryDateRenderer = entryDateRenderer;
  }

  public void setEntryContentRenderer(Renderer entryContentRenderer)
  {
    _entryContentRenderer = entryContentRenderer;
  }

  public void setEntryFooterRenderer(Renderer entryFooterRenderer)
  {
    _entryFooterRenderer = entryFooterRenderer;
  }

  @Override
  public int doStartTag()
  {
    // The body is buffered and never written out; only the parts handed in by nested tags are
    // rendered.
    return EVAL_BODY_BUFFERED;
  }

  @Override
  public int doEndTag() throws JspException
  {
    // Any failure of the renderer, checked or not, reaches the page as a JspException; the parts
    // are still cleared.
    try
    {
      new CollabEntryRenderer(_cssClass, _entryHeaderRenderer, _entryDateRenderer, _entryContentRenderer,
                              _entryFooterRenderer).render(pageContext.getOut());
    }
    catch (Exception e)
    {
      throw new JspException(e);
    }
    finally
    {
      // The parts belong to this entry only; a reused handler starts the next entry empty.
      _entryHeaderRenderer = null;
      _entryDateRenderer = null;
      _entryContentRenderer = null;
      _entryFooterRenderer = null;
    }
    return EVAL_PAGE;
  }
}
