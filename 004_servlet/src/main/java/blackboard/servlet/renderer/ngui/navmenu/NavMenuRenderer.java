/*
 * Renders a navigation menu list from the HTML of finished items, an item ID-to-name map, a label,
 * body HTML and HTML for the top and bottom action bars and option headers. Most settings are
 * fixed in the constructor. The list ID and an ordered ID list can be changed through setters,
 * which must run before render to affect its output. render turns null CSS classes into empty
 * strings and passes everything to one template.
 */
package blackboard.servlet.renderer.ngui.navmenu;

import blackboard.servlet.renderer.BaseRenderer;
import blackboard.servlet.renderer.external.RendererTemplate;
import blackboard.servlet.renderer.external.RendererTemplateFactory;

import java.io.Writer;
import java.util.List;
import java.util.Map;

public class NavMenuRenderer extends BaseRenderer
{
  /**
   * menuCss becomes the class of the outer div (topDivClass). The list's own class has no
   * constructor argument.
   */
  public NavMenuRenderer(final List<String> listItemsHtml, final String listId, final Map<String,String> itemIdToNameMap,
      final String label, final String menuCss, final String bodyHtml, final boolean showBottomListActionBar,
      final String listActionBarTopHtml, final String listActionBarBottomHtml, final String listOptionHeaderTopHtml,
      final String listOptionHeaderBottomHtml)
  {
    _listItemsHtml = listItemsHtml;
    _listId = listId;
    _itemIdToNameMap = itemIdToNameMap;
    _listActionBarTopHtml = listActionBarTopHtml;
    _listActionBarBottomHtml = listActionBarBottomHtml;
    _listOptionHeaderTopHtml = listOptionHeaderTopHtml;
    _listOptionHeaderBottomHtml = listOptionHeaderBottomHtml;
    _showBottomListActionBar = showBottomListActionBar;
    _label = label;
    _bodyHtml = bodyHtml;
    _topDivClass = menuCss;
  }

  @Override
  public void render(final Writer w)
  {
    RendererTemplate template = RendererTemplateFactory.getInstance().loadTemplate("/navmenu/navmenu.vm");
    template.setParameter("listItemsHtml", _listItemsHtml);
    // When a list class is present it gets a trailing space so that it can prefix further classes,
    // so "nav" gives "nav ". A null list class gives the empty string, as does a null topDivClass,
    // so the template never receives null for either value.
    String ulClass = ( _listClass == null ) ? "" : _listClass + " ";
    String topDivClass = (_topDivClass == null) ? "" : _topDivClass;
    template.setParameter("topDivClass", topDivClass);
    template.setParameter("ulClass", ulClass);
    template.setParameter("label", _label);
    template.setParameter("bodyHtml", _bodyHtml);
    template.setParameter("ulId", _listId);
    template.setParameter("itemIdToNameMap",_itemIdToNameMap);
    // This is null unless setOrderedIdList was called before render.
    template.setParameter("orderedIdList", _orderedIdList);
    template.setParameter("showBottomListActionBar", _showBottomListActionBar);
    template.setParameter("topListActionBarHtml", _listActionBarTopHtml);
    template.setParameter("bottomListActionBarHtml", _listActionBarBottomHtml);
    template.setParameter("listOptionHeaderTopHtml", _listOptionHeaderTopHtml);
    template.setParameter("listOptionHeaderBottomHtml", _listOptionHeaderBottomHtml);
    template.evaluate(w);
  }

  public void setListId(String listId)
  {
    _listId = listId;
  }

  public void setOrderedIdList(List<String> list)
  {
    _orderedIdList = list;
  }

  private final List<String> _listItemsHtml;
  private String _listId;
  private final Map<String,String> _itemIdToNameMap;
  private final String _bodyHtml;
  private List<String> _orderedIdList;
  private final String _label;
  private String _listClass;
  private String _topDivClass;
  private String _listActionBarTopHtml;
  private String _listActionBarBottomHtml;
  private String _listOptionHeaderTopHtml;
  private String _listOptionHeaderBottomHtml;
  private boolean _showBottomListActionBar;
}
