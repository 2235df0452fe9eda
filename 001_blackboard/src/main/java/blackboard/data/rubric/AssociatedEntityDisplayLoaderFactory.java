package blackboard.data.rubric;

import blackboard.persist.DataType;
import blackboard.persist.Id;

/**
 * The associated entity display loader factory constructs
 * AssociatedEntityDisplayLoaders for a given associated entity and data type.
 * @see blackboard.data.rubric.AssociatedEntityDisplayLoader
 * @see blackboard.data.rubric.BaseAssociatedEntityDisplayLoaderFactory
 *
 */
public interface AssociatedEntityDisplayLoaderFactory  {

 
  /**
   * Gets an AssociatedEntityDisplayLoader that encapsulates the passed in information
   * @param dataType The data type of the associated entity
   * @param associationId The id of the entity associated with the rubric
   * @return An implementor of AssociatedEntityDisplayLoader
   * @throws Exception thrown if an error occurs
   */
  public AssociatedEntityDisplayLoader getLoader(DataType dataType, Id associationId) throws Exception;
  
}
