package blackboard.platform.term.impl;

import blackboard.persist.AbstractObjectCache;
import blackboard.persist.Id;
import blackboard.platform.term.CourseTerm;

import java.util.List;

/**
 * Cache of course terms, found by id or by course id.
 */
public class CourseTermCache extends AbstractObjectCache<CourseTerm>
{
  private static final CourseTermCache INSTANCE = new CourseTermCache();
  private static final String CACHE_NAME = "courseTermCache";
  private static final String COURSE_KEY_PREFIX = "course:";

  public static final CourseTermCache getInstance()
  {
    return INSTANCE;
  }

  @Override
  protected String getCacheName()
  {
    return CACHE_NAME;
  }

  /**
   * The cached term of the course; null when not cached.
   */
  public CourseTerm getByCourseId(Id courseId)
  {
    // The prefix keeps course-id keys apart from a term's own keys in the same cache. A null
    // courseId throws here.
    return getByKey(courseId.toExternalString(), COURSE_KEY_PREFIX);
  }

  @Override
  protected List<String> getKeys(CourseTerm t)
  {
    List<String> keys = super.getKeys(t);
    // A term without a valid course id is cached only under its own keys and is never found by
    // getByCourseId.
    if (t != null && Id.isValid(t.getCourseId()))
    {
      keys.add(COURSE_KEY_PREFIX + t.getCourseId().toExternalString());
    }
    return keys;
  }
}
