package blackboard.persist.course.impl;

import blackboard.data.course.Course;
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

  /** @return the cached course with the external id, or null. */
  public Course getCourseById(String externalId)
  {
    // The key must be in the same external string form that putCourse uses.
    return (Course) getCache().get(CACHE_NAME, externalId);
  }

  /** Stores the course under its external id. */
  public void putCourse(Course course)
  {
    // The key is the external string of the course's Id.
    getCache().put(CACHE_NAME, course.getId().toExternalString(), course);
  }

  /** Removes the course with the external id. */
  public void flushCourseById(String externalId)
  {
    getCache().flush(CACHE_NAME, externalId);
  }

  private CacheEh getCache()
  {
    CacheEh cache = CacheEhService.Factory.getInstance().getCache();
    // The cache region is created the first time it is used.
    if (!cache.exists(CACHE_NAME))
    {
      cache.addCache(CACHE_NAME);
    }
    return cache;
  }
}
