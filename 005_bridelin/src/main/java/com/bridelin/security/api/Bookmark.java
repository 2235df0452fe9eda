package com.bridelin.security.api;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.FileSystemEntryComparator;
import com.bridelin.util.api.ServletUtil;

/**
  * <p> This api class allows action objects to deal with the values and behaviors
  * of individual bookmark items.  Users can bookmark entries
  * via the servlet or packaged action objects,
  * as well as via the admin API and admin servlets.
  *
  * <p>A <code>Bookmark</code> is made up of various String-based display
  * properties (display name),
  * the entry ID and virtual server of the bookmarked entry,
  * and an <code>Integer</code> ID that can uniquely identify a bookmark, regardless
  * of its parent folder.
  *
  * <p><em>Note.</em> Be sure to use synchronization whenever
  * you're altering or modifying <code>Bookmark</code> objects.  If
  * multiple threads are using and modifying objects of the same
  * type and the objects aren't thread-safe, there's no telling what
  * may happen.</p>
  */
public class Bookmark extends BookmarkItem
{
  /**
   * Constructs a new Bookmark with the specified virtual server ID, bookmarked
   * entry ID, display name, and ID.
   *
   * @param p_vsid the ID of the virtual server of the bookmarked entry
   * @param p_bookmarkedEntryID the entry ID of the bookmarked entry
   * @param p_displayName the display name of the bookmark
   * @param p_ID the ID of the bookmark
   *
   * @exception BookmarkException no virtual server has the given ID
   */
  protected Bookmark(int p_vsid, String p_bookmarkedEntryID, String p_displayName, Integer p_ID) throws BridelinException
  {
    super(p_displayName,p_ID);
    m_bookmarkedEntryID = p_bookmarkedEntryID;
    // Linear search over all virtual servers by numeric ID; the first match wins, and no match
    // means the bookmark cannot be built.
    VirtualServer[] l_vservers = VirtualServer.findVirtualServers();
    for(VirtualServer l_s : l_vservers)
    {
      if(l_s.getID()==p_vsid)
      {
	m_bookmarkServer = l_s;
	return;
      }
    }
    throw new BookmarkException("Bookmark(int, String, String) : can't locate vserver from id",
				BookmarkException.BookmarkExceptionCause.NULL_VIRTUAL_SERVER);
  }

  /**
   * Unlike the ID-based constructor, a null server is accepted here, so
   * getBookmarkedEntryVirtualServer can return null.
   */
  protected Bookmark(VirtualServer p_bookmarkServer, String p_bookmarkedEntryID, String p_displayName, Integer p_ID) throws BridelinException
  {
    super(p_displayName,p_ID);
    m_bookmarkServer = p_bookmarkServer;
    m_bookmarkedEntryID = p_bookmarkedEntryID;
  }

  /**
   *
   * @return VirtualServer
   */
  public VirtualServer getBookmarkedEntryVirtualServer()
  {
    return m_bookmarkServer;
  }

  /**
   * Returns the entryID that can be used to reference the bookmarked item (as
   * long as it still lives on the filesystem)
   * @return String
   */
  public String getBookmarkedEntryID()
  {
    return m_bookmarkedEntryID;
  }

  /**
   *
   * @param p_bookmarkServer VirtualServer
   * @throws BridelinException
   */
  // VirtualServer ofBookmarkedEntry must be non-null
  public void setBookmarkedEntryVirtualServer(VirtualServer p_bookmarkServer) throws BridelinException
  {
    // The identity check comes first, so passing null when the server is already null returns
    // quietly instead of throwing.
    if (m_bookmarkServer == p_bookmarkServer)
      return;
    if (p_bookmarkServer == null)
    {
      throw new BookmarkException("Bookmark:setBookmarkedEntryVirtualServer(VirtualServer) : can't have null vserver"
				  ,BookmarkException.BookmarkExceptionCause.NULL_VIRTUAL_SERVER);
    }
    m_bookmarkServer = p_bookmarkServer;
  }

    /**
     *
     * @param p_bookmarkedEntryID String
     * @throws BridelinException
     */
  // BookmarkedEntryID identifies the target being bookmarked

  public void setBookmarkedEntryID(String p_bookmarkedEntryID) throws BridelinException
  {
    // Null is allowed only when the ID is already null; replacing a non-null ID with null throws.
    if (p_bookmarkedEntryID == null && m_bookmarkedEntryID == null)
      return;
    if (p_bookmarkedEntryID == null)
    {
      throw new BookmarkException("Bookmark:setBookmarkedEntryName(String) : can't bookmark a null entry",
				  BookmarkException.BookmarkExceptionCause.NULL_ENTRY);
    }
    if (p_bookmarkedEntryID.equals(m_bookmarkedEntryID))
      return;
    m_bookmarkedEntryID = p_bookmarkedEntryID;
  }

  ///////// Convenience methods

  /**
   * FOR COMPATABILITY ONLY
   * @return VirtualServer
   * @deprecated
   */
  @Deprecated
  public VirtualServer getVirtualServer()
  {
    return m_bookmarkServer;
  }

  /**
   * Returns the entry name of the item currently bookmarked.  This call WILL
   * make slow DB calls so don't use in large loops
   * @return String
   * @deprecated
   */  
  @Deprecated
  public String getDirectoryName()
  {
      try
      {
	  // An admin context is opened only for this lookup and always rolled back, so the read leaves
	  // no changes behind.
	  Context l_context = null;
	  try
	  {
	      l_context = AdminUtil.getContextForAdmin("Bookmark:getDirectoryName");
	      return FileSystem.
		  findEntryFromEntryIdCrossDocstore(m_bookmarkedEntryID,
						    false,
						    l_context, 
						    "BOOKMARK_LISTENER",
						    String.valueOf(getID())).getName();
	  }
	  finally
	  {
	      if(l_context!=null)
	      {
		  l_context.rollbackContext();
	      }
	  } // finally
      }
      catch(BridelinException e)
      {
	  // Log the failure and return null.
	  XSSLog.logException(0, "Bookmark:125", "error looking up bookmark entry",e);
	  // Any lookup failure, including a deleted target entry, becomes null, so callers must handle
	  // a null name.
	  return null;
      }
  } // getDirectoryName

  /**
   * compareTo for Sorting purposes
   * @param o BookmarkItem
   * @return int
   */
  public int compareTo(BookmarkItem o)
  {
    // A bookmark always sorts after a folder, which matches BookmarkFolder.compareTo returning -1,
    // so folders come first.
    if(o instanceof Bookmark)
      return FileSystemEntryComparator.compareFileSystemEntryNames(this.getDisplayName(),
								   ((Bookmark)o).getDisplayName());
    else
      return 1;
  }

  ///////// Fields
  private VirtualServer m_bookmarkServer;
  private String m_bookmarkedEntryID;



    protected String getXML(BookmarkCounter p_counter) 
	throws BridelinException
    {
	// Only the display name is escaped; the target is written as the counter's number for the
	// entry ID, not the ID itself, so the counter must map every bookmarked ID.
	StringBuilder l_builder = new StringBuilder()
	    .append("<Bookmark name=\"").append(ServletUtil.makeHtmlSafe(this.getDisplayName())).append("\" id=\"")
	    .append(this.getID()).append("\">\n")
	    .append("  <targetpath>").append(Integer.toString(p_counter.get(this.getBookmarkedEntryID()))).append("</targetpath>\n")
	    .append("  <targetserver>").append(this.getBookmarkedEntryVirtualServer().getID()).append("</targetserver>\n")
	    .append("</Bookmark>");
	return l_builder.toString();
    } // getXML

    static
    {
	ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/security/api/Bookmark.java#24 $");
    } // static init

} // Bookmark
