package blackboard.cms.platform.contentsystem.search;

import blackboard.cms.bridelin.FileSystemEntryProcessor;
import blackboard.cms.bridelin.impl.BridelinData;

import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.util.api.ServletUtil;
import com.bridelin.webdav.dasl.api.DaslResultSet;
import com.bridelin.webdav.dasl.api.DaslStatement;

import java.util.ArrayList;
import java.util.List;

/**
 * A content system search below one folder: its criteria (all of which must hold), depth, sort
 * order and optional row range, run as a DASL search request through the document server's DASL
 * statement. The folder is given by virtual server and local path, so no URL is needed.
 */
public class DaslQuery
{
  private final String _path;
  private final List<SearchCriterion> _criteria;
  /**
   * Unless changed, the search covers every level below the folder.
   */
  private SearchDepth _depth = SearchDepth.INFINITY;
  private final StringBuilder _orderBy = new StringBuilder();
  /**
   * -1 means no row range; toDasl writes a limit only when _from is above 0.
   */
  private int _from = -1;
  private int _to = -1;

  public DaslQuery(String path, List<SearchCriterion> criteria)
  {
    _path = path;
    // The given list is used as is, not copied, so later additions to it take part in the search.
    _criteria = criteria == null ? new ArrayList<SearchCriterion>() : criteria;
  }

  public void setDepth(SearchDepth depth)
  {
    _depth = depth;
  }

  /**
   * Adds a sort on the attribute; the first clause added sorts first.
   */
  public void addSortClause(SortOrder order, SearchCriterion.Attribute attribute)
  {
    _orderBy.append("<D:order>");
    SearchPropertyFactory.appendProp(_orderBy, attribute);
    // Any order other than DESCENDING, null included, sorts ascending.
    _orderBy.append(order == SortOrder.DESCENDING ? "<D:descending/>" : "<D:ascending/>").append("</D:order>");
  }

  /**
   * Limits the results to the rows from..to (counted from 1, both included).
   */
  public void setRange(int from, int to)
  {
    // The values are not checked: from 0 or below drops the limit, and _to is written as given.
    _from = from;
    _to = to;
  }

  /**
   * @return the DASL search request of this query
   */
  public String toDasl()
  {
    StringBuilder sb = new StringBuilder();
    sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
    sb.append("<D:searchrequest xmlns:D=\"DAV:\" xmlns:X=\"").append(SearchPropertyFactory.STORAGE_SERVER_NAMESPACE).append("\">");
    sb.append("<D:basicsearch>");
    // Only the display name is selected.
    sb.append("<D:select><D:prop><D:displayname/></D:prop></D:select>");
    sb.append("<D:from><D:scope><D:href/><D:depth>")
      .append(_depth == SearchDepth.IMMEDIATE_CHILDREN ? "1" : "infinity").append("</D:depth></D:scope></D:from>");
    // With no criteria there is no where clause, and every entry in scope is found.
    if (!_criteria.isEmpty())
    {
      sb.append("<D:where>");
      SearchCriterion.appendOperation(sb, "and", _criteria);
      sb.append("</D:where>");
    }
    if (_orderBy.length() > 0)
    {
      sb.append("<D:orderby>").append(_orderBy).append("</D:orderby>");
    }
    if (_from > 0)
    {
      sb.append("<D:limit><X:range><X:from>").append(_from).append("</X:from><X:to>").append(_to)
        .append("</X:to></X:range></D:limit>");
    }
    sb.append("</D:basicsearch>");
    // Names are made HTTP safe first and XML escaped last, so the request stays well-formed XML.
    sb.append("<X:vserver>").append(SearchPropertyFactory.escapeXml(ServletUtil.string2HttpSafe(BridelinData.getVirtualServer().getName())))
      .append("</X:vserver>");
    sb.append("<X:localpath>").append(SearchPropertyFactory.escapeXml(ServletUtil.string2HttpSafe(_path))).append("</X:localpath>");
    sb.append("</D:searchrequest>");
    return sb.toString();
  }

  /**
   * Runs the query; only entries readable in the context are returned.
   */
  public DaslResultSet execute(Context ctx) throws BridelinException
  {
    // The request is rebuilt on each run, so membership criteria read the user's courses at that
    // point.
    return new DaslStatement(toDasl(), ctx).executeDaslQuery(false);
  }

  /**
   * Runs the query and hands each entry found to the processor, in the query's order.
   */
  public static void executeDASLAndProcessResults(DaslQuery dasl, Context ctx, FileSystemEntryProcessor processor)
      throws Exception
  {
    DaslResultSet results = dasl.execute(ctx);
    while (results.nextEntry())
    {
      // An exception from the processor ends the loop and leaves the remaining entries
      // unprocessed.
      processor.process(results.getCurrentEntry());
    }
  }
}
