package blackboard.data.rubric;

/**
 * Supplies display details for the entity a rubric is associated with, and lets points be pushed
 * back to it.
 */
public interface AssociatedEntityDisplayLoader {
  /**
   * Gets the name of the associated entity
   * @return The associated entity's name
   */
  public String getName();
 
  /**
   * Gets the name of the type of entity this represents
   * @return The type of entity associated with the rubric
   */
  public String getTypeName();
  
  /**
   * Gets the URL to navigate to to edit the associated entity
   * @return the URL for the edit page.
   */
  public String getEditUrl();
  
  /**
   * Gets the formatted points possible of the associated entity
   * @return The points possible of the associated entity
   */
  public String getPointsPossible();
  
  /**
   * Provides the ability to push points up to the associated entity.
   * @throws Exception 
   */
  public void pushPointsToEntity(String newPoints) throws Exception;
  
  /**
   * Indicates whether this object allows viewing evaluations performed on the rubric to which the entity
   * referenced by this object is associated.
   * @return true if viewing is allowed, otherwise false
   */
  public boolean allowsViewingEvaluations();

}
