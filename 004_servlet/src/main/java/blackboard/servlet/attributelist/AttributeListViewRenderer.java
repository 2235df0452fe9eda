package blackboard.servlet.attributelist;

import blackboard.persist.Id;
import blackboard.platform.attributelist.AttributeListItem;
import blackboard.platform.attributelist.AttributeListModel;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManager;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;
import blackboard.servlet.data.ngui.ListElementMetadata;
import blackboard.servlet.renderer.ngui.ContextMenuRenderer;
import blackboard.servlet.renderer.ngui.list.InventoryListRenderer;
import blackboard.servlet.renderer.ngui.list.ListActionBarRenderer;
import blackboard.servlet.renderer.ngui.list.ListOptionsRenderer;
import blackboard.util.UrlUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.jsp.JspWriter;

/**
 * Renders contents of an AttributeListModel for a view context using columns which use either
 * inline values or values derived from attributes.
 */
public class AttributeListViewRenderer {

  /**
   * Working copy of the request parameters; the URL builders below mutate it in sequence, so each
   * URL inherits whatever earlier builders left in or removed.
   */
  private Map<String,String[]> _requestParams = new HashMap<String,String[]>();
  BbResourceBundle _bundle = null;

  /**
   * Shared by all instances; used only for the per-cell info message while rows are rendered.
   */
  static LogService _log = LogServiceFactory.getInstance();

  /**
   * Instantiate the renderer.
   */
  public AttributeListViewRenderer() {
    BundleManager bundleMgr = BundleManagerFactory.getInstance();
    // Supplies the default item name and list caption used for the table summary.
    _bundle = bundleMgr.getBundle("tags");

  }


  /**
   * Renders the model to the specified writer.
   * 
   * @param out The writer.
   * @param columns The columns to render.
   * @param model The model.
   * @param listLabel The list label.
   * @param listDescription Text for the summary attribute of the list's table element.
   * @param resultsPerPage The number of rows to display in one page.
   * @param sortedColumnName The name of the sorted column.
   * @param sortDirection The sort direction (ascending or descending).
   * @param baseSortUrl The URL for the page.
   * @param requestParams The request parameters.
   * @param encodeParameters Encode parameters in URLs.
   * @param startingRowIndex The index number of the first row on the current page.
   * @param endingRowIndex The index number of the last row on the current page.
   * @param allowRefresh Should refresh commands be enabled?
   * @param allowEditPaging Should edit paging commands be enabled?
   * @param refreshUrl The URL for refresh commands.
   * @param actionBarRenderer The action bar renderer for the list.
   * @param contextMenuRendererMap Context menu renderers keyed by row index.
   * @param emptyMessage The message to display if the list is empty.
   * @param alwaysShowHeaders Should headers be shown for empty lists?
   * @param allowShowAll Should the show all command be enabled?
   */
  public void render(JspWriter out,
          List<ColumnViewDefinition> columns, AttributeListModel model, String listLabel,
          String listDescription, int resultsPerPage, String sortedColumnName,
          String sortDirection, String baseSortUrl, Map<String,String[]> requestParams,
          boolean encodeParameters, int startingRowIndex, int endingRowIndex, boolean allowRefresh,
          boolean allowEditPaging, String refreshUrl, ListActionBarRenderer actionBarRenderer,
          Map<Integer,ContextMenuRenderer> contextMenuRendererMap, String emptyMessage,
          boolean alwaysShowHeaders, boolean allowShowAll) {

    try {

      // Prepare for request sorting functionality
      String tableSummary = null;
      // Copied so the removals and puts made while building URLs never touch the caller's map. A
      // null requestParams would throw here.
      _requestParams = new HashMap<String,String[]>(requestParams);

      // build the table summary
      if (listDescription == null) { //see if any item name was set
        // With no description, the summary is the label, or the bundle's default item name,
        // followed by the caption text.
        tableSummary = (listLabel == null ? _bundle.getString("attributeList.defaultItemName")
                : listLabel) + _bundle.getString("list.caption");
      } else {
        tableSummary = listDescription;
      }

      // generate URLs for the four navigation buttons
      int numItems = model.getSize();
      String firstPageUrl = null;
      String prevPageUrl = null;
      String nextPageUrl = null;
      String lastPageUrl = null;
      String jumpPageUrl = null;
      String editPagingUrl = null;
      String showAllUrl = null;

      // Navigation URLs are only built when the first row index falls inside the model; otherwise
      // all four stay null.
      if (startingRowIndex < numItems) {

        // compute the previous, first, next and last page indices
        int prevIndex = startingRowIndex - resultsPerPage;
        // Clamp so a page near the start links back to row 0 instead of a negative index.
        if (prevIndex < 0) {
          prevIndex = 0;
        }
        int nextIndex = startingRowIndex + resultsPerPage;
        // Clamp to the item count; nextIndex equal to numItems means there is no next page.
        if (nextIndex > numItems) {
          nextIndex = numItems;
        }

        // Create previous and first page URLs and set navigation status
        if (startingRowIndex > 0) { // if the first index is beyond the first page
          prevPageUrl = generateSafeSortUrl(sortedColumnName, sortDirection, baseSortUrl, prevIndex,
                  encodeParameters);
          firstPageUrl = generateSafeSortUrl(sortedColumnName, sortDirection, baseSortUrl, 0,
                  encodeParameters);
        }

        // Conditionally create the last and next page URLs
        if (nextIndex < numItems) {
          nextPageUrl = generateSafeSortUrl(sortedColumnName, sortDirection, baseSortUrl,
                  nextIndex, encodeParameters);
        }

        // do the same for lastIndex page
        if (nextIndex < numItems - resultsPerPage) {
          // Start of the last page. Example: 23 items, 10 per page gives ceil(2.3)=3, 3*10-10 =
          // 20. A resultsPerPage of 0 makes this a division by zero.
          int lastIndex = ((int) Math.ceil(numItems / (double) resultsPerPage)) * resultsPerPage
                  - (resultsPerPage);
          lastPageUrl = generateSafeSortUrl(sortedColumnName, sortDirection, baseSortUrl, lastIndex,
                  encodeParameters);
        }
      }

      // always compute the jumpPageUrl
      jumpPageUrl = generateJumpPageUrl(sortedColumnName, sortDirection, baseSortUrl,
              encodeParameters);

      // always compute the editPagingUrl
      editPagingUrl = generateEditPagingUrl(sortedColumnName, sortDirection, baseSortUrl,
              encodeParameters);

      // Show-all is offered only when not every item fits on one page. It runs last, so its
      // numResults survives in the shared map.
      if (resultsPerPage < numItems) { // show show_all command
        // Create show all results URL
        showAllUrl = generateShowAllUrl(baseSortUrl, encodeParameters, numItems);
      }

      // create options renderer for the list; it carries the pagination options and URLs
      ListOptionsRenderer optionsRenderer = new ListOptionsRenderer("listContainer", allowRefresh,
              allowShowAll, allowEditPaging, false, refreshUrl, firstPageUrl, prevPageUrl,
              nextPageUrl, lastPageUrl, showAllUrl, jumpPageUrl, editPagingUrl, startingRowIndex,
              resultsPerPage, numItems, resultsPerPage, false, null, null, false);

      // build the metadata list from the column view definitions
      List<ListElementMetadata> metadataList = new ArrayList<ListElementMetadata>();
      // Once true, no later NORMAL column is promoted to row header.
      boolean rowHeaderSet = false;

      // loop through the columns to see if a row header was set on any; set a boolean if found
      boolean hasRowHeader = false;
      // First pass: if any column is flagged as a row header, the first-NORMAL-column fallback
      // below is turned off.
      for (ColumnViewDefinition column : columns) {
        ColumnViewProperties props = column.getColumnProperties();
        if (props.getIsRowHeader()) {
          hasRowHeader = true;
          break;
        }
      }
      rowHeaderSet = hasRowHeader;

      // loop through the columns and specify a row header if the current column is indicated as a
      // row header or if this is the first normal cell
      for (ColumnViewDefinition column : columns) {
        ColumnViewProperties props = column.getColumnProperties();

        boolean isRowHeader = props.getIsRowHeader();

        //see if this is the first normal cell
        if (!rowHeaderSet && props.getType() == ListElementMetadata.Type.NORMAL) {
          rowHeaderSet = true;
          isRowHeader = true;
        }

        // Only sortable columns get a comparator on their name; null marks the column as not
        // sortable.
        metadataList.add(new ListElementMetadata(props.getType(), column.getName(), column
                .getHeader(), (column.isSortable() ? new AttributeListItemComparator(column
                .getName()) : null), props.getNoWrap(), isRowHeader));
      }

      // loop through the model passing off to cell renderers to do the heavy
      // lifting to build data
      List<List<String>> data = new ArrayList<List<String>>();

      // only render rows when the model has data
      if (model.getSize() > 0) {

        // walk the rows of the current page
        for (int rowIndex = startingRowIndex; rowIndex <= endingRowIndex; rowIndex++) {

          // first we need to get the row definition
          AttributeListItem item = model.getRows().get(rowIndex);

          // build the list of row data starting with the four elements that
          // are always present and apply to every row header cell
          List<String> rowData = new ArrayList<String>();
          // The first four cells are fixed per row and come before the column cells. A row with no
          // base object id gets empty strings.
          Id baseObjectId = item.getBaseObjectId();
          rowData.add((baseObjectId != null ? baseObjectId.toExternalString() : ""));
          rowData.add((baseObjectId != null ? baseObjectId.toExternalString() : ""));
          // The third cell is the id with an "atlist_ckbox" prefix.
          rowData.add((baseObjectId != null ? "atlist_ckbox" + baseObjectId.toExternalString() : ""));

          // add a blank permanent cell value
          // TODO populate this value with appropriate data
          rowData.add("");

          // then go through each of the columns and render the cell
          int colIndex = 0;
          // Rows with no entry in the map get no context menu. A null map throws here.
          ContextMenuRenderer contextMenuRenderer = contextMenuRendererMap.get(rowIndex);
          boolean isContextMenuAlreadySet = false;
          for (ColumnViewDefinition column : columns) {
            // The menu goes to the first permanent attribute column only. That column object is
            // shared by all rows, so a row without a menu sets null there.
            if (!isContextMenuAlreadySet
                    && column instanceof AttributeColumnViewDefinition
                    && ((AttributeColumnViewDefinition) column).getColDefinition().isPermanent()) {
              column.setContextMenuRenderer(contextMenuRenderer);
              isContextMenuAlreadySet = true;
            }
            _log.logInfo("Rendering cell value for [" + rowIndex + "," + colIndex + "]: " + item);
            // colIndex counts only the column definitions, not the four fixed leading cells.
            rowData.add(column.renderCellContents(model, item, rowIndex, colIndex));
            colIndex++;
          }

          // add the row to the completed data
          data.add(rowData);
        }
      }

      // render the action bar content, if any
      String actionBarTop = (actionBarRenderer != null ? actionBarRenderer.renderTop() : "");
      String actionBarBottom = (actionBarRenderer != null ? actionBarRenderer.renderBottom() : "");

      // get an instance of the renderer, populate, render.
      InventoryListRenderer inventoryListRenderer = new InventoryListRenderer("listContainer",
              emptyMessage, tableSummary, sortedColumnName, sortDirection, baseSortUrl, false, null,
              optionsRenderer.renderTop(true), optionsRenderer.renderBot(true), optionsRenderer
                      .renderEditPaging(), optionsRenderer.renderEditPagingTop(), actionBarTop,
              actionBarBottom, null, null, metadataList, data, alwaysShowHeaders, null, null, false,
              null, null, false, false, false);

      // render the list
      inventoryListRenderer.render(out);

    } catch (IOException e) {
      // On an I/O failure, a short error line is written to the same writer. If that write also
      // fails, the error is ignored.
      try {
        out.println("Error generating list: " + listLabel);
      } catch (IOException ignored) {
      }
      e.printStackTrace();
    }
  }


  // generate a URL for sorting and paging
  private String generateSafeSortUrl(String name, String direction, String baseSortUrl,
          int startIndex, boolean encodeParameters) {

    // Clean up the request parameters for cloning purposes
    _requestParams.remove("pageIndex");

    // Add the appropriate sorting entries into the request
    _requestParams.put("startIndex", new String[] { String.valueOf(startIndex) });
    // The sort column and direction are written on every URL, so paging keeps the current sort.
    _requestParams.put("sortCol", new String[] { name });
    _requestParams.put("sortDir", new String[] { direction });

    // cons up the final url
    return generateUrl(baseSortUrl, encodeParameters);
  }


  /**
   * Generates a URL for the jump page function.
   * 
   * @param sortColumn The name of the sorted column.
   * @param sortDirection The sort direction (ascending or descending).
   * @param baseUrl The URL.
   * @param encodeParameters Encode parameters in the URL?
   */
  private String generateJumpPageUrl(String sortColumn, String sortDirection, String baseUrl,
          boolean encodeParameters) {

    // Clean up the request parameters for cloning purposes
    _requestParams.remove("startIndex");
    // The jump URL carries no start or page index.
    _requestParams.remove("pageIndex");

    // Add the appropriate sorting entries into the request
    _requestParams.put("sortCol", new String[] { sortColumn });
    _requestParams.put("sortDir", new String[] { sortDirection });

    // cons up the final url
    return generateUrl(baseUrl, encodeParameters);
  }


  /**
   * Generates a URL for the edit paging function.
   * 
   * @param sortColumn The name of the sorted column.
   * @param sortDirection The sort direction (ascending or descending).
   * @param baseUrl The URL.
   * @param encodeParameters Encode parameters in the URL?
   */
  private String generateEditPagingUrl(String sortColumn, String sortDirection, String baseUrl,
          boolean encodeParameters) {

    // Clean up the request parameters for cloning purposes
    _requestParams.remove("numResults");
    // numResults is removed together with the position parameters.
    _requestParams.remove("startIndex");
    _requestParams.remove("pageIndex");

    // Add the appropriate sorting entries into the request
    _requestParams.put("sortCol", new String[] { sortColumn });
    _requestParams.put("sortDir", new String[] { sortDirection });

    // cons up the final url
    return generateUrl(baseUrl, encodeParameters);
  }


  /**
   * Generates a URL for the show all results function.
   * 
   * @param baseUrl The URL.
   * @param encodeParameters Encode parameters in the URL?
   * @param numItems The number of rows in the model.
   */
  private String generateShowAllUrl(String baseUrl, boolean encodeParameters, int numItems) {

    // set num results to get all results
    _requestParams.put("numResults", new String[] { String.valueOf(numItems) });

    // cons up the final url
    return generateUrl(baseUrl, encodeParameters);
  }


  /**
   * Generate URLs for the given action.
   * 
   * @param baseUrl The base URL.
   * @param encodeParameters Encode parameters in the URL?
   */
  private String generateUrl(String baseUrl, boolean encodeParameters) {

    // Prepare the basic url
    String fullSortUrl = baseUrl;

    // Remove existing entries from the current url and the request list
    Map<String,List<String>> urlMapping = UrlUtil.getParameterMapping(baseUrl);

    // loop through the parameters already in the base url
    for (String param : urlMapping.keySet()) {

      // remove from the request map
      _requestParams.remove(param);
    }

    // remove open collapsed hunks that should no longer apply
    _requestParams.remove("closepaging");
    // These keys are always left out, so a generated link never carries them forward.
    _requestParams.remove("closejump_top");
    _requestParams.remove("closejump_bot");

    // append the query separator
    fullSortUrl += baseUrl.indexOf('?') == -1 ? '?' : '&';

    // Add the cleaned parameters to the url and return it
    fullSortUrl += generateQueryString(_requestParams, encodeParameters);
    // The trailing query string lists every entry left in _requestParams. Keys already in baseUrl
    // were removed so none appear twice.
    return fullSortUrl;
  }


  /**
   * Generates a query string from a map of parameters.
   * 
   * @param params The map of parameters.
   * @param encodeParameters Encode parameters in the URL?
   * @return The query string.
   */
  private String generateQueryString(Map<String,String[]> params, boolean encodeParameters) {
    // Starts empty and is built up by addParameterToUrl.
    String queryString = "";

    // Array values give repeated parameters, one per element.
    for (Map.Entry<String,String[]> entry : params.entrySet()) {
      for (int j = 0; j < entry.getValue().length; j++) {
        queryString = UrlUtil.addParameterToUrl(queryString, entry.getKey(), entry.getValue()[j],
                encodeParameters);
      }
    }

    // drop the leading separator
    return queryString.substring(1);
  }
}
