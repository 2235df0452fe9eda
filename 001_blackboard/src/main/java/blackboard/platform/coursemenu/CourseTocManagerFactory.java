/*
 * Keeps a single CourseTocManager, which TransactionInterfaceFactory builds around a
 * CourseTocManagerImpl when the class is initialized. Each getInstance call returns that same
 * object.
 */
package blackboard.platform.coursemenu;

import blackboard.db.TransactionInterfaceFactory;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.coursemenu.impl.CourseTocManagerImpl;

/**
 * A factory to get a CourseTocManager
 */
@PublicAPI
public class CourseTocManagerFactory 
{
  private static final CourseTocManager _manager = 
    TransactionInterfaceFactory.getInstance( CourseTocManager.class, new CourseTocManagerImpl() );

  public static CourseTocManager getInstance() 
  { 
    return _manager;
  }   
}
