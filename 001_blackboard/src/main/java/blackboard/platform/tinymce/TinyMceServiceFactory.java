package blackboard.platform.tinymce;

import blackboard.platform.tinymce.impl.TinyMceServiceImpl;

/**
 * Returns the platform's TinyMceService.
 */
public class TinyMceServiceFactory
{
  /**
   * One instance, created when the class loads and shared by every caller.
   */
  private static final TinyMceService INSTANCE = new TinyMceServiceImpl();

  public static TinyMceService getInstance()
  {
    return INSTANCE;
  }
}
