package com.bridelin.security.api;

import com.bridelin.common.SequenceGenerator;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.util.api.FileSystemEntryComparator;
import com.bridelin.util.api.ServletUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
  * <p> This api class allows for manipulation of a group of Bookmark objects.
  * Users can bookmark entries
  * via the servlet or packaged action objects,
  * as well as via the admin API and admin servlets.
  *
  * <p> The contents of this object may also be serialized into XML:
  * <pre>
  * &lt;Folder name="First Folder" id="0"&gt;
  * &lt;Folder name="The name of the 2nd Folder" id="20"&gt;
  *   &lt;Bookmark name="This is a Bookmark" id="1"&gt;
  *         &lt;targetpath&gt;1&lt;/targetpath&gt;
  *         &lt;targetserver&gt;1&lt;/targetserver&gt;
  *   &lt;/Bookmark&gt;
  * &lt;/Folder&gt;
  * &lt;/Folder&gt;
  * </pre>
  *
  * <p><em>Note.</em> Be sure to use synchronization whenever
  * you're altering or modifying <code>BookmarkFolder</code> objects.  If
  * multiple threads are using and modifying objects of the same
  * type and the objects aren't thread-safe, there's no telling what
  * may happen.</p>
  */
public class BookmarkFolder extends BookmarkItem
{
  /**
   * Returns the bookmarks associated with this folder.  If the folder
   * is empty, an empty array is returned.
   *
   * @return the bookmarks
   */
  public BookmarkItem[] getBookmarkItems()
  {
    // Returns a copy of the list, so changes to the array do not change the folder.
    return m_items.toArray(new BookmarkItem[m_items.size()]);
  }

    /**
     * Returns the items in this folder, leaving out bookmarks that point to
     * entries on a virtual server other than the specified one.  If the
     * virtual server is null, an empty array is returned.
     *
     * @param p_server the virtual server
     * @return the matching items
     */
    public BookmarkItem[] getBookmarkItems(VirtualServer p_server)
    {
	List<BookmarkItem> l_bookmarkList = new ArrayList<BookmarkItem>();
	if(p_server!=null)
	{
	    // Loop through list and skip bookmarks on other vservers
	    for(BookmarkItem l_bookmark : m_items)
	    {
		// Only bookmarks on a different server are skipped; folders and bookmarks with a null
		// server are always kept. For example, with p_server ID 1, a bookmark on server 2 is
		// dropped while one with no server stays.
		if(l_bookmark instanceof Bookmark &&
		   ((Bookmark)l_bookmark).getBookmarkedEntryVirtualServer()!=null &&
		   p_server.getID()!=((Bookmark)l_bookmark).getBookmarkedEntryVirtualServer().getID())
		{
		    continue;
		} // if
		l_bookmarkList.add(l_bookmark);
	    } // for
	}
	
	return l_bookmarkList.toArray(new BookmarkItem[l_bookmarkList.size()]);
    } // getBookmarkItems

  /**
   * Adds a <code>Bookmark</code> with the specified name for the given entry
   * to this folder.
   *
   * @param p_displayName the user-defined display name for the new
   * bookmark
   * @param p_entry the entry to bookmark
   * @return the new bookmark
   * @exception BookmarkException the entry is null
   *  or the display name is invalid
   */
  public Bookmark createBookmark(String p_displayName, FileSystemEntry p_entry) throws BridelinException
  {
    if (p_entry == null)
    {
      throw new BookmarkException("BookmarkFolder:createBookmark(String, FileSystemEntry) : can't bookmark null entry",
				  BookmarkException.BookmarkExceptionCause.NULL_ENTRY);
    }
    if (!FileSystemUtil.isValidObjectName(p_displayName))
    {
      throw new BookmarkException("Specified bookmark name is invalid: " +
				  p_displayName, BookmarkException.BookmarkExceptionCause.NULL_DISPLAY_NAME);
    }
    // Each new item takes the next value of the shared "xy_bookmarks" sequence, so IDs are unique
    // across folders and bookmarks.
    Bookmark l_bm = new Bookmark(p_entry.getVirtualServer(), p_entry.getEntryID(),
				 p_displayName, SequenceGenerator.getNextval("xy_bookmarks"));

    l_bm.setParent(this);
    m_items.add(l_bm);
    return l_bm;
  }

  /**
   * Creates a new bookmark folder with the specified display
   * name.
   *
   * @param p_displayName the user-defined name for the new folder
   * @return the new folder
   * @exception BookmarkException the parameters were specified incorrectly
   */
  public BookmarkFolder createBookmarkFolder(String p_displayName) throws BridelinException
  {
    if (!FileSystemUtil.isValidObjectName(p_displayName))
    {
      throw new BookmarkException("Specified bookmark folder name is invalid: " +
				  p_displayName, BookmarkException.BookmarkExceptionCause.NULL_DISPLAY_NAME);
    }
    BookmarkFolder l_folder = new BookmarkFolder(p_displayName, SequenceGenerator.getNextval("xy_bookmarks"));
    l_folder.setParent(this);
    m_items.add(l_folder);
    return l_folder;
  }


  /**
   * Finds the bookmark item with the specified ID starting at this
   * folder.
   * @param p_ID the ID of the bookmark item
   * @param p_recurse <code>true</code> if the search should include subfolders
   * @return The bookmark item that matches or null if no items were found
   */
  public BookmarkItem findBookmarkItemByID(Integer p_ID, boolean p_recurse)
  {
    for(BookmarkItem l_item : m_items)
    {
      // p_ID must be non-null, or this throws a NullPointerException. The search is depth-first in
      // list order, and this folder's own ID is never compared.
      if (p_ID.equals(l_item.getID()))
        return l_item;
      if (p_recurse && (l_item instanceof BookmarkFolder))
      {
        BookmarkItem l_ret = ((BookmarkFolder)l_item).findBookmarkItemByID(p_ID, true);
        if (l_ret != null)
          return l_ret;
      }
    }
    return null;
  }

  /**
   * Sorts the elements in this bookmark folder by display name
   * (folders before bookmarks).
   *
   * @param p_recursive true if the operation should be recursive
   */
  public void sort(boolean p_recursive)
  {
    // Collections.sort is stable and relies on compareTo putting every folder before every
    // bookmark, which makes the early return below correct.
    Collections.sort(m_items);
    if (p_recursive)
    {
      // folders sort first, so stop at the first non-folder
      for (Iterator<BookmarkItem> l_iterator = m_items.iterator(); l_iterator.hasNext();)
      {
        BookmarkItem l_item = l_iterator.next();
        if (!(l_item instanceof BookmarkFolder))
        {
	  // Everything past the first bookmark is also a bookmark, so no subfolder is left unsorted.
	  return;
        }
        ((BookmarkFolder)l_item).sort(true);
      }
    }
  }

  public int compareTo(BookmarkItem o)
  {
    if(o instanceof BookmarkFolder)
      return FileSystemEntryComparator.compareFileSystemEntryNames(this.getDisplayName(),
								   ((BookmarkFolder)o).getDisplayName());
    else
      return -1;
  }
    

  ///////// Constructors
  protected BookmarkFolder()
  {
    super();
  }

    protected BookmarkFolder(String p_displayName, Integer p_ID)
	throws BookmarkException
    {
	super(p_displayName,
	      p_ID);
    }
  ///////// Bookmarkitems list manipulation
  protected void addBookmarkItem(BookmarkItem p_item) throws BookmarkException
  {
    // Parent is set before the add, so if setParent throws, the item is not added.
    p_item.setParent(this);
    m_items.add(p_item);
  }

  /**
   * Removal uses equals and does not clear the item's parent link.
   */
  protected void removeBookmarkItem(BookmarkItem p_item)
  {
    m_items.remove(p_item);
  }

  protected void removeAllBookmarkItems()
  {
    m_items.clear();
  }

  protected void addAllBookmarkItems(BookmarkItem[] p_bookmarks) throws BookmarkException
  {
    // If setParent throws partway through, the items before it stay added.
    for(BookmarkItem l_bookmark : p_bookmarks)
    {
      l_bookmark.setParent(this);
      m_items.add(l_bookmark);
    }
  }

  private ArrayList<BookmarkItem> m_items = new ArrayList<BookmarkItem>();

    protected String getXML(BookmarkCounter p_counter)
	throws BridelinException
    {
	StringBuilder l_builder = new StringBuilder()
	    .append("<Folder name=\"").append(ServletUtil.makeHtmlSafe(this.getDisplayName())).append("\" id=\"")
	    .append(this.getID()).append("\">\n");

	// Iterates over a copy, in the current list order, nesting child folders recursively.
	for(BookmarkItem l_item : this.getBookmarkItems())
	{
	    l_builder.append(l_item.getXML(p_counter));
	}

	l_builder.append("</Folder>");

	return l_builder.toString();
    } // getXML

  static
  {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/security/api/BookmarkFolder.java#16 $");
  }
}
