package com.bridelin.storageServer.webApplication;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.webApplication.WebApplicationModuleBase;
import com.bridelin.storageServer.api.webApplication.WebApplicationModuleInternalException;
import com.bridelin.util.api.ServletUtil;
import com.bridelin.webdav.api.WebdavLogic;
import com.bridelin.webview.BridelinAction;

import java.text.ParseException;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

public class XyWebAppModule extends WebApplicationModuleBase {

  private static final String ENTRY_ID_PREFIX = "e";
  /**
   * Entry-ID URLs read "/_xy-e" + entryID; path-ID URLs share "/_xy-" without the "e".
   */
  private static final String ENTRY_ID_URL_PREFIX = "/_xy-" + ENTRY_ID_PREFIX;

  static
  {
    // Identify this class and its version to ClassVersionCache
    ClassVersionCache.addClass( "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/webApplication/XyWebAppModule.java#12 $" );
  }

  public static String WEB_APP_MODULE_IMPL_NAME = "com.bridelin.storageServer.webApplication.XyWebAppModule";

  public static String WEB_APP_MODULE_NAME = "XyAppModule";

  public XyWebAppModule(int id, String name, boolean p_protected,
      String principalManager, String sessionManager)
      throws WebApplicationModuleInternalException {
    super(sessionManager, id, p_protected, name, principalManager);

  } // end XyWebAppModule constructor


  /**
   * Returns the name the entry is located by in URLs: files use the WebDAV
   * servlet-out prefix, other entries the file manager action path.
   */
  @Override
  public String getEntryNameForURL(FileSystemEntry entry) {
	String l_url = null;
	if (entry instanceof FileSystemFile){
		// Files get their name made HTTP safe after the WebDAV servlet-out prefix.
		l_url = getWebdavServletOutPrefix() + ServletUtil.string2HttpSafe(entry.getName());
	}
	else{
		l_url = BridelinAction.getActionPath(entry.getName(), "fileManager", null);
	}
    return l_url;
	
  } // end getEntryNameForURL
  
  
  @Override
  public String getURLWithTicketForEntry(FileSystemEntry p_entry, String l_ticketKey){
    return getRelativeTicketUrl(p_entry, l_ticketKey);
  }


  @Override
  public String getAbsoluteURLWithTicketForEntry(FileSystemEntry p_entry,
      String l_ticketKey, HttpServletRequest p_request, String p_preferredLanguage)
  {
    String l_preferredLanguage = p_preferredLanguage;
    // A blank language, null included, falls back to the system default.
    if (StringUtils.isBlank(l_preferredLanguage))
    {
      l_preferredLanguage = Parameters.getDefaultLanguage();
    }

    return WebdavLogic.createAbsoluteWebuiURL(
        getRelativeTicketUrl(p_entry, l_ticketKey), p_entry.getVirtualServer(),
        l_preferredLanguage);
  }

  /**
   * Takes in a ticket url of entryID or constructed URL and returns entry
   * 
   * @param p_entryURL -
   *          either "/_xy-" + path ID + "-" + ticket or
   *          "/_xy-e" + entryID + "-" + ticket
   */
  @Override
  public FileSystemEntry getEntryFromURLWithTicket(String p_entryURL, Context p_context) throws BridelinException {

    // strip off the web UI servlet prefix
    String l_strippedURL = null;
    try {
      l_strippedURL = ServletUtil.stripServletInPrefixFromURI(p_entryURL, Parameters.getWebUIServletName());
    } catch (ParseException l_pe) {
      throw new WebApplicationModuleInternalException("XyWebAppModule:82 Error parsing url: " + p_entryURL, l_pe);
    }

    // find entry
    FileSystemEntry l_entry = null;
    // if entry ID ("e" prefixed)
    if (ticketURLStartsWithEntryID(l_strippedURL)) {

      String l_entryId = getIDFromTicketURL(l_strippedURL);
      // Entry IDs are looked up across docstores; path IDs below use the current context only.
      l_entry = FileSystem.findEntryFromEntryIdCrossDocstore(l_entryId,
          false, p_context, "EMPTY_LISTENER", null);
    }
    // else if constructed URL ( starts with /_xy-)
    else if (ticketStartsWithConstructedURL(l_strippedURL)) {
      String l_pathId = getIDFromTicketURL(l_strippedURL);
      l_entry = FileSystem.getEntryFromID(l_pathId, p_context);
    }

    // Null when the stripped URL matches neither prefix.
    return l_entry;

  } // end getEntryFromURLWithTicket


  /**
   * @param p_entryURL -
   *          stripped ticket URL, prefix-ID-ticketKey
   * @return the ID without the "e" prefix
   */
  private static String getIDFromTicketURL(String p_entryURL)
  {
    // strip off prefix to URL so that we just get ID-ticketKey
    String l_filePathID = p_entryURL.substring(p_entryURL.indexOf("-") + 1);
    // Cutting at the last dash assumes the ticket key holds no dash, and that a ticket is present
    // when the ID itself has one.
    int l_lastIndex = l_filePathID.lastIndexOf("-");
    if (l_lastIndex >= 0)
    {
      l_filePathID = l_filePathID.substring(0, l_lastIndex);
    }
    // A path ID that happens to begin with "e" loses that letter too.
    if (l_filePathID.startsWith(ENTRY_ID_PREFIX))
    {
      l_filePathID = l_filePathID.substring(ENTRY_ID_PREFIX.length());
    }

    return l_filePathID;
  } // end getIDFromTicketURL


  /**
   * Tacks on ticketName to url
   */
  private static String getRelativeTicketUrl(FileSystemEntry p_entry,
      String p_ticketKey)
  {
    // start with the servlet path
    StringBuilder l_out = new StringBuilder(getWebUIURLWithEntryID(p_entry));
    // An empty or null key leaves the plain entry-ID URL with no trailing dash.
    if (StringUtils.isNotEmpty(p_ticketKey))
    {
      l_out.append("-");
      l_out.append(p_ticketKey);
    }
    return l_out.toString();
  } // end getRelativeTicketUrl


  private static boolean ticketStartsWithConstructedURL(String p_entryName)
  {
    return (StringUtils.isNotBlank(p_entryName) && p_entryName.startsWith("/_xy-"));
  }


  private static boolean ticketURLStartsWithEntryID(String p_entryName)
  {
    return (StringUtils
        .isNotBlank(p_entryName) && p_entryName.startsWith(ENTRY_ID_URL_PREFIX));
  }


  /**
   * Returns the WebUI URL where the entryID is tacked on the end of the URL.
   * If an entry is copied or moved, the copy/moved entry will not use the
   * same url.
   */
  private static String getWebUIURLWithEntryID(FileSystemEntry p_entry)
  {
    return Parameters.getWebUIServletPath() + ENTRY_ID_URL_PREFIX
        + p_entry.getEntryID();
  }

}
