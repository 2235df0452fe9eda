package blackboard.platform.modulepage;

import blackboard.data.ValidationException;
import blackboard.data.navigation.CourseToc;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;

/**
 * Creates and removes course module pages.
 */
public interface CourseModulePageManager
{
  /**
   * Creates the page's tab and links it to the toc.
   *
   * @param tocSaved false to save the toc first
   */
  public CourseModulePage createPage(CourseToc toc, boolean tocSaved) throws ValidationException, PersistenceException;

  /**
   * Removes the page's tab, its link and the toc.
   */
  public void deletePageByCourseTocId(Id tocId) throws PersistenceException;
}
