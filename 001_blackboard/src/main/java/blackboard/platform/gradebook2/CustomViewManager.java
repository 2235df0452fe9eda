package blackboard.platform.gradebook2;

import blackboard.db.Transaction;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.platform.security.authentication.BbSecurityException;

import java.util.List;

/**
 * Grade center custom views per course, with per-user favorites and default view; every call
 * checks grade center view permission.
 */
public interface CustomViewManager
{
  /**
   * Gets a list of custom views for the specified course
   * @param courseId The course id where to get the grade views from
   * @param userId The user who will have access to this view, e.g. instructor
   * @return A list of custom views
   * @exception BbSecurityException: If the user does not have permission to view the grade center
   */
  List<GradebookCustomView> getCustomViews(Id courseId, long userId) throws BbSecurityException;

  /**
   * Gets a gradebook custom view
   * @param customViewId The gradebook custom view id to load
   * @return The loaded gradebook custom view
   * @exception BbSecurityException: If the user does not have permission to view the grade center
   * @exception KeyNotFoundException if the item was not found (e.g. deleted)
   * @exception PersistenceRuntimeException if a general persistence exception occurs
   */
  GradebookCustomView getCustomView(Id customViewId) throws KeyNotFoundException, PersistenceRuntimeException, BbSecurityException;

  /**
   * Creates a new custom view for a course
   * @param customView The new custom view
   * @exception BbSecurityException: If the user does not have permission to view the grade center
   */
  @Transaction
  void createCustomView(GradebookCustomView customView) throws BbSecurityException;

  /**
   * Deletes a gradebook custom view
   * @param customViewId The gradebook custom view id to delete
   * @exception BbSecurityException: If the user does not have permission to view the grade center
   */
  @Transaction
  void removeCustomView(Id customViewId) throws BbSecurityException;

  /**
   * Favorites a gradebook custom view.
   * @param customViewId The gradebook custom view id to update
   * @param favorite True if favored, false if unfavored
   * @exception BbSecurityException: If the user does not have permission to view the grade center
   */
  void setFavoriteCustomView(Id customViewId, boolean favorite) throws BbSecurityException;

  /**
   * Gets the list of all users favorites
   * @param courseId The course id
   * @return A collection of course favorite custom views
   * @exception BbSecurityException: If the user does not have permission to view the grade center
   */
  List<GradebookCustomView> getFavoriteCustomViews(Id courseId) throws BbSecurityException;

  /**
   * Updates the default custom view in the preferences
   * @param courseId The course id
   * @param userId The user id who wants to update the default view
   * @param customViewId The default view id
   * @exception BbSecurityException: If the user does not have permission to view the grade center
   */
  @Transaction
  void updateDefaultView(Id courseId, Id userId, Id customViewId) throws BbSecurityException;
}
