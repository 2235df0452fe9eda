package blackboard.platform.filesystem.manager;

import blackboard.persist.Id;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.filesystem.AbstractFileManager;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.util.FileUtilEx;

import java.io.File;

/**
 * This FileManager implementation manages the directories pertaining to theme branding.
 * 
 */
@PublicAPI
public class BrandingFileManager extends AbstractFileManager
{

  /**
   * Returns the web branding directory for a portal branding.
   * 
   * @param portalBrandingId id of a portal branding object
   * @return a String representation of a web branding directory
   * @throws FileSystemException directory structure is invalid
   */
  @Override
  public String getWebRootDirectory(Id portalBrandingId) throws FileSystemException
  {
    StringBuilder webBrandingDir = new StringBuilder();
    try
    {
      // A null id fails here as a NullPointerException and comes back as a FileSystemException;
      // the result always starts and ends with '/', e.g. "/branding/<external id>/".
      webBrandingDir.append('/').append("branding").append('/').append(portalBrandingId.toExternalString()).append('/');
    }
    catch (Exception e)
    {
      String errMsg = buildMessage("filesys.err.dir.branding");
      throw new FileSystemException(errMsg, e);
    }

    return webBrandingDir.toString();
  }

  /**
   * Returns the branding directory where the configuration file for a branding set is stored.
   * 
   * @param portalBrandingId id of a portal branding object
   * @return a File object pointing to a branding directory
   * @throws FileSystemException directory structure is invalid
   */
  @Override
  public File getRootDirectory(Id portalBrandingId) throws FileSystemException
  {
    try
    {
      // Unlike the web path, this also creates the directory on disk, so callers get an existing
      // folder for the branding set.
      File fBrandingDir = new File(FileSystemServiceFactory.getInstance().getVIDataDirectory(), "branding");
      fBrandingDir = new File(fBrandingDir, portalBrandingId.toExternalString());
      FileUtilEx.mkdirs(fBrandingDir);

      return fBrandingDir;
    }
    catch (Exception e)
    {
      String errMsg = buildMessage("filesys.err.dir.branding");
      throw new FileSystemException(errMsg, e);
    }
  }

  /**
   * @return the directory where the new themes are stored.
   * @throws FileSystemException directory structure is invalid
   */
  public File getThemeDirectory(String ext_ref, boolean isDefault) throws FileSystemException
  {
    try
    {
      // Getting the parent also creates the themes root, so mkdirs below only has to add the
      // ext_ref level.
      File fThemeDir = new File(getThemesDirectory(isDefault), ext_ref);
      if (!fThemeDir.exists())
      {
        // The mkdirs result is ignored; a folder that cannot be created is returned anyway and the
        // failure shows up on the caller's first write.
        fThemeDir.mkdirs();
      }
      return fThemeDir;
    }
    catch (Exception e)
    {
      // This is the only branding method that reports the theme message key; the palette and root
      // lookups report the branding key.
      String errMsg = buildMessage("filesys.err.dir.theme");
      throw new FileSystemException(errMsg, e);
    }
  }

  /**
   * @return the directory where the new color palettes are stored.
   * @throws FileSystemException directory structure is invalid
   */
  public File getColorPaletteDirectory(String ext_ref, boolean isDefault) throws FileSystemException
  {
    try
    {
      // ext_ref is used as a single path segment under the palettes root, whose own lookup creates
      // that root first.
      File fPaletteDir = new File(getColorPalettesDirectory(isDefault), ext_ref);
      if (!fPaletteDir.exists())
      {
        fPaletteDir.mkdirs();
      }
      return fPaletteDir;

    }
    catch (Exception e)
    {
      String errMsg = buildMessage("filesys.err.dir.branding");
      throw new FileSystemException(errMsg, e);
    }
  }

  /**
   * Returns name of the directory represents color palettes
   * 
   * @param isDefault value of {@code true} means that use default branding versus VIT branding
   * @return directory represents color palettes
   */

  public File getColorPalettesDirectory(boolean isDefault) throws FileSystemException
  {
    try
    {
      // True picks the shipped defaults under the install directory's "docs"; false picks
      // per-installation data under the VI data directory's "branding".
      File root = isDefault ? ConfigurationServiceFactory.getInstance().getBlackboardDir() : FileSystemServiceFactory.getInstance().getVIDataDirectory();
      // The trailing separator is harmless because File normalises it away, e.g.
      // "branding/colorpalettes/".
      String path = (isDefault ? "docs" : "branding") + File.separatorChar;
      path += "colorpalettes" + File.separatorChar;
      File dir = new File(root, path);
      FileUtilEx.mkdirs(dir);
      return dir;
    }
    catch (Exception e)
    {
      String errMsg = buildMessage("filesys.err.dir.branding");
      throw new FileSystemException(errMsg, e);
    }
  }

  /**
   * Returns name of the directory represents themes
   * 
   * @param isDefault value of {@code true} means that use default branding versus VIT branding
   * @return directory represents themes
   */

  public File getThemesDirectory(boolean isDefault) throws FileSystemException
  {
    try
    {
      // Same root choice as for color palettes, so themes and palettes sit side by side under one
      // parent folder.
      File root = isDefault ? ConfigurationServiceFactory.getInstance().getBlackboardDir() : FileSystemServiceFactory.getInstance().getVIDataDirectory();
      String path = (isDefault ? "docs" : "branding") + File.separatorChar;
      path += "themes" + File.separatorChar;
      File dir = new File(root, path);
      FileUtilEx.mkdirs(dir);
      return dir;
    }
    catch (Exception e)
    {
      String errMsg = buildMessage("filesys.err.dir.branding");
      throw new FileSystemException(errMsg, e);
    }
  }

}
