/*
 * Renders a whole palette through the palette/palette.vm template, using values fixed at
 * construction, an optional css class string set afterwards, and the current course context read
 * at render time. The two constructors differ only in the secondary action item HTML, which the
 * shorter one leaves null. The body HTML is normalised once in the constructor by
 * getPaletteBodyHtml, so the template gets a non-empty body that contains a list item even when
 * the input had none. setCssClasses must be called before render for the classes to appear.
 */
package blackboard.servlet.renderer.ngui.palette;

import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.servlet.renderer.BaseRenderer;
import blackboard.servlet.renderer.external.RendererTemplate;
import blackboard.servlet.renderer.external.RendererTemplateFactory;
import blackboard.util.StringUtil;

import java.io.Writer;
import java.util.Map;

/**
 * Renders a palette from the palette template.
 */
public class PaletteRenderer extends BaseRenderer
{
  private final String _id;
  private final String _title; // optional
  private final String _href; // optional
  private final String _hrefTitle; // optional
  private final String _imgTitle; // optional
  private String _target = ""; // optional
  private final String _style; // optional
  private final String _actionItemHtml; // optional
  private final String _secondaryActionItemHtml; // optional
  private final String _paletteBodyHtml; // optional
  private final boolean _reorderable; // optional
  private final String _reorderType; // optional
  /**
   * Maps reorderable item ids to names and is handed to the template as itemIdToNameMap. The
   * constructor stores the reference it was given.
   */
  private final Map<String, String> _paletteReorderableItemsMap;
  private final String _expandCollapseId;
  /**
   * Neither constructor sets this, so it stays null unless setCssClasses is called, and it reaches
   * the template only when non-empty.
   */
  private String _cssClasses;
  
  public PaletteRenderer(String id, String title, String href,   String hrefTitle, String target, String style, 
                          String actionItemHtml, String paletteBodyHtml, 
                          boolean reorderable, String reorderType, 
                          Map<String, String> paletteReorderableItemsMap,
                          String expandCollapseId, String imgTitle)
  { 
    this._id = id;
    // An empty title is stored as null, so the template receives null rather than an empty string
    // for it.
    this._title = StringUtil.isEmpty(title)  ? null : title;
    this._href = href;
    this._hrefTitle = hrefTitle;
    this._target = target;
    this._style = style;
    this._actionItemHtml = actionItemHtml;
    this._secondaryActionItemHtml = null;
    // The body is normalised here once, so render passes the same prepared body on every call.
    this._paletteBodyHtml = getPaletteBodyHtml(paletteBodyHtml);
    this._reorderable = reorderable;
    this._reorderType = reorderType;
    this._paletteReorderableItemsMap = paletteReorderableItemsMap;
    this._expandCollapseId = expandCollapseId;
    this._imgTitle = imgTitle;    
  }
  
  public PaletteRenderer(String id, String title, String href,   String hrefTitle, String target, String style, 
                          String actionItemHtml, String secondaryActionItemHtml, String paletteBodyHtml, 
                          boolean reorderable, String reorderType, 
                          Map<String, String> paletteReorderableItemsMap,
                          String expandCollapseId, String imgTitle)
  {
    this._id = id;
    this._title = StringUtil.isEmpty(title)  ? null : title;
    this._href = href;
    this._hrefTitle = hrefTitle;
    this._target = target;
    this._style = style;
    this._actionItemHtml = actionItemHtml;
    this._secondaryActionItemHtml = secondaryActionItemHtml;
    this._paletteBodyHtml = getPaletteBodyHtml(paletteBodyHtml);
    this._reorderable = reorderable;
    this._reorderType = reorderType;
    this._paletteReorderableItemsMap = paletteReorderableItemsMap;
    this._expandCollapseId = expandCollapseId;
    this._imgTitle = imgTitle;
  }
  
  @Override
  public void render(Writer w)
  {
    RendererTemplate template = RendererTemplateFactory.getInstance().loadTemplate("palette/palette.vm");
    template.setParameter("id", _id);
    // Title, href, target and style are set unconditionally, even when null, whereas the fields
    // guarded below are left unset when empty.
    template.setParameter("title", _title);
    template.setParameter("href", _href);
    if (StringUtil.notEmpty(_hrefTitle))
    {
      template.setParameter("hrefTitle", _hrefTitle);
    }
    if (StringUtil.notEmpty(_imgTitle))
    {
      template.setParameter("imgTitle", _imgTitle);
    }
    if (StringUtil.notEmpty(_expandCollapseId))
    {
      template.setParameter("expandCollapseId", _expandCollapseId);
    }
    template.setParameter("target", _target);
    template.setParameter("style", _style);
    if (StringUtil.notEmpty(_actionItemHtml))
    {
      template.setParameter("actionItemHtml", _actionItemHtml);
    }
    if (StringUtil.notEmpty(_secondaryActionItemHtml))
    {
      template.setParameter("secondaryActionItemHtml", _secondaryActionItemHtml);
    }
    template.setParameter("paletteBodyHtml", _paletteBodyHtml);
    template.setParameter("reorderable", _reorderable);
    template.setParameter("reorderType", _reorderType);
    template.setParameter("itemIdToNameMap", this._paletteReorderableItemsMap);
    if(StringUtil.notEmpty(_cssClasses))
    {
      template.setParameter("cssClasses", _cssClasses);
    }
    // The context is read at render time, not at construction, so the course flags reflect the
    // context that is current when render runs.
    Context ctx = ContextManagerFactory.getInstance().getContext();
    if(ctx != null && ctx.getCourse() != null)
    {
      // isCourse and isOrganization are always opposites; with no context or no course, neither
      // parameter is set.
      template.setParameter("isCourse", !ctx.getCourse().isOrganization());
      template.setParameter("isOrganization", ctx.getCourse().isOrganization());
    }
    
    template.evaluate(w);
  }  
  
  /**
   * Takes effect only for render calls made after it; the value is passed to the template as
   * cssClasses.
   */
  public void setCssClasses(String cssClasses)
  {
    this._cssClasses = cssClasses;
  }
  
  /**
   * Prepends an empty list item when the body is empty or contains no list item.
   * @param paletteBodyHtml the body html, may be empty
   * @return the body html to render
   */
  private String getPaletteBodyHtml(String paletteBodyHtml)
  {
    // The result is the optional placeholder followed by the original body, so an existing body is
    // never altered, only prefixed.
    StringBuilder sbPaletteBodyHtml = new StringBuilder();
    // The notEmpty check in the second condition is redundant after isEmpty. For example,
    // "<p>x</p>" becomes "<li>&nbsp;</li><p>x</p>", and an empty string becomes "<li>&nbsp;</li>".
    if(StringUtil.isEmpty(paletteBodyHtml) 
            || (StringUtil.notEmpty(paletteBodyHtml) && StringUtil.indexOfIgnoreCase(paletteBodyHtml, "</li>") == -1))
    {
      sbPaletteBodyHtml.append("<li>&nbsp;</li>");
    }
    // Guarded so that a null body appends nothing; StringBuilder.append with a null String would
    // otherwise add the text "null".
    if (StringUtil.notEmpty(paletteBodyHtml))
    {
      sbPaletteBodyHtml.append(paletteBodyHtml);
    }
    
    return sbPaletteBodyHtml.toString();
  }
}
