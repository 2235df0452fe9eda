/*
 * Classifies request URIs for the servlet filters: whether their extension makes them cacheable,
 * whether they are images to cache, whether a request context must be built, and whether the
 * request's host is the file server host. One shared instance, built when the class loads, reads
 * three sets once in its constructor and keeps them for the life of the class. The file server
 * host name is read from the system registry through a memoized supplier, so a registry change
 * takes effect within 30 seconds.
 */
package blackboard.platform.servlet;

import blackboard.data.registry.SystemRegistryUtil;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.FileUtil;
import blackboard.util.StringUtil;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;

public class RequestContextUtil
{
  /**
   * Eager singleton, so the config files and docs directory are read once, at class
   * initialization.
   */
  private static final RequestContextUtil INSTANCE = new RequestContextUtil();

  private final Set<String> _cacheableExtensions;
  private final Set<String> _imagesToCache;
  private final Set<String> _noContextNeeded;

  private static final int EXPIRATION_IN_SECONDS = 30;
  private Supplier<String> _fileHostNameCache;

  public static final String SECURE_FILE_HOST_KEY = "bbcms_file_isolation_host";

  public static RequestContextUtil get()
  {
    return INSTANCE;
  }

  /**
   * The constructor calls the protected load methods, so a subclass override runs before that
   * subclass's own fields are initialized.
   */
  protected RequestContextUtil()
  {
    _cacheableExtensions = loadCacheableExtensions();
    _imagesToCache = loadImagesToCache();
    _noContextNeeded = loadNoContextNeeded();
    _fileHostNameCache = loadFileHostCache();
  }

  protected Supplier<String> loadFileHostCache()
  {
    // The registry is consulted at most once per 30-second window; calls in between return the
    // cached string.
    return Suppliers.memoizeWithExpiration(new Supplier<String>()
    {
      @Override
      public String get()
      {
        // The empty default means no host name is configured, which isFileServerRequest treats as
        // never a file server request.
        return SystemRegistryUtil.getString(SECURE_FILE_HOST_KEY, "");
      }
    }, EXPIRATION_IN_SECONDS, TimeUnit.SECONDS);
  }

  protected Set<String> loadCacheableExtensions()
  {
    try
    {
      return FileUtil.readEntriesFromFile("config/internal/http-cacheable-extensions.txt", false);
    }
    catch (IOException ioe)
    {
      LogServiceFactory.getInstance().logFatal("Failed while reading cacheable extensions", ioe);
      // Fallback extensions are lowercase, matching the lowercasing in isCacheable.
      Set<String> entries = new HashSet<String>();
      entries.add("gif");
      entries.add("jpg");
      entries.add("jpeg");
      entries.add("png");
      return entries;
    }
  }

  protected Set<String> loadImagesToCache()
  {
    try
    {
      return FileUtil.readEntriesFromFile("config/internal/images-to-cache.txt", true);
    }
    catch (IOException ioe)
    {
      LogServiceFactory.getInstance().logFatal("Failed while reading images to cache", ioe);
      // With an empty set, only URIs under the cnavbtns prefix count as cacheable images.
      return Collections.emptySet();
    }
  }

  protected Set<String> loadNoContextNeeded()
  {
    Set<String> entries = new HashSet<String>();

    try
    {
      File docsDir = FileSystemServiceFactory.getInstance().getDocsDirectory();
      final File[] docFiles = docsDir.listFiles();
      // If listing fails, the catch below leaves the set empty, so every URI then needs context
      // initialization.
      for (File docFile : docFiles)
      {
        if (docFile.isDirectory())
        {
          // Each top-level docs subdirectory becomes a URI prefix; a folder "images" gives
          // "/images", which contextInitNeeded matches by startsWith.
          entries.add("/" + docFile.getName());
        }
      }
    }
    catch (Exception e)
    {
      LogServiceFactory.getInstance().logError("could not log the full list of folders for which context init can be avoided");
    }

    return entries;
  }

  public boolean isCacheable(String uri)
  {
    String ext = getRequestFileExtension(uri);
    if (ext == null || ext.trim().equals(""))
      return false;

    // For example, "/a/b.GIF" yields "GIF", which becomes "gif" before the lookup.
    ext = ext.trim().toLowerCase();

    return _cacheableExtensions.contains(ext);
  }

  private String getRequestFileExtension(String uri)
  {
    // The last dot anywhere in the URI is used, so "/x.png" gives "png" while "/v1.2/page" gives
    // "2/page", which matches no extension; an index of 0 or -1 yields null.
    int nIdx = uri.lastIndexOf('.');

    if (nIdx <= 0)
      return null;

    return uri.substring(nIdx + 1);
  }

  public boolean uriIsCacheableImage(String uri)
  {
    return (uri.startsWith("/images/ci/cnavbtns") || _imagesToCache.contains(uri));
  }

  public boolean contextInitNeeded(String uri)
  {
    for (String contextPath : _noContextNeeded)
    {
      if (uri.startsWith(contextPath))
      {
        return false;
      }
    }
    return true;
  }

  public boolean isFileServerRequest(HttpServletRequest request)
  {
    // An empty configured name short-circuits to false before the host comparison.
    String fileServerHostName = loadFileServerHostName();
    return StringUtil.notEmpty(fileServerHostName) &&
      StringUtil.isEqualIgnoreCase(fileServerHostName, request.getServerName());
  }

  public String loadFileServerHostName()
  {
    return _fileHostNameCache.get();
  }
}
