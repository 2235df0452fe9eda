package blackboard.platform.coursemenu;

import blackboard.data.ValidationException;
import blackboard.data.content.Link;
import blackboard.data.navigation.CourseToc;
import blackboard.db.Transaction;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.api.PublicAPI;

import java.util.ConcurrentModificationException;
import java.util.List;

/**
 * Public interface for the ToC manager.
 */
@PublicAPI
public interface CourseTocManager 
{
  /**
   * Returns the table-of-contents entries of the given course.
   */
  public List<CourseToc> getTocs( Id courseId )
    throws PersistenceException;

  public void removeToc(Id tocId)
    throws PersistenceException;
    
  /**
   * Methods marked with Transaction run in a transaction when called through the instance from
   * CourseTocManagerFactory.
   */
  @Transaction
  public CourseToc createContentArea( Id courseId, String name, boolean isHomePage )
    throws ValidationException, PersistenceException;

  @Transaction
  public CourseToc createModulePage(final Id parentId, final String tocName, final boolean hasChildren)
    throws ValidationException, PersistenceException;

  @Transaction
  public CourseToc createBlankPage(final Id parentId, final String tocName, final boolean hasChildren)
    throws ValidationException, PersistenceException;

  @Transaction
  public CourseToc createToolLink( final Id courseId, final String name,
                            final boolean isHomePage, final String renderType )
    throws ValidationException, PersistenceException;
  
  // create a toolLink toc with the defaultName
  public CourseToc createToolLink( CourseToc toc )
  throws ValidationException, PersistenceException;

  // will toggle the toc availablity
  @Transaction
  public void toggleTocAvailability( CourseToc toc )
    throws PersistenceException, ValidationException;
  
  @Transaction
  public CourseToc createCourseLink( Id courseId,
                                     String name,
                                     boolean isHomePage,
                                     String url,
                                     String description )
    throws ValidationException, PersistenceException;

  /**
   * Finds the location id of the link associated with the given toc. The link is related to the course resource  
   * bundle by the attribute location and the toc by the attribute contentId. Without location id, we can not find 
   * the link.
   * 
   * @param courseToc - toc associated with the course link.
   */
  public String getTocAssociatedCourseLinkLocation(CourseToc courseToc)
  throws ValidationException, PersistenceException;
  
  /**
   * Provide toc id as an argument 
   */
  public Link getTocAssociatedCourseLink(Id oldTocId)
  throws ValidationException, PersistenceException;

  /**
   * The old toc id is passed as a string, unlike the Id used for the new toc.
   */
  public void modifyCourseLink( String oldTocId, String tocName, Id tocId )
  throws ValidationException, PersistenceException;
  
  @Transaction
  public CourseToc createExternalLink( Id courseId, String name, boolean isHomePage, String url )
    throws ValidationException, PersistenceException;

  @Transaction
  public CourseToc createSubHeader( Id courseId, String string )
    throws ValidationException, PersistenceException;

  @Transaction
  public CourseToc createDivider( Id courseId )
    throws ValidationException, PersistenceException;

  /**
   * The course is given as a numeric key rather than an Id; the toc id is a string.
   */
  @Transaction
  public void repositionCourseToc( final String courseTocId, final int newPosition, final long iCourseId ) throws ConcurrentModificationException, Exception;
  
  /**
   * Marks the given toc as the entry point that users land on when entering the course.
   */
  @Transaction
  public void updateCourseEntryPoint(Id courseId, Id tocId)
    throws ValidationException, PersistenceException;

  @Transaction
  public void rename( String tocId, String newName )
    throws ValidationException, PersistenceException;

  /**
   * Checks if application with a given toc is available to Guest in given course
   */
  public boolean getApplicationGuestAccessibilityInCourse(CourseToc toc) 
    throws PersistenceException;

  /**
   * Checks if application with a given toc is available to Observer in given course
   */
  public boolean getApplicationObserverAccessibilityInCourse(CourseToc toc) 
    throws PersistenceException;

  /**
   * Save toc along with the link that this is associated with
   */
  @Transaction
  public void persistCourseLinkToc( CourseToc toc, Link link ) 
                                    throws PersistenceException, ValidationException;
}
