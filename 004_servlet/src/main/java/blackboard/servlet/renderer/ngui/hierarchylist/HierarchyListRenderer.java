/*
 * Renders one level of a hierarchy list by loading the hierarchyList template and passing it item
 * HTML the caller has already rendered, along with action bar, option header, reorder and
 * id-to-name data. The constructor captures most values. The list id and the ordered id list can
 * be changed through the two setters, and a change shows up only if it is made before render.
 * Render works out the div and ul classes from the top-level flag.
 */
package blackboard.servlet.renderer.ngui.hierarchylist;

import blackboard.servlet.renderer.BaseRenderer;
import blackboard.servlet.renderer.external.RendererTemplate;
import blackboard.servlet.renderer.external.RendererTemplateFactory;

import java.io.Writer;
import java.util.List;
import java.util.Map;

/**
 * This class is used to render a hierarchy list from the html of its list items.
 *
 */
public class HierarchyListRenderer extends BaseRenderer
{

  /**
   * The fields point at the caller's list and map, so changes the caller makes before render
   * appear in the output.
   */
  public HierarchyListRenderer(List<String> listItemsHtml, String listId, boolean reorderable,
      String reorderType, boolean isTopLevelList, String listActionBarTopHtml, String listActionBarBottomHtml,
      String listOptionHeaderTopHtml, String listOptionHeaderBottomHtml, boolean showBottomListActionBar,
      Map<String, String> itemIdToNameMap, String label)
  {
    _listItemsHtml = listItemsHtml;
    _listId = listId;
    _reorderable = reorderable;
    _reorderType = reorderType;
    _listActionBarTopHtml = listActionBarTopHtml;
    _listActionBarBottomHtml = listActionBarBottomHtml;
    _listOptionHeaderTopHtml = listOptionHeaderTopHtml;
    _listOptionHeaderBottomHtml = listOptionHeaderBottomHtml;
    _showBottomListActionBar = showBottomListActionBar;
    _isTopLevelList = isTopLevelList;
    _itemIdToNameMap = itemIdToNameMap;
    _label = label;
  }

    @Override
    public void render(Writer w)
    {
      RendererTemplate template = RendererTemplateFactory.getInstance().loadTemplate("/hierarchy-list/hierarchyList.vm");
      template.setParameter("listItemsHtml", _listItemsHtml);
      // A non-null _listClass goes first, followed by a space, so the role class added below
      // becomes a second CSS class. A null _listClass leaves only the role class.
      String ulClass = _listClass == null ? "" : _listClass + " ";
      // Top-level lists get an empty div class and the buildList class. Nested lists get the
      // details div and either subList-reorder or subList. For example, a null _listClass on a
      // nested, reorderable list gives ulClass subList-reorder.
      if (_isTopLevelList) {
        template.setParameter("divClass", "");
        ulClass = ulClass + "buildList";
      } else {
        template.setParameter("divClass", "details");
        ulClass = ulClass + (_reorderable ? "subList-reorder" : "subList");
      }
      template.setParameter("ulClass", ulClass);
      template.setParameter("label", _label);
      template.setParameter("reorderable", _reorderable);
      template.setParameter("reorderType", _reorderType);
      template.setParameter("ulId", _listId);
      template.setParameter("itemIdToNameMap", _itemIdToNameMap);
      template.setParameter("orderedIdList", _orderedIdList);
      template.setParameter("topListActionBarHtml", _listActionBarTopHtml);
      template.setParameter("listOptionHeaderTopHtml", _listOptionHeaderTopHtml);
      // With the bottom bar off, neither bottom parameter is set, so the stored bottom HTML never
      // reaches the template.
      if (_showBottomListActionBar) {
        template.setParameter("bottomListActionBarHtml", _listActionBarBottomHtml);
        template.setParameter("listOptionHeaderBottomHtml", _listOptionHeaderBottomHtml);
      }
      template.evaluate(w);
    }

    /**
     * Replaces the id taken by the constructor; the new id becomes the ul id at the next render.
     */
    public void setListId(String listId) {
      _listId = listId;
    }

    /**
     * The constructor does not set this list, so the template gets a null orderedIdList unless
     * this is called before render.
     */
    public void setOrderedIdList(List<String> list) {
      _orderedIdList = list;
    }

    private final List<String> _listItemsHtml;
    private String _listId;
    private boolean _reorderable = false;
    private final String _reorderType;
    private boolean _isTopLevelList = true;
    private final Map<String, String> _itemIdToNameMap;
    private String _listActionBarTopHtml;
    private String _listActionBarBottomHtml;
    private String _listOptionHeaderTopHtml;
    private String _listOptionHeaderBottomHtml;
    private boolean _showBottomListActionBar;
    private List<String> _orderedIdList;
    private final String _label;
    private String _listClass;
}
