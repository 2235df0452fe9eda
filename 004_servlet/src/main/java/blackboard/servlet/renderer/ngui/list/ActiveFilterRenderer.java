package blackboard.servlet.renderer.ngui.list;

import blackboard.servlet.data.activefilter.SearchCriteria;
import blackboard.servlet.helper.ActiveFilterHelper;
import blackboard.servlet.renderer.BaseRenderer;
import blackboard.servlet.renderer.external.RendererTemplate;
import blackboard.servlet.renderer.external.RendererTemplateFactory;
import blackboard.util.TextFormat;

import java.io.IOException;
import java.io.Writer;

/**
 * Renders the summary of the active search filter for a list.
 */
public class ActiveFilterRenderer extends BaseRenderer
{
  private final SearchCriteria _searchCriteria;
  private final String _listId;
  private final boolean _isInitialFocusOnTitleBar;

  public ActiveFilterRenderer(String listId,
                              boolean isInitialFocusOnTitleBar,
                              SearchCriteria searchCriteria)
  {
    _listId = listId;
    _searchCriteria = searchCriteria;
    _isInitialFocusOnTitleBar = isInitialFocusOnTitleBar;
  }

  /**
   * @see blackboard.servlet.renderer.BaseRenderer#render(java.io.Writer)
   */
  @Override
  public void render(Writer w) throws IOException
  {
    RendererTemplate template = RendererTemplateFactory.getInstance().loadTemplate(ACTIVE_FILTER_VM);
    template.setParameter("criteriaSummaryLabelKey", _searchCriteria.getCriteriaSummaryLabelKey());

    template.setParameter("browseCriteriaLabelKey", _searchCriteria.getBrowseCriteriaLabelKey());

    template.setParameter("customSearchReceiptClass", _searchCriteria.getCustomSearchReceiptClass());

    template.setParameter("textSearch", _searchCriteria.isIncludeTextSearch());

    // set the property to escape it
    template.setParameter("textSearchDefaultContents", TextFormat.escape(_searchCriteria.getDefaultTextSearchContents()));
    // set the property as it is to be passed as a parameter for translation purpose
    template.setParameter("textSearchHeader", _searchCriteria.getDefaultTextSearchContents());

    // Pass the searchCriteria to methods such as isBrowseByHierarchyCriteria
    template.setParameter("sc", _searchCriteria);
    template.setParameter("listId", _listId);
    template.setParameter("isInitialFocusOnTitleBar", _isInitialFocusOnTitleBar);
    
    // Pass helper methods to help in rendering the summary of selected filters
    ActiveFilterHelper activeFilterHelper = new ActiveFilterHelper();
    // A new helper is created on every call; it holds no state between renders.
    template.setParameter("anyCriterionSelected", activeFilterHelper.isAnyCriterionSelected(_searchCriteria));

    template.evaluate(w);
  }

  /**
   * Returns the criteria XML representation for the criteria which are already defined.
   * Also helpful when the filter is reloaded.
   *
   * @return the searchCriteria XML representation for the criteria
   */
  public String getScAsXml()
  {
    ActiveFilterHelper activeFilterHelper = new ActiveFilterHelper();
    String scXml = activeFilterHelper.transformToXml(_searchCriteria);
    return scXml;
  }

  private static final String ACTIVE_FILTER_VM = "/list/activeFilter.vm";
}
