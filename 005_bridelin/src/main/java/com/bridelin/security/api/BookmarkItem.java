package com.bridelin.security.api;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;

import java.util.ArrayList;
import java.util.List;

/**
 * BookmarkItem is an abstract class that represents the common functionality between Bookmarks and Bookmark
 * folders.  It implements the move and delete methods and handles the setting of parents and unique
 * IDs.
 *
 */

public abstract class BookmarkItem implements Comparable<BookmarkItem>
{

    /**
     * Returns this BookmarkItem's display name
     */

    public String getDisplayName() {
        return m_displayName;
    }

    /**
     * Sets this BookmarkItem's display name
    */

    public void setDisplayName(String p_displayName) throws BridelinException{

        // Check for non-change
        if (m_displayName.equals(p_displayName))
            return;

        // Don't allow empty or null display names
        if (p_displayName == null || "".equals(p_displayName)) {
            throw new BookmarkException("BookmarkItem:setDisplayName(String) : empty or null display name", BookmarkException.BookmarkExceptionCause.NULL_DISPLAY_NAME);
        }

        m_displayName = p_displayName;
    }

    /**
     * Moves this BookmarkItem into the specified folder.  The target may be neither
     * this item itself nor one of its subfolders.
     */

    public void move(BookmarkFolder p_toFolder) throws BridelinException{

        // Don't allow a move to itself
        if (this.equals(p_toFolder)) {
            throw new BookmarkException("BookmarkItem:move(BookmarkFolder) : can't move a BookmarkFolder to itself", BookmarkException.BookmarkExceptionCause.ILLEGAL_MOVE_TARGET);
        }

        // Make sure that it isn't a subdirectory of itself that we're moving a directory to
        BookmarkFolder l_parent = p_toFolder;

        // Walks up from the target towards the root; if this item is met on the way, the target
        // lies inside it and the move would detach a cycle from the tree. Relies on every folder
        // below the root having a non-null parent.
        while (!(l_parent instanceof RootBookmarkFolder)) {

            l_parent = l_parent.getParent();

            if (this.equals(l_parent)) {
                throw new BookmarkException("BookmarkItem:move(BookmarkFolder) : can't move a BookmarkFolder to its subdirectory", BookmarkException.BookmarkExceptionCause.ILLEGAL_MOVE_TARGET);
            }
        }

        // Remove it from the current parent
        if (getParent() == null) {
            throw new BookmarkException("BookmarkItem:move(BookmarkFolder) : getParent() should never return null", BookmarkException.BookmarkExceptionCause.NULL_PARENT);
        }

        // The item is removed from the old parent before being added to the new one, so it is
        // never listed in two folders at once.
        getParent().removeBookmarkItem(this);

        // Add it to the new parent
        p_toFolder.addBookmarkItem(this);
    }

    /**
     * Deletes this BookmarkItem and, if it's a BookmarkFolder, all it's contents.
     */

    public void delete() throws BridelinException{

        if (getParent() == null) {
            throw new BookmarkException("BookmarkItem:delete() : getParent() should never return null", BookmarkException.BookmarkExceptionCause.NULL_PARENT);
        }

        // Remove it from the current parent
        getParent().removeBookmarkItem(this);
    }

    /**
     * Returns the unique ID for this BookmarkItem
     */

    public Integer getID() {
        return m_ID;
    }

    /**
     * Gets this BookmarkItem's parent
     */

    public BookmarkFolder getParent() {
        return m_parent;
    }

    /** Checks for equality based on IDs */
    @Override
    public boolean equals(Object p_obj) {
        // Equality rests on the ID alone, so two items with the same ID but different names or
        // kinds compare equal.
        if (this == p_obj)
            return true;
        if (p_obj == null)
            return false;
        if (!(p_obj instanceof BookmarkItem))
            return false;
        return getID().equals(((BookmarkItem)p_obj).getID());
    }

    @Override
    public int hashCode() {
        // Unboxes the ID; an item built with the no-args constructor has a null ID and throws here
        // and in equals.
        return getID();
    }

    /**
     * Returns the XML
     */

    protected abstract String getXML(BookmarkCounter c) throws BridelinException;

    // No-args constructor
    protected BookmarkItem() {}

    // Sets up the name and ID members
    protected BookmarkItem(String p_displayName, Integer p_ID) throws BookmarkException {
        if (p_displayName == null || "".equals(p_displayName)) {
            throw new BookmarkException("BookmarkItem(String) : display name cannot be null", BookmarkException.BookmarkExceptionCause.NULL_DISPLAY_NAME);
        }

        m_displayName = p_displayName;
        m_ID = p_ID;
    }

    /**
     * Sets this BookmarkItem's parent.
     */

    protected void setParent(BookmarkFolder p_parent)throws BookmarkException
    {
        if (p_parent == null) {
            throw new BookmarkException("BookmarkItem:setParent(BookmarkFolder) : can't have a null parent", BookmarkException.BookmarkExceptionCause.NULL_PARENT);
        }
        m_parent = p_parent;
    }

    protected RootBookmarkFolder getRootBookmarkFolder()
    {
        // Delegates up the parent chain until the root folder answers; throws if no parent has
        // been set.
        return m_parent.getRootBookmarkFolder();
    }

    private String m_displayName = null;
    private BookmarkFolder m_parent = null;
    private Integer m_ID = null;


    /**
     * A simple numerical counter class that is associated with each
     * XML save request.  Collects the bookmarked entry IDs and hands out
     * the index under which each one is stored.
     */
    protected static class BookmarkCounter
    {
        /**
         * Each call records the entry ID and returns its position in getEntryIDs, e.g. the first
         * call returns 0 and the third 2, so the XML can store the index instead of the ID.
         */
        public int get(String p_entryID)
        {
            m_entryIDs.add(p_entryID);
            // Indices start at 0 and match the list order, since the count rises in step with the
            // list.
            return m_count++;
        }

        public List<String> getEntryIDs()
        {
            return m_entryIDs;
        }

        private List<String> m_entryIDs = new ArrayList<String>();
        private int m_count = 0;
    }

    static
    {
        ClassVersionCache.addClass(
             "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/security/api/BookmarkItem.java#15 $");
    }
}
