package blackboard.cms.platform.contentsystem.data;

import blackboard.cms.bridelin.BridelinContextUtil;
import blackboard.cms.bridelin.BridelinFileSystemUtil;
import blackboard.cms.bridelin.impl.BridelinData;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.PkId;
import blackboard.platform.contentsystem.data.Resource;
import blackboard.platform.contentsystem.data.ResourceFile;
import blackboard.platform.contentsystem.data.ResourceURL;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.contentsystem.service.ResourceUtil;
import blackboard.util.StringUtil;
import blackboard.util.UrlUtil;

import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.util.api.ServletUtil;

import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * ContentSystemResourceURL
 * 
 * This is a helper class for the content system. It parses URLs in 3 different formats -
 * 1) course/xid-15503_1 2) location string e.g. courses/123/foo/bar 3) permanentId
 * into their permanent id, docstore id, location, version and link resource parts.
 * 
 */
public class ContentSystemResourceURL implements ResourceURL
  {
    private String _permanentId;
    private String _docstoreId;
    private String _location;
    /**
     * -1 means no version was given; getPermanentId then omits the version suffix.
     */
    private int _version = -1;
    private Id _parentId = Id.UNSET_ID;
    private String _linkResourceId;
    private int _linkResourceVersion = -1;

    public ContentSystemResourceURL(String url)
      {
        init(url);
      }
    
    private void init(String url)
      {
        if (StringUtil.isEmpty(url)) return;
        String decodedUrl = decodeUrl(url);
    
        String entry = clearURLWebComponents(decodedUrl);
        // An entry whose second character is a digit, such as "/123_1", is treated as a Bb
        // constructed id; everything else is looked up by location.
        if (ResourceUtil.isASConstructedURL(entry) || (entry.length() > 1 && Character.isDigit(entry.charAt(1))))
          {
            handleBbConstructedUrl(entry);
          }
        else
          {
            handleUnresolvedPathUrl(entry);
          }
      }
    
    /**
     * Decode the URI to ensure we have a decoded location string that can resolve a BridelinEntry correctly
     * 
     * Space and other special characters are encoded in URI and the encoded result may not be the same
     * as the equivalent segment in the string used in Bridelin File Name. This is a managed content specific
     * issue, hence encode/decode here.
     * 
     * The must-be-encode-results are taken care of in one shot by ServletUtil.httpURISafe2String()
     * 
     * @param url
     * @return
     */
    private String decodeUrl(String url)
      {
        url = ServletUtil.httpURISafe2String(url);
        if (!url.startsWith("_"))
          {
            return url;
          }
        else
          {
            // Only the first leading underscore is removed: "__a" becomes "_a".
            return url.replaceFirst("_", "");
          }
      }
    
    /**
     * Extract the permanent id, docstore id and version from a Bb constructed url
     * 
     * @param url
     */
    private void handleBbConstructedUrl(String url)
      {
        // For "/xid-15503_1-3" group 2 is "15503", group 3 is "1" and group 4 is "3", giving
        // permanent id "15503_1", docstore id "1" and version 3; the "xid-" prefix is optional.
        Pattern p = Pattern.compile("/(xid-)?(\\d+)_(\\d+)-?(\\d*)?");
        Matcher m = p.matcher(url);
        if (!m.find()) return;
    
        StringBuilder sb = new StringBuilder();
        sb.append(m.group(2));
        sb.append("_");
        sb.append(m.group(3));
        _permanentId = sb.toString();
        // only need to cache the docstore id
        _docstoreId = m.group(3);
        String v = m.group(4);
        // A version with more digits than fit in an int throws NumberFormatException.
        if (StringUtil.notEmpty(v)) _version = Integer.parseInt(v);
    
        processPid(url);
      }
    
    /**
     * 
     * @param url
     * @return url with the pid-xx-dt-xxxx-rid-xxx_xxx- urls clipped off
     */
    private String processPid(String url)
      {
        // For "/pid-12-dt-content-rid-45_1-2/" the parent id is 12 of type "content", the link
        // resource is "45_1" and its version is 2; the match requires a trailing slash.
        Pattern p = Pattern.compile("/(pid-)(\\d+)(-dt-)(\\w+)(-rid-)(\\d+_\\d+)-?(\\d*)?/");
        Matcher m = p.matcher(url);
        if (!m.find()) return url;
    
        String pid = m.group(2);
        String dtKey = m.group(4);
        try
          {
            _parentId = Id.generateId(ResourceUtil.getDataType(dtKey), pid);
          }
        catch (PersistenceException e)
          {
            // leave the parent id unset
          }
        _linkResourceId = m.group(6);
        String v = m.group(7);
        if (StringUtil.notEmpty(v)) _linkResourceVersion = Integer.parseInt(v);
    
        // The first pid segment is replaced by a single slash so the remaining path can be
        // resolved as a location.
        return m.replaceFirst("/");
      }
    
    private void handleUnresolvedPathUrl(String url)
      {
        String actualURL = processPid(url);
    
        Resource doc = null;
        Context ctx = BridelinContextUtil.getContext();
        try
          {
            // The lookup runs with admin rights so the URL resolves regardless of the current
            // user's permissions.
            BridelinContextUtil.overrideSecurityManager(ctx);
    
            doc = ContentSystemServiceExFactory.getInstance().getDocumentManagerEx().getDocument(actualURL);
            if (null == doc) return;
    
            switch (doc.getType())
              {
                case FOLDER:
                  break;
                case FILE:
                  _version = ((ResourceFile) doc).getVersion();
                  break;
                default:
                  // Resources that are neither folders nor files leave location and ids unset.
                  return;
              }
            _location = doc.getLocation();
            _permanentId = doc.getPermanentId();
            _docstoreId = extractDocstoreId(_permanentId);
          }
        finally
          {
            BridelinContextUtil.releaseContext(ctx);
            BridelinContextUtil.restoreSecurityManager(ctx);
          }

      }

    /**
     * Strip links from the BBURI
     *
     * @param entry
     * @return
     */
    public static String clearURLWebComponents( String entry )
      {
        if ( StringUtil.isEmpty( entry ) )
          {
            return entry;
          }
        entry = stripFragment( entry, BridelinData.getWebdavPrefix() );
        entry = stripFragment( entry, BridelinData.getWebuiPrefix() );
        // also strip a plain webui/ prefix
        entry = stripFragment( entry, "webui/" );
        StringTokenizer tkn = new StringTokenizer( entry, "?" );
        if ( tkn.hasMoreTokens() )
          {
            entry = tkn.nextToken();
          }
        entry = UrlUtil.stripUrlSlashes( entry );
        // The result always starts with exactly one "/", so a non-empty input like "a/b?x=1"
        // becomes "/a/b".
        return "/" + entry;
      }

    /**
     * Drop everything before the first occurrence of the fragment, then replace the fragment
     * with an empty string.
     *
     * @param url
     * @param fragment
     * @return
     */
    private static String stripFragment( String url, String fragment )
      {
        int pos = url.indexOf( fragment );
        if ( pos < 0 )
          {
            return url;
          }
        // strip url ( even at the end of string)
        url = url.substring( pos );
        // Every occurrence of the fragment after the cut is removed, not only the first.
        return StringUtil.replace( url, fragment, "" );
      }

    private String extractDocstoreId(String permanentId)
      {
    
        StringTokenizer tkn = new StringTokenizer(permanentId, "_");
        // A permanent id without an underscore yields an empty docstore id.
        if (tkn.countTokens() < 2) return "";
        tkn.nextToken(); // firstpart
        return tkn.nextToken(); // docstore id
      }
    
    @Override
    public String getPermanentId()
      {
        if (_version == -1) return _permanentId;
        StringBuilder sb = new StringBuilder(_permanentId);
        sb.append("-").append(_version);
        return sb.toString();
      }
    
    public String getDocstoreId()
      {
    
        return _docstoreId;
      }
    
    @Override
    public int getVersion()
      {
        return _version;
      }
    
    public void setVersion(int version)
      {
        _version = version;
      }
    
    @Override
    public String getLocation()
      {
        // The location is resolved lazily from the permanent id and cached; on lookup failure it
        // stays null and is retried on the next call.
        if (!StringUtil.notEmpty(_location) && !StringUtil.isEmpty(_permanentId))
          {
    
            Context ctx = BridelinContextUtil.getContext();
            try
              {
                FileSystemEntry entry = BridelinFileSystemUtil.findFileSystemEntryByRequest(_permanentId, ctx);
                _location = entry.getName();
              }
            catch (Exception ee)
              {
                // ignore
              }
            finally
              {
                BridelinContextUtil.releaseContext(ctx);
              }
            return _location;
          }
        return _location;
      }
    
    @Override
    public Id getParentId()
      {
        return _parentId;
      }
    
    @Override
    public String getLinkResourceId()
      {
        return _linkResourceId;
      }
    
    @Override
    public int getLinkResourceVersion()
      {
        return _linkResourceVersion;
      }
   
   public String getLinkResourceToken()
     {
       if (Id.isValid(_parentId) && _parentId instanceof PkId)
         {
           StringBuffer xidStrBuf = new StringBuffer();
           xidStrBuf.append(_linkResourceId);
           // Version 0 or -1 is omitted, so the token holds just the resource id.
           if (_linkResourceVersion > 0)
             {
               xidStrBuf.append("-").append(_linkResourceVersion);
             }
           return ResourceUtil.getResourceLinkToken(_parentId, xidStrBuf.toString());
         }
       else
         {
           return ""; 
         }
     }
}
