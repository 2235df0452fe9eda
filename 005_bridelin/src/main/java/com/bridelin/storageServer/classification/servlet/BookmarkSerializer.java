/*
 * Serializes a user's bookmark tree into an XML string, starting from a root folder and walking
 * down through nested folders. getXML wraps the root's items in a Bookmarks element, and
 * getBookmarkItemXML sends each item to the bookmark writer or the folder writer; the folder
 * writer calls back into it for each child. A bookmark is written only when its target is on the
 * requested virtual server, can be looked up, and is a directory; otherwise it adds an empty
 * string. Folders are written even when all of their children are filtered out.
 */
package com.bridelin.storageServer.classification.servlet;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.CustomLog;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Bookmark;
import com.bridelin.security.api.BookmarkFolder;
import com.bridelin.security.api.BookmarkItem;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.RootBookmarkFolder;
import com.bridelin.security.api.UserBase;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.util.api.ServletUtil;

/**
* This class is responsible for creating the XML representing user's bookmarks
*
*
*/
public class BookmarkSerializer
{

    static
    {
        ClassVersionCache.addClass( "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/classification/servlet/BookmarkSerializer.java#8 $" );
    }

    /**
     * Returns the whole document. The user attribute holds the principal ID. The root folder gets
     * no element of its own; only its items are written.
     */
    public static String getXML( RootBookmarkFolder p_root, UserBase p_user, int p_vServerID, Context p_context )
    {
        StringBuilder l_builder = new StringBuilder( "<Bookmarks user=\"" + p_user.getPrincipalID() + "\">\n" );
        for ( BookmarkItem l_bookmarkItem : p_root.getBookmarkItems() )
        {
            l_builder.append( getBookmarkItemXML( l_bookmarkItem, p_vServerID, p_context ) );
        }
        l_builder.append( "</Bookmarks>" );
        return l_builder.toString();
    }

    /**
     * Items that are neither a Bookmark nor a BookmarkFolder produce an empty string, so they are
     * dropped from the output without notice.
     */
    private static String getBookmarkItemXML( BookmarkItem p_bookmarkItem, int p_vServerID, Context p_context )
    {
        StringBuilder l_builder = new StringBuilder();
        if ( p_bookmarkItem instanceof Bookmark )
        {
            l_builder.append( getBookmarkXML( (Bookmark)p_bookmarkItem, p_vServerID, p_context ) );
        }
        else if ( p_bookmarkItem instanceof BookmarkFolder )
        {
            l_builder.append( getBookmarkFolderXML( (BookmarkFolder)p_bookmarkItem, p_vServerID, p_context ) );
        }
        return l_builder.toString();
    }

    private static String getBookmarkXML( Bookmark p_bookmark, int p_vServerID, Context p_context )
    {
        StringBuilder l_builder = new StringBuilder();
        // The virtual server check runs before any lookup, so bookmarks on other servers cost no
        // file system call. Because of this check, the targetserver value written below always
        // equals p_vServerID.
        if ( p_vServerID == p_bookmark.getBookmarkedEntryVirtualServer().getID() )
        {
            FileSystemEntry l_bookmarkedEntry = getBookmarkedEntry( p_bookmark, p_context );
            // A null entry means the lookup failed and getBookmarkedEntry has already logged it.
            // The bookmark is left out rather than failing the whole document.
            if ( l_bookmarkedEntry != null )
            {
                // Only directory targets are written; bookmarks that point at non-directory
                // entries are skipped.
                if ( isBookmarkedEntryDirectory( l_bookmarkedEntry ) )
                {
                    l_builder
							.append( "<Bookmark name=\"" )
							.append( ServletUtil.makeHtmlSafe( p_bookmark.getDisplayName() ) )
							.append( "\" id=\"" )
							.append( p_bookmark.getID() )
							.append( "\">\n" );
                    l_builder.append( "  <targetpath>" ).append( ServletUtil.makeHtmlSafe( l_bookmarkedEntry.getName() ) ).append( "</targetpath>\n" );
					l_builder.append( "  <targetserver>" ).append( p_bookmark.getBookmarkedEntryVirtualServer().getID() )
							.append( "</targetserver>\n" );
                    l_builder.append( "</Bookmark>" );
                }
            }
        }
        return l_builder.toString();
    }

    private static String getBookmarkFolderXML( BookmarkFolder p_bookmarkFolder, int p_vServerID, Context p_context )
    {
        StringBuilder l_builder = new StringBuilder();
        l_builder
				.append( "<Folder name=\"" ).append( ServletUtil.makeHtmlSafe( p_bookmarkFolder.getDisplayName() ) ).append( "\" id=\"" ).append(
						p_bookmarkFolder.getID() )
				.append( "\">\n" );
        // Recursion through getBookmarkItemXML lets folders nest to any depth. A folder with no
        // items still produces an opening and closing Folder pair.
        for ( BookmarkItem l_bookmarkItem : p_bookmarkFolder.getBookmarkItems() )
        {
            l_builder.append( getBookmarkItemXML( l_bookmarkItem, p_vServerID, p_context ) );
        }
        l_builder.append( "</Folder>" );
        return l_builder.toString();
    }

	/**
	 * Returns null when the lookup throws a BridelinException. Callers must check for null. The
	 * bookmark ID goes to the lookup as a string together with a listener tag.
	 */
	private static FileSystemEntry getBookmarkedEntry( Bookmark p_bookmark, Context p_context )
	{
		try
		{
			return FileSystem.findEntryFromEntryIdCrossDocstore( p_bookmark.getBookmarkedEntryID(), false, p_context,
					"BOOKMARK_LISTENER", String.valueOf( p_bookmark.getID() ) );
		}
		catch ( BridelinException l_e )
		{
			// The exception itself is not logged; only the entry ID is recorded, by the next
			// statement.
			CustomLog.swallowExceptionWithoutLogging( "Historical reasons, should be once checked and corrected", l_e );
			DocumentServletLog.logError( "BookmarkSerializer:72", "Can not find bookmarked entry (entryID: "
					+ p_bookmark.getBookmarkedEntryID() + ")" );
			return null;
		}
    }

    private static boolean isBookmarkedEntryDirectory( FileSystemEntry p_bookmarkedEntry )
    {
        return p_bookmarkedEntry instanceof FileSystemDirectory;
    }
}
