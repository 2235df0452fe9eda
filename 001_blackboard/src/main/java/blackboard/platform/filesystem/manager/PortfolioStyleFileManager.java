package blackboard.platform.filesystem.manager;

import blackboard.persist.Id;
import blackboard.persist.datatypeext.DataTypeExtension;
import blackboard.persist.datatypeext.DataTypeExtensionFactory;
import blackboard.platform.filesystem.FileManager;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.util.FileUtil;
import blackboard.util.FileUtilEx;

import java.io.File;
import java.io.IOException;

/**
 * FileManager implementation for PortfolioStyle objects. The structure of the directory will be:
 *
 * $VI/portfolio/style/<PortfolioStyle Id>/
 */
public class PortfolioStyleFileManager implements FileManager
{
  /**
   * Default constructor
   */
  public PortfolioStyleFileManager()
  {
  }

  /**
   * {@inheritDoc}
   */
  public File getRootDirectory(Id portfolioStyleId)
    throws FileSystemException
  {
    File viDataDir = FileSystemServiceFactory.getInstance().getVIDataDirectory();
    File portfolioDir = new File(viDataDir, PORTFOLIO);
    File styleDir = new File(portfolioDir, STYLE);
    styleDir = new File(styleDir, portfolioStyleId.getExternalString());
    FileUtilEx.mkdirs(styleDir);
    return styleDir;
  }

  /**
   * {@inheritDoc}
   */
  public String getWebRootDirectory(Id portfolioStyleId)
  {
    return "/" + PORTFOLIO_STYLE_PATH + portfolioStyleId.getExternalString() + '/';
  }

  /**
   * Not implemented
   *
   * @param id        the {@link Id} of the owning persistable.
   * @return          never returns.
   * @throws IllegalAccessError always, unprotected directories are not supported.
   */
  public File getUnprotectedRootDirectory(Id id)
  {
    throw new IllegalAccessError();
  }

  /**
   * Not implemented
   *
   * @param id                  the {@link Id} of the owning persistable.
   * @return                    never returns.
   * @throws IllegalAccessError always, unprotected directories are not supported.
   */
  public String getUnprotectedWebRootDirectory(Id id)
  {
    throw new IllegalAccessError();
  }

  /**
   * Copy all files in the source portfolio style directory to the target portfolio style directory.
   * @param portfolioStyleId the source portfolio style ID
   * @param copyPortfolioStyleId the target portfolio style ID
   * @throws FileSystemException
   * @throws IOException
   */
  public static void copyFileContentFolder(Id portfolioStyleId, Id copyPortfolioStyleId) throws FileSystemException, IOException
  {
    // Resolves the manager through the data type registered under "portfolio_style", so the key
    // must stay registered for copies to work.
    final DataTypeExtension portfolioStyleDataTypeExtension = DataTypeExtensionFactory.getDataTypeExtensionByKey("portfolio_style");
    FileManager fileManager = FileSystemServiceFactory.getInstance().getFileManager(portfolioStyleDataTypeExtension.getDataType());
    // getRootDirectory creates the source directory, so this exists check only fails if creation
    // did not take effect.
    File portfolioStyleContentPathFolder = fileManager.getRootDirectory(portfolioStyleId);
    if (!portfolioStyleContentPathFolder.exists())
      return;
    // listFiles returns null if the path is not a readable directory, so the length check would
    // then throw.
    File allFiles[] = portfolioStyleContentPathFolder.listFiles();
    // An empty source returns before touching the target, so no target directory is created for an
    // empty style.
    if (allFiles.length == 0)
      return;


    File copyPortfolioStyleContentPathFolder = fileManager.getRootDirectory(copyPortfolioStyleId);
    // Repeats the mkdirs already done inside getRootDirectory and has no further effect when the
    // directory exists.
    FileUtilEx.mkdirs(copyPortfolioStyleContentPathFolder);
    FileUtil.copyDirectoryFiles(portfolioStyleContentPathFolder, copyPortfolioStyleContentPathFolder);
  }

  public static final String PORTFOLIO = "portfolio";

  public static final String STYLE = "style";

  /**
   * Builds "portfolio/style/" with a trailing slash, so the web root becomes
   * "/portfolio/style/<id>/".
   */
  public static final String PORTFOLIO_STYLE_PATH = PORTFOLIO + "/" + STYLE + "/";
}
