package blackboard.platform.gradebook2;

import blackboard.db.TransactionInterfaceFactory;
import blackboard.platform.gradebook2.impl.AttemptManagerImpl;
import blackboard.platform.gradebook2.impl.GradeCenterUpdater;
import blackboard.platform.gradebook2.impl.GradebookManagerFacade;
import blackboard.platform.gradebook2.impl.GridColorSchemeManagerImpl;

/**
 * Manager factory for gradebook manager interfaces
 *
 */
public class GradebookManagerFactory
{

  /**
   * The manager instance which performs permission checks - class-load singleton
   */
  private static final GradebookManager  MANAGER;
  /**
   * The manager instance which does no permission checks - class-load singleton
   */
  private static final GradebookManager  MANAGER_NO_SEC;
  /**
   * The attempt manager instance - class-load singleton
   */
  private static final AttemptManager    ATTEMPT_MANAGER;

  /**
   * Built in the static block below, like the other managers.
   */
  private static final GridColorSchemeManager GRID_COLOR_SCHEME_MANAGER;

  /**
   * All instances are built once at class load. A failure here stops the class from loading, so
   * every factory method becomes unusable.
   */
  static
  {
    // The same facade class backs both managers; the flag selects whether permission checks are
    // performed. This one performs them.
    MANAGER = TransactionInterfaceFactory.getInstance(GradebookManager.class,
        new GradebookManagerFacade(true));

    // This instance skips permission checks. Hand it out only through the WithoutSecurityCheck
    // getters.
    MANAGER_NO_SEC = TransactionInterfaceFactory.getInstance(GradebookManager.class,
        new GradebookManagerFacade(false));

    ATTEMPT_MANAGER = TransactionInterfaceFactory.getInstance(AttemptManager.class,
        new AttemptManagerImpl());

    GRID_COLOR_SCHEME_MANAGER = TransactionInterfaceFactory
        .getInstance(GridColorSchemeManager.class, new GridColorSchemeManagerImpl());
  }

  /**
   * Return the GradebookManager instance
   *
   * @return			the gradebook manager instance
   */
  public static GradebookManager getInstance()
  {
    // Every getter first calls checkAndStartUpdate, then returns its singleton. Keep that call
    // ahead of the return in any new getter.
    GradeCenterUpdater.get().checkAndStartUpdate();
    return MANAGER;
  }

  /**
   * Return the GradebookManager instance that does no permission checks.
   *
   * @return			the gradebook manager instance
   */
  public static GradebookManager getInstanceWithoutSecurityCheck()
  {
    GradeCenterUpdater.get().checkAndStartUpdate();
    return MANAGER_NO_SEC;
  }

  /**
   * Return the GradeManager instance
   *
   * @return			the grade manager instance
   */
  public static GradeManager getGradeManager()
  {
    GradeCenterUpdater.get().checkAndStartUpdate();
    // The full GradebookManager serves as the GradeManager. The security-checked and unchecked
    // choice follows from which instance is returned.
    return MANAGER;
  }

  /**
   * Return the GradableItemManager instance
   *
   * @return			the gradableitem manager instance
   */
  public static GradableItemManager getGradableItemManager()
  {
    GradeCenterUpdater.get().checkAndStartUpdate();
    return MANAGER;
  }

  /**
   * Return the GradeManager instance that does no permission checks.
   *
   * @return			the grade manager instance
   */
  public static GradeManager getGradeManagerWithoutSecurityCheck()
  {
    GradeCenterUpdater.get().checkAndStartUpdate();
    return MANAGER_NO_SEC;
  }

  /**
   * Return the GridColorSchemeManager instance
   *
   * @return			the GridColorSchemeManager instance
   */
  public static GridColorSchemeManager getGridColorSchemeManager()
  {
    GradeCenterUpdater.get().checkAndStartUpdate();
    return GRID_COLOR_SCHEME_MANAGER;
  }

  /**
   * Return the AttemptManager instance
   *
   * @return			the attempt manager instance
   */
  public static AttemptManager getAttemptManager()
  {
    GradeCenterUpdater.get().checkAndStartUpdate();
    // A separate instance from MANAGER, although GradebookManager also extends AttemptManager.
    return ATTEMPT_MANAGER;
  }

  /**
   * Return the GradableItemManager instance that does no permission checks.
   *
   * @return			the gradableItem manager instance that does no security checks
   */
  public static GradableItemManager getGradableItemManagerWithoutSecurityCheck()
  {
    GradeCenterUpdater.get().checkAndStartUpdate();
    return MANAGER_NO_SEC;
  }
}
