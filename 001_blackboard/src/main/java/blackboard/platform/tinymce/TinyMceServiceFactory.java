package blackboard.platform.tinymce;

import blackboard.base.IFactory;
import blackboard.platform.extension.util.ExtensionIFactory;

/**
 * Returns the TinyMceService registered at the extension point "blackboard.platform.tinyMceService".
 */
public class TinyMceServiceFactory
{
  private static final IFactory<TinyMceService> FACTORY = ExtensionIFactory.getFactory(TinyMceService.class,
      "blackboard.platform.tinyMceService", true);

  public static TinyMceService getInstance()
  {
    return FACTORY.getInstance();
  }
}
