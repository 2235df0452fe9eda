/*
 * Keeps one DesignTemplateCourseTocManager, built by TransactionInterfaceFactory around a
 * DesignTemplateCourseTocManagerImpl during class initialization. The synchronized getInstance
 * returns that same object each time.
 */
package blackboard.platform.coursemenu;

import blackboard.db.TransactionInterfaceFactory;
import blackboard.platform.coursemenu.impl.DesignTemplateCourseTocManagerImpl;

public class DesignTemplateCourseTocManagerFactory
{
  private static final DesignTemplateCourseTocManager _manager = 
      TransactionInterfaceFactory.getInstance(DesignTemplateCourseTocManager.class, new DesignTemplateCourseTocManagerImpl());

  public static synchronized DesignTemplateCourseTocManager getInstance() 
  { 
    return _manager;
  } 
}
