/*
 * Decides from a Location's embedded-file flags, plus whether the user has the file manager and a
 * course context, if embedded files cannot go to the content system; otherwise it offers the
 * Location's content system folder for embedded local files.
 */
package blackboard.platform.contentarea.service.impl;

import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.contentsystem.service.SaveEmbeddedFilesStrategy;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.filesystem.Location;

public class DefaultSaveEmbeddedFilesStrategy implements SaveEmbeddedFilesStrategy
{
  private Location _location;

  public DefaultSaveEmbeddedFilesStrategy(Location location)
  {
    _location = location;
  }

  @Override
  public boolean cannotSaveToCs()
  {
    boolean isFileMgrAvailable = ContentSystemServiceExFactory.getInstance().isFileManagerAvailableToUser();
    boolean hasCourseContext = ContextManagerFactory.getInstance().getContext().hasCourseContext();

    // True only when neither flag is set and the file manager is unavailable or there is no course
    // context. For example, file manager available with a course context gives false.
    return !_location.getUsesPrivateDocumentsForEmbeddedFiles() && !_location.getSaveAsArtifact()
        && (!isFileMgrAvailable || isFileMgrAvailable && !hasCourseContext);
  }

  @Override
  public String getTargetContentSystemFolder()
  {
    return _location.getCSLocationForEmbeddedLocalFiles();
  }
}
