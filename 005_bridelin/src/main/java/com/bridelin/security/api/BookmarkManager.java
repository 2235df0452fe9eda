/*
 * Loads, edits and stores a user's bookmarks, which are kept as two user properties: an XML
 * document of Bookmark and Folder elements, and a parallel string array of bookmarked entry IDs.
 * Readers parse the XML with a DOM parser and rebuild the tree through the recursive
 * buildBookmarkItem. Each bookmark's targetpath text is normally an index into the entry ID array,
 * matching the positions that BookmarkItem.BookmarkCounter hands out when XML is written.
 * addBookmark and deleteBookmark load the whole tree through getRootBookmarkFolder, change it and
 * call save on the root. setBookmarksInDB writes both properties back, and the two property
 * definitions are looked up once and cached in static fields.
 */
package com.bridelin.security.api;

import com.bridelin.common.SequenceGenerator;
import com.bridelin.common.VirtualServerImpl;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.properties.ClobDeadProperty;
import com.bridelin.common.properties.ShortStringArrayDeadProperty;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.properties.api.PropertyDefinition;
import com.bridelin.storageServer.properties.api.PropertyDefinitionManager;
import com.bridelin.util.XSSLog;
import com.bridelin.util.XmlParserFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * BookmarkManager provides an interface with the database through the
 * user's BOOKMARKS attribute.  It has methods to create, remove and
 * retrieve bookmarks.
 *
 */
public class BookmarkManager
{
    
    /** Gets all the bookmarks that this user has.
     *  If they have no bookmarks, will return a zero-length array. 
     */

    public static Bookmark[] getBookmarks(UserBase p_user, Context p_context) throws BridelinException
    {

        // Both properties are read the same way in getRootBookmarkFolder. If the entry ID property
        // is missing, it is treated as an empty array below.
        ClobDeadProperty l_bookmarkProperty = (ClobDeadProperty) p_user.getProperty(getBookmarksPropDef(p_context),false, p_context);
        ShortStringArrayDeadProperty l_bookmarkedEntryIDsProp = 
                (ShortStringArrayDeadProperty) p_user.getProperty(getBookmarkedEntryIDsPropDef(p_context),false, p_context);
        // Missing XML, or a property with no value, yields an empty array rather than null.
        if(l_bookmarkProperty==null || l_bookmarkProperty.getValue()==null) return(new Bookmark[0]);


        String l_xml=l_bookmarkProperty.getValue();
        String[] l_bookmarkedEntryIDs = l_bookmarkedEntryIDsProp != null ? l_bookmarkedEntryIDsProp.getStringValues() : new String[0];

        try{

            DocumentBuilder l_reader = XmlParserFactory.getDOMParser();

            // The XML string is encoded as UTF-8 bytes so that the parser reads the document from
            // an in-memory stream.
            ByteArrayInputStream l_is = new ByteArrayInputStream(l_xml.getBytes(StandardCharsets.UTF_8));
            Document l_doc = l_reader.parse(l_is);
            // Only the first Bookmarks element is used, and its direct children are the top-level
            // items.
            Node l_docRoot = l_doc.getElementsByTagName("Bookmarks").item(0);

            // This root only collects the bookmarks that survive the filter below, and this method
            // never saves it.
            RootBookmarkFolder l_bookmarkRoot= new RootBookmarkFolder(p_user);


            Node l_child;
            NodeList l_docChildren = l_docRoot.getChildNodes();

            Bookmark l_bookmark;
            //this only takes the top level
            for(int i=0;i<l_docChildren.getLength();i++)
            {
                  l_child = l_docChildren.item(i);
                  // Only top-level Bookmark elements are taken. Folder elements and everything
                  // nested in them are skipped, so bookmarks inside folders never appear in this
                  // result.
                  if(l_child.getNodeName().equals("Bookmark")){
                        l_bookmark = (Bookmark) buildBookmarkItem(l_child,l_bookmarkedEntryIDs, p_context);
                        // only keep bookmarks whose target entry can still be found
                        if (FileSystem.findEntryFromEntryIdCrossDocstore(l_bookmark.getBookmarkedEntryID(), false, p_context, "BOOKMARK_LISTENER", String.valueOf(l_bookmark.getID())) != null) {
                           // A bookmark is added only when its entry ID still resolves to an entry
                           // across docstores, with the bookmark's ID passed along as a string.
                           // Bookmarks whose entry can no longer be found are silently dropped.
                           l_bookmarkRoot.addBookmarkItem(l_bookmark);
                      }
                  }
            }

            // now we have all the bookmarks and can return

            BookmarkItem[] l_bookmarkItems = l_bookmarkRoot.getBookmarkItems();
            Bookmark[] l_bookmarks = new Bookmark[l_bookmarkItems.length];

            // we need to change from the array of BookmarkItems to Bookmarks, so iterate
            for(int i=0; i<l_bookmarkItems.length; i++)
            {
                // Every item in this root came from a Bookmark element, so the cast holds.
                l_bookmarks[i] = (Bookmark) l_bookmarkItems[i];
            }

            return(l_bookmarks);
        }catch(ParserConfigurationException l_pce){if (XSSLog.isEnabled(0)) XSSLog.logException(0, "BookmarkManager:98", "Error creating parser", l_pce);
        }catch(SAXException l_se){if (XSSLog.isEnabled(0)) XSSLog.logException(0, "BookmarkManager:100", "Error creating parser", l_se);
        }catch(UnsupportedEncodingException l_uee){if (XSSLog.isEnabled(0)) XSSLog.logException(0, "BookmarkManager:102", "Error creating parser", l_uee);
        }catch(IOException l_ioe){if (XSSLog.isEnabled(0)) XSSLog.logException(0, "BookmarkManager:104", "Error creating parser", l_ioe);
        }


        // This is reached only after a parse or I/O failure has been logged, so callers get null
        // here, unlike the empty array returned for missing data.
        return(null);

    }

    /** Add the passed bookmark to the users bookmarks. A new unique ID is assigned */
    public static Bookmark addBookmark(UserBase p_user, VirtualServer p_bookmarkVServer, String p_bookmarkDirectoryName, String p_displayName, Context p_context) throws BridelinException
    {
        // The display name must pass the file system's object-name check. A failure is reported
        // with the NULL_DISPLAY_NAME cause even when the name is not null.
        if(!FileSystemUtil.isValidObjectName(p_displayName))
            throw new BookmarkException("Specified bookmark name is invalid: "+p_displayName ,BookmarkException.BookmarkExceptionCause.NULL_DISPLAY_NAME);

        // The new bookmark takes its ID from the xy_bookmarks sequence, so each call draws a fresh
        // value.
        Bookmark l_newBookmark = new Bookmark(p_bookmarkVServer,  p_bookmarkDirectoryName, p_displayName, SequenceGenerator.getNextval("xy_bookmarks"));

        // The whole tree, folders included, is loaded so that saving the root writes every
        // existing item back along with the new one.
        RootBookmarkFolder l_bookmarks = getRootBookmarkFolder(p_user, p_context);

        for (BookmarkItem l_bookmark : l_bookmarks.getBookmarkItems()) {
            if(l_newBookmark.equals(l_bookmark))
            {
                return(l_newBookmark);
            }
        }

        // New bookmarks are always placed directly in the root folder, never in a subfolder.
        l_bookmarks.addBookmarkItem(l_newBookmark);

        // Without this save the addition exists only in the in-memory tree.
        l_bookmarks.save(p_context);

        return(l_newBookmark);
    }

    /** Deletes the bookmark from the list */
    public static void deleteBookmark(UserBase p_user, Bookmark p_bookmark, Context p_context) throws BridelinException
    {
        // Items are matched by ID through BookmarkItem.equals, and only top-level items are
        // checked, so a bookmark inside a folder is not found here.
        RootBookmarkFolder l_bookmarks = getRootBookmarkFolder(p_user, p_context);
        for (BookmarkItem l_bookmark : l_bookmarks.getBookmarkItems()) {
            if(l_bookmark.equals(p_bookmark))
            {
                // delete removes the item from its parent, which is the root loaded above.
                l_bookmark.delete();
            }
        }
        // The tree is saved even when no item matched.
        l_bookmarks.save(p_context);
    }

    /** Gets a RootBookmarkFolder that handles all bookmarks, both folders and
        regular bookmarks. */
    public static RootBookmarkFolder getRootBookmarkFolder(UserBase p_user, Context p_context) throws BridelinException {

        // Unlike getBookmarks, this keeps folders with their nested items, and it keeps bookmarks
        // whether or not their target entry still exists.
        ClobDeadProperty l_bookmarkProperty = (ClobDeadProperty) p_user.getProperty(getBookmarksPropDef(p_context), false, p_context);
        ShortStringArrayDeadProperty l_bookmarkedEntryIDsProp = 
                (ShortStringArrayDeadProperty) p_user.getProperty(getBookmarkedEntryIDsPropDef(p_context),false, p_context);
        RootBookmarkFolder l_rootFolder = new RootBookmarkFolder(p_user);

        if(l_bookmarkProperty==null || l_bookmarkProperty.getValue()==null)
        {
            // With no stored XML the caller gets an empty root tied to the user, which can be
            // filled and saved.
            return l_rootFolder;
        }

        String l_xml = l_bookmarkProperty.getValue();
        String[] l_bookmarkedEntryIDs = l_bookmarkedEntryIDsProp != null ? l_bookmarkedEntryIDsProp.getStringValues() : new String[0];

        try{
            DocumentBuilder l_reader = XmlParserFactory.getDOMParser();

            ByteArrayInputStream l_is = new ByteArrayInputStream(l_xml.getBytes(StandardCharsets.UTF_8));
            Document l_doc = l_reader.parse(l_is);
            Node l_docRoot = l_doc.getElementsByTagName("Bookmarks").item(0);

            Node l_child;
            NodeList l_docChildren = l_docRoot.getChildNodes();

            // Text nodes, such as whitespace between elements, are children too; the name test
            // below skips them.
            for(int i=0;i<l_docChildren.getLength();i++)
            {
                  l_child = l_docChildren.item(i);

                  if(l_child.getNodeName().equals("Bookmark") || l_child.getNodeName().equals("Folder"))
                  {
                      BookmarkItem l_bookmarkItem = buildBookmarkItem(l_child, l_bookmarkedEntryIDs, p_context);
                      l_rootFolder.addBookmarkItem(l_bookmarkItem);
                  }
            }

            return l_rootFolder;
            
        } catch(ParserConfigurationException l_pce){
            if (XSSLog.isEnabled(0))
               XSSLog.logException(0, "BookmarkManager:98", "Error creating parser", l_pce);
        } catch(SAXException l_se){
            if (XSSLog.isEnabled(0))
               XSSLog.logException(0, "BookmarkManager:100", "Error creating parser", l_se);
        } catch(UnsupportedEncodingException l_uee){
            if (XSSLog.isEnabled(0))
               XSSLog.logException(0, "BookmarkManager:102", "Error creating parser", l_uee);
        } catch(IOException l_ioe){
            if (XSSLog.isEnabled(0))
               XSSLog.logException(0, "BookmarkManager:104", "Error creating parser", l_ioe);
        }

        // Parse and I/O failures are logged at level 0 and become a null result rather than an
        // empty root.
        return null;
    }

    // Stores the bookmarks XML and the bookmarked entry IDs as properties of the user
    protected static void setBookmarksInDB(
        UserBase p_user, String p_bookmarksXML, String[] p_bookmarkEntryIDs,
        Context p_context) throws BridelinException
    {
        // Each property is added when the user lacks it and otherwise overwritten in place. The
        // XML is written first, then the entry ID array whose positions the XML's targetpath
        // values refer to.
        PropertyDefinition l_propDef = getBookmarksPropDef(p_context);
        ClobDeadProperty l_bookmarksProp =(ClobDeadProperty)p_user.getProperty(l_propDef,false, p_context);
        if (l_bookmarksProp == null)
            p_user.addClobProperty(l_propDef, p_bookmarksXML, false, p_context);
        else
            l_bookmarksProp.setNativeValue(p_bookmarksXML, false, p_context);

        l_propDef = getBookmarkedEntryIDsPropDef(p_context);
        ShortStringArrayDeadProperty l_bookmarkedEntryIDsProp = 
                (ShortStringArrayDeadProperty) p_user.getProperty(l_propDef, false, p_context);
        if (l_bookmarkedEntryIDsProp == null)
            p_user.addShortStringArrayProperty(l_propDef, p_bookmarkEntryIDs, false, p_context);
        else
            l_bookmarkedEntryIDsProp.setNativeValue(p_bookmarkEntryIDs, false, p_context);

    }

    //Retrieves the definition of the bookmarks properties
    private static PropertyDefinition getBookmarksPropDef(Context p_context) throws BridelinException
    {
        // The lookup runs only on the first call. Later calls return the cached definition
        // whatever context they pass.
        if(BOOKMARKS_PROPERTY_DEFINITION==null){
            BOOKMARKS_PROPERTY_DEFINITION = PropertyDefinitionManager.findPropertyDefinition("http://www.bridelin.com/namespaces/StorageServer",BOOKMARKS,p_context);
        }

        return BOOKMARKS_PROPERTY_DEFINITION;
    }

    //Retrieves the definition of the bookmark Entry IDs properties
    private static PropertyDefinition getBookmarkedEntryIDsPropDef(Context p_context) throws BridelinException
    {
        if(BOOKMARKED_ENTRY_IDS_PROPERTY_DEFINITION==null){
            BOOKMARKED_ENTRY_IDS_PROPERTY_DEFINITION = PropertyDefinitionManager.findPropertyDefinition("http://www.bridelin.com/namespaces/StorageServer", BOOKMARKED_ENTRY_IDS, p_context);
        }

        return BOOKMARKED_ENTRY_IDS_PROPERTY_DEFINITION;
    }


    //Builds a bookmark or a bookmarkfolder.  Calls itself recursively
    private static BookmarkItem buildBookmarkItem(Node p_node, String[] p_bookmarkedEntryIDs, Context p_context) throws BridelinException
    {
        // l_entryID stays null until it is resolved. A null value after the child loop means
        // targetpath held a non-numeric path that still has to be looked up, while the empty
        // string marks a bookmark whose target could not be determined.
        String l_displayName = null;
        String l_entryID = null;
        Integer l_id;
        if(p_node.getNodeName().equals("Bookmark"))
        {
            // Bookmarks without a targetserver child use the ID of the default virtual server.
            int l_server = VirtualServer.getDefaultVirtualServer().getID();

            Node l_child;
            NodeList l_children = p_node.getChildNodes();
            String l_arrayIndex = null;
            for(int j=0;j<l_children.getLength();j++)
            {
                l_child=l_children.item(j);
                if(l_child.getNodeName().equals("targetpath"))
                {
                    // if this is the case, it could be a folder whose name was saved literally or
                    // it is for an "old" bookmark. So this is guarded
                    try
                    {
                        // For example, a targetpath of "2" selects p_bookmarkedEntryIDs[2], the
                        // third stored entry ID.
                        l_arrayIndex = l_child.getFirstChild().getNodeValue();
                        l_entryID = p_bookmarkedEntryIDs[Integer.parseInt(l_arrayIndex)];
                    }catch(NumberFormatException e)
                    {
                        // must be a folder name, which isn't stored as properties
                        if (l_arrayIndex != null && !"".equals(l_arrayIndex)) {
                            // this is ok, the value is looked up below as an object path
                        } else {
                            // An empty or null text value leaves no path to look up, so the target
                            // is recorded as the empty string.
                            l_entryID = "";
                        }
                    }
                }else if(l_child.getNodeName().equals("targetserver"))
                {
                    // The server ID is parsed outside the try block, so a non-numeric value throws
                    // NumberFormatException out of this method.
                    l_server = Integer.parseInt(l_child.getFirstChild().getNodeValue());
                }
            }

            // For example, a targetpath of "/Projects/plan" fails parseInt, so it is looked up
            // here as an object path on l_server and replaced by the found entry's ID, or by the
            // empty string if nothing is found.
            if (l_entryID == null) {
                try {
                    FileSystemEntry l_entry = FileSystem.findEntry(VirtualServerImpl.find(l_server), l_arrayIndex, false, p_context);
                    if (l_entry != null) {
                        l_entryID = l_entry.getEntryID();
                    } else {
                        l_entryID = "";
                    }
                } catch (BridelinException e) {
                    // Lookup errors are logged at level 11 and not rethrown, so one unresolved
                    // bookmark does not stop the rest of the tree from loading.
                    XSSLog.logException(11, "BookmarkManager:343", "exception looking up " + l_arrayIndex, e);
                    l_entryID = "";
                }
            }

            l_displayName = p_node.getAttributes().getNamedItem("name").getNodeValue();

            // A null, empty or whitespace-only name becomes "???", so the bookmark always gets a
            // non-blank display name.
            l_displayName = StringUtils.isBlank(l_displayName) ? "???" : l_displayName;

            // get the ID from the node.
            l_id = new Integer(p_node.getAttributes().getNamedItem("id").getNodeValue());

            // Bookmarks keep the ID stored in the XML rather than drawing a new one from the
            // sequence.
            return(new Bookmark(l_server, l_entryID, l_displayName, l_id) );
        }
        else if(p_node.getNodeName().equals("Folder"))
        {
            // Folder names are taken as stored, without the blank check applied to bookmarks.
            l_displayName = p_node.getAttributes().getNamedItem("name").getNodeValue();

            // get the ID from the node.
            l_id = new Integer(p_node.getAttributes().getNamedItem("id").getNodeValue());

            BookmarkFolder l_ans=new BookmarkFolder(l_displayName, l_id);

            Node l_child;
            NodeList l_children = p_node.getChildNodes();
            for(int j=0;j<l_children.getLength();j++)
            {
                l_child=l_children.item(j);
                if(l_child.getNodeName().equals("Bookmark")||l_child.getNodeName().equals("Folder"))
                {
                    // Each nested Bookmark or Folder is built by recursing into this method, so
                    // nesting depth in the XML maps directly to folder depth.
                    l_ans.addBookmarkItem(buildBookmarkItem(l_child, p_bookmarkedEntryIDs, p_context));
                }
            }


            return(l_ans);
        }
        // Any other element name yields null; both callers test the name before calling.
        return null;
    }



    //A shared reference to the Bookmark property in the System
    private static PropertyDefinition BOOKMARKS_PROPERTY_DEFINITION = null;
    private static PropertyDefinition BOOKMARKED_ENTRY_IDS_PROPERTY_DEFINITION = null;


    /**
     * These are the local names of the two user properties, both looked up in the StorageServer
     * namespace above.
     */
    private static final String BOOKMARKS="BookmarksXML";
    private static final String BOOKMARKED_ENTRY_IDS="BookmarkedEntryIDs";

    static
    {
        ClassVersionCache.addClass(
            "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/security/api/BookmarkManager.java#33 $");
    }
}
