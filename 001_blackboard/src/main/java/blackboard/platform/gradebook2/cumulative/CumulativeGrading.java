package blackboard.platform.gradebook2.cumulative;

import blackboard.persist.Id;
import blackboard.platform.gradebook2.BookData;

import java.util.Set;

/**
 * A node of a cumulative (calculated) grade formula: a single item, a category, or a sum, average,
 * weighting or minimum/maximum of other nodes.
 */
public interface CumulativeGrading
{
  /**
   * Works out the result of the node for one student.
   *
   * @param previousItemIds the calculated items already on the evaluation path, to detect cycles
   * @throws CyclicDependencyException if the node depends on an item on the path
   */
  Result evaluate( Id studentId, BookDataForCumulativeGrading bookData, Set<Id> previousItemIds )
      throws CyclicDependencyException;

  /**
   * @return the node as readable text in the user's locale
   */
  String toLocaleString( BookData bookData );
}
