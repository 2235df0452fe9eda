package blackboard.persist.course.impl;


import blackboard.persist.CacheEh;
import blackboard.persist.cache.CacheEhService;

/**
 * Cache of loaded courses, keyed by the external id of the course.
 */
public final class CourseCache
{
  private static final CourseCache INSTANCE = new CourseCache();
  private static final String CACHE_NAME = "courseCache";

  private CourseCache()
  {
  }

  public static CourseCache getInstance()
  {
    return INSTANCE;
  }

  /** Removes the course with the external id. */
  public void flushCourseById(String externalId)
  {
    getCache().flush(CACHE_NAME, externalId);
  }

  private CacheEh getCache()
  {
    CacheEh cache = CacheEhService.Factory.getInstance().getCache();
    if (!cache.exists(CACHE_NAME))
    {
      cache.addCache(CACHE_NAME);
    }
    return cache;
  }
}
