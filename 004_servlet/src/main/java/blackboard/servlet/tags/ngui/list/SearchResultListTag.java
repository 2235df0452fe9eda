/*
 * Renders a paged list of search results as a JSP simple tag. doTag evaluates the tag body once
 * per item, with each item exposed under the page attribute named by _var, and gathers that output
 * into one string. It then works out the 1-based range of results shown on the current page. When
 * needed, getListOptionsRenderer builds first, previous, next and last page links from the base
 * URL. Both the page script and the renderers receive one generated id, and every attribute is
 * returned to its default after each run.
 */
package blackboard.servlet.tags.ngui.list;

import blackboard.platform.servlet.JspResourceIncludeUtil;
import blackboard.servlet.data.ngui.SearchResultFilter;
import blackboard.servlet.renderer.ngui.list.ListOptionsRenderer;
import blackboard.servlet.renderer.ngui.list.SearchResultListRenderer;
import blackboard.util.UrlUtil;
import blackboard.util.UuidFactory;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.SimpleTagSupport;

public class SearchResultListTag extends SimpleTagSupport
{
  private List<?> _items;
  private List<SearchResultFilter> _filters;
  private String _onFilterSubmit;
  private String _var;
  private String _basePagingUrl;
  private int _totalResults;
  /**
   * Page numbers are 1-based, so the default of 1 is the first page.
   */
  private int _currentPage = 1;
  private int _resultsPerPage = 10;
  private boolean _allowEditPaging;
  private boolean _allowShowAll;
  private String _cssClass;

  /**
   * @see javax.servlet.jsp.tagext.SimpleTagSupport#doTag()
   */
  @Override
  public void doTag() throws JspException, IOException
  {
    try
    {
      // The same id goes to the onload PagingController, the list renderer and the options
      // renderer, which lets the script find the markup they write.
      String id = "searchResult" + UuidFactory.createUuid();

      JspResourceIncludeUtil includeUtil = JspResourceIncludeUtil.getThreadInstance();

      includeUtil.addJsFile("/javascript/ngui/inventoryList.js");
      // The snippet embeds the raw total and page numbers, so the client controller sees the same
      // paging values the server used.
      includeUtil.addOnLoadJsSnippet("new inventoryList.PagingController('" + id + "', "
                                         + _totalResults + ", " + _currentPage + ", false);");

      StringWriter bodyContents = new StringWriter();

      // A null item list renders no body rows, but the list frame and paging are still written.
      if (_items != null)
      {
        for (Object entry : _items)
        {
          // When items is non-empty, _var must be set, because JspContext.setAttribute rejects a
          // null name.
          getJspContext().setAttribute(_var, entry);

          // Each evaluation appends to the same buffer, so rows keep the order of _items.
          getJspBody().invoke(bodyContents);
        }
      }

      // Example: page 3 at 10 per page with 25 results gives start 21, and since 31 exceeds 25 the
      // end is clamped to 25. Page 2 gives 11 to 20. With 0 results the range is 1 to 0.
      int startIndex = (_currentPage - 1) * _resultsPerPage + 1;
      int endIndex = startIndex + _resultsPerPage > _totalResults
        ? _totalResults
        : startIndex + _resultsPerPage - 1;

      ListOptionsRenderer pagingRenderer = null;

      // Page links appear only when results overflow a single page; 10 results at 10 per page show
      // none.
      boolean showPaging = _totalResults > _resultsPerPage;

      // The options renderer stays null unless paging is shown or show-all or edit-paging is
      // enabled.
      if (showPaging || _allowEditPaging || _allowShowAll)
      {
        pagingRenderer = getListOptionsRenderer(id, _basePagingUrl, startIndex, endIndex);
      }

      SearchResultListRenderer listRenderer =
          new SearchResultListRenderer(id, startIndex, endIndex, _totalResults, pagingRenderer,
                                       _filters, _onFilterSubmit, bodyContents.toString(),
                                       showPaging, _allowEditPaging, _allowShowAll, _cssClass);

      listRenderer.render(getJspContext().getOut());
    }
    finally
    {
      // Runs even when rendering throws, so values from this invocation do not carry over if the
      // instance is used again.
      reset();
    }
  }

  /**
   * @param items the items to set
   */
  public void setItems(List<?> items)
  {
    _items = items;
  }

  /**
   * @param filters the filters to set
   */
  public void setFilters(List<SearchResultFilter> filters)
  {
    _filters = filters;
  }

  /**
   * @param var the var to set
   */
  public void setVar(String var)
  {
    _var = var;
  }

  /**
   * @param basePagingUrl the basePagingUrl to set
   */
  public void setBasePagingUrl(String basePagingUrl)
  {
    _basePagingUrl = basePagingUrl;
  }

  /**
   * @param totalResults the totalResults to set
   */
  public void setTotalResults(int totalResults)
  {
    _totalResults = totalResults;
  }

  /**
   * @param currentPage the currentPage to set
   */
  public void setCurrentPage(int currentPage)
  {
    _currentPage = currentPage;
  }

  /**
   * @param resultsPerPage the resultsPerPage to set
   */
  public void setResultsPerPage(int resultsPerPage)
  {
    _resultsPerPage = resultsPerPage;
  }

  /**
   * @param onFilterSubmit the onFilterSubmit to set
   */
  public void setOnFilterSubmit(String onFilterSubmit)
  {
    _onFilterSubmit = onFilterSubmit;
  }

  /**
   * @param allowEditPaging the allowEditPaging to set
   */
  public void setAllowEditPaging(boolean allowEditPaging)
  {
    _allowEditPaging = allowEditPaging;
  }

  /**
   * @param allowShowAll the allowShowAll to set
   */
  public void setAllowShowAll(boolean allowShowAll)
  {
    _allowShowAll = allowShowAll;
  }

  /**
   * @param cssClass the cssClass to set
   */
  public void setCssClassAttribute(String cssClass)
  {
    _cssClass = cssClass;
  }

  /**
   * These defaults match the field initializers, except _items, which becomes an empty list rather
   * than null.
   */
  private void reset()
  {
    _items = new ArrayList<Object>();
    _filters = null;
    _onFilterSubmit = null;
    _var = null;
    _basePagingUrl = null;
    _totalResults = 0;
    _currentPage = 1;
    _resultsPerPage = 10;
    _allowEditPaging = false;
    _allowShowAll = false;
    _cssClass = null;
  }

  private ListOptionsRenderer getListOptionsRenderer(String id, String basePagingUrl,
                                                     int startIndex, int endIndex)
  {
    String nextPageUrl = null;
    String prevPageUrl = null;
    String firstPageUrl = null;
    String lastPageUrl = null;
    String showAllUrl = null;
    String editPagingUrl = null;

    // create the links necessary to create the paging link elements
    if (startIndex > 1)
    {
      // First and previous links exist only past the first page, detected by a start index above
      // 1. Each link carries both pageIndex and resultsPerPage.
      firstPageUrl = UrlUtil.addParameterToUrl(basePagingUrl, "pageIndex", "1", false);
      firstPageUrl = UrlUtil.addParameterToUrl(firstPageUrl,
                                               "resultsPerPage",
                                               String.valueOf(_resultsPerPage),
                                               false);

      prevPageUrl = UrlUtil.addParameterToUrl(basePagingUrl,
                                              "pageIndex",
                                              String.valueOf(_currentPage - 1),
                                              false);
      prevPageUrl = UrlUtil.addParameterToUrl(prevPageUrl,
                                              "resultsPerPage",
                                              String.valueOf(_resultsPerPage),
                                              false);
    }

    // Next and last links exist only while results remain beyond the current end index.
    if (endIndex < _totalResults)
    {
      // The last page number is the ceiling of total over page size; for example 25 results at 10
      // per page gives page 3.
      lastPageUrl =
          UrlUtil.addParameterToUrl(basePagingUrl,
                                    "pageIndex",
                                    String.valueOf((int) Math.ceil((double) _totalResults
                                        / (double) _resultsPerPage)),
                                    false);
      lastPageUrl = UrlUtil.addParameterToUrl(lastPageUrl,
                                              "resultsPerPage",
                                              String.valueOf(_resultsPerPage),
                                              false);

      nextPageUrl = UrlUtil.addParameterToUrl(basePagingUrl,
                                              "pageIndex",
                                              String.valueOf(_currentPage + 1),
                                              false);
      nextPageUrl = UrlUtil.addParameterToUrl(nextPageUrl,
                                              "resultsPerPage",
                                              String.valueOf(_resultsPerPage),
                                              false);
    }

    // The jump-to-page URL carries only resultsPerPage, with no pageIndex added here.
    String jumpToPageUrl = UrlUtil.addParameterToUrl(basePagingUrl, "resultsPerPage",
                                                     String.valueOf(_resultsPerPage), false);

    if (_allowShowAll)
    {
      showAllUrl = UrlUtil.addParameterToUrl(basePagingUrl, "showAll", "true", false);
    }

    if (_allowEditPaging)
    {
      // Edit paging reuses the base URL with no parameters added.
      editPagingUrl = basePagingUrl;
    }

    // startIndex - 1 converts the 1-based start into a zero-based offset, for example 20 for page
    // 3 at 10 per page.
    return new ListOptionsRenderer(id, false, _allowShowAll, _allowEditPaging, false, null,
                                   firstPageUrl, prevPageUrl, nextPageUrl, lastPageUrl, showAllUrl,
                                   jumpToPageUrl, editPagingUrl, startIndex - 1, _resultsPerPage,
                                   _totalResults, _resultsPerPage, false, null, null, false);
  }
}
