package blackboard.platform.alignments;

import blackboard.persist.Id;
import blackboard.platform.extension.service.ExtensionRegistryFactory;

/**
 * Gives the registered {@link AlignableContentLifecycleManager}. Without a module owning alignments
 * there are none to maintain, and the manager returned does nothing.
 */
public class AlignableContentLifecycleManagerFactory
{
  /**
   * One shared no-op, used when no extension is registered.
   */
  private static final AlignableContentLifecycleManager NONE = new AlignableContentLifecycleManager()
  {
    @Override
    public void cleanAlignmentsToExtRef( Id courseId )
    {
    }
  };

  private AlignableContentLifecycleManagerFactory()
  {
  }

  public static AlignableContentLifecycleManager getInstance()
  {
    // Looked up on every call, not cached, so an extension registered later is used from then on.
    AlignableContentLifecycleManager mgr =
        ExtensionRegistryFactory.getInstance().getExtension( AlignableContentLifecycleManager.EXTENSION_POINT );
    return null == mgr ? NONE : mgr;
  }
}
