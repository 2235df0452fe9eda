/*
 * RootBookmarkFolder is the top of one user's bookmark tree and is identified only by its
 * UserBase. Saving turns all its items into one Bookmarks XML document and stores it together with
 * the entry IDs gathered while writing. Moving wraps its items in a new ordinary folder under the
 * target and then empties itself.
 */
package com.bridelin.security.api;

import com.bridelin.common.SequenceGenerator;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.storageServer.api.FileSystemUtil;

public class RootBookmarkFolder extends BookmarkFolder
{
    public void save(Context p_context) throws BridelinException
    {
        // The counter is filled as a side effect of getXML, so getEntryIDs must be read only after
        // the XML is built.
        BookmarkItem.BookmarkCounter l_counter = new BookmarkItem.BookmarkCounter();
        String l_xml = getXML(l_counter);
        BookmarkManager.setBookmarksInDB(m_userBase, l_xml, l_counter.getEntryIDs().toArray(new String[0]),
                p_context);
    }

    public void delete()
    {
        removeAllBookmarkItems();
    }

    public void move(BookmarkFolder p_toFolder) throws BridelinException
    {
        // If the target belongs to this same tree, the closing delete() would remove the new
        // wrapper folder along with everything else.
        if (p_toFolder.getRootBookmarkFolder().equals(this))
        {
            throw new BookmarkException("RootBookmarkFolder:move(BookmarkFolder) : "
                    + "can't move a RootBookmarkFolder to a BookmarkFolder in its own hierarchy",
                    BookmarkException.BookmarkExceptionCause.ILLEGAL_MOVE_TARGET);
        }
        // The name is checked before any folder is created, so a failure leaves both trees
        // unchanged.
        if (!FileSystemUtil.isValidObjectName(getDisplayName()))
        {
            throw new BookmarkException("Specified bookmark name is invalid: " + getDisplayName(),
                    BookmarkException.BookmarkExceptionCause.NULL_DISPLAY_NAME);
        }

        // get a new bookmarkFolder to wrap ourselves
        BookmarkFolder l_folder = new BookmarkFolder(getDisplayName(), Integer.valueOf(SequenceGenerator
                .getNextval("xy_bookmarks")));
        // take the bookmarks from this folder
        l_folder.addAllBookmarkItems(getBookmarkItems());

        // add ourselves as new subfolder
        p_toFolder.addBookmarkItem(l_folder);
        // get deleted
        delete();
    }

    public boolean equals(Object p_obj)
    {
        if (this == p_obj) return true;
        if (p_obj == null) return false;
        if (!(p_obj instanceof RootBookmarkFolder)) return false;

        // Two roots are equal when they share a user, whatever their items.
        return m_userBase.equals(((RootBookmarkFolder)p_obj).m_userBase);
    }

    public int hashCode()
    {
        return m_userBase.hashCode();
    }

    protected RootBookmarkFolder(UserBase p_userBase) throws BridelinException
    {
        // A null user is rejected here because equals and hashCode dereference m_userBase.
        if (p_userBase == null)
        {
            throw new BookmarkException("RootBookmarkFolder() : UserBase should never be null",
                    BookmarkException.BookmarkExceptionCause.NULL_USER_BASE);
        }
        m_userBase = p_userBase;
    }

    protected RootBookmarkFolder getRootBookmarkFolder()
    {
        return this;
    }

    protected String getXML(BookmarkItem.BookmarkCounter p_counter) throws BridelinException
    {
        // With no items the result is just the opening and closing Bookmarks tags.
        StringBuilder l_builder = new StringBuilder("<Bookmarks>\n");

        for (BookmarkItem l_bookmarkItem : getBookmarkItems())
        {
            l_builder.append(l_bookmarkItem.getXML(p_counter));
        }

        l_builder.append("</Bookmarks>");
        return l_builder.toString();
    }

    static
    {
        ClassVersionCache
                .addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/security/api/RootBookmarkFolder.java#13 $");
    }

    private UserBase m_userBase = null;

}
