package blackboard.platform.branding.impl;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.platform.LicenseManagerFactory;
import blackboard.platform.branding.BrandingException;
import blackboard.platform.branding.BrandingUtil;
import blackboard.platform.branding.common.Branding;
import blackboard.platform.branding.common.Theme;
import blackboard.platform.branding.common.ThemeType;
import blackboard.platform.branding.service.BrandingManager;
import blackboard.platform.branding.service.ThemeDAO;
import blackboard.platform.branding.service.ThemeManager;
import blackboard.platform.branding.service.ThemeManagerFactory;
import blackboard.platform.branding.service.ThemeTypeManager;
import blackboard.platform.branding.service.ThemeTypeManagerFactory;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.FileSystemService;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.filesystem.manager.BrandingFileManager;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.plugin.PlugIn;
import blackboard.platform.plugin.PlugInManager;
import blackboard.platform.plugin.PlugInManagerFactory;
import blackboard.platform.plugin.Version;
import blackboard.platform.plugin.VersionException;
import blackboard.util.FileUtil;
import blackboard.util.FileUtilEx;
import blackboard.util.PlatformUtil;
import blackboard.util.PropertiesUtil;
import blackboard.util.StringUtil;
import blackboard.util.zip.ZipUtil;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.yahoo.platform.yui.compressor.CssCompressor;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ThemeManagerImpl implements ThemeManager
{

  /**
   * Runs on every construction. It makes sure each stored theme, default and custom alike, has an
   * __orig__ copy. A failure for one theme is logged, and the loop moves on to the next.
   */
  public ThemeManagerImpl()
  {
    BrandingFileManager brandingFileManager = (BrandingFileManager) FileSystemServiceFactory.getInstance().getFileManager(Branding.DATA_TYPE);
    List<Theme> allThemes = getAllThemes();

    for (Theme theme : allThemes)
    {
      try
      {
        File themeDir = brandingFileManager.getThemeDirectory(theme.getExtRef(), theme.getIsDefault());
        preserveOriginalCssFiles(themeDir);
      }
      catch (Exception e)
      {
        LogServiceFactory.getInstance().logError("Could not load theme directory", e);
      }
    }
  }

  /*
   * (non-Javadoc)
   * @see blackboard.platform.branding.service.ThemeManager#getThemebyBrandingId(blackboard.persist.Id)
   */
  @Override
  public Theme getThemebyBrandingId(Id brandingId) throws BrandingException
  {
    try
    {
      Theme theme = getThemeDAO().getThemeByBrandingId(brandingId);
      return theme;
    }
    catch (KeyNotFoundException e)
    {
      throw new BrandingException(BrandingUtil.getLocalizedMessage("error.theme.retrieve.bybrandingid"), e);
    }
    catch (PersistenceRuntimeException e)
    {
      throw new BrandingException(BrandingUtil.getLocalizedMessage("error.theme.retrieve.bybrandingid"), e);
    }
  }

  private ThemeDAO getThemeDAO()
  {
    // This lazy lookup is not synchronized. Concurrent first calls may each fetch the DAO
    // instance.
    if (null == _themeDAO)
    {
      _themeDAO = ThemeDAO.DEFAULT.getInstance();
    }

    return _themeDAO;
  }

  /*
   * (non-Javadoc)
   * @see blackboard.platform.branding.service.ThemeManager#getAllThemes()
   */
  @Override
  public List<Theme> getAllThemes()
  {
    return getThemeDAO().getAllThemes();
  }

  /*
   * (non-Javadoc)
   * @see blackboard.platform.branding.service.ThemeManager#getCustomThemes()
   */
  @Override
  public List<Theme> getCustomThemes()
  {
    return getThemeDAO().getCustomThemes();
  }

  /*
   * (non-Javadoc)
   * @see blackboard.platform.branding.service.ThemeManager#getThemeByThemeId(blackboard.persist.Id)
   */
  @Override
  public Theme getThemeByThemeId(Id id) throws BrandingException
  {
    try
    {
      Theme theme = getThemeDAO().getThemeByThemeId(id);
      return theme;
    }
    catch (KeyNotFoundException e)
    {
      throw new BrandingException(BrandingUtil.getLocalizedMessage("error.theme.retrieve.byid"), e);
    }
    catch (PersistenceRuntimeException e)
    {
      throw new BrandingException(BrandingUtil.getLocalizedMessage("error.theme.retrieve.byid"), e);
    }
  }

  /*
   * (non-Javadoc)
   * @see blackboard.platform.branding.service.ThemeManager#getThemeByExtRef(java.lang.String)
   */
  @Override
  public Theme getThemeByExtRef(String extRef) throws BrandingException
  {
    try
    {
      Theme theme = getThemeDAO().getThemeByExtRef(extRef);
      return theme;
    }
    catch (KeyNotFoundException e)
    {
      throw new BrandingException(BrandingUtil.getLocalizedMessage("error.theme.retrieve.byextref"), e);
    }
    catch (PersistenceRuntimeException e)
    {
      throw new BrandingException(BrandingUtil.getLocalizedMessage("error.theme.retrieve.byextref"), e);
    }

  }

  @Override
  public void deleteThemeById(Id id) throws BrandingException
  {
    try
    {
      // reassign brandings using this theme to the default system theme
      BrandingManager brandingManager = BrandingManager.Factory.getInstance();
      List<Branding> brandingList = brandingManager.getBrandingsByThemeId(id);
      // The default theme is looked up by its extref. If it cannot be found, a BrandingException
      // is thrown before any branding is changed.
      Theme defaultTheme = getThemeByExtRef(ThemeManagerFactory.getInstance().getDefaultSystemTheme().getValue());
      // Brandings are moved to the default theme before the row is deleted, so no branding is left
      // pointing at a theme that no longer exists.
      for (Branding branding : brandingList)
      {
        branding.setThemeId(defaultTheme.getId());
        brandingManager.updateBranding(branding);
      }
      //needs to retrieve a theme before deleting it
      //otherwise a null theme's extref may be passed to getThemeDir and default directory will be deleted
      Theme theme = getThemeByThemeId(id);
      getThemeDAO().deleteThemeByThemeId(id);

      File themeDir = getThemeDir(theme.getExtRef(), false);
      FileUtil.delete(themeDir);
    }
    catch (KeyNotFoundException e)
    {
      throw new BrandingException(BrandingUtil.getLocalizedMessage("error.theme.delete.byid"), e);
    }
    catch (PersistenceRuntimeException e)
    {
      throw new BrandingException(BrandingUtil.getLocalizedMessage("error.theme.delete.byid"), e);
    }
    catch (FileSystemException e)
    {
      throw new BrandingException(BrandingUtil.getLocalizedMessage("error.theme.delete.byid"), e);
    }
  }

  @Override
  public void createTheme(Theme theme, File tempThemeFileName) throws BrandingException
  {
    // Set to 0 by every catch block so that finally knows to clean up. A BrandingException thrown
    // directly, for example when the extref is already in use, leaves ret at 1, and then the
    // directory is not removed.
    int ret = 1;

    try
    {
      // the extref must not already be used by a non-empty theme directory
      File themeDir = getThemeDir(theme.getExtRef(), false);
      // A directory that exists but is empty is not treated as a conflict, so leftovers from a
      // failed upload do not block a retry.
      if (themeDir.exists() && themeDir.list().length > 0)
      {
        throw new BrandingException(BrandingUtil.getLocalizedMessage("error.theme.extRef"));
      }
      uploadThemeFile(tempThemeFileName, theme);

      // The extra properties are read from theme.properties after the upload has installed it in
      // the theme directory, so this call must follow uploadThemeFile.
      updateThemeExtraProperties(theme);
      getThemeDAO().createTheme(theme);
    }
    catch (KeyNotFoundException e)
    {
      ret = 0;
      throw new BrandingException(BrandingUtil.getLocalizedMessage("error.theme.create"), e);
    }
    catch (PersistenceRuntimeException e)
    {
      ret = 0;
      throw new BrandingException(BrandingUtil.getLocalizedMessage("error.theme.create"), e);
    }
    catch (IOException e)
    {
      ret = 0;
      throw new BrandingException(BrandingUtil.getLocalizedMessage("error.theme.create"), e);
    }
    catch (FileSystemException e)
    {
      ret = 0;
      throw new BrandingException(BrandingUtil.getLocalizedMessage("error.theme.uploadtheme.fail"), e);
    }
    catch( VersionException e )
    {
      ret = 0;
      throw new BrandingException(BrandingUtil.getLocalizedMessage("error.theme.create"), e);
    }
    finally
    {
      if (ret == 0)
      {
        File themeDir = null;
        try
        {
          // This uses getIsDefault(), while the upload used false. For a theme marked as default,
          // the directory deleted here can differ from the one that was written.
          themeDir = getThemeDir(theme.getExtRef(), theme.getIsDefault());
        }
        catch (FileSystemException e)
        {
          // got FileSystemException in throwing exception case.
          // do nothing, drop the exception
        }
        if (null != themeDir && FileUtil.exists(themeDir))
        {
          FileUtil.delete(themeDir);
        }
      }

    }
  }

  private File getThemeDir(String ext_ref, boolean isDefault) throws FileSystemException
  {
    BrandingFileManager bMgr = (BrandingFileManager) FileSystemServiceFactory.getInstance().getFileManager(
        Branding.DATA_TYPE);
    File themeDir = bMgr.getThemeDirectory(ext_ref, isDefault);
    return themeDir;
  }

  /*
   * update the extra properties for theme, the imported theme package has a
   * theme.properties which includes these information.
   */
  private void updateThemeExtraProperties(Theme theme) throws FileSystemException,
      IOException {
    File propertiesFile = new File(getThemeDir(theme.getExtRef(), theme.getIsDefault()),
        "theme.properties");
    Properties themeProperties = loadProperties(propertiesFile);

    /* set FrameSize */
    theme.setFrameSize(Theme.FrameSize.getEnum(themeProperties.getProperty("frameSize")));

    // set IconSet
    String iconSetValue = themeProperties.getProperty("iconSet");
    // An empty or missing iconSet maps to null. buildThemePropertiesFile writes null back as an
    // empty value, so a round trip keeps it unset.
    if (StringUtil.isEmpty(iconSetValue))
    {
      theme.setIconSet(null);
    }
    else
    {
      theme.setIconSet(Theme.IconSet.getEnum(themeProperties.getProperty("iconSet")));
    }

    // set Type
    String typeValue = themeProperties.getProperty("type");
    // An empty type clears the theme type. Any other value is looked up, and a new type is created
    // if it does not exist yet.
    if (StringUtil.isEmpty(typeValue))
    {
      theme.setThemeTypeId(null);
    }
    else
    {
      theme.setThemeTypeId(updateThemeType(typeValue));
    }

    /* set TabAlignment */
    theme.setTabAlignment(Theme.TabAlignment.getEnum(themeProperties.getProperty("tabAlignment")));

    /* set TabStyle */
    theme.setTabStyle(Theme.TabStyleValue.getEnum(themeProperties.getProperty("tabStyle")));

    theme.setCourseNameUsage(Theme.CourseNameUsage.getEnum(themeProperties.getProperty("courseNameUsage")));
  }

  /*
   * obtain interface to theme type manager and retrieve the corresponding type of the given string type
   * update the ThemeType table if given type does not exist in database
   * return the ID of theme type
   */
  private Id updateThemeType( String typeValue )
  {
    ThemeTypeManager mgr = ThemeTypeManagerFactory.getInstance();

    // check if the theme type does exist
    ThemeType themeType = mgr.getThemeTypeByType( typeValue );

    if( themeType != null )
    {
      //theme type already exists in ThemeType table, return the corresponding ID
      return themeType.getId();
    }

    // theme type does not exist in table, insert a new one
    themeType = new ThemeType();
    themeType.setType( typeValue );

    // The id read next is the one assigned by saveThemeType, so the save must come first.
    mgr.saveThemeType( themeType );

    // return the ID of new theme type
    return themeType.getId();

  }

  /*
   * create new themePropertiesFile with the given theme
   */
  private File buildThemePropertiesFile(Theme theme, File themeDir)
      throws FileNotFoundException, IOException {
    File propertiesFile = new File(themeDir, "theme.properties");
    // Existing keys in theme.properties are loaded first and kept. Only the values known to the
    // theme are overwritten before the file is written back.
    Properties themeProperties = loadProperties(propertiesFile);

    themeProperties.setProperty("frameSize", theme.getFrameSize().toString());

    Theme.IconSet iconSet = theme.getIconSet();
    if(iconSet != null)
    {
      themeProperties.setProperty("iconSet", String.valueOf(theme.getIconSet().toString()));
    }
    else
    {
      themeProperties.setProperty("iconSet", "");
    }
    themeProperties.setProperty("tabAlignment", theme.getTabAlignment().toString());
    themeProperties.setProperty("tabStyle", theme.getTabStyle().toString());
    themeProperties.setProperty("courseNameUsage", theme.getCourseNameUsage().toString());
    // The type key is written only when the theme has a valid type id. Otherwise any type already
    // loaded from the file stays as it was.
    if (Id.isValidPkId(theme.getThemeTypeId()))
    {
      themeProperties.setProperty("type", ThemeTypeManagerFactory.getInstance().getThemeTypeById(
          theme.getThemeTypeId()).getType());
    }

    /* add required platform version info */
    Version platFormVersion = PlugInManagerFactory.getInstance().getPlatformVersion();
    // Export stamps the current platform version, so the package will pass verifyThemeFiles on the
    // same major version.
    themeProperties.setProperty("theme.required.version", platFormVersion.toString());

    // build basic theme info
    BbResourceBundle brandingBundle = BundleManagerFactory.getInstance().getBundle("branding");
    StringBuilder themeInfo = new StringBuilder();
    themeInfo.append(brandingBundle.getString("theme.download.source") + ":\n")
             .append("#  " + brandingBundle.getString("theme.properties.theme.name.label") + ": " + theme.getName() + "\n")
             .append("#  " + brandingBundle.getString("theme.properties.reference.name.label") + ": " + theme.getExtRef());

    PropertiesUtil.writeToFile(themeProperties, propertiesFile, themeInfo.toString());
    return propertiesFile;
  }

  @Override
  public void updateTheme(Theme theme, File tempZipFile) throws BrandingException
  {
    try
    {
      if (null != tempZipFile)
      {
        uploadThemeFile(tempZipFile, theme);
      }
      getThemeDAO().updateTheme(theme);

    }
    catch (KeyNotFoundException e)
    {
      throw new BrandingException(BrandingUtil.getLocalizedMessage("error.theme.update"), e);
    }
    catch (PersistenceRuntimeException e)
    {
      throw new BrandingException(BrandingUtil.getLocalizedMessage("error.theme.update"), e);
    }
    catch (FileSystemException e)
    {
      throw new BrandingException(BrandingUtil.getLocalizedMessage("error.theme.uploadtheme.fail"), e);
    }
    catch( VersionException e )
    {
      throw new BrandingException(BrandingUtil.getLocalizedMessage("error.theme.uploadtheme.fail"), e);
    }
  }

  @Override
  public File downloadThemePackage(Theme theme) throws BrandingException
  {
    String ext_ref = theme.getExtRef();
    boolean isDefault = theme.getIsDefault();

    FileSystemService fileSysService = FileSystemServiceFactory.getInstance();
    try
    {
      BrandingFileManager bMgr = (BrandingFileManager) FileSystemServiceFactory.getInstance().getFileManager(
          Branding.DATA_TYPE);
      File themeDir = bMgr.getThemeDirectory(ext_ref, isDefault);

      // Get the original files if they exist.
      File originalThemeDir = new File(themeDir, "__orig__");
      if (originalThemeDir.exists())
      {
        themeDir = originalThemeDir;
      }

      File themeTempDir = fileSysService.getTempDirectory();
      // createTempFile requires a prefix of at least three characters, so a shorter extref makes
      // this throw. The created file is deleted so that the zip utility can write a fresh one at
      // that path.
      File themeZip = File.createTempFile(ext_ref, ".zip", themeTempDir);
      if (themeZip.exists())
      {
        FileUtil.delete(themeZip);
      }

      // theme.properties is rewritten inside the directory being exported, which may be __orig__.
      // The stored theme files are changed as a side effect of downloading.
      buildThemePropertiesFile(theme, themeDir);

      // Assemble the core and plugin theme components as
      // named directory-to-be-zipped entries in a single Map.
      Map<String, File> filesToZip = Maps.newHashMap();
      filesToZip.put("core", themeDir);
      compilePluginThemeArtifacts(theme, themeTempDir, filesToZip);

      ZipUtil.Default.zipFiles(themeZip, filesToZip);
      return themeZip;

    }
    catch (FileSystemException e1)
    {
      throw new BrandingException(BrandingUtil.getLocalizedMessage("error.theme.file.download.fail"), e1);
    }
    catch (IOException e)
    {
      throw new BrandingException(BrandingUtil.getLocalizedMessage("error.theme.file.download.fail"), e);
    }

  }

  private void compilePluginThemeArtifacts(Theme theme, File themeTempDir, Map<String, File> filesToZip) throws IOException {
    // Add plugin-level CSS files to the Map, where the Map key
    // defines the folder path within the zip package.
    // Also prepare the plugin names README entries.
    Map<String, String> pluginNameMap = Maps.newTreeMap();
    PlugInManager pluginMgr = PlugInManagerFactory.getInstance();
    for (PlugIn plugin : pluginMgr.getPlugIns())
    {
      File pluginThemeCssDir = pluginMgr.getThemeArtifactsDir(plugin, theme);
      if (FileUtil.exists(pluginThemeCssDir) && !FileUtil.isDirectoryEmpty(pluginThemeCssDir))
      {
        String packagePluginFolderName = plugin.getUniqueHandle();
        // The map key is the folder path inside the zip. A path such as plugins/handle matches
        // what processPluginThemeArtifacts expects on import, where each folder name is looked up
        // as a plugin handle.
        filesToZip.put("plugins" + File.separator + packagePluginFolderName, pluginThemeCssDir);
        // Keep track of the plugin directories included for a final summary readme file.
        pluginNameMap.put(packagePluginFolderName, plugin.getName());
      }
    }
    // Add a README with the plugin names.
    if (!pluginNameMap.isEmpty())
    {
      // The README is written into the shared temp directory. Any older copy is deleted first so
      // that entries from an earlier export do not remain.
      File readmeFile = new File(themeTempDir, "README.txt");
      // File could exist in the folder from a previous export attempt.
      if (readmeFile.exists())
      {
        FileUtil.delete(readmeFile);
      }
      StringBuilder pluginNamesOutput = new StringBuilder();
      // Add a comment to the top of the file and then plugin-handle - plugin-name entries per plugin.
      String readmeComment = BrandingUtil.getLocalizedMessage("theme.zip.plugin.folders.readme.title");
      pluginNamesOutput.append(readmeComment);
      pluginNamesOutput.append("\n\n");
      for(Map.Entry<String, String> pluginNameEntry : pluginNameMap.entrySet())
      {
        pluginNamesOutput.append(pluginNameEntry.getKey());
        pluginNamesOutput.append(" - ");
        pluginNamesOutput.append(pluginNameEntry.getValue());
        pluginNamesOutput.append("\n");
      }
      FileUtil.writeStringToFile(pluginNamesOutput.toString(), readmeFile);
      filesToZip.put("plugins" + File.separator + readmeFile.getName(), readmeFile);
    }
  }

  /**
   * This works in two stages. Stage one unzips into the shared temp directory, then checks,
   * rewrites and filters the files there. Stage two replaces the theme directory with the result.
   * The temp directory is always deleted at the end of stage two, and is also deleted if stage one
   * fails.
   */
  private void uploadThemeFile(File fileFullName, Theme theme) throws BrandingException,
      VersionException, FileSystemException {
    File tempDir = FileSystemServiceFactory.getInstance().getTempDirectory();
    File unzippedCoreThemeDir = new File(tempDir, "core");
    File unzippedPluginsThemeDir = new File(tempDir, "plugins");
    boolean success;
    File themeDir = getThemeDir(theme.getExtRef(), false);

    success = false;
    try
    {
      ZipUtil.Default.unzip(fileFullName, tempDir);
      // The uploaded zip is deleted right after unzipping, so a retry needs a fresh upload.
      FileUtil.delete(fileFullName);
      // throw BrandingException if theme files do not compose proper theme
      verifyThemeFiles(unzippedCoreThemeDir);

      // Store original files.
      preserveOriginalCssFiles(unzippedCoreThemeDir);
      // Merge all themes CSS files in theme.css, compress and split theme.css.
      mergeThemeCssFiles(unzippedCoreThemeDir);
      compressCss(unzippedCoreThemeDir, "theme.css");
      // Only theme.css is merged. theme_rtl.css is compressed as it stands, and compressCss throws
      // if either file is missing.
      compressCss(unzippedCoreThemeDir, "theme_rtl.css");
      splitCss(unzippedCoreThemeDir, "theme", LicenseManagerFactory.getInstance().getBuildNumber());

      // Remove all plugin-level stylesheet artifacts that do not correspond to installed plugins.
      processPluginThemeArtifacts(unzippedPluginsThemeDir);
      success = true;
    }
    catch (IOException e)
    {
      throw new BrandingException(BrandingUtil.getLocalizedMessage("error.theme.file.unzip.fail"), e);
    }
    finally
    {
      if (!success)
      {
        FileUtil.delete(tempDir);
        // If stage one fails, the installed theme directory is removed only when it is empty. An
        // existing theme keeps its files after a failed re-upload.
        if (FileUtil.isDirectoryEmpty(themeDir))
        {
          FileUtil.delete(themeDir);
        }
      }

    }

    // From this point on, any existing theme files are replaced completely. If stage two fails,
    // the theme directory is deleted and nothing is left installed.
    if (themeDir.exists())
    {
      FileUtil.delete(themeDir);
    }
    FileUtilEx.mkdirs(themeDir);

    success = false;
    try
    {
      // Install the core theme artifacts.
      FileUtil.moveDirectory(unzippedCoreThemeDir, themeDir);

      // Install plugin theme customizations only if they were packaged.
      File customThemePluginsDir = getCustomThemePluginsDir(theme);
      // Plugin customizations are moved only when the package contained them. Otherwise the
      // plugins folder under the theme directory is not created.
      if (!FileUtil.isDirectoryEmpty(unzippedPluginsThemeDir))
      {
        FileUtil.moveDirectory(unzippedPluginsThemeDir, customThemePluginsDir);
      }
      success = true;
    }
    catch (IOException e)
    {
      throw new BrandingException(BrandingUtil.getLocalizedMessage("error.theme.upload.fail"), e);
    }
    finally
    {
      if (!success)
      {
        FileUtil.delete(themeDir);
      }
      FileUtil.delete(tempDir);
    }
  }

  @Override
  public File getCustomThemePluginsDir(Theme customTheme) throws IOException {
    // System default themes are rejected because plugin customizations are stored only under
    // custom theme directories.
    Preconditions.checkArgument(!customTheme.getIsDefault(),
        "Invalid argument: the given theme is a system default theme and not a custom theme");

    File themeDir;
    try {
      themeDir = getThemeDir(customTheme.getExtRef(), false);
    } catch (FileSystemException fse) {
      // Convert from FileSystemException and nest it in an IOException.
      throw new IOException("Error getting theme directory for the given custom theme: " + customTheme, fse);
    }

    return new File(themeDir, "plugins");
  }

  /*
   * Verify that the recently unzipped plugin theme zip artifacts correspond to a known platform plugin installed
   * on the system. Then ensure that the dir names match the installed platform identifiers. If the handles
   * do not match a platform plugin then delete the directory -- it's not being used by anything.
   */
  private void processPluginThemeArtifacts(File tempPluginThemeDir) {
    // The plugins folder is optional in a package. When it is present, only subdirectories whose
    // names match an installed, enabled plugin handle are kept. Any loose file is deleted.
    if (FileUtil.exists(tempPluginThemeDir))
    {
      PlugInManager pluginMgr = PlugInManagerFactory.getInstance();

      // Traverse all plugin-named directories (only) in this top-level folder, blowing
      // away any that do not correspond to an installed, enabled system plugin.
      for (File pluginFile : tempPluginThemeDir.listFiles())
      {
        if (pluginFile.isDirectory())
        {
          String pluginHandle = pluginFile.getName();
          PlugIn plugin = pluginMgr.getPlugIn(pluginHandle, true);
          if (null == plugin)
          {
            // Plugin is not installed and enabled, theme artifacts are useless
            FileUtil.delete(pluginFile);
          }
        }
        else
        {
          // Not a directory -- this should not occur. Possible left-over readme content from another import.
          FileUtil.delete(pluginFile);
        }
      }
    }
  }

  private void verifyThemeFiles(File themeDir) throws BrandingException, VersionException, IOException
  {

    if (!FileUtil.exists(themeDir))
    {
      throw new BrandingException(BrandingUtil.getLocalizedMessage("error.theme.file.upload.bad_package",
          themeDir.getName()));
    }
    for (String fileName : BASE_THEME_FILES_LIST)
    {
      if (!FileUtil.exists(new File(themeDir, fileName)))
      {
        throw new BrandingException(BrandingUtil.getLocalizedMessage("error.theme.file.upload.absent", fileName));
      }
    }

    // check if current theme is compatible with current version of platform
    Properties themeProperties = loadProperties(new File(themeDir, "theme.properties"));
    // A package whose theme.properties has no required version is rejected here, before
    // Version.parse is called.
    if (null == themeProperties.getProperty("theme.required.version"))
    {
      throw new BrandingException(BrandingUtil.getLocalizedMessage("error.theme.file.upload.noversion"));
    }

    Version themeVersion = Version.parse(themeProperties.getProperty("theme.required.version"));
    Version platFormVersion = PlugInManagerFactory.getInstance().getPlatformVersion();
    // Only the major version is compared. A theme built for an older major version is rejected. A
    // theme with the same or a newer major version is accepted, whatever its minor version is.
    if (platFormVersion.getMajor() > themeVersion.getMajor())
    {
      throw new BrandingException(BrandingUtil.getLocalizedMessage("error.theme.file.upload.versioncheck",
          String.valueOf(themeVersion), String.valueOf(platFormVersion.getMajor())));
    }

  }

  private Properties loadProperties(File propertyFile) throws IOException
  {
    return PropertiesUtil.loadFromFile(propertyFile);
  }

  /*
   * Copy the CSS files so that they can be retrieved later.
   */
  private void preserveOriginalCssFiles(File dir) throws IOException
  {
    File originals = new File(dir, "__orig__");
    // Originals are copied only once, so later merges and compressions never overwrite them.
    // downloadThemePackage exports from this copy whenever it exists. The copy is made inside dir
    // itself, so the unzipped core folder, and later the theme directory, contains its own
    // __orig__ subfolder.
    if (!originals.exists())
    {
      FileUtil.copyDirectory(dir, originals);
    }
  }

  /*
   * Split the CSS output into multiple numbered files instead of a single theme.css,
   * and replace the base file with an @import for each of the parts.
   */
  private void splitCss(File themeDir, String baseName, String version) throws IOException
  {
    File baseFile = new File(themeDir, baseName + ".css");

    // Maximum number of characters per split file.
    int maxSize = 200000;
    // File.length() counts bytes while the limit counts characters. A file just over 200000 bytes
    // can therefore still produce one part, and theme.css then becomes a single import of
    // theme1.css.
    if (baseFile.length() > maxSize)
    {
      BufferedReader reader = null;
      int counter = 0;

      try
      {
        reader = new BufferedReader(new FileReader(baseFile));
        PrintWriter output = null;
        boolean dataLeft = true;

        do
        {
          try
          {
            counter++;
            File themeFileTmp = new File(themeDir, baseName + counter + ".css");
            output = new PrintWriter(new BufferedWriter(new FileWriter(themeFileTmp)));
            int thisFileSize = 0;
            String line = null;

            // The size check runs before each line is read, so a part can go past maxSize by up to
            // one line. Line lengths are summed without end-of-line characters. For example, 3
            // lines of 80000 characters go to theme1.css as 240000 characters, and nothing is left
            // for a second part.
            while (thisFileSize < maxSize && (line = reader.readLine()) != null)
            {
              output.write(line);
              output.write(PlatformUtil.EOL());
              thisFileSize += line.length();
            }
            // When the input ends exactly at the limit, the loop exits without reading null. The
            // next pass then creates an empty part file and writes an import for it.
            if (line == null)
            {
              dataLeft = false;
            }
          }
          finally
          {
            if (output != null)
            {
              output.close();
            }
          }
        }
        while (dataLeft);
      }
      finally
      {
        if (reader != null)
        {
          reader.close();
        }
      }

      // Replace original file with list of imports.
      if (!baseFile.delete())
      {
        throw new IOException("Couldn't delete old CSS file.");
      }

      PrintWriter output = new PrintWriter(new BufferedWriter(new FileWriter(baseFile)));
      try
      {
        // The parts are imported in order, theme1 to themeN, and each one gets the build number as
        // a query string. A new build number changes the URL, so browsers fetch the new parts
        // instead of cached ones.
        for (int i = 1; i <= counter; i++)
        {
          // example:
          // '@import url("theme1.css?v=123456");'
          output.write("@import url(\"theme" + i + ".css?v=" + version + "\");");
        }
      }
      finally
      {
        if (output != null)
        {
          output.close();
        }
      }
    }
  }

  private void compressCss(File themeDir, String fileName) throws IOException
  {
    File themeFile = new File(themeDir, fileName);
    File themeFileTmp = new File(themeDir, fileName + ".tmp");

    BufferedReader reader = null;
    PrintWriter output = null;
    try
    {
      reader = new BufferedReader(new FileReader(themeFile));
      output = new PrintWriter(new BufferedWriter(new FileWriter(themeFileTmp)));

      CssCompressor compressor = new CssCompressor(reader);
      // 2000 is the column at which the compressor inserts a line break. The splitter measures
      // whole lines, so these breaks are what let it cut the output into parts.
      compressor.compress(output, 2000); // Line break after 2000 columns.
    }
    finally
    {
      if (reader != null)
      {
        reader.close();
      }
      if (output != null)
      {
        output.close();
      }
    }

    // Replace original file with compressed file
    if (!themeFile.delete())
    {
      throw new IOException("Couldn't delete old CSS file.");
    }
    if (!themeFileTmp.renameTo(themeFile))
    {
      throw new IOException("Couldn't rename compressed CSS file");
    }
  }

  /*
   * Merge the theme so there is a single theme file whose top-level import
   * statements are replaced by the contents of the imported files.
   * 
   * The theme contains rules like:
   *   @import url("../css/int/interface-colors.css");
   * So the merge process looks like:
   *   1. Read the main CSS file.
   *   2. Process each line, check for match on @import pattern.
   *   3. If it matches a file inside the theme directory, read that file and write its contents in place of the import.
   *   4. Otherwise write the line as is.
   *   5. When done, delete the imported files.
   *   6. Any nested imports will stay in place.
   */
  private void mergeThemeCssFiles(File themeDir) throws IOException
  {
    File themeFile = new File(themeDir, "theme.css");
    File themeFileTmp = new File(themeDir, "theme.css" + ".tmp");
    // Matches only a line that holds one import and nothing else, such as '@import
    // url("../css/int/a.css");' with either quote style. The greedy group stops at the last quote
    // before ");", so an import that shares a line with other rules is not matched and is copied
    // unchanged.
    Pattern importPattern = Pattern.compile("\\s*@import\\s*url\\([\"\'](.*)[\"\']\\);\\s*");
    Set<File> includedFiles = new HashSet<File>();
    // theme.css is in the delete set as well, so the loop below removes it before the merged
    // temporary file is moved into its place.
    includedFiles.add(themeFile);

    BufferedReader reader = null;
    PrintWriter output = null;
    try
    {
      reader = new BufferedReader(new FileReader(themeFile));
      output = new PrintWriter(new BufferedWriter(new FileWriter(themeFileTmp)));

      String currentLine = reader.readLine();
      while (currentLine != null)
      {
        Matcher m = importPattern.matcher(currentLine);

        if (m.matches())
        {
          String fileName = m.group(1);

          File includeFile = new File(themeDir, fileName);
          // Canonical paths resolve ".." segments, so an import that climbs out of the theme
          // directory stays as an @import line. Only files under themeDir are inlined and later
          // deleted.
          if (isInsideDirectory(themeDir, includeFile))
          {
            includedFiles.add(includeFile);
            parseThemeIncludeFile(includeFile, output);
          }
          else
          {
            output.println(currentLine);
          }
        }
        else
        {
          output.println(currentLine);
        }
        currentLine = reader.readLine();
      }
    }
    finally
    {
      if (null != reader)
      {
        reader.close();
      }
      if (null != output)
      {
        output.close();
      }
    }

    // Remove the files that have been incorporated.
    for (File includedFile : includedFiles)
    {
      FileUtilEx.deleteFile(includedFile);
    }

    // Replace
    FileUtilEx.moveFile(themeFileTmp, themeFile);
  }

  private static boolean isInsideDirectory(File dir, File file) throws IOException
  {
    String basePath = dir.getCanonicalPath();
    if (!basePath.endsWith(File.separator))
    {
      basePath = basePath + File.separator;
    }
    return file.getCanonicalPath().startsWith(basePath);
  }

  private void parseThemeIncludeFile(File includeFile, PrintWriter output) throws IOException
  {
    BufferedReader cssReader = null;

    try
    {
      cssReader = new BufferedReader(new FileReader(includeFile));

      String cssLine = cssReader.readLine();
      while (cssLine != null)
      {
        output.println(cssLine);
        cssLine = cssReader.readLine();
      }
    }
    finally
    {
      if (null != cssReader)
      {
        cssReader.close();
      }
    }
  }

  @Override
  public SystemThemes getDefaultSystemTheme()
  {
    return SystemThemes.LEARN_2012;
  }

  private ThemeDAO _themeDAO = null;
}
