package blackboard.admin.cxutil;

/**
 * Gives the CSFileCopyHandler that copies content system files during course copies: the content
 * system's own, loaded by reflection (as ContentSystemServiceWrapper loads the content system) so
 * this package builds and runs without it.
 */
public class CSFileCopyHandlerFactory
{
  private static final String CLASS_NAME = "blackboard.cms.cxutil.CSFileCopyHandlerImpl";

  public static CSFileCopyHandler getInstance()
  {
    try
    {
      // Creates a new handler on every call. A missing class or constructor becomes an
      // IllegalStateException naming the class, with the cause kept.
      return (CSFileCopyHandler) Class.forName(CLASS_NAME).getDeclaredConstructor().newInstance();
    }
    catch (ReflectiveOperationException e)
    {
      throw new IllegalStateException("The content system's file copy handler is not available: " + CLASS_NAME, e);
    }
  }
}
