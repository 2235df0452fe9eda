package blackboard.platform.ui.strategy;

import blackboard.data.course.Course;
import blackboard.platform.extension.service.ExtensionRegistryFactory;
import blackboard.platform.log.LogServiceFactory;

import java.util.Collection;

/**
 * Used for retrieving strategies for a given course (or by extension point) that matches
 * its criteria.
 * 
 *
 */
public class UiStrategyFactory
{
  /**
   * Private constructor; use {@link #getInstance()}.
   */
  private UiStrategyFactory()
  {
  }
  
  /**
   * Get an instance of the ui strategy factory.
   * 
   * @return An instance of the ui strategy factory.
   */
  public final static UiStrategyFactory getInstance()
  {
    // No singleton: each call creates a new stateless instance, so getInstance never returns a
    // shared object.
    return new UiStrategyFactory();
  }
  
  /**
   * Loads the strategy from the registry.
   * 
   * @param <T> A subclass of UiStrategy.
   * @param extPoint The extension point to load.
   * 
   * @return The strategy loaded from the extension point, or null if loading failed.
   */
  @SuppressWarnings("unchecked")
  public <T extends UiStrategy> T loadStrategy(String extPoint)
  {
    try
    {
      // The cast is unchecked, so an extension of the wrong type surfaces as a ClassCastException
      // at the caller's assignment, outside this try block.
      return (T) ExtensionRegistryFactory.getInstance().getExtension(extPoint);
    }
    catch (Exception e)
    {
      LogServiceFactory.getInstance().logError("Failed to load UiStrategy extension.", e);
      // Failures are logged and turned into null, so callers must handle null instead of catching
      // an exception.
      return null;
    } 
  }
  
  /**
   * Locates the correct strategy for a given extPoint and course.  Clients can explicitly
   * provide the extension point to use, for standard usage scenarios, clients should utilize
   * a subclass which defines the subclass of CourseUiStrategy that they expect. 
   * 
   * The implementation of this class will iterate the extension points
   * to find the appropriate strategy using the canHandle(Course) method.
   * 
   * @param extPoint The extension point in question.
   * @param course The course in question.
   * @return The loaded strategy, or null if none matches or loading failed.
   */
  @SuppressWarnings("unchecked")
  public <T extends CourseUiStrategy> T loadCourseStrategy(String extPoint, Course course)
  {
    try
    {
      // Registry order decides which strategy wins, because the first one whose canHandle returns
      // true is returned.
      Collection<T> strategies = ExtensionRegistryFactory.getInstance().getExtensions(extPoint);
      for(T strategy : strategies)
      {      
        // A ClassCastException from a mistyped extension, or any exception thrown by canHandle, is
        // caught below and also ends in null.
        if (strategy.canHandle(course))
        {
          return strategy;
        }
      }
      // No match at all also yields null, the same result as a failure, so the two cases cannot be
      // told apart here.
      return null;
    }
    catch (Exception e)
    {
      LogServiceFactory.getInstance().logError("Failed to load CourseUiStrategy extensions.", e);
      return null;
    } 
  } 
}
