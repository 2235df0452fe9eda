package blackboard.platform.contentsystem.service;

/**
 * This class determines a strategy for saving files embedded in an html text string. If the content
 * being evaluated has an overriding school, cartridge or topic-level context, then the service need to save
 * the files at that specified level otherwise files may be accessed and saved at the course level.
 */
public interface SaveEmbeddedFilesStrategy
{
  /**
   * This says if files should not be saved to a course level, e.g., INAF context or Architecture issues,
   * and the files should be used as-is or tied to the owner
   * @return true if the files cannot be saved to the Content System
   */
  public boolean cannotSaveToCs();
  
  /**
   * Get the folder where the embedded file(s) should be placed
   * @return the target Content System folder
   */
  public String getTargetContentSystemFolder();
}
