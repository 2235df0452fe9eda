package blackboard.servlet.util;

import blackboard.persist.VolatileSessionCache;
import blackboard.platform.servlet.InlineReceiptUtil;
import blackboard.platform.session.BbSessionManagerServiceFactory;
import blackboard.servlet.CollectionGenerator;
import blackboard.util.StringUtil;
import blackboard.util.UuidFactory;
import blackboard.xml.XmlUtil;

import java.util.Collection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspTagException;

/**
 * Helper class to simplify writing custom JSP tags that render some sort of
 * "list" with recordset "paging" as well as "select" capabilities.
 * 
 */
public class ListTagUtil
{
  
  /**
   * The key used to store the unique cache key in the request scope.
   * 
   */
  public static final String CACHE_KEY_ATT = "cache_key_att";
  
  /** 
   * The key used to store the collection in the request scope.
   *  
   */
  public static final String CACHE_COLLECTION_ATT = "cache_collection_att";


  /**
   * Initializes a "cached" Collection instance into request scope using the specified
   * collection key and collection generating strategy instance.
   * 
   * @param cachedCollectionKey the collection key
   * @param collectionGenerator the collection generating strategy
   * @throws JspTagException if the collection could not be initialized
   * 
   */
  public static void initFromCache(HttpServletRequest request, String cachedCollectionKey, CollectionGenerator collectionGenerator) 
    throws JspTagException
  {
    // Appends the session key so that one collection key used in different sessions names separate
    // cache entries; for example "users" with session key "abc" becomes "users-abc".
    cachedCollectionKey += "-" + BbSessionManagerServiceFactory.getInstance().getSession(request).getBbSessionKey();
    Collection<?> col = null;
    
    // check whether we are forcing a cache refresh or not.
    if (!refreshCache(request))
    {
      // When a refresh is forced, the lookup is skipped and col stays null, so the collection is
      // always regenerated below.
      col = getCollection(cachedCollectionKey);
    }
    // Null covers a cache miss, a forced refresh and a null value that was cached earlier, so a
    // generator that returns null runs again on every request.
    if (col == null)
    {
      try
      {
        col = collectionGenerator.generateCollection(request);
        putCollectionInCache(cachedCollectionKey, col);
      }
      catch (Exception exc)
      {
        // Any failure from the generator or the cache ends up here, and neither request attribute
        // is set.
        throw new JspTagException("initFromCache failed", exc);
      }
    }
    
    // The key stored here includes the session suffix, so this is the value to pass to
    // invalidateCache(String) for this entry.
    request.setAttribute(CACHE_KEY_ATT, cachedCollectionKey);
    request.setAttribute(CACHE_COLLECTION_ATT, col);
  }


    /**
     * Invalidates the cache through the given key
     *
     * @param cachedColleciontKey key to invalidate cache on
     */
    public static void invalidateCache(String cachedColleciontKey){
        VolatileSessionCache.getInstance().flushByKey(cachedColleciontKey);
    }

    /**
     * Flushes the entry named by the "collectionKey" request key. It does nothing when that key is
     * null or empty.
     */
    public static void invalidateCache(HttpServletRequest request){
        String cachedCollectionKey = getParameterCollectionKey(request);
        if(StringUtil.notEmpty(cachedCollectionKey)){
            VolatileSessionCache.getInstance().flushByKey(cachedCollectionKey);
        }
    }


  /**
   * Initializes a "cached" Collection using the specified collection generating 
   * strategy.  The generated collection is stored into request scope.  The collection
   * key is automatically assigned unless the unique cacheKey is specified
   * as a request parameter called "collectionKey".
   * 
   * @param collectionGenerator the collection-generating strategy.
   * @throws JspTagException if the collection could not be initialized into request scope.
   * 
   */
  public static String initFromCache(HttpServletRequest request, CollectionGenerator collectionGenerator)
    throws JspTagException
  {
    // With no key on the request a new UUID is used, which can never be cached yet, so that
    // request always generates the collection.
    String collectionKey = getParameterCollectionKey(request);
    if (StringUtil.isEmpty(collectionKey))
    {
      collectionKey = UuidFactory.createFormattedUuid();
    }
    
    Collection<?> col = null;
    
    // check whether we are forcing a cache refresh or not.
    if (!refreshCache(request))
    {
      col = getCollection(collectionKey);
    }
    if (col == null)
    {
      try
      {
        col = collectionGenerator.generateCollection(request);
        putCollectionInCache(collectionKey, col);
      }
      catch (Exception exc)
      {
        throw new JspTagException("initFromCache failed", exc);
      }
    }
    
    request.setAttribute(CACHE_KEY_ATT, collectionKey);
    request.setAttribute(CACHE_COLLECTION_ATT, col);
    
    // Returned so the caller can send the key back on later requests and reach the same cached
    // entry.
    return collectionKey;
  }
  
  
  /**
   * Returns the generated collectionKey for the "cached" collection.  This method is generally used 
   * when the collection generating strategy has set a dynamic collection key.  Note, however, that
   * the collection key will not be set until initialization.
   * 
   * @param request the current request
   * @return the stored collection key -- null if not set
   * 
   */
  public static String getCollectionKey(HttpServletRequest request)
  {
    return (String) request.getAttribute(CACHE_KEY_ATT);
  }
  
  
  /**
   * Returns the stored collection instance
   * 
   * @return Collection
   * 
   */
  public static Collection<?> getCollection(HttpServletRequest request)
  {
    return (Collection<?>) request.getAttribute(CACHE_COLLECTION_ATT);
  }
  
  
  /**
   * Indicates whether the cache should be cleared forcibly on this request.
   * 
   * @param request  the HttpServletRequest instance.
   * @return true if the cache should reload
   * 
   */
  private static boolean refreshCache(HttpServletRequest request)
  {
    // a post always forces a reload
    if (request.getMethod().equalsIgnoreCase("post"))
    {
      return true;
    }

    // an inline receipt on the request also forces a reload
    Object obj = InlineReceiptUtil.getReceiptFromRequest(request);
    if(obj != null)
    {
        return true;
    }

    // A request attribute takes precedence over a request parameter of the same name.
    obj = request.getAttribute("useCache");
    if (obj == null)
    {
      obj = request.getParameter("useCache");
    }

    // The attribute must be a String or the cast fails. A missing or unparsable value means false,
    // so the cache is used.
    return XmlUtil.parseBoolean((String) obj, false);
  }
  
  
  /**
   * Retrieves a collection from the session cache.
   * @param  cachedCollectionKey  the key to lookup in the cache
   * @return the stored collection associated with the specified key
   * 
   */
  private static Collection<?> getCollection(String cachedCollectionKey)
  {
    // The cached entry must be a Collection or the cast fails. A missing entry gives null.
    return (Collection<?>) VolatileSessionCache.getInstance().getObjectByKey(cachedCollectionKey);
  }


  private static String getParameterCollectionKey(HttpServletRequest request)
  {
    return VolatileSessionCache.getKey(request, "collectionKey");
  }


  private static void putCollectionInCache(String cachedCollectionKey, Collection<?> col)
  {
    // The value comes first and the key second, the reverse of this method's parameters.
    VolatileSessionCache.getInstance().putObjectInCache(col, cachedCollectionKey);
  }
  
}
