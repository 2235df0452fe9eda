/*
 * Stores custom login JSPs under a custom_login folder in the virtual installation's data
 * directory: one system-wide page at custom_login/login.jsp and one per brand at
 * custom_login/<brand external id>/login.jsp. The setters either move a supplied file into place
 * or delete the existing page, then post a cache notification keyed by
 * CustomLoginPageCacheListener's class name. The getters report a page only if its file exists,
 * and the URL getters build paths under the per-installation folder custom/<bbuid>.
 * getLoginPageUrl prefers the brand page, then the system page, then the default page.
 * syncCustomLoginPagesToWebapp replaces the webapp copy of these pages with a fresh copy of the
 * shared folder.
 */
package blackboard.platform.customlogin.impl;

import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.platform.branding.common.Branding;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.customlogin.CustomLoginPageManager;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.vxi.data.VirtualInstallation;
import blackboard.util.ContextCachingLoader;
import blackboard.util.FileUtil;
import blackboard.util.FileUtilEx;

import java.io.File;
import java.io.IOException;

/**
 * Implementation of {@link blackboard.platform.customlogin.CustomLoginPageManager}.
 */
public class CustomLoginPageManagerImpl implements CustomLoginPageManager
{
  /** The name of the custom login page */
  private static final String LOGIN_JSP_NAME = "login.jsp";

  /** The installation data directory used to store custom login pages */
  private static final String CUSTOM_LOGIN_DIR = "custom_login";

  /** The location in the webapp where the custom login pages are stored */
  private static final String CUSTOM_LOGIN_WEBAPP_DIR = "webapps/login/custom/%s";

  /** The path relative to '/webapps/login' where custom login pages can be accessed */
  private static final String CUSTOM_LOGIN_WEB_URL = "custom/%s";

  /**
   * {@inheritDoc}
   */
  @Override
  public void setSystemCustomLoginPage(File loginPage) throws FileSystemException
  {
    // A null page means remove the system page; nothing is deleted when no page currently exists,
    // and a failed delete throws rather than reporting success.
    if (loginPage == null)
    {
      File currentLoginPage = getSystemCustomLoginPage();
      if (currentLoginPage != null && !FileUtil.delete(currentLoginPage))
      {
        throw new FileSystemException("Could not delete system-wide custom login page");
      }
    }
    else
    {
      try
      {
        // The caller's file is handed to FileUtilEx.moveFile with the shared login.jsp as target,
        // and any IOException is rethrown as a FileSystemException.
        FileUtilEx.moveFile(loginPage, new File(getSharedContentCustomLoginDir(), LOGIN_JSP_NAME));
      }
      catch (IOException e)
      {
        throw new FileSystemException(e);
      }
    }

    // Reached only after the file change succeeded, so a thrown exception above means no
    // notification is sent.
    notifyOtherNodes();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setBrandCustomLoginPage(Id brandId, File loginPage) throws FileSystemException
  {
    if (loginPage == null)
    {
      File currentLoginPage = getBrandCustomLoginPage(brandId);
      // Deletes the page's parent directory, i.e. the whole custom_login/<brand external id>
      // folder rather than just its login.jsp.
      if (currentLoginPage != null && !FileUtil.delete(currentLoginPage.getParentFile()))
      {
        throw new FileSystemException(String.format("Could not delete custom login page for brand: %s", brandId.toExternalString()));
      }
    }
    else
    {
      try
      {
        // The brand page sits one level below the system page, e.g. custom_login/<brand external
        // id>/login.jsp.
        FileUtilEx.moveFile(loginPage, new File(getSharedContentCustomLoginDir(), String.format("%s/%s", brandId.toExternalString(), LOGIN_JSP_NAME)));
      }
      catch (IOException e)
      {
        throw new FileSystemException(e);
      }
    }

    notifyOtherNodes();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public File getSystemCustomLoginPage()
  {
    try
    {
      File systemLoginPage = new File(getSharedContentCustomLoginDir(), LOGIN_JSP_NAME);
      // Null means no custom page; a FileSystemException also yields null after logging, so
      // callers cannot tell the two cases apart.
      return systemLoginPage.exists() ? systemLoginPage : null;
    }
    catch (FileSystemException e)
    {
      LogServiceFactory.getInstance().logError("Could not get system-wide custom login page", e);
      return null;
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getSystemCustomLoginPageUrl()
  {
    try
    {
      // No URL is built unless the file is actually present.
      if (getSystemCustomLoginPage() == null)
      {
        return null;
      }

      String bbuid = ContextManagerFactory.getInstance().getContext().getVirtualInstallation().getBbUid();
      String webappDir = String.format(CUSTOM_LOGIN_WEB_URL, bbuid);
      // With bbuid <bbuid> this gives /webapps/login/custom/<bbuid>/login.jsp.
      return String.format("/webapps/login/%s/%s", webappDir, LOGIN_JSP_NAME);
    }
    catch (PersistenceException e)
    {
      // Persistence failures from the context lookup surface unchecked, unlike the File getters,
      // which log and return null.
      throw new PersistenceRuntimeException(e);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public File getBrandCustomLoginPage(Id brandId)
  {
    try
    {
      File brandLoginPage = new File(getSharedContentCustomLoginDir(), String.format("%s/%s", brandId.toExternalString(), LOGIN_JSP_NAME));
      return brandLoginPage.exists() ? brandLoginPage : null;
    }
    catch (FileSystemException e)
    {
      LogServiceFactory.getInstance().logError(String.format("Could not get custom login page for brand: %s", brandId.toExternalString()), e);
      return null;
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getBrandCustomLoginPageUrl(Id brandId)
  {
    try
    {
      if (getBrandCustomLoginPage(brandId) == null)
      {
        return null;
      }

      String bbuid = ContextManagerFactory.getInstance().getContext().getVirtualInstallation().getBbUid();
      String webappDir = String.format(CUSTOM_LOGIN_WEB_URL, bbuid);
      // Gives /webapps/login/custom/<bbuid>/<brand external id>/login.jsp.
      return String.format("/webapps/login/%s/%s/%s", webappDir, brandId.toExternalString(), LOGIN_JSP_NAME);
    }
    catch (PersistenceException e)
    {
      throw new PersistenceRuntimeException(e);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public File getDefaultLoginPage()
  {
    File bbDir = ConfigurationServiceFactory.getInstance().getBlackboardDir();
    // Resolved under the configured Blackboard directory with no existence check, so a File is
    // returned even when nothing is there.
    return new File(bbDir, "webapps/login/" + LOGIN_JSP_NAME);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getDefaultLoginPageUrl()
  {
    return String.format("/webapps/login/%s", LOGIN_JSP_NAME);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getLoginPageUrl(String hostname, Id userId)
  {
    try
    {
      // A null user id is replaced with Id.UNSET_ID so the loader is never passed null.
      Branding brand = ContextCachingLoader.loadBrandingByHostAndUserId(hostname, userId != null ? userId : Id.UNSET_ID);
      Id brandId = brand.getId();
      String bbuid = ContextManagerFactory.getInstance().getContext().getVirtualInstallation().getBbUid();
      String webappDir = String.format(CUSTOM_LOGIN_WEB_URL, bbuid);

      // Check for the existance of custom pages in the order of:
      // 1) brand pages
      // 2) system custom page
      // 3) default page
      File brandCustomLoginPage = getBrandCustomLoginPage(brandId);
      if (brandCustomLoginPage != null)
      {
        // Unlike the other URL getters, these paths omit the /webapps/login prefix, matching the
        // constant's note that they are relative to it: /custom/<bbuid>/<brand external
        // id>/login.jsp.
        return String.format("/%s/%s/%s", webappDir, brandId.toExternalString(), LOGIN_JSP_NAME);
      }
      else
      {
        File systemCustomLoginPage = getSystemCustomLoginPage();
        if (systemCustomLoginPage != null)
        {
          return String.format("/%s/%s", webappDir, LOGIN_JSP_NAME);
        }
        else
        {
          // Fallback when neither custom page exists: /login.jsp.
          return String.format("/%s", LOGIN_JSP_NAME);
        }
      }
    }
    catch (PersistenceException e)
    {
      throw new PersistenceRuntimeException(e);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void syncCustomLoginPagesToWebapp() throws FileSystemException
  {
    File sharedCustomLoginDir = getSharedContentCustomLoginDir();
    File webappCustomLoginDir = getWebappCustomLoginDir();

    // Delete the existing webapp custom login dir (if it exists)
    if (!FileUtil.delete(webappCustomLoginDir))
    {
      // A failed delete is only logged; the copy below still runs over whatever remains in the
      // target.
      LogServiceFactory.getInstance().logError("Could not delete existing custom login pages during sync.");
    }

    try
    {
      // Sync
      FileUtil.copyDirectory(sharedCustomLoginDir, webappCustomLoginDir);
    }
    catch (IOException e)
    {
      throw new FileSystemException(e);
    }
  }

  /**
   * Gets the custom login page directory located in the VI data directory. This
   * method creates the directory if it doesn't exist.
   */
  private File getSharedContentCustomLoginDir() throws FileSystemException
  {
    File result = new File(FileSystemServiceFactory.getInstance().getVIDataDirectory(), CUSTOM_LOGIN_DIR);
    // Runs on every call, so each getter and setter creates the shared folder as a side effect if
    // it is missing.
    FileUtilEx.mkdirs(result);
    return result;
  }

  /**
   * Gets the custom login page directory located in the `webapps/login` directory. This method creates the directory if
   * it doesn't exist.
   */
  private File getWebappCustomLoginDir() throws FileSystemException
  {
    try
    {
      String bbuid = ContextManagerFactory.getInstance().getContext().getVirtualInstallation().getBbUid();
      File bbDir = ConfigurationServiceFactory.getInstance().getBlackboardDir();
      // Resolves to <Blackboard dir>/webapps/login/custom/<bbuid>; the sync deletes this folder
      // right after it is created here.
      File result = new File(bbDir, String.format(CUSTOM_LOGIN_WEBAPP_DIR, bbuid));
      FileUtilEx.mkdirs(result);
      return result;
    }
    catch (PersistenceException e)
    {
      // Wrapped so callers of this helper see only FileSystemException.
      throw new FileSystemException(e);
    }
  }

  /**
   * Notifies the other nodes of a change using the cluster notification service
   */
  private void notifyOtherNodes()
  {
    try
    {
      VirtualInstallation vi = ContextManagerFactory.getInstance().getContext().getVirtualInstallation();
      BbPersistenceManager bbpm = BbPersistenceManager.getInstance(vi);
      // All exceptions are caught and logged, so a notification failure never undoes or reports
      // failure for a file change already made.
      bbpm.notifyCache(CustomLoginPageCacheListener.class.getName(), "customLoginPageSyncToken");
    }
    catch (Exception e)
    {
      LogServiceFactory.getInstance().logError("Could not notify other nodes about custom login page changes.", e);
    }
  }
}
