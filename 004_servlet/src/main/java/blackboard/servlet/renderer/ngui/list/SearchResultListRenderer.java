package blackboard.servlet.renderer.ngui.list;

import blackboard.servlet.data.ngui.SearchResultFilter;
import blackboard.servlet.renderer.BaseRenderer;
import blackboard.servlet.renderer.external.RendererTemplate;
import blackboard.servlet.renderer.external.RendererTemplateFactory;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

/**
 * Renders a list of search results: the range shown ("startIndex - endIndex of totalResults"), the
 * filters, the result entries and the paging controls above and below.
 */
public class SearchResultListRenderer extends BaseRenderer
{
  private final String _id;
  private final int _startIndex;
  private final int _endIndex;
  private final int _totalResults;
  private final ListOptionsRenderer _pagingRenderer;
  private final List<SearchResultFilter> _filters;
  private final String _onFilterSubmit;
  private final String _bodyHtml;
  private final boolean _showPaging;
  private final boolean _allowEditPaging;
  private final boolean _allowShowAll;
  private final String _cssClass;

  /**
   * The three counts are shown as given. For example, 11, 20 and 45 give "11 - 20 of 45". They are
   * not checked against each other.
   */
  public SearchResultListRenderer( String id, int startIndex, int endIndex, int totalResults,
                                   ListOptionsRenderer pagingRenderer, List<SearchResultFilter> filters,
                                   String onFilterSubmit, String bodyHtml, boolean showPaging,
                                   boolean allowEditPaging, boolean allowShowAll, String cssClass )
  {
    _id = id;
    _startIndex = startIndex;
    _endIndex = endIndex;
    _totalResults = totalResults;
    _pagingRenderer = pagingRenderer;
    _filters = filters;
    _onFilterSubmit = onFilterSubmit;
    _bodyHtml = bodyHtml;
    _showPaging = showPaging;
    _allowEditPaging = allowEditPaging;
    _allowShowAll = allowShowAll;
    _cssClass = cssClass;
  }

  @Override
  public void render( Writer w ) throws IOException
  {
    RendererTemplate template = RendererTemplateFactory.getInstance().loadTemplate( "list/searchResultList.vm" );
    template.setParameter( "id", _id );
    template.setParameter( "startIndex", _startIndex );
    template.setParameter( "endIndex", _endIndex );
    template.setParameter( "totalResults", _totalResults );
    template.setParameter( "filters", _filters );
    template.setParameter( "onFilterSubmit", _onFilterSubmit );
    template.setParameter( "bodyHtml", _bodyHtml );
    template.setParameter( "cssClass", _cssClass );
    // Without a paging renderer, no paging, edit paging or show-all HTML is set, whatever the
    // flags say.
    if ( _pagingRenderer != null )
    {
      // _showPaging goes to the paging renderer rather than deciding whether to call it. With a
      // paging renderer, the top and bottom paging HTML are always set.
      template.setParameter( "pagingTopHtml", _pagingRenderer.renderTop( _showPaging ) );
      template.setParameter( "pagingBottomHtml", _pagingRenderer.renderBot( _showPaging ) );
      // Edit paging and show-all are independent; each is rendered only when its flag allows it.
      if ( _allowEditPaging )
      {
        template.setParameter( "editPagingHtml", _pagingRenderer.renderEditPaging() );
      }
      if ( _allowShowAll )
      {
        template.setParameter( "showAllHtml", _pagingRenderer.renderShowAll() );
      }
    }
    template.evaluate( w );
  }
}
