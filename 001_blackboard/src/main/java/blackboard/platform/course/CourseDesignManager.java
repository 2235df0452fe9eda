package blackboard.platform.course;

import blackboard.data.ValidationException;
import blackboard.data.course.Course;
import blackboard.data.coursemap.CourseTocItem;
import blackboard.db.Transaction;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.context.Context;

import java.util.List;

/**
 * Manager for the course design menu, course entry view and static course content
 * 
 * @api.instantiate no
 * @api.extend no
 */
public interface CourseDesignManager
{
  /**
   * Update Course Design menu view
   * 
   * @param course
   *          The Course object to be modified
   * @param view
   *          The Course.ContentView enum value to be set.
   */
  public void updateCourseContentView(Course course, Course.ContentView view)
    throws ValidationException, PersistenceException;

  /**
   * Load course entry points based on the given <code>Context</code>. In most of the
   * cases, the context should be course or content context.
   * 
   * @param context
   *          The <code>Context</code> object which is used to load entry points.
   * 
   * @return the entry points, or empty list if there's no entry point for the
   *         context provided.
   */
  public List<CourseTocItem> loadCourseEntryPoints(Context context)
    throws PersistenceException;

  /**
   * Load course Table of Contents. This includes all TOC except module pages.
   * 
   * @param context
   *          The <code>Context</code> used for course and user contexts.
   * @return the course TOC items.
   */
  public List<CourseTocItem> loadCourseToc(Context context) throws PersistenceException;

  /**
   * Get the CourseTocItem of Course Entry item. The entry point should be the
   * first item in given TOC list.
   * 
   * <p>
   * <b>NOTE:</b> The item returned could be null.
   * </p>
   * 
   * @param toc
   *          List of CourseTocItem objects
   * @return course entry point found in the given list, or null if there's no entry
   *         point in the list.
   */
  public CourseTocItem getCourseEntryPoint(List<CourseTocItem> toc);

  /**
   * Set entry point for the given <code>Course</code>. If the given
   * <code>Id</code> is not an entry point ID, an expection will be thrown.
   * 
   * @param course
   *          The course to set which entry point.
   * @param entryPoint
   *          The ID of the <code>CourseTocItem</code> to set as entry point.
   * @throws ValidationException
   *           if the entryPoint is not a valid entry point
   * @throws PersistenceException
   *           if course is persisted but it fails to save
   */
  @Transaction
  public void updateCourseEntryPoint(Course course, Id entryPoint)
    throws ValidationException, PersistenceException;

  /**
   * Load course page in state INITIALIZED/PUBLISHED/RELEASED
   * If the toc not found by mode, it will fall back to the entry point. 
   * 
   * @param course The course to load.
   * @return The content view of the Course. The valid value could be: 
   *        “INITIALIZED”, “PUBLISHED”, “RELEASED”.
   */
  public String loadCourseContentView(Course course);

  /**
   * Determinate whether the CourseTocItem is a potential entry point.
   * 
   * The following criteria is used to determinate whether the item is a 
   * potential entry point<br>
   * <ol>
   *   <li>the type of the item is <b>internal</b></li>
   *   <li>the ContentHandler isn't the Blackboard module page handler</li>
   *   <li>and the ContentHandler is an instance of <b>EntryPointContentHandler</b></li>
   * </ol>
   * 
   * @param toc
   * @return true if the item is a potential entry point; otherwise false.
   */
  public boolean isPotentialEntryPoint(CourseTocItem toc);
}
