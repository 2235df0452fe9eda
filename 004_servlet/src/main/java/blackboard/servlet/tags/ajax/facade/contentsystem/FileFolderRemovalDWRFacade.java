package blackboard.servlet.tags.ajax.facade.contentsystem;

import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.servlet.tags.ajax.facade.BaseDWRFacade;

import java.util.List;

/**
 * Facade for file and folder removal operations on the content system file system.
 * 
 */
public class FileFolderRemovalDWRFacade extends BaseDWRFacade
{
  /**
   * This function returns the number of files that will generate a "dangling" link, after deleting
   * the given paths. Counting stops as soon as more than one linked file is found.
   * 
   * @param filePaths
   */
  public int getNumberOfFilesWithLinks(List<String> filePaths)
  {
    int numFiles = 0;
    for (String filePath : filePaths)
    {
      if (ContentSystemServiceExFactory.getInstance().getDocumentManagerEx().isResourceLinked(filePath))
      {
        numFiles++;
      }
      // Counting stops at 2, so the result is 0, 1 or 2. For example, three linked paths return 2,
      // and an empty list returns 0.
      if (numFiles > 1)
      {
        return numFiles;
      }
    }
    return numFiles;
  }
}
