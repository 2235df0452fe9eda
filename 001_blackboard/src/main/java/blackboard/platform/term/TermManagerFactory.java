package blackboard.platform.term;

import blackboard.db.TransactionInterfaceFactory;
import blackboard.platform.term.impl.TermManagerImpl;

/**
 * Factory for getting a TermManager.
 *
 */
public class TermManagerFactory
{

   /**
   * The TermManager.
   */
   protected static final TermManager _manager =
   TransactionInterfaceFactory.getInstance(TermManager.class, new TermManagerImpl());

   /**
   * Get the Term Manager.
   *
   * @return A TermManager
   */
   public static TermManager getInstance()
   {
       // One instance, built by TransactionInterfaceFactory around TermManagerImpl when the class
       // loads, is shared by all callers.
       return _manager;
   }

}
