/*
 * Adapts one gradable item to the rubric entity display loader contract. The constructor loads the
 * item through the gradebook manager without a security check; if loading throws, the error is
 * logged together with the id. pushPointsToEntity writes new points possible to that item and
 * persists it. Evaluations may be viewed only when the item is not graded anonymously.
 */
package blackboard.platform.gradebook2;

import blackboard.data.rubric.BaseAssociatedEntityDisplayLoader;
import blackboard.persist.Id;
import blackboard.platform.gradebook2.impl.GradableItemDAO;
import blackboard.platform.log.LogServiceFactory;

public class GbAssociatedEntityDisplayLoader extends BaseAssociatedEntityDisplayLoader
{
  private GradableItem _gradableItem;

  public GbAssociatedEntityDisplayLoader(Id id)
  {
    try
    {
      _gradableItem = GradebookManagerFactory.getInstanceWithoutSecurityCheck().getGradebookItem(id);
    }
    catch (Exception e)
    {
      LogServiceFactory.getInstance().logError("Failed to init gradableItem.  Id was " + id, e);
    }
  }

  @Override
  public void pushPointsToEntity(String newPoints) throws Exception
  {
    // The points arrive as text. A value that cannot be parsed as a number throws
    // NumberFormatException before anything is persisted.
    _gradableItem.setPoints(new Double(newPoints));

    GradableItemDAO.get().persist(_gradableItem);
  }

  @Override
  public boolean allowsViewingEvaluations()
  {
    // Returns false exactly when anonymous grading is on, for example true becomes false.
    return !_gradableItem.isAnonymousGrading();
  }

}
