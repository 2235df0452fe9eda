package blackboard.platform.depend;

import java.util.AbstractList;
import java.util.Set;

/**
 * An UnmodifiableDependencyList is a wrapper for any DependencyList delegate that
 * prohibits any modifiation of the delegate.
 *
 * @param <E> The type of Artifact being stored in the list.
 */
public class UnmodifiableDependencyList<E extends Artifact> extends AbstractList<E> 
  implements DependencyList<E>
{
  /**
   * Reads go straight through to the delegate, so later changes to it show up in this view.
   */
  private final DependencyList<E> _delegate;
  
  /**
   * Creates an UnmodifiableDependencyList wrapper around the provided list.
   * @param delegate The DependencyList to be wrapped.
   */
  public UnmodifiableDependencyList(DependencyList<E> delegate)
  {
    _delegate = delegate;
  }

  @Override
  public Set<Issue<E>> getIssues(E artifact)
  {
    return _delegate.getIssues(artifact);
  }

  @Override
  public E get(int index)
  {
    return _delegate.get(index);
  }

  @Override
  public int size()
  {
    return _delegate.size();
  }

  @Override
  public DependencyList<E> subList(E artifact)
  {
    // The sub-list is wrapped too, so no mutable view escapes through this class.
    return new UnmodifiableDependencyList<E>(_delegate.subList(artifact));
  }

  @Override
  public DependencyList<E> subList(E artifact, boolean inbound)
  {
    return new UnmodifiableDependencyList<E>(
      _delegate.subList(artifact, inbound));
  }
}
