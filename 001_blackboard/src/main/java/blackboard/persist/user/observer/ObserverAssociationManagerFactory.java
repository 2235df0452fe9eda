package blackboard.persist.user.observer;

import blackboard.persist.user.observer.impl.ObserverAssociationManagerImpl;

/**
 * Factory class to instantiate an <code>ObserverAssociationManagerImpl</code> class.
 */
public class ObserverAssociationManagerFactory
{
  /**
   * Returns an Instance of an <code>ObserverAssociationManagerImpl</code>
   * @return an Instance of an <code>ObserverAssociationManagerImpl</code>.
   */
  public static ObserverAssociationManager getInstance()
  {
    // Creates a new instance on every call; nothing is cached or shared.
    return new ObserverAssociationManagerImpl();
  }
}
