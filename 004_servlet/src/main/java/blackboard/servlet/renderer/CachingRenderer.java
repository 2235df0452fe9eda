package blackboard.servlet.renderer;

import java.io.IOException;
import java.io.Writer;

/**
 * A {@link Renderer} whose output is kept in a cache under a key (a default key, or one per
 * session) until evicted.
 */
public interface CachingRenderer extends Renderer
{
  /** Renders, or returns the output cached under the default key. */
  public String cachedRender() throws IOException;

  /** As {@link #cachedRender()}, keyed by the current session when there is one. */
  public String cachedRenderBySession() throws IOException;

  /** Renders, or returns the output cached under the given key. */
  public String cachedRender(String cacheKey) throws IOException;

  /** Writes the output cached under the default key. */
  public void cachedRender(Writer w) throws IOException;

  /** Writes the output cached under the given key. */
  public void cachedRender(Writer w, String cacheKey) throws IOException;

  /** Evicts the output cached under the default key. */
  public void evict();

  /** Evicts the output cached under the given key. */
  public void evict(String cacheKey);

  /** Evicts every output whose key starts with the given prefix. */
  public void evictStartsWith(String prefix);

  /** Evicts the output cached for the current session. */
  public void evictBySession();

  /** Evicts all cached output. */
  public void evictAll();
}
