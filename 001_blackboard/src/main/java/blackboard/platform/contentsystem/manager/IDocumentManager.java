package blackboard.platform.contentsystem.manager;

import blackboard.platform.api.PublicAPI;

/**
 * This holds the duplicate-name policy shared by DocumentManager, IDocumentManagerEx and
 * PrivateDocumentManager.
 */
@PublicAPI
public interface IDocumentManager
{
  
  /**
   * Describes the management method when a file is duplicated.
   */
  public enum DuplicateFileHandling
  {
    /** The new file replaces the old file with the same name. */
    Replace, 
    /** The new file is given a new name. */
    Rename, 
    /** An error is raised. */
    ThrowError
  }
}
