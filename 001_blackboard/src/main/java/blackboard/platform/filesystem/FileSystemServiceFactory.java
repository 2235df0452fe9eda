package blackboard.platform.filesystem;

import blackboard.platform.BbServiceManager;
import blackboard.platform.api.PublicAPI;

/**
 * Use this factory to retrieve the {@link FileSystemService}.
 */
@PublicAPI
public class FileSystemServiceFactory
{
  public static final FileSystemService getInstance()
  {
    // Looked up on every call rather than cached here.
    return (FileSystemService) BbServiceManager.safeLookupService(FileSystemService.class);
  }
}
