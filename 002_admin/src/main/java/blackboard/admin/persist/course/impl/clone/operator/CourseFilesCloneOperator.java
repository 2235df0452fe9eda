/*
 * Copies content-system course files into the target course during a clone.
 * doContentDirectoryTranslation loads the id map stored under BRIDELIN_DATAVALUES. When any
 * content-system item is selected, initCourseFilesFolder prepares the target folder. Then, if all
 * items are selected, the source home directory is copied into that folder. initCourseFilesFolder
 * must run first because it stores the resolved target directory and the source home directory in
 * the shared config, which the copy reads back. Any failure is logged and not rethrown. The
 * database and embedded-id stages are empty here.
 */
package blackboard.admin.persist.course.impl.clone.operator;

import blackboard.admin.cxutil.CSFileCopyHandler;
import blackboard.admin.cxutil.CSFileCopyHandlerFactory;
import blackboard.admin.persist.course.CloneConfig;
import blackboard.admin.persist.course.impl.clone.AdminCourseCloneOperator;
import blackboard.admin.persist.course.impl.clone.CloneOperator;
import blackboard.platform.contentsystem.manager.DocumentManagerEx;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.StringUtil;

import java.util.Map;

public class CourseFilesCloneOperator extends CloneOperator
{
  public CourseFilesCloneOperator(AdminCourseCloneOperator parentOperator)
  {
    super(parentOperator);
  }

  public void doContentDirectoryTranslation() throws Exception
  {
    try {
      Map<String, String> idMap = getDbBasedIdMap("BRIDELIN_DATAVALUES");

      if (_cfg.shouldCopyAnyCSItems()) {
        CSFileCopyHandler csFileHandler = CSFileCopyHandlerFactory.getInstance();

        initCourseFilesFolder(_cfg, csFileHandler, idMap);

        if (_cfg.shouldCopyAllCSItems()) {
          String homeDir = _cfg.getSrcHomeDir();
          String csDir = _cfg.getCsDir();

          csFileHandler.copyCourseFiles(homeDir, csDir, idMap, _tgtSite, _srcSite, _cfg);
        }
      }
    } catch (Exception e) {
      LogServiceFactory.getInstance().logError("Failed to copy course files", e);
    }
  }

  private void initCourseFilesFolder(CloneConfig config, CSFileCopyHandler handler, Map<String, String> idMap) throws FileSystemException
  {
    CloneConfig.CopyType copyType = config.getCopyType();
    CSFileCopyHandler.Operation operation;
    // An exact course copy uses the CopyExact operation; every other copy type uses Copy.
    if (copyType == CloneConfig.CopyType.COPY_EXACT_COURSE)
      operation = CSFileCopyHandler.Operation.CopyExact;
    else {
      operation = CSFileCopyHandler.Operation.Copy;
    }

    // A directory verified by an earlier call is reset before being resolved again. The last
    // argument to getCSDir is the negated verified flag as it stands after that reset.
    if (config.getCsDirVerified()) {
      config.resetCsDir();
    }

    String csDir = handler.getCSDir(config.getRawCsDir(), _tgtSite, operation, idMap, !config.getCsDirVerified());
    config.setCsDir(csDir);
    // Set to verified, so the next call resets the directory before resolving it again.
    config.setCsDirVerified(true);

    // ACLs are updated only when getCSDir resolved a non-empty directory.
    if (StringUtil.notEmpty(csDir)) {
      handler.updateACL(config.getCsDir(), _tgtSite.getCourseId(), _tgtSite.isOrganization());
    }

    DocumentManagerEx mgr = ContentSystemServiceExFactory.getInstance().getDocumentManagerEx();
    // Stored in the config because the copy in doContentDirectoryTranslation reads the source home
    // directory from there.
    config.setSrcHomeDir(mgr.getHomeDirectory(_srcSite));
  }

  public void doDatabaseTranslation() throws Exception
  {
  }

  public String getDirectoryTranslation(String dir) {
    return null;
  }

  public void doEmbeddedDatabaseIdTranslation() throws Exception
  {
  }
}
