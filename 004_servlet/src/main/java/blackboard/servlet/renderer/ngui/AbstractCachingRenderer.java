package blackboard.servlet.renderer.ngui;

import blackboard.persist.CacheProperties;
import blackboard.persist.Id;
import blackboard.persist.cache.CacheEhService;
import blackboard.persist.dao.impl.AbstractNativeEhCache;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManager;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.monitor.cache.CacheElementListener;
import blackboard.platform.monitor.cache.CacheMonitor;
import blackboard.platform.monitor.cache.CacheMonitorService;
import blackboard.platform.monitor.cache.CacheMonitorServiceFactory;
import blackboard.platform.monitor.cache.impl.CacheMonitorImpl;
import blackboard.platform.servlet.JspResourceIncludeUtil;
import blackboard.platform.session.BbSession;
import blackboard.servlet.renderer.BaseRenderer;
import blackboard.servlet.renderer.CachingRenderer;

import com.google.common.base.Charsets;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import javax.servlet.http.HttpServletRequest;

import net.sf.ehcache.Cache;

/**
 * Abstract class that implements {@link CachingRenderer}.
 * <p />
 * The rendered output is cached in compressed form, keyed by a cache key, together with a hash of the
 * resource includes collected while rendering.
 */
public abstract class AbstractCachingRenderer extends BaseRenderer implements CachingRenderer
{
  // key to use when there is no user based caching
  private static final String DEFAULT_KEY = "default";

  // indicates no include hash
  private static final long NO_INCLUDE = 0;

  /**
   * Holds rendered output per cache key; the name is the renderer's canonical class name plus
   * ".output", so each subclass gets its own cache.
   */
  private final OutputCache _outputCache;
  /**
   * Include sets keyed by their hash, shared by every output entry that produced the same
   * includes.
   */
  private final IncludeCache _includeCache;
  private final ContextManager _contextManager;
  private final CacheMonitorService _cacheMonitorService;

  /**
   * constructor
   */
  public AbstractCachingRenderer()
  {
    this(CacheEhService.Factory.getInstance(),
         ContextManagerFactory.getInstance(),
         CacheMonitorServiceFactory.getInstance());
  }

  // package-level constructor allowing the services to be supplied
  AbstractCachingRenderer(CacheEhService cacheEhService,
                          ContextManager contextManager,
                          CacheMonitorService cacheMonitorService)
  {
    Preconditions.checkNotNull(cacheEhService);
    _contextManager = Preconditions.checkNotNull(contextManager);
    _cacheMonitorService = Preconditions.checkNotNull(cacheMonitorService);

    // Both caches are named from the runtime subclass, so two renderer classes never share
    // entries.
    final String className = getClass().getCanonicalName();
    _outputCache = new OutputCache(className, cacheEhService, Optional.<CacheProperties> absent());
    _includeCache = new IncludeCache(className, cacheEhService, Optional.<CacheProperties> absent());
  }

  //
  // Caching Rendering
  //

  /**
   * @see CachingRenderer#cachedRender()
   */
  @Override
  public final String cachedRender() throws IOException
  {
    return cachedRender(DEFAULT_KEY);
  }

  /**
   * @see CachingRenderer#cachedRenderBySession()
   */
  @Override
  public String cachedRenderBySession() throws IOException
  {
    // With no session in the context this falls back to the shared default key.
    Optional<BbSession> session = getSession();

    if(session.isPresent())
    {
      return cachedRender(getSessionCacheKey(session.get()));
    }

    return cachedRender();
  }

  /**
   * Gets the cache key for given {@link BbSession}
   *
   * @param session The session to use
   * @return The cache key
   */
  protected String getSessionCacheKey(BbSession session)
  {
    Preconditions.checkNotNull(session, "BbSession cannot be null");

    final Id userId = session.getUserId();
    final String sessionIdMd5 = session.getBbSessionIdMd5();

    // Without a valid user id the key is the session MD5 alone; with one it becomes "md5::userId".
    // Both start with the MD5, which lets evictBySession clear them by prefix.
    if(Id.isValidPkId(userId))
    {
      return sessionIdMd5 + "::" + userId.toExternalString();
    }

    return sessionIdMd5;
  }

  /**
   * @see CachingRenderer#cachedRender(String)
   */
  @Override
  public final String cachedRender(String cacheKey) throws IOException
  {
    Preconditions.checkNotNull(cacheKey, "Cache key may not be null");
    Preconditions.checkArgument(!cacheKey.isEmpty(), "Cache key may not be empty");

    final JspResourceIncludeUtil includes = JspResourceIncludeUtil.getThreadInstance();
    final Optional<OutputCacheEntry> cachedResult = _outputCache.get(cacheKey);

    final OutputCacheEntry entry;
    final String content;
    if (cachedResult.isPresent())
    {
      entry = cachedResult.get();
      content = entry.getContent();
    }
    else
    {
      // Assumes the context manager always returns a context; only its request may be null.
      final Optional<HttpServletRequest> request = Optional.fromNullable(_contextManager.getContext().getRequest());

      // flag the request as being rendered by a caching renderer
      if (request.isPresent())
      {
        request.get().setAttribute("cachingRendererEnabled", true);
      }

      long includeHash  = NO_INCLUDE;

      // do the rendering/pass along any includes
      if (includes.isEnabled())
      {
        // Swaps in a fresh thread instance so that only the includes added by this render are
        // collected and hashed, apart from those the page already gathered.
        JspResourceIncludeUtil.releaseThreadInstance();
        final JspResourceIncludeUtil rendererIncludes = JspResourceIncludeUtil.getThreadInstance();

        rendererIncludes.setEnabled(true);
        try
        {
          content = render();
        }
        finally
        {
          // The page's own include collector is put back even when rendering throws.
          JspResourceIncludeUtil.restoreThreadInstance(includes);
        }

        rendererIncludes.setEnabled(false);
        // A hash of 0 would be read as "no includes", and that set would then never be merged on a
        // cache hit.
        includeHash = rendererIncludes.hash().asLong();

        // Entries with the same hash are taken to be the same include set, so the first one stored
        // is kept.
        _includeCache.putIfAbsent(includeHash, rendererIncludes, true);
      }
      else
      {
        // With includes disabled nothing is collected and the entry stores NO_INCLUDE.
        content = render();
      }

      // clear the flag once rendering is done
      if (request.isPresent())
      {
        // Not removed if render() throws, so the attribute can outlast a failed render.
        request.get().removeAttribute("cachingRendererEnabled");
      }

      // the entry stores the content compressed
      entry = new OutputCacheEntry(content, includeHash);
      _outputCache.put(cacheKey, entry);
    }

    // check if there were includes that were cached as well and pass along
    if (NO_INCLUDE != entry.getIncludeHash())
    {
      final Optional<JspResourceIncludeUtil> rendererIncludes = _includeCache.get(entry.getIncludeHash());
      // evictAll or cache expiry can remove the include entry before its output entry; the output
      // entry is then dropped so that the next render collects the includes again.
      if (rendererIncludes.isPresent())
      {
        includes.merge(rendererIncludes.get());
      }
      else
      {
        _outputCache.remove(cacheKey);
      }
    }

    return content;
  }

  /**
   * @see CachingRenderer#cachedRender(Writer)
   */
  @Override
  public final void cachedRender(Writer w) throws IOException
  {
    cachedRender(w, DEFAULT_KEY);
  }

  /**
   * @see CachingRenderer#cachedRender(Writer, String)
   */
  @Override
  public final void cachedRender(Writer w, String cacheKey) throws IOException
  {
    Preconditions.checkNotNull(w);
    Preconditions.checkNotNull(cacheKey);

    // The key is resolved before anything is written, so a failed render writes nothing.
    w.write(cachedRender(cacheKey));
  }

  //
  // Cached Evicting
  //

  /**
   * @see CachingRenderer#evict()
   */
  @Override
  public void evict()
  {
    evict(DEFAULT_KEY);
  }

  /**
   * @see CachingRenderer#evict(String)
   */
  @Override
  public final void evict(String cacheKey)
  {
    _outputCache.remove(cacheKey);
  }

  /**
   * @see CachingRenderer#evictStartsWith(String)
   */
  @Override
  public final void evictStartsWith(String prefix)
  {
    Preconditions.checkNotNull(prefix);

    // Scans every key in the output cache, so the cost grows with the cache size.
    for (String key : _outputCache.getKeys())
    {
      if (key.startsWith(prefix))
      {
        _outputCache.remove(key);
      }
    }
  }

  /**
   * @see CachingRenderer#evictBySession()
   */
  @Override
  public final void evictBySession()
  {
    Optional<BbSession> session = getSession();

    if(session.isPresent())
    {
      // The MD5 prefix matches both the plain session key and the "md5::userId" form.
      evictStartsWith(session.get().getBbSessionIdMd5());
    }
    else
    {
      evict();
    }
  }

  private Optional<BbSession> getSession()
  {
    Context context = _contextManager.getContext();
    return Optional.fromNullable(context.getSession());
  }

  /**
   * @see CachingRenderer#evictAll()
   */
  @Override
  public final void evictAll()
  {
    // Only this method clears include entries; evict and evictStartsWith leave them in the cache.
    _includeCache.removeAll();
    _outputCache.removeAll();
  }

  //
  // Output Caching
  //

  private class OutputCache extends AbstractNativeEhCache<String, OutputCacheEntry>
  {
    protected OutputCache(String cacheName, CacheEhService cacheService, Optional<CacheProperties> cacheProperties)
    {
      super(cacheName + ".output", cacheService, cacheProperties);
    }

    @Override
    protected CacheProperties getCacheProperties(String cacheName)
    {
      // Entries are not invalidated across the cluster, so each node keeps and evicts its own
      // copy.
      return new CacheProperties(cacheName).needsClusterInvalidation(false);
    }

    @Override
    protected void cacheAdded(Cache cache)
    {
      // Uses the subclass hook, which is called while the cache is being set up, so an override
      // must not depend on subclass fields being initialised.
      Optional<OutputCacheListenerConfiguration> listenerConfiguration = getOutputCacheListenerConfiguration();

      if (listenerConfiguration.isPresent())
      {
        final OutputCacheListenerConfiguration configuration = listenerConfiguration.get();

        // register the configured listener on the cache monitor once the cache is added
        CacheMonitor monitor = _cacheMonitorService.getMonitor(configuration.getCacheName());
        // The cast assumes the monitor service returns a CacheMonitorImpl; any other
        // implementation would throw ClassCastException.
        monitor.addMonitorListener(configuration.getListener());
        ((CacheMonitorImpl) monitor).getMonitorSupport().setAsync(configuration.isAsync());
      }
    }
  }

  //
  // Includes Caching
  //

  private class IncludeCache extends AbstractNativeEhCache<Long, JspResourceIncludeUtil>
  {
    /**
     * Keyed by include hash; as with the output cache, entries stay local to each node.
     */
    protected IncludeCache(String cacheName, CacheEhService cacheService, Optional<CacheProperties> cacheProperties)
    {
      super(cacheName + ".includes", cacheService, cacheProperties);
    }

    @Override
    protected CacheProperties getCacheProperties(String cacheName)
    {
      return new CacheProperties(cacheName).needsClusterInvalidation(false);
    }
  }

  //
  // Methods that can be overridden by the extending renderer
  //

  /**
   * Gets the configuration for the output cache listener, which is registered on the cache monitor
   * when the output cache is added.
   *
   * @return Can be {@link Optional#absent()} if no configuration required.
   *   Default is {@link Optional#absent()}.
   */
  protected Optional<OutputCacheListenerConfiguration> getOutputCacheListenerConfiguration()
  {
    // Absent means no listener is registered on the output cache.
    return Optional.absent();
  }

  /**
   * Specifies how to register the listener for the output cache listener.
   */
  public final static class OutputCacheListenerConfiguration
  {
    /**
     * Refers to the monitored cache, which may differ from the output cache's own name.
     */
    private final String _cacheName;
    private final CacheElementListener _listener;
    private final boolean _async;

    /**
     * constructor
     *
     * @param cacheName Name for the cache
     * @param listener Event Listener
     * @param async Determines if the listener should be run asynchronously
     */
    public OutputCacheListenerConfiguration(String cacheName, CacheElementListener listener, boolean async)
    {
      _cacheName = cacheName;
      _listener = listener;
      _async = async;
    }

    /**
     * @return The cache name
     */
    public String getCacheName()
    {
      return _cacheName;
    }

    /**
     * @return The listener
     */
    public CacheElementListener getListener()
    {
      return _listener;
    }

    /**
     * @return If the listener should be run asynchronously
     */
    public boolean isAsync()
    {
      return _async;
    }
  }

  //
  // Data Objects
  //

  /**
   * Simple value holder
   */
  static final class OutputCacheEntry
  {
    /**
     * Chunk size for compression; longer output simply takes more loops.
     */
    private static final int BUFFER_SIZE = 8192;

    private final byte[] _content;
    private final long _includeHash;

    OutputCacheEntry(String content, long includeHash)
    {
      Preconditions.checkNotNull(content);

      // Stored as DEFLATE bytes of the UTF-8 encoding, so each read inflates the content again.
      _content = deflate(content);
      _includeHash = includeHash;
    }

    public String getContent()
    {
      return inflate(_content);
    }

    public long getIncludeHash()
    {
      return _includeHash;
    }

    private static byte[] deflate(String content)
    {
      Deflater deflater = new Deflater();
      deflater.setInput(content.getBytes(Charsets.UTF_8));
      deflater.finish();

      byte[] buffer = new byte[BUFFER_SIZE];
      ByteArrayOutputStream boas = new ByteArrayOutputStream();

      while (!deflater.finished())
      {
        // With finish() already called, the loop keeps draining until all compressed bytes have
        // been emitted.
        int len = deflater.deflate(buffer);
        boas.write(buffer, 0, len);
      }

      // Frees the native zlib memory straight away instead of waiting for finalisation.
      deflater.end();
      return boas.toByteArray();
    }

    private static String inflate(byte[] content)
    {
      Inflater inflater = new Inflater();
      inflater.setInput(content, 0, content.length);

      byte[] buffer = new byte[BUFFER_SIZE];
      ByteArrayOutputStream boas = new ByteArrayOutputStream();
      try
      {
        while (!inflater.finished())
        {
          // A truncated stream would make inflate return 0 without ever finishing; only data
          // produced by deflate() is stored here.
          int count = inflater.inflate(buffer);
          boas.write(buffer, 0, count);
        }

        return boas.toString(Charsets.UTF_8.name());
      }
      catch (DataFormatException | UnsupportedEncodingException e)
      {
        // Corrupt data surfaces as an unchecked exception.
        throw Throwables.propagate(e);
      }
      finally
      {
        inflater.end();
      }
    }
  }
}
