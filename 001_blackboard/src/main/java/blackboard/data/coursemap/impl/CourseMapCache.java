/*
 * Holds course-map data for each course in a named shared cache, keyed by course id. Callers read,
 * store and flush entries through the single eagerly created instance.
 */
package blackboard.data.coursemap.impl;

import blackboard.persist.Id;
import blackboard.persist.cache.SimpleCache;

public class CourseMapCache extends SimpleCache
{
  public static final String CACHE_NAME = "courseMapCache";
  public static final String COURSE_MAP_DATA_PREFIX = "courseMapData:";
  private static final CourseMapCache INSTANCE = new CourseMapCache();

  private CourseMapCache()
  {
    super("courseMapCache");
  }

  public static final CourseMapCache getInstance() {
    return INSTANCE;
  }

  public CourseMapData getCourseMapData(Id courseId)
  {
    return (CourseMapData)getCache().get("courseMapCache", getCacheKey(courseId));
  }

  public void setCourseMapData(Id courseId, CourseMapData data)
  {
    getCache().put("courseMapCache", getCacheKey(courseId), data);
  }

  public void flushCourseMapData(Id courseId)
  {
    getCache().flush("courseMapCache", getCacheKey(courseId));
  }

  /**
   * Keys are the prefix plus the id's external form, so an id whose external string is "_5_1" maps
   * to "courseMapData:_5_1".
   */
  private String getCacheKey(Id courseId) {
    return new StringBuilder().append("courseMapData:").append(courseId.toExternalString()).toString();
  }
}
