package blackboard.cms.platform.contentsystem.data;

import blackboard.cms.platform.contentsystem.search.DaslQuery;
import blackboard.cms.platform.contentsystem.search.SearchCriterion;
import blackboard.cms.platform.contentsystem.search.SearchDepth;
import blackboard.cms.platform.contentsystem.search.SortOrder;
import blackboard.util.CollectionUtils;

import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.webdav.dasl.api.DaslResultSet;

import java.util.ArrayList;
import java.util.List;

/**
 * The readable entries below a directory, sorted and fetched a page at a time through a DASL
 * search.
 */
public class PagedDirectoryList
{
  /** The columns the list can be sorted by. */
  public enum SortColumn
  {
    FullPath(SearchCriterion.Attribute.FullPath), Name(SearchCriterion.Attribute.Name);

    private final SearchCriterion.Attribute _attribute;

    private SortColumn(SearchCriterion.Attribute attribute)
    {
      _attribute = attribute;
    }

    public SearchCriterion.Attribute getAttribute()
    {
      return _attribute;
    }
  }

  /** The kinds of entries listed. */
  public enum ResourceType
  {
    /** Folders only. */
    Collection,
    /** Files (everything but folders) only. */
    Resource,
    /** Every entry. */
    All
  }

  /** One page of the list. */
  public static class PagedResults
  {
    private final List<FileSystemEntry> _entries;
    private final boolean _moreResultsExist;

    public PagedResults(List<FileSystemEntry> entries, boolean moreResultsExist)
    {
      _entries = entries;
      _moreResultsExist = moreResultsExist;
    }

    public List<FileSystemEntry> getResultEntries()
    {
      return _entries;
    }

    /**
     * @return whether entries follow this page
     */
    public boolean doMoreResultsExist()
    {
      return _moreResultsExist;
    }
  }

  private final FileSystemDirectory _directory;
  private final SortColumn _sortColumn;
  private final SortOrder _sortOrder;
  private final SearchDepth _depth;
  private final ResourceType _resourceType;

  /**
   * @param sortColumn the name of a SortColumn
   */
  public PagedDirectoryList(FileSystemDirectory directory, String sortColumn, SortOrder sortOrder, SearchDepth depth,
                            ResourceType resourceType)
  {
    _directory = directory;
    // The name must match a constant exactly ("name" fails) or valueOf throws
    // IllegalArgumentException.
    _sortColumn = SortColumn.valueOf(sortColumn);
    _sortOrder = sortOrder;
    _depth = depth;
    _resourceType = resourceType;
  }

  /**
   * @param startIndex the first entry of the page, counted from 0
   * @param endIndex the last entry of the page (included)
   * @param criteria further conditions the entries must meet, or null
   */
  public PagedResults getPagedChildren(int startIndex, int endIndex, List<SearchCriterion> criteria, Context ctx)
      throws BridelinException
  {
    // A new list, so adding the type condition never changes the caller's list.
    List<SearchCriterion> all = new ArrayList<SearchCriterion>();
    CollectionUtils.add(all, criteria);
    if (_resourceType != ResourceType.All)
    {
      // Final so the anonymous criterion below can capture it.
      final boolean collection = _resourceType == ResourceType.Collection;
      all.add(new SearchCriterion()
      {
        @Override
        public void appendDasl(StringBuilder sb)
        {
          sb.append(collection ? "<D:is-collection/>" : "<D:not><D:is-collection/></D:not>");
        }
      });
    }
    // The search is scoped to the directory by its name, at the depth given.
    DaslQuery query = new DaslQuery(_directory.getName(), all);
    query.setDepth(_depth);
    query.addSortClause(_sortOrder, _sortColumn.getAttribute());
    // Indexes are shifted from 0-based to the query's 1-based range, both ends included. For
    // example, 0 to 24 becomes 1 to 25, a page of 25.
    query.setRange(startIndex + 1, endIndex + 1);

    DaslResultSet results = query.execute(ctx);
    List<FileSystemEntry> entries = new ArrayList<FileSystemEntry>();
    while (results.nextEntry())
    {
      entries.add(results.getCurrentEntry());
    }
    // Whether more rows exist is asked only after the page has been read to its end.
    return new PagedResults(entries, results.doMoreRowsExist());
  }
}
