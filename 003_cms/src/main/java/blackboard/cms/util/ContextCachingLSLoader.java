package blackboard.cms.util;

import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.course.CourseDbLoader;
import blackboard.util.ContextCachingLoader;

import com.google.common.base.Supplier;

import java.util.List;

/**
 * Loads learning system objects for the content system once per request context: a repeated load
 * in the same context returns the objects cached in it.
 */
public class ContextCachingLSLoader
{
  private static final String MY_PREFIX = "ContextCachingLSLoader.";

  private ContextCachingLSLoader()
  {
  }

  /**
   * @return the courses the user is enrolled in
   */
  @SuppressWarnings("unchecked")
  public static List<Course> loadCoursesByUserId(final Id userId) throws PersistenceException
  {
    // Supplier.get cannot throw checked exceptions, so the loader's PersistenceException is
    // tunnelled out as PersistenceRuntimeException.
    Supplier<List> coursesSupplier = new Supplier<List>()
    {
      public List get()
      {
        try
        {
          return CourseDbLoader.Default.getInstance().loadByUserId(userId);
        }
        catch (PersistenceException e)
        {
          throw new PersistenceRuntimeException(e);
        }
      }
    };
    try
    {
      // Keyed by prefix, method name and the user's external Id, so each user has a separate cache
      // entry.
      return ContextCachingLoader.getCachedObject(List.class, MY_PREFIX, "loadCoursesByUserId",
                                                  userId.toExternalString(), coursesSupplier);
    }
    catch (PersistenceRuntimeException e)
    {
      // Turns the tunnelled failure back into a checked one. The null is returned only if
      // convertToCheckedPE returns without throwing.
      e.convertToCheckedPE();
      return null;
    }
  }
}
