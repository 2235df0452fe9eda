package blackboard.persist.user.observer;

import blackboard.persist.user.observer.impl.ObserverManagerImpl;

/**
 * Factory class to instantiate an <code>ObserverManagerImpl</code> class.
 */
public class ObserverManagerFactory
{
  /**
   * Returns an instance of an <code>ObserverManagerImpl</code>.
   * 
   * @return an instance of an <code>ObserverManagerImpl</code>.
   */
  public static ObserverManager getInstance()
  {
    // Creates a new instance on every call.
    return new ObserverManagerImpl();
  }
}
