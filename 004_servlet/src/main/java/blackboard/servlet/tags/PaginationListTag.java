/*
 * Extends ListTag to render one page of a list, with the total record count supplied separately
 * through setRecordCount. init works out the page size, start index, sort column and sort URL
 * parameters from the request, the session and the tag attributes, then builds the ListRenderer
 * kept in _list. doAfterBody steps that renderer through the objects one at a time and exposes
 * each object and its index as page attributes. doEndTag renders the table and removes the index
 * attribute. The chosen sort column is stored in the session under the collection label so it
 * persists across requests.
 */
package blackboard.servlet.tags;

import blackboard.platform.filesystem.MultipartRequest;
import blackboard.platform.log.LogServiceFactory;
import blackboard.servlet.data.ListRenderer;
import blackboard.servlet.util.ListTagUtil;
import blackboard.util.StringUtil;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;

public class PaginationListTag extends ListTag
{
  private static final String TAG_NAME = "PaginationListTag";
  /**
   * Total record count from setRecordCount; init uses it to clamp the start index, and both init
   * and doAfterBody pass it to the renderer.
   */
  int _recordCount;

  /**
   * Runs after each body evaluation: advances the renderer's index, publishes it as the index
   * attribute and closes the row just built. If another object remains, it binds that object under
   * the object id and asks for the body again.
   */
  public int doAfterBody()
  {
    _list.setRecordCount(_recordCount);
    _list.incrementIndex();
    pageContext.setAttribute("index", Integer.valueOf(_list.getCurrentIndex()));
    _list.ensureSorted(false);
    _list.addLastRowToList();
    if (_list.hasNext())
    {
      Object object = _list.getNextObject();
      _list.addNewRow();
      pageContext.setAttribute(getObjectId(), object);
      return EVAL_BODY_AGAIN;
    }
    return SKIP_BODY;
  }

  protected void init()
  {
    HttpServletRequest req = (HttpServletRequest)pageContext.getRequest();
    HttpSession ses = req.getSession();

    String collectionKey = null;
    Collection collection = _collection;
    // With no collection attribute, the collection and its key come from the request through
    // ListTagUtil; otherwise collectionKey stays null.
    if (collection == null)
    {
      collectionKey = ListTagUtil.getCollectionKey(req);
      collection = ListTagUtil.getCollection(req);
    }
    String collectionLabel = _collectionLabel;
    if (StringUtil.isEmpty(collectionLabel))
    {
      collectionLabel = "Objects";
    }

    // Page size precedence: the numResults request parameter; then the session's numResults value,
    // but only when the tag's own size is 0; then the tag's size.
    int resultsPerPage;
    String resultsPerPageParam = pageContext.getRequest().getParameter("numResults");
    if (StringUtil.notEmpty(resultsPerPageParam))
    {
      try
      {
        resultsPerPage = Integer.parseInt(resultsPerPageParam);

        // _resultsPerPageDelta records whether the requested size differs from the one last stored
        // in the session, and counts as changed when none is stored.
        String oldResultsPerPageStr = (String)(req.getSession().getAttribute("numResults"));
        if (StringUtil.notEmpty(oldResultsPerPageStr))
        {
          int oldResultsPerPage = Integer.parseInt(oldResultsPerPageStr);

          if (resultsPerPage != oldResultsPerPage)
          {
            _resultsPerPageDelta = true;
          }
          else
          {
            _resultsPerPageDelta = false;
          }
        }
        else
        {
          _resultsPerPageDelta = true;
        }
      }
      catch (Exception e)
      {
        // Any parse failure, of either the requested or the stored size, sets the page size to 25.
        resultsPerPage = 25;
      }
    }
    else
    {
      String resultsPerPageFromSession = (String)ses.getAttribute("numResults");
      if ((resultsPerPageFromSession != null) && (_resultsPerPage == 0))
      {
        resultsPerPage = Integer.parseInt(resultsPerPageFromSession);
      }
      else
      {
        resultsPerPage = _resultsPerPage;
      }
    }

    // A negative size shows everything: -1 with 40 objects gives 40 per page. Zero falls back to
    // the default of 25.
    if (resultsPerPage < 0)
    {
      resultsPerPage = collection.size();
    }
    else if (resultsPerPage == 0)
    {
      resultsPerPage = 25;
    }

    boolean encodeParameters = _encodeParameters;

    String rootSortUrl = getRootUrl(_sortUrl, req);

    Map sortUrlParams = getParameterMap(_sortUrl);
    Map requestParams = req.getParameterMap();
    Map includedParams = new HashMap();

    if(bIncludePageParameters)
    {
      // For a multipart request, the first non-empty value of each parameter is kept as a
      // one-element array.
      MultipartRequest mReq = MultipartRequest.getRequestInstance(req);
      if(mReq != null)
      {
        for(Iterator iMulti = mReq.getParameters().iterator(); iMulti.hasNext();)
        {
          String param = (String)iMulti.next();
          String[] values = mReq.getParameterValues(param);
          for(int i = 0; i < values.length; ++i)
          {
            String value = values[i];
            if(!StringUtil.isEmpty(value))
            {
              String[] array = {value};
              includedParams.put(param, array);
              break;
            }
          }
        }

      }
    }

    // make sure sortParams has the query/post parameters as well
    HashMap reqParams = new HashMap();
    // Request parameters are copied, skipping entries whose value is an empty String. Multipart
    // values and then the sort URL's parameters are layered on top, so the later source wins for a
    // duplicate name.
    for(Iterator iReq = requestParams.entrySet().iterator(); iReq.hasNext();)
    {
      Map.Entry entry = (Map.Entry)iReq.next();
      Object value = entry.getValue();
      if(value instanceof String && StringUtil.isEmpty((String)value))
        continue;

      reqParams.put(entry.getKey(), value);
    }

    reqParams.putAll(includedParams);
    reqParams.putAll(sortUrlParams);
    sortUrlParams = reqParams;

    int startIndex = 0;
    try
    {
      String startIndexString = getParameter(reqParams, "startIndex");
      if (StringUtil.notEmpty(startIndexString))
      {
        startIndex = Integer.parseInt(startIndexString);
      }
      else
      {
        startIndex = _startPageIndex;
      }
    }
    catch (NumberFormatException e)
    {
      startIndex = 0;
    }

    // A start index at or past the record count moves back one page from the end. For example, 30
    // records, 25 per page and start 40 give 5; with fewer records than one page it becomes 0.
    if (startIndex >= _recordCount)
    {
      // in case number of result records changed.
      startIndex = _recordCount - resultsPerPage;
      if (startIndex < 0)
      {
        startIndex = 0;
      }
    }

    // Sort column precedence: the sortBy parameter, then the value saved in the session for this
    // collection label, then the initial sort column. The result is saved back for the next
    // request.
    String sortCol = getParameter(reqParams, "sortBy");
    if (StringUtil.isEmpty(sortCol))
    {
      // No sort column explicitly set:  try to recover from session.
      String sessionSortCol = (String)req.getSession().getAttribute(_collectionLabel + "sortBy");
      if (sessionSortCol != null)
      {
        // Restore from session.
        sortCol = sessionSortCol;
      }
      else
      {
        // No previous column persisted for this collection in this session.  Use the
        // specified initial sort column value:
        sortCol = _initialSortCol;
      }
    }
    req.getSession().setAttribute(_collectionLabel + "sortBy", sortCol);

    _list = new ListRenderer(collection, startIndex, resultsPerPage, sortCol, rootSortUrl, sortUrlParams,
                             encodeParameters, bHideData, _description, collectionKey, false);
    _list.setJavascriptCallback(_jsMethod);
    _list.setRecordCount(_recordCount);
  }

  public void setRecordCount(int val)
  {
    _recordCount = val;
  }

  /**
   * Renders the whole list once the body loop is done. A failure is logged and rethrown as a
   * JspTagException; the index attribute is removed only on success.
   */
  public int doEndTag() throws JspException
  {
    try
    {
      _list.render(pageContext.getOut(), _isDisplayHeaderRow, _elementId);
    }
    catch (IOException e)
    {
      LogServiceFactory.getInstance().logError("IOException in PaginationListTag: ", e);
      throw new JspTagException("IOException in PaginationListTag: ", e);
    }
    catch (Exception e)
    {
      LogServiceFactory.getInstance().logError("Exception: ", e);
      throw new JspTagException("Exception in PaginationListTag: ", e);
    }
    pageContext.removeAttribute("index");
    return EVAL_PAGE;
  }

}
