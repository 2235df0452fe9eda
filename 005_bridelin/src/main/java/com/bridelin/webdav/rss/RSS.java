package com.bridelin.webdav.rss;

import com.bridelin.common.InternalException;
import com.bridelin.common.PrincipalIDCache;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.URL;
import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.File;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.UserBase;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.storageServer.api.FileSystemNullResource;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.properties.api.PropertyDefinition;
import com.bridelin.storageServer.properties.api.PropertyDefinitionManager;
import com.bridelin.storageServer.properties.api.StringArrayProperty;
import com.bridelin.util.InternalUsersUtil;
import com.bridelin.util.api.FileSystemEntryComparator;
import com.bridelin.util.api.ServletUtil;
import com.bridelin.webdav.WebdavRequestImpl;
import com.bridelin.webdav.api.WebdavLogic;
import com.bridelin.webdav.api.WebdavRequest;
import com.bridelin.webdav.dasl.api.DaslResultSet;
import com.bridelin.webdav.dasl.api.DaslStatement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class RSS
{
  /**
   * The request supplies the scheme, host and port for every generated URL, so it must not be
   * null.
   */
  public RSS(HttpServletRequest p_req){
    m_request = p_req;
  }
  /**
   * Builds an RSS 2.0 feed with one item for each readable child of the directory, sorted by base
   * name in ascending order.
   */
  public  String printDirectory(FileSystemDirectory p_directory,
                                WebdavRequest p_wdReq,
                                Context p_context) throws BridelinException
  {
    StringBuffer l_strbuf = new StringBuffer();

    FileSystemEntry l_entries[] = null;
    try
    {
      // no need to check permissions since we used getReadable
      l_entries = p_directory.getReadableDirectoryContents(false, false);
    }
    catch(Exception l_e)
    {
      // StorageServerException passes through unchanged, and any other failure is wrapped with
      // this code, so callers only ever see StorageServerException.
      if(l_e instanceof StorageServerException)
        throw (StorageServerException) l_e;
      else
        throw new StorageServerException("RSS:90", l_e, p_context);
    }

    // sort the entries
    Arrays.sort(l_entries,
                new FileSystemEntryComparator(FileSystemEntryComparator.SORT_BY.BASE_NAME,
                                              FileSystemEntryComparator.SORT_ORDER.ASCENDING,
                                              p_context));

    // header: xml doc version, open tag rss, open tag channel
    l_strbuf.append(getXMLHeader());
    l_strbuf.append(" <rss xmlns:dc=\"http://purl.org/dc/elements/1.1/\" version=\"2.0\">");

    // The returned entry is not used, and the channel is built from p_directory. This call only
    // throws if the lookup fails.
    FileSystem.getEntry(p_directory.getVirtualServer(),
                        p_directory.getName(),
                        false,
                        p_context);
    String l_entryName = p_directory.getName();
    l_strbuf.append(getStartElement("channel",1));

    // channel title
    l_strbuf.append(getElement("title", FileSystemUtil.getBaseName(l_entryName),2));

    // channel link
    l_strbuf.append(getElement("link", getFileSystemEntryWebdavURL(p_directory,p_wdReq),2));

    // channel description; must be present
    l_strbuf.append(getElement("description", "",2));

    // channel last build date
    l_strbuf.append(getElement("lastBuildDate", ServletUtil.formatDateToRFC822(p_directory.getLastUpdateTimestamp()),2));

    // ttl
    l_strbuf.append(getElement("ttl",String.valueOf(getTimeToLive()),2));

    // all the directory contents
    if(l_entries != null)
    {
      for(int i=0; i<l_entries.length; i++)
      {
        l_strbuf.append(getFileSystemEntryItemElement(l_entries[i],p_wdReq));
      }
    }

    // ending tags
    l_strbuf.append(getEndElement("channel",1));
    l_strbuf.append(getEndElement("rss",0));

    return l_strbuf.toString();

  }

  /**
   * Formalizes a search in an RSS feed, using the variables passed into it. This is called when a
   * user tries to access an RSS link in the UI.
   *
   * @return returns a string in RSS format. It may fail, and return an error code to the browser
   * @throws com.bridelin.common.api.BridelinException
   */
  public  String printSearch(String  p_searchName,
                             int     p_internalPrincipalId,
                             WebdavRequest p_wdReq,
                             Context p_context) throws BridelinException
  {
    StringBuffer l_strbuf = new StringBuffer();

    FileSystemEntry l_entries[] = null;
    try
    {
      l_entries = performBookmarkSearch(p_searchName, p_internalPrincipalId, p_context);
    }
    catch(Exception l_e)
    {
      // Same rule as in printDirectory: the storage exception is rethrown as is, and anything else
      // is wrapped.
      if(l_e instanceof StorageServerException)
        throw (StorageServerException) l_e;
      else
        throw new StorageServerException("RSS:117", l_e, p_context);
    }

    // header: xml doc version, open tag rss, open tag channel
    l_strbuf.append(getXMLHeader());
    l_strbuf.append(" <rss xmlns:dc=\"http://purl.org/dc/elements/1.1/\" version=\"2.0\">");

    l_strbuf.append(getStartElement("channel",1));

    // channel title
    l_strbuf.append(getElement("title", p_searchName,2));

    // channel link
    String l_servletPath = ( (WebdavRequestImpl) p_wdReq).getWebdavServletOutPrefix();
    String l_urlstr = "";
    try
    {
      // The channel link for a search is the servlet prefix alone, built from the scheme, host and
      // port of the original request.
      URL l_url = new URL(m_request.getScheme(),m_request.getServerName(), m_request.getServerPort(),l_servletPath);
      l_urlstr = l_url.toString();
    }
    catch(Exception l_e)
    {
      throw new StorageServerException("RSS:147",l_e, p_context);
    }
    l_strbuf.append(getElement("link", l_urlstr,2));


    // channel description; must be present
    l_strbuf.append(getElement("description", "", 2));


    // ttl
    l_strbuf.append(getElement("ttl", String.valueOf(getTimeToLive()), 2));



    // all the directory contents
    if (l_entries != null)
    {
      for (int i = 0; i < l_entries.length; i++)
      {
        l_strbuf.append(getFileSystemEntryItemElement(l_entries[i], p_wdReq));
      }
    }

    // ending tags
    l_strbuf.append(getEndElement("channel", 1));
    l_strbuf.append(getEndElement("rss", 0));

    return l_strbuf.toString();
  }


  /**
   * given a file, display it in various RSS formats
   * @throws BridelinException
   */
  public  String printFile(File p_file,
                           WebdavRequest p_wdReq,
                           Context p_context)
      throws BridelinException
  {
    StringBuffer l_strbuf = new StringBuffer();

    // get all the file version ids; each one gets its own item element
    int[] l_versions = p_file.getFileVersionIDs();

    // header: xml doc version, open tag rss, open tag channel
    l_strbuf.append(getXMLHeader());
    l_strbuf.append(" <rss xmlns:dc=\"http://purl.org/dc/elements/1.1/\" version=\"2.0\">");

    // The result is discarded here as well; only the exception from a failed lookup has any
    // effect.
    FileSystem.getEntry(p_file.getVirtualServer(),
                        p_file.getName(),
                        false,
                        p_context);
    String l_entryName = FileSystemUtil.getBaseName(p_file.getName());

    l_strbuf.append(getStartElement("channel", 1));

    // channel title
    String l_title = l_entryName;
    // remove the extension
    int l_index = l_title.lastIndexOf(".");
    // Only the last extension is dropped: "a.tar.gz" becomes "a.tar".
    if (l_index > 0) {
      l_title = l_title.substring(0, l_index);
    }
    l_strbuf.append(getElement("title", l_title, 2));

    // channel link, as web dav url
    l_strbuf.append(getElement("link", getFileSystemEntryWebdavURL(p_file,p_wdReq), 2));

    // channel description; must be present
    l_strbuf.append(getElement("description", "", 2));

    // channel last build date
    l_strbuf.append(getElement("lastBuildDate",
                               ServletUtil.formatDateToRFC822(p_file.getLastUpdateTimestamp()),
                               2));

    // ttl
    l_strbuf.append(getElement("ttl", String.valueOf(getTimeToLive()), 2));

    // loop on all the file versions
    for (int i = 0; i < l_versions.length; i++)
    {
      int l_ID = l_versions[i];
      // This selects the version for every per-version getter below, including the link, pub date,
      // size and creator. It must stay ahead of them, or they would report whatever version was
      // selected before.
      p_file.setFileVersionTarget(l_ID); // get this guy
      // item
      l_strbuf.append(getStartElement("item", 2));

      // title
      l_strbuf.append(getElement("title", String.valueOf(l_ID), 3));

      // description
      l_strbuf.append(getElement("description", "", 3));

      // link, as web dav url
      l_strbuf.append(getElement("link", getFileVersionWebdavURL(p_file, p_wdReq), 3));

      // pub date
      l_strbuf.append(getElement("pubDate",
                               ServletUtil.formatDateToRFC822(p_file.getFileVersionCreationTimestamp()),
                               3));

      // enclosure
      l_strbuf.append(getElementAttribute("enclosure",
                                          null,
                                          ENCLOSURE_ATTIB_NAMES,
                                          new String[] {
                                          getFileVersionWebdavURL(p_file, p_wdReq),
                                          String.valueOf(p_file.getSizeOfFileVersion()),
                                          p_file.getFileMimeType()},
                                          3));
      // guid
      l_strbuf.append(getElementAttribute("guid",p_file.getETag(),
                                          new String[]{"isPermaLink"},
                                          new String[]{"false"},
                                          3));

      // dc:creator
      UserBase l_createdby = InternalUsersUtil.findUserCached(p_file.
          getFileVersionCreatedBy());
      String l_createdbyName = null;
      if (l_createdby != null) {
        l_createdbyName = l_createdby.getDisplayName();
      }
      if (l_createdbyName != null) {
        l_strbuf.append(getElement("dc:creator", l_createdbyName, 3));
      }

      // end the item
      l_strbuf.append(getEndElement("item", 2));

    }

    // ending tags
    l_strbuf.append(getEndElement("channel", 1));
    l_strbuf.append(getEndElement("rss", 0));

    return l_strbuf.toString();
  }

  // saved search parameters for RSS
  private static PropertyDefinition BOOKMARK_SEARCH_PROPERTY_DEFINITION = null;
  private final static String BOOKMARKED_SEARCHES = "SavedSearches";

  // Used to pass servlet info, such as path to server, to the RSS class. This is so we can get the
  // protocol, which is needed so java can make a URL object out of a string
  private HttpServletRequest m_request = null;

  /**
   * StrINg together the item elements for file system entries. None for null resources
   * @throws BridelinException
   */
  private  String getFileSystemEntryItemElement(FileSystemEntry p_entry,
                                                WebdavRequest p_wdReq)
      throws BridelinException
  {
    StringBuffer l_strbuf = new StringBuffer();
    String l_entryName = p_entry.getName();

    // Null resources produce an empty string, so they add no item to the feed.
    if (!(p_entry instanceof FileSystemNullResource))
    {
      // item
      l_strbuf.append(getStartElement("item", 2));

      // title
      String l_title = FileSystemUtil.getBaseName(l_entryName);
      // check if its a file and if so, then remove the extension
      if (p_entry instanceof FileSystemFile) {
        int l_index = l_title.lastIndexOf(".");
        // An index greater than zero keeps a leading dot, so ".profile" stays ".profile" while
        // "a.txt" becomes "a".
        if (l_index > 0) {
          l_title = l_title.substring(0, l_index);
        }
      }
      l_strbuf.append(getElement("title", l_title, 3));

      // description
      l_strbuf.append(getElement("description", "",3));

      // link, as web dav url
      l_strbuf.append(getElement("link", getFileSystemEntryWebdavURL(p_entry,p_wdReq), 3));

      // pub date
      l_strbuf.append(getElement("pubDate",
                                 ServletUtil.formatDateToRFC822(p_entry.getLastUpdateTimestamp()),
                                 3));

      // only for files
      if (p_entry instanceof FileSystemFile)
      {
        // enclosure
        l_strbuf.append(getElementAttribute("enclosure",
                                            null,
                                            ENCLOSURE_ATTIB_NAMES,
                                            new String[]{getFileSystemEntryWebdavURL(p_entry,p_wdReq),
                                                         String.valueOf(p_entry.getTotalSize()),
                                                         ((FileSystemFile)p_entry).getFileMimeType()},
                                            3));
      }

      // guid
      if(p_entry instanceof File)
      {
          l_strbuf.append(getElementAttribute("guid",((File)p_entry).getETag(),
                                          new String[]{"isPermaLink"},
                                          new String[]{"false"},
                                          3));
      }
      else
      {
        l_strbuf.append(getElementAttribute("guid",p_entry.getEntryID(),
                                            new String[]{"isPermaLink"},
                                            new String[]{"false"},
                                            3));
      }

      // dc:creator
      UserBase l_createdby = InternalUsersUtil.findUserCached(p_entry.getCreatedByPrincipalID());
      String l_createdbyName = null;
      if (l_createdby != null)
      {
          l_createdbyName = l_createdby.getDisplayName();
      }
      if(l_createdbyName != null)
      {
          l_strbuf.append(getElement("dc:creator", l_createdbyName, 3));
      }

      // end the item
      l_strbuf.append(getEndElement("item", 2));
    }

    return l_strbuf.toString();
  }

  /**
   * Looks up the saved search of the principal and runs it as a DASL query, returning all matching
   * entries.
   */
  private FileSystemEntry[] performBookmarkSearch(String p_searchName,
                                                  int p_internalPrincipalId,
                                                  Context p_context) throws BridelinException
  {
    // get the principal id
    String l_principalId = PrincipalIDCache.getPrincipalID("BRIDELIN_POOL",
                                                 p_internalPrincipalId,p_context).getPrincipalID();
    // get the user
    UserBase l_user = InternalUsersUtil.findUserCached(l_principalId);
    // A principal that resolves to no user is reported the same way as a missing search.
    if(l_user == null)
      throw new SavedSearchNotFoundException("RSS:294",p_context);

    // get the search from the user properties
    String l_searchXML = getBookmarkedSearchFromDB(p_searchName,l_user,p_context);

    // This zero-length array is both the result when no query is stored and the type template for
    // toArray below.
    FileSystemEntry l_entries[] = new FileSystemEntry[0];
    if(l_searchXML == null)
      return l_entries;

    // perform search
    DaslStatement l_daslStatement = new DaslStatement(l_searchXML,p_context);
    // A null result set gives an empty array, not an error.
    DaslResultSet l_daslResult = l_daslStatement.executeDaslQuery(true);

    List<FileSystemEntry> l_results = new ArrayList<FileSystemEntry>();

    if (l_daslResult != null) {

      // loop while there is a next entry
      while (l_daslResult.nextEntry()) {
        FileSystemEntry l_nextEntry = l_daslResult.getCurrentEntry();
        l_results.add(l_nextEntry);
      }
    }

    l_entries = l_results.toArray(l_entries);

    return l_entries;

  }


  private String getBookmarkedSearchFromDB(String p_searchName,
                                           UserBase p_user,Context p_context)
      throws BridelinException
  {
    PropertyDefinition l_propDef = getBookmarkPropDef(p_context);
    StringArrayProperty l_prop = (StringArrayProperty) p_user.getProperty(l_propDef,false,p_context);
    String l_searches[] = null;
    // With no stored property at all, the method throws instead of returning null, so the null
    // check on the search XML in performBookmarkSearch is never reached from this path.
    if(l_prop != null)
    {
      l_searches = l_prop.getStringValues();
      String l_searchQuery = null;
      // The name is encoded with string2HttpSafe before matching, so stored entries must carry the
      // encoded form of the name, not the raw name.
      String l_name = "[" + ServletUtil.string2HttpSafe(p_searchName) + "]";
      for(int i=0; i<l_searches.length; i++)
      {
        if(l_searches[i].endsWith(l_name))
        {
          // The match requires the stored entry to end with "[" + encoded name + "]"; everything
          // before that suffix is the DASL query XML. For "q[a%20b]" with name "a b" encoded as
          // "a%20b", the query is "q". The first match wins, so a duplicate name later in the
          // array is never used.
          l_searchQuery = l_searches[i].substring(0, l_searches[i].length() - l_name.length());
          break;
        }
      }
      if(l_searchQuery == null)
       throw new SavedSearchNotFoundException("RSS:303 Saved Search Not Found "  + p_searchName,p_context);

      return l_searchQuery;
    }
    else
      throw new SavedSearchNotFoundException("RSS:296 Saved Search Not Found "  + p_searchName,p_context);

  }

  private PropertyDefinition getBookmarkPropDef(Context p_context) throws BridelinException
  {
    // The definition is looked up once and then kept in a static field shared by all instances.
    // Concurrent first calls may each perform the lookup, and a null result is looked up again on
    // the next call.
    if(BOOKMARK_SEARCH_PROPERTY_DEFINITION == null)
      BOOKMARK_SEARCH_PROPERTY_DEFINITION = PropertyDefinitionManager.findPropertyDefinition(
          "http://www.bridelin.com/namespaces/custom/",BOOKMARKED_SEARCHES,p_context);

    return BOOKMARK_SEARCH_PROPERTY_DEFINITION;

  }

  // get/test elements are made up of utility funcitons to help make xml tags
  private String getElement(String p_elementName, String p_value, int p_tabLevel)
  {
    StringBuffer l_strbuf = new StringBuffer();
    l_strbuf.append(getTabLevel(p_tabLevel));
    l_strbuf.append("<" + p_elementName +">");
    l_strbuf.append("<![CDATA[");
    l_strbuf.append(getCDATAContent(p_value));
    l_strbuf.append("]]>");
    l_strbuf.append("</" + p_elementName +">\n");
    return l_strbuf.toString();
  }

  // splits off teh start tag from a start/end pair
  private String getStartElement(String p_tag, int p_tabLevel)
  {
    StringBuffer l_strbuf = new StringBuffer();
    l_strbuf.append(getTabLevel(p_tabLevel));
    l_strbuf.append("<" + p_tag + ">\n");
    return l_strbuf.toString();
  }

  // equivalent to above
  private String getEndElement(String p_tag, int p_tabLevel)
  {
    StringBuffer l_strbuf = new StringBuffer();
    l_strbuf.append(getTabLevel(p_tabLevel));
    l_strbuf.append("</" + p_tag + ">\n");
    return l_strbuf.toString();
  }

  // just for the whitespace indentation
  private StringBuffer getTabLevel(int p_tabLevel)
  {
    StringBuffer l_strbuf = new StringBuffer();
    for(int l_count=0; l_count<p_tabLevel; l_count++)
    {
      // Each level adds two spaces, so level 3 means six spaces.
      l_strbuf.append("  ");
    }
    return l_strbuf;

  }

  // strings together the attributes on the structure, and the structure itself
  private String getElementAttribute(String p_elementName,
                                     String p_elementValue,
                                     String[] p_attributeNames,
                                     String[] p_attributeValues,
                                     int p_tabLevel)
      throws BridelinException
  {
    StringBuffer l_strbuf = new StringBuffer();
    l_strbuf.append(getTabLevel(p_tabLevel));
    l_strbuf.append("<" + p_elementName + " ");

    // Attributes are written only when both arrays have the same length; on a mismatch the element
    // is still emitted with no attributes. A null names array skips them as well, but a null
    // values array with non-null names throws a NullPointerException.
    if(p_attributeNames != null && p_attributeNames.length == p_attributeValues.length)
    {
      for(int i=0; i<p_attributeNames.length; i++)
      {
        l_strbuf.append(p_attributeNames[i] + "=\"");
        // Attribute values are HTML-escaped here because, unlike element values, they cannot sit
        // inside CDATA.
        l_strbuf.append(ServletUtil.makeHtmlSafe(p_attributeValues[i]) + "\" ");
      }
    }

    // if there is no element value, then no end tag
    if(p_elementValue == null)
    {
      l_strbuf.append("/>\n");
    }
    else // otherwise, put it for both, and add the CDATA
    {
      l_strbuf.append(">");
      l_strbuf.append("<![CDATA[");
      l_strbuf.append(getCDATAContent(p_elementValue));
      l_strbuf.append("]]>");
      l_strbuf.append("</" + p_elementName +">\n");
    }

    return l_strbuf.toString();
  }

  // splits any CDATA end marker inside the value across two CDATA sections
  private String getCDATAContent(String p_value)
  {
    // A null value comes back as null, and StringBuffer.append then writes the text "null" into
    // the element.
    if(p_value == null)
      return p_value;
    // Each "]]>" inside the value becomes "]]]]><![CDATA[>", which closes the section after "]]"
    // and reopens it before ">". A value of "a]]>b" therefore reads back as "a]]>b" instead of
    // ending the CDATA section early.
    return p_value.replace("]]>", "]]]]><![CDATA[>");
  }

  // "header" for xml
  private String getXMLHeader()
  {
    return "<?xml version=\"1.0\"?>";
  }

  // return time to live, which is currently a parameter
  private int getTimeToLive() throws BridelinException
  {
    // The value comes from a global parameter and is read on every call. A non-numeric value
    // throws NumberFormatException.
    return Integer.parseInt(Parameters.getGlobalParameter(Parameters.MIN_RSS_TIME_TO_LIVE).getValue());
  }

  private String getFileSystemEntryWebdavURL(FileSystemEntry p_entry, WebdavRequest p_wdReq)
      throws BridelinException
  {
    StringBuffer l_strbuf = new StringBuffer();
    try
    {
      String l_servletPath = ( (WebdavRequestImpl) p_wdReq).getWebdavServletOutPrefix();



      // The URL uses the scheme, host and port of the servlet request held in m_request, so it
      // must be non-null. Any failure, including a p_wdReq that is not a WebdavRequestImpl, is
      // rethrown as InternalException.
      URL l_url = new URL(m_request.getScheme(),m_request.getServerName(), m_request.getServerPort(),l_servletPath);
      l_strbuf.append(l_url.toString());

      if (p_entry != null)
      {
        l_strbuf.append(ServletUtil.string2HttpSafe(p_entry.getName()));
      }

      // Directories get a trailing slash so the link points at the collection.
      if (p_entry instanceof FileSystemDirectory)
      {
        l_strbuf.append("/");
      }
    }
    catch(Exception l_e)
    {
      throw new InternalException("RSS:422",l_e);
    }

    return l_strbuf.toString();
  }

  private String getFileVersionWebdavURL(FileSystemFile p_entry, WebdavRequest p_wdReq)
      throws BridelinException
  {
    StringBuffer l_strbuf = new StringBuffer();
    try
    {
      String l_servletPath = ( (WebdavRequestImpl) p_wdReq).getWebdavServletOutPrefix();

      URL l_url = new URL(m_request.getScheme(), m_request.getServerName(),
                          m_request.getServerPort(), l_servletPath);
      l_strbuf.append(l_url.toString());

      if (p_entry != null) {
        // The link targets the versioning path of the version currently selected on the file
        // through setFileVersionTarget.
        l_strbuf.append(ServletUtil.string2HttpSafe(WebdavLogic.
                                                    getVersioningPath(p_entry)));
      }
    }
    catch (Exception l_e)
    {
      throw new InternalException("RSS:444", l_e);
    }

    return l_strbuf.toString();
  }

  static {
    ClassVersionCache.addClass(
        "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/webdav/rss/RSS.java#17 $");
  }

  // const string arrays
  private static final String[] ENCLOSURE_ATTIB_NAMES = new String[] { "url","length","type"};
}
