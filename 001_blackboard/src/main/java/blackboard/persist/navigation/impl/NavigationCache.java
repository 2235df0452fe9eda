package blackboard.persist.navigation.impl;

import blackboard.data.navigation.CourseNavigationApplication;
import blackboard.data.navigation.CourseNavigationItem;
import blackboard.data.navigation.TabGroupInstRoles;
import blackboard.persist.CacheEh;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.cache.SimpleCache;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class NavigationCache extends SimpleCache
{
  /**
   * A cache name
   */
  public static final String NAV_APP_CACHE_NAME = "navAppCache";
  /**
   * A cache name
   */
  public static final String NAV_ITEM_CACHE_NAME = "navItemCache";
  /**
   * A cache name
   */
  public static final String INST_ROLES_CACHE_NAME = "instRolesCache";
  
  /**
   * Reverse index shared by apps and items, keyed by the prefixed id key (for example
   * "coursenavitem:id:_12_1") and holding only the external course id, so a by-id lookup can find
   * the per-course map. The two id prefixes keep app and item entries apart in this one map. It is
   * held only in this JVM and is not part of the replicated cache.
   */
  private final Map<String,String> navItemIdToCourseId = new ConcurrentHashMap<String, String>();
  
  /**
   * Used to uniquely identify a cached CourseNavigationApplication by course id
   */
  private static final String COURSE_NAV_APP_COURSE_ID_PREFIX = "coursenavapp:courseid:";
  /**
   * Used to uniquely identify a cached CourseNavigationItem by course id
   */
  private static final String COURSE_NAV_ITEM_COURSE_ID_PREFIX = "coursenavitem:courseid:";
  
  /**
   * Used to uniquely identify a cached CourseNavigationApplication by Id
   */
  private static final String COURSE_NAV_APP_ID_KEY_PREFIX = "coursenavapp:id:";
  /**
   * Used to uniquely identify a cached CourseNavigationApplication by course id and application
   */
  private static final String COURSE_NAV_APP_COURSE_ID_AND_APP_KEY_PREFIX = "coursenavapp:idandapp:";
  /**
   * Used to uniquely identify a cached CourseNavigationItem by Id
   */
  private static final String COURSE_NAV_ITEM_ID_KEY_PREFIX = "coursenavitem:id:";
  /**
   * Used to uniquely identify a cached CourseNavigationItem by course id and internal handle
   */
  private static final String COURSE_NAV_ITEM_COURSE_ID_AND_INT_HANDLE_KEY_PREFIX = "coursenavitem:idandinthandle:";

  /**
   * Used to uniquely identify a cached list of TabGroupInstRoles
   */
  private static final String INST_ROLES_TAB_GROUP_ID_KEY_PREFIX = "instroles:tabgroupid:";

  /**
   * Enum holder makes the single NavigationCache lazily created and thread-safe on first use of
   * getInstance.
   */
  enum Singleton { INSTANCE;
    private final NavigationCache navigationCache = new NavigationCache();
    Singleton getInstance() { return INSTANCE; }
    private NavigationCache getNavigationCache() { return navigationCache; } }

  private NavigationCache()
  {
    super(NAV_APP_CACHE_NAME, NAV_ITEM_CACHE_NAME, INST_ROLES_CACHE_NAME);
  }

  /**
   * Obtains the singleton NavigationCache
   * @return utility class for navigation cache data
   */
  public static NavigationCache getInstance()
  {
    return Singleton.INSTANCE.getNavigationCache();
  }
  /**
   * 
   * @param id single course navigation item ID string 
   * @return CourseNavigationApplication object identified by id 
   * @throws Exception
   */
  public CourseNavigationApplication getCourseNavAppById(String id) throws Exception
  {    
    String cacheNavAppIdKey = COURSE_NAV_APP_ID_KEY_PREFIX + id;
    
    // The index maps the full prefixed id key to the bare external course id; an id never put here
    // yields null and the map key becomes "coursenavapp:courseid:null", which normally finds
    // nothing.
    String courseKey = navItemIdToCourseId.get(cacheNavAppIdKey);

    String cacheNavAppCourseIdKey = COURSE_NAV_APP_COURSE_ID_PREFIX + courseKey;

    // the following expects a cache name and a string key and gets a ConcurrentHashMap
    Map<String, CourseNavigationApplication> map = (Map<String, CourseNavigationApplication>)getCache().get(NAV_APP_CACHE_NAME, cacheNavAppCourseIdKey);
    if (map != null){
      return map.get(cacheNavAppIdKey);
    } else {
      return null;
    }
  }
  
  /**
   * 
   * @param courseId course ID string
   * @param app application name
   * @return CourseNavigationApplication object identified by combination of course ID and app
   * @throws Exception
   */
  public CourseNavigationApplication getCourseNavAppByCourseIdAndApp(String courseId, String app) throws Exception
  {    
    String cacheNavAppMapKey = COURSE_NAV_APP_COURSE_ID_PREFIX + courseId;
    String cacheNavAppCourseIdAppKey = COURSE_NAV_APP_COURSE_ID_AND_APP_KEY_PREFIX + app;
    
    Map<String, CourseNavigationApplication> map = (Map<String, CourseNavigationApplication>) getCache().get(NAV_APP_CACHE_NAME, cacheNavAppMapKey);
    if (map != null)
    {
      return map.get(cacheNavAppCourseIdAppKey);
    }
    else 
    {
      return null;
    }
  }

  /**
   * 
   * @param id single course navigation item ID string
   * @return CourseNavigationItem object identified by id
   * @throws Exception
   */
  public CourseNavigationItem getCourseNavItemById(String id) throws Exception
  {    
    String cacheNavItemIdKey = COURSE_NAV_ITEM_ID_KEY_PREFIX + id;
    
    // Same rule as for apps: an unindexed id gives a null course key, so the lookup runs against
    // "coursenavitem:courseid:null" and normally returns null.
    String courseKey = navItemIdToCourseId.get(cacheNavItemIdKey);
    String cacheNavItemCourseIdKey = COURSE_NAV_ITEM_COURSE_ID_PREFIX + courseKey;

    // the following expects a cache name and a string key and gets a ConcurrentHashMap
    Map<String, CourseNavigationItem> map = (Map<String, CourseNavigationItem>)getCache().get(NAV_ITEM_CACHE_NAME, cacheNavItemCourseIdKey);
    if (map != null){
      return map.get(cacheNavItemIdKey);
    } else {
      return null;
    }
  }
  
  /**
   * 
   * @param courseId course ID string
   * @param internalHandle handle for internal Blackboard Learn links
   * @return CourseNavigationItem identified by combination of course ID and internal handle
   * @throws Exception
   */
  public CourseNavigationItem getCourseNavItemByCourseIdAndInternalHandle(String courseId, String internalHandle) throws Exception
  {    
    String cacheNavItemMapKey = COURSE_NAV_ITEM_COURSE_ID_PREFIX + courseId;
      String cacheNavItemCourseIdAInternalHandleKey = COURSE_NAV_ITEM_COURSE_ID_AND_INT_HANDLE_KEY_PREFIX + internalHandle;
      Map<String, CourseNavigationItem> map = (Map<String, CourseNavigationItem>)getCache().get(NAV_ITEM_CACHE_NAME, cacheNavItemMapKey);
      if (map != null){
        return map.get(cacheNavItemCourseIdAInternalHandleKey);
      } else {
        return null;
      }
  }

  /**
   * @param coursenavapp object to put into the navAppCache.
   * @param doNotNotifyCacheReplicators set to TRUE to not notify other servers in a cluster about this change to the cache. 
   * @throws Exception
   */
  public void putCourseNavAppInCache(CourseNavigationApplication coursenavapp, boolean doNotNotifyCacheReplicators) throws Exception
  {        
    CacheEh cache = getCache();
    
    String courseNavAppIdMapKey = COURSE_NAV_APP_COURSE_ID_PREFIX + coursenavapp.getCourseId().toExternalString();
    String cacheNavAppIdKey = COURSE_NAV_APP_ID_KEY_PREFIX + coursenavapp.getId().toExternalString();
    String cacheNavAppCourseIdAppKey = COURSE_NAV_APP_COURSE_ID_AND_APP_KEY_PREFIX + coursenavapp.getApplication();

    // get the ConcurrentHashMap for this key (course id) 
    Map<String, CourseNavigationApplication> map = (Map<String, CourseNavigationApplication>) cache.get(NAV_APP_CACHE_NAME, courseNavAppIdMapKey);
    if (null == map)
    {
      map = new ConcurrentHashMap<String, CourseNavigationApplication>();
    }

    // add the object with both key values (navigation item ID and course ID + application)
    map.put(cacheNavAppIdKey, coursenavapp);
    map.put(cacheNavAppCourseIdAppKey, coursenavapp);
    
    // the Map is the Object we're caching
    cache.put(NAV_APP_CACHE_NAME, courseNavAppIdMapKey, map, doNotNotifyCacheReplicators);
    
    // keep track of the course id and ONLY the course id, so we can get the map after this 
    navItemIdToCourseId.put(cacheNavAppIdKey, coursenavapp.getCourseId().toExternalString());
  }
  
  /**
   * @param coursenavitem object to put into the navItemCache.
   * @param doNotNotifyCacheReplicators set to TRUE to not notify other servers in a cluster about this change to the cache.   
   * @throws Exception
   */
  public void putCourseNavItemInCache(CourseNavigationItem coursenavitem, boolean doNotNotifyCacheReplicators) throws Exception
  {      
    CacheEh cache = getCache();
    
    String courseNavItemIdMapKey = COURSE_NAV_ITEM_COURSE_ID_PREFIX + coursenavitem.getCourseId().toExternalString();
    String cacheNavItemIdKey = COURSE_NAV_ITEM_ID_KEY_PREFIX + coursenavitem.getId().toExternalString();
    String cacheNavItemCourseIdHandleKey = COURSE_NAV_ITEM_COURSE_ID_AND_INT_HANDLE_KEY_PREFIX + coursenavitem.getInternalHandle();
    
    // get the ConcurrentHashMap for this key (course id)
    Map<String, CourseNavigationItem> map = (Map<String, CourseNavigationItem>) cache.get(NAV_ITEM_CACHE_NAME, courseNavItemIdMapKey);
    
    if (null == map)
    {
      map = new ConcurrentHashMap<String, CourseNavigationItem>();
    }

    // add the object with both key values (navigation item ID and course ID + internal hadnle)
    map.put(cacheNavItemIdKey, coursenavitem);
    map.put(cacheNavItemCourseIdHandleKey, coursenavitem);
    
    // the Map is the Object we're caching
    cache.put(NAV_ITEM_CACHE_NAME, courseNavItemIdMapKey, map, doNotNotifyCacheReplicators);
    
    // keep track of the course id and ONLY the course id, so we can get the map after this 
    navItemIdToCourseId.put(cacheNavItemIdKey, coursenavitem.getCourseId().toExternalString());
  }

  /**
   * @param id Course Navigation Application id
   * @throws Exception
   */
  public void flushCourseNavAppById(String id) throws Exception
  {
    CacheEh cache = getCache();
    
    // Goes through the singleton rather than this, so a NavigationCache other than the singleton
    // still reads the shared id index; a null result (unknown id or no map for the course) skips
    // all removal.
    CourseNavigationApplication cna = NavigationCache.Singleton.INSTANCE.getNavigationCache().getCourseNavAppById(id);    
    if (cna != null){
      String courseNavAppIdMapKey = COURSE_NAV_APP_COURSE_ID_PREFIX + cna.getCourseId().toExternalString();
      String cacheNavAppIdKey = COURSE_NAV_APP_ID_KEY_PREFIX + cna.getId().toExternalString();
      String cacheNavAppCourseIdAppKey = COURSE_NAV_APP_COURSE_ID_AND_APP_KEY_PREFIX + cna.getApplication();
      
      // get the ConcurrentHashMap for this key 
      Map<String, CourseNavigationApplication> map = (Map<String, CourseNavigationApplication>)cache.get(NAV_APP_CACHE_NAME, courseNavAppIdMapKey);
      if (map != null){
        // Both keys must be removed; leaving the application key would still return the flushed
        // app through getCourseNavAppByCourseIdAndApp.
        map.remove(cacheNavAppIdKey);
        map.remove(cacheNavAppCourseIdAppKey);
        
        // the Map is the Object we're caching
        cache.put(NAV_APP_CACHE_NAME, courseNavAppIdMapKey, map);
      }
      // Drop the index entry even when the per-course map was absent, otherwise later by-id
      // lookups would keep resolving to a course map that no longer holds this app.
      navItemIdToCourseId.remove(cacheNavAppIdKey);
    }
    
  }
  
  /**
   * @param courseid string representation used as key to Course Navigation Application list
   * @throws Exception
   */
  public void flushCourseNavAppsByCourseId(Id courseid) throws Exception
  {
    CacheEh cache = getCache();
    String courseNavAppIdMapKey = COURSE_NAV_APP_COURSE_ID_PREFIX + courseid.toExternalString();

    // get the ConcurrentHashMap for this key 
    Map<String, CourseNavigationApplication> map = (Map<String, CourseNavigationApplication>)cache.get(NAV_APP_CACHE_NAME, courseNavAppIdMapKey);
    if (map != null){
      Set<String> keyset = map.keySet();
      CourseNavigationApplication cna = null;
      String idkey = "";
      // The map holds every app twice, so each id key is rebuilt from the app itself; removing the
      // same index key twice is harmless.
      for (String key:keyset)
      {
        cna = map.get(key);
        idkey = COURSE_NAV_APP_ID_KEY_PREFIX + cna.getId().toExternalString();
        
        // need to remove the info stored for the course nav app id from the existing map 
        navItemIdToCourseId.remove(idkey);
      }
    }

    // flush the list of stored nav apps for this course
    cache.flush(NAV_APP_CACHE_NAME , courseNavAppIdMapKey);
  }
  
  /**
   * Flushes all cached course navigation applications
   */
  public void flushAllCourseNavApps()
  {
    getCache().flushAll(NAV_APP_CACHE_NAME);
    
    // Iterates over a copied list of keys, so removals below do not run against the live key view.
    List<String> keyList = this.getKeyList(navItemIdToCourseId.keySet());
    for (String key:keyList)
    {
      // Only app entries are cleared; item entries share this index and must survive an app-wide
      // flush.
      if (key.indexOf("coursenavapp:id:") > -1)
      {
        navItemIdToCourseId.remove(key);
      }
    }
  }

  /**
   * @param id Course Navigation Item id
   * @throws Exception
   */
  public void flushCourseNavItemById(String id) throws Exception
  {
    CacheEh cache = getCache();
    
    // Singleton lookup as in flushCourseNavAppById; no cached item means nothing is removed.
    CourseNavigationItem cni = NavigationCache.Singleton.INSTANCE.getNavigationCache().getCourseNavItemById(id);    
    if (cni != null){
      String courseNavItemIdMapKey = COURSE_NAV_ITEM_COURSE_ID_PREFIX + cni.getCourseId().toExternalString();
      String cacheNavItemIdKey = COURSE_NAV_ITEM_ID_KEY_PREFIX + cni.getId().toExternalString();
      String cacheNavItemCourseIdHandleKey = COURSE_NAV_ITEM_COURSE_ID_AND_INT_HANDLE_KEY_PREFIX + cni.getInternalHandle();
      
      // get the ConcurrentHashMap for this key (course id)
      Map<String, CourseNavigationItem> map = (Map<String, CourseNavigationItem>)cache.get(NAV_ITEM_CACHE_NAME, courseNavItemIdMapKey);
      if (map != null){
        // Removing only the id key would leave the item reachable by course id and internal
        // handle.
        map.remove(cacheNavItemIdKey);
        map.remove(cacheNavItemCourseIdHandleKey);
        
        // the Map is the Object we're caching
        cache.put(NAV_ITEM_CACHE_NAME, courseNavItemIdMapKey, map);
      }
      navItemIdToCourseId.remove(cacheNavItemIdKey);
    }
    
  }
  
  /**
   * 
   * @param courseid string representation used as key to Course Navigation Item list
   * @throws Exception
   */
  public void flushCourseNavItemsByCourseId(Id courseid) throws Exception
  {
    CacheEh cache = getCache();
    String courseNavItemIdMapKey = COURSE_NAV_ITEM_COURSE_ID_PREFIX + courseid.toExternalString();

    // get the ConcurrentHashMap for this key 
    Map<String, CourseNavigationItem> map = (Map<String, CourseNavigationItem>)cache.get(NAV_ITEM_CACHE_NAME, courseNavItemIdMapKey);
    if (map != null){
      Set<String> keyset = map.keySet();
      CourseNavigationItem cni = null;
      String idkey = "";
      // Every item appears under two keys, so index removals repeat; removing a missing key does
      // nothing.
      for (String key:keyset)
      {
        cni = map.get(key);
        idkey = COURSE_NAV_ITEM_ID_KEY_PREFIX + cni.getId().toExternalString();
        
        // need to remove the info stored for the course nav item id from the existing map
        navItemIdToCourseId.remove(idkey);
      }
    }
    // now that this item is removed from index maintained in navItemIdToCourseId we can remove it from the cache
    cache.flush(NAV_ITEM_CACHE_NAME, courseNavItemIdMapKey);
  }
  
  /**
   * Flushes all cached course navigation items
   */
  public void flushAllCourseNavItems()
  {
    getCache().flushAll(NAV_ITEM_CACHE_NAME);
    
    List<String> keyList = this.getKeyList(navItemIdToCourseId.keySet());
    for (String key:keyList)
    {
      // Leaves app entries in the shared index untouched.
      if (key.indexOf("coursenavitem:id:") > -1)
      {
        navItemIdToCourseId.remove(key);
      }
    }
  }

  /**
   * This is just used to convert a Set to a List.
   * Good for iterating through the underlying course id values.
   * @param keySet set from which to make a list
   * @return List<String> version of the submitted set
   */
  public List<String> getKeyList(Set<String> keySet)
  {
    // Presized copy; iterating a ConcurrentHashMap key view is weakly consistent, so keys added
    // during the copy may or may not appear.
    List<String> keyList = new ArrayList<String>(keySet.size());

    for (String key:keySet)
    {
      keyList.add(key);
    }
    
    return keyList;
  }

  /**
   * @return total number of entries stored in the id to course id index
   */
  public int getMapTotalCount()
  {
    // Counts app and item id entries together, since both share the index.
    return navItemIdToCourseId.size();
  }
  
  /**
   * For use in code when we don't want to require the privileges required by other methods to get list
   * @return number of items stored Course Navigation Items
   */
  public int getMapNavItemCount()
  {
    int counter = 0;
    Set<String> keyset = navItemIdToCourseId.keySet();
    for (String key:keyset)
    {
      // Counts only entries in the index, not what is still present in the underlying cache.
      if (key.indexOf("coursenavitem:id:") > -1)
      {
        counter++;
      }
    }    
    return counter;
  }
  
  /**
   * For use in code when we don't want to require the privileges required by other methods to get list
   * @return number of items stored Course Navigation Apps
   */
  public int getMapNavAppCount()
  {
    int counter = 0;
    Set<String> keyset = navItemIdToCourseId.keySet();
    for (String key:keyset)
    {
      if (key.indexOf("coursenavapp:id:") > -1)
      {
        counter++;
      }
    }
    
    return counter;
  }
  
  /**
   * @param tabGroupId the id for the tab group entry
   * @return list of all tab group inst roles for a tab group
   */
  public List<TabGroupInstRoles> getInstRolesByTabGroupId(Id tabGroupId)
  {
    String key = INST_ROLES_TAB_GROUP_ID_KEY_PREFIX + tabGroupId.toExternalString();
    @SuppressWarnings("unchecked")
    List<TabGroupInstRoles> result = (List<TabGroupInstRoles>) getCache().get(INST_ROLES_CACHE_NAME, key);
    return result;
  }

  /**
   * @param tabGroupId the id for the tab group entry
   * @param tabGroupInstRoles list of tab group roles
   * @throws PersistenceException
   */
  public void putInstRolesInCache(Id tabGroupId, List<TabGroupInstRoles> tabGroupInstRoles) throws PersistenceException
  {
    CacheEh cache = getCache();
    String cacheIdKey = INST_ROLES_TAB_GROUP_ID_KEY_PREFIX + tabGroupId.toExternalString();
    try
    {
      // The list is cached as given, so later changes a caller makes to the same list object may
      // show in what is read back.
      cache.put(INST_ROLES_CACHE_NAME, cacheIdKey, tabGroupInstRoles);
    }
    catch (Exception e)
    {
      // Any cache failure is rethrown as PersistenceException with the original as cause.
      throw new PersistenceException("Error putting TabGroupInstRoles to Cache.", e);
    }
  }

  /**
   * Flush current list of institutional roles for a given tab group 
   * @param tabGroupId the id for the tab group entry to flush from cache 
   */
  public void flushInstRolesByTabGroupId(Id tabGroupId)
  {
    String cacheIdKey = INST_ROLES_TAB_GROUP_ID_KEY_PREFIX + tabGroupId.toExternalString();
    getCache().flush(INST_ROLES_CACHE_NAME, cacheIdKey);
  }
  
  /**
   * Flushes all cached institutional roles
   */
  public void flushAllInstRoles()
  {
    getCache().flushAll(INST_ROLES_CACHE_NAME);
  }
  
}
