package blackboard.platform.contentsystem.manager;

import blackboard.platform.filesystem.FileSystemException;

import java.io.File;
import java.util.List;

/**
 * This is the write operation shared by DocumentManagerEx and PrivateDocumentManager. The caller
 * picks the collision policy instead of getting a fixed rename or replace.
 */
public interface IDocumentManagerEx
{
  /**
   * Writes data into the content system with the given name
   * 
   * @param sourceFile
   *          The base directory containing the files and directories to copy
   * @param destinationDir
   *          The directory where the function will place the file in the context of the CMS
   * @param newName
   *          The new name of the file
   * @param duplicateFileHandling
   *          What to do if the new name already exists
   * @throws FileSystemException
   */
  public List<String> writeToContentSystem(File sourceFile, String destinationDir, String newName,
          IDocumentManager.DuplicateFileHandling duplicateFileHandling)
          throws FileSystemException;
}
