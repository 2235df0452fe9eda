package blackboard.platform.depend;

import java.util.Collection;

/**
 * Orders artifacts so that each comes before the artifacts it depends on.
 */
public interface DependencySorter<T extends Artifact>
{
  /**
   * @throws CycleDetectedException when artifacts depend on one another in a cycle
   */
  DependencyList<T> sort( Collection<T> unsorted ) throws DependencyException;
}
