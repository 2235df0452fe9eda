package blackboard.platform.contentsystem.service;

/**
 * Use this factory to retrieve the extended {@link ContentSystemServiceEx}; the registered service is
 * always also a ContentSystemServiceEx.
 */
public class ContentSystemServiceExFactory
{
  /**
   * Retrieve the registered {@link ContentSystemServiceEx}
   *
   * @return the instance of {@link ContentSystemServiceEx}
   */
  public static final ContentSystemServiceEx getInstance()
  {
    // If the registered service is not a ContentSystemServiceEx, this cast throws
    // ClassCastException.
    return (ContentSystemServiceEx) ContentSystemServiceFactory.getInstance();
  }
}
