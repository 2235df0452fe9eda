package blackboard.servlet.renderer.ngui.hierarchylist;

import blackboard.servlet.data.ngui.ItemDetail;
import blackboard.servlet.renderer.BaseRenderer;
import blackboard.servlet.renderer.external.RendererTemplate;
import blackboard.servlet.renderer.external.RendererTemplateFactory;
import blackboard.servlet.tags.ngui.hierarchylist.HierarchyListItemTag;
import blackboard.util.StringUtil;

import java.io.Writer;
import java.util.List;

/**
 * Renders a single hierarchy list item from the values of its list item tag.
 */
public class HierarchyListItemRenderer extends BaseRenderer
{
  /**
   * Constructor
   * @param itemTag NGUI hierarchy list item tag the item values come from.
   * @param isInTopLevelList whether the item belongs to the top level list
   * @param bodyHtml the list item body html; empty values are treated as no body
   * @param contextMenuHtml the list item cmAnchor HTML
   * @param sublistHtmls subList item html
   * @param optionElementHtml Fill in list item header option element Html
   *
   */
  public HierarchyListItemRenderer(HierarchyListItemTag itemTag, boolean isInTopLevelList,
      String bodyHtml, String contextMenuHtml,  List<String> sublistHtmls, String optionElementHtml)
  {
    _id = itemTag.getId();
    _idPrefix = itemTag.getParentId();
    _reorderable = itemTag.isReorderable();
    _title = itemTag.getTitle();
    _titleColor = itemTag.getTitleColor();
    _itemDetails = itemTag.getItemDetails();
    // An empty detail list is collapsed to null so the template sees one "no details" state
    // instead of two; a null list stays null.
    if (_itemDetails != null && _itemDetails.size() == 0)
    {
      _itemDetails = null;
    }
    // Null and empty body strings both become null, so the template only has to test for a missing
    // body.
    _bodyHtml = StringUtil.notEmpty(bodyHtml) ? bodyHtml : null;
    _contextMenuHtml = contextMenuHtml;
    _sublistHtmls = sublistHtmls;
    _optionElementHtml = optionElementHtml;
    _isInTopLevelList = isInTopLevelList;
    // Falls back to the "itemDetails" class only when the tag gives null; an empty string from the
    // tag is passed through unchanged.
    _itemDetailsClass = itemTag.getItemDetailsClass() == null ? "itemDetails" : itemTag.getItemDetailsClass();
  }

    @Override
    public void render(Writer w)
    {
      // The template is loaded on every render call, so each call writes a fresh item with the
      // current field values.
      RendererTemplate template = RendererTemplateFactory.getInstance().loadTemplate("/hierarchy-list/hierarchyListItem.vm");
      template.setParameter("id", _id);
      template.setParameter("idPrefix", _idPrefix);
      template.setParameter("title", _title);
      template.setParameter("titleColor", _titleColor);
      template.setParameter("bodyHtml", _bodyHtml);
      // Either a non-empty list or null, never an empty list, because of the constructor check.
      template.setParameter("itemDetails", _itemDetails);
      template.setParameter("contextMenuHtml", _contextMenuHtml);
      template.setParameter("sublistHtmls", _sublistHtmls);
      template.setParameter("optionElementHtml", _optionElementHtml);
      template.setParameter("reorderable", _reorderable);
      template.setParameter("isInTopLevelList", _isInTopLevelList);
      template.setParameter("itemDetailsClass", _itemDetailsClass);
      template.evaluate(w);
    }
    /**
     * Get the Id of this hierarchy list item renderer.
     */
    public String getId()
    {
      return _id;
    }
    /**
     * Get the title of this hierarchy list item renderer.
     */
    public String getTitle()
    {
      return _title;
    }

    /**
   * Color of the title
   */
  public String getTitleColor()
  {
    return _titleColor;
  }
    private final String _id;
    private final String _idPrefix;
    private final String _title;
    private final String _titleColor;
    private final String _bodyHtml;
    /**
     * Not final because the constructor may replace an empty list with null after first assigning
     * it.
     */
    private List<ItemDetail> _itemDetails;
    private final String _contextMenuHtml;
    private final List<String> _sublistHtmls;
    private String _optionElementHtml;
    private boolean _reorderable = false;
    private boolean _isInTopLevelList = true;
    private final String _itemDetailsClass;
}
